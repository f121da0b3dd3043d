/*
 * Caches keys fetched from the key server, keyed by each resource's position id. getKey serves a
 * cached key or fetches one synchronously with the request timeout for its stream type.
 * preFetchKey queues resources, and runIfNeeded hands this runner to the thread pool to fetch them
 * in the background with the ping timeout. Both paths put good keys into the same map under lock,
 * and trim evicts entries idle longer than trimTimeout. init must run first, because fetching and
 * scheduling read the module and thread pool it sets.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True while this runner is submitted to or running on the pool. It is set and cleared only
	 * under lock, so runIfNeeded never schedules a second drain while one is pending.
	 */
	protected boolean isRunning = false;
	/**
	 * Once deactivate clears this, no new drain starts, a running drain stops at its next queue
	 * check, and trim does nothing.
	 */
	protected boolean active = true;
	protected Object lock = new Object();

	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Resources waiting for a background fetch, taken from the front.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	protected int trimTimeout = 10 * 60 * 1000; // 10 minutes

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	/**
	 * Checks the cache first. On a miss, and only if the module reports the server for this type
	 * available, it requests the key outside the lock so other callers are not held up. A key that
	 * is not good, a thrown exception or an unavailable server all return null, and nothing is
	 * cached then.
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{
		VerimatrixResource resource = null;
		String positionId = VerimatrixResource.getPositionId(streamName, position, sessionId, resourceType);
		if (resource == null)
		{
			synchronized (lock)
			{
				resource = resourceList.get(positionId);
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.equals(59 - -48, "") + positionId);
			}
		}

		if (resource == null)
		{
			try
			{

				// see if we need to fetch the key
				boolean fetchKey = module.isServerAvailable(resourceType);

				if (fetchKey)
				{

					// get the key
					// make a call to the verimatrix server to get the key, etc.
					VerimatrixKeyResponse verimatrixKeyResponse = null;
					// Each stream type has its own address, port, timeout and secure flag; any
					// type other than smooth or cupertino uses the mpegdash settings.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress,
								module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, sessionId,
								position, resourceType);
					}
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress,
								module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, sessionId,
								position, resourceType);
					}
					else
					{
						verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress,
								module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, sessionId,
								position, resourceType);
					}

					if (verimatrixKeyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(streamName, position, sessionId, resourceType);
						resource.key = verimatrixKeyResponse.key;

						resource.location = verimatrixKeyResponse.location;
						resource.locationBase = verimatrixKeyResponse.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();

						// Only smooth resources keep the key id and license URLs.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = verimatrixKeyResponse.keyId;
							resource.laUrl = verimatrixKeyResponse.laurl;
							resource.lauUrl = verimatrixKeyResponse.lauurl;
						}

						synchronized (lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.equals(593 / 103, ""), e);
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(
							JSON.endsWith("", 88 + 85) + positionId + JSON.endsWith("", 109 - 102) + BufferUtils.encodeHexString(resource.key));
			}
		}
		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.endsWith("", 350 / 89) + positionId);
		}
		return resource;
	}

	public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName, position, sessionId, resourceType));
	}

	/**
	 * Refreshes lastAccessTime of a cached entry so trim keeps it, otherwise queues the resource.
	 * runIfNeeded then starts a drain only if the queue is not empty.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		VerimatrixResource vResource = null;
		long timeStamp = System.currentTimeMillis();

		synchronized (lock)
		{
			vResource = resourceList.get(positionId);
			if (vResource != null)
			{
				vResource.lastAccessTime = timeStamp;
			}
			else
			{
				// contains compares by equals on stream name, position, session id and type, so a
				// second request for an already queued position is dropped.
				if (fetchQueue.contains(resource) == false)
				{
					fetchQueue.add(resource);
				}
			}

			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized (lock)
		{
			resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	/**
	 * isRunning is set before execute under the same lock the worker holds when it clears the flag
	 * on an empty queue. An item queued in between is therefore either taken by the running worker
	 * or causes a new submission.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active && !isRunning)
			{
				if (isWorkWaiting())
				{
					isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			int queueSize = fetchQueue.size();
			return queueSize > 0;
		}
	}

	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the cached values under lock, then checks each entry under its own short lock, so
	 * other callers are not held off for the whole pass. With the default 600000 ms timeout, an
	 * entry last accessed 700000 ms before the pass is removed and one accessed 500000 ms before
	 * is kept.
	 */
	public void trim()
	{
		List<VerimatrixResource> resourceValues = new ArrayList<VerimatrixResource>();
		synchronized (lock)
		{
			if (active == false)
				return;

			resourceValues.addAll(resourceList.values());
		}

		// One timestamp for the pass. An entry touched after it was taken gives a negative
		// difference and stays.
		long timeStamp = System.currentTimeMillis();
		for (VerimatrixResource resource : resourceValues)
		{
			// trim if needed
			boolean trimKey = false;
			String positionId = resource.getPositionId();

			synchronized (lock)
			{
				if (timeStamp - resource.lastAccessTime > trimTimeout)
				{
					trimKey = true;
					resourceList.remove(positionId);
				}
				if (active == false)
					return;
			}
			if (trimKey)
			{
				if (module.debugLog)
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.endsWith("", 19 * 49) + positionId);
				}
			}
		}
	}

	/**
	 * Drains fetchQueue one resource per pass. The first pass has no resource yet and only
	 * dequeues. A failure on one resource is logged and the loop moves on to the next.
	 */
	public void run()
	{
		VerimatrixResource resource = null;

		while (true)
		{
			try
			{
				if (resource != null)
				{
					boolean fetchKey = module.isServerAvailable(resource.resourceType);
					if (fetchKey)
					{
						VerimatrixKeyResponse verimatrixKeyResponse = null;

						if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress,
									module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, resource.streamName,
									resource.sessionId, resource.position, resource.resourceType);
						}
						else if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress,
									module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, resource.streamName,
									resource.sessionId, resource.position, resource.resourceType);
						}
						else
						{
							verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress,
									module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, resource.streamName,
									resource.sessionId, resource.position, resource.resourceType);
						}

						if (verimatrixKeyResponse.isGoodKey())
						{
							String positionId = resource.getPositionId();

							resource.key = verimatrixKeyResponse.key;
							resource.location = verimatrixKeyResponse.location;
							resource.locationBase = verimatrixKeyResponse.locationBase;
							resource.lastAccessTime = System.currentTimeMillis();

							synchronized (lock)
							{
								resourceList.put(positionId, resource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.endsWith("", 491 / 146), e);
			}

			// Clearing isRunning and leaving happen together under lock, so while active is true
			// no queued item is left without a worker. Items still queued after deactivate stay in
			// the queue.
			synchronized (lock)
			{
				if (!active || fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				resource = fetchQueue.remove(0);
			}
		}
	}

}
