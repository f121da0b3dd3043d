/*
 * Adds connection start, success and failure, plus stream start and stop, to the
 * IMediaCasterNotify callbacks.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	void onConnectFailure(IMediaCaster streamCaster);
	void onConnectStart(IMediaCaster streamCaster);
	void onConnectSuccess(IMediaCaster streamCaster);
	void onStreamStart(IMediaCaster streamCaster);
	void onStreamStop(IMediaCaster streamCaster);
}
