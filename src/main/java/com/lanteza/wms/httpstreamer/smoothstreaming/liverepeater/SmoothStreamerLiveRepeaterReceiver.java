/*
 * Rebuilds each complete video message from the chunks it is fed, decodes it as a
 * SmoothStreamingRepeaterHolder and replays it onto the smooth streaming packetizer found by
 * streamName and packetizerName. Audio and data chunks are only counted against their limit and
 * then dropped. close and resetTimecodes only set resetPending under lock. The next addVideoData
 * call clears any partial buffer and rebuilds the packetizer before it handles the message.
 * Packetizers are removed and recreated while holding the stream map's packetizer lock, so the two
 * steps run as one for other code that takes the same lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	/**
	 * The stream passed to init. Every method reads the stream map and app instance through it, so
	 * init must run first.
	 */
	private IMediaStream mediaStream = null;

	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int videoFragmentCount = 0;
	/**
	 * Starts true, so the first video chunk after construction also rebuilds the packetizer.
	 */
	private boolean resetPending = true;
	
	/**
	 * Guards videoBuffer, videoLevel, videoFragmentCount and resetPending.
	 */
	private Object lock = new Object();

	public SmoothStreamerLiveRepeaterReceiver()
	{
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// Starts from the name parsed out of the id string. A name that holds the marker is
		// decoded from URL form instead. If that decode returns null, streamName stays the raw
		// mediaStream name, not the parsed one.
		String streamName1 = MediaCasterItem.parseIdString(streamName).getName();
		if (streamName1.indexOf(JSON.endsWith("", 40 + 11))>=0)
		{
			String streamName2 = LiveMediaStreamURL.decodeURLToStreamName(streamName1);
			if (streamName2 != null)
				streamName = streamName2;
		}
		else
			streamName = streamName1;

		// Together with streamName, this is the key used to remove and look up the packetizer.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Used only as context in log lines.
		String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return contextStr;
	}

	/**
	 * Does not touch the packetizer. It only flags the work, and the next addVideoData performs
	 * it.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(828 / 224, "")+getContextStr()+""+packetizerName+"");
		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 5 * 19)+getContextStr()+""+packetizerName+"");
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		// Drops the packetizer right away. The reset flag set below still makes any later video
		// chunk recreate it.
		mediaStreamMap.removeLiveStreamPacketizer(streamName,packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes the packetizer and then fetches it with create set to true, which yields a fresh
	 * instance marked as a repeater edge.
	 */
	private final void resetRepeaterPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(-55 - -13, "")+getContextStr()+""+packetizerName+"");
		// recreate packetizer
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerName);
			ILiveStreamPacketizer smoothStreamingPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName, true);
			smoothStreamingPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to fill the current chunk. For example, limit 100 with audioLevel 30
	 * gives 70.
	 */
	public int getAudioMissing(int limit) 
	{ 
		return limit - audioLevel; 
	}
	
	public int getDataMissing(int limit) 
	{ 
		return limit - dataLevel; 
	}
	
	/**
	 * Reads videoLevel under lock because addVideoData changes it under the same lock.
	 */
	public int getVideoMissing(int limit) 
	{ 
		synchronized(lock)
		{
			return limit - videoLevel; 
		}
	}
	
	/**
	 * The audio bytes themselves are discarded. Only the level advances, and it wraps to 0 once it
	 * reaches limit; with limit 100, adds of 60 and 40 end at 0.
	 */
	public void addAudioData(byte[] buffer,int offset,int len,int limit, long timecode) 
	{ 
		audioLevel += len; 

		if (audioLevel >= limit)
		{
			audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] buffer,int offset,int len,int limit, long timecode) 
	{ 
		dataLevel += len; 

		if (dataLevel >= limit)
		{
			dataLevel = 0;
		}
	}

	/**
	 * Collects chunks into a buffer of size limit and treats the buffer as one message once it is
	 * full. With limit 1000 and chunks of 400, 400 and 200, the levels run 400, 800, 1000, and the
	 * third call decodes it.
	 */
	public void addVideoData(byte[] buffer, int offset, int len, int limit, long timecode)
	{
		boolean doReset = false;
		byte[] processVideoBuffer = null;
		
		synchronized(lock)
		{
			// A pending reset throws away any partly filled buffer, so a message that straddles
			// the reset is lost rather than mixed with new data.
			if (resetPending)
			{
				doReset = true;
				videoBuffer = null;
				videoFragmentCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				// Sized from the limit given with the chunk that starts a message.
				videoBuffer = new byte[limit];
				videoLevel = 0;
			}
			
			try
			{
				// If the copy throws, the error is logged but videoLevel still advances by len.
				System.arraycopy(buffer, offset, videoBuffer, videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 98 + 25)+getContextStr()+""+this.packetizerName+JSON.endsWith("", 15 * 39)+e.toString());
			}
			
			videoLevel += len;

			if (videoLevel >= limit)
			{
				// Handed out of the lock so that decoding and packetizer calls run without holding
				// it.
				processVideoBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// Runs before the completed buffer is processed, so that message goes to the newly created
		// packetizer.
		if (doReset)
	    {
	    	resetRepeaterPacketizer();
	    }
		
		// Declared outside the try so the catch can log it. A value of -1 means no holder was
		// decoded yet.
		int repeaterType = -1;
		
		try
		{
			if (processVideoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName, true);
				// Packetizers of any other kind make the buffer be dropped without a log line.
				if (liveStreamPacketizer!=null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
			    	LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

			    	// Stamps the packetizer with the current time on every decoded message.
			    	smoothStreamingPacketizer.touch(System.currentTimeMillis());
					
			    	SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(processVideoBuffer, 0, processVideoBuffer.length);
			    	if (repeaterHolder != null)
			    	{
			    		repeaterType = repeaterHolder.getRepeaterType();
				    	// Type 100 is a control message. Only a message equal to the expected
				    	// string rebuilds the packetizer, in the same way as
				    	// resetRepeaterPacketizer; any other text is ignored.
				    	if (repeaterType == 100)
				    	{
				    		if (repeaterHolder.getRepeaterMessage().equals(JSON.endsWith("", -39 - -32)))
				    		{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									// reset packetizer by removing it if the repeater reset message is received
									streams.removeLiveStreamPacketizer(streamName,packetizerName);
									ILiveStreamPacketizer smoothStreamingPacketizer1 = streams.getLiveStreamPacketizer(streamName,packetizerName, true);
									smoothStreamingPacketizer1.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer2 = (LiveStreamPacketizerSmoothStreaming) smoothStreamingPacketizer1;
								}
				    		}
				    	}
						else if (repeaterType == 6)
						{
				    		// Type 6 carries PlayReady key info and is applied whatever getType
				    		// returns.
				    		smoothStreamingPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
				    	else if (repeaterHolder.getType() == 9)
				    	{
							// getType 9 routes to the video calls: 1 start, 2 add packet, 3
							// header, 4 end, 5 clear. Other values are logged.
							switch(repeaterType)
							{
								case 1:
									smoothStreamingPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
									break;
								case 2:
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									break;
								case 3:
									smoothStreamingPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
									break;
								case 4:
									smoothStreamingPacketizer.endFragmentVideo(repeaterHolder.getStartTime(),repeaterHolder.getEndTime());
									break;
								case 5:
									smoothStreamingPacketizer.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.equals(17 * 13, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
					    			break;
							}
				    	}
				    	else if (repeaterHolder.getType() == 8)
				    	{
							// getType 8 maps the same five values onto the audio calls.
							switch(repeaterType)
							{
								case 1:
									smoothStreamingPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
									break;
								case 2:
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									break;
								case 3:
									smoothStreamingPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
									break;
								case 4:
									smoothStreamingPacketizer.endFragmentAudio(repeaterHolder.getStartTime(),repeaterHolder.getEndTime());
									break;
								case 5:
									smoothStreamingPacketizer.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.equals(47 - -64, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
					    			break;
							}
				    	}
			    	}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while decoding or replaying is logged with the repeater type. The buffer
			// is not retried.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 52 + 19)+repeaterType+""+getContextStr()+""+packetizerName+JSON.endsWith("", 21 - 46), e);
		}
	}
}
