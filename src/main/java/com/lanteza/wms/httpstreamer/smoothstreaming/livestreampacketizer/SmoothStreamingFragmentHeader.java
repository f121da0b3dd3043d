package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * The header bytes (moof box and mdat header) that precede a fragment's samples.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * headerData stays null until set, so callers must check it before use.
	 */
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
