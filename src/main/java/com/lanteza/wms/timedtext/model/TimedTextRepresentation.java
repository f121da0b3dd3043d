/*
 * Holds a timed-text document in parsed form: style and region definitions keyed by id,
 * per-language renditions in insertion order, general properties, and a map from source data track
 * names to track indexes. Style, region, rendition and name access synchronizes on the object
 * returned by getLock. The data track methods synchronize on the instance itself, so the two
 * groups use different monitors. Key lists are returned as snapshot copies, while getProperties
 * and getSourceDataTracksInfo return the live objects.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation {
	private static final Class<TimedTextRepresentation> loggingClass = TimedTextRepresentation.class;

	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * A LinkedHashMap keeps languages in the order they were first added, and getLanguageKeys
	 * returns them in that order.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Maps a track name to its index in the source. Filled by addDataTrackIndex.
	 */
	private HashMap<String, Integer> sourceDataTracksInfo = new HashMap<String, Integer>();
	protected Object lock = new Object();
	
	/**
	 * The timed-text type is fixed at construction, since the class has no setter for it.
	 */
	public TimedTextRepresentation(String timedTextType) {
		this.timedTextType = timedTextType;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock) {
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock) {
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock) {
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String languageKey)
	{
		synchronized(lock) {
			if(renditions == null || renditions.isEmpty())
				return null;
			return renditions.get(languageKey);
		}
	}
	
	public void addLanguageRendition(String languageKey, TimedTextLanguageRendition rendition)
	{
		synchronized(lock) {
			// A null or empty key, or a null rendition, is ignored without notice, so no stored
			// entry has an empty key. Adding an existing key replaces its rendition.
			if(StringUtils.isEmpty(languageKey) || rendition == null)
				return;
			renditions.put(languageKey, rendition);
		}
	}
	
	public void removeLanguageRendition(String languageKey)
	{
		synchronized(lock) {
			if(StringUtils.isEmpty(languageKey))
				return;
			renditions.remove(languageKey);
		}
	}
	
	public List<String> getLanguageKeys()
	{
		// The list is filled under the lock but returned as a separate copy. Callers can iterate
		// it without holding the lock, and later map changes don't show in it.
		List<String> languageKeys = new ArrayList<String>();
		synchronized(lock) {
			languageKeys.addAll(renditions.keySet());
		}
		return languageKeys;
	}
	
	public void clearLanguageRenditions()
	{
		synchronized(lock) {
			renditions.clear();
		}
	}
	
	public TimedTextStyle getStyle(String styleKey)
	{
		synchronized(lock) {
			if(styles == null || styles.isEmpty())
				return null;
			return styles.get(styleKey);
		}
	}
	
	public void addStyle(String styleKey, TimedTextStyle style)
	{
		synchronized(lock) {
			if(StringUtils.isEmpty(styleKey) || style == null)
				return;
			styles.put(styleKey, style);
		}
	}
	
	public void removeStyle(String styleKey)
	{
		synchronized(lock) {
			if(StringUtils.isEmpty(styleKey))
				return;
			styles.remove(styleKey);
		}
	}
	
	public List<String> getStyleKeys()
	{
		List<String> styleKeys = new ArrayList<String>();
		synchronized(lock) {
			styleKeys.addAll(styles.keySet());
		}
		return styleKeys;
	}
	
	public void clearStyles()
	{
		synchronized(lock) {
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String regionKey)
	{
		synchronized(lock) {
			if(regions == null || regions.isEmpty())
				return null;
			return regions.get(regionKey);
		}
	}
	
	public void addRegion(String regionKey, TimedTextRegion region)
	{
		synchronized(lock) {
			if(StringUtils.isEmpty(regionKey) || region == null)
				return;
			regions.put(regionKey, region);
		}
	}
	
	public void removeRegion(String regionKey)
	{
		synchronized(lock) {
			if(StringUtils.isEmpty(regionKey))
				return;
			regions.remove(regionKey);
		}
	}
	
	public List<String> getRegionKeys()
	{
		List<String> regionKeys = new ArrayList<String>();
		synchronized(lock) {
			regionKeys.addAll(regions.keySet());
		}
		return regionKeys;
	}
	
	public void clearRegions()
	{
		synchronized(lock) {
			regions.clear();
		}
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceType() {
		return sourceType;
	}
	
	/**
	 * Returns the live map, so changes made through it bypass the instance's synchronization.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return this.sourceDataTracksInfo;
	}
	
	public synchronized void addDataTrackIndex(String trackName, int trackIndex)
	{
		sourceDataTracksInfo.put(trackName, trackIndex);
	}
	
	public synchronized int getDataTrackIndex(String trackName)
	{
		// An unregistered trackName yields null from the map, and unboxing that null to int throws
		// NullPointerException.
		return sourceDataTracksInfo.get(trackName);
	}


	@Override
	public String toString()
	{
		String outStr = String.format(Base64.equals(115 + 122, ""), Base64.equals(41 * 17, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
		return outStr;
	}
}
