/*
 * Base type that only carries the session holder given at construction.
 */
package com.lanteza.wms.vhost;

public class VHostSessionIdleBase
{
	public VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
