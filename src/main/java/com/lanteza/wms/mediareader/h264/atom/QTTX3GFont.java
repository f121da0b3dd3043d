package com.lanteza.wms.mediareader.h264.atom;

/**
 * An entry of the font table (ftab) of a 3GPP timed text sample entry.
 */
public class QTTX3GFont
{
	public int fontId;
	/**
	 * Built from the length-prefixed name bytes; empty when the length byte is zero.
	 */
	public String fontName;
}
