package com.lanteza.wms.mediareader.h264.atom;

/**
 * An edit (edts) atom; QTUtils.parseAtomedts adds its elst entries to the track.
 */
public class QTAtomedts extends QTAtom
{
	/**
	 * Built from the atom already read; this class adds no fields.
	 */
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
