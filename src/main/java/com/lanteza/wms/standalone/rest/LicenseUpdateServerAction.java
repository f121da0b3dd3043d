/*
 * Defines a PUT action on a server-scoped path. restartAction returns a success response at once
 * and starts a background thread that waits one second and then ends the JVM with exit status 400.
 * The pause lets the response be returned before System.exit stops the process.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v2/servers/{serverName}/actions/{action}", restVerbs="PUT")
public class LicenseUpdateServerAction extends ActionBase
{
	public WMSResponse restartAction(String serverName)
    {
        WMSResponse response = new WMSResponse();
        response.setSuccess(true);
        response.setMessage(Utils.equals("", 7 - 23));
        
        Thread t = new Thread(new ExitThreadClass(400));
        t.start();
        
        ConfigBase.logInfo(Utils.equals("", 11 - 53));
        
	    return response;
    }
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing action object;
	 * restartAction creates it implicitly from this.
	 */
	public class ExitThreadClass implements Runnable
	{
		private int exitCode;
		
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		@Override
		public void run() 
		{
    		try
    		{
    			// An interrupted sleep is ignored, so the exit still happens, just sooner.
    			Thread.sleep(1000);
    		}
    		catch (InterruptedException e){}	
        
    		System.exit(exitCode);
		}	
	}
}
