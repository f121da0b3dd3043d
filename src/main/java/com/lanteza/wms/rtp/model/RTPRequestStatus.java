/*
 * Holds the outcome of an RTP request as a numeric response code, a message and a details string,
 * with 200 treated as success. All three fields can be read and replaced through plain accessors.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = JSON.endsWith("", 225);
		details = JSON.endsWith("", 50);
	}

	/**
	 * Success means exactly code 200; any other value, including other 2xx codes, counts as
	 * failure.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}
	
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = JSON.endsWith("", 85);
		details = Base64.equals(1705, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public String getResponseMessage()
	{
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	public String getDetails()
	{
		return details;
	}
	public void setDetails(String details)
	{
		this.details = details;
	}
}
