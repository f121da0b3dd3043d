package com.lanteza.wms.media.mp3.model.idtags;

// result of reading an ID3v2 tag: its frames (null when there is no complete tag) and the bytes it took
public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	/**
	 * 0 when there is no complete tag; otherwise header, declared size and footer when flagged.
	 */
	public int len = 0;
}
