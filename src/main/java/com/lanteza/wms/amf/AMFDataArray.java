/*
 * Holds a dense list of AMF values with typed getters that fall back to defaults. The same class
 * decodes and encodes both the AMF0 strict array and the AMF3 array with no named members.
 * Decoding registers the array in the context before reading its elements, and AMF3 encoding asks
 * the context whether this instance was already written so it can emit a reference. Read and write
 * failures are logged, not thrown.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A strict (dense) AMF array.
 */
public class AMFDataArray extends AMFData
{
	/**
	 * No entry is ever null, because every add and set replaces null with a null item.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer bufferWrapper)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(bufferWrapper);
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * An index outside the list gives null instead of throwing, and the typed getters below then
	 * fall back to their defaults.
	 */
	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public void add(AMFData data)
	{
		items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData data)
	{
		items.add(index, data == null ? new AMFDataItem() : data);
	}

	public void set(int index, AMFData data)
	{
		items.set(index, data == null ? new AMFDataItem() : data);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public void clear()
	{
		items.clear();
	}

	public int getType(int index)
	{
		AMFData data = get(index);
		return data == null ? DATA_TYPE_UNKNOWN : data.getType();
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		// Null and undefined items read as Java null. Other items use toString, so a number such
		// as 3.0 reads as "3".
		if (data == null || (data instanceof AMFDataItem && ((AMFDataItem)data).isNull()))
			return null;
		return data.toString();
	}

	public int getInt(int index)
	{
		AMFData data = get(index);
		// Objects, arrays and missing entries all give 0.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	@Override
	public void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		try
		{
			// The list is cleared so the instance can be reused. Registering before the elements
			// keeps reference indexes in step with the writer.
			items.clear();
			cntx.addObject(this);
			if (cntx.isAMF0())
			{
				// The AMF0 count is a 32-bit integer, and the loop also stops when the buffer runs
				// out.
				int count = bufferWrapper.getInt();
				for (int i = 0; i < count && bufferWrapper.hasRemaining(); i++)
					add(deserializeInnerObject(bufferWrapper, cntx));
			}
			else
			{
				// When deserializeAMF3 has already read the marker and header, it left the header
				// in the context. A direct call reads the header here instead.
				int header = cntx.isIntData() ? cntx.clearIntData() : AMF3Utils.deserializeInt(bufferWrapper);
				int count = header >> 1;
				// named members of an AMF3 array have no place in a dense array: read past them
				while (bufferWrapper.hasRemaining())
				{
					// Named pairs are read and discarded until the empty name is reached. Reading
					// them still fills the string and object tables, which keeps later references
					// aligned.
					String name = AMF3Utils.deserializeString(bufferWrapper, cntx);
					if (name.length() == 0)
						break;
					deserializeInnerObject(bufferWrapper, cntx);
				}
				for (int i = 0; i < count && bufferWrapper.hasRemaining(); i++)
					add(deserializeInnerObject(bufferWrapper, cntx));
			}
		}
		catch (Exception e)
		{
			// On failure, the elements read so far are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize", e);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
	{
		try
		{
			if (cntx.isAMF0())
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
				for (AMFData item : items)
					item.serialize(out, cntx);
			}
			else
			{
				out.write(AMF3_ARRAY);
				// The first write registers this instance and returns -1. Writing the same
				// instance again in the same context emits only its index, shifted left with the
				// low bit 0.
				int ref = cntx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// For example, 3 items give the header 0x07, and the empty name that follows marks
				// that there are no named members.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(out);
				for (AMFData item : items)
					item.serialize(out, cntx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			AMFData item = items.get(i);
			// String elements are quoted, so ["a", 1] keeps the string and the number apart.
			if (item.getType() == DATA_TYPE_STRING)
				sb.append("\"" + item.toString() + "\"");
			else
				sb.append(item.toString());
		}
		sb.append("]");
		return sb.toString();
	}
}
