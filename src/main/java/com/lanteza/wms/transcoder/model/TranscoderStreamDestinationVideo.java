/*
 * Holds the video encoding settings for one transcoder destination and hands queued work from
 * caller threads to the code that reads these settings. The settings are the frame-size fit,
 * key-frame interval, fourcc, profile, crop, padding and source and destination rectangles. init
 * reads several of them from the destination's properties and derives the fourcc from the codec. A
 * single lock object guards the geometry arrays and the change flags for padding and the
 * destination rectangle. It also guards the overlay maps, the frame-grab queue, the frame-size
 * index and the caption flag. Producers add overlays or grab requests, and the reader drains them
 * with the getAndClear methods, which copy and then empty each queue under that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{	
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 until setFrameSizeIndex stores a value.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;	
	private String profile = JSON.endsWith("", 109 - 41);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	/**
	 * toString reads elements 0 to 3 of crop, srcRect, padding and dstRect when they are non-null,
	 * so any array stored here needs at least four elements.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by every setPadding call, even one that stores the same array, and reset only by
	 * checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Pending overlay changes keyed by id. A null value is the entry clearOverlay leaves for an
	 * id.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * Guards crop, srcRect, padding, dstRect, both change flags, both overlay maps, frameGrabs,
	 * frameSizeIndex and copyCEA608CaptionsFromSourceStream. The accessors for the other fields do
	 * not take it.
	 */
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	private boolean copyCEA608CaptionsFromSourceStream = true;
	
	private long scaleMode = 1;

	private int vbrMaxBitrateFactor = 110;
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination streamDestination)
	{
		destination = streamDestination;
	}
	
	public static int encoderToFourcc(int codec, int implementation)
	{
		// The result depends only on codec. Codec 8 yields 808596553, and every other value keeps
		// this default, which matches the field's initial fourcc.
		int fourcc = 842094169;
		switch (codec)
		{
			case 8:
				fourcc = 808596553;
				break;
			default:
				break;
		}

		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination streamDestination)
	{
		// Runs first, so the property reads below and the fourcc calculation see the state the
		// base class sets up.
		super.init(streamDestination);
		
		WMSProperties props = streamDestination.getProperties();
		
		// Each property read passes the field's current value as the fallback, so a field keeps
		// its initial value or earlier setter value when the key is absent.
		logEncodingParameters = props.getPropertyBoolean(JSON.endsWith("", -71 + 99), logEncodingParameters);		
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.endsWith("", 16 - 13), copyCEA608CaptionsFromSourceStream);			
		scaleMode = props.getPropertyLong(Base64.equals(17 * 3, ""), scaleMode);		
		vbrMaxBitrateFactor = props.getPropertyInt(Base64.equals(1430 / 232, ""), vbrMaxBitrateFactor);
		
       	// Computed last, from the inherited codec and implementation fields as they stand after
       	// super.init. This replaces any fourcc stored earlier through setFourcc.
       	fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();

		strBuf.append(JSON.endsWith("", 347 / 55));

		// A codec of -1 gets a fixed label, and any other codec is named through
		// FLVUtils.videoCodecToString.
		strBuf.append(Base64.equals(516 / 143, "") + (codec == -1?JSON.endsWith("", 33 - -32):FLVUtils.videoCodecToString(codec)) + Base64.equals(473 / 84, ""));
		strBuf.append(Base64.equals(29 * 55, "") + implementation + Base64.equals(9 * 63, ""));

		strBuf.append(JSON.endsWith("", -19 - 31) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.equals(27 + 65, ""));
		
		strBuf.append(Base64.equals(-28 - 41, "") + bitrate + JSON.endsWith("", 5 * 37));
		strBuf.append(Base64.equals(30 - -39, "") + profile + JSON.endsWith("", 31 + 104));
		strBuf.append(JSON.endsWith("", 226 / 53) + keyFrameIntervalFollowSource + Base64.equals(444 / 95, ""));
		strBuf.append(Base64.equals(-32 - 10, "") + keyFrameIntervalMaxInterval + JSON.endsWith("", 39 * 13));
		strBuf.append(Base64.equals(-7 - 38, "") + keyFrameIntervalMinInterval + JSON.endsWith("", 35 * 7));
		
		strBuf.append(Base64.equals(59 * 33, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.equals(16 + 81, ""));
		strBuf.append(JSON.endsWith("", 49 - 8) + frameSizeWidth + "" + frameSizeHeight + Base64.equals(41 * 17, ""));
		strBuf.append(Base64.equals(32 + 122, "") + displayWidth + "" + displayHeight + JSON.endsWith("", 13 - -59));
		strBuf.append(JSON.endsWith("", 18 - -48) + frameWidth + "" + frameHeight + "");

		// The optional geometry arrays are read here without taking the lock, and each one is
		// appended only when it has been set.
		if(crop != null)
		{
			strBuf.append(JSON.endsWith("", 17 * 5) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");	
		}
		
		if(padding != null)
		{
			strBuf.append(JSON.endsWith("", -5 - -19) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");	
		}

		if(srcRect != null)
		{
			strBuf.append(Base64.equals(7 * 59, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");	
		}
		
		if(dstRect != null)
		{
			strBuf.append(JSON.endsWith("", 15 * 23) + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		}
		
		strBuf.append("");
		
		return strBuf.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}
	
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public String getProfile()
	{
		return profile;
	}
	
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	public boolean isCrop()
	{
		synchronized (lock)
		{
			return (crop != null);
		}		
	}

	public int[] getCrop()
	{
		synchronized (lock)
		{
			// Returns the stored array itself rather than a copy, so changing its elements changes
			// this object's crop.
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}

	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			// The flag is read and reset inside one locked block, so a setPadding call from
			// another thread is either reported now or left for the next check. For example, two
			// setPadding calls followed by two checks give true and then false.
			boolean result = didPaddingChange;
			didPaddingChange = false;
			return result;
		}
	}

	public boolean isPadding()
	{
		synchronized (lock)
		{
			return (padding != null);
		}		
	}	
	
	public int[] getPadding()
	{
		synchronized (lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			// Marks the change even when padding is set to null, so the reader also learns that
			// padding was removed.
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return (srcRect != null);
		}		
	}
	
	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return (dstRect != null);
		}		
	}
	
	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			// Works like the padding flag: each call sets the flag, and
			// checkAndClearDidDstRectChange reports it once.
			didDstRectChange = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean result = didDstRectChange;
			didDstRectChange = false;
			return result;
		}
	}	
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(id), frame);
		}
	}
	
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = null;
		synchronized(lock)
		{
			// Returns null rather than an empty map when no image has been added. Otherwise it
			// returns a new map holding the entries present at the time of the call.
			if(overlayImages.size() > 0)
			{
				map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				map.putAll(overlayImages);
			}
		}
		return map;
	}

	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			// A later call with the same id replaces the pending frame for that id.
			overlays.put(new Integer(id), frame);
		}
	}

	@Override
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Stores a null frame instead of removing the key. isOverlayAvailable then returns
			// true, and the drained map will hold id mapped to null, so readers of
			// getAndClearPendingOverlays must accept null values.
			overlays.put(new Integer(id), null);
		}
	}
	
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return (overlays.size() > 0);
		}		
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Created outside the lock and always returned non-null, though it may be empty. Copying
		// and then clearing under the lock means each pending overlay is handed out exactly once.
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			map.putAll(overlays);
			overlays.clear();
		}
		return map;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabListener)
	{
		synchronized(lock)
		{
			// Requests queue in call order and stay queued until getAndClearPendingFrameGrabs
			// drains them.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabListener));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabListener, int width, int height)
	{
		synchronized(lock)
		{
			// Same as the plain grabFrame, but the holder also carries the requested width and
			// height.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabListener, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return (frameGrabs.size() > 0);
		}
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			// The requests come back in the order they were added, and the queue is emptied in the
			// same locked block, so no request is returned twice or lost between the copy and the
			// clear.
			list.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return list;
	}
	
	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			// Written under the lock so that a reader in getFrameSizeIndex sees the whole long
			// value.
			this.frameSizeIndex = frameSizeIndex;
		}
	}
	
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock)
		{
			// Also read in init, where the destination property can override the current value.
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}
	
	public int getVBRMaxBitrateFactor()
	{
		return vbrMaxBitrateFactor;
	}

	public void setVBRMaxBitrateFactor(int vbrMaxBitrateFactor)
	{
		// Defaults to 110 unless init finds the property or this setter is called.
		this.vbrMaxBitrateFactor = vbrMaxBitrateFactor;
	}
}
