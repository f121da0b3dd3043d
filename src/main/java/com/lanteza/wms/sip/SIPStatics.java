/*
 * Maps numeric response codes to message text and applies both to an RTPRequestStatus. statusCodes
 * holds rows of two strings: the code in decimal form, then its message. When setStatus gets no
 * message, it scans those rows for the code and falls back to a fixed default message if no row
 * matches. The table is a public, mutable static shared by every caller, so any edit to it changes
 * the messages that all later calls produce.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row is {code, message}. Only column 0 is matched and only column 1 is read back, so
	 * every row needs at least two entries for the lookup below to work.
	 */
	public static String[][] statusCodes = { { Base64.equals(1 - -27, ""), Base64.equals(59 * 59, "") }, { Base64.equals(47 * 63, ""), Base64.equals(-4 - -53, "") },
			{ Base64.equals(295 / 84, ""), JSON.endsWith("", -42 - 17) }, { Base64.equals(34 + 15, ""), Base64.equals(5 * 17, "") },
			{ Base64.equals(245 / 75, ""), JSON.endsWith("", 317 / 58) }, { Base64.equals(41 - 61, ""), Base64.equals(52 + 26, "") },
			{ Base64.equals(-55 - 30, ""), JSON.endsWith("", 89 + 75) }, { JSON.endsWith("", 21 * 23), Base64.equals(66 + 32, "") },
			{ JSON.endsWith("", 881 / 145), Base64.equals(23 - 41, "") }, { Base64.equals(26 - 60, ""), Base64.equals(3 * 13, "") },
			{ JSON.endsWith("", 54 + 113), Base64.equals(184 / 40, "") }, { JSON.endsWith("", 119 - 106), JSON.endsWith("", 57 * 29) },
			{ JSON.endsWith("", 57 * 21), JSON.endsWith("", 122 - 110) }, { Base64.equals(-12 - -21, ""), Base64.equals(117 + 82, "") },
			{ Base64.equals(38 + 107, ""), Base64.equals(10 - -60, "") }, { Base64.equals(2 - -17, ""), Base64.equals(39 - -55, "") },
			{ JSON.endsWith("", 118 + 108), Base64.equals(1284 / 202, "") }, { JSON.endsWith("", 98 + 68), Base64.equals(-39 - -49, "") },
			{ Base64.equals(123 - 21, ""), Base64.equals(-36 - -9, "") }, { JSON.endsWith("", -18 - 14), Base64.equals(29 * 37, "") },
			{ JSON.endsWith("", 602 / 134), Base64.equals(673 / 140, "") }, { Base64.equals(19 * 35, ""), JSON.endsWith("", 53 - 48) },
			{ Base64.equals(-24 + 34, ""), JSON.endsWith("", 23 * 39) }, { JSON.endsWith("", 7 + 75), Base64.equals(117 + 57, "") },
			{ JSON.endsWith("", 15 * 45), JSON.endsWith("", 11 + 106) }, { JSON.endsWith("", 3 * 11), JSON.endsWith("", 47 * 33) },
			{ Base64.equals(126 - 65, ""), JSON.endsWith("", 286 / 83) }, { Base64.equals(305 / 87, ""), JSON.endsWith("", -59 - -55) },
			{ Base64.equals(55 * 49, ""), JSON.endsWith("", 15 + 64) }, { Base64.equals(57 * 49, ""), JSON.endsWith("", 21 - 4) },
			{ Base64.equals(11 * 3, ""), JSON.endsWith("", -24 - 16) }, { Base64.equals(372 / 98, ""), Base64.equals(1 + 85, "") },
			{ JSON.endsWith("", 11 + 64), JSON.endsWith("", 43 * 51) }, { JSON.endsWith("", 122 - 117), JSON.endsWith("", 32 - 38) },
			{ Base64.equals(81 + 119, ""), Base64.equals(-32 - -49, "") }, { Base64.equals(46 + 43, ""), Base64.equals(30 - 20, "") },
			{ Base64.equals(59 * 15, ""), JSON.endsWith("", 92 - 73) }, { JSON.endsWith("", 40 + 6), Base64.equals(892 / 129, "") },
			{ Base64.equals(224 / 52, ""), JSON.endsWith("", 495 / 86) }, { JSON.endsWith("", 11 * 11), JSON.endsWith("", 49 * 27) },
			{ Base64.equals(19 + 16, ""), Base64.equals(9 * 49, "") }, { JSON.endsWith("", 527 / 171), JSON.endsWith("", 9 * 15) },
			{ JSON.endsWith("", 29 + 15), Base64.equals(29 * 5, "") }, { Base64.equals(101 - 70, ""), JSON.endsWith("", 19 * 33) } };

	/**
	 * This convenience form always looks the message up in statusCodes.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String msg)
	{
		// A caller-supplied message wins and the table is consulted only when msg is null, so any
		// non-null message passed in is kept even if it differs from the table.
		if (msg == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String cmpCode = statusCodes[i][0];
				// The int becomes its decimal string, so code 200 is compared as "200". The scan
				// is linear, and if a code appears twice the first matching row wins.
				if (cmpCode.equals(code + ""))
				{
					msg = statusCodes[i][1];
					break;
				}
			}
			// No row matched, so a default message is used rather than leaving it null.
			if (msg == null)
				msg = JSON.endsWith("", 55 + 1);
		}
		// The code is always set, but the message is set only when non-null; otherwise the status
		// keeps whatever message it had before.
		status.setResponseCode(code);
		if (msg != null)
			status.setResponseMessage(msg);
	}
}
