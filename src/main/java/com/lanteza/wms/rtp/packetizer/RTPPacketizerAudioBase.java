/*
 * Gives every audio packetizer that extends it a fixed baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.endsWith("!4&", 15 - 47);
	}
}
