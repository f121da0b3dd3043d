package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * One DASH segment of an index: number, time span (ms), creation time (live) and CENC info.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	long getIndex();
	void setIndex(long index);
	/**
	 * Times are in milliseconds; fillChunk reads the span from start to stop.
	 */
	long getStartTimecode();
	void setStartTimecode(long startTimecode);
	long getStopTimecode();
	void setStopTimecode(long stopTimecode);
	Date getCreationDate();
	void setCreationDate(Date creationDate);
	CencInfo getEncInfo();
	void setEncInfo(CencInfo encInfo);
}
