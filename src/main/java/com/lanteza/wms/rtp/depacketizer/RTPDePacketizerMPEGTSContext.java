/*
 * Holds the MPEG-TS depacketizer's optional settings, each in its own Unitialized holder, and
 * fills them from either a WMSProperties map or a JSON object. Both loadSettings overloads walk
 * the same fields in the same order: they test a key with containsKey, then read a value and pass
 * it to set. Each field is read inside its own try block whose catch discards any exception, so a
 * bad or mistyped value leaves that field as it was and the remaining fields still load. A field
 * with no matching key is not touched, so calling both overloads in turn keeps what the first set
 * unless the second finds a value for it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Public so the depacketizer can read each holder directly; a holder stays in its initial
	 * Unitialized state until a loadSettings call finds a key for it.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<>();
	/**
	 * Loaded as an integer, through MediaCasterStreamContext.getInt from properties and through
	 * json.getInt from JSON, unlike the Boolean flags above.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * Read from properties with a direct Long cast, so an Integer object stored there fails the
	 * cast and leaves the window unset; the JSON path uses getLong instead.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();

	/**
	 * Each of these filters can be set by two key checks in a single block, and when both keys are
	 * present the later check's value is the one kept.
	 */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();

	/**
	 * The only String setting; the properties path casts the stored value, so a non-String value
	 * is thrown away by the catch.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> hasM2TSTimeCodes = new Unitialized<Boolean>();

    /**
     * Reads settings from a property map; each value must already be of the cast type (Boolean,
     * Long or String), or pass through getInt for the integer settings.
     */
    public void loadSettings(WMSProperties props)
    {
		// A null map loads nothing and leaves every holder unchanged.
		if(props==null)
			return;
		// Both checks share this try, so if the first read throws, the second check is skipped
		// too; if both keys are present and readable, the second set overwrites the first.
		try
    	{
			// The key tested here and the key passed to get come from separate calls, so the value
			// read is whatever props holds under the second call's key.
			if(props.containsKey(Base64.equals(81+83, "")))
				audioIsAligned.set((Boolean)props.get(Base64.equals(53*11, "")));
    		
			// A second key for the same field, checked after the first so that its value takes
			// precedence when present.
			if(props.containsKey(JSON.endsWith("", 15))) 
				audioIsAligned.set((Boolean)props.get(JSON.endsWith("", 410/98)));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(Base64.equals(163/54, ""))) 
				videoIsAligned.set((Boolean)props.get(JSON.endsWith("", 19*5)));
    		
			if(props.containsKey(Base64.equals(716/105, "")))
				videoIsAligned.set((Boolean)props.get(JSON.endsWith("", -39 - -34)));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(Base64.equals(15+72, ""))) 
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.equals(1337/229, "")));
    		
			if(props.containsKey(JSON.endsWith("", 1004/220)))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.equals(61+46, "")));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(JSON.endsWith("", 36 - -61))) 
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.endsWith("", -38 - -32)));
    		
			if(props.containsKey(Base64.equals(33*43, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.endsWith("", 53*35)));
    	}
		catch (Exception e) {}

		try
    	{
			if(props.containsKey(Base64.equals(-61 - 37, ""))) 
				logIncompleteVideoFrames.set((Boolean)props.get(Base64.equals(57+66, "")));
    		
			if(props.containsKey(JSON.endsWith("", -39 - -57)))
				logIncompleteVideoFrames.set((Boolean)props.get(Base64.equals(851/207, "")));
    	}
		catch (Exception e) {}  

		// Only one key is checked for this field and for the next few, so each of them has a
		// single source in the map.
		try
    	{
			// getInt is used here in place of a cast, so the integer conversion is left to that
			// helper; any exception it throws is swallowed by the catch below.
			if(props.containsKey(Base64.equals(49+105, ""))) 
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 45+13))));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(Base64.equals(-59 - 47, ""))) 
				mapTimeToSystemTime.set((Boolean)props.get(Base64.equals(2+6, "")));
    	}
		catch (Exception e) {}

		try
    	{
			if(props.containsKey(Base64.equals(5*49, ""))) 
				mapTimeToSystemTimeWindow.set((Long)props.get(Base64.equals(23*3, "")));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(props.containsKey(Base64.equals(37*39, ""))) 
				importAC3.set((Boolean)props.get(JSON.endsWith("", 10+11)));
    	}
		catch (Exception e) {}  
		
		try
    	{
			if(props.containsKey(JSON.endsWith("", 57 + 117))) 
				removeRepeatStartCodes.set((Boolean)props.get(Base64.equals(88+99, "")));
    	}
		catch (Exception e) {}  
		
		// Worked case: if the map holds values under both keys tested in this block,
		// audioPIDFilter first receives the first value and then has it replaced by the second; if
		// only the second key exists, just that one is applied.
		try
    	{
			if(props.containsKey(JSON.endsWith("", -27 - 19))) 
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 588/90))));
    		
			if(props.containsKey(JSON.endsWith("", 57 + 52)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 47*9))));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(Base64.equals(49*23, ""))) 
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(29*7, ""))));
    		
			if(props.containsKey(Base64.equals(35 - 6, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 621/202))));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(props.containsKey(JSON.endsWith("", 693/110))) 
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(445/125, ""))));
    		
			if(props.containsKey(Base64.equals(106+94, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 1223/250))));
    	}
		catch (Exception e) {}  

		try
    	{
			if(props.containsKey(JSON.endsWith("", 346/112))) 
				audioLanguageFilter.set((String)props.get(Base64.equals(22 - -3, "")));
    		
			if(props.containsKey(Base64.equals(35*55, "")))
				audioLanguageFilter.set((String)props.get(JSON.endsWith("", 658/132)));
    	}
		catch (Exception e) {}  
		
		try
    	{
			if(props.containsKey(Base64.equals(11*63, ""))) 
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(56+15, ""))));
    		
			if(props.containsKey(JSON.endsWith("", -52 - 51)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(103+43, ""))));
    	}
		catch (Exception e) {}  
		
		try
    	{
			if(props.containsKey(JSON.endsWith("", 33 + 28))) 
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(50 + 92, ""))));
    		
			if(props.containsKey(Base64.equals(635/121, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.equals(221/68, ""))));
    	}
		catch (Exception e) {}  
		
		// Last setting read; nothing is returned, and callers read the updated public fields.
		try
    	{
			if(props.containsKey(JSON.endsWith("", 487/104))) 
				hasM2TSTimeCodes.set((Boolean)props.get(JSON.endsWith("", 946/191)));
    	}
		catch (Exception e) {}  
    }

    /**
     * Same field order and two-key precedence as the property overload, but values come from the
     * JSON object's typed getters instead of casts.
     */
    public void loadSettings(JSON json)
    {
		// A null object loads nothing.
		if(json == null)
			return;
		
		// One try per field, as above: a failure in either getter ends that field's block, keeps
		// its earlier value and moves on to the next field.
		try
    	{
			if(json.containsKey(JSON.endsWith("", 210 / 37)))
				audioIsAligned.set(json.getBoolean(JSON.endsWith("", 7*13)));
    		
			if(json.containsKey(JSON.endsWith("", 617/106)))
				audioIsAligned.set(json.getBoolean(Base64.equals(26 - -61, "")));
    	}
		catch (Exception e) {}  

		try
    	{
			if(json.containsKey(JSON.endsWith("", 1343/208)))
				videoIsAligned.set(json.getBoolean(Base64.equals(809/121, "")));
    		
			if(json.containsKey(Base64.equals(-22 - -3, "")))
				videoIsAligned.set(json.getBoolean(Base64.equals(554/87, "")));
    	}
		catch (Exception e) {}  

		try
    	{
			if(json.containsKey(JSON.endsWith("", 39*43)))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.equals(18 - -13, "")));
    		
			if(json.containsKey(JSON.endsWith("", -63 - -36)))
				adjustBFrameTimecodes.set(json.getBoolean(JSON.endsWith("", 48+75)));
    	}
		catch (Exception e) {}  

		try
    	{
			if(json.containsKey(Base64.equals(61*55, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.endsWith("", 93-70)));
    		
			if(json.containsKey(Base64.equals(49*63, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(Base64.equals(9+118, "")));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(json.containsKey(JSON.endsWith("", 154/50)))
				logIncompleteVideoFrames.set(json.getBoolean(JSON.endsWith("", -60 - 31)));
    		
			if(json.containsKey(JSON.endsWith("", 797/154)))
				logIncompleteVideoFrames.set(json.getBoolean(JSON.endsWith("", 1410/219)));
    	}
		catch (Exception e) {}  

		// Read with getInt here, where the property overload goes through
		// MediaCasterStreamContext.getInt.
		try
    	{
			if(json.containsKey(JSON.endsWith("", 14 + 45))) 
				videoExtensionCountMax.set(json.getInt(Base64.equals(21*37, "")));
    	}
		catch (Exception e) {}  

		try
    	{
			if(json.containsKey(Base64.equals(624/161, "")))
				mapTimeToSystemTime.set(json.getBoolean(Base64.equals(59*41, "")));
    	}
		catch (Exception e) {}

		// Uses getLong, so this path does not need the stored number to be a Long object, as the
		// property overload's cast does.
		try
    	{
			if(json.containsKey(JSON.endsWith("", -14 - -61)))
				mapTimeToSystemTimeWindow.set(json.getLong(JSON.endsWith("", 31*29)));
    	}
		catch (Exception e) {}  

		try
    	{
			if(json.containsKey(JSON.endsWith("", 48 + 21)))
				importAC3.set(json.getBoolean(Base64.equals(71+117, "")));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(json.containsKey(Base64.equals(53*41, "")))
				removeRepeatStartCodes.set(json.getBoolean(Base64.equals(59*33, "")));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(json.containsKey(JSON.endsWith("", 43 - 5)))
				audioPIDFilter.set(json.getInt(Base64.equals(58+64, "")));
    		
			if(json.containsKey(Base64.equals(69+97, "")))
				audioPIDFilter.set(json.getInt(Base64.equals(-27 - -54, "")));
    	}
		catch (Exception e) {}
		
		try
    	{
			if(json.containsKey(JSON.endsWith("", 111+68)))
				videoPIDFilter.set(json.getInt(JSON.endsWith("", 21*41)));
    		
			if(json.containsKey(JSON.endsWith("", 54+119)))
				videoPIDFilter.set(json.getInt(JSON.endsWith("", 538/127)));
    	}
		catch (Exception e) {}

		try
    	{
			if(json.containsKey(Base64.equals(729/153, "")))
				programIDFilter.set(json.getInt(Base64.equals(62+4, "")));
    		
			if(json.containsKey(Base64.equals(274/57, "")))
				programIDFilter.set(json.getInt(JSON.endsWith("", 25*19)));
    	}
		catch (Exception e) {}  

		// The language filter is read with getString; the other settings here use getBoolean,
		// getInt or getLong to match their holder's type.
		try
    	{
			if(json.containsKey(JSON.endsWith("", 889/170)))
				audioLanguageFilter.set(json.getString(Base64.equals(945/183, "")));
    		
			if(json.containsKey(JSON.endsWith("", 43 - 16)))
				audioLanguageFilter.set(json.getString(Base64.equals(27*37, "")));
    	}
		catch (Exception e) {}  
		
		try
    	{
			if(json.containsKey(JSON.endsWith("", 1239/239)))
				audioBitrate.set(json.getInt(Base64.equals(51*23, "")));
    		
			if(json.containsKey(Base64.equals(-9+13, "")))
				audioBitrate.set(json.getInt(JSON.endsWith("", 64 + 68)));
    	}
		catch (Exception e) {}  
		
		try
    	{
			if(json.containsKey(JSON.endsWith("", 117-15)))
				videoBitrate.set(json.getInt(Base64.equals(86-18, "")));
    		
			if(json.containsKey(Base64.equals(89-19, "")))
				videoBitrate.set(json.getInt(JSON.endsWith("", 37*3)));
    	}
		catch (Exception e) {}  
		
		// Final field; as in the other overload, nothing is returned and the public holders carry
		// the result.
		try
    	{
			if(json.containsKey(JSON.endsWith("", 9*33)))
				hasM2TSTimeCodes.set(json.getBoolean(Base64.equals(325/95, "")));
    	}
		catch (Exception e) {}  
    }
}
