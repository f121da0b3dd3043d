package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A node of an atom (box) tree: its four character id, its data (leaf atoms) or its child
 * atoms (container atoms). getAtomLength() is its size in bytes when written.
 */
public interface IAtom
{
	void addAtom(IAtom atom);
	IAtom getAtom(String atomId);
	IAtom getAtom(String atomId, byte[] prefix);
	/**
	 * Header plus data plus children: the number of bytes AtomTreeToBytes writes for this atom.
	 */
	int getAtomLength();
	List<IAtom> getAtoms();
	byte[] getData();
	int getDataLen();
	String getId();
	void removeAtom(String atomId, byte[] prefix);
	void setData(byte[] data);
}
