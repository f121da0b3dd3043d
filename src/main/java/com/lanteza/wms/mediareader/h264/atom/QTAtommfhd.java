package com.lanteza.wms.mediareader.h264.atom;

/**
 * A movie fragment header (mfhd) atom.
 */
public class QTAtommfhd extends QTAtom
{
	/**
	 * Built from the atom already read; this class adds no fields.
	 */
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
