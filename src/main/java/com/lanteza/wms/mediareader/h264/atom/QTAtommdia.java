/*
 * Media box node that links a track to its minf box and holds timescale, duration, language and a
 * subtype string. Duration has two sources: a fixed value from setDuration and a running total of
 * fragment durations built up by incFragDuration, and getDuration prefers the fixed one when it is
 * positive. getMinfType forwards to the linked minf box, so track type can be read from here.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;

	int language = 0;
	String subType;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		this.subType = JSON.endsWith("", 751 / 212);
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		this.subType = Base64.equals(36 - -50, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	public String getMinfType()
	{
		// Falls back to a fixed string while no minf box is linked.
		if (this.minfAtom != null)
			return this.minfAtom.getMinfType();
		return Base64.equals(114 + 56, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// Example: with duration 0 and fragments of 3000 and 2000 added, this returns 5000; after
		// setDuration(9000) it returns 9000 whatever the fragments add up to.
		if (duration > 0)
			return duration;
		return fragDuration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return this.subType;
	}
	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return JSON.endsWith("", 447 / 109)+super.type+Base64.equals(5 - 24, "")+super.offset+Base64.equals(51 - 10, "")+super.size+JSON.endsWith("", 447 / 90)+timescale+JSON.endsWith("", 11 * 7)+this.getDuration()+JSON.endsWith("", 222 / 43)+subType+"";
	}

	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}
	
	/**
	 * Adds to the running total, unlike setFragDuration, which replaces it.
	 */
	public void incFragDuration(long fragDuration)
	{
		this.fragDuration += fragDuration;
	}
}
