/*
 * Contract of one media caster that pulls a stream into an application instance. It covers init
 * from its stream item and type definition, player registration, callbacks when MINA sessions open
 * or close, the running state, reset and shutdown.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	/**
	 * MediaCasterStreamItem.reset calls this only when the application's validator, if any,
	 * approves.
	 */
	void forceReset();
	int getIdleTimeout();
	Object getLock();
	MediaCasterItem getMediaCasterDef();
	String getMediaCasterId();
	MediaCasterStreamItem getMediaCasterStreamItem();
	int getMediaCasterType();
	IMediaStream getStream();
	long getStreamRunningIndex();
	IVHost getVHost();
	void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	boolean isStreamIsRunning();
	void registerPlayer(IMediaStreamPlay mediaStreamPlay);
	void sessionClosed(IoSession session);
	void sessionOpened(IoSession session);
	void setStreamRunning(boolean val);
	/**
	 * MediaCasterStreamItem passes its own immediate flag straight to this call.
	 */
	void shutdown(boolean shutdownComplete);
	void unregisterPlayer(IMediaStreamPlay mediaStreamPlay);
}
