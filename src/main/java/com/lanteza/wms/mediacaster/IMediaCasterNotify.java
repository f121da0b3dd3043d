/*
 * Listener for a media caster's creation and destruction, the setting of its source stream, and
 * each player that is registered or unregistered.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	void onMediaCasterCreate(IMediaCaster caster);
	void onMediaCasterDestroy(IMediaCaster caster);
	void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	void onSetSourceStream(IMediaCaster caster, IMediaStream stream);
	void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
}
