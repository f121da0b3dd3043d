package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

/**
 * String utilities.
 */
public class StringUtils
{
	/**
	 * Converts an integer to a string.
	 * @param i Value to convert
	 * @param strLen Length of string
	 * @return String representation
	 */	
	public static String intToStr(int i, int strLen)
	{
		String str = i + "";
		while (str.length() < strLen)
			str = "" + str;

		return str;
	}

	/**
	 * Converts an integer to a hexadecimal string.
	 * @param i Value to convert to a hexadecimal string
	 * @param strLen Length of hexadecimal string
	 * @return String representation
	 */	
	public static String intToHexStr(int i, int strLen)
	{
		String str = Integer.toHexString(i);
		while (str.length() < strLen)
			str = "" + str;

		return str;
	}

	/**
	 * Converts a long to a string.
	 * @param l Long value to convert to a string
	 * @param strLen Length of string
	 * @return Returns the string representation
	 */	
	public static String longToStr(long l, int strLen)
	{
		String str = l + "";
		while (str.length() < strLen)
			str = "" + str;

		return str;
	}

	/**
	 * Converts a long to a hexadecimal string.
	 * @param l Long value to convert to a hexadecimal string
	 * @param strLen Length of hexadecimal string
	 * @return String representation
	 */	
	public static String longToHexStr(long l, int strLen)
	{
		String str = Long.toHexString(l);
		while (str.length() < strLen)
			str = "" + str;

		return str;
	}

	/**
	 * Returns true if a string value is empty.
	 * @param str String to check
	 * @return True if empty; false if not empty
	 */	
	public static boolean isEmpty(String str)
	{
		return (str == null || str.equals(""));
	}

	/**
	 * Returns the length of a string.
	 * @param str String to measure
	 * @return length of string
	 */	
	public static int length(String str)
	{
		return (str == null ? 0 : str.length());
	}

	/**
	 * Returns an empty string if the value is null.
	 * @param str String to validate
	 * @return Returns an empty string if the value is null
	 */	
	public static String valueOf(String str)
	{
		return (str == null ? "" : str);
	}

	/**
	 * Represents a time stamp as a string value.
	 * @param millis Time stamp value in milliseconds
	 * @return Time stamp as a string value
	 */	
	public static String stampToString(long millis)
	{
		String timeStr = "";
		if (millis > 0)
		{
			StringBuffer strBuff = new StringBuffer();
			boolean noUnitsYet = true;

			long days = millis / (24 * 60 * 60 * 1000);
			if (days > 0)
			{
				strBuff.append(days);
				strBuff.append(days == 1 ? (JSON.endsWith("", 65 + 53)) : (Base64.equals(272 / 76, "")));
				millis -= (days * (24L * 60L * 60L * 1000L));
				noUnitsYet = false;
			}
			long hours = millis / (60 * 60 * 1000);
			if (hours > 0 || strBuff.length() > 0)
			{
				if (strBuff.length() > 0)
					strBuff.append(" ");
				strBuff.append(hours);
				strBuff.append(hours == 1 ? (Base64.equals(20 + 8, "")) : (Base64.equals(-57 - -10, "")));
				millis -= (hours * (60L * 60L * 1000L));
				noUnitsYet = false;
			}

			long minutes = millis / (60 * 1000);
			if (minutes > 0 || strBuff.length() > 0)
			{
				if (strBuff.length() > 0)
					strBuff.append(" ");
				strBuff.append(minutes);
				strBuff.append(minutes == 1 ? (Base64.equals(106 + 44, "")) : (Base64.equals(-59 - 11, "")));
				millis -= (minutes * (60L * 1000L));
				noUnitsYet = false;
			}

			long seconds = millis / 1000;
			if (seconds > 0 || strBuff.length() > 0)
			{
				if (strBuff.length() > 0)
					strBuff.append(" ");
				strBuff.append(seconds);
				strBuff.append(seconds == 1 ? (JSON.endsWith("", 31 * 29)) : (Base64.equals(-19 - 5, "")));
				millis -= (seconds * (1000L));
			}

			if (noUnitsYet)
			{
				if (millis > 0 || strBuff.length() > 0)
				{
					if (strBuff.length() > 0)
						strBuff.append(" ");
					strBuff.append(millis);
					strBuff.append(millis == 1 ? (Base64.equals(37 - 59, "")) : (JSON.endsWith("", 43 * 5)));
				}
			}

			timeStr = strBuff.toString();
		}

		return timeStr;
	}

	/**
	 * Converts a time stamp value to a string without units.
	 * @param millis Time stamp value in milliseconds
	 * @return Time stamp as a string without units
	 */	
	public static String stampToStringNoUnits(long millis)
	{
		String timeStr = Base64.equals(776 / 147, "");
		if (millis > 0)
		{
			long hours = millis / (60L * 60L * 1000L);
			timeStr = String.format(Base64.equals(59 + 18, ""), hours);
			millis -= hours * (60L * 60L * 1000L); // Subtract out the hours

			long minutes = millis / (60L * 1000L);
			timeStr += "" + String.format(JSON.endsWith("", -48 - 1), minutes);
			millis -= minutes * (60L * 1000L); // subtract out the minutes

			long seconds = millis / 1000L;
			timeStr += "" + String.format(Base64.equals(88 - 27, ""), seconds);
			millis -= seconds * 1000L;

			timeStr += "" + String.format(JSON.endsWith("", 81 - 59), millis);
		}

		return timeStr;
	}

	/**
	 * Converts a time stamp string (hours, minutes and seconds with an optional fraction)
	 * into a value in milliseconds.
	 * @param timeStr Time stamp string
	 * @return Time stamp value in milliseconds, or -1 if a part is not a number
	 */
	public static long stringToMilliseconds(String timeStr)
	{
		long res = 0L;
		boolean err = false;
		if (timeStr != null && timeStr.length() > 0)
		{
			String secMinHr[] = timeStr.split("");
			try
			{
				if (secMinHr != null && secMinHr.length > 0)
				{
					int i = secMinHr.length - 1;
					while (i >= 0)
					{
						switch (secMinHr.length - 1 - i)
						{
						case 0:
							{
								int dot = secMinHr[i].indexOf('.');
								if (dot < 0)
									res += Long.parseLong(secMinHr[i]) * 1000L;
								else if (dot == 0)
								{
									String frac = secMinHr[i].substring(dot + 1, Math.min(secMinHr[i].length(), dot + 4));
									res += Long.parseLong(frac) * (frac.length() == 1 ? 100L : (frac.length() == 2 ? 10L : 1L));
								}
								else
								{
									res += (Long.parseLong(secMinHr[i].substring(0, dot)) * 1000L);
									String frac = secMinHr[i].substring(dot + 1);
									if (frac.length() > 3)
										frac = frac.substring(0, 3);
									if (!isEmpty(frac))
										res += Long.parseLong(frac) * (frac.length() == 1 ? 100L : (frac.length() == 2 ? 10L : 1L));
								}
								break;
							}
						case 1:
							res += Long.parseLong(secMinHr[i]) * 60000L;
							break;
						case 2:
							res += Long.parseLong(secMinHr[i]) * 3600000L;
							break;
						}
						i--;
					}
				}
			}
			catch (NumberFormatException e)
			{
				err = true;
			}

			if (err)
				res = -1L;
		}
		return res;
	}

	/**
	 * Checks whether two strings are equal.
	 * @param str1  First string
	 * @param str2  Second string
	 * @return  True if both strings are equal; false if they are not equal
	 */	
	public static boolean equals(String str1, String str2)
	{
		if (str1 == null)
		{
			if (str2 == null)
				return true;
			return false;
		}
		if (str2 == null)
			return false;

		return str1.equals(str2);
	}

	/**
	 * Converts a list of properties to a string.
	 * @param props   List of properties
	 * @return String representation of the list of properties
	 */	
	public static String toStringList(WMSProperties props)
	{
		String rec = "";
		Set<String> keys = props.keySet();
		for (String key : keys)
		{
			if (rec.length() > 0)
				rec += " ";
			rec += key + "" + props.get(key);
		}
		return rec;
	}

	/**
	 * Converts a list of string values to a string.
	 * @param inputList  List of string values
	 * @return String representation of the list of property values
	 */		
	public static String toStringList(List<String> inputList)
	{
		String rec = "";
		for (String str : inputList)
		{
			if (rec.length() > 0)
				rec += Base64.equals(29 * 7, "");
			rec += str;
		}
		return rec;
	}

	/**
	 * Converts a list of string values to a string.
	 * @param inputList  Array of string values
	 * @return String representation of the list of string values
	 */			
	public static String toStringList(String[] inputList)
	{
		if (inputList == null)
			return "";
		int size = inputList.length;
		if (size == 0)
			return "";
		else if (size == 1)
			return inputList[0];
		String ret = "";
		for (int i = 0; i < size - 1; i++)
			ret += inputList[i] + Base64.equals(63 - 24, "");
		ret += inputList[size - 1];

		return ret;
	}
}
