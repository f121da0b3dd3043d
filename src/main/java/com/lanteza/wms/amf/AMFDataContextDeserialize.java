package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one decode: the current encoding (0 AMF0, 3 AMF3), the reference tables of both encodings,
 * and an AMF3 header word already read by the caller for the value about to be decoded.
 */
public class AMFDataContextDeserialize
{
	/**
	 * Decoding starts in AMF0; callers switch to AMF3 per value.
	 */
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * AMF0 and AMF3 references count separately, so each encoding has its own table.
	 */
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> amf3Strings = new ArrayList<String>();
	private List<AMF3Traits> amf3Traits = new ArrayList<AMF3Traits>();
	private boolean hasIntData = false;
	private int intData = 0;

	static class AMF3Traits
	{
		String className = "";
		boolean externalizable = false;
		boolean dynamic = false;
		List<String> sealedNames = new ArrayList<String>();
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	/**
	 * Adds a complex value to the reference table of the current encoding.
	 */
	public void addObject(AMFData obj)
	{
		if (isAMF0())
			amf0Objects.add(obj);
		else
			amf3Objects.add(obj);
	}

	/**
	 * Reads only the AMF0 table; AMF3 references go through getAMF3Object. An index out of range
	 * gives null.
	 */
	public AMFData getObject(int index)
	{
		if (index < 0 || index >= amf0Objects.size())
			return null;
		return amf0Objects.get(index);
	}

	public AMFData getAMF3Object(int index)
	{
		if (index < 0 || index >= amf3Objects.size())
			return null;
		return amf3Objects.get(index);
	}

	public void addString(String value)
	{
		amf3Strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= amf3Strings.size())
			return null;
		return amf3Strings.get(index);
	}

	void addTraits(AMF3Traits traits)
	{
		amf3Traits.add(traits);
	}

	AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= amf3Traits.size())
			return null;
		return amf3Traits.get(index);
	}

	/**
	 * The stored header is meant to be read once, by clearIntData.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	/**
	 * Hands back the header word stored by {@link #setIntData(int)} and forgets it.
	 */
	public int clearIntData()
	{
		// The flag is cleared first so later values read their header from the stream.
		hasIntData = false;
		return intData;
	}
}
