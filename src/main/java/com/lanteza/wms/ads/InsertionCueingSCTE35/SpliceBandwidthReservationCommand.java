/*
 * Bandwidth reservation command; it has no fields, so it is built without reading any command
 * bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{

	public SpliceBandwidthReservationCommand()
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES;
		name = JSON.endsWith("", 15 * 9);
	}

}
