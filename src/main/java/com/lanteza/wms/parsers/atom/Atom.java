package com.lanteza.wms.parsers.atom;

/**
 * An atom with an 8 byte header (size, id) followed by its data and its child atoms.
 */
public class Atom extends AtomBase
{
	/**
	 * 4 byte size followed by the 4 character id.
	 */
	public static final int HEADER_SIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	/**
	 * For example, 12 data bytes and one child of 20 bytes give 8 + 12 + 20 = 40.
	 */
	public int getAtomLength()
	{
		return HEADER_SIZE + getDataLen() + getChildrenAtomLength();
	}
}
