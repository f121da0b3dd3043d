/*
 * Republishes an in-process live stream, looked up by name on the publisher's application
 * instance, into a Publisher while play() is polled repeatedly. The constructor, the first play()
 * call and every later play() call share lastSeq and lastTimecode. lastSeq marks the newest packet
 * already forwarded, and lastTimecode is the base that sendPacket subtracts to make outgoing
 * timestamps relative. On its first productive call, play() can move the start back to an earlier
 * keyframe within a buffer window, or seed output with the stream's last keyframe. After that,
 * each call forwards only packets newer than lastSeq, holding video until a keyframe.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing relative timestamp, so the first packet goes out at this value.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean initPending = true;
	/**
	 * Sequence number of the newest packet already handed to the publisher; -1 until a packet is
	 * seen.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode treated as zero by sendPacket; packets older than it are dropped there.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a keyframe arrives, but audio and data packets
	 * still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean _debugLog = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock limit in milliseconds, measured from the first play() call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean active = true;
	private long playStartMillis = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of summed video frame gaps to search back from the live edge for a start
	 * keyframe.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Clamped video duration from the chosen earlier keyframe to the live edge; later calls hold
	 * back that much of the newest packets.
	 */
	private long previousKeyFrameOffset = 0;
	private boolean stopIfStreamMissing = true;
	
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName) 
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
			
		IApplicationInstance appInstance = publisher.getAppInstance();
		
		IMediaStream stream = appInstance.getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket curPacket = playPackets.get(playPackets.size() - 1);
		lastSeq = curPacket.getSeq();
		lastTimecode = curPacket.getAbsTimecode();
		
		_debugLog = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}
	
	/**
	 * Returns false once the duration has elapsed, or when the stream is gone and
	 * stopIfStreamMissing is set; otherwise true.
	 */
	public boolean play(Publisher publisher)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		
		long curTS = System.currentTimeMillis();
		if (playStartMillis < 0)
			playStartMillis = curTS;
		
		// Example: duration 10000 and first call at 1000 ms, so any call at 11000 ms or later ends
		// playback.
		if (duration > 0 && (curTS - playStartMillis) >= duration)
		{
			active = false;
			return active;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			if (stopIfStreamMissing)
				active = false;
			return active;
		}
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() <= 0)
			return active;
		
		if (realTimeStart < 0)
			realTimeStart = curTS;
		
		if (initPending)
		{
			AMFPacket curPacket=playPackets.get(playPackets.size()-1);
			
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Walks video packets newest to oldest, summing gaps with negatives clamped to 0 and
			// gaps over 1500 replaced by 33. It stops once the sum reaches
			// startOnPreviousBufferTime, so only a keyframe inside that window is used.
			if (startOnPreviousKeyFrame)
			{
				long totalTC = 0;
				long lastTC = -1;
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					AMFPacket packet = playPackets.get(i);
					if (packet == null)
						continue;
					
					if (packet.getType() == 9)
					{
						long curPacketTC = packet.getAbsTimecode();
						if (lastTC >= 0)
						{
							long tc = lastTC - curPacketTC;
							if (tc < 0)
								tc = 0;
							if (tc > 1500)
								tc = 33;
							totalTC += tc;
							if (totalTC >= startOnPreviousBufferTime)
								break;
						}
						lastTC = curPacketTC;

						if (FLVUtils.isVideoKeyFrame(packet))
						{
							curPacket = packet;

							// Clearing the seed means playback starts at this keyframe itself
							// instead of sending the stream's last keyframe first.
							lastKeyFrame = null;

							long lastAbsTC = packet.getAbsTimecode();
							
							// Restarting the sum at the keyframe's own timecode makes totalTC -
							// lastAbsTC the clamped forward duration. Example: keyframe at 5000
							// followed by frames at 5033, 5066 and 5100 gives an offset of 100.
							totalTC = lastAbsTC;
							lastTC = lastAbsTC;

							for(int x=i+1;x<playPackets.size();x++)
							{
								AMFPacket nextPacket = playPackets.get(x);
								if (nextPacket == null)
									continue;

								if (nextPacket.getType() == 9)
								{
									long curAbsTC = nextPacket.getAbsTimecode();
	
									long tc =  curAbsTC - lastTC;
									if (tc < 0)
										tc = 0;
									if (tc > 1500)
										tc = 33;
									totalTC += tc;

									lastTC = curAbsTC;
								}
							}
							
							previousKeyFrameOffset = totalTC - lastAbsTC;
							break;
						}
					}
				}
			}
			
			if (curPacket != null)
			{
				// Seq minus one leaves the start packet counted as unsent, so the forwarding loop
				// below sends it. Its timecode becomes the zero point for sendPacket.
				lastSeq = curPacket.getSeq() - 1;
				lastTimecode = curPacket.getAbsTimecode();
			}
			
			// send keyframe seed		
			if (lastKeyFrame != null)
			{
				// The null packet emits an empty audio packet and triggers the one-time metadata.
				// The keyframe is then sent with the override so its timestamp is exactly
				// timeOffset.
				sendPacket(stream,publisher,null,lastTimecode);
				sendPacket(stream,publisher,lastKeyFrame,lastTimecode);
			}
			
			initPending = false;
		}	
		    		
		AMFPacket curPacket=playPackets.get(playPackets.size()-1);
		if (curPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.equals(418 / 81, "")+playPackets.size() +""+curPacket.getSeq()+""+lastSeq);
			// Relies on consecutive sequence numbers in the list. Example: 50 packets, newest seq
			// 1000, lastSeq 995 gives index 45, sending seqs 996 to 1000. A negative index means
			// packets were lost, so output restarts at 0 and waits for a keyframe.
			int startPlayIdx = (int)(playPackets.size() - (curPacket.getSeq() - lastSeq));
			if (startPlayIdx < 0)
			{
				waitingForKeyFrame = true;
				startPlayIdx = 0;
			}

			int maxPlayIdx = playPackets.size();
			// Walks back from the newest video packet and moves maxPlayIdx down while the clamped
			// gap sum stays under previousKeyFrameOffset - 1. This withholds the newest packets,
			// and because lastSeq only advances for sent packets, later calls send them.
			if (previousKeyFrameOffset > 0)
			{
				long totalTC = 0;
				long lastTC = -1;
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					curPacket = playPackets.get(i);
					if (curPacket == null)
						continue;
					
					if (curPacket.getType() == 9)
					{
						long curPacketTC = curPacket.getAbsTimecode();
						if (lastTC >= 0)
						{
							long tc = lastTC - curPacketTC;
							if (tc < 0)
								tc = 0;
							if (tc > 1500)
								tc = 33;
							totalTC += tc;
							if (totalTC >= (previousKeyFrameOffset - 1))
								break;
							maxPlayIdx = i + 1;
						}
						lastTC = curPacketTC;
					}
				}
			}

			for(int i=startPlayIdx;i<maxPlayIdx;i++)
			{
				curPacket=playPackets.get(i);

				if (waitingForKeyFrame && curPacket.getType() == 9)
				{
					if (FLVUtils.isVideoKeyFrame(curPacket))
						waitingForKeyFrame = false;
					else
						continue;
				}
				sendPacket(stream,publisher,curPacket,-1);
				lastSeq = curPacket.getSeq();	
			}
		} 
		
		return active;
	}

	/**
	 * A non-negative absTimeOverride replaces the packet's own timecode. A null packet sends an
	 * empty audio payload, and types other than 8, 9, 15 and 18 are silently ignored.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket curPacket, long absTimeOverride)
	{
		long ts = 0;
		
		if (absTimeOverride >= 0)
			ts = absTimeOverride;
		else
			ts = curPacket.getAbsTimecode();

		ts = ts - lastTimecode;
		// Packets older than lastTimecode are dropped before anything is sent, including the
		// pending metadata.
		if (ts < 0)
			return;
		
		ts += timeOffset;
		
		// Runs once, just before the first packet that survives the timestamp check, and uses that
		// packet's timestamp. A failure is logged and not retried, because the flag is cleared
		// anyway.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
					if (metadataProvider != null)
					{
						List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
						metadataProvider.onStreamStart(playPackets, absTimeOverride);
						for(AMFPacket packet:playPackets)
						{
							if (packet == null || packet.getSize() <= 0)
								continue;
							
							byte[] packetData = packet.getData();
							if (packetData == null)
								continue;
							
							if (_debugLog)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.equals(44 + 18, "")+ts);

							publisher.addDataData(packetData,packetData.length,ts);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.equals(190 / 61, ""), e);
				}
			}
			
			metadataPending = false;
		}
		
		if (curPacket == null)
		{
			if (_debugLog)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 516 / 167)+ts+JSON.endsWith("", 31 * 57));
			publisher.addAudioData(new byte[0],0,ts);
		}
		else
		{
			switch(curPacket.getType())
			{
			case 9:
				if (_debugLog)		
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.equals(960 / 240, "")+(FLVUtils.isVideoKeyFrame(curPacket)?"":"")+""+ts+""+curPacket.getSeq());
				
				// The codec config matching this packet's timecode goes out once, with the same
				// timestamp, ahead of the first video packet. The flag clears even when no config
				// exists.
				if (sendVideoConfig)
				{
					AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(curPacket.getAbsTimecode());
					if (videoCodecConfigPacket != null)
						publisher.addVideoData(videoCodecConfigPacket.getData(), videoCodecConfigPacket.getSize(), ts);				
					sendVideoConfig = false;
				}

				publisher.addVideoData(curPacket.getData(),curPacket.getSize(),ts);
				break;
			case 8:
				if (_debugLog)		
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 328 / 52)+ts+""+curPacket.getSeq());

				if (sendAudioConfig)
				{
					AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(curPacket.getAbsTimecode());
					if (audioCodecConfigPacket != null)
						publisher.addAudioData(audioCodecConfigPacket.getData(), audioCodecConfigPacket.getSize(), ts);				
					sendAudioConfig = false;
				}
				
				publisher.addAudioData(curPacket.getData(), curPacket.getSize(), ts);
				break;
			case 15:	
			case 18:
				if (_debugLog)		
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 534 / 79)+ts+""+curPacket.getSeq());

				publisher.addDataData(curPacket.getData(),curPacket.getSize(),ts);
				break;
			}
		}
	}
	
	/**
	 * Live input cannot be repositioned, so both seek variants report failure.
	 */
	public boolean seek(long timecode)
	{
		// not supported
		return false;
	}
	
	public boolean seek(long timecode,int keyframeSeekMode)
	{
		// not supported
		return false;
	}

	public long getDuration()
	{
		return duration;
	}
	
	/**
	 * Milliseconds, compared against elapsed wall-clock time in play(); 0 disables the limit.
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStart = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Only read during the first productive play() call, so it must be set before playback begins.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnKeyFrame;
	}
	
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startBufferTime)
	{
		this.startOnPreviousBufferTime = startBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	/**
	 * When false, a missing stream leaves the provider active so playback can resume if the stream
	 * reappears.
	 */
	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}	
	
}
