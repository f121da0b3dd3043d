package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

// vhost settings of the mediacaster socket connections: I/O processor count and socket options
public class MediaCasterSettings
{
	/**
	 * Defaults to the CPU count, and never less than one.
	 */
	private int mediaCasterProcessorCount = Math.max(1, Runtime.getRuntime().availableProcessors());
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int workerCount)
	{
		// Zero or negative counts are ignored and the previous value is kept.
		if (workerCount > 0)
			this.mediaCasterProcessorCount = workerCount;
	}
}
