/*
 * Clients registered before start wait in pendingClients. start creates the workers and hands each
 * pending client to the least-loaded one; halt moves every assigned client back to pending so a
 * later start spreads them over the new workers. Workers, loads and assignments are guarded by
 * this object's lock and the listener list by its own, and threads are started and listeners
 * called outside both locks.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The vhost's pool of idle worker threads. Each registered idle client is given to the worker that has the fewest,
 * and is called from it every poll period.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * Which worker runs each client, and how many clients each worker has; assign and
	 * unregisterIdleClient keep the two in step.
	 */
	private Map<IIdleNotify, IdleWorkerUtil> assignments = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private Map<IdleWorkerUtil, Integer> loads = new HashMap<IdleWorkerUtil, Integer>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private boolean started = false;

	/**
	 * Takes effect at the next start; running workers are not added or removed.
	 */
	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = Math.max(1, workerCount);
	}

	/**
	 * Unlike the worker count, the poll period and minimum wait reach the running workers as well.
	 */
	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
		for (IdleWorkerUtil worker : workers)
			worker.setPollFreq(pollFreq);
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
		for (IdleWorkerUtil worker : workers)
			worker.setMinimumWaitTime(minimumWaitTime);
	}

	public void addIdleWorkerListener(IIdleWorkerNotify notify)
	{
		synchronized(listeners)
		{
			listeners.add(notify);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify notify)
	{
		synchronized(listeners)
		{
			listeners.remove(notify);
		}
	}

	/**
	 * Listeners are called on a copy, so a listener may add or remove listeners while being
	 * called.
	 */
	private List<IIdleWorkerNotify> copyListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	/**
	 * Starts the workers; clients registered before are handed to them now.
	 */
	public void start()
	{
		// Workers are collected here so they can be started and announced after the lock is
		// released.
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			if (started)
				return;
			started = true;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, Thread.NORM_PRIORITY);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				loads.put(worker, Integer.valueOf(0));
				created.add(worker);
			}
			for (IIdleNotify client : pendingClients)
				assign(client);
			pendingClients.clear();
		}
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			for (IIdleWorkerNotify listener : copyListeners())
			{
				try
				{
					listener.onIdleWorkerCreate(worker);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error("IdleWorkersUtil.start", e);
				}
			}
		}
	}

	/**
	 * Stops the workers.
	 */
	public void halt()
	{
		// The lists are emptied and started cleared under the lock first, so clients registered
		// meanwhile go to pending rather than to a stopping worker.
		List<IdleWorkerUtil> stopped;
		synchronized(this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			loads.clear();
			pendingClients.addAll(assignments.keySet());
			assignments.clear();
			started = false;
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			worker.interrupt();
			for (IIdleWorkerNotify listener : copyListeners())
			{
				try
				{
					listener.onIdleWorkerDestroy(worker);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error("IdleWorkersUtil.halt", e);
				}
			}
		}
	}

	/**
	 * With the strict less-than, ties go to the earliest worker: loads 2, 1, 1 pick the second
	 * worker, whose load becomes 2.
	 */
	private void assign(IIdleNotify client)
	{
		IdleWorkerUtil best = null;
		int bestLoad = Integer.MAX_VALUE;
		for (IdleWorkerUtil worker : workers)
		{
			int load = loads.get(worker).intValue();
			if (load < bestLoad)
			{
				best = worker;
				bestLoad = load;
			}
		}
		if (best == null)
			return;
		best.registerIdleClient(client);
		assignments.put(client, best);
		loads.put(best, Integer.valueOf(bestLoad + 1));
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// A client already assigned or pending is ignored, so registering twice has no effect.
		if (client == null || assignments.containsKey(client) || pendingClients.contains(client))
			return;
		if (!started)
			pendingClients.add(client);
		else
			assign(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		pendingClients.remove(client);
		IdleWorkerUtil worker = assignments.remove(client);
		if (worker != null)
		{
			worker.unregisterIdleClient(client);
			Integer load = loads.get(worker);
			// The load is lowered but never below zero.
			if (load != null)
				loads.put(worker, Integer.valueOf(Math.max(0, load.intValue() - 1)));
		}
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}
}
