/*
 * Waits on its own thread until the source stream is ready to publish, then starts an RTP push and
 * gives the session to its PushPublishRTP. It checks every 100 ms. Once the wait timeout is
 * reached, it drops any track whose codec id is still -1 and checks once more, and it gives up
 * with a warning if the stream is still not ready.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublish;
	/**
	 * Replaced in the constructor by the owner's rtpStreamWaitTimeout, in milliseconds.
	 */
	long waitTimeout = 5000;

	public PushPublishRTPRunner(PushPublishRTP pushPublish, RTPDestination rtpDestination) {

		appInstance = pushPublish.getAppInstance();
		// Falls back to looking up the stream by name when the owner holds no stream object.
		IMediaStream srcStream = pushPublish.getSrcStream();
		if (srcStream == null)
			srcStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());

		this.rtpDestination = rtpDestination;
		this.srcStream = srcStream;
		this.pushPublish = pushPublish;

		this.waitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}

	@Override
	public void run() {
		boolean isAudioStreamReady = true;
		boolean isVideoStreamReady = true;
		long startTime = System.currentTimeMillis();

		while(true) {
			long currentTime = System.currentTimeMillis();
			// Both tracks are required until the timeout. For example, with a 5000 ms timeout and
			// a video-only source, audio is only dropped once more than 5000 ms have passed.
			boolean isStreamReady = srcStream.isPublishStreamReady(isAudioStreamReady, isVideoStreamReady);

			boolean isWaitTimedOut = ((currentTime - startTime) > waitTimeout);

			if (isWaitTimedOut) {
				if (srcStream.getPublishAudioCodecId() == -1)
					isAudioStreamReady = false;

				if (srcStream.getPublishVideoCodecId() == -1)
					isVideoStreamReady = false;

				if (isAudioStreamReady || isVideoStreamReady) // re-check readiness for the tracks that remain
					isStreamReady = srcStream.isPublishStreamReady(isAudioStreamReady, isVideoStreamReady);
			}

			if (isStreamReady) {
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
				// Setting the session also writes the SDP file.
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(appInstance, srcStream.getName(), rtpDestination));
				break;
			}
			else if (isWaitTimedOut) {
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(39 * 29, "") + srcStream.getName() + Base64.equals(30 + 43, "") + isVideoStreamReady + Base64.equals(65 + 114, "") + isAudioStreamReady + "");
				break;
			}

			try {
				// An interrupted sleep is logged, and polling continues.
				Thread.sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(31 * 7, ""), e);
			}
		}
	}

}
