/*
 * Records a published stream by passing its incoming audio, video and data packets to a
 * RecordReceiver created in the constructor. Each add method copies the matching timecode and
 * packet size from the base stream under the shared lock, then passes them to the receiver with
 * the payload. While the stream is not playing, length and size come from the receiver; otherwise
 * they come from the base stream. The playback hooks are empty or return false. init must run
 * before packets arrive, because it configures and initializes the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	    
	public MediaStreamRecord()
	{
		super();
	    recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties streamProps)
	{
		super.init(streamMap, streamId, streamProps);

		// Both flags are read from the properties that super.init sets up, so that call has to
		// come first; a missing key gives false.
		boolean bVersionFile = getProperties().getPropertyBoolean(Base64.equals(117 - 86, ""), false);
		boolean bWaitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.equals(85 + 91, ""), false);

		recordReceiver.setVersionFile(bVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(bWaitForVideoKeyFrame);
		
		// The receiver is initialized only after both flags are set, so it starts with them in
		// place.
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int duration, int offset)
	{
 		long tc = 0;
 		int packetSize = 0;
 		// Timecode and size are copied together under the lock so they belong to the same packet;
 		// the receiver call runs after the lock is released.
 		synchronized (lock)
 		{
 			tc = this.videoTC;
 			packetSize = this.videoSize;
 		}
 		recordReceiver.addVideoData(data, duration, offset, packetSize, tc);
	}

	public void addDataData(byte[] data, int duration, int offset)
	{
 		long tc = 0;
 		int packetSize = 0;
 		synchronized(lock)
 		{
 			tc = this.dataTC;
 			packetSize = this.dataSize;
 		}
 	    recordReceiver.addDataData(data, duration, offset, packetSize, tc);
	}
	
	public void addAudioData(byte[] data, int duration, int offset)
	{
 		long tc = 0;
 		int packetSize = 0;
 		synchronized(lock)
 		{
 			tc = this.audioTC;
 			packetSize = this.audioSize;
 		}
 		recordReceiver.addAudioData(data, duration, offset, packetSize, tc);
	}
		
	
	public int getAudioMissing()
	{
		int packetSize = 0;
		synchronized (lock)
		{
			packetSize = this.audioSize;
		}
		// The size snapshot taken under the lock is the only input the receiver gets for this
		// count.
		return recordReceiver.getAudioMissing(packetSize);
	}
	
	
	public int getVideoMissing()
	{
		int packetSize = 0;
		synchronized (lock)
		{
			packetSize = this.videoSize;
		}
		return recordReceiver.getVideoMissing(packetSize);
	}
	
	public int getDataMissing()
	{
		int packetSize = 0;
		synchronized (lock)
		{
			packetSize = this.dataSize;
		}
		return recordReceiver.getDataMissing(packetSize);
	}

	public void publish()
	{
		// The base reset is called directly because this class's own reset does nothing.
		recordReceiver.publish(); 	
		super.reset();
	}
	
	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}
	
	/**
	 * Left empty, so outside reset calls do not clear base state; publish is the only path here
	 * that reaches the base reset.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are refreshed only while recording, not during playback.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length()
	{
		if (isPlay())
			return super.length();
		// While recording, length comes from what the receiver has taken in, not from the base
		// stream.
		return recordReceiver.length();
	}
	
	@Override
	public long size()
	{
		if (isPlay())
			return super.size();
		return recordReceiver.size();
	}

	/*
	 * MediaStreamRecord
	 */
	public void startPublishing()
	{
	    recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
	    recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}
	
	/**
	 * The codec ids are kept by the receiver, so the publish getters return whatever was last set
	 * here or by the receiver itself.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}	
}
