/*
 * Decodes a CEA-608 preamble address code from a command's two bytes into channel, row, underline,
 * and either an indent column or a color and italics style; getPreambleAddressCode returns null
 * when the byte pair is not such a code.
 */
package com.lanteza.wms.timedtext.cea608;

public class PreambleAddressCode
{
	// row number (1-15) indexed by (high byte & 0x07) and by bit 0x20 of the low byte
	private static final int[][] PAC_ROWS = {
		{11, -1},
		{1, 2},
		{3, 4},
		{12, 13},
		{14, 15},
		{5, 6},
		{7, 8},
		{9, 10},
	};

	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GREEN = 1;
	public static final int COLOR_BLUE = 2;
	public static final int COLOR_CYAN = 3;
	public static final int COLOR_RED = 4;
	public static final int COLOR_YELLOW = 5;
	public static final int COLOR_MAGENTA = 6;

	public int channel = 0;
	public int color = COLOR_WHITE;
	public int column = 0;
	public boolean italics = false;
	public int row = 0;
	public boolean underline = false;

	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = command.getHighByteNoParity() & 0x7F;
		int lo = command.getLowByteNoParity() & 0x7F;

		if (hi < 0x10 || hi > 0x1F || lo < 0x40)
			return null;

		// The -1 slot rejects low bits 0 of the high byte when the low byte has bit 0x20 set.
		int row = PAC_ROWS[hi & 0x07][(lo & 0x20) != 0 ? 1 : 0];
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (hi & 0x08) >> 3;
		pac.row = row;
		pac.underline = (lo & 0x01) != 0;

		// Bits 1-3 of the low byte mean different things by case. With bit 0x10 set they are an
		// indent in steps of four columns, so lo 0x54 gives attr 2 and column 8, in white.
		// Otherwise 7 means white italics and 0-6 a COLOR_ value.
		int attr = (lo >> 1) & 0x07;
		if ((lo & 0x10) != 0)
		{
			pac.column = attr * 4;
			pac.color = COLOR_WHITE;
		}
		else if (attr == 7)
		{
			pac.color = COLOR_WHITE;
			pac.italics = true;
		}
		else
			pac.color = attr;

		return pac;
	}

}
