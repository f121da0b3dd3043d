package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * A built DASH manifest (MPD text) for one profile.
 */
public class MPEGDashProfileManifest
{
	/**
	 * Null until a manifest has been built and set.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
