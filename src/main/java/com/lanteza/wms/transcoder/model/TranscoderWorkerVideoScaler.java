/*
 * Moves each decoded video frame from the native decoder buffer into the native encoder buffer,
 * then hands it to the encoder workers. addDecodedFrame queues frames in the session video object.
 * run pairs each frame with a free encoder slot, applies pending overlays, destination rectangles
 * and padding, transfers the frame, serves frame grabs and feeds every non-pass-through encoder.
 * With more than one encode and multiThreadScaler set at init, the transfer is split into one
 * ParallelRunner task per encode on the vhost handler thread pool, and run waits for all of them
 * to finish.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	private int encoderCount = 0;

	private boolean multiThreadScaler = true;
	private ThreadPool threadPool = null;
	/**
	 * runnerMonitor guards runningCount, which is the number of ParallelRunner tasks still working
	 * on the current frame.
	 */
	private Object runnerMonitor = new Object();
	private int runningCount = 0;
	private ParallelRunner[] parallelRunners = null;

	/**
	 * Each task transfers the same decoded frame into the same encoder slot, using its own
	 * threadIndex. run overwrites decodedFrame and encoderFrameIndex on these reused objects every
	 * frame, which relies on its wait loop seeing all tasks finish first.
	 */
	class ParallelRunner implements Runnable
	{
		int threadIndex = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrameIndex = 0;

		public ParallelRunner(int threadIndex)
		{
			this.threadIndex = threadIndex;
		}

		public void run()
		{
			try
			{
				// Frame counters are mapped onto buffer slots by modulo: for example, a
				// decoderNextFrame of 10 with 4 decoder frames selects slot 2.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj,
				this.decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(),
				this.encoderFrameIndex % sessionVideo.getEncoderTotalFrames(),
				threadIndex);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(Base64.equals(25 - 2, "") + getContextStr() + JSON.endsWith("", -17 - -41), e);
			}
			// The decrement happens even when the native call throws, so the waiting run loop is
			// always released.
			synchronized (runnerMonitor)
			{
				runningCount--;
				runnerMonitor.notify();
			}
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);

		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
		
		encoderCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();

		// multiThreadScaler is read here and in run. Turning it off later forces the
		// single-threaded path, but turning it on after init has no effect, because
		// parallelRunners stays null.
		if (multiThreadScaler && encoderCount > 1)
		{
			threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			parallelRunners = new ParallelRunner[encoderCount];
			for (int i = 0; i < parallelRunners.length; i++)
				parallelRunners[i] = new ParallelRunner(i);
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(Base64.equals(43 * 51, "") + getContextStr() + Base64.equals(45 * 45, "") + encoderCount);
		}
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(frameIndex);
			// Both a new decoded frame and a finished encoder frame call runIfNeeded, because run
			// needs a decoded frame and a free encoder slot before it can proceed.
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return sessionVideo.isScalerWorkWaiting();
		}
	}

	@Override
	public void run()
	{
		int totalCount = 0;

		while (true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderFrameIndex = -1;

				synchronized (lock)
				{
					boolean done = false;
					if (!active || totalCount > maxCycleCount)
						done = true;
					else
					{
						// A negative index means no encoder slot is free. The slot is checked
						// before popping, so a decoded frame is not taken off the queue while it
						// has nowhere to go.
						encoderFrameIndex = sessionVideo.getEncoderNextFrame();
						if (encoderFrameIndex < 0)
							done = true;
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								done = true;
							else
								totalCount++;
						}
					}

					if (done)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// frameCount is the base-class counter; it is incremented once per transferred
				// frame, after the after-scale notification.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				// check for pending overlays for the source
				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlays = sourceVideo.getAndClearPendingOverlays();
					// Each overlay type maps to its latest pending frame: null clears that
					// overlay, a disabled frame sends nothing, and a transparent frame also clears
					// the overlay by passing null.
					for (int overlayType : overlays.keySet())
					{
						TranscoderVideoOverlayFrame frame = overlays.get(overlayType);
						if (frame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayType, null);
						}
						else if (frame.isEnabled())
						{
							TranscoderNativeVideoFrame vf = frame.getVideoFrame();
							if (vf.isValid())
							{
								// Frames under 4 pixels in any source or target dimension are
								// skipped with a warning; continue moves on to the next overlay
								// type rather than leaving the frame loop.
								if (vf.getWidth() < 4 || vf.getDstWidth() < 4 || vf.getHeight() < 4 || vf.getDstHeight() < 4)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 322 / 75) + getContextStr() + "" + Base64.equals(74 + 43, "") + Base64.equals(-6 - -8, "") + vf.getWidth() + "" + vf.getHeight() + JSON.endsWith("", 23 * 15) + vf.getDstWidth() + "" + vf.getDstHeight());
									continue;
								}

								boolean isTransparent = frame.isTransparent();
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayType, isTransparent ? null : vf);
							}
						}
					}
				}

				// update dst rect & padding and check for pending overlays
				for (TranscoderStreamDestination dst : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo dstVideo = dst.getVideo();

					long dstIndex = dstVideo.getFrameSizeIndex();
					// A negative frame size index skips this destination's rectangle, padding and
					// overlay updates.
					if (dstIndex < 0)
						continue;

					// update destination rect if it changed
					if (dstVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = dstVideo.getDstRect();
						long[] dstRectL = null;
						if (dstRect != null)
						{
							dstRectL = new long[4];

							for (int i = 0; i < 4; i++)
								dstRectL[i] = (long)dstRect[i];
						}

						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, dstIndex, dstRectL);
					}

					// update destination padding if it changed
					if (dstVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = dstVideo.getPadding();
						long[] paddingL = null;
						if (padding != null)
						{
							paddingL = new long[4];

							for (int i = 0; i < 4; i++)
								paddingL[i] = (long)padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, dstIndex, paddingL);
					}

					// check for pending overlays for the destination
					if (dstVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlays = dstVideo.getAndClearPendingOverlays();
						for (int overlayType : overlays.keySet())
						{
							TranscoderVideoOverlayFrame frame = overlays.get(overlayType);
							if (frame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstIndex, overlayType, null);
							}
							else if (frame.isEnabled())
							{
								TranscoderNativeVideoFrame vf = frame.getVideoFrame();
								if (vf.isValid())
								{
									if (vf.getWidth() < 4 || vf.getDstWidth() < 4 || vf.getHeight() < 4 || vf.getDstHeight() < 4)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 532 / 159) + getContextStr() + JSON.endsWith("", 982 / 185) + vf.getWidth() + "" + vf.getHeight() + JSON.endsWith("", 42 - 16) + vf.getDstWidth() + "" + vf.getDstHeight());
										continue;
									}

									boolean isTransparent = frame.isTransparent();
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstIndex, overlayType, isTransparent ? null : vf);
								}
							}
						}
					}
				}

				// The single-threaded path runs when the flag is off or when init created no
				// runners, which happens when there is at most one encode.
				if (multiThreadScaler == false || parallelRunners == null)
				{
					try
					{
						nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrameIndex % sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", -3 - 20) + getContextStr() + JSON.endsWith("", 768 / 125), e);
					}
				}
				else
				{
					synchronized (runnerMonitor)
					{
						// runningCount is set before any task is submitted, so a fast task cannot
						// bring it to zero early.
						runningCount = parallelRunners.length;
					}
					for (int i = 0; i < parallelRunners.length; i++)
					{
						parallelRunners[i].encoderFrameIndex = encoderFrameIndex;
						parallelRunners[i].decodedFrame = decodedFrame;
						threadPool.execute(parallelRunners[i]);
					}
					// wait sits inside a loop that rechecks the count, so a spurious wakeup, or a
					// notify from one of several runners, does not end the wait early.
					while (true)
					{
						synchronized (runnerMonitor)
						{
							if (runningCount > 0)
								runnerMonitor.wait();
							else
								break;
						}
					}
				}
				if (sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for (TranscoderFrameGrabHolder fg : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame vf = new TranscoderNativeVideoFrame();
						vf.setWidth(fg.width);
						vf.setHeight(fg.height);
						// Grabs read the decoder buffer slot of the frame just transferred, at the
						// requested width and height. A grab that returns no bytes is dropped, and
						// the rest are finished on the handler thread pool.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, (decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()), vf);
						if (vf.bytes != null)
						{
							TranscoderFrameGrabRunner fgRunner = new TranscoderFrameGrabRunner(fg, vf);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(fgRunner);
						}
					}
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);

				frameCount++;

				// This block runs under the session video lock, so the decoder and encoder
				// counters change together with the encoder queues.
				synchronized (lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int activeEncoderWorkers = 0;
					// Every non-pass-through encoder receives the same decodedFrame object, tagged
					// with the encoder slot index, and addEncoderFrameCounter records how many
					// encoders received it; nothing is recorded when all encoders pass through.
					for (TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						
						activeEncoderWorkers++;
						
						decodedFrame.encoderNextFrame = encoderFrameIndex;						
						videoEncoderWorker.preprocessEncoderFrame(decodedFrame);
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					
					if(activeEncoderWorkers > 0)
					{
						sessionVideo.addEncoderFrameCounter(encoderFrameIndex, activeEncoderWorkers);
					}

				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals(91 + 16, "") + getContextStr() + JSON.endsWith("", -21 - 14), e);
			}
		}
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadedScaler)
	{
		this.multiThreadScaler = multiThreadedScaler;
	}
	

}
