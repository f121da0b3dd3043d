/*
 * Handler passed to getSessionDescriptionData; its one callback reports a disconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	void onDisconnect();
}
