/*
 * Live playback that takes part in a media caster. init reads the caster type from the parent
 * stream's properties, falling back to a default. It also resolves that type's definition and the
 * application's caster stream map. startPlay and switchPlay register this player with the map
 * before delegating to the base class, and close unregisters it after delegating, each only when
 * the parent reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.equals(106 / 34, "");	
	/**
	 * Stays null when the configured type has no definition; init logs an error but the register
	 * calls still pass it.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	/**
	 * Kept non-null so log lines never print "null" for the context.
	 */
	private String streamContext = "";
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.equals(-39 - -53, ""), mediaCasterType);

		// Assumes streams has an application instance with a virtual host; neither is checked
		// before use.
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		
		if (stream != null)
		{
			streamContext = stream.getContextStr();
			if (streamContext == null)
				streamContext = "";
		}
		
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.endsWith("", 651 / 113)+streamContext+JSON.endsWith("", 73 + 10) + mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 57 * 9)+streamContext+"");
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 41 - 35)+streamContext+"");
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 209 / 66)+streamContext+"");
		super.close();
		// Unregistering follows super.close, so the player leaves the caster map only after the
		// base close has run.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
