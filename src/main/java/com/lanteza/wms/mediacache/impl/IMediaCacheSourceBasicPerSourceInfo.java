/*
 * Per-source info entry, identified only by a name that can be changed.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	String getName();
	void setName(String name);
}
