package com.lanteza.wms.mediareader.h264.atom;

/**
 * The state of one track within one movie fragment (moof): the track fragment header (tfhd)
 * defaults and where the fragment's samples start in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/** index in the track of the first sample of this fragment */
	public int startSampleOffset = 0;
	/** samples of this fragment read so far (over its truns) */
	public int trunSampleOffset = 0;
	/** a trun had no data offset: its chunk starts in the mdat that follows */
	public boolean doFileoffset = false;

	/**
	 * Only the track id is set here; every other field starts at 0 or false.
	 */
	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
