/*
 * Listener contract that receives each RTPSAPEvent through a single callback.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	void onRTPSAPEvent(RTPSAPEvent sapEvent);
}
