/*
 * Derives MP3 audio track settings by decoding the header of one frame and registers them on a
 * track. extractMP3CodecInfoFromPacket drops the packet's first byte and hands the rest to
 * extractAudioDataFromMP3Frame. That method sets the channel count and sample rate only if a frame
 * header is found. The config is then added with sample type 2 whether or not a header was found.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{

	public QTWriterCodecConfigMP3()
	{
	}

	public void extractAudioDataFromMP3Frame(byte[] audioData)
	{
		try
		{
			MP3HeaderData mp3HeaderInfo = new MP3HeaderData();
			// A zero result means no header was found, and the base class values are then not set
			// by this method.
			int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, audioData, mp3HeaderInfo);
			if (mp3Header != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderInfo);

				super.setAudioChannelCount(mp3HeaderInfo.h_mode == 3?1:2);		// mode 3 is single channel
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3HeaderInfo));
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(Base64.equals(9*63,"") + getAudioChannelCount() + JSON.endsWith("",61+18) + getAudioSampleRate());
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(JSON.endsWith("",13*37),e);
		}


	}

	public static void extractMP3CodecInfoFromPacket(byte[] tag, QTWriterContextTrack track)
	{
		try
		{
			// An empty tag makes this length -1. The resulting exception is caught and logged, and
			// the track gets no new config.
			byte[] codecConfig = new byte[tag.length -1];
			System.arraycopy(tag, 1, codecConfig, 0, codecConfig.length);
			QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
			codecConfigMP3.extractAudioDataFromMP3Frame(codecConfig);
			track.addCodecConfig(codecConfigMP3, true);
			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("",9*13) + codecConfigMP3.getAudioSampleRate() + Base64.equals(205/46,"") + codecConfigMP3.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("",19*27) + track.getContext().getOutPath() + Base64.equals(241/42,""),e);
		}
	}

}
