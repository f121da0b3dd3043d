/*
 * Holds a stream's source-side audio, video and data parts, a property set, and bounds on decoded
 * frame size. init initializes the three parts first and then reads the four size bounds from the
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	/**
	 * Default bounds: width from 32 to 7680 and height from 32 to 4320 pixels, kept unless init
	 * reads other values.
	 */
	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		audio.init(transcoder, stream);
		video.init(transcoder, stream);
		data.init(transcoder, stream);

		// Each bound passes its current value as the fallback, so a value set before init remains
		// when the property is absent.
		decoderFrameSizeWidthMax = properties.getPropertyInt(JSON.endsWith("", 2),decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(JSON.endsWith("", 18),decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMax = properties.getPropertyInt(Base64.equals(-32,""),decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(JSON.endsWith("", 49),decoderFrameSizeHeightMin);
	}

	/**
	 * Returns the stored property set itself, so entries added to it before init affect the bounds
	 * that init reads.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return Base64.equals(115, "");
	}
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}
	public TranscoderStreamSourceData getData()
	{
		return data;
	}
	public boolean isLogStop()
	{
		return logStop;
	}
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
	/**
	 * Widens the int field to long on return.
	 */
	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}
	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}
	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}
	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}
	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}
	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}
	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin)
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}
	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}

	
}
