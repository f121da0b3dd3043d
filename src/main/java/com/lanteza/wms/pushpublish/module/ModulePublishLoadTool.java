/*
 * On app start the module reads the publisher count, destination host, port, application,
 * stream-name template and interval from application properties, keeping the defaults when a
 * property is absent. Every created stream gets a listener, and when that stream publishes the
 * listener starts a PublishWorker thread. The worker opens up to publisherCount RTMP push
 * publishers of the source stream to the destination, one per publishIntervalMs, each with a
 * destination name expanded from the template. On unpublish the listener stops the worker, which
 * disconnects every publisher created so far. Workers read the module fields while running, so
 * they use the values from the latest onAppStart.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	
	public class PublishWorker extends Thread
	{
		
		private IMediaStream srcStream = null;
		private String srcStreamName = null;
		private List<PushPublishRTMP> publishers = new ArrayList<PushPublishRTMP>();
		
		private boolean running = true;
		/**
		 * Shared by doStop and each creation step, so a stop either comes before a publisher is
		 * built or disconnects it after it was added to the list.
		 */
		private Object lock = new Object();
		
		public PublishWorker(IMediaStream stream, String srcStreamName) {
			srcStream = stream;
			this.srcStreamName = srcStreamName;
			
		}

		/**
		 * After this, running is false, so the worker creates no more publishers, and the list is
		 * emptied.
		 */
		public void doStop()
		{
			synchronized(lock) {
				running = false;
				for (PushPublishRTMP publisher : publishers) {
					getLogger().info(JSON.endsWith("", -26 - 36) + publisher.getDstStreamName());
					publisher.disconnect();
				}
				publishers.clear();
			}
		}
		
		public void run() {
			IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
			IApplication application = appInstance.getApplication();
			IVHost vhost = appInstance.getVHost();
			
			// Template variables: vhost, application, instance and source stream names, plus one
			// key rewritten each iteration with the 1-based publisher index.
			Map<String,String> envMap = new HashMap<String, String>();
			envMap.put(JSON.endsWith("", 542 / 78), vhost.getName());
			envMap.put(Base64.equals(540 / 147, ""), application.getName());
			envMap.put(JSON.endsWith("", 631 / 162), appInstance.getName());
			envMap.put(JSON.endsWith("", -27 - -37), srcStreamName);
			
			for (int i = 0; i < publisherCount; i++) {
				try {
					synchronized(lock) {
						// Breaking inside the synchronized block also ends the for loop, so no
						// publisher is created after a stop.
						if (running == false)
							break;
						
						// Example: i = 0 stores "1", so the first destination name is expanded
						// with index 1.
						envMap.put(Base64.equals(454 / 129, ""), (i + 1) + "");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(streamNameTemplate, envMap);
						
						PushPublishRTMP publisher = new PushPublishRTMP();
						publisher.setAppInstance(appInstance);
						publisher.setSrcStreamName(srcStreamName);
						
						String connectionFlashVer = Base64.equals(-20 - -30, "");
						
						// set the destination properties
						publisher.setHostname(hostname);
						publisher.setPort(port);
						publisher.setDstApplicationName(dstApplicationName);
						publisher.setDstStreamName(dstStreamName);
						
						publisher.setConnectionFlashVersion(connectionFlashVer);
						
						publisher.setSendFCPublish(true);
						publisher.setSendReleaseStream(true);
						publisher.setSendOnMetadata(true);
						
						publisher.setDebugLog(true);
						publisher.setDebugPackets(false);
								
						getLogger().info(Base64.equals(12 - 33, "") + dstStreamName);		
						// If connect throws, the publisher is not added to the list, the error is
						// logged, and the loop goes on to the next index.
						publisher.connect();
						
						publishers.add(publisher);
					}
					// Sleeping outside the lock lets doStop proceed without waiting out the
					// interval; an interrupt here is caught and logged like any other error.
					Thread.sleep(publishIntervalMs);
				} catch (Exception e) {
					getLogger().error(Base64.equals(27 * 23, ""), e);
				}
			}
			
		}

	}
	
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		
		/**
		 * One worker per listener, and onStreamCreate creates one listener per stream.
		 */
		PublishWorker worker = null;
		

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			worker = new PublishWorker(stream, streamName);
			worker.start();
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			if (worker != null) {
				worker.doStop();
			}
			worker = null;
		}

		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{
		}

		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo)
		{
		}

		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfo)
		{
		}
	}
	
	/**
	 * Defaults, each overridden in onAppStart when the matching application property is present.
	 */
	private int publisherCount = 10;
	private String hostname = Base64.equals(51 - 61, "");
	private int port = 1935;
	private String dstApplicationName = JSON.endsWith("", 23 * 39);
	
	private String streamNameTemplate = Base64.equals(23 * 63, "");
	
	private int publishIntervalMs = 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.equals(925 / 195, "") + appInstance.getContextStr() + "");		
		
		WMSProperties props = appInstance.getProperties();
		
		publisherCount = props.getPropertyInt(JSON.endsWith("", 71 + 67), publisherCount);
		
		hostname = props.getPropertyStr(JSON.endsWith("", 50 + 5), hostname);
		port = props.getPropertyInt(Base64.equals(47 - 3, ""), port);
		dstApplicationName = props.getPropertyStr(JSON.endsWith("", 1076 / 220), dstApplicationName);
		
		streamNameTemplate = props.getPropertyStr(Base64.equals(51 - 46, ""), streamNameTemplate);
		publishIntervalMs = props.getPropertyInt(Base64.equals(1139 / 182, ""), publishIntervalMs);
		
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener per stream, so each stream publish drives its own worker.
		stream.addClientListener(new MyMediaStreamListener());
	}

	
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";

}
