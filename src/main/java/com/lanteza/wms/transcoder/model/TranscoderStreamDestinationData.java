/*
 * Data track settings for a destination; it records only its parent destination and always renders
 * the same fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination parentDestination)
	{
		destination = parentDestination;
	}
	
	public String toString()
	{
		return JSON.endsWith("", 29 - 9);
	}
}
