package com.lanteza.wms.httpstreamer.model;

/**
 * The outcome of HTTPStreamerAdapterBase.markSessionValid: whether the session is (still) active and whether it has been validated.
 */
public class HTTPStreamerSessionValid
{
	/**
	 * Both flags start false, so an unset result reads as inactive and unvalidated.
	 */
	public boolean isActive = false;
	public boolean isValidated = false;
}
