package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

public class ClosedCaptionCEA608Utils
{
	// ATSC A/53 user_data_registered_itu_t_t35 header: country code (USA), provider code (ATSC), user identifier "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// all control codes are indexed by the data channel bit (0: CC1/CC3, 1: CC2/CC4), values without parity
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20};
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C};
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E};
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F};

	// background attribute codes: white, green, blue, cyan, red, yellow, magenta, black; opaque (O) or semi-transparent (S)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};

	// preamble address code high byte of rows 1-15, indexed [channel][row-1]
	public static final short[][] COL0_HIBYTE = new short[2][15];

	// preamble address code low byte of rows 1-15 at column 0, indexed [color][row-1]
	// colors: white, green, blue, cyan, red, yellow, magenta, italics (white)
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * Rows 1-15 in order. The two rows of a pair share a high byte, and the second row adds 0x20
	 * to the low byte. Row 11 is the only row on 0x10, so rows 12-15 fall back to 0x13 and 0x14.
	 */
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_LOWBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	// basic character set positions that differ from ASCII
	private static final Map<Short, Character> BASIC_SPECIAL = new HashMap<Short, Character>();

	// special characters 0x1130-0x113F
	private static final char[] SPECIAL_CHARS = {
		'\u00AE', '\u00B0', '\u00BD', '\u00BF', '\u2122', '\u00A2', '\u00A3', '\u266A',
		'\u00E0', '\u00A0', '\u00E8', '\u00E2', '\u00EA', '\u00EE', '\u00F4', '\u00FB'};

	// extended Spanish/French/miscellaneous characters 0x1220-0x123F
	private static final char[] EXTENDED_CHARS_12 = {
		'\u00C1', '\u00C9', '\u00D3', '\u00DA', '\u00DC', '\u00FC', '\u2018', '\u00A1',
		'*', '\'', '\u2014', '\u00A9', '\u2120', '\u2022', '\u201C', '\u201D',
		'\u00C0', '\u00C2', '\u00C7', '\u00C8', '\u00CA', '\u00CB', '\u00EB', '\u00CE',
		'\u00CF', '\u00EF', '\u00D4', '\u00D9', '\u00F9', '\u00DB', '\u00AB', '\u00BB'};

	// extended Portuguese/German/Danish characters 0x1320-0x133F
	private static final char[] EXTENDED_CHARS_13 = {
		'\u00C3', '\u00E3', '\u00CD', '\u00CC', '\u00EC', '\u00D2', '\u00F2', '\u00D5',
		'\u00F5', '{', '}', '\\', '^', '_', '|', '~',
		'\u00C4', '\u00E4', '\u00D6', '\u00F6', '\u00DF', '\u00A5', '\u00A4', '\u00A6',
		'\u00C5', '\u00E5', '\u00D8', '\u00F8', '\u250C', '\u2510', '\u2514', '\u2518'};

	// reverse maps: UTF-8 character to CEA-608 code (without channel bit)
	private static final Map<Character, Short> BASIC_REVERSE = new HashMap<Character, Short>();
	private static final Map<Character, Short> SPECIAL_REVERSE = new HashMap<Character, Short>();
	private static final Map<Character, Short> EXTENDED_REVERSE = new HashMap<Character, Short>();

	static
	{
		for (int row = 0; row < 15; row++)
		{
			// Data channel 2 sets bit 0x08 of the high byte. The byte is shifted up so a full code
			// is COL0_HIBYTE | COL0_LOWBYTE; for example, row 1 on channel 1 in white gives 0x1100
			// | 0x40 = 0x1140.
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_HIBYTE[row] << 8);
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_HIBYTE[row] | 0x08) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] | (color << 1));
		}

		BASIC_SPECIAL.put((short)0x27, '\'');
		BASIC_SPECIAL.put((short)0x2A, '\u00E1');
		BASIC_SPECIAL.put((short)0x5C, '\u00E9');
		BASIC_SPECIAL.put((short)0x5E, '\u00ED');
		BASIC_SPECIAL.put((short)0x5F, '\u00F3');
		BASIC_SPECIAL.put((short)0x60, '\u00FA');
		BASIC_SPECIAL.put((short)0x7B, '\u00E7');
		BASIC_SPECIAL.put((short)0x7C, '\u00F7');
		BASIC_SPECIAL.put((short)0x7D, '\u00D1');
		BASIC_SPECIAL.put((short)0x7E, '\u00F1');
		BASIC_SPECIAL.put((short)0x7F, '\u2588');

		// This must run after BASIC_SPECIAL is filled, because cea608CharToCharUTF8 reads it. If
		// two codes decode to the same character, the lower code is kept.
		for (short b = 0x20; b <= 0x7F; b++)
		{
			Character ch = cea608CharToCharUTF8(b);
			if (ch != null && !BASIC_REVERSE.containsKey(ch))
				BASIC_REVERSE.put(ch, b);
		}
		BASIC_REVERSE.put('\u2019', (short)0x27);

		// Special characters are not checked against the basic map here; the encoder looks up the
		// basic map first anyway.
		for (int i = 0; i < SPECIAL_CHARS.length; i++)
			SPECIAL_REVERSE.put(SPECIAL_CHARS[i], (short)(0x1130 + i));

		// An extended character that also exists in the basic set is left out, so the one-byte
		// form is used. For example, '\'' is not added at 0x1229, while '*' (remapped in the basic
		// set) stays at 0x1228.
		for (int i = 0; i < EXTENDED_CHARS_12.length; i++)
		{
			if (!BASIC_REVERSE.containsKey(EXTENDED_CHARS_12[i]))
				EXTENDED_REVERSE.put(EXTENDED_CHARS_12[i], (short)(0x1220 + i));
		}
		for (int i = 0; i < EXTENDED_CHARS_13.length; i++)
		{
			if (!BASIC_REVERSE.containsKey(EXTENDED_CHARS_13[i]))
				EXTENDED_REVERSE.put(EXTENDED_CHARS_13[i], (short)(0x1320 + i));
		}
	}

	// returns the byte with its high bit set so that the byte has odd parity
	public static byte calcParity(byte value)
	{
		// Bit 7 of the input is ignored. For example, 0x20 has one set bit and is returned as is;
		// 0x41 has two, so it becomes 0xC1.
		int b = value & 0x7F;
		return (byte)((Integer.bitCount(b) % 2 == 0) ? (b | 0x80) : b);
	}

	// both bytes of a command must have odd parity
	public static boolean checkParity(short command)
	{
		// The command must still carry its parity bits; a value with the parity stripped can fail
		// this check.
		int hi = (command >> 8) & 0xFF;
		int lo = command & 0xFF;
		return (Integer.bitCount(hi) % 2 == 1) && (Integer.bitCount(lo) % 2 == 1);
	}

	/**
	 * Parity is stripped first. Bytes below 0x20 are control bytes and give null; any other byte
	 * not in BASIC_SPECIAL is read as its ASCII character.
	 */
	public static Character cea608CharToCharUTF8(short value)
	{
		short b = (short)(value & 0x7F);
		if (b < 0x20)
			return null;

		Character ch = BASIC_SPECIAL.get(b);
		if (ch != null)
			return ch;

		return Character.valueOf((char)b);
	}

	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 clears the channel bit, so codes 0x19-0x1B use the same tables as
		// 0x11-0x13. For example, 0x1A25 gives hi 0x12, lo 0x25, which is EXTENDED_CHARS_12[5].
		int hi = ((command >> 8) & 0x7F) & 0x77;
		int lo = command & 0x7F;

		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS[lo - 0x30]);
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12[lo - 0x20]);
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13[lo - 0x20]);

		return null;
	}

	// encodes the character at pos as CEA-608 bytes without parity: one byte for a basic character; a two byte
	// code for a special character; a basic fallback character followed by a two byte code for an extended character
	// (decoders that know the extended character replace the fallback). Characters that can't be encoded are dropped.
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext conversionContext, String utf8String, int pos, String charsetName, int channel)
	{
		// The result carries no parity bits; a null string or an out-of-range pos gives an empty
		// array. Only one UTF-16 unit is read, so each half of a surrogate pair is dropped.
		if (utf8String == null || pos < 0 || pos >= utf8String.length())
			return new byte[0];

		Character ch = Character.valueOf(utf8String.charAt(pos));
		if (conversionContext != null)
		{
			CEAUTF8CharacterMapping mapping = conversionContext.getCharacterMapping().get(ch);
			if (mapping != null && mapping.getReplacement() != null)
				ch = mapping.getReplacement();
		}

		// Any odd channel value selects data channel 2. The bit is applied only to two-byte codes,
		// because basic bytes carry no channel.
		int channelBit = (channel & 0x01) != 0 ? 0x08 : 0x00;

		// The lookup order matters: a character found in more than one map always gets the
		// shortest encoding.
		Short code = BASIC_REVERSE.get(ch);
		if (code != null)
			return new byte[]{(byte)code.shortValue()};

		code = SPECIAL_REVERSE.get(ch);
		if (code != null)
			return new byte[]{(byte)(((code >> 8) & 0xFF) | channelBit), (byte)(code & 0xFF)};

		code = EXTENDED_REVERSE.get(ch);
		if (code != null)
			return new byte[]{fallbackChar(ch.charValue()), (byte)(((code >> 8) & 0xFF) | channelBit), (byte)(code & 0xFF)};

		// Whitespace that isn't in the basic set, such as tab or newline, is sent as a space.
		if (Character.isWhitespace(ch.charValue()))
			return new byte[]{0x20};

		return new byte[0];
	}

	private static byte fallbackChar(char ch)
	{
		String decomposed = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
		if (decomposed.length() > 0)
		{
			char base = decomposed.charAt(0);
			Short code = BASIC_REVERSE.get(Character.valueOf(base));
			// Only an ASCII base is used; anything else falls back to a space.
			if (code != null && base < 0x80)
				return (byte)code.shortValue();
		}
		return 0x20;
	}
}
