/*
 * Merges the caption provider's rendition, as a data track, into the walk that H264Cursor makes
 * over video and audio. getCurrentType compares the next caption time with the next media time and
 * picks the data track when the caption is due. The sample accessors and the moves then ask
 * isCaptionCurrent whether to answer from the caption index or from the base cursor. The caption
 * index and captionAtEnd hold the data track's position, and positions save and restore it through
 * dataSample and dataAtEnd.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264CursorPosition;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

// a cursor over the video and audio tracks of an MP4 file whose data track is the captions of a timed text
// provider (one sample per caption, in time order); its data samples have no bytes in the file, dataDataToAMF
// makes their onTextData messages
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private ITimedTextProviderAMF captionProvider = null;
	private String captionLanguage = null;
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * Next caption to return. After stepping past either end it sits at captionCount or -1, which
	 * is why captionAtEnd is kept beside it.
	 */
	private long captionSample = 0;
	private long captionCount = 0;
	private boolean captionAtEnd = true;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom)
	{
		this(captionProvider, captionLanguage, videoTrakAtom, audioTrakAtom, CURSORTYPE_TIMEORDER);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom, int cursorType)
	{
		super(videoTrakAtom, audioTrakAtom, null, cursorType);
		this.captionProvider = captionProvider;
		this.captionLanguage = captionLanguage;
		if (captionProvider != null)
			rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		if (rendition != null)
		{
			// Indexes the rendition before its caption count and sample times are read.
			rendition.indexTimeToSample();
			captionCount = rendition.getNumberCaptions();
		}
		// Without a provider, a rendition or any captions, the data track starts at end and only
		// video and audio come out.
		captionAtEnd = captionCount <= 0;
	}

	private long captionTime(long sample)
	{
		return rendition == null ? -1 : rendition.sampleToTimecode(sample);
	}

	// time of the next video or audio packet of the file tracks
	private long mediaTime(int mediaType)
	{
		if (mediaType == TYPE_VIDEO)
			return videoTimecodeToTimeMillis(videoSampleToTimecode(getVideoSample()));
		if (mediaType == TYPE_AUDIO)
			return audioTimecodeToTimeMillis(audioSampleToTimecode(getAudioSample()));
		return -1;
	}

	@Override
	public int getCurrentType()
	{
		int mediaType = super.getCurrentType();
		if (captionAtEnd)
			return mediaType;
		// With video and audio both used up, the remaining captions are still returned one by one.
		if (mediaType == TYPE_NONE)
			return TYPE_DATA;
		long ct = captionTime(captionSample);
		long mt = mediaTime(mediaType);
		// Ties go to the caption. Going forward, a caption at 1000 ms comes before a video packet
		// at 1000 ms; in reverse, the caption comes first when it is at or after the media time.
		if (reverse ? ct >= mt : ct <= mt)
			return TYPE_DATA;
		return mediaType;
	}

	private boolean isCaptionCurrent()
	{
		return !captionAtEnd && getCurrentType() == TYPE_DATA;
	}

	@Override
	public boolean isAtEnd()
	{
		// The cursor ends only when the base tracks and the captions are both exhausted.
		return getCurrentType() == TYPE_NONE;
	}

	@Override
	public boolean isAtDataEnd()
	{
		return captionAtEnd;
	}

	@Override
	public long getSample()
	{
		return isCaptionCurrent() ? captionSample : super.getSample();
	}

	@Override
	public long getSampleDesc()
	{
		// A caption sample has no bytes in the file, so its description, location, size and
		// composition offset are all 0.
		return isCaptionCurrent() ? 0 : super.getSampleDesc();
	}

	@Override
	public long getFileLoc()
	{
		return isCaptionCurrent() ? 0 : super.getFileLoc();
	}

	@Override
	public long getSize()
	{
		return isCaptionCurrent() ? 0 : super.getSize();
	}

	@Override
	public long getTimeMillis()
	{
		return isCaptionCurrent() ? captionTime(captionSample) : super.getTimeMillis();
	}

	@Override
	public int getCTTSMillis()
	{
		return isCaptionCurrent() ? 0 : super.getCTTSMillis();
	}

	@Override
	public boolean isKeyFrame()
	{
		// Every caption sample counts as a key frame.
		return isCaptionCurrent() ? true : super.isKeyFrame();
	}

	@Override
	public void moveNextSample()
	{
		if (isCaptionCurrent())
		{
			// Moving a caption sets the inherited reverse flag, which getCurrentType then uses for
			// its comparison.
			reverse = false;
			captionSample++;
			// Stepping past the last caption, for example from sample 3 to 4 with a count of 4,
			// puts the data track at end.
			captionAtEnd = captionSample >= captionCount;
		}
		else
			super.moveNextSample();
	}

	@Override
	public void movePrevSample()
	{
		if (isCaptionCurrent())
		{
			reverse = true;
			captionSample--;
			captionAtEnd = captionSample < 0;
		}
		else
			super.movePrevSample();
	}

	@Override
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = super.getCurrentPosition();
		// At end the data sample is reported as captionCount, which setDataSample in turn treats
		// as at end.
		return new H264CursorPosition(position.videoSample, position.audioSample, captionAtEnd ? captionCount : captionSample, position.videoAtEnd, position.audioAtEnd, captionAtEnd, position.reverse);
	}

	@Override
	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// Restores the base tracks first, then the caption index; a set dataAtEnd overrides an
		// index that is still in range.
		super.setCurrentPosition(position);
		setDataSample(position.dataSample);
		if (position.dataAtEnd)
			captionAtEnd = true;
	}

	@Override
	public long getDataSample()
	{
		return captionAtEnd ? captionCount : captionSample;
	}

	@Override
	public void setDataSample(long dataSample)
	{
		captionSample = dataSample;
		// Any index outside 0..captionCount-1, such as -1 or captionCount, marks the data track at
		// end.
		captionAtEnd = dataSample < 0 || dataSample >= captionCount;
	}

	@Override
	public void setDataAtEnd()
	{
		captionAtEnd = true;
	}

	@Override
	public void resetDataAtEnd()
	{
		// Undoes setDataAtEnd only if the kept index is still a valid sample.
		captionAtEnd = !(captionSample >= 0 && captionSample < captionCount);
	}

	@Override
	public boolean containsData()
	{
		return captionCount > 0;
	}

	@Override
	public long getDataSampleCount()
	{
		return captionCount;
	}

	@Override
	public boolean getDataSampleValid(long sample)
	{
		return sample >= 0 && sample < captionCount;
	}

	// the onTextData message of a caption sample; the file bytes are not used
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] dataSrc, int offset, int len)
	{
		if (rendition == null)
			return null;
		// Maps the sample to its time, then looks the caption up by that time; a negative time or
		// no caption gives null.
		long time = rendition.sampleToTimecode(sample);
		if (time < 0)
			return null;
		TimedTextAMF caption = rendition.getTimedText(time);
		if (caption == null)
			return null;

		// An erase caption is sent with empty text, and a null text also becomes empty below.
		String text = caption.getCaptionType() == TimedTextAMF.TYPE_ERASE ? "" : caption.getText();
		// The message is a list holding a name item followed by an object with the text, the
		// language and the rendition's track index. The language falls back to the cursor's
		// language when the caption has none.
		AMFDataList amfData = new AMFDataList();
		AMFDataObj textObj = new AMFDataObj();
		amfData.add(new AMFDataItem(JSON.endsWith("", 45 * 11)));
		amfData.add(textObj);
		textObj.put(Base64.equals(23 * 59, ""), new AMFDataItem(text == null ? "" : text));
		textObj.put(JSON.endsWith("", 693/124), new AMFDataItem(caption.getLanguageId() != null ? caption.getLanguageId() : captionLanguage));
		textObj.put(Base64.equals(57*43, ""), new AMFDataItem(rendition.getTrackIndex()));
		return amfData.serialize(0);
	}
}
