package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side playlist: a published live stream fed, item after item, from files (VOD) or from
 * other live streams through a Publisher. play(name, start, length, reset) adds an item (reset
 * replaces the playlist and switches at once). start: < 0 = a live stream, >= 0 = a file (name may
 * carry a prefix such as mp4:) from that second; length: seconds, -1 = to the end.
 * A thread of its own drives the current provider; items follow each other with an optional gap
 * (timeOffsetBetweenItems, ms); the list can repeat; at its end the stream can be unpublished.
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds between play calls on the current provider; an idle wait with no item to play
	 * is ten times this, 500 ms.
	 */
	public static final int PLAY_INTERVAL = 50;

	private Publisher publisher = null;
	private String name = null;

	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = -1;
	private IPublishingProvider currentProvider = null;
	private PlaylistItem currentItem = null;

	private boolean repeat = true;
	private boolean unpublishOnEnd = false;
	private long timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	private double vodSpeed = 1.0;

	private Object lock = new Object();
	private Thread thread = null;
	private volatile boolean running = false;
	private boolean switchPending = false;
	private long nextTimestamp = 0;

	/**
	 * Creates the stream and starts publishing it to appName/appInstanceName as streamName.
	 * @return the stream, or null if the application instance can not be had
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		IApplicationInstance appInstance = null;
		try
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
				appInstance = application.getAppInstance(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Stream.class).error("Stream.createInstance[" + appName + "/" + appInstanceName + "/" + streamName + "]: ", e);
		}
		if (appInstance == null)
			return null;
		return createInstance(appInstance, streamName);
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher == null)
			return null;

		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = streamName;
		publisher.setStreamType(appInstance.getStreamType());
		publisher.publish(streamName);
		return stream;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public boolean isRepeat()
	{
		return repeat;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public void setTimeOffsetBetweenItems(long timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public void setVODSpeed(double vodSpeed)
	{
		// A speed of zero or less falls back to 1.0.
		this.vodSpeed = vodSpeed <= 0 ? 1.0 : vodSpeed;
	}

	/**
	 * Adds an item; with reset the playlist is replaced by it and playback switches to it now.
	 */
	public void play(String streamName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				playlist.clear();
				currentIndex = -1;
				// currentIndex -1 makes nextItem pick index 0. switchPending makes run close the
				// current provider on its next pass, even mid-item.
				switchPending = true;
			}
			// The index is the item's position in the list, so the first item after a reset gets
			// 0.
			playlist.add(new PlaylistItem(streamName, start, length, playlist.size()));

			// The thread is started lazily on the first play. run clears thread when it ends, so a
			// later play starts a new one.
			if (thread == null)
			{
				running = true;
				thread = new Thread(this, "Stream[" + name + "]");
				thread.setDaemon(true);
				thread.start();
			}
			// Wakes a run thread idling at the end of the list so it picks the new item at once.
			lock.notifyAll();
		}
	}

	public void close()
	{
		Thread t = null;
		synchronized(lock)
		{
			running = false;
			t = thread;
			lock.notifyAll();
		}
		// With no thread, the publisher is shut down here; otherwise the thread's finally block
		// does it once the loop sees running false.
		if (t == null)
			shutdownPublisher();
	}

	public void closeAndWait()
	{
		Thread t = null;
		synchronized(lock)
		{
			t = thread;
		}
		close();
		// Joining its own thread would never return, so a close from inside run skips the wait.
		if (t != null && t != Thread.currentThread())
		{
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private void shutdownPublisher()
	{
		if (publisher != null)
		{
			publisher.unpublish();
			publisher.close();
		}
	}

	private IPublishingProvider createProvider(PlaylistItem item, long timestamp)
	{
		IPublishingProvider provider = null;
		int start = item.getStart();
		if (start < 0)
			provider = new PublishingProviderLive(publisher, timestamp, item.getName());
		else
		{
			PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(publisher, timestamp, item.getName());
			fileProvider.setSpeed(vodSpeed);
			if (start > 0)
				fileProvider.seek(start * 1000L);
			provider = fileProvider;
		}

		if (item.getLength() > 0)
			provider.setDuration(item.getLength() * 1000L);
		provider.setSendOnMetadata(sendOnMetadata);
		provider.setRealTimeStartTime(System.currentTimeMillis());
		return provider;
	}

	private PlaylistItem nextItem()
	{
		synchronized(lock)
		{
			if (playlist.isEmpty())
				return null;
			int next = currentIndex + 1;
			// Past the last item the list wraps to index 0 only with repeat on; otherwise null
			// means the end of the playlist.
			if (next >= playlist.size())
			{
				if (!repeat)
					return null;
				next = 0;
			}
			currentIndex = next;
			return playlist.get(next);
		}
	}

	@Override
	public void run()
	{
		try
		{
			while (running)
			{
				boolean doSwitch = false;
				synchronized(lock)
				{
					doSwitch = switchPending;
					switchPending = false;
				}

				if (doSwitch || currentProvider == null)
				{
					if (currentProvider != null)
					{
						currentProvider.close();
						currentProvider = null;
						// The next item's timecodes continue after the highest timecode already
						// published, plus the gap, so they never go backwards.
						nextTimestamp = publisher.getMaxTimecode() + timeOffsetBetweenItems;
					}

					currentItem = nextItem();
					if (currentItem == null)
					{
						// With unpublishOnEnd the loop ends and the finally block unpublishes;
						// otherwise the thread idles until play adds an item.
						if (unpublishOnEnd)
							break;
						synchronized(lock)
						{
							// Skips the wait when the stream is stopping or a switch is already
							// queued, so neither is delayed up to 500 ms.
							if (running && !switchPending)
								lock.wait(PLAY_INTERVAL * 10);
						}
						continue;
					}
					currentProvider = createProvider(currentItem, nextTimestamp);
				}

				boolean active = currentProvider.play(publisher);
				if (!active)
				{
					currentProvider.close();
					currentProvider = null;
					nextTimestamp = publisher.getMaxTimecode() + timeOffsetBetweenItems;
					if (timeOffsetBetweenItems > 0)
						Thread.sleep(timeOffsetBetweenItems);
					continue;
				}

				Thread.sleep(PLAY_INTERVAL);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: ", e);
		}
		finally
		{
			// Runs however the loop ended: closes the provider, marks the thread gone and
			// unpublishes.
			if (currentProvider != null)
				currentProvider.close();
			currentProvider = null;
			synchronized(lock)
			{
				thread = null;
				running = false;
			}
			shutdownPublisher();
		}
	}
}
