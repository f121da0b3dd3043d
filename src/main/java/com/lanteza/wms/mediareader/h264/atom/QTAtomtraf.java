package com.lanteza.wms.mediareader.h264.atom;

/**
 * A track fragment (traf) atom; QTUtils.parseAtomtraf reads its tfhd, trun, sdtp and uuid
 * children into the fragment data of its moof and its container.
 */
public class QTAtomtraf extends QTAtom
{
	/**
	 * Wraps an atom already read from the file as a traf; nothing more is read here.
	 */
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
