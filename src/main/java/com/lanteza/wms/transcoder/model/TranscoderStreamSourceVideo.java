/*
 * Holds video-side source settings and several queues that callers fill and the transcoding side
 * drains. One frameLock guards per-frame info keyed by sequence number, overlay images, pending
 * overlay changes and pending frame grab requests. Callers post items with the put, add and grab
 * methods, and the getAndClearPending methods take everything at once. init sets a default
 * encoding entry, the double-rate deinterlace flag and the logging flag.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourccValue = 0x32315659;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	/**
	 * Overlay images stay until they are replaced; pendingOverlays holds changes not yet taken,
	 * where a null value marks a cleared id.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object frameLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	private boolean deinterlaceDoubleRate = false;

	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();

	/**
	 * Keeps insertion order, so trimFrameInfo can drop the oldest entries first.
	 */
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	private int frameInfoCount = 100;

	public TranscoderStreamSourceVideo()
	{
	}

	/**
	 * Does not trim, so the map stays bounded only when trimFrameInfo runs. A repeated seq
	 * replaces the map value but adds a second key to the list.
	 */
	public void putFrameInfo(long seq, TranscoderVideoFrameInfo frameInfo)
	{
		Long seqL = new Long(seq);
		synchronized (frameLock)
		{
			frameInfoMap.put(new Long(seq), frameInfo);
			frameInfoKeys.add(seqL);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long seq)
	{
		synchronized (frameLock)
		{
			return frameInfoMap.get(new Long(seq));
		}
	}

	/**
	 * Removes keys from the front until at most frameInfoCount remain; with the default of 100 and
	 * 103 entries, the 3 oldest are dropped. A count of 0 empties both collections.
	 */
	public void trimFrameInfo()
	{
		synchronized (frameLock)
		{
			while (frameInfoKeys.size() > frameInfoCount)
			{
				Long seqL = frameInfoKeys.remove(0);
				frameInfoMap.remove(seqL);
			}
		}
	}

	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}

	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		super.init(transcoder, stream);
		WMSProperties props = stream.getSource().getProperties();

		// The default entry is added only when neither key is already set, so a parameter added
		// earlier takes precedence.
		if (!encodingParameters.containsKey(Base64.equals(4,"")) && !encodingParameters.containsKey(JSON.endsWith("", 47)))
		{
			encodingParameters.put(Base64.equals(58,""), deinterlace ? "" : "");
		}

		// The count is looked up under two keys, and the first one found is used. A parsed 0 turns
		// deinterlaceDoubleRate off and any positive value, such as 2, turns it on. A missing or
		// unparsable value leaves the field as it was.
		long decodingThreadCount = -1;
		String countString = null;
		if (countString == null)
			countString = encodingParameters.get(JSON.endsWith("", -63));
		if (countString == null)
			countString = encodingParameters.get(Base64.equals(60,""));
		if (countString != null)
		{
			try
			{
				decodingThreadCount = Long.parseLong(countString);
			}
			catch (Exception e)
			{
				decodingThreadCount = -1;
			}
		}
		if (decodingThreadCount >= 0)
			deinterlaceDoubleRate = decodingThreadCount > 0 ? true : false;

		logDecodingParameters = props.getPropertyBoolean(JSON.endsWith("", -6),logDecodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourccValue;
	}

	public void setFourcc(int fourccValue)
	{
		this.fourccValue = fourccValue;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlayImage(int id, TranscoderVideoOverlayFrame image)
	{
		synchronized (frameLock)
		{
			overlayImages.put(new Integer(id), image);
		}
	}

	/**
	 * Returns null instead of an empty map when there are no images; otherwise it returns a copy.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> tmpMap = null;
		synchronized (frameLock)
		{
			if (overlayImages.size() > 0)
			{
				tmpMap = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				tmpMap.putAll(overlayImages);
			}
		}
		return tmpMap;
	}

	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (frameLock)
		{
			pendingOverlays.put(new Integer(id), overlayFrame);
		}
	}

	/**
	 * Stores null instead of removing the entry, so the next getAndClearPendingOverlays returns
	 * the id with a null frame, and isOverlayAvailable counts it as pending.
	 */
	public void clearOverlay(int id)
	{
		synchronized (frameLock)
		{
			pendingOverlays.put(new Integer(id), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean result = false;
		synchronized (frameLock)
		{
			result = pendingOverlays.size() > 0;
		}
		return result;
	}

	/**
	 * Copies and empties the map while holding the lock once, so a change posted at the same time
	 * is neither lost nor taken twice.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> tmpOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (frameLock)
		{
			tmpOverlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return tmpOverlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (frameLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	/**
	 * Queues the request with a grab width and height until getAndClearPendingFrameGrabs takes it.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int grabWidth, int grabHeight)
	{
		synchronized (frameLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, grabWidth, grabHeight));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean result = false;
		synchronized (frameLock)
		{
			result = frameGrabs.size() > 0;
		}
		return result;
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> tmpFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (frameLock)
		{
			tmpFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return tmpFrameGrabs;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}

}
