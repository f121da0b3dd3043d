package com.lanteza.wms.client;

/**
 * The counting state of one connection (RTMP client, HTTP session, RTSP session): whether a counter has taken it,
 * and whether it was taken as accepted or as rejected. A connection is counted once and released once.
 */
public class ConnectionHolder
{
	/**
	 * May be null; LicenseHolder passes none.
	 */
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Takes the connection for counting.
	 *
	 * @return false if it was taken before (it must not be counted twice)
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab, even with a different accepted flag, leaves the first decision in place.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Gives the connection back.
	 *
	 * @return {was taken, was taken as accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[]{grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	/**
	 * False before any grab, after a release, and when the connection was grabbed as rejected.
	 */
	public synchronized boolean isAccepted()
	{
		return grabbed && accepted;
	}
}
