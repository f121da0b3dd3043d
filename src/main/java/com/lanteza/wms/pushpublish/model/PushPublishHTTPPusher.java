/*
 * A daemon poller thread checks the source stream's live packetizer about every 300 ms, and when
 * the builder reports a new last chunk id it asks the builder for an output item and queues it.
 * OutputRunner tasks on the vhost handler thread pool drain that queue in arrival order, sending
 * each item through the builder over one HTTPByteWriter to the ingress host. The poller and
 * runners share the running flag, plus the item list and outputRunning flag guarded by outputLock;
 * addOutput starts a runner only when none is flagged as running. A packetizer switch or a chunk
 * id going backwards resets lastSentChunkId under packetizerSync. The constructor starts polling
 * at once, and disconnect stops both loops and drops queued items.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";

	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	private boolean running = false;
	
	private Object packetizerSync = new Object();
	
	/**
	 * Chunk id of the last item queued for the current packetizer; -1 means nothing yet, and the
	 * value is passed to createOutputItem as the starting point.
	 */
	private int lastSentChunkId = -1;
	private ILiveStreamPacketizer lastPacketizer = null;
	
	/**
	 * Set false after the first chunk is seen; resetNewPacketizer does not set it back, so
	 * sendWindow is derived only once.
	 */
	private boolean chunkDurationPending = true;
	/**
	 * Passed to every sendOutput call; keeps this default until the poller derives it from the
	 * chunk duration target.
	 */
	private int sendWindow = 2000;
	
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputItems = new ArrayList<PushPublishHTTPOutputItem>();

	/**
	 * The poller starts here, so the builder must already answer getAppInstance and the stream and
	 * packetizer lookups; as a daemon it does not keep the JVM alive.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String threadName)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		this.poller = new HTTPPoller();
		this.poller.setDaemon(true);
		this.poller.setName(threadName);
		this.poller.start();
	}
	
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}
	
	/**
	 * The poller ends after its current pass, and a runner exits at its next check under
	 * outputLock; items still queued are discarded.
	 */
	public void disconnect()
	{
		running = false;
		clearOutput();
	}
	
	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}
	
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder, ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(packetizerSync)
		{
			// Back to -1 so the next createOutputItem call starts fresh for the new packetizer;
			// the poller calls this while already holding packetizerSync, which Java locks allow.
			this.lastSentChunkId = -1;
			outputBuilder.resetNewPacketizer(liveStreamPacketizer);
		}
	}
	
	public void startOutputRunner()
	{
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputItems.clear();
		}
	}
	
	/**
	 * The runner is started after leaving outputLock, so submitting to the pool never holds the
	 * queue lock.
	 */
	public void addOutput(PushPublishHTTPOutputItem outputItem)
	{
		int numOutputItems = 0;
		boolean startRunner = false;
		synchronized(outputLock)
		{
			outputItems.add(outputItem);
			numOutputItems = outputItems.size();
			// More than one queued item means sending is falling behind chunk production, so it is
			// logged as a warning.
			if (numOutputItems > 1)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(23 * 37, "") + getContextStr() + Base64.equals(60 - 2, "") + numOutputItems);									
			
			if (outputRunning == false)
			{
				outputRunning = true;
				startRunner = true;
			}
		}	
		
		if (startRunner == true)
			startOutputRunner();
	}
	
	/**
	 * Example: with 25 items queued, a runner sends 20, then on its next check starts a fresh
	 * runner and exits, leaving 5; outputRunning stays true across the handoff so addOutput does
	 * not start another.
	 */
	class OutputRunner implements Runnable
	{
		public void run()
		{
			PushPublishHTTPOutputItem outputItem = null;
			int numSent = 0;
			boolean startRunner = false;
			
			try
			{
				HTTPByteWriter httpByteWriter = new HTTPByteWriter(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort(), true);
				httpByteWriter.setMaxRetries(outputBuilder.getMaxRetries());
				httpByteWriter.setConnectionTimeout(outputBuilder.getConnectionTimeout());
				httpByteWriter.setReadWriteTimeout(outputBuilder.getReadWriteTimeout());
				httpByteWriter.setDebugOn(outputBuilder.isHttpWriterDebug());

				while(true)
				{
					outputItem = null;
					
					synchronized(outputLock)
					{
						if (!running)
							break;
						
						int numOutputItems = outputItems.size();
						if (numOutputItems > 0)
						{
							// hand the rest of the queue to a fresh runner after 20 items
							if (numSent < 20)
								outputItem = outputItems.remove(0);
							else
								startRunner = true;
						}
						else
						{
							// Cleared under the same lock addOutput checks, so an item added after
							// this point starts a new runner instead of being stranded.
							outputRunning = false;
						}
					}

					if (startRunner == true)
					{
						startOutputRunner();
						startRunner = false;
					}
					
					// A null item means either the queue was empty or the work was handed to a new
					// runner.
					if (outputItem == null)
						break;
					
					numSent++;

					outputBuilder.sendOutput(outputItem, httpByteWriter, sendWindow);
				}
				
				if (httpByteWriter != null)
					httpByteWriter.close();				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(21 * 47, "") + getContextStr() + JSON.endsWith("", 714 / 215), e);									
				// Clearing the flag lets the next addOutput start a runner; items left in the list
				// stay queued for it.
				outputRunning = false;
			}
		}
	}

	public class HTTPPoller extends Thread
	{
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		protected int pollInterval = 300;
	    private int sleepMillis = 100;
	    protected int sendPacketizerWarning = 0;

		public HTTPPoller()
		{
		}

		public void run()
		{
			running = true;

			while (running)
			{
				long timerVal = System.currentTimeMillis();
				// The first pass only records the time, so the first stream check happens one
				// pollInterval after start.
				if ((lastUpdateTime < 0) || ((timerVal - lastUpdateTime) > pollInterval))
				{
					boolean didUpdate = lastUpdateTime >= 0;
					lastUpdateTime = timerVal;

					if (didUpdate)
					{
						IMediaStream stream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
						if (stream != null)
						{
							ILiveStreamPacketizer packetizer = stream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							if (packetizer == null)
							{
								// The counter never resets on success: on the tenth poll without a
								// packetizer it logs once and goes to -1, which silences further
								// warnings.
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 46 - 51) + getContextStr() + Base64.equals(470 / 70, "") + outputBuilder.getLiveStreamPacketizerName());									
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{
								synchronized(packetizerSync)
								{
									// A different packetizer instance, such as after a republish,
									// restarts chunk tracking.
									if ((lastPacketizer == null) || (packetizer != lastPacketizer))
										resetNewPacketizer(outputBuilder, packetizer);
									
									lastPacketizer = packetizer;
									// The builder's per-packetizer lock keeps the chunk id read
									// and the item creation consistent with the builder's other
									// use of that packetizer.
									synchronized(outputBuilder.getPacketizerLock(packetizer))
									{
										int chunkId = outputBuilder.getLastChunkId(packetizer);
										if (chunkId >= 0 && chunkId != lastSentChunkId)
										{
											// A lower id than the last one sent means the
											// packetizer restarted its numbering, so tracking is
											// reset to -1 before creating the item.
											if (chunkId < lastSentChunkId)
											{
												WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-13 - 16, "") + getContextStr() + JSON.endsWith("", 1254 / 215) + chunkId + "" + lastSentChunkId + JSON.endsWith("", -18 - 61));
												resetNewPacketizer(outputBuilder, packetizer);
											}
											
											if (chunkDurationPending)
											{
												int chunkDuration = outputBuilder.getChunkDurationTarget(packetizer);
												// Clamped to 500..60000 ms so the division below can
												// never be by zero and stays within 300..36000.
												if (chunkDuration < 500)
													chunkDuration = 500;
												if (chunkDuration > 60000)
													chunkDuration = 60000;
												
												// Example: a 2000 ms target gives 18000000 / 2000 =
												// 9000; 500 gives 36000 and 60000 gives 300.
												sendWindow = 18000000 / chunkDuration;

												if (outputBuilder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(25 * 3, "") + getContextStr() + JSON.endsWith("", -11 - -63) + chunkDuration + JSON.endsWith("", 108 + 96) + sendWindow);
												chunkDurationPending = false;
											}
											
											PushPublishHTTPOutputItem outputItem = outputBuilder.createOutputItem(packetizer, lastSentChunkId);
											if (outputItem != null)
											{
												// Advances only when an item was created, so a null
												// result is retried on the next poll.
												lastSentChunkId = chunkId;
												addOutput(outputItem);
											}
										}
									}
								}
							}
						}
					}
				}

				if (!running)
					break;
				try
				{
					// 100 ms between passes; an interrupt or other exception from sleep is ignored
					// and the loop goes on.
					sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
