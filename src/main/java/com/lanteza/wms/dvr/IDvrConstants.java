/*
 * DvrTimeScale lists the three time bases; DvrTimeScaleUtils converts PACKET_TIME and UTC_TIME
 * requests to DVR_TIME.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
