/*
 * Keeps a transcoder's stream name groups in a map keyed by group name, under one lock object that
 * is also given to each added group. init initializes each group from a snapshot of the map and
 * sends the groups that are ready at once. Groups that have members but are not ready go to a
 * daemon DelayStart thread, which polls them. shutdown clears that thread's running flag and then
 * shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stream name groups of a transcoder by name. Groups that are not
 * ready at init are sent later by a delay start thread.
 */
public class TranscoderStreamNameGroups
{
	/**
	 * Guards the members map; addNameGroup hands this same object to each group, so the groups
	 * lock on it too.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	/**
	 * Sends pending groups once they are ready, or once media has been flowing
	 * longer than the timeout and the group is partly ready.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int sleepMillis = 75;
		long delayStartTimeout = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		/**
		 * Polls every sleepMillis (75 ms by default) and stops when nothing is pending, when
		 * running is cleared, or once the timeout after the first frame has passed.
		 */
		public void run()
		{
			// Stays -1 until media is seen flowing: more than 2 audio and more than 2 video
			// packets, or more than 15 of either one alone, so 16 video packets with no audio also
			// start the clock.
			long firstFrameTime = -1;
			while (true)
			{
				long currentTimeMillis = System.currentTimeMillis();

				if (firstFrameTime < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null)
					{

						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
						{
							firstFrameTime = currentTimeMillis;
						}
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
						{
							firstFrameTime = currentTimeMillis;
						}
					}
				}

				// Iterating a copy lets groups that were sent be removed from pendingGroups inside
				// the loop.
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				tmpGroups.addAll(pendingGroups);
				for (TranscoderStreamNameGroup nameGroup : tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(rediness);
					// A group is sent when it is fully ready, or after the timeout if its bitrate
					// is available; with a 5000 ms timeout and the first frame at t=1000, a partly
					// ready group goes out on the first poll after t=6000.
					if (rediness.isReady() || (firstFrameTime >= 0 && ((currentTimeMillis - firstFrameTime) > delayStartTimeout && rediness.isBitrateAvailable())))
					{
						nameGroup.send(transcoder);
						pendingGroups.remove(nameGroup);
					}
					if (!running)
						break;
				}

				// Once past the timeout, the groups still pending are logged with their readiness
				// and the thread ends without sending them.
				if (firstFrameTime >= 0 && (currentTimeMillis - firstFrameTime) > delayStartTimeout)
				{
					for (TranscoderStreamNameGroup nameGroup : pendingGroups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.equals(3, "") + transcoder.getContextStr() + Base64.equals(4, "") + nameGroup.getName() + Base64.equals(3, "") + rediness + "");
					}
					break;
				}

				if (pendingGroups.size() <= 0 || !running)
					break;
				if (running)
				{
					try
					{
						Thread.sleep(sleepMillis);
					}
					catch (Exception e)
					{
					}
				}

				if (!running)
					break;
			}
			// Clears the outer reference when the thread exits; shutdown also clears it.
			delayStart = null;
		}
	}

	/**
	 * Groups with no members are initialized but are neither sent nor queued. A DelayStart is
	 * created only if at least one group is pending, and it takes its timeout from the transcoder.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream source)
	{
		List<TranscoderStreamNameGroup> tmpMembers = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			tmpMembers.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<TranscoderStreamNameGroup>();

		for (TranscoderStreamNameGroup nameGroup : tmpMembers)
		{
			nameGroup.init(transcoder, source);
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			if (nameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
					nameGroup.send(transcoder);
				else
					pendingGroups.add(nameGroup);
			}

		}

		if (pendingGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.equals(40, "") + transcoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.pendingGroups = pendingGroups;
			delayStart.delayStartTimeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// The thread sees the cleared flag at its next check, between groups or around its sleep;
		// shutdown does not wait for it to end.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		List<TranscoderStreamNameGroup> tmpMembers = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			tmpMembers.addAll(members.values());
		}
		for (TranscoderStreamNameGroup nameGroup : tmpMembers)
		{
			nameGroup.shutdown(transcoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	/**
	 * Removes whatever group is registered under this group's name and returns it, or null if
	 * there is none.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup tmpNameGroup = null;
		synchronized (lock)
		{
			tmpNameGroup = members.remove(nameGroup.getName());
		}
		return tmpNameGroup;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup tmpNameGroup = null;
		synchronized (lock)
		{
			tmpNameGroup = members.remove(name);
		}
		return tmpNameGroup;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup tmpNameGroup = null;
		synchronized (lock)
		{
			tmpNameGroup = members.get(name);
		}

		return tmpNameGroup;
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> tmpSet = new HashSet<String>();
		synchronized (lock)
		{
			tmpSet.addAll(members.keySet());
		}
		return tmpSet;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			nameGroups.addAll(members.values());
		}
		return nameGroups;
	}

}
