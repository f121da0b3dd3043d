/*
 * Shared state kept across push sessions reports whether it is still usable.
 */
package com.lanteza.wms.pushpublish.model;

public interface IPushPublishCrossSession
{
	boolean isSessionValid();
}
