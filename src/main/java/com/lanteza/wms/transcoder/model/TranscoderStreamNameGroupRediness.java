/*
 * Gathers which rendition details are still missing across a rediness pass. Members only ever set
 * flags to true, and isReady holds only when none is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;	
	
	@Override
	public String toString()
	{
		return JSON.endsWith("", 18 - -45)+bitrateMissing+Base64.equals(4 - -59, "")+videoCodecIdMissing+Base64.equals(1526 / 233, "")+audioCodecIdMissing+Base64.equals(1200 / 199, "")+sizeMissing;
	}
	
	final boolean isReady()
	{
		return !(bitrateMissing || videoCodecIdMissing || audioCodecIdMissing || sizeMissing);
	}
	
	final boolean isBitrateAvailable()
	{
		return !bitrateMissing;
	}
}
