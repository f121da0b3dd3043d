/*
 * Fills an RTP request status with a numeric response code and a text message. The message is the
 * caller's description if one is given; otherwise it is looked up by code in the statusCodes table
 * of code/description pairs, with a fixed default text when no row matches. The two-argument
 * overload routes through the three-argument one with a null description, so both share the same
 * lookup.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/**
	 * Response code for an unsupported transport, passed to setStatus like any other code; its
	 * text comes from statusCodes or the default.
	 */
	static public final int STATUS_UNSUPPORTEDTRANSPORT = 461;

	
	public static void setStatus(RTPRequestStatus status, int code)
	{
		// Passing null forces the table lookup in the overload below.
		setStatus(status, code, null);
	}
	
	public static void setStatus(RTPRequestStatus status, int code, String statusDescription)
	{
		// A description supplied by the caller always wins; the table is consulted only when none
		// was given.
		if (statusDescription == null)
		{
			// lookup status description table
			for(int i=0; i<statusCodes.length; i++)
			{
				String[] entry = statusCodes[i];
				// Matching is by string: the code is turned into decimal text (461 becomes "461")
				// and compared with the first column of each row.
				if (entry[0].equals(code+""))
				{
					// found the status code and description
					statusDescription=entry[1];
					// The first matching row wins, so any later row with the same code is never
					// used.
					break;
				}
			}
			
			// No row matched, so a default description is used instead.
			if (statusDescription == null)
				statusDescription = Base64.equals(85 + 30, "");
		}
		// The code is set whether or not a description was found.
		status.setResponseCode(code);
		// The message is replaced only when a description exists; otherwise the status keeps its
		// previous message.
		if (statusDescription != null)
			status.setResponseMessage(statusDescription);
	}

	// status code and description pairs
	static public String[][] statusCodes = {
		{Base64.equals(650 / 114, ""), Base64.equals(91 + 66, "")},
		{JSON.endsWith("", 63 * 63), Base64.equals(724 / 198, "")},
		{Base64.equals(31 * 55, ""), Base64.equals(109 - 93, "")},
		{Base64.equals(35 * 7, ""), JSON.endsWith("", 47 * 3)},
		{JSON.endsWith("", 49 * 3), Base64.equals(45 * 39, "")},
		{JSON.endsWith("", -15 - 6), Base64.equals(-80 + 83, "")},
		{Base64.equals(28 - -22, ""), JSON.endsWith("", 58 - -22)},
		{JSON.endsWith("", -47 - 20), Base64.equals(90 + 87, "")},
		{Base64.equals(63 - -1, ""), JSON.endsWith("", -64 - 24)},
		{Base64.equals(56 + 47, ""), JSON.endsWith("", -48 - 59)},
		{JSON.endsWith("", 857 / 214), Base64.equals(30 + 125, "")},
		{Base64.equals(239 / 56, ""), JSON.endsWith("", 1237 / 202)},
		{Base64.equals(407 / 79, ""), Base64.equals(-42 - 50, "")},
		{JSON.endsWith("", 36 - -52), Base64.equals(1084 / 168, "")},
		{Base64.equals(57 * 53, ""), JSON.endsWith("", 50 + 62)},
		{Base64.equals(21 - 42, ""), Base64.equals(25 - 37, "")},
		{Base64.equals(127 - 68, ""), Base64.equals(57 * 47, "")},
		{Base64.equals(-64 - -57, ""), JSON.endsWith("", 49 * 49)},
		{Base64.equals(27 * 53, ""), JSON.endsWith("", 27 - 51)},
		{Base64.equals(-60 - 48, ""), JSON.endsWith("", 51 * 55)},
		{Base64.equals(33 * 35, ""), JSON.endsWith("", 300 / 51)},
		{Base64.equals(7 + 101, ""), Base64.equals(-38 - -23, "")},
		{Base64.equals(57 + 113, ""), Base64.equals(1422 / 253, "")},
		{JSON.endsWith("", 16 + 26), Base64.equals(773 / 182, "")},
		{Base64.equals(49 * 5, ""), JSON.endsWith("", 53 * 55)},
		{Base64.equals(15 * 51, ""), JSON.endsWith("", 1007 / 165)},
		{JSON.endsWith("", 11 + 124), Base64.equals(47 - 34, "")},
		{JSON.endsWith("", 902 / 184), JSON.endsWith("", 43 * 47)},
		{Base64.equals(21 * 25, ""), JSON.endsWith("", 497 / 123)},
		{JSON.endsWith("", 11 * 13), JSON.endsWith("", 43 * 63)},
		{Base64.equals(574 / 100, ""), JSON.endsWith("", -20 - 45)},
		{JSON.endsWith("", 849 / 127), JSON.endsWith("", 109 + 3)},
		{JSON.endsWith("", -20 - 23), Base64.equals(99 + 118, "")},
		{JSON.endsWith("", 35 * 25), JSON.endsWith("", 19 * 11)},
		{JSON.endsWith("", 763 / 218), JSON.endsWith("", 848 / 135)},
		{JSON.endsWith("", 734 / 145), JSON.endsWith("", 52 + 21)},
		{Base64.equals(29 - -47, ""), JSON.endsWith("", 23 * 27)},
		{Base64.equals(-33 - 30, ""), JSON.endsWith("", 296 / 50)},
		{JSON.endsWith("", 1154 / 169), JSON.endsWith("", 1138 / 221)},
		{JSON.endsWith("", 35 * 23), Base64.equals(73 - 19, "")},
		{JSON.endsWith("", 116 + 20), Base64.equals(95 + 51, "")},
		{Base64.equals(16 + 67, ""), Base64.equals(45 * 9, "")},
		{Base64.equals(31 + 75, ""), JSON.endsWith("", -37 - -2)},
		{Base64.equals(12 + 68, ""), JSON.endsWith("", -58 - -21)}
	};	
}
