package com.lanteza.wms.media.mp3.model.idtags;

// result of reading one ID3v2 frame: the frame (null when unreadable) and the bytes it took
public class ID3DeserializeFrameResult
{
	public IID3V2Frame frame = null;
	/**
	 * 0 means nothing was consumed; ID3Frames.deserialize stops its frame loop on it.
	 */
	public int len = 0;
}
