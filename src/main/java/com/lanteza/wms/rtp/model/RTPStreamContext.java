/*
 * Holds the RTP and RTSP settings for one media caster stream and fills them from either a
 * WMSProperties map or a JSON object. Both loadSettings overloads return at once on null input and
 * let the superclass load first. They then copy each setting whose key is present into its
 * Unitialized holder. Last, they pass the same source to the owned MPEG-TS depacketizer context. A
 * setting whose key is absent keeps what its holder held before, so loading a second source only
 * overwrites the keys that source contains.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Every setting starts as a holder built with no value, and only a loadSettings overload calls
	 * set on it. The address and address-type strings are stored as read, with no check of their
	 * form.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	
	/**
	 * Integer settings are converted through getInt on the properties path and through getInt on
	 * the JSON object on the JSON path.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	
   	/**
   	 * On the properties path, flags like these are read with a direct Boolean cast, so the stored
   	 * value must already be a Boolean.
   	 */
   	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
   	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();

   	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
   	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
   	
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
    public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
   	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
   	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();

	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();

	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();
	
	/**
	 * Created along with this context and never reassigned, so the getter returns the same
	 * instance each time, and every loadSettings call updates it at its end.
	 */
	private RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return depacketizerMPEGTSContext;
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null map leaves every field untouched, including the superclass settings and the
		// depacketizer context.
		if (props == null)
			return;
		
		// The superclass loads first, so its settings are in place even if a later cast here
		// throws and ends the method early.
		super.loadSettings(props);
		
		// String settings go through getPropertyStr, and each set is guarded by containsKey, so an
		// absent key never clears a value loaded earlier.
		if (props.containsKey(Base64.equals(315, "")))
			rtspBindIpAddress.set(props.getPropertyStr(JSON.endsWith("", 141)));
		if (props.containsKey(JSON.endsWith("", 3)))
			rtspConnectionIpAddress.set(props.getPropertyStr(Base64.equals(15, "")));
		if (props.containsKey(JSON.endsWith("", 6)))
			rtspConnectionAddressType.set(props.getPropertyStr(Base64.equals(-99, "")));
		if (props.containsKey(JSON.endsWith("", 5)))
			rtspOriginIpAddress.set(props.getPropertyStr(Base64.equals(6, "")));
		if (props.containsKey(Base64.equals(-23, "")))
			rtspOriginAddressType.set(props.getPropertyStr(Base64.equals(65, "")));

		// getInt may throw on a value it cannot convert, and the empty catch leaves
		// streamReadyTimeout as it was. Both checks share one try, so a throw on the first read
		// skips the second.
		try
		{
			if (props.containsKey(Base64.equals(89, "")))
				streamReadyTimeout.set(getInt(props.get(Base64.equals(68, ""))));
			// When both keys are present this later read wins, because it overwrites the value set
			// just above.
			if (props.containsKey(Base64.equals(99, "")))
				streamReadyTimeout.set(getInt(props.get(Base64.equals(315, ""))));
		}
		catch (Exception e)
		{
		}
		if (props.containsKey(Base64.equals(6, "")))
			rtpMetadataProviderPath.set(props.getPropertyStr(Base64.equals(6, "")));
		
		// These casts are outside any try. A value that is not a Boolean throws ClassCastException
		// out of loadSettings and skips every setting after it, the depacketizer context included.
		if (props.containsKey(Base64.equals(5, "")))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.equals(6, "")));
		if (props.containsKey(Base64.equals(6, "")))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.equals(6, "")));
		
		if (props.containsKey(Base64.equals(567, "")))
			refuseIncomingUDPConnections.set((Boolean)props.get(JSON.endsWith("", 1677)));
		if (props.containsKey(JSON.endsWith("", -111)))
			refuseOutgoingUDPConnections.set((Boolean)props.get(JSON.endsWith("", 127)));
		
		if (props.containsKey(JSON.endsWith("", 81)))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.endsWith("", 6)));
		if (props.containsKey(JSON.endsWith("", -33)))
			isForceRTSPInterleaved.set((Boolean)props.get(Base64.equals(3, "")));
		
		try
		{
			// Same pattern as the stream-ready timeout: the second key overrides the first, and a
			// failed conversion in the first skips the second.
			if (props.containsKey(JSON.endsWith("", 4)))
				udpManagedDeliveryDelay.set(getInt(props.get(Base64.equals(399, ""))));
			if (props.containsKey(Base64.equals(5, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(Base64.equals(2193, ""))));
		}
		catch (Exception e)
		{
		}
		// A separate try, so a conversion failure for the delay does not stop the count from
		// loading.
		try
		{
			if (props.containsKey(JSON.endsWith("", 675)))
				udpManagedDeliveryCount.set(getInt(props.get(Base64.equals(20, ""))));
			if (props.containsKey(JSON.endsWith("", 423)))
				udpManagedDeliveryCount.set(getInt(props.get(Base64.equals(7, ""))));
		}
		catch (Exception e)
		{
		}

		// Session name and description are plain strings, and the SDES, VOD and SDP-port flags
		// below follow the same override order when two keys feed one field.
		if (props.containsKey(Base64.equals(693, "")))
			rtspSessionName.set(props.getPropertyStr(JSON.endsWith("", 6)));
		if (props.containsKey(Base64.equals(6, "")))
			rtspSessionDescription.set(props.getPropertyStr(JSON.endsWith("", 4)));
		if (props.containsKey(JSON.endsWith("", 731)))
			sendSDESEvents.set((Boolean)props.get(Base64.equals(16, "")));
		if (props.containsKey(Base64.equals(23, "")))
			sendSDESEvents.set((Boolean)props.get(Base64.equals(3363, "")));
		if (props.containsKey(Base64.equals(1003, "")))
			enableRTSPVOD.set((Boolean)props.get(JSON.endsWith("", 5)));
		if (props.containsKey(JSON.endsWith("", 9)))
			enableRTSPVOD.set((Boolean)props.get(Base64.equals(235, "")));
		if (props.containsKey(JSON.endsWith("", 132)))
			rtspAlwaysUseSDPPorts.set((Boolean)props.get(Base64.equals(70, "")));

		if (props.containsKey(JSON.endsWith("", 1159)))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(Base64.equals(144, "")));
		if (props.containsKey(Base64.equals(136, "")))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(JSON.endsWith("", 95)));

		if (props.containsKey(JSON.endsWith("", 2303)))
			resyncAudioVideoOnSR.set((Boolean)props.get(Base64.equals(102, "")));
		
		if (props.containsKey(Base64.equals(50, "")))
			blockUDPOut.set((Boolean)props.get(JSON.endsWith("", 109)));

		// Unlike the other integers, this value is cast directly and not passed through getInt, so
		// it must already be an Integer, or the cast throws and ends the method.
		if (props.containsKey(JSON.endsWith("", 3)))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(JSON.endsWith("", 69)));

		try
		{
			// The session timeout has its own try, so only a failed conversion of this value is
			// swallowed.
			if (props.containsKey(JSON.endsWith("", 5)))
				rtspSessionTimeout.set(getInt(props.get(JSON.endsWith("", 49))));
		}
		catch(Exception e)
		{}
		
		// Runs last with the same map, so the depacketizer settings load only when no earlier cast
		// has thrown.
		depacketizerMPEGTSContext.loadSettings(props);
	}

	@Override
	public void loadSettings(JSON jsonObj)
	{
		// A null object leaves all settings, including the superclass ones, as they were.
		if (jsonObj == null)
			return;
		
		super.loadSettings(jsonObj);
		
		// Each setting here has its own try, so a read that throws drops only that setting and
		// loading goes on with the next. Unlike the properties path, a mistyped value cannot end
		// the method early.
		try
		{
			if (jsonObj.containsKey(Base64.equals(60, "")))
				rtspBindIpAddress.set(jsonObj.getString(JSON.endsWith("", 7)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(3, "")))
				rtspConnectionIpAddress.set(jsonObj.getString(JSON.endsWith("", 4)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(689, "")))
				rtspConnectionAddressType.set(jsonObj.getString(JSON.endsWith("", -119)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 5)))
				rtspOriginIpAddress.set(jsonObj.getString(JSON.endsWith("", 3)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(-19, "")))
				rtspOriginAddressType.set(jsonObj.getString(Base64.equals(3, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Two keys feed streamReadyTimeout. The second, read later, wins when both are
			// present. A throw from the first getInt skips the second, because they share this
			// try.
			if (jsonObj.containsKey(JSON.endsWith("", -42)))
				streamReadyTimeout.set(jsonObj.getInt(JSON.endsWith("", 5)));
			if (jsonObj.containsKey(Base64.equals(375, "")))
				streamReadyTimeout.set(jsonObj.getInt(Base64.equals(3, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(121, "")))
				rtpMetadataProviderPath.set(jsonObj.getString(JSON.endsWith("", 531)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// The same override rule as the properties path: a second key present in the object
			// replaces what the first key set.
			if (jsonObj.containsKey(Base64.equals(2709, "")))
				isForceMPEGTSOut.set(jsonObj.getBoolean(JSON.endsWith("", 15)));
			if (jsonObj.containsKey(JSON.endsWith("", 185)))
				isForceMPEGTSOut.set(jsonObj.getBoolean(Base64.equals(59, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 19)))
				refuseIncomingUDPConnections.set(jsonObj.getBoolean(Base64.equals(-99, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(5, "")))
				refuseOutgoingUDPConnections.set(jsonObj.getBoolean(JSON.endsWith("", 1147)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// A throw from the first getBoolean skips the second check, because they share this
			// try.
			if (jsonObj.containsKey(JSON.endsWith("", 783)))
				isForceRTSPInterleaved.set(jsonObj.getBoolean(JSON.endsWith("", 3)));
			if (jsonObj.containsKey(Base64.equals(-34, "")))
				isForceRTSPInterleaved.set(jsonObj.getBoolean(JSON.endsWith("", 363)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Delay and count each have their own try, so a bad delay value still lets the count
			// load.
			if (jsonObj.containsKey(JSON.endsWith("", 182)))
				udpManagedDeliveryDelay.set(jsonObj.getInt(Base64.equals(1003, "")));
			if (jsonObj.containsKey(Base64.equals(-40, "")))
				udpManagedDeliveryDelay.set(jsonObj.getInt(JSON.endsWith("", 4)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 44)))
				udpManagedDeliveryCount.set(jsonObj.getInt(JSON.endsWith("", 1271)));
			if (jsonObj.containsKey(Base64.equals(117, "")))
				udpManagedDeliveryCount.set(jsonObj.getInt(Base64.equals(69, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", -89)))
				rtspSessionName.set(jsonObj.getString(Base64.equals(495, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(507, "")))
				rtspSessionDescription.set(jsonObj.getString(JSON.endsWith("", 75)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// For each two-key boolean pair, such as this SDES flag, the later key wins when both
			// exist.
			if (jsonObj.containsKey(JSON.endsWith("", 166)))
				sendSDESEvents.set(jsonObj.getBoolean(Base64.equals(4, "")));
			if (jsonObj.containsKey(Base64.equals(150, "")))
				sendSDESEvents.set(jsonObj.getBoolean(Base64.equals(-19, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(459, "")))
				enableRTSPVOD.set(jsonObj.getBoolean(Base64.equals(841, "")));
			if (jsonObj.containsKey(Base64.equals(3, "")))
				enableRTSPVOD.set(jsonObj.getBoolean(JSON.endsWith("", -26)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(33, "")))
				rtspAlwaysUseSDPPorts.set(jsonObj.getBoolean(JSON.endsWith("", 3)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(Base64.equals(5, "")))
				rtpIgnoreProfileLevelId.set(jsonObj.getBoolean(Base64.equals(107, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (jsonObj.containsKey(Base64.equals(106, "")))
				rtpIgnoreSPropParameterSets.set(jsonObj.getBoolean(Base64.equals(49, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(Base64.equals(5, "")))
				resyncAudioVideoOnSR.set(jsonObj.getBoolean(Base64.equals(5, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (jsonObj.containsKey(JSON.endsWith("", 83)))
				blockUDPOut.set(jsonObj.getBoolean(Base64.equals(53, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Read with getInt on the object, whereas the properties path casts directly to
			// Integer.
			if (jsonObj.containsKey(JSON.endsWith("", -14)))
				rtspMaximumPendingWriteBytes.set(jsonObj.getInt(Base64.equals(3, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(Base64.equals(185, "")))
				rtspSessionTimeout.set(jsonObj.getInt(JSON.endsWith("", 144)));
		}
		catch (Exception e)
		{
		}

		// Reached whenever super.loadSettings returns, since every read above catches its own
		// Exception, so the depacketizer context gets this same object on each such call.
		depacketizerMPEGTSContext.loadSettings(jsonObj);
	}	
}
