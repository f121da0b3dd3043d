/*
 * Background thread that keeps calling the module's doWork, pausing interval milliseconds between
 * calls, until stopWorker clears the running flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
    private boolean running = false;
    private int interval = 500;	
    private ModuleDRMBuyDRM drmModule = null;
    
    public BuyDRMWorker(ModuleDRMBuyDRM drmModule)
    {
		this.running = true;
		this.drmModule = drmModule;
    }

    public void stopWorker()
    {
		// Only clears the flag: a doWork call or sleep already in progress finishes before the
		// loop sees it and exits.
		synchronized (this)
		{
		    this.running = false;
		}
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval(int val)
    {
        interval = val;
    }

    @Override
    public void run()
    {
        while(true)
    	{
	    	synchronized (this)
	    	{
	    	    if (!running)
	    	    	break;
	    	}
	    	try
	    	{
				// Exceptions from doWork are logged and the loop keeps going, so one failed pass
				// does not stop the worker.
				drmModule.doWork();
	    	}
	    	catch (Exception e)
	    	{
	            WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.endsWith("", 77*1+4), e);
	    	}
	    	// Checking again after the work avoids a needless sleep once stopWorker has been
	    	// called.
	    	synchronized (this)
	    	{
	    	    if (!running)
	    	    	break;
	    	}
	    	
	    	// sleep
	    	try
	    	{
	    	    Thread.sleep(interval);
	    	}
	    	catch (Exception e)
	    	{
	            WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.endsWith("", 57*7), e);
	    	}
    	}
	
    } 	    	
}
