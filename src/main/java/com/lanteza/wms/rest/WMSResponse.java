package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/** The answer of a REST write or action: whether it succeeded and a message. */
@XStreamAlias("Response")
public class WMSResponse
{
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message;

	/**
	 * success starts false, so any path that never sets it reports failure.
	 */
	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
