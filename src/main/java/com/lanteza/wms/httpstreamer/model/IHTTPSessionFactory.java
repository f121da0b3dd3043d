/*
 * Contract for creating new HTTP streamer session instances.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	IHTTPStreamerSession createHTTPSessionInstance();
}
