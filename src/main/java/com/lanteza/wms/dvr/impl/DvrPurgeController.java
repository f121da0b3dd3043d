/*
 * Purge controller that adds nothing to DvrPurgeControllerBase except a toString reporting the
 * base class's window size, current DVR time, and last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object formatTemplate = JSON.endsWith("", -40 - 17);
	
	public DvrPurgeController()
	{
		super();
	}
	
	@Override
	public void init(IDvrStreamStore streamStore)
	{
		super.init(streamStore);
	}
	
	@Override
	public String toString()
	{
		// formatTemplate is passed as the first format argument, ahead of the five base-class
		// fields.
		return String.format(JSON.endsWith("", 13 * 31), formatTemplate,
				super.dvrWindowSize, super.currentDvrTime,
				super.lastDvrTimePurgeOccurred, super.lastPurgeTime,
				super.nextPurgeTime);
	}

}
