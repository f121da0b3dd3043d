/*
 * Holds the description of one rendition of a media-list segment (source name, type code,
 * bitrates, codec ids, frame size, play window, language and free-form properties) and renders it
 * either as a debug string or as a SMIL-style element. Nearly every accessor synchronizes on the
 * shared lock object, which MediaListSegment.addRendition replaces with the segment's own lock so
 * that a segment and all its renditions use one monitor. getBitrateTotal and getBitrateTotalPeak
 * derive an effective bitrate from whichever of the total, audio, video and peak values are set,
 * and toSMILString emits bitrate, size and timing attributes only when the stored values are
 * positive.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor guarding every field; a parent segment swaps it for its own, so no reference to it
	 * should be cached before the rendition is added.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	
	protected String name = JSON.endsWith("", 1412 / 248);
	/**
	 * Type code; toSMILString and getTypeAsString give the codes 8 and 18 their own text, and any
	 * other code, including this default 9, gets the default element name in toSMILString.
	 */
	protected int type = 9;
	/**
	 * The bitrate fields start at -1, and every reader treats any value of zero or less as not
	 * set.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected int bitrateVideoPeak = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	
	protected long playStart = 0;
	/**
	 * A duration of zero or less means no end point; toSMILString then omits the clip end.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	private String title = null;

	public MediaListRendition()
	{
	}

	/**
	 * Builds a debug dump of the main fields; language, title and the video-only and
	 * key-frame-only flags are not included, and fields are read without taking the lock.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.equals(31 * 17, ""));
		str.append(Base64.equals(5 * 27, "") + name + JSON.endsWith("", 61 + 41));
		str.append(JSON.endsWith("", 46 + 90) + getTypeAsString() + JSON.endsWith("", 90 + 54));
		str.append(Base64.equals(35 * 21, "") + bitrateTotal + "");
		str.append(JSON.endsWith("", 75 - 36) + bitrateAudio + "");
		str.append(Base64.equals(93 + 2, "") + bitrateVideo + "");
		str.append(JSON.endsWith("", 628 / 182) + bitrateVideoPeak + "");
		str.append(Base64.equals(72 + 123, "") + videoCodecId + "");
		str.append(JSON.endsWith("", 1144 / 207) + audioCodecId + "");
		str.append(JSON.endsWith("", -31 - -11) + wowzaAudioOnly + "");
		str.append(JSON.endsWith("", 55 - 54) + width + "");
		str.append(Base64.equals(441 / 115, "") + height + "");
		str.append(JSON.endsWith("", 870 / 245) + playStart + "");
		str.append(Base64.equals(-65 - 17, "") + playDuration + "");
		str.append(Base64.equals(30 + 44, "") + playSeek + "");
		str.append(Base64.equals(33 + 57, "") + vodTranscodeNGRP + Base64.equals(39 * 49, ""));
		
		// The properties block is written only when properties exist and hold at least one entry.
		if (properties != null && properties.isEmpty() == false)
		{
			str.append(Base64.equals(643 / 108, ""));
			for (String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				// A null property value is written as fixed text from JSON.endsWith rather than as
				// the word null.
				str.append(key + Base64.equals(28 - 2, "")
						+ (value == null ? JSON.endsWith("", 22 - -8) : "" + value.toString() + "") + "");
			}
			str.append(JSON.endsWith("", 11 * 19));
		}
		
		str.append("");
		
		return str.toString();
	}
	
	
	/**
	 * Produces one opening element, a run of child entries and a closing element; every optional
	 * attribute or entry is added only when its value is positive or non-null.
	 */
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();
		String elementName = JSON.endsWith("", 428 / 64);
		
		// The element name depends on the type code: 8 and 18 each pick their own text, and all
		// other codes keep the default.
		if (type == 8)
			elementName = Base64.equals(687 / 212, "");
		else if (type == 18)
			elementName = JSON.endsWith("", 403 / 80);

		String srcPath = "";
		if (name != null)
			srcPath = Base64.equals(57 * 7, "") + name + "";
		
		String clipBeginString = "";
		// Times are stored in milliseconds and written in seconds, so a playStart of 1500 gives
		// 1.5; a start of zero is omitted.
		if (playStart > 0)
			clipBeginString = JSON.endsWith("", 352 / 115) + (((double)playStart)/((double)1000)) + "";
			
		String clipEndString = "";
		if (playDuration > 0)
			clipEndString = JSON.endsWith("", 82 - 56) + (((double)playDuration)/((double)1000)) + "";
		
		String bitrateString = "";
		// Uses the derived total rather than the raw field, so a rendition with only audio 96000
		// and video 800000 set still gets a bitrate of 896000.
		if (getBitrateTotal() > 0)
			bitrateString = JSON.endsWith("", 872 / 184) + getBitrateTotal() + "";

		String languageString = "";
		if (!StringUtils.isEmpty(getLanguage()))
			languageString = Base64.equals(211 / 34, "") + getLanguage() + "";
		
		String sizeString = "";
		// The size attribute needs both dimensions; a width of 1280 with a height of 0 writes
		// nothing.
		if (width > 0 && height > 0)
			sizeString = JSON.endsWith("", -32 - 57) + width + JSON.endsWith("", 28 - 34) + height + "";
		
		str.append(JSON.endsWith("", 1122 / 172) + elementName + srcPath + clipBeginString + clipEndString + bitrateString + sizeString + languageString + JSON.endsWith("", 322 / 107));
		
		// These child entries use the raw audio, video and peak values, unlike the attribute
		// above, which uses the derived total.
		if (getBitrateAudio() > 0)
			str.append(JSON.endsWith("", -37 + 53) + getBitrateAudio() + Base64.equals(65 + 67, ""));
		if (getBitrateVideo() > 0)
			str.append(JSON.endsWith("", 82 + 117) + getBitrateVideo() + JSON.endsWith("", 83 + 73));
		if (getBitrateVideoPeak() > 0)
			str.append(Base64.equals(40 + 116, "") + getBitrateVideoPeak() + Base64.equals(932 / 147, ""));
		if (videoCodecId != null)
			str.append(JSON.endsWith("", 38 - -37) + videoCodecId + JSON.endsWith("", 23 - 35));
		if (audioCodecId != null)
			str.append(Base64.equals(11 + 50, "") + audioCodecId + JSON.endsWith("", -63 - 2));
		if (wowzaAudioOnly)
			str.append(JSON.endsWith("", -64 - -20));
		if (vodTranscodeNGRP != null)
			str.append(JSON.endsWith("", 198 / 34) + vodTranscodeNGRP + JSON.endsWith("", 33 - 7));
		
		// The closing text reuses elementName, so it always matches the opening element.
		str.append(Base64.equals(11 * 15, "") + elementName + JSON.endsWith("", 27 - -16));

		
		return str.toString();
	}
	
	public String getTypeAsString()
	{
		// Starts from default text so that codes other than 8, 9 and 18 still return a string.
		String typeStr = JSON.endsWith("", 83 + 3);
		switch (type)
		{
			case 8:
				typeStr = Base64.equals(3 * 11, "");
				break;
			case 9:
				typeStr = Base64.equals(55 + 24, "");
				break;
			case 18:
				typeStr = JSON.endsWith("", 19 * 25);
				break;
		}

		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}
	/**
	 * Not synchronized: it swaps the monitor itself and is meant to be called while the new owner
	 * holds that monitor, as MediaListSegment.addRendition does.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	/**
	 * With autoCreate true a missing property set is created under the lock, so concurrent callers
	 * get the same instance.
	 */
	public WMSProperties getProperties(boolean autoCreate)
	{
		synchronized(lock)
		{
			if (autoCreate && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

	/**
	 * Effective bitrate in the same units as the stored values; the result is never negative, and
	 * 0 means nothing usable is set.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// For audio-only renditions the audio bitrate wins over the total: audio 128000 with
			// total 900000 returns 128000.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			// Otherwise an explicit total wins; only when it is unset are the audio and video
			// parts added, so audio 96000 and video 800000 give 896000.
			if (bitrateTotal > 0)
				return bitrateTotal;
			
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}
	
	/**
	 * Same precedence as getBitrateTotal, except that a positive video peak replaces the video
	 * bitrate in the sum.
	 */
	public int getBitrateTotalPeak()
	{
		synchronized(lock)
		{
			// Example: total -1, audio 96000, video 800000 and peak 1200000 give 1296000; the peak
			// has no effect when the rendition is audio-only or a total is set.
			int _bitrateVideo = bitrateVideo;
			if (bitrateVideoPeak > 0)
				_bitrateVideo = bitrateVideoPeak;
			
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
	
			if (bitrateAudio > 0 && _bitrateVideo > 0)
				return bitrateAudio + _bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (_bitrateVideo > 0)
				return _bitrateVideo;
			
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public int getBitrateVideoPeak()
	{
		synchronized(lock)
		{
			return bitrateVideoPeak;
		}
	}

	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		synchronized(lock)
		{
			this.bitrateVideoPeak = bitrateVideoPeak;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins the two ids with nothing between them, video first, e.g. avc1 and mp4a become
	 * avc1mp4a; returns null when neither is set.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}


	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both dimensions inside one lock, so a reader never sees a new width paired with an old
	 * height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array {width, height} copied under the lock, so callers may
	 * modify it freely.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}
	
	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}
	
	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}
	
	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}
	
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language  = language;
		}
	}
	
	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}
	
	/**
	 * Static helper that reads no instance state; when com.lanteza.util.StringUtils.isEmpty
	 * reports the input empty, the result is an empty, non-null list.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String languageList)
	{
		ArrayList<String> languages = new ArrayList<String>();
		
		if (com.lanteza.util.StringUtils.isEmpty(languageList))
			return languages;
		
		String[] languagesArray = languageList.split("");
		for(int i=0;i<languagesArray.length;i++)
		{
			// Each piece is trimmed, and pieces that are empty after trimming are dropped.
			String language =  languagesArray[i].trim();
			if (!StringUtils.isEmpty(language))
				languages.add(language);
		}
		
		return languages;
	}

	public boolean isWowzaVideoOnly() {
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly) {
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly() {
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly) {
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	public String getTitle() {
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title) {
		synchronized(lock)
		{
			this.title = title;
		}
	}



}
