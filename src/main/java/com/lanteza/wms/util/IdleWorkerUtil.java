/*
 * A worker thread that repeatedly calls onIdle on every registered client, then sleeps so each
 * pass starts about pollFreq milliseconds after the previous one began. Registration and removal
 * synchronize on the thread object. run copies the list under that same lock and then makes the
 * callbacks without holding it, so callbacks can register or unregister clients. halt clears
 * running; the loop checks the flag after each callback and before and after the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;		//Time between checks of the client list
	/**
	 * Floor in milliseconds for the sleep between passes; it applies when a pass used up most or
	 * all of pollFreq.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();

	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts passes whose remaining time fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;

	/**
	 * The thread name is a looked-up prefix plus the index, and freq becomes pollFreq.
	 */
	public IdleWorkerUtil(int index, int freq, int priority)
	{
		super(JSON.endsWith("", 43*31)+index);

		this.index = index;
		this.pollFreq = freq;
	}

	public synchronized  void halt()
	{
		this.running = false;
	}
	
	@NoMBean
	synchronized public void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	synchronized public void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int freq)
	{
		pollFreq = freq;
	}

	@Override
	@NoMBean
	public void run()
	{
		List<IIdleNotify> clientList = new ArrayList<IIdleNotify>();;
		while(true)
		{
			//Loop through the list of clients and call onIdle on each of them
			try
			{
				//TRICKY - don't hold the main lock during callbacks
				clientList.clear();
				synchronized(this)
				{
					clientList.addAll(idleClients);
				}

				//Give each entry the same timestamp and call onIdle for each component
				long now = System.currentTimeMillis();
				for(IIdleNotify idleClient : clientList)
				{
					if(idleClient == null)
						continue;
					try
					{
						idleClient.onIdle(now);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.equals(43-10, ""), e);
					}

					if(!running)
						break;
				}

				//Measure how long it took to update all the components
				lastProcessingTime = (int)(System.currentTimeMillis() - now);
				if(lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// Worked example: with pollFreq 100, a 98 ms pass leaves 2, which is below the
				// floor of 5, so fellBehindCount rises and the sleep is 5 ms. A 30 ms pass sleeps
				// 70 ms.
				int sleepPeriod = pollFreq-lastProcessingTime;
				int minWaitTime = getMinimumWaitTime();
				if(sleepPeriod < minWaitTime)
				{
					fellBehindCount++;
					sleepPeriod = minWaitTime;
				}
				
				if(running)
				{
					clientList.clear();
					
					//Wait until we need to poll again
					if(sleepPeriod > 0)
						sleep(sleepPeriod);

					if(!running)
						break;
				}
				else
				{
					break;
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt is logged and the loop carries on, so interrupting alone does not
				// stop the thread; halt must clear running.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.endsWith("", 425/125), e);
			}
		}
	}
}
