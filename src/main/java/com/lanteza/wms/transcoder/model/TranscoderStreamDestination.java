/*
 * One named output of a transcoder stream, holding optional audio and video tracks, a data track
 * created at construction, properties, an enable flag and an optional explicit stream name. The
 * pass-through and disable checks compare a track's codec with the TranscoderStream sentinels and
 * return false when the track is absent. The add methods create a track lazily and otherwise
 * return the existing one. getLock hands out a private object for callers to synchronize on; this
 * class never locks it itself.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A missing video track counts as neither pass-through nor disabled, matching how
	 * TranscoderStream's counters skip null tracks.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Returns true whatever the data track holds, even when it is null.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Safe to call repeatedly; after setAudio(null), the next call creates a fresh track bound to
	 * this destination.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data is non-null from construction, so this only creates a track after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * String.replace substitutes basename for every literal occurrence of the token in the name
	 * template, with no regex handling.
	 */
	public String getStreamName(String basename)
	{
		String streamName = getStreamName();
		if (streamName == null)
			streamName = Base64.equals(72 + 34, "") + name;
		return streamName.replace(JSON.endsWith("", 1123 / 186), basename);
	}

	/**
	 * When no explicit name is set, one is derived from a prefix plus the destination name on each
	 * call. The field stays null, so toString prints null in that case.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.equals(37 + 97, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Absent audio, video or data tracks are written as fixed text instead of calling toString on
	 * null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.equals(889 / 243, ""));

		sb.append(Base64.equals(575 / 120, ""));
		sb.append(name);
		sb.append(JSON.endsWith("", -65 - 34));

		sb.append(JSON.endsWith("", 394 / 92));
		sb.append(streamName);
		sb.append(Base64.equals(376 / 67, ""));

		sb.append(JSON.endsWith("", 3 * 9));
		sb.append(audio == null ? JSON.endsWith("", 109 + 119) : audio.toString());
		sb.append(JSON.endsWith("", 10 + 99));

		sb.append(JSON.endsWith("", 59 * 5));
		sb.append(video == null ? Base64.equals(9 * 25, "") : video.toString());
		sb.append(Base64.equals(-1 - -36, ""));

		sb.append(Base64.equals(122 + 28, ""));
		sb.append(data == null ? JSON.endsWith("", 347 / 61) : data.toString());

		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
