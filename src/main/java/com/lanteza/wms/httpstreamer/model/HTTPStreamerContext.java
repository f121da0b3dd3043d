/*
 * Holds the HTTP streamer state of one vhost: its session set, a random guid and idle handling.
 * init registers it with the vhost's idle workers. After that, onIdle queues one shared worker on
 * the vhost handler thread pool, at most once per idleInterval of the idle timestamp, and the
 * worker runs the sessions' timeout check. A running flag guarded by idleLock keeps a second run
 * from being queued while one is still active. shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	// nested class for Idle handling
	class HTTPStreamerIdleWorker implements Runnable
	{
		/**
		 * Read and written only under idleLock. It is set when the worker is queued and cleared
		 * when a run ends.
		 */
		boolean running = false;
		long idleTimestamp = -1;
		@Override
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTimestamp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.equals(-34 - 32, ""),e);
			}
			
			// Cleared even when the check throws, so later idle calls can queue the worker again.
			synchronized(idleLock)
			{
				running = false;
			}
		}
	}	
	
    private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;

	/**
	 * The minimum gap, in idle timestamp units, between queued runs.
	 */
	private int idleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	public HTTPStreamerContext(IVHost vHost)
	{
	    this.vHost = vHost;
		this.sessions = new HTTPStreamerSessions(vHost);
		this.guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized(this.guid)
		{
			return this.guid;
		}
	}

	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte encKey[] = null;
		// The key comes from the guid plus the application, instance and stream names, so
		// regenerateGuid changes every key. The first 16 bytes of the MD5 digest are kept.
		byte md5Value[] = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName);
		if (md5Value != null)
		{
			encKey = new byte[16];
			System.arraycopy(md5Value, 0, encKey, 0, encKey.length);
		}
		// Null when no digest was produced.
		return encKey;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

    public IVHost getVHost()
    {
        return vHost;
    }
	
	@Override
	public void onIdle(long currentTimestamp)
	{
		if (lastIdleTime == -1 || (currentTimestamp-lastIdleTime) >= idleInterval)
		{
			boolean queueWorker = false;
			
			synchronized(idleLock)
			{
				if (!idleWorker.running)
				{
					queueWorker = true;
					idleWorker.running = true;
					idleWorker.idleTimestamp = currentTimestamp;
				}
			}
			
			if (queueWorker)
			{
				// Updated only when a worker is actually queued, so a call skipped because the
				// worker was busy does not push back the next try.
				lastIdleTime = currentTimestamp;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
		{
			sessions.doWatchdog();
		}
	}
	
}
