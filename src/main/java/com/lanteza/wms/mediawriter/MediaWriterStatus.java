package com.lanteza.wms.mediawriter;

/**
 * The outcome of a write: success, or the exception that stopped it.
 */
public class MediaWriterStatus
{
	private boolean success = true;
	private Throwable exception = null;

	public Throwable getException()
	{
		return exception;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setException(Throwable exception)
	{
		this.exception = exception;
		// A non-null exception marks failure; null clears the exception but leaves success as it
		// was.
		if (exception != null)
			this.success = false;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}
}
