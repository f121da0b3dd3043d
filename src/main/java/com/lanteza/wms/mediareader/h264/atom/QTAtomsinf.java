package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * A protection scheme information (sinf) atom of a sample entry: the original format and the
 * PlayReady track encryption values found in it.
 */
public class QTAtomsinf extends QTAtom
{
	/**
	 * Stays null when the sinf has no PlayReady values; QTAtomstbl then reports the track as not
	 * PlayReady protected.
	 */
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom sinfAtom)
	{
		super(sinfAtom);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
