/*
 * Holds one scalar AMF value and its type number, and converts between them. The numeric, boolean
 * and date getters all go through a single coercion helper. Writing dispatches on the context's
 * encoding. In AMF0, a byte array or AMF3 XML is wrapped in a one-value switch to AMF3. In AMF3,
 * small integral numbers become U29 integers, and strings and complex scalars use the context's
 * reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A scalar AMF value: number (held as Double), boolean, string, date, XML, null or undefined.
 * A byte[] value is an AMF3 byte array.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * The value is null for null and undefined. Numbers are always held as Double.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_AMF3_BYTEARRAY;
			this.value = value;
		}
	}

	public AMFDataItem(ByteBuffer bufferWrapper)
	{
		// This decodes with a fresh context and takes both type and value from whatever value is
		// read.
		deserialize(bufferWrapper);
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	private double numberValue()
	{
		// Booleans coerce to 1 or 0, and dates to epoch milliseconds. Strings are trimmed and
		// parsed, and anything unparsable, null or a byte[] gives 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public double doubleValue()
	{
		return numberValue();
	}

	public float floatValue()
	{
		return (float)numberValue();
	}

	public long longValue()
	{
		return (long)numberValue();
	}

	public int intValue()
	{
		// Java's double-to-int cast truncates toward zero and saturates, so "3.9" gives 3 and 1e12
		// gives Integer.MAX_VALUE. NaN gives 0.
		return (int)numberValue();
	}

	public short shortValue()
	{
		return (short)numberValue();
	}

	public byte byteValue()
	{
		return (byte)numberValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		if (value == null)
			return false;
		// Any nonzero number or date counts as true.
		return numberValue() != 0;
	}

	public Date dateValue()
	{
		if (value instanceof Date)
			return (Date)value;
		return null;
	}

	@Override
	public void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		AMFData data = deserializeInnerObject(bufferWrapper, cntx);
		// Objects, arrays and an exhausted buffer all fall through to null.
		if (data instanceof AMFDataItem)
		{
			this.type = data.getType();
			this.value = ((AMFDataItem)data).value;
		}
		else if (data instanceof AMFDataByteArray)
		{
			this.type = DATA_TYPE_AMF3_BYTEARRAY;
			this.value = ((AMFDataByteArray)data).getValue();
		}
		else
		{
			this.type = DATA_TYPE_NULL;
			this.value = null;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
	{
		try
		{
			if (cntx.isAMF0())
				serializeAMF0(out, cntx);
			else
				serializeAMF3(out, cntx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize", e);
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize cntx)
		throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.write(DATA_TYPE_NUMBER);
			out.writeDouble(numberValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(DATA_TYPE_BOOLEAN);
			out.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			writeAMF0String(out, (String)value);
			break;
		case DATA_TYPE_XML:
		{
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			out.write(DATA_TYPE_XML);
			out.writeInt(bytes.length);
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			out.write(DATA_TYPE_DATE);
			out.writeDouble(((Date)value).getTime());
			// The time-zone field is always written as 0.
			out.writeShort(0);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(DATA_TYPE_UNDEFINED);
			break;
		case DATA_TYPE_AMF3_BYTEARRAY:
		case DATA_TYPE_AMF3_XML:
		{
			// no AMF0 form: switch to AMF3 for this value
			out.write(DATA_TYPE_AMF3_OBJECT);
			int prev = cntx.getObjectEncoding();
			cntx.setObjectEncoding(OBJECT_ENCODING_AMF3);
			try
			{
				serializeAMF3(out, cntx);
			}
			finally
			{
				cntx.setObjectEncoding(prev);
			}
			break;
		}
		default:
			// Both null and any type that has no case here are written as null.
			out.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize cntx)
		throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double d = numberValue();
			int i = (int)d;
			// Only integral values in the signed 29-bit range fit a U29. For example, 5.0 becomes
			// an integer, while 268435456.0 (one past 0x0fffffff) and 2.5 become doubles. -0.0
			// also goes out as a double, because 1/d is -Infinity and that keeps the sign. NaN
			// fails i == d.
			if (i == d && i >= -0x10000000 && i <= 0x0fffffff && !(d == 0 && 1 / d < 0))
			{
				out.write(AMF3_INTEGER);
				// Masking keeps the 29-bit two's-complement form, so -1 is written as 0x1FFFFFFF,
				// which takes four bytes.
				AMF3Utils.serializeInt(out, i & 0x1fffffff);
			}
			else
			{
				out.write(AMF3_DOUBLE);
				out.writeDouble(d);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			out.write(booleanValue() ? AMF3_TRUE : AMF3_FALSE);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			out.write(AMF3_STRING);
			// A repeated non-empty string in the same context is written as a table index. An
			// empty string is always written inline.
			cntx.writeString(out, (String)value);
			break;
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
		{
			out.write(type == DATA_TYPE_XML ? AMF3_XMLDOC : AMF3_XML);
			// References are matched by instance, not by equal text, so only the same item written
			// twice becomes a reference.
			int ref = cntx.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x01);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_DATE:
		{
			out.write(AMF3_DATE);
			int ref = cntx.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				// The header 0x01 marks an inline date and carries no other information.
				AMF3Utils.serializeInt(out, 0x01);
				out.writeDouble(((Date)value).getTime());
			}
			break;
		}
		case DATA_TYPE_AMF3_BYTEARRAY:
		{
			out.write(AMF3_BYTEARRAY);
			int ref = cntx.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				byte[] bytes = (byte[])value;
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x01);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_UNDEFINED:
			out.write(AMF3_UNDEFINED);
			break;
		default:
			out.write(AMF3_NULL);
			break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// Integral values below 1e15 print without ".0", so 3.0 prints "3" and 1e16 prints
			// "1.0E16". NaN fails the rint test and prints "NaN".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
			return Double.toString(d);
		}
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}
