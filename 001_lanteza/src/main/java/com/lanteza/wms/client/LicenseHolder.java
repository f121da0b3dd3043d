package com.lanteza.wms.client;

/**
 * Licence machinery: the licence slot of one licensed feature instance (a transcoder, a DVR recorder, a stream).
 * It is valid only after the licence counter accepted it, which needs a valid licence; without one it holds nothing.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Takes the slot for counting.
	 *
	 * @return false if it was taken before
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * @return {was taken, was taken as accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[]{grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
