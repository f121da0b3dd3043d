/*
 * Null splice command with no payload; toString prints only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{

	public SpliceNullCommand()
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_NULL;
		name = Base64.equals(818 / 126, "");
	}

	@Override
	public String toString()
	{
		return name;
	}
}
