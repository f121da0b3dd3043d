package com.lanteza.wms.timedtext.impl;

import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;

public class H264CursorCaptionProvider extends H264Cursor
{
	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom)
	{
		super((QTAtomtrak) null, (QTAtomtrak) null, (QTAtomtrak) null);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom, int cursorType)
	{
		super((QTAtomtrak) null, (QTAtomtrak) null, (QTAtomtrak) null);
	}
}
