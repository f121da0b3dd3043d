/*
 * A live-play handler that, when its parent stream reports media-caster play, adds itself to the
 * application instance's media-caster stream map on start and switch, and removes itself after
 * close. Its two play overloads build an id from the parent's name, packetizer and repeater. They
 * look that id up among the parent's streams and pass the found stream to the live-play base. init
 * must run before the other methods, since it sets the caster type, definition and map they use.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{

	/**
	 * Default caster type, which init replaces with the parent's property value when the
	 * properties object exists.
	 */
	protected String mediaCasterType = Base64.equals(96+52, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;


	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.equals(57*27, ""), mediaCasterType);
		}

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The definition is looked up by type in the virtual host's media caster list; a missing
		// one is only logged, so init still completes and later register calls receive null.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.equals(40-45, "")+mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals(411/81, ""));
		boolean isMediaCasterPlay = parent.isMediaCasterPlay();

		// Registration comes before super.startPlay, so the caster map already holds this player
		// when base play starts.
		if (isMediaCasterPlay)
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals(55*41, ""));
		boolean isMediaCasterPlay = parent.isMediaCasterPlay();

		if(isMediaCasterPlay)
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals(9*7, ""));
		// Unregistering happens only after the base close has finished.
		super.close();

		boolean isMediaCasterPlay = parent.isMediaCasterPlay();

		if (isMediaCasterPlay)
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream outStream, AMFObj request, AMFObj requestType, AMFObj requestId, long[] startTimecode)
	{
		IMediaStream stream = getParent();
		// The lookup returns null when no stream has this id, and the method then returns 0
		// without calling the base play.
		String name = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(name);
		if (mediaCasterStream == null)
			return 0;
		
		return super.play(mediaCasterStream, outStream, request, requestType, requestId, startTimecode);
	}
	
	public boolean play()
	{
		IMediaStream stream = getParent();
		String name = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(name);
		// Same id lookup as the stream overload; a missing stream gives false and base play is
		// skipped.
		if (mediaCasterStream == null)
			return false;
		
		return super.play(mediaCasterStream);
	}
}
