/*
 * Indexes an MP3 file for MPEG-DASH delivery by cutting its play range into fixed-length time
 * chunks and adding one index item per chunk to the caller's index item. The chunk length comes
 * from the application and HTTP streamer properties, read once on the first call to indexFile. The
 * indexing runs under the reader's lock. When the index has an HTTP session, the file's length and
 * its duration in seconds are also recorded there.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	/**
	 * These defaults stay in force when a property is missing or there is no application context.
	 */
	private int initialSize = 500;
	private int chunkSize = 10000;
	/**
	 * Cleared after the first load, so later calls reuse the values read then.
	 */
	private boolean propertiesPending = true;

	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if(appCtx != null) {
				WMSProperties props = appCtx.getProperties();
				WMSProperties httpstreamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();
	
				// Each value is read from the application properties first and then from the HTTP
				// streamer properties, so a value set in the latter wins.
				initialSize = props.getPropertyInt(Base64.equals(86 + 23, ""), initialSize);
				initialSize = httpstreamerProps.getPropertyInt(Base64.equals(1258 / 219, ""), initialSize);
				chunkSize = props.getPropertyInt(Base64.equals(119 - 43, ""), chunkSize);
				chunkSize = httpstreamerProps.getPropertyInt(JSON.endsWith("", 13 * 49), chunkSize);
			}
			// Set even when there is no application context, so this reader keeps its defaults
			// from then on.
			propertiesPending = false;
		} 
	}

	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);

		long duration = 0;
		long startVideoSample = -1;
		long endVideoSample = -1;
		synchronized (lock)
		{
			try
			{
				long startTimecode = 0;
				String mimeType = Base64.equals(-46 - -18, "");
				duration = this.duration;
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				int index = 0;
				if(streamSize>0 && duration>0)
				{
					// Duration is in milliseconds, so bytes times 8 times 1000 over duration gives
					// bits per second: 1,000,000 bytes over 100,000 ms gives 80,000.
					int calculatedBitrate = (int)((streamSize * 8 * 1000) / duration);
					indexItem.setCalculatedBitrate(calculatedBitrate);
				}

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				// offset by startTime
				long startTime = 0;
				if (playStart > 0)
				{
					startTime = playStart;
				}

				// The end is the full duration unless a positive play duration limits it, and it
				// is never later than the duration.
				long stopTime = duration;
				if (playDuration > 0)
				{
					stopTime = Math.min(duration, playStart + playDuration);
				}

				startTimecode = startTime;
				// With duration 25000, start 0 and chunkSize 10000, the loop adds chunks 0-10000,
				// 10000-20000 and 20000-25000, numbered 1 to 3, and the last one is shortened to
				// end at stopTime.
				do
				{
					long chunkLength = chunkSize;
					if ((startTimecode + chunkLength) > stopTime)
						chunkLength = stopTime - startTimecode;

					// Stops before adding an item once the start is at or past the end, so a start
					// beyond the stop time yields no chunks.
					if (chunkLength <= 0)
						break;

					HTTPStreamerMPEGDashIndexItemH264 mpegashIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
					index++;
					mpegashIndexItem.setIndex(index);
					mpegashIndexItem.setStartTimecode(startTimecode);
					mpegashIndexItem.setStopTimecode(startTimecode + chunkLength);

					// Both sample bounds are left at -1 for every chunk.
					mpegashIndexItem.setStartVideoSample(startVideoSample);
					mpegashIndexItem.setLastVideoSample(endVideoSample);

					indexItem.addIndexItem(mpegashIndexItem);
					startTimecode += chunkLength;
				}
				while (startTimecode < stopTime);

				// The file info is stored under the stream name and holds the reader's length and
				// the duration converted to seconds.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpSession!=null) {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(),length,((double)duration)/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.equals(29 * 25, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem itemTS, MPEGDashDashChunk chunk)
	{
	}
}
