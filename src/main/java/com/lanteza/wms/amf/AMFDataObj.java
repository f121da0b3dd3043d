/*
 * Holds an AMF object as named members in insertion order, and reads and writes it in both AMF0
 * and AMF3. The members map gives lookup by key, and the order list gives the sequence that
 * serialize and toString walk; put, remove and clear keep the two in step. deserialize and
 * serialize each pick the AMF0 or AMF3 path from the context. The readers add this object to the
 * context's object table, and the AMF3 writer asks the context for an earlier reference to it. A
 * non-empty className makes it a typed object on the wire.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were added. A class name makes it a typed object.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Values by key. A HashMap has no order, so each key also sits once in order, and the two must
	 * change together.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	/**
	 * Null or empty gives a plain object. Otherwise AMF0 writes the custom-class marker with this
	 * name, and AMF3 uses it as the traits class name.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] data)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(ByteBuffer bufferWrapper)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(bufferWrapper);
	}

	public AMFDataObj(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(bufferWrapper, cntx);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	@Override
	public Object getValue()
	{
		// Returns the live map, whose iteration order is not insertion order; use getKeys for the
		// order.
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		// A copy, so callers can change it without touching order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// An out-of-range index, including a negative one, gives null, and get(int) passes that
		// null on.
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public int getType(String key)
	{
		AMFData data = members.get(key);
		return data == null ? DATA_TYPE_UNKNOWN : data.getType();
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		if (data == null)
			return null;
		// An item that holds null gives null rather than its toString text.
		if (data instanceof AMFDataItem && ((AMFDataItem)data).isNull())
			return null;
		return data.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// An absent key, or a value that is not an AMFDataItem (such as an object or array), reads
		// as 0; the boolean and date getters likewise give false and null.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public float getFloat(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.floatValue();
	}

	public short getShort(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.shortValue();
	}

	public byte getByte(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.byteValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	public AMFDataMixedArray getMixedArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataMixedArray ? (AMFDataMixedArray)data : null;
	}

	public void put(String key, AMFData value)
	{
		// A null key is ignored. A null value is stored as a new AMFDataItem, so serialize and
		// toString never reach a null member.
		if (key == null)
			return;
		if (value == null)
			value = new AMFDataItem();
		// A repeated key keeps its first position, and only its value is replaced.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		// put keeps keys unique in order, so removing the first match removes the only one. An
		// absent key returns null.
		order.remove(key);
		return members.remove(key);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	/**
	 * At an empty AMF0 member name: consumes the object-end marker (0x09) if it is next.
	 */
	public boolean isObjEnd(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		// Peeks with an absolute get, so the position moves only when the byte is the end marker.
		// AMF0 closes an object with an empty name (0x00 0x00) followed by 0x09.
		if (bufferWrapper.hasRemaining() && bufferWrapper.get(bufferWrapper.position()) == DATA_TYPE_OBJECT_END)
		{
			bufferWrapper.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		try
		{
			if (cntx.isAMF0())
				deserializeAMF0(bufferWrapper, cntx);
			else
				deserializeAMF3(bufferWrapper, cntx);
		}
		catch (Exception e)
		{
			// Failures are logged with position/limit and not thrown. Members read before the
			// failure stay in this object.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + bufferWrapper.position() + "/" + bufferWrapper.limit(), e);
		}
	}

	private void deserializeAMF0(ByteBuffer buf, AMFDataContextDeserialize cntx)
	{
		cntx.addObject(this);
		// Needs three bytes: a two-byte name length plus at least a type or end marker. With
		// fewer, the loop stops without seeing an end marker.
		while (buf.remaining() >= 3)
		{
			// The mask reads the length as unsigned, giving 0..65535.
			int keyLength = buf.getShort() & 0xffff;
			if (keyLength == 0 && isObjEnd(buf, cntx))
				break;
			String key = readUTF8(buf, keyLength);
			AMFData value = deserializeInnerObject(buf, cntx);
			// Values that the inner reader returns as null are dropped.
			if (value != null)
				put(key, value);
		}
	}

	private void deserializeAMF3(ByteBuffer buf, AMFDataContextDeserialize cntx)
	{
		int header = cntx.isIntData() ? cntx.clearIntData() : AMF3Utils.deserializeInt(buf);
		// A low bit of 0 means a reference: header 6 gives object index 3. That object's class
		// name and member values (the same instances) are copied in; a missing or non-object entry
		// leaves this object empty.
		if ((header & 0x01) == 0)
		{
			AMFData ref = cntx.getAMF3Object(header >> 1);
			if (ref instanceof AMFDataObj)
			{
				AMFDataObj obj = (AMFDataObj)ref;
				this.className = obj.className;
				for (String key : obj.order)
					put(key, obj.members.get(key));
			}
			return;
		}

		AMFDataContextDeserialize.AMF3Traits traits;
		// Bit 1 clear means a traits reference at header >> 2. An index the context doesn't know
		// is an error.
		if ((header & 0x02) == 0)
		{
			traits = cntx.getTraits(header >> 2);
			if (traits == null)
				throw new IllegalStateException("AMF3 traits reference out of range: " + (header >> 2));
		}
		else
		{
			// Inline traits: bit 2 is externalizable, bit 3 is dynamic, and the rest is the sealed
			// count. For example, 0x23 gives two sealed names and is not dynamic; 0x0B is dynamic
			// with none.
			traits = new AMFDataContextDeserialize.AMF3Traits();
			traits.externalizable = (header & 0x04) != 0;
			traits.dynamic = (header & 0x08) != 0;
			int sealedCount = header >> 4;
			traits.className = AMF3Utils.deserializeString(buf, cntx);
			for (int i = 0; i < sealedCount; i++)
				traits.sealedNames.add(AMF3Utils.deserializeString(buf, cntx));
			// Added before the members are read, so later headers can refer to these traits by
			// index.
			cntx.addTraits(traits);
		}

		if (traits.className != null && traits.className.length() > 0)
			this.className = traits.className;
		// Added before its members are read, so nested values are indexed after it.
		cntx.addObject(this);

		if (traits.externalizable)
		{
			// the Flex proxy classes carry one value as their external form; other classes cannot be read generically
			AMFData value = deserializeInnerObject(buf, cntx);
			// An object value's members are merged into this one. Any other non-null value is
			// stored under the key source.
			if (value instanceof AMFDataObj)
			{
				AMFDataObj obj = (AMFDataObj)value;
				for (String key : obj.order)
					put(key, obj.members.get(key));
			}
			else if (value != null)
				put("source", value);
			return;
		}

		// Sealed values come first, in the order of the trait names, with no names in the stream.
		for (String name : traits.sealedNames)
		{
			AMFData value = deserializeInnerObject(buf, cntx);
			put(name, value);
		}

		if (traits.dynamic)
		{
			while (buf.hasRemaining())
			{
				String name = AMF3Utils.deserializeString(buf, cntx);
				// An empty name ends the dynamic members.
				if (name.length() == 0)
					break;
				AMFData value = deserializeInnerObject(buf, cntx);
				put(name, value);
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
	{
		try
		{
			if (cntx.isAMF0())
			{
				// A typed object writes the custom-class marker and the class name in member-name
				// form. Then come the members in order, then an empty name and the end marker.
				if (className != null && className.length() > 0)
				{
					out.write(DATA_TYPE_CUSTOM_CLASS);
					writeAMF0Key(out, className);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				for (Iterator<String> i = order.iterator(); i.hasNext();)
				{
					String key = i.next();
					writeAMF0Key(out, key);
					members.get(key).serialize(out, cntx);
				}
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				out.write(AMF3_OBJECT);
				int ref = cntx.getObjectReference(this);
				// A reference is the index shifted left with low bit 0, so index 3 is written as
				// 6.
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// inline object, inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				cntx.writeString(out, className == null ? "" : className);
				for (Iterator<String> i = order.iterator(); i.hasNext();)
				{
					String key = i.next();
					// Empty keys are skipped, because on reading an empty name ends the dynamic
					// members.
					if (key.length() == 0)
						continue;
					cntx.writeString(out, key);
					members.get(key).serialize(out, cntx);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown; bytes already written stay in out.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int index = 0;
		for (Iterator<String> i = order.iterator(); i.hasNext();)
		{
			String key = i.next();
			AMFData value = members.get(key);
			if (index > 0)
				sb.append(", ");
			sb.append(key + ": ");
			// Strings, dates and XML are quoted. Other values use their own toString, so a nested
			// AMFDataObj prints in the same braces form.
			if (value != null && (value.getType() == DATA_TYPE_STRING || value.getType() == DATA_TYPE_DATE || value.getType() == DATA_TYPE_XML))
				sb.append("\"" + value.toString() + "\"");
			else
				sb.append(String.valueOf(value));
			index++;
		}
		sb.append("}");
		return sb.toString();
	}
}
