package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

/** A member of the /vhosts list: the vhost name and its URL. */
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
		super();
	}

	/**
	 * href is the full URL of the vhost, as built by VHostsConfig.loadObject.
	 */
	public VHostShortObject(String name, String href)
	{
		super(name, href);
	}
}
