package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.List;

public class QTWriterContext
{
	private long appendDuration;
	private QTAtom mdatAppendAtom;

	public void addTrack(QTWriterContextTrack track)
	{
	}

	public void flush(RandomAccessFile fileHandle)
	{
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		return 0;
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return null;
	}

	public String[] getCompatibleBrands()
	{
		return null;
	}

	public QTWriterContextTrack getDataTrack()
	{
		return null;
	}

	public long getDuration()
	{
		return 0;
	}

	public int getHighestAtomVersion()
	{
		return 0;
	}

	public String getMajorBrand()
	{
		return null;
	}

	public int getMajorBrandVersion()
	{
		return 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public int getNextTrackId()
	{
		return 0;
	}

	public int getOutPath()
	{
		return 0;
	}

	public long getTime()
	{
		return 0;
	}

	public Object getTimescale()
	{
		return null;
	}

	public List getTracks()
	{
		return null;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return null;
	}

	public byte[] getWorkBuffer()
	{
		return null;
	}

	public boolean isAppend()
	{
		return false;
	}

	public boolean isMoovAboveMDat()
	{
		return false;
	}

	public long popStartLoc()
	{
		return 0;
	}

	public void pushStartLoc(long param1)
	{
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setIsAppend(boolean param1)
	{
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long param1)
	{
	}

	public void setMdatLocation(long param1)
	{
	}

	public void setMoovAppendOffset(long param1)
	{
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
	}

	public void setOutPath(String param1)
	{
	}

	public void setTimescale(long timescale)
	{
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
	}

	public void updateHighestAtomVersion(int version)
	{
	}
}
