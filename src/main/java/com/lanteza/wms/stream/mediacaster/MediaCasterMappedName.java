package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to a MediaCaster stream name
 * (MediaStreamMediaCasterUtils.mapMediaCasterName), with the rest of the request unchanged.
 */
public class MediaCasterMappedName
{
	public String name = null;
	/**
	 * oldName holds the name as requested; name holds the mapped one.
	 */
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
