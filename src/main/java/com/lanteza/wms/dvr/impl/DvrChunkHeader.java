package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 * The header (moof and the start of mdat) written in front of the media of a DVR chunk.
 */
public class DvrChunkHeader
{
	/**
	 * Null until set.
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
