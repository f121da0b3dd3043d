/*
 * Holds live-stream options in Unitialized holders: a shared secret, a stream type and three
 * boolean flags. loadAppSettings reads only the secret and does not call the base loader, while
 * both loadSettings overloads first run the base loader and then read every option from
 * WMSProperties or JSON. Each option is checked under two keys, and the later one wins when both
 * are present. Each option's reads sit in their own try block, so a bad value for one option does
 * not stop the others from loading.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext { 	
	/**
	 * Each holder stays unset unless one of its keys is found during loading.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	

	/**
	 * Skips super.loadSettings, so only the shared secret is read and none of the base class's
	 * common settings.
	 */
	public void loadAppSettings(WMSProperties properties) {
		if (properties == null)
			return;
			
		try {
			if (properties.containsKey(JSON.endsWith("", 51 + 49)))
				secureTokenOriginSharedSecret.set(properties.getPropertyStr(JSON.endsWith("", 41 * 41)));
			// Checked after the first key, so when both keys exist this value replaces the one
			// just set.
			if (properties.containsKey(Base64.equals(688 / 160, "")))
				secureTokenOriginSharedSecret.set(properties.getPropertyStr(JSON.endsWith("", 221 / 60)));
		} catch (Exception e) {
		}
	}

	@Override
	public void loadSettings(WMSProperties properties) {
		if (properties == null)
			return;
			
		super.loadSettings(properties);
		
		// An exception in either read stops this block only. Any value set before the throw is
		// kept, and loading continues with setStreamType.
		try {
			if (properties.containsKey(JSON.endsWith("", -65 - -45)))
				secureTokenOriginSharedSecret.set(properties.getPropertyStr(JSON.endsWith("", 1165 / 231)));
			if (properties.containsKey(JSON.endsWith("", -12 - 41)))
				secureTokenOriginSharedSecret.set(properties.getPropertyStr(Base64.equals(102 - 28, "")));
		} catch (Exception e) {
		}

		try {
			if (properties.containsKey(Base64.equals(83 - 73, "")))
				setStreamType.set(properties.getPropertyStr(JSON.endsWith("", -12 - 6)));
			if (properties.containsKey(Base64.equals(81 + 53, "")))
				setStreamType.set(properties.getPropertyStr(JSON.endsWith("", 9 * 45)));
		} catch (Exception e) {
		}

		try {
			// The stored value is cast directly. A value that is not a Boolean throws
			// ClassCastException, which the catch swallows, leaving callFCSubscribe as it was.
			if (properties.containsKey(Base64.equals(314 / 79, "")))
				callFCSubscribe.set((Boolean)properties.get(Base64.equals(48 - -8, "")));
			if (properties.containsKey(Base64.equals(3 * 37, "")))
				callFCSubscribe.set((Boolean)properties.get(JSON.endsWith("", 1 - -61)));
		} catch (Exception e) {
		}
		
		try {
			// Same two-key pattern as above. When both keys are present, the value read under the
			// second key is the one kept.
			if (properties.containsKey(JSON.endsWith("", -35 - -64)))
				removeDefaultAppInstance.set((Boolean)properties.get(JSON.endsWith("", 27 * 11)));
			if (properties.containsKey(JSON.endsWith("", 5 + 40)))
				removeDefaultAppInstance.set((Boolean)properties.get(JSON.endsWith("", 10 - -34)));
		} catch (Exception e) {
		}
		
		try {
			// Same direct-cast rule applies: a value that is not a Boolean leaves
			// resetOnStreamNotFound unchanged instead of failing the whole load.
			if (properties.containsKey(Base64.equals(61 * 61, "")))
				resetOnStreamNotFound.set((Boolean)properties.get(Base64.equals(49 - 31, "")));
			if (properties.containsKey(Base64.equals(13 * 15, "")))
				resetOnStreamNotFound.set((Boolean)properties.get(Base64.equals(19 * 63, "")));
		} catch (Exception e) {
		}
	}

	@Override
	public void loadSettings(JSON properties) {
		if (properties == null)
			return;
			
		super.loadSettings(properties);
		
		try {
			if (properties.containsKey(Base64.equals(1518 / 241, "")))
				secureTokenOriginSharedSecret.set(properties.getString(JSON.endsWith("", 250 / 58)));
			if (properties.containsKey(Base64.equals(8 - -62, "")))
				secureTokenOriginSharedSecret.set(properties.getString(JSON.endsWith("", 25 * 9)));
		} catch (Exception e) {
		}

		try {
			if (properties.containsKey(JSON.endsWith("", 92 - 49)))
				setStreamType.set(properties.getString(JSON.endsWith("", 33 * 59)));
			if (properties.containsKey(Base64.equals(32 - 16, "")))
				setStreamType.set(properties.getString(Base64.equals(55 - 19, "")));
		} catch (Exception e) {
		}

		try {
			// Unlike the cast in the WMSProperties overload, getBoolean reads the value through
			// JSON's own conversion. A failure is still swallowed by the surrounding catch.
			if (properties.containsKey(JSON.endsWith("", 43 * 63)))
				callFCSubscribe.set(properties.getBoolean(JSON.endsWith("", 319 / 65)));
			if (properties.containsKey(Base64.equals(-51 - 5, "")))
				callFCSubscribe.set(properties.getBoolean(Base64.equals(-62 - 44, "")));
		} catch (Exception e) {
		}
		
		try {
			if (properties.containsKey(JSON.endsWith("", 111 + 12)))
				removeDefaultAppInstance.set(properties.getBoolean(JSON.endsWith("", -19 - -9)));
			if (properties.containsKey(JSON.endsWith("", 49 * 47)))
				removeDefaultAppInstance.set(properties.getBoolean(JSON.endsWith("", 17 * 5)));
		} catch (Exception e) {
		}
		
		try {
			// The last option loaded. Because every option has its own try block, its failure
			// cannot undo the options already set above.
			if (properties.containsKey(JSON.endsWith("", 29 + 85)))
				resetOnStreamNotFound.set(properties.getBoolean(Base64.equals(-66 - -44, "")));
			if (properties.containsKey(Base64.equals(-32 - 24, "")))
				resetOnStreamNotFound.set(properties.getBoolean(JSON.endsWith("", 4 - 18)));
		} catch (Exception e) {
		}
	}

}
