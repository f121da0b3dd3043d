package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread of a live stream recorder: calls its work() every WORK_INTERVAL ms to write the stream's new packets,
 * until quit() is called, then calls its workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	/**
	 * Log lines go through WMSLoggerFactory.getLogger, so they land in the logger of the calling
	 * thread's log context, not one named after this class.
	 */
	private static final Class<LiveStreamRecorderWorker> logClass = LiveStreamRecorderWorker.class;

	public static final long WORK_INTERVAL = 50;

	private final ILiveStreamRecord recorder;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		super("LiveStreamRecorderWorker");
		this.recorder = recorder;
		// Set here as well as in run(), so running() is already true between construction and
		// start().
		this.running = true;
	}

	@Override
	public void run()
	{
		running = true;
		try
		{
			while (!quit)
			{
				try
				{
					recorder.work();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: " + recorder.getStreamName(), e);
				}
				// Checked again after work() so a quit() during work() ends the loop without one
				// more sleep.
				if (quit)
					break;
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// quit() wakes the worker
				}
			}
			// Reached only when the loop ends through quit; an exception from workStop() is
			// logged, and running is still cleared.
			recorder.workStop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: " + recorder.getStreamName(), e);
		}
		finally
		{
			running = false;
		}
	}

	public void quit()
	{
		quit = true;
		// A thread that was never started, or has already ended, will not run the finally block,
		// so running is cleared here.
		if (!isAlive())
			running = false;
		interrupt();
	}

	public boolean running()
	{
		return running;
	}
}
