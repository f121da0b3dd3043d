package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

/**
 * Root holder for parsed atoms that has no data and reports its length as the sum of its
 * children's lengths.
 */
public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(JSON.endsWith("", -48 - -19));
	}

	public byte[] getData()
	{
		return null;
	}	
	
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
