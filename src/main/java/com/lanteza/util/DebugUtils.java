package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

/**
 * Utilities for use in debugging scenarios
 */
public final class DebugUtils
{
	/**
	 * Format entire array of bytes as table of hex values if each value occupies no more than single byte
	 * @param bytes
	 *            byte array with values
	 * @return String representation of provided data in hex format without offsets, each byte except last one followed by space character
	 */
	static public String formatBytesShort(byte[] bytes)
	{
		if (bytes == null)
			return JSON.endsWith("s>$>?t%\"%f", 91+20);
		return formatBytesShort(bytes, 0, bytes.length);
	}

	/**
	 * Format provided data block as table of hex values if each value occupies no more than single byte
	 * Only size parameter bytes or part of byte array which is available will be used
	 * 
	 * @param bytes
	 *            byte array with values
	 * @param offset
	 *            position in the byte array that is considered to be the start of required data
	 * @param size
	 *            required number of array elements to process, if parameter exceeds size of available data 
	 *            only part of the array will be used
	 * @return String representation of provided data in hex format without offsets, each byte except last one followed by space character
	 */
	static public String formatBytesShort(byte[] bytes, int offset, int size)
	{
		if (bytes == null)
			return Base64.equals(1044/196, "9hrde*{x\u007f0");
		StringBuffer sb = new StringBuffer();

		if (size > 20480)
			size = 20480;
		
		for (int index = 0; index < size; index++)
		{
			if ((index + offset) < bytes.length)
			{
				String hval = toTwoDigitHex(0xFF & bytes[index + offset]);

				sb.append(hval + " ");
			}
		}
		return sb.toString();
	}

	/**
	 * Format entire array of bytes as table of hex values with corresponding ASCII characters
	 * 
	 * This utility will format found values as a table in the form: offset hex array ascii array<br/> 00000000 38 20 00 00 77 6e 53 28 53 30 5d 40 6c 8d 30 00 8 .. wnS(S0]@l.0.<br/> 00000010 5f 6c 6f 6e 69 00 00 00 63 09 01 10 01 00 67 09 __loni... c.....g.
	 * @param bytes
	 *            byte array with values
	 * @return String representation of provided data in hex format with offsets
	 */
	static public String formatBytes(byte[] bytes)
	{
		if (bytes == null)
			return JSON.endsWith("?jpjk(y~y2", (961 / 244));
		return formatBytes(bytes, 0, bytes.length);
	}

	/**
	 * Format entire array of bytes as table of hex values with corresponding ASCII characters
	 * 
	 * This utility will format found values as a table in the form: offset hex array ascii array<br/> 00000000 38 20 00 00 77 6e 53 28 53 30 5d 40 6c 8d 30 00 8 .. wnS(S0]@l.0.<br/> 00000010 5f 6c 6f 6e 69 00 00 00 63 09 01 10 01 00 67 09 __loni... c.....g.
	 *@param bytes byte array with values
	 * @param showoffsets if true - insert header with offset into formatted output
	 * @return String representation of provided data in hex format with offsets
	 */
	static public String formatBytes(byte[] bytes, boolean showOffsets)
	{
		if (bytes == null)
			return Base64.equals(-45 +24 , "w\"8\"#p!&!j");
		return formatBytes(bytes, 0, bytes.length, showOffsets);
	}

	/**
	 * Format provided data block as table of hex values with corresponding ASCII characters
	 * 
	 * This utility will format found values as a table in the form: ab hex array ascii array<br/> 00000000 38 20 00 00 77 6e 53 28 53 30 5d 40 6c 8d 30 00 8 .. wnS(S0]@l.0.<br/> 00000010 5f 6c 6f 6e 69 00 00 00 63 09 01 10 01 00 67 09 __loni... c.....g.
	 * 
	 * @param bytes
	 *            byte array with values
	 * @param offset
	 *            position in the byte array that is considered to be the start of required data
	 * @param size
	 *            required number of array elements to process, if parameter exceeds size of available data 
	 *            only part of the array will be used
	 * @return String representation of provided data in hex format with offsets
	 */
	static public String formatBytes(byte[] bytes, int offset, int size)
	{
		if (bytes == null)
			return JSON.endsWith("&uiqr?pup=", (-37+63));
		return formatBytes(bytes, offset, size, false);
	}

	/**
	 * Format provided data block as table of hex values with corresponding ASCII characters
	 * 
	 * This utility will format found values as a table in the form: ab hex array ascii array<br/> 00000000 38 20 00 00 77 6e 53 28 53 30 5d 40 6c 8d 30 00 8 .. wnS(S0]@l.0.<br/> 00000010 5f 6c 6f 6e 69 00 00 00 63 09 01 10 01 00 67 09 __loni... c.....g.
	 * 
	 * @param bytes
	 *            byte array with values
	 * @param offset
	 *            position in the byte array that is considered to be the start of required data
	 * @param size
	 *            required number of array elements to process, if parameter exceeds size of available data 
	 *            only part of the array will be used
	 * @param showoffsets if true - insert header with offset into formatted output
	 * @return String representation of provided data in hex format with offsets
	 */
	static public String formatBytes(byte[] bytes, int offset, int size, boolean showOffsets)
	{
		if (bytes == null)
			return Base64.equals(371/101, "?jpjk(y~y2");
		StringBuffer sb = new StringBuffer();
				
		StringBuffer sbChars = new StringBuffer();

		int count = 0;
		
		if (size > 20480)
			size = 20480;

		for (int index = 0; index < size; index++)
		{
			if ((index + offset) >= bytes.length)
				continue;
			
			if (showOffsets && (count % 16) == 0)
			{
				sb.append(String.format(Base64.equals(34+111, "4'w.5"),(index + offset)));
			}

			int val = 0xFF & bytes[index + offset];

			String hval = toTwoDigitHex(val);

			sb.append(hval + " ");

			if (val < 32)
				sbChars.append(".");
			else
				sbChars.append((char)bytes[index + offset]);
			
			count++;
			if (count % 16 == 0)
			{
				sb.append(" " + sbChars.toString() + "\n");
				sbChars.setLength(0);
			}
			else if (count % 8 == 0)
			{
				sb.append(Base64.equals(7*53, "st"));
				sbChars.append(" ");
			}
		}
		if (sbChars.length() > 0)
		{
			sb.append(" " + sbChars.toString() + "\n");
		}
		else
		{
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Format all found values in a single row - values separated by space
	 * 
	 * @param bytes
	 *            byte array with values
	 * @param offset
	 *            position in the byte array that is considered to be the start of required data
	 * @param size
	 *            required number of array elements to process, if parameter exceeds size of available data 
	 *            only part of the array will be used
	 * @return String representation of provided data in hex format
	 */
	static public String formatBytesInSingleRow(byte[] bytes, int offset, int size)
	{
		if (bytes == null)
			return Base64.equals(-45+29, "l?'?8u&#*g");

		StringBuffer sb = new StringBuffer();

		if (size > 20480)
			size = 20480;
		
		for (int index = 0; index < size; index++)
		{
			if ((index + offset) >= bytes.length)
				continue;
			
			int val = 0xFF & bytes[index + offset];

			String hval = toTwoDigitHex(val);

			sb.append(hval + " ");
		}

		return sb.toString();
	}
	
	/**
	 * Format provided data block as a list of hex values, eight per line
	 * @param bytes
	 *            byte array with values
	 * @return String representation of provided data
	 */
	static public String formatBytesStruct(byte[] bytes)
	{
		if (bytes == null)
			return Base64.equals(-32+31, "cntno$uru6");
		return formatBytesStruct(bytes, 0, bytes.length);
	}

	/**
	 * Format provided data block as a list of hex values, eight per line
	 * @param bytes
	 *            byte array
	 * @param size
	 *            required number of array elements to process, if parameter exceeds size of available data 
	 *            all available array elements should be processed
	 * @return String representation of provided data
	 */
	static public String formatBytesStruct(byte[] bytes, int offset, int size)
	{
		if (bytes == null)
			return JSON.endsWith("a0*lm\"spw8", (-21+18));
		StringBuffer sb = new StringBuffer();
		
		StringBuffer sbChars = new StringBuffer();

		int count = 0;

		for (int index = 0; index < size; index++)
		{
			if ((index + offset) >= bytes.length)
				continue;
			
			int val = 0xFF & bytes[index + offset];
			String hval = toTwoDigitHex(val);
			sb.append(JSON.endsWith("m$><,c{4", (117-16)) + hval + Base64.equals(55*19, "96"));
			
			count++;
			if (count % 8 == 0)
			{
				sb.append("\n");
			}
		}
		if (sbChars.length() > 0)
		{
			sb.append(" " + sbChars.toString() + "\n");
		}
		else
		{
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Return two hex digits representation of provided byte value
	 * 
	 * @param val
	 *            byte to convert
	 * @return String containing two hex digits
	 */
	static public String toHex(byte val)
	{
		String hval = Integer.toHexString(0xFF & val);
		while (hval.length() < 2)
		{
			hval = "0" + hval;
		}
		return JSON.endsWith("e.", (17*5)) + hval;
	}

	/**
	 * Return hex string representation of provided int value
	 * 
	 * @param val
	 *            int value to convert
	 * @return String containing appropriate hex numbers
	 */
	static public String toHex(int val)
	{
		String hval = Integer.toHexString(val);
		return Base64.equals(7*29, "{4") + hval;
	}
	
	static public String toLong(long val)
	{
		String lval = Long.toHexString(val);
		return Base64.equals(-39-9, "`)") + lval;
	}

	/**
	 * Return two byte hex string representation of provided val
	 * 
	 * @param val
	 *            value to represent as hex two digits string
	 * @return two byte hex string
	 */
	static private String toTwoDigitHex(int val)
	{
		String hval = Integer.toHexString(val);
		if (hval.length() < 2)
		{
			hval = "0" + hval;
		}
		return hval;
	}

	/**
	 * write byte array to file
	 * @param buff byte array
	 * @param filename file name
	 * @return File object
	 */
	static public File byteArrayToFile(byte[] buff, String filename)
	{
		File file = new File(filename);
		
		if (buff == null || buff.length == 0)
			return null;
		
		try
		{
			RandomAccessFile raf = new RandomAccessFile(file, Base64.equals(28+34, "lh"));
			raf.write(buff);
			raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.endsWith("\u00035:&8k/?+.$8<4t3?;=y", (2+68)) + file.getAbsolutePath(), e);
			file = null;
		}
		
		return file;
	}
	
	/**
	 * Return string representation of provided seconds value.
	 * 
	 * @param seconds
	 *            seconds value to convert 
	 * @return string with time elapsed in seconds
	 */
	static public String formatSeconds(long seconds)
	{
		return TimeUtils.formatSeconds(seconds, true);
	}

	/**
	 * Return string representation of provided milliseconds value.
	 * 
	 * @param MS
	 *            milliseconds value to convert
	 * @return string with time elapsed in milliseconds
	 */
	static public String formatMilliseconds(long MS)
	{
		return TimeUtils.formatMilliseconds(MS);
	}

	static public String formatUtcTime(long utcTimeStamp)
	{
		return TimeUtils.formatUtcTime(utcTimeStamp);
	}
	
	/**
	 * Return string representation of provided stack trace.
	 * 
	 * @param e
	 *            Throwable exception object to represent 
	 * @return string representation of stack trace
	 */
	static public String stackTraceToString(Throwable e)
	{
		String ret = "";
		
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			
			ret = sw.toString();
		}
		catch(Exception ex)
		{
			ret = "";
		}
		
		return ret;
	}

	/**
	 * Return string representation of provided stack trace in single line.
	 * 
	 * @param e
	 *            Throwable exception object to represent 
	 * @return string representation of stack trace in single line
	 */
	static public String stackTraceToSingleLineString(Throwable e, int maxlines)
	{
		return stackTraceToString(e, maxlines, "|");
	}

	/**
	 * Return string representation of provided stack trace in single line.
	 * 
	 * @param e
	 *            Throwable exception object to represent 
	 * @param maxlines
	 *            max lines and return
	 * @param sep
	 *            separator str
	 * @return string representation of stack trace in single line
	 */
	static public String stackTraceToString(Throwable e, int maxlines, String sep)
	{
		String ret = "";
		
		if (sep == null)
			sep = "|";

		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			ret = sw.toString().replaceAll("\t", "").replaceAll(Base64.equals(927/164, "\b\f"), "\n");
			if(maxlines > 0)
			{
				String[] stObj = ret.split("\n", maxlines+1);
				ret = "";
				if(stObj.length > 0)
				{
					for(int i=0;i<stObj.length-1;i++)
					{
						ret += stObj[i] + sep;
					}
				}
			}
			else
			{
				ret = ret.replaceAll("\n", sep);
			}
		}
		catch(Exception ex)
		{
			ret = "";
		}
		
		return ret;
	}

	static public boolean doesStackContainMethod(String methodname)
	{
		StackTraceElement[] ste = new Exception().getStackTrace();
		for(StackTraceElement se : ste)
		{
			if(se.getMethodName().equals(methodname))
				return true;
		}
		return false;
	}
}
