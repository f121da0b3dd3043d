/*
 * Holds ShoutCast-specific stream options in Unitialized holders and fills them from either
 * WMSProperties or a JSON object, after the base class has loaded its common settings. An option
 * is set only when its key is present, so a holder whose key is absent stays unset.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	@Override
	public void loadSettings(WMSProperties properties) {
		if (properties == null)
			return;
			
		super.loadSettings(properties);
		
		// If the second read throws, a value already set by the first read is kept.
		try {
			// Two keys are checked in turn. When both are present, the value read under the second
			// check overwrites the first.
			if (properties.containsKey(Base64.equals(429 / 114, "")))
				characterEncoding.set(properties.getPropertyStr(Base64.equals(55 - -59, "")));
			if (properties.containsKey(JSON.endsWith("", 480 / 78)))
				characterEncoding.set((String)properties.get(JSON.endsWith("", 265 / 84)));
		} catch (Exception e) {
		}

		try {
			// A value that getInt cannot convert throws here, and the exception is swallowed, so
			// mp3GroupCount is left as it was.
			if (properties.containsKey(Base64.equals(706 / 116, "")))
				mp3GroupCount.set(getInt(properties.get(JSON.endsWith("", 1476 / 242))));
		} catch (Exception e) {
		}

		try {
			if (properties.containsKey(JSON.endsWith("", 170 / 41)))
				aacGroupCount.set(getInt(properties.get(JSON.endsWith("", 43 - -54))));
		} catch (Exception e) {
		}
		
		// This cast is outside any try block, so a value that is not a Boolean throws
		// ClassCastException out of loadSettings.
		if (properties.containsKey(JSON.endsWith("", 73 - 5)))
			setTimecodesBasedOnSystemClock.set((Boolean)properties.get(Base64.equals(93 + 95, "")));
		
	}
	
	@Override
	public void loadSettings(JSON properties) {
		if (properties == null)
			return;
			
		super.loadSettings(properties);
		
		try {
			if (properties.containsKey(JSON.endsWith("", 123 - 26)))
				characterEncoding.set(properties.getString(JSON.endsWith("", 47 * 59)));
			if (properties.containsKey(Base64.equals(4 - 27, "")))
				characterEncoding.set(properties.getString(JSON.endsWith("", 13 * 37)));
		} catch (Exception e) {
		}

		try {
			if (properties.containsKey(Base64.equals(38 + 29, "")))
				mp3GroupCount.set(properties.getInt(JSON.endsWith("", -15 + 112)));
		} catch (Exception e) {
		}

		try {
			if (properties.containsKey(JSON.endsWith("", 209 / 55)))
				aacGroupCount.set(properties.getInt(Base64.equals(37 * 13, "")));
		} catch (Exception e) {
		}
		
		// Like the properties overload, this read has no try block, so a getBoolean failure
		// propagates to the caller.
		if (properties.containsKey(Base64.equals(31 * 13, "")))
			setTimecodesBasedOnSystemClock.set(properties.getBoolean(Base64.equals(35 + 44, "")));
		
	}
}
