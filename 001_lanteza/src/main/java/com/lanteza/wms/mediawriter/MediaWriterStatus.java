package com.lanteza.wms.mediawriter;

public class MediaWriterStatus
{
	private boolean success;

	public Throwable getException()
	{
		return null;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setException(Exception e)
	{
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}
}
