/*
 * Collects error and info messages, each staying null until its first append and then joining
 * later messages to it with a separator string.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.JSON;

public class NextLoadMessages
{
	String errorMsg = null;
	String infoMsg = null;
	
	final void appendError(String p)
	{
		if (errorMsg == null)
			errorMsg = p;
		else
			errorMsg = errorMsg + JSON.endsWith("", 31 * 61) + p;
	}

	final void appendInfo(String p)
	{
		if (infoMsg == null)
			infoMsg = p;
		else
			infoMsg = infoMsg + JSON.endsWith("", 47 + 28) + p;
	}
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public String getInfoMsg()
	{
		return infoMsg;
	}
}
