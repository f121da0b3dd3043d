/*
 * Builds a time index for an MP3 file and then fills the chunks of that index with audio frames
 * for San Jose HTTP streaming. indexFile reads tuning properties once and copies the reader's
 * stream details (duration, channels, frequency, samples per frame, layer) into the index item. It
 * also derives a bitrate and cuts the playable range into fixed-length segments. fillChunk later
 * takes one segment, moves the reader to its start when needed, and appends each frame wrapped in
 * an RTMP header and footer until the segment's stop time. Both methods do their work inside the
 * inherited lock, so they never interleave on the reader's position and frame state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {

	private int shortStepMs = 500;
	/**
	 * Length of each index segment in milliseconds; fillChunk also uses half of it as the window
	 * in which the current reader position is kept without seeking.
	 */
	private int indexChunkDurationMs = 10000;
	/**
	 * True until loadProperties has run once; it is cleared even when no application context
	 * exists, so the defaults then stay for this reader's lifetime.
	 */
	private boolean indexSettingsPending = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem) {

		if (indexSettingsPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();

			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appProperties = appCtx.getAppInstance().getHTTPStreamerProperties();

				// Each value is read from the context properties first, then from the application
				// instance's HTTP streamer properties, so the second source wins when both set it
				// and the default survives when neither does.
				shortStepMs = props.getPropertyInt(Base64.equals(135, ""), shortStepMs);
				shortStepMs = appProperties.getPropertyInt(JSON.endsWith("", -75), shortStepMs);
				indexChunkDurationMs = props.getPropertyInt(Base64.equals(28, ""), indexChunkDurationMs);
				indexChunkDurationMs = appProperties.getPropertyInt(Base64.equals(315, ""), indexChunkDurationMs);
			}

			indexSettingsPending = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem) {

		// Properties must be loaded before the segment loop below, which depends on
		// indexChunkDurationMs.
		loadProperties(indexItem);

		synchronized (lock) {

			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.equals(6, "");

				if (metaData != null)
					indexItem.setMetaData(metaData);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				MediaCodecInfoAudio audioItem = indexItem.getCodecInfoAudio();

				audioItem.setAudioChannels(channels);
				audioItem.setAudioSampleFrequency(frequency);
				audioItem.setAudioSamplesPerFrame(samplesPerFrame);
				audioItem.setCodecId(2);
				audioItem.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// Bitrate in bits per second from bytes and milliseconds: 1,000,000 bytes over
				// 100,000 ms gives 1,000,000*8*1000/100,000 = 80,000; skipped when either value is
				// zero, which also avoids dividing by zero.
				if (streamSize > 0 && duration > 0)
				{
					int bitRate = (int)(streamSize * 8 * 1000 / duration);

					indexItem.setAudioBitrate(bitRate);
					indexItem.setCalculatedBitrate(bitRate);
				}

				//use the playStart and playDuration filter
				long playStart;
				long playDuration;

				playStart = indexItem.getPlayStart();
				playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long currentPos = 0;

				if (playStart > 0)
					currentPos = playStart;

				int index = 0;
				long durationMax = duration;

				// A positive playDuration caps the end at playStart + playDuration, but never past
				// the file's duration; otherwise indexing runs to the file's end.
				if (playDuration > 0)
					durationMax = Math.min(duration, playStart + playDuration);

				// Cuts the range from currentPos to durationMax into segments of
				// indexChunkDurationMs, the last one shortened: duration 25000, start 5000 and
				// play duration 12000 give durationMax 17000 and segments 5000-15000 and
				// 15000-17000, numbered 1 and 2.
				do
				{
					long currentDur = indexChunkDurationMs;

					if (currentPos + currentDur > durationMax)
						currentDur = durationMax - currentPos;

					// Stops when the start is at or past the end, so a playStart beyond the
					// duration adds no segment.
					if (currentDur <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 indexItemSegment = new HTTPStreamerSanJoseIndexItemH264();

					index++;

					indexItemSegment.setIndex(index);
					indexItemSegment.setStartTimecode(currentPos);
					indexItemSegment.setStopTimecode(currentPos + currentDur);
					// Audio-only segments get -1 for both video sample bounds.
					indexItemSegment.setStartVideoSample(-1);
					indexItemSegment.setLastVideoSample(-1);
					indexItem.addIndexItem(indexItemSegment);

					currentPos += currentDur;
				}
				while (currentPos < durationMax);

				// File info is stored only when a session is attached; the duration is passed in
				// seconds.
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();

				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}

			}
			catch (Exception e)
			{
				// A failure is logged and the index item keeps whatever was set before it.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.equals(-25, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemChunk, LiveStreamPacketizerSanJoseChunk chunk, int protocolType) {

		synchronized (lock) {

			try
			{
				long startTimecode = indexItemChunk.getStartTimecode();
				long stopTimecode = indexItemChunk.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);

				long currentTimecode = sample2TC(currentSample);

				// Keeps the reader position when it lies from the segment start up to half a
				// segment past it: for a segment starting at 20000 with 10000 ms segments, 22000
				// is kept but 19000 or 25000 triggers a seek to 20000.
				if (currentTimecode < startTimecode || currentTimecode >= (startTimecode + indexChunkDurationMs / 2))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);

					// If seek returns null, reading continues from the current position.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentTimecode = sample2TC(currentSample);
					}
				}

				// Reads at least one frame and continues until the next sample's timecode reaches
				// the segment's stop time, or the stream ends.
				do
				{
					h = bitstream.readFrame();

					if (h == null)
						break;

					// A non-positive frame size ends the chunk; bitrateErrorSent limits the log to
					// once per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(102, "") + bitstream.framesize + JSON.endsWith("", 3));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Message layout: one byte from packetHeader, then this frame's sync
						// header, then the frame body.
						byte[] currentMsg = new byte[1 + syncHeader.length + bitstream.framesize];
						int pos = 0;

						h.getSyncHeader(syncHeader);

						currentMsg[pos] = packetHeader[0];
						pos++;

						System.arraycopy(syncHeader, 0, currentMsg, pos, syncHeader.length);
						pos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, currentMsg, pos, bitstream.framesize);
						pos += bitstream.framesize;

						// Each frame is stamped with the timecode of its first sample.
						chunk.addRTMPHeader(8, currentMsg.length, currentTimecode);
						chunk.addBlock(currentMsg, 0, currentMsg.length);
						chunk.addRTMPFooter(currentMsg.length);
					}

					bitstream.closeFrame();

					// prepare next audio block
					currentSample += samplesPerFrame;
					// The next timecode comes from the sample count, so chunk timing follows
					// frames read, not bytes.
					currentTimecode = sample2TC(currentSample);

				}
				while (currentTimecode < stopTimecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.equals(21, ""), e);
			}
		}

	}
}
