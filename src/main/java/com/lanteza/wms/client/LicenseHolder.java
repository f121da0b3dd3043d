package com.lanteza.wms.client;

/**
 * Licence machinery: the licence slot of one licensed feature instance (a transcoder, a DVR recorder, a stream),
 * counted once and released once like a connection. It is valid only after the licence counter accepted it,
 * which needs a valid licence; without one it holds nothing.
 */
public class LicenseHolder extends ConnectionHolder
{
	public LicenseHolder()
	{
		// No client: the slot belongs to a feature instance, not to a connection.
		super(null);
	}

	/**
	 * Valid exactly while grabbed as accepted; a release makes it invalid again.
	 */
	public boolean isValid()
	{
		return isAccepted();
	}
}
