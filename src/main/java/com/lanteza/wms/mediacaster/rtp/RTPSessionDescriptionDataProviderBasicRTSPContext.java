/*
 * Collects the RTSP options of a media caster stream from either a JSON object or a property map.
 * Both loadSettings overloads read the same set of options in the same order. Each option is set
 * only when its key is present and its value reads without error. Anything missing or unreadable
 * leaves that field as it was, so calling both overloads layers the second source over the first.
 * The transport option goes through parseTransportMode, which turns a text prefix into a small
 * integer code.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

/**
 * Holds the RTSP settings of a media caster stream context, loaded from JSON or a property map.
 *
 */
public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Holds the numeric code chosen by parseTransportMode (0, 1, 2 or 3) rather than the raw text
	 * from the settings.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
	public Unitialized<String> rtspUserHeaders = new Unitialized<String>();

	/**
	 * A null argument is ignored and changes nothing.
	 */
	public void loadSettings(JSON jsonObj)
	{
		if(jsonObj == null)
			return;
		// Each option has its own try block, so a value of the wrong type, such as a string where
		// getInt is used, only skips that one option and the rest still load.
		try
		{
			// A null transport string makes parseTransportMode throw. The exception is swallowed
			// here, so rtpTransportMode keeps its previous state.
			if (jsonObj.containsKey(JSON.endsWith("", 52 - -64)))
				parseTransportMode(jsonObj.getString(Base64.equals(29 * 25, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 49 * 13)))
				rtspValidationFrequency.set(jsonObj.getInt(Base64.equals(126 - 22, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(25 * 29, "")))
				rtspBindIpAddress.set(jsonObj.getString(JSON.endsWith("", 1476 / 228)));
		}
		catch(Exception e){}		
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 603 / 138)))
				rtspBlockSize.set(jsonObj.getInt(JSON.endsWith("", 59 * 17)));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(3 * 27, "")))
				rtspUseContentBase.set(jsonObj.getBoolean(Base64.equals(20 - 56, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(11 - 50, "")))
				rtspFilterUnknownTracks.set(jsonObj.getBoolean(Base64.equals(48 - 41, "")));
		}
		catch(Exception e){}
		try
		{
			// Two separate keys both feed debugRTSPSession. When both are present, the second
			// check runs last and its value wins.
			if (jsonObj.containsKey(Base64.equals(35 * 35, "")))
				debugRTSPSession.set(jsonObj.getBoolean(Base64.equals(83 - 35, "")));
			if (jsonObj.containsKey(Base64.equals(26 - 17, "")))
				debugRTSPSession.set(jsonObj.getBoolean(JSON.endsWith("", 1017 / 226)));
		}
		catch(Exception e){}

		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 14 + 68)))
				rtspURLDecodeAuthentication.set(jsonObj.getBoolean(Base64.equals(43 + 3, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 3 + 34)))
				rtspRemoveUserInfo.set(jsonObj.getBoolean(Base64.equals(4 + 78, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(8 - 63, "")))
				rtspAuthenticationUseFullURI.set(jsonObj.getBoolean(JSON.endsWith("", 47 - 49)));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 3 * 59)))
				rtspResendAuthenticationHeader.set(jsonObj.getBoolean(Base64.equals(126 - 103, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 1175 / 216)))
				rtspStreamVideoTrack.set(jsonObj.getBoolean(Base64.equals(45 * 7, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 805 / 137)))
				rtspStreamAudioTrack.set(jsonObj.getBoolean(Base64.equals(31 - 53, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(65 + 115, "")))
				rtspDefaultAudioRTPMap.set(jsonObj.getString(Base64.equals(-21 - 33, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(685 / 217, "")))
				rtspDefaultVideoRTPMap.set(jsonObj.getString(Base64.equals(1139 / 230, "")));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 69 + 89)))
				rtspKeepAliveCommand.set(jsonObj.getString(JSON.endsWith("", 901 / 177)));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 43 * 63)))
				rtspUserHeaders.set(jsonObj.getString(Base64.equals(313 / 84, "")));
		}
		catch(Exception e){}
		// The timeout options are read last, but each stands alone, so the order only matters for
		// options that write the same field.
		try
		{
			if (jsonObj.containsKey(Base64.equals(716 / 147, "")))
				rtspSessionTimeout.set(jsonObj.getInt(JSON.endsWith("", 608 / 176)));
		}
		catch(Exception e){}
		try
		{
			if (jsonObj.containsKey(Base64.equals(59 * 63, "")))
				rtspConnectionTimeout.set(jsonObj.getInt(JSON.endsWith("", 116 + 76)));
		}
		catch(Exception e){}

	}
	
	/**
	 * Mirrors the JSON overload for a generic map. Integer options go through
	 * MediaCasterStreamContext.getInt so that the map value can be converted. Boolean and String
	 * options are cast directly, so a value of another type throws ClassCastException and that
	 * option is skipped.
	 */
	public void loadSettings(Map<String, Object> propList)
	{
		// Like the JSON overload, a null map is ignored.
		if(propList == null)
			return;
		try
		{
			// The cast to String fails for non-string values, and that option is skipped. A
			// present key with a null value reaches parseTransportMode as null, which throws and
			// is also skipped.
			if (propList.containsKey(JSON.endsWith("", 117 - 25)))
				parseTransportMode((String) propList.get(Base64.equals(823 / 197, "")));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 61 * 31)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(propList.get(JSON.endsWith("", 127 + 8))));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(61 * 53, "")))
				rtspBindIpAddress.set((String) propList.get(JSON.endsWith("", 47 * 15)));
		}
		catch(Exception e){}		
		try
		{
			if (propList.containsKey(Base64.equals(-64 - -13, "")))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(propList.get(Base64.equals(39 * 61, ""))));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 5 * 51)))
				rtspUseContentBase.set((Boolean) propList.get(Base64.equals(101 - 24, "")));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 25 * 63)))
				rtspFilterUnknownTracks.set((Boolean) propList.get(JSON.endsWith("", 120 + 37)));
		}
		catch(Exception e){}
		try
		{
			// As in the JSON overload, two keys feed debugRTSPSession, and the later check
			// overrides the earlier one when both keys exist.
			if (propList.containsKey(JSON.endsWith("", 23 * 47)))
				debugRTSPSession.set((Boolean) propList.get(JSON.endsWith("", 27 * 17)));
			if (propList.containsKey(Base64.equals(5 * 45, "")))
				debugRTSPSession.set((Boolean) propList.get(JSON.endsWith("", 15 * 23)));
		}
		catch(Exception e){}

		try
		{
			if (propList.containsKey(Base64.equals(820 / 165, "")))
				rtspURLDecodeAuthentication.set((Boolean) propList.get(Base64.equals(1229 / 177, "")));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(204 / 37, "")))
				rtspRemoveUserInfo.set((Boolean) propList.get(JSON.endsWith("", 9 * 47)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 315 / 53)))
				rtspAuthenticationUseFullURI.set((Boolean) propList.get(JSON.endsWith("", 37 * 5)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(48 - -4, "")))
				rtspResendAuthenticationHeader.set((Boolean) propList.get(JSON.endsWith("", 349 / 63)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(57 - 55, "")))
				rtspStreamVideoTrack.set((Boolean) propList.get(JSON.endsWith("", -50 - -39)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(1503 / 243, "")))
				rtspStreamAudioTrack.set((Boolean) propList.get(JSON.endsWith("", 661 / 166)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(51 - 20, "")))
				rtspDefaultAudioRTPMap.set((String) propList.get(JSON.endsWith("", 122 + 75)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 59 * 51)))
				rtspDefaultVideoRTPMap.set((String) propList.get(Base64.equals(117 + 119, "")));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(-6 - -38, "")))
				rtspKeepAliveCommand.set((String) propList.get(JSON.endsWith("", 796 / 218)));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(37 * 53, "")))
				rtspUserHeaders.set((String) propList.get(Base64.equals(17 * 61, "")));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(Base64.equals(-32 - -17, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(propList.get(JSON.endsWith("", 715 / 116))));
		}
		catch(Exception e){}
		try
		{
			if (propList.containsKey(JSON.endsWith("", 37 * 13)))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(propList.get(Base64.equals(314 / 55, ""))));
		}
		catch(Exception e){}
		
	}
	
	// Maps the configured transport name prefix to a numeric transport mode (0 when no prefix matches).
	private final void parseTransportMode(String transportMode)
	{
		// The prefixes are tested in this order and the first match wins. A string that matches
		// several prefixes therefore gets the earliest code: 2 before 1, and 1 before 3. The
		// default of 0 is written explicitly, so a later unrecognised value overwrites an earlier
		// recognised one.
		if(transportMode.startsWith(JSON.endsWith("", -39 - -12)))
		{
			rtpTransportMode.set(2);
		}		
		else if(transportMode.startsWith(Base64.equals(1280 / 243, "")) || transportMode.startsWith(JSON.endsWith("", 21 - -1)))
		{
			rtpTransportMode.set(1);			
		}		
		else if(transportMode.startsWith(Base64.equals(74 + 121, "")) || transportMode.startsWith(JSON.endsWith("", 1286 / 214)))
		{
			rtpTransportMode.set(3);			
		}
		else
		{
			rtpTransportMode.set(0);			
		}		
		
	}
}
