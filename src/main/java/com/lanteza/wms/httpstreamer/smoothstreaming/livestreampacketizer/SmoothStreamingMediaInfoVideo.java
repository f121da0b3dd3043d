/*
 * Holds the description of one video track and turns it into bytes and back. Version 2 adds
 * display width and height after the codec private data. Reading a version 1 payload sets the
 * display size from the coded width and height. On failure deserialize logs the error and returns
 * the fields read so far, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * -1 marks sizes and bitrate not yet known.
	 */
	private int videoBitrate = -1; 
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;

	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo smoothStreamingMediaInfoVideo = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bbrdr = new ByteArrayInputStream(buffer,offset,len);
			DataInputStream dbrdr = new DataInputStream(bbrdr);
			// Kept, unlike in the audio reader, because it decides whether the display size
			// follows.
			byte mbrVersion = dbrdr.readByte();
			smoothStreamingMediaInfoVideo.videoBitrate = dbrdr.readInt();
			smoothStreamingMediaInfoVideo.videoWidth = dbrdr.readInt();
			// Display size defaults to the coded size. A version 1 payload with width 1280 ends
			// with displayWidth 1280.
			smoothStreamingMediaInfoVideo.displayWidth = smoothStreamingMediaInfoVideo.videoWidth;
			smoothStreamingMediaInfoVideo.videoHeight = dbrdr.readInt();
			smoothStreamingMediaInfoVideo.displayHeight = smoothStreamingMediaInfoVideo.videoHeight;
			smoothStreamingMediaInfoVideo.videoTrackDuration = dbrdr.readLong();
			smoothStreamingMediaInfoVideo.videoFourCC = dbrdr.readUTF();
			// Signed short, so lengths above 32767 come back negative and the codec data is
			// skipped.
			int codecPrivateDataLen = (int) dbrdr.readShort();
			if (codecPrivateDataLen > 0)
			{
				smoothStreamingMediaInfoVideo.videoCodecPrivateData = new byte[codecPrivateDataLen];
				dbrdr.read(smoothStreamingMediaInfoVideo.videoCodecPrivateData);
			}
			
			// Only versions above 1 carry the display size. Reading it from a version 1 payload
			// would run past its end.
			if (mbrVersion > 1)
			{
				smoothStreamingMediaInfoVideo.displayWidth = dbrdr.readInt();
				smoothStreamingMediaInfoVideo.displayHeight = dbrdr.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.equals(49 * 63, ""), e);
		}
		
		// Never null. Fields not reached before a failure keep their defaults.
		return smoothStreamingMediaInfoVideo;
	}

	public byte[] serialize()
	{
		byte[] buffer = null;
	
		try
		{
			ByteArrayOutputStream bbrdr = new ByteArrayOutputStream();
			DataOutputStream dbrdr = new DataOutputStream(bbrdr);
			// Always writes version 2, so the display fields below are always present.
			byte mbrVersion = 2;
			dbrdr.writeByte(mbrVersion);
			dbrdr.writeInt(videoBitrate);
			dbrdr.writeInt(videoWidth);
			dbrdr.writeInt(videoHeight);
			dbrdr.writeLong(videoTrackDuration);
			// Null FourCC is written as empty because writeUTF cannot take null.
			dbrdr.writeUTF(videoFourCC==null?"":videoFourCC);
			if (videoCodecPrivateData != null)
			{
				dbrdr.writeShort((short) videoCodecPrivateData.length);
				dbrdr.write(videoCodecPrivateData);
			}
			else
				dbrdr.writeShort(0);
			
			dbrdr.writeInt(displayWidth);			// since version 2
			dbrdr.writeInt(displayHeight);		// since version 2
			
			buffer = bbrdr.toByteArray();
		}
		catch(Exception e)
		{
			// On failure the method returns null instead of a partial buffer.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.equals(1060 / 156, ""), e);
		}
		
		return buffer;
	}
	
	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC() {
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC) {
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration() {
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration) {
		this.videoTrackDuration = videoTrackDuration;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getVideoCodecPrivateData() {
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData) {
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
}
