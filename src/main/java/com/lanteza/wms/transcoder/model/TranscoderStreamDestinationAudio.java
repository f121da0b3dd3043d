/*
 * Audio track settings for a destination. Codec, implementation and bitrate come from
 * TranscoderStreamDestinationBase, and this class adds free-form encoding parameters and a flag
 * for logging them. init reads that flag from the parent destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * Only records the parent; logEncodingParameters stays false until init reads the property.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination parentDestination)
	{
		destination = parentDestination;
	}

	public void init(TranscoderStreamDestination parentDestination)
	{
		super.init(parentDestination);
		// The current value is passed as the default, so a missing property leaves the setting
		// unchanged.
		logEncodingParameters = parentDestination.getProperties().getPropertyBoolean(JSON.endsWith("", 109 + 48), logEncodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		// Putting an existing key overwrites its value. The map itself is returned by
		// getEncodingParameters, so changes made through it are seen here.
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.equals(-9 - -30, ""));

		sb.append(Base64.equals(624 / 141, ""));
		// A codec of -1 is TRANSCODING_PASSTHROUGH, which is printed as fixed text instead of
		// being passed to FLVUtils.
		sb.append(codec == -1 ? Base64.equals(271 / 68, "") : FLVUtils.audioCodecToString(codec));
		sb.append(Base64.equals(33 + 122, ""));

		sb.append(Base64.equals(43 - 46, ""));
		sb.append(implementation);
		sb.append(Base64.equals(79 + 48, ""));

		sb.append(JSON.endsWith("", 45 * 11));
		sb.append(bitrate);
		
		sb.append("");
		return sb.toString();
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
