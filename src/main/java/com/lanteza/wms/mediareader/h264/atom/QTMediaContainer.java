package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed QuickTime/MP4 file: its moov atom and, for a fragmented file, the samples of every
 * track collected from its movie fragments (merged into the sample tables by flush()).
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private final Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, int headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/** turns the fragment samples of each track into the sample tables of its stbl */
	public void flush()
	{
		// Without a moov there is nothing to write into, and the fragment data is kept.
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			// A track with no matching trak or stbl is skipped, and its samples are lost when the
			// map is cleared.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;
			trakData.buildSampleTables(stbl, trak);
		}
		// Cleared so a second flush does not append the same samples again.
		fragmentTrakData.clear();
	}

	/** the fragment samples of a track, created on first use */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		// Keyed by track id; LinkedHashMap keeps the order in which tracks first appear.
		QTFragmentTrakData trakData = fragmentTrakData.get(trakId);
		if (trakData == null)
		{
			trakData = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, trakData);
		}
		return trakData;
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}
}
