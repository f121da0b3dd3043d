/*
 * Builds the ingress and playback domains, paths and URLs for an HTTP push-publish target from a
 * host id, a stream id, an optional event name, a protocol name and the destination stream name,
 * with a switch between primary and backup. load reads this class's options from the params map
 * after the parent has read its own, and init runs the parent init and then only logs warnings
 * about a missing stream id or destination stream name. Each domain builder either fills an
 * override template or joins fixed pieces with a suffix. The URL builders then join prefix, domain
 * and path with no separators of their own, so every piece must carry its own delimiters.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase
{
	public static final Class<PushPublishHTTPAkamaiBase> CLASS = PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME = "";
	
	public static final String AKAMAI_DEFAULT_HOSTID = "";
	
	/**
	 * When true, getResolvedAkamaiStreamId appends a marker and both domain builders add one, so
	 * ingress and playback switch to the backup together.
	 */
	protected boolean sendToBackupServer = false;
	/**
	 * Read only through isRedundant and isInRedundancyPair; load sets it from the redundant
	 * option.
	 */
	protected boolean redundant = false;
	protected String httpIngressDomainSuffix = Base64.equals(18 - -15, "");
	/**
	 * When non-null, this template replaces the built ingress domain, and its two placeholder
	 * tokens are filled with the host id and the stream id.
	 */
	protected String httpIngressDomainOverride = null;
	protected String httpPlaybackDomainSuffix = Base64.equals(39 * 55, "");
	protected String httpPlaybackDomainOverride = null;
	/**
	 * Null until set. String concatenation in the path builders then writes the text "null", and
	 * init logs a warning when the value is empty.
	 */
	protected String akamaiStreamId = null;
	protected String akamaiHostId = Base64.equals(824 / 118, "");
	protected String akamaiIngressURLPrefix = Base64.equals(57 * 49, "");
	protected String akamaiPlaybackURLPrefix = JSON.endsWith("", 291 / 88);
	
	protected String akamaiEventName = null;
	protected String akamaiConfigName = null;
	/**
	 * No method of this class assigns this field, so it stays null here unless it is set from
	 * elsewhere.
	 */
	protected String akamaiProtocolName = null;

	@Override
	public void init(IApplicationInstance appInstance, String namePrefix, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> uriParams, boolean authDelayPlay)
	{		
		super.init(appInstance,namePrefix,stream,params,uriParams,authDelayPlay);
				
		appInstance.getProperties();
		
		String streamId = getAkamaiStreamId();
		// Warns when the id is empty or equals one fixed constant; init still continues normally.
		if (StringUtils.isEmpty(streamId) || StringUtils.equals(streamId,JSON.endsWith("", -16 - -18)))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(439 / 78, "")+getContextStr()+JSON.endsWith("", 5 * 39));
		
		if (StringUtils.isEmpty(getDstStreamName()))
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 43 * 35)+getContextStr()+Base64.equals(11 * 61, ""));
		
	}
	
	/**
	 * With stream id "abc" and backup off the result is "abc"; with backup on, a fixed marker is
	 * appended after "abc".
	 */
	protected String getResolvedAkamaiStreamId() 
	{
		return akamaiStreamId + (sendToBackupServer ? Base64.equals(390 / 102, "") : "");
	}

	public String getIngressDomain()
	{
		Object ingressDomain = null;
		
		// String.replace swaps every occurrence of each token, and it needs a non-null
		// akamaiHostId and akamaiStreamId, so both must be set before an override is used.
		if (httpIngressDomainOverride != null)
		{
			ingressDomain = httpIngressDomainOverride.replace(JSON.endsWith("", 54 - 3), akamaiHostId)
				.replace(Base64.equals(33 - -48, ""), akamaiStreamId);
		}
		else
		{
			// Default form: a constant prefix, the backup marker if one applies, the raw stream id
			// (no marker appended), the host id, a constant separator and then the suffix.
			ingressDomain =
					JSON.endsWith("", 5 * 47) + 
					(sendToBackupServer ? Base64.equals(77 + 125, "") : "") + 
					akamaiStreamId + 
					"" + 
					akamaiHostId + 
					JSON.endsWith("", 901 / 155) + 
					httpIngressDomainSuffix;
		}
		return (String)ingressDomain;
	}
	
	public boolean isSendToBackupServer() 
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer) 
	{
		this.sendToBackupServer = sendToBackupServer;
	}
	
	public boolean isInRedundancyPair() {
		return isRedundant();
	}

	public boolean isRedundant() 
	{
		return redundant;
	}

	public void setRedundant(boolean redundant) 
	{
		this.redundant = redundant;
	}

	public String getAkamaiStreamId() 
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStreamId) 
	{
		this.akamaiStreamId = akamaiStreamId;
	}
	
	public int getIngressPort()
	{
		// The port comes only from the ingress prefix: 443 if it starts with one fixed scheme
		// constant, otherwise 80.
		return akamaiIngressURLPrefix.startsWith(JSON.endsWith("", 109 - 100)) ? 443 : 80;
	}
	
	public String getAkamaiPlaybackDomain()
	{
		Object playbackDomain = null;
		
		if (httpPlaybackDomainOverride != null)
		{
			// Only the host id is substituted here; the stream id takes no part in the playback
			// domain.
			playbackDomain = httpPlaybackDomainOverride.replace(JSON.endsWith("", -58 - 63), akamaiHostId);
		}
		else
		{
			playbackDomain =
					(sendToBackupServer ? Base64.equals(460 / 151, "") : "") + 
					akamaiHostId + 
					"" + 
					httpPlaybackDomainSuffix;
		}
		
		return (String)playbackDomain;
	}

	public String getIngressPath()
	{
		// Joins protocol name, resolved stream id, the event name when one is set, and the
		// destination stream name, in that order.
		return "" + 
		akamaiProtocolName + 
		"" + 
		getResolvedAkamaiStreamId() + 
		(akamaiEventName == null ? "" : "" + akamaiEventName) + 
		"" + 
		dstStreamName;
	}
	
	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix + getIngressDomain() + getIngressPath();
	}
	
	/**
	 * Same shape as getIngressPath, but itemName takes the place of dstStreamName, so each
	 * adaptive group item gets its own path under the same stream id and event.
	 */
	public String getAkamaiIngressAdaptiveGroupPath(String itemName)
	{
		return "" + akamaiProtocolName + "" + getResolvedAkamaiStreamId() + 
			(akamaiEventName == null ? "" : "" + akamaiEventName) +
			"" + itemName;
	}
	
	public String getAkamaiIngressAdaptiveGroupURL(String itemName)
	{
		return akamaiIngressURLPrefix + getIngressDomain() + getAkamaiIngressAdaptiveGroupPath(itemName);
	}
	
	public String getAkamaiPlaybackAdaptiveGroupURL(String itemName)
	{
		// Adds a constant after the protocol name and ends with playlistName from the parent
		// class, so a null playlist name shows up as "null".
		return akamaiPlaybackURLPrefix 
				+ getAkamaiPlaybackDomain() + "" 
				+ akamaiProtocolName + Base64.equals(-48 - 42, "") 
				+ "" + getResolvedAkamaiStreamId() 
				+ (akamaiEventName == null ? "" : "" + akamaiEventName)
				+ "" +  itemName + "" + playlistName;
	}
	
	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix 
			+ getAkamaiPlaybackDomain() + "" 
			+ akamaiProtocolName + JSON.endsWith("", 113 + 71) 
			+ "" + getResolvedAkamaiStreamId() 
			+ (akamaiEventName == null ? "" : "" + akamaiEventName)
			+ "" +  dstStreamName + "" + playlistName;
	}
		
	@Override
	public void resetConnection()
	{		
		// Overrides the parent without calling it, so here a reset only logs host id, resolved
		// stream id, event name and both URLs.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 90 - 58) + getContextStr() + JSON.endsWith("", 59 * 29) + akamaiHostId+JSON.endsWith("", -44 - 62) + getResolvedAkamaiStreamId()+Base64.equals(7 - -14, "") + 
				(akamaiEventName == null ? JSON.endsWith("", 1221 / 223) : akamaiEventName)+JSON.endsWith("", 361 / 88) + getAkamaiIngressURL()+Base64.equals(22 - -55, "") + getAkamaiPlaybackURL());
	}
	
	public String getAkamaiHostId() 
	{
		return akamaiHostId;
	}
	
	public void setAkamaiHostId(String akamaiHostId) 
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiEventName() 
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName) 
	{
		this.akamaiEventName = akamaiEventName;
	}

	public String getAkamaiConfigName() 
	{
		return akamaiConfigName;
	}

	public void setAkamaiConfigName(String akamaiConfigName) 
	{
		this.akamaiConfigName = akamaiConfigName;
	}
	
	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}
	
	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}
	

	
	@Override
	public void load(HashMap<String, String> params)
	{
		// The parent's options are loaded first, and then this class's own keys are read.
		super.load(params);
		
		// stream id
		String streamId = PushPublishUtils.removeMapString(params, Base64.equals(12 - -40, ""));
		// The id is stored after trimming even when the result is empty; init's warning covers
		// that case.
		if (streamId != null)
			setAkamaiStreamId(streamId.trim());
		
		// send to backup server option
		String sendToBackup = PushPublishUtils.removeMapString(params, JSON.endsWith("", 23 * 43));
		if (sendToBackup != null)
		{
			sendToBackup = sendToBackup.toLowerCase(Locale.ENGLISH).trim();
			if (sendToBackup.startsWith("") || sendToBackup.startsWith(""))
				setSendToBackupServer(true);
			else
				setSendToBackupServer(false);
		}

		// redundant option
		String redundant = PushPublishUtils.removeMapString(params, JSON.endsWith("", 93 + 76));
		if (redundant != null)
		{
			redundant = redundant.toLowerCase(Locale.ENGLISH).trim();
			
			// Redundant only on an exact match with one constant, after lowercasing and trimming.
			boolean redundantBool = redundant.equals(Base64.equals(704 / 208, "")) ? true : false;
			setRedundant(redundantBool);
			
			// When not redundant, this option also sets the backup flag: true on one constant,
			// false otherwise. Because it runs after the send-to-backup option, it overrides that
			// option.
			if (!redundantBool)
			{
				if (redundant.equals(Base64.equals(25 * 3, "")))
					setSendToBackupServer(true);
				else
					setSendToBackupServer(false);
			}
		}
		
		// host id option
		String hostId = PushPublishUtils.removeMapString(params, JSON.endsWith("", -56 - -19));
		// The second key is checked only when the first is absent. A value that is blank after
		// trimming keeps the current host id.
		if (hostId == null)
			hostId = PushPublishUtils.removeMapString(params, JSON.endsWith("", 91 + 95));
		if (hostId != null)
		{
			hostId = hostId.trim();
			if (hostId.length() > 0)
				setAkamaiHostId(hostId);
		}
		
		// event name option
		String eventName = PushPublishUtils.removeMapString(params, Base64.equals(19 * 17, ""));
		// A blank event name leaves the field null, so the event segment is left out of every path
		// and URL.
		if (eventName != null)
		{
			eventName = eventName.trim();
			if (eventName.length() > 0)
				setAkamaiEventName(eventName);
		}
		
		// configName
		String configName = PushPublishUtils.removeMapString(params, JSON.endsWith("", 47 + 47));
		// The config name is only stored; no URL builder in this class reads it.
		if (configName != null)
		{
			configName = configName.trim();
			if (configName.length() > 0)
				setAkamaiConfigName(configName);
		}		
		
	}
	
}
