/*
 * An ordered list of AMF values, tagged with type code 10, that is built either by hand through
 * the add and set overloads or by reading consecutive values from a buffer until it is exhausted.
 * Plain Java values are wrapped in new AMFDataItem instances before storage. Reading and writing
 * share one context object: its object encoding applies only to the first item, and after each
 * item it is forced back to AMF0. When writing, an item that triggerAMF3Switch flags gets a 0x11
 * marker byte and the context's target encoding. The typed getters fall back to null, 0 or false
 * when nothing is stored at an index.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
    /**
     * Holds AMFData elements in list order, and serialization writes them in that same order. The
     * raw List type means every read casts back to AMFData.
     */
    private List items = new ArrayList();
    
    public AMFDataList()
    {
        this.type = 10;
    }
    
    public AMFDataList(byte[] data)
    {
        this.type = 10;
        // Parsing starts in the constructor, so the list is already filled once the constructor
        // returns. A parse failure is logged and swallowed, leaving only the items read before the
        // failure.
        deserialize(ByteBuffer.wrap(data));
    }
    
    public AMFDataList(byte[] data, int pos, int len)
    {
        this.type = 10;
        deserialize(ByteBuffer.wrap(data, pos, len));
    }

    public AMFDataList(ByteBuffer bufferWrapper)
    {
        this.type = 10;
        deserialize(bufferWrapper);
    }
    
    public AMFDataList(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
    {
        this.type = 10;
        deserialize(bufferWrapper,cntx);
    }
    
    /**
     * An index at or past the end returns null rather than throwing. Later items shift down by
     * one.
     */
    public AMFData remove(int index)
    {
    	if (index < items.size())
    		return (AMFData)items.remove(index);
    	return null;
    }
    
    public int size()
    {
    	return items.size();
    }
    
    public void add(AMFData data)
    {
    	items.add(data);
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
    
    public void add(Date value)
    {
    	items.add(new AMFDataItem(value));
    }
    
    public void add(boolean value)
    {
    	items.add(new AMFDataItem(value));
    }    
    
    /**
     * These positional overloads follow ArrayList insertion rules: the index may range from 0 to
     * size(), and later items shift right.
     */
    public void add(int index, AMFData data)
    {
    	items.add(index,data);
    }
    
    public void add(int index, String value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    public void add(int index, double value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    public void add(int index, int value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    public void add(int index, long value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    public void add(int index, Date value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    public void add(int index, boolean value)
    {
    	items.add(index,new AMFDataItem(value));
    }
    
    /**
     * Replaces an existing slot, so the index must be below size(). Unlike the appends, this never
     * grows the list.
     */
    public void set(int index,AMFData data)
    {
    	items.set(index,data);
    }
    
    public void set(int index, String value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    public void set(int index, double value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    public void set(int index, int value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    public void set(int index, long value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    public void set(int index, Date value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    public void set(int index, boolean value)
    {
    	items.set(index,new AMFDataItem(value));
    }
    
    /**
     * Returns -1 in three cases: the index is past the end, the slot holds null, or reading the
     * slot throws. In the last case the exception is logged instead of propagated.
     */
    public int getType(int index)
    {
    	try
    	{
    		if (index >= items.size())
    			return -1;
    		AMFData amfData = (AMFData)items.get(index);
    		if (amfData == null)
    			return -1;
    		return amfData.getType();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(com.lanteza.util.Base64.equals(3477, ""), e);
    	}
    	return -1;
    }
    
    /**
     * Mirrors getType: an index past the end gives null, and any exception from the list is logged
     * and also yields null.
     */
    public AMFData get(int index)
    {
    	try
    	{
    		if (index >= items.size())
    			return null;
    		
    		return (AMFData)items.get(index);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(com.lanteza.util.Base64.equals(3, ""), e);
    	}
    	return null;
    }

    /**
     * The stored element must be an AMFDataItem. An AMFDataObj or a nested list at this index
     * fails the cast with a ClassCastException, which get does not catch.
     */
    public String getString(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.toString();
        
        return null;
    }
    
    /**
     * A missing index returns 0, so a caller cannot tell a missing value from a stored zero. The
     * same holds for the other numeric getters below.
     */
    public int getInt(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.intValue();
        
        return 0;
    }

    public long getLong(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.longValue();
        
        return 0;
    }

    public double getDouble(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.doubleValue();
        
        return 0;
    }

    public float getFloat(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.floatValue();
        
        return 0;
    }

    public short getShort(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.shortValue();
        
        return 0;
    }

    public byte getByte(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.byteValue();
        
        return 0;
    }

    public boolean getBoolean(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        if (dataItem != null)
            return dataItem.booleanValue();
        
        return false;
    }
    
    /**
     * Unlike the other getters, this checks the item's type code first, so a non-date item yields
     * null instead of a converted value.
     */
    public Date getDate(int index)
    {
        AMFDataItem dataItem = (AMFDataItem)get(index);
        // 11 is the date type
        if (dataItem != null && dataItem.getType() == 11)
        {
            return (Date)dataItem.getValue();
        }
        return null;
    }
    
    /**
     * Only a cast is performed. An item of another type at this index makes the cast throw.
     */
    public AMFDataObj getObject(int index)
    {
    	return (AMFDataObj)get(index);
    }
    
    @Override
    public void deserialize(ByteBuffer bufferWrapper)
    {
    	deserialize(bufferWrapper, createContextDeserialize());
    }

    @Override
    public void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
    {
    	try
        {
    		// Each pass consumes one complete value. The loop ends only when the buffer's
    		// remaining count reaches zero or a read throws.
    		while(bufferWrapper.hasRemaining())
    		{
	            AMFData data = deserializeInnerObject(bufferWrapper, cntx);
	            // A value that decodes to null is logged and left out, so a later item's index
	            // moves down by one.
	            if (data != null)
	            	items.add(data);
	            else
	            	WMSLoggerFactory.getLogger(AMFDataList.class).error(com.lanteza.util.Base64.equals(52, ""));
	            // objectEncoding only applies to the first item
	            cntx.setObjectEncoding(OBJECT_ENCODING_AMF0);
    		}
        }
        catch (Exception e)
        {
            // The log line includes the buffer's position and limit at the moment of failure.
            // Items added before the failure stay in the list.
            WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.endsWith("", 189)+bufferWrapper.position()+""+bufferWrapper.limit()+com.lanteza.util.Base64.equals(6, ""),e);        
            if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
            	WMSLoggerFactory.getLogger(AMFDataItem.class).error(com.lanteza.util.Base64.equals(4, "")+DebugUtils.formatBytes(bufferWrapper.array())+com.lanteza.util.Base64.equals(1035, ""));
        }
    }

    @Override
    public void serialize(DataOutputStream out)
    {
    	serialize(out, AMFData.createContextSerialize(OBJECT_ENCODING_AMF0), null);
    }
    
    @Override
    public void serialize(DataOutputStream out, int initialType)
    {
        serialize(out, AMFData.createContextSerialize(initialType), null);
    }

    @Override
    public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
    {
    	serialize(out, cntx, null);
    }

    /**
     * The header bytes, when given, are written unchanged before the first item.
     */
    public void serialize(DataOutputStream out, AMFDataContextSerialize cntx, byte[] header)
	{
	    try
	    {
	    	if (header != null)
	    		out.write(header);
	    	
		    // The target encoding is read once. The current object encoding can only be raised to
		    // it for a single flagged item, because after every item it drops back to AMF0.
		    int targetObjectEncoding = cntx.getTargetEncoding();
		    for (Iterator iter = items.iterator(); iter.hasNext();)
		    {
		        AMFData item = (AMFData)iter.next();
		        
		        // some objects require AMF3 encoding even if the remainder of the packet is AMF0.  if we encounter such
		        // an object, add an AMF3 marker byte to indicate the object following is AMF3 encoded.
		        if (cntx.getObjectEncoding() < targetObjectEncoding && triggerAMF3Switch(item))
		        {
		            // Worked case: with target AMF3, current AMF0 and a flagged item, the output
		            // is 0x11 followed by that item's AMF3 bytes, and the next item is written as
		            // AMF0 again.
		            out.write(0x11);
		            cntx.setObjectEncoding(targetObjectEncoding);
		        }
		        item.serialize(out,cntx);
		        // objectEncoding only applies to the first item
		        cntx.setObjectEncoding(OBJECT_ENCODING_AMF0);
		    }
	    }
        catch (Exception e)
        {
            // Write errors are logged and swallowed. The byte[] overloads then return whatever had
            // been written before the failure.
            WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", 2915), e);        
        }
	}
    
    @Override
    public byte[] serialize()
	{
	    return serialize(AMFData.createContextSerialize(OBJECT_ENCODING_AMF0));
	}
    
    @Override
    public byte[] serialize(int initialType)
	{
	    return serialize(AMFData.createContextSerialize(initialType));
	}

    @Override
    public byte[] serialize(AMFDataContextSerialize cntx)
    {
    	return serialize(cntx, null);
    }
    
    public byte[] serialize(AMFDataContextSerialize cntx, byte[] header)
	{
	    // Builds a fresh in-memory stream for each call, so the returned array contains only this
	    // list's bytes, header included.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bos);
	    serialize(out, cntx, header);
	    return bos.toByteArray();
	}
    
    @Override
    public Object getValue()
    {
    	// Returns the backing list itself, so changes through the result change this AMFDataList.
    	return items;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(com.lanteza.util.Base64.equals(3, ""));
        int index = 0;
        for (Iterator iter = items.iterator(); iter.hasNext();)
        {
            AMFData item = (AMFData)iter.next();
            
            // 3 is the object type
            if (item.getType() == 3)
            {
                sb.append(""+index+JSON.endsWith("", 2183)+item.toString()+"\n");
            }
            else
                sb.append(""+index+com.lanteza.util.Base64.equals(3355, "")+item.toString()+"\n");
            index++;
        }
        return sb.toString();
    }
}
