package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie fragment (moof) atom: where it is in the file and the per track state of its track
 * fragments, in the order they were read.
 */
public class QTAtommoof extends QTAtom
{
	/**
	 * -1 means the position has not been set yet.
	 */
	private long moofFileOffset = -1;
	private final List<QTFragmentMfhdData> trakFragments = new ArrayList<QTFragmentMfhdData>();

	public QTAtommoof(QTAtom moofAtom)
	{
		super(moofAtom);
	}

	/** the state of a track in this fragment, created on first use */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		// One entry per track id, so a track met again in this fragment gets the same entry.
		for (QTFragmentMfhdData data : trakFragments)
		{
			if (data.trakId == trakId)
				return data;
		}
		QTFragmentMfhdData data = new QTFragmentMfhdData(trakId);
		trakFragments.add(data);
		return data;
	}

	/** the file position just after the moof atom header */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * The data of the mdat belonging to this fragment starts at mdatFileOffset: the track runs
	 * that had no data offset are laid out there one after another, in track fragment order.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mctr)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData data : trakFragments)
		{
			if (!data.doFileoffset)
				continue;
			// The returned offset is where the next track's pending runs start. Clearing the flag
			// stops a second call from placing them again.
			offset = mctr.getFragmentTrakData(data.trakId).assignPendingFileOffsets(offset);
			data.doFileoffset = false;
		}
	}
}
