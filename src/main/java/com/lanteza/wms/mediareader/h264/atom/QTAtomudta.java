package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user data (udta) atom: the hint info items, the payload type of a hint track and the name.
 */
public class QTAtomudta extends QTAtom
{
	/**
	 * LinkedHashMap keeps hinf items in the order added; a repeated type replaces the earlier
	 * value.
	 */
	private final Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();
	private String name = null;
	private String paytStr = null;
	/**
	 * -1 until setPaytType is called.
	 */
	private int paytType = -1;

	public QTAtomudta(QTAtom udtaAtom)
	{
		super(udtaAtom);
	}

	public void addHinfData(String type, byte[] value)
	{
		hinfData.put(type, value);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}
}
