package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one encode: the encoding in use (0 AMF0, 3 AMF3), the encoding the peer accepts (values that need AMF3 are
 * switched to it), and the AMF3 reference tables of strings and complex values already written.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private int targetEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * Keyed by identity, so only the same instance becomes a reference; equal but distinct values
	 * are each written in full.
	 */
	private Map<AMFData, Integer> objectRefs = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Strings are keyed by equality, so the same text written twice becomes a reference.
	 */
	private Map<String, Integer> stringRefs = new HashMap<String, Integer>();

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	/**
	 * The AMF3 reference index of a value already written, or -1 after entering it as written now.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = objectRefs.get(obj);
		if (index != null)
			return index.intValue();
		// Indices follow first-write order from 0, the order a reader builds its table in.
		objectRefs.put(obj, Integer.valueOf(objectRefs.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker): a reference if written before, else inline and entered in the table.
	 */
	public void writeString(DataOutputStream out, String value)
		throws IOException
	{
		// The empty string is never entered in the table and is written inline every time.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = stringRefs.get(value);
		if (index != null)
		{
			// Low bit 0 marks a reference, e.g. index 3 is written as 6.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		stringRefs.put(value, Integer.valueOf(stringRefs.size()));
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars: "é" is 2 bytes, so the header is 5.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x01);
		out.write(bytes);
	}
}
