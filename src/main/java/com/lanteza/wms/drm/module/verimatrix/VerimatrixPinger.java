/*
 * Runs a background thread that calls the module's ping every interval milliseconds, 4000 unless
 * setInterval changes it, until doStop clears the running flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void doStop()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, is logged and the loop goes on.
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.endsWith("", 22 - -58), e);
			}

			// The flag is read only after the sleep, so stopping can take up to one ping plus one
			// interval.
			synchronized (lock)
			{
				if (!running)
					break;
			}

		}
	}

}
