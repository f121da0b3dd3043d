package com.lanteza.wms.media.h263;

// picture header fields of an H.263 frame; frameType in FLV terms (1 key, 2 inter, 3 disposable)
public class H263Frame
{
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int pictureCodingType = 0;
	/**
	 * Inter (2) until a header sets it.
	 */
	public int frameType = 2;
}
