package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A 3GPP timed text sample entry (tx3g, 3GPP TS 26.245): display flags, justification,
 * background colour, default text box (top, left, bottom, right), default style record and the
 * font table by font id.
 */
public class QTTX3GData
{
	public int reserved1;
	public int reserved2;
	public int dataRefIndex;
	public int displayFlags;
	public int justificationHoriz;
	public int justificationVert;
	public long backgroundColor;
	/**
	 * Top, left, bottom and right of the default text box, read as four 16-bit values in that
	 * order; the parser fills exactly this many.
	 */
	public int[] textBox = new int[4];
	public int startChar;
	public int endChar;
	public int fontId;
	public int faceStyleFlags;
	public int fontSize;
	public long textColor;
	/**
	 * Keyed by font id in table order; a later font with an id already present replaces the name
	 * but keeps its original position.
	 */
	public Map<Integer, QTTX3GFont> fonts = new LinkedHashMap<Integer, QTTX3GFont>();
}
