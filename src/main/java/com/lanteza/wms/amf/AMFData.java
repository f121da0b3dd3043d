/*
 * Decodes and encodes AMF values and holds the type numbers shared by every value class. Decoding
 * reads one marker and dispatches to the AMF0 or AMF3 reader chosen by the context's current
 * encoding. An AMF0 0x11 marker switches that context to AMF3 for exactly one value. Complex
 * values are entered in the context's reference tables so that later reference markers can resolve
 * them. The serialize overloads each build a fresh context with the requested encoding and pass it
 * down the value tree. triggerAMF3Switch walks a value tree to tell whether any part of it can
 * only be carried in AMF3.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

/**
 * Base of every AMF value. The type numbers are the AMF0 type markers; values that only AMF3 can carry get numbers above 0x20.
 * Decoding reads one marker and the value behind it in the context's current encoding (AMF0, or AMF3 after an 0x11 marker).
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_MOVIECLIP = 0x04;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_REFERENCE = 0x07;
	public static final int DATA_TYPE_MIXED_ARRAY = 0x08;
	public static final int DATA_TYPE_OBJECT_END = 0x09;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	public static final int DATA_TYPE_LONG_STRING = 0x0C;
	public static final int DATA_TYPE_UNSUPPORTED = 0x0D;
	public static final int DATA_TYPE_RECORDSET = 0x0E;
	public static final int DATA_TYPE_XML = 0x0F;
	public static final int DATA_TYPE_CUSTOM_CLASS = 0x10;
	public static final int DATA_TYPE_AMF3_OBJECT = 0x11;
	/**
	 * These two sit above the AMF0 marker range 0x00–0x11, so they match no AMF0 marker when
	 * getType is compared against one.
	 */
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 0x21;
	public static final int DATA_TYPE_AMF3_XML = 0x22;
	/**
	 * AMFDataArray.getType(int) returns this for an index outside the array.
	 */
	public static final int DATA_TYPE_UNKNOWN = -1;

	public static final int OBJECT_ENCODING_AMF0 = 0;
	public static final int OBJECT_ENCODING_AMF3 = 3;

	// AMF3 markers
	static final int AMF3_UNDEFINED = 0x00;
	static final int AMF3_NULL = 0x01;
	static final int AMF3_FALSE = 0x02;
	static final int AMF3_TRUE = 0x03;
	static final int AMF3_INTEGER = 0x04;
	static final int AMF3_DOUBLE = 0x05;
	static final int AMF3_STRING = 0x06;
	static final int AMF3_XMLDOC = 0x07;
	static final int AMF3_DATE = 0x08;
	static final int AMF3_ARRAY = 0x09;
	static final int AMF3_OBJECT = 0x0A;
	static final int AMF3_XML = 0x0B;
	static final int AMF3_BYTEARRAY = 0x0C;

	/**
	 * Subclass constructors overwrite this with the type they actually hold.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * The current and target encodings start out equal.
	 */
	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		AMFDataContextSerialize cntx = new AMFDataContextSerialize();
		cntx.setObjectEncoding(objectEncoding);
		cntx.setTargetEncoding(objectEncoding);
		return cntx;
	}

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	/**
	 * A fresh context is used, so references inside this buffer cannot point at values decoded by
	 * an earlier call.
	 */
	public void deserialize(ByteBuffer bufferWrapper)
	{
		deserialize(bufferWrapper, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize cntx);

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(OBJECT_ENCODING_AMF0));
	}

	/**
	 * initialType is an object encoding (0 or 3), not a type marker.
	 */
	public void serialize(DataOutputStream out, int initialType)
	{
		serialize(out, createContextSerialize(initialType));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(OBJECT_ENCODING_AMF0));
	}

	public byte[] serialize(int initialType)
	{
		return serialize(createContextSerialize(initialType));
	}

	public byte[] serialize(AMFDataContextSerialize cntx)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		serialize(out, cntx);
		return bos.toByteArray();
	}

	/**
	 * True when the value can only be written as AMF3 (byte arrays, AMF3 XML), or holds such a value.
	 */
	public static boolean triggerAMF3Switch(AMFData item)
	{
		// The check is recursive through object members and array elements, so an object that
		// holds an array that holds a byte array returns true.
		if (item == null)
			return false;
		switch (item.getType())
		{
		case DATA_TYPE_AMF3_BYTEARRAY:
		case DATA_TYPE_AMF3_XML:
			return true;
		}
		if (item instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)item;
			for (Iterator<String> i = obj.order.iterator(); i.hasNext();)
			{
				if (triggerAMF3Switch(obj.members.get(i.next())))
					return true;
			}
		}
		else if (item instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)item;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads one value (marker and body) in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		// An exhausted buffer yields null instead of an exception, and AMFDataArray.add turns that
		// null into a null item.
		if (!bufferWrapper.hasRemaining())
			return null;
		if (cntx.isAMF0())
			return deserializeAMF0(bufferWrapper, cntx);
		return deserializeAMF3(bufferWrapper, cntx);
	}

	private static AMFData deserializeAMF0(ByteBuffer buf, AMFDataContextDeserialize cntx)
	{
		int marker = buf.get() & 0xff;
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(buf.getDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(buf.get() != 0);
		case DATA_TYPE_STRING:
		{
			// String lengths are unsigned 16-bit, so a short string can carry up to 65535 UTF-8
			// bytes.
			int len = buf.getShort() & 0xffff;
			return new AMFDataItem(readUTF8(buf, len));
		}
		case DATA_TYPE_LONG_STRING:
		{
			int len = buf.getInt();
			return new AMFDataItem(readUTF8(buf, len));
		}
		case DATA_TYPE_XML:
		{
			int len = buf.getInt();
			AMFDataItem item = new AMFDataItem(readUTF8(buf, len));
			// The text is kept as a string, but the type is XML so that writing it back uses the
			// XML marker and not the string marker.
			item.type = DATA_TYPE_XML;
			return item;
		}
		case DATA_TYPE_OBJECT:
		{
			AMFDataObj obj = new AMFDataObj();
			obj.deserialize(buf, cntx);
			return obj;
		}
		case DATA_TYPE_CUSTOM_CLASS:
		{
			// For a typed object, the class name comes before the member list.
			int len = buf.getShort() & 0xffff;
			AMFDataObj obj = new AMFDataObj();
			obj.setClassName(readUTF8(buf, len));
			obj.deserialize(buf, cntx);
			return obj;
		}
		case DATA_TYPE_MIXED_ARRAY:
			return new AMFDataMixedArray(buf, cntx);
		case DATA_TYPE_ARRAY:
		{
			AMFDataArray array = new AMFDataArray();
			array.deserialize(buf, cntx);
			return array;
		}
		case DATA_TYPE_DATE:
		{
			double ms = buf.getDouble();
			buf.getShort(); // time zone, unused by the format's readers
			// Any fraction of a millisecond is dropped by the cast.
			return new AMFDataItem(new Date((long)ms));
		}
		case DATA_TYPE_REFERENCE:
		{
			// The index points into the AMF0 table, which is filled by addObject calls made while
			// decoding in AMF0. An index that is not in the table gives a null item instead of
			// failing.
			int index = buf.getShort() & 0xffff;
			AMFData ref = cntx.getObject(index);
			return ref == null ? new AMFDataItem() : ref;
		}
		case DATA_TYPE_NULL:
			return new AMFDataItem();
		case DATA_TYPE_UNDEFINED:
		case DATA_TYPE_UNSUPPORTED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case DATA_TYPE_AMF3_OBJECT:
		{
			// Only the next value is read as AMF3. The finally block restores the previous
			// encoding even if that read throws, so the values that follow are read with AMF0
			// markers again. The AMF3 tables stay in the context across switches, so a later
			// switched value can reference an earlier one.
			int prev = cntx.getObjectEncoding();
			cntx.setObjectEncoding(OBJECT_ENCODING_AMF3);
			try
			{
				return deserializeAMF3(buf, cntx);
			}
			finally
			{
				cntx.setObjectEncoding(prev);
			}
		}
		default:
			throw new IllegalArgumentException("unsupported AMF0 type marker: " + marker);
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer buf, AMFDataContextDeserialize cntx)
	{
		int marker = buf.get() & 0xff;
		switch (marker)
		{
		case AMF3_UNDEFINED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case AMF3_NULL:
			return new AMFDataItem();
		case AMF3_FALSE:
			return new AMFDataItem(false);
		case AMF3_TRUE:
			return new AMFDataItem(true);
		case AMF3_INTEGER:
		{
			int value = AMF3Utils.deserializeInt(buf);
			// U29 integers are 29-bit two's complement
			if ((value & 0x10000000) != 0)
				value |= 0xe0000000;
			// For example, a U29 of 0x1FFFFFFF has bit 28 set and becomes -1. Every integer is
			// stored as a double, like AMF0 numbers.
			return new AMFDataItem((double)value);
		}
		case AMF3_DOUBLE:
			return new AMFDataItem(buf.getDouble());
		case AMF3_STRING:
			return new AMFDataItem(AMF3Utils.deserializeString(buf, cntx));
		case AMF3_XMLDOC:
		case AMF3_XML:
		{
			// In this header, low bit 0 means header>>1 is an index into the AMF3 object table,
			// and low bit 1 means header>>1 is the inline byte length. For example, 0x0B is inline
			// with 5 bytes.
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				AMFData ref = cntx.getAMF3Object(header >> 1);
				return ref == null ? new AMFDataItem() : ref;
			}
			AMFDataItem item = new AMFDataItem(readUTF8(buf, header >> 1));
			// XMLDOC maps back to the AMF0 XML type, so it can be written as AMF0 again. The other
			// XML form maps to the AMF3-only type.
			item.type = marker == AMF3_XML ? DATA_TYPE_AMF3_XML : DATA_TYPE_XML;
			cntx.addObject(item);
			return item;
		}
		case AMF3_DATE:
		{
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				AMFData ref = cntx.getAMF3Object(header >> 1);
				return ref == null ? new AMFDataItem() : ref;
			}
			// For an inline date, the rest of the header is unused and 8 bytes of milliseconds
			// follow.
			AMFDataItem item = new AMFDataItem(new Date((long)buf.getDouble()));
			cntx.addObject(item);
			return item;
		}
		case AMF3_ARRAY:
		{
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				AMFData ref = cntx.getAMF3Object(header >> 1);
				return ref == null ? new AMFDataItem() : ref;
			}
			// an empty string (0x01) right away means a dense array only; else it has named members
			if (buf.hasRemaining() && (buf.get(buf.position()) & 0xff) == 0x01)
			{
				// This consumes the empty name that ends the associative part. The dense count is
				// header>>1, so a header of 0x07 gives 3 elements.
				buf.get();
				AMFDataArray array = new AMFDataArray();
				// The array is entered before its elements so that element references keep the
				// same order as the writer, which registers a value before writing its children.
				cntx.addObject(array);
				int count = header >> 1;
				for (int i = 0; i < count; i++)
				{
					AMFData value = deserializeInnerObject(buf, cntx);
					array.add(value == null ? new AMFDataItem() : value);
				}
				return array;
			}
			// The U29 header has already been consumed, so it is stashed in the context for the
			// mixed-array reader. The peeked byte stays unread, because it begins the first member
			// name.
			cntx.setIntData(header);
			return new AMFDataMixedArray(buf, cntx);
		}
		case AMF3_OBJECT:
		{
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				AMFData ref = cntx.getAMF3Object(header >> 1);
				return ref == null ? new AMFDataItem() : ref;
			}
			// The header has already been consumed here, so it is handed to the object's own
			// deserialize through the context.
			cntx.setIntData(header);
			AMFDataObj obj = new AMFDataObj();
			obj.deserialize(buf, cntx);
			return obj;
		}
		case AMF3_BYTEARRAY:
		{
			int header = AMF3Utils.deserializeInt(buf);
			if ((header & 0x01) == 0)
			{
				AMFData ref = cntx.getAMF3Object(header >> 1);
				return ref == null ? new AMFDataItem() : ref;
			}
			// header>>1 is the byte count, so a header of 0x07 reads 3 bytes.
			byte[] data = new byte[header >> 1];
			buf.get(data);
			AMFDataByteArray array = new AMFDataByteArray(data);
			cntx.addObject(array);
			return array;
		}
		default:
			throw new IllegalArgumentException("unsupported AMF3 type marker: " + marker);
		}
	}

	static String readUTF8(ByteBuffer buf, int len)
	{
		// A length of zero or less reads nothing and returns the empty string.
		if (len <= 0)
			return "";
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes an AMF0 string (short or long form, by its UTF-8 length) with its marker.
	 */
	static void writeAMF0String(DataOutputStream out, String value)
		throws java.io.IOException
	{
		// The choice of form depends on the UTF-8 byte count, not the char count. For example,
		// 40000 'é' characters encode to 80000 bytes, which is above 0xffff and takes the long
		// form.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xffff)
		{
			out.write(DATA_TYPE_LONG_STRING);
			out.writeInt(bytes.length);
		}
		else
		{
			out.write(DATA_TYPE_STRING);
			out.writeShort(bytes.length);
		}
		out.write(bytes);
	}

	/**
	 * Writes an AMF0 property name (u16 length and UTF-8 bytes, no marker).
	 */
	static void writeAMF0Key(DataOutputStream out, String key)
		throws java.io.IOException
	{
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	@Override
	public String toString()
	{
		// Subclasses that override getValue change what this prints.
		Object value = getValue();
		return value == null ? "null" : value.toString();
	}
}
