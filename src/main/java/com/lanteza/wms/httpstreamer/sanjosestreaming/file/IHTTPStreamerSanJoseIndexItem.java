package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One HDS fragment of a VOD index: its number and time span (ms).
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	int getIndex();
	void setIndex(int index);
	/**
	 * Start and stop are on the same millisecond timeline as the other items of the index.
	 */
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
}
