/*
 * Collects what was parsed from a sample-table atom for one track: format flags, codec setup
 * records, sample timing, size and chunk tables, and track dimensions and audio parameters.
 * Callers fill it through setters, addDataType and the add*Data methods, and readers query it
 * afterwards. addDataType sorts each type string into audio, video or data by substring matches.
 * The add*Data methods collect one codec record per description in arrival order. setSinfAtom can
 * replace the recorded types with the protected track's own type, and the indexed getters fall
 * back to the nearest earlier non-null record.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN= 0;
	public static final int DATATRACKTYPE_AMF= 1;
	public static final int DATATRACKTYPE_TEXT= 2;
	
	public static final int TIMETOSAMPLE_COUNT= 0;
	public static final int TIMETOSAMPLE_DURATION= 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK= 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK= 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION= 2;
	
	public static final int CTTS_COUNT=0;
	public static final int CTTS_DURATION= 1;

	/**
	 * Every type passed to addDataType, in call order and with duplicates; setSinfAtom may replace
	 * the whole list with a single entry.
	 */
	List<String> dataTypes= new ArrayList<String>();
	int frameWidth=0;
	int frameHeight=0;
	int displayWidth=0;
	int displayHeight=0;	
	int horizontalResolution=0;
	int verticalResolution=0;	
	int framesPerSample=0;
	int audioChannels=0;
	int sampleRate=0;
	int sampleCount=0;
	double frameRate=0;
	byte[] dac3Data=null;
	byte[] dec3Data=null;

	/**
	 * Defaults to 2 until setAacAOT is called.
	 */
	int aacAOT=2;

	boolean validVideoFormat=false;
	boolean validAudioFormat=false;
	boolean validDataFormat=false;
	
	IFastIntBuffer timeToSample=null;

	IFastLongBuffer syncSamples=null;

	IFastIntBuffer sampleSizes=null;
	long sampleSize=0;

	IFastLongBuffer chunkOffsets=null;

	IFastIntBuffer sampleToChunk=null;
	
	IFastIntBuffer cttsValues=null;
	
	/**
	 * Holds one of the DATATRACKTYPE_ constants and stays DATATRACKTYPE_UNKNOWN unless addDataType
	 * sees a data type that also matches the AMF or text checks.
	 */
	int dataTrackType=0;
	
	QTTX3GData tx3gData=null;
	
	/**
	 * One list per codec family, each in add order; getSampleDescriptionCount reports the longest
	 * of the three.
	 */
	List<AVCCData> avccDataList=new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList=new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList=new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom=null;

	public QTAtomstbl(String type, long position, long length, long dataPosition)
	{
		super(type, position, length, dataPosition);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * Each of these type checks lowercases the input and returns true if any of a fixed set of
	 * strings appears anywhere in it, so the match is by substring and case-insensitive. A null
	 * argument throws NullPointerException from toLowerCase.
	 */
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("", 60 - -7)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", 79 + 26)) >= 0)	|| (dataType.toLowerCase().indexOf(JSON.endsWith("", 121 + 37)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", 90 + 102)) >= 0)
				|| (dataType.toLowerCase().indexOf(Base64.equals(707 / 128, "")) >= 0);
	}

	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("", 296 / 69)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", 19 * 51)) >= 0) || (dataType.toLowerCase().indexOf(Base64.equals(1597 / 239, "")) >= 0);
	}

	private final boolean isDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("", 43 * 61)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", 122 + 38)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", -23 - 56)) >= 0);
	}

	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("", 57 * 55)) >= 0) || (dataType.toLowerCase().indexOf(JSON.endsWith("", -22 - -26)) >= 0);
	}
	
	private final boolean isTextType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("", -36 - -22)) >= 0);
	}

	/**
	 * The three validity flags only ever move from false to true, and one type string can set
	 * several of them.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat=true;
		
		if (isVideoType(dataType))
			validVideoFormat=true;
		
		if (isDataType(dataType))
		{
			validDataFormat=true;
			
			// AMF is tested before text, so a type matching both is recorded as AMF. A later data
			// type that matches neither leaves the earlier dataTrackType in place.
			if (isAmfType(dataType))
				dataTrackType=DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType=DATATRACKTYPE_TEXT;
		}
		
		// Stored even when it matched no category.
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Exact, case-sensitive comparison, unlike the substring checks that addDataType uses.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth= frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight= frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample= framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT= aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels= audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples=syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize= sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes= sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets= chunkOffsets;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of type, offset, size, frame size, frames per sample and the
		// first data type, with a fixed placeholder when no type was added.
		return JSON.endsWith("", 37 * 15) + type + JSON.endsWith("", 31 * 21) + offset + Base64.equals(48 - -61, "") + size + Base64.equals(-61 - 10, "") + frameWidth + JSON.endsWith("", 15 - -22) + frameHeight + Base64.equals(1412 / 230, "") + framesPerSample + Base64.equals(-13 - -39, "")
				+ (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.equals(53 - 34, "")) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer sampleDurations)
	{
		this.timeToSample=sampleDurations;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk=sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues=cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks backward from i to 0 and returns the first non-null entry that lies inside the list,
	 * so an index past the end falls back to a real record. For example, with [A, null] and i=5,
	 * indices 5 to 2 are skipped, 1 is null and 0 gives A. A negative i or an empty list gives
	 * null.
	 */
	public AVCCData getAVCCData(int i)
	{
		AVCCData avccData=null;

		for (int n=i; n>=0; n--)
		{
			if (n<avccDataList.size())
			{
				avccData=avccDataList.get(n);
				if (avccData!=null)
					break;
			}
		}
		
		return avccData;
	}

	/**
	 * AVC records take precedence, and the HEVC list is read only when none exist. The result is
	 * null when both lists are empty, even if ESDS records are present.
	 */
	public IQTCodecData getCodecSpecificData(int i)
	{
		if (avccDataList.size()>0)
		{
			return getAVCCData(i);
		}
		else if (hvccDataList.size()>0)
		{
			return getHVCCData(i);
		}
		
		return null;
	}
	
	public void addHVCCData(HVCCData hvccData)
	{
		this.hvccDataList.add(hvccData);
	}
	
	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}
	
	/**
	 * Same backward fallback as getAVCCData(int).
	 */
	public HVCCData getHVCCData(int i)
	{
		HVCCData hvccData=null;
		
		for (int n=i; n>=0; n--)
		{
			if (n<hvccDataList.size())
			{
				hvccData=hvccDataList.get(n);
				if (hvccData!=null)
					break;
			}
		}
		
		return hvccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same backward fallback as getAVCCData(int).
	 */
	public ESDSData getESDSData(int i)
	{
		ESDSData esdsData=null;
		
		for (int n=i; n>=0; n--)
		{
			if (n<esdsDataList.size())
			{
				esdsData=esdsDataList.get(n);
				if (esdsData!=null)
					break;
			}
		}
		
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}	
	
	public long getSampleDescriptionCount()
	{
		// The largest of the three list sizes, not their sum, so 2 AVC and 1 ESDS records report
		// 2.
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()),hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo=null;
		
		if (sinfAtom!=null)
			playReadyTrackInfo=sinfAtom.getPlayReadyTrackInfo();
	
		return playReadyTrackInfo;
	}

	/**
	 * True only when a sinf atom is set and it yields track info.
	 */
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo()!=null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}
	
	/**
	 * When the protection info's type is audio or video, it replaces every recorded type and sets
	 * the matching flag. A type that is neither leaves the list unchanged. Flags set earlier are
	 * never cleared. A later addDataType call appends after the replacement.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom!=null)
		{
			PlayReadyTrackInfo playReadyTrackInfo=sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo!=null)
			{
				String dataType=playReadyTrackInfo.getDataType();
				
				boolean updateDataTypes=false;
				// Audio is tested first, so a type matching both sets only the audio flag here.
				if (isAudioType(dataType))	
				{
					updateDataTypes=true;
					validAudioFormat=true;
				}
				else if (isVideoType(dataType))
				{
					updateDataTypes=true;
					validVideoFormat=true;
				}
				
				if (updateDataTypes)
				{
					dataTypes.clear();
					this.dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}	

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData data)
	{
		tx3gData=data;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	/**
	 * Keeps the caller's array reference as given.
	 */
	public void setDAC3Data(byte[] initBytes)
	{
		this.dac3Data = initBytes;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] initBytes)
	{
		this.dec3Data = initBytes;
	}
}
