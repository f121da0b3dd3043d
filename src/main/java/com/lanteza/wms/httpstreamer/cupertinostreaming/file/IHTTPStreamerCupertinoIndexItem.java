/*
 * Declares one chunk of an HLS index: its number, its start and stop timecodes, and its
 * CupertinoEncInfo.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	int getIndex();
	void setIndex(int index);
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
	CupertinoEncInfo getEncInfo();
	void setEncInfo(CupertinoEncInfo encInfo);
}
