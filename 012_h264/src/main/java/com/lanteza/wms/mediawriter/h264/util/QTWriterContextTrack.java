package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;

import java.io.RandomAccessFile;
import java.util.List;

public class QTWriterContextTrack
{
	private long appendDuration;
	private int height;
	private int sampleType;
	private int trackType;
	private QTWriterTmpItem trakAtomTmpItem;
	private int width;

	public QTWriterContextTrack(QTWriterContext ctx, int param2)
	{
	}

	public void addCodecConfig(QTWriterCodecConfigAAC codecConfig, boolean param2)
	{
	}

	public void addCodecConfig(QTWriterCodecConfigH264 codecConfig, boolean param2)
	{
	}

	public void addCodecConfig(QTWriterCodecConfigMP3 codecConfigMP3, boolean param2)
	{
	}

	public void addCodecConfig(QTWriterCodecConfigSpeex codecConfigSpeex, boolean param2)
	{
	}

	public void addCodecConfig(QTWriterTrackCodecConfigData dataCodecConfig, boolean param2)
	{
	}

	public MediaWriterStatus addPacket(RandomAccessFile fileOut, byte[] dataBuffer, int audioHeaderSize, int param4, boolean param5, Object param6)
	{
		return null;
	}

	public MediaWriterStatus addPacket(RandomAccessFile fileOut, byte[] dataBuffer, int videoHeaderSize, int param4, boolean isKeyFrame, Object param6, long cts)
	{
		return null;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public int getAppendSampleCount()
	{
		return 0;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return null;
	}

	public int getCodecConfigCount()
	{
		return 0;
	}

	public List getCodecConfigs()
	{
		return null;
	}

	public QTWriterContext getContext()
	{
		return null;
	}

	public long getDuration()
	{
		return 0;
	}

	public long getDuration(Object param1)
	{
		return 0;
	}

	public int getHeight()
	{
		return height;
	}

	public byte[] getOnTimeCoordInfoPacket(double param1)
	{
		return null;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return null;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return null;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return null;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return null;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return null;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public Object getTimescale()
	{
		return null;
	}

	public int getTotalSampleCount()
	{
		return 0;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean isVideo()
	{
		return false;
	}

	public int millisToTimecode(long packetTimecode)
	{
		return 0;
	}

	public void setAppendChunkCount(long totalAppendChunks)
	{
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendSampleCount(long totalSamples)
	{
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> deDupCodecConfigs)
	{
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setLastSTTSAdded(Object param1)
	{
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public void setTimescale(long param1)
	{
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
}
