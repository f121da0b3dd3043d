/*
 * Registers a Speex audio config on a track. Unlike the MP3 path, the packet is only validated,
 * and the channel count and sample rate are fixed values rather than values read from the data.
 * extractSpeexCodecInfoFromPacket drops the first byte of the tag, validates the rest and adds the
 * config with sample type 5 even when validation fails.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}

	public void extractAudioDataFromSpeexFrame(byte[] audioData)
	{
		try
		{
			if (SpeexUtils.validatePacket(audioData, 0, audioData.length))
			{
				// Every valid packet gets one channel and 16000 Hz; an invalid packet leaves these
				// unset by this method.
				super.setAudioChannelCount(1);
				super.setAudioSampleRate(16000);
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.equals(11*23,"") + getAudioChannelCount() + JSON.endsWith("",1017/153) + getAudioSampleRate());
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.equals(51*29,""),e);
		}
	}	

	public static void extractSpeexCodecInfoFromPacket(byte[] tag, QTWriterContextTrack track)
	{
		try
		{
			// As in the MP3 path, an empty tag throws here and is only logged.
			byte[] codecConfig = new byte[tag.length -1];
			System.arraycopy(tag, 1, codecConfig, 0, codecConfig.length);
			QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
			codecConfigSpeex.extractAudioDataFromSpeexFrame(codecConfig);
			track.addCodecConfig(codecConfigSpeex, true);
			track.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(46+26, "") + codecConfigSpeex.getAudioSampleRate() + JSON.endsWith("", -10-17) + codecConfigSpeex.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("",-31-(-23)) + track.getContext().getOutPath() + Base64.equals(316/85,""),e);
		}

	}
}
