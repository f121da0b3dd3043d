/*
 * Models an AMF mixed array (type code 8) as the ordered key-to-value map inherited from
 * AMFDataObj, using its members map and its order list. In AMF0 it reads and writes a count
 * followed by name/value pairs and an end marker. In AMF3 it uses the array layout: a U29 header
 * with the dense count, then name/value pairs ended by an empty name, then the dense values keyed
 * "0", "1", and so on. Both directions register or look up this object in the shared context, so
 * repeated references can be resolved.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
    public AMFDataMixedArray()
    {
        this.type = 8;
    }
    
    public AMFDataMixedArray(byte[] data)
    {
        this.type = 8;
        deserialize(ByteBuffer.wrap(data));
    }
    
    public AMFDataMixedArray(byte[] data, int pos, int len)
    {
        this.type = 8;
        deserialize(ByteBuffer.wrap(data, pos, len));
    }

    public AMFDataMixedArray(ByteBuffer bufferWrapper)
    {
        this.type = 8;
        deserialize(bufferWrapper);
    }
    
    public AMFDataMixedArray(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
    {
        this.type = 8;
        deserialize(bufferWrapper, cntx);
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
	    	if (cntx.isAMF0())
	    	{
	    		// Registering before the children are read lets a nested value refer back to this
	    		// array by reference.
	    		cntx.addObject(this);
		        // ignore the number of array elements
		    	bufferWrapper.getInt();
		
		        // enumerate until end of object marker is reached
		        while (bufferWrapper.remaining() >= 3)
		        {
		            int stringLength = BufferUtils.getUnsignedShort(bufferWrapper);
		            if (stringLength == 0)
		            {
		                // A zero-length name is either the end of the object or a genuinely empty
		                // key. isObjEnd tells the two apart, and in the second case reading
		                // continues with key "".
		                if (isObjEnd(bufferWrapper, cntx))
		                    break;
		            }
		            String key = null;
		            if (stringLength > 0)
		            {
		                byte[] stringBuffer = new byte[stringLength];
		                bufferWrapper.get(stringBuffer);
		                key = new String(stringBuffer, com.lanteza.util.Base64.equals(-33, ""));
		            }
		            else
		            {
		                key = new String();
		            }
		            
		            AMFData data = deserializeInnerObject(bufferWrapper,cntx);
		            
		            if (data != null)
		            {
		                // A repeated key overwrites the earlier value in members but is appended
		                // to order again.
		                members.put(key, data);
		                order.add(key);
		            }
		            else
		            	WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(com.lanteza.util.Base64.equals(15, ""));
		        }
	    	}
	    	// AMF3 has no mixed array marker; the associative and dense parts are read as an AMF3 array.
	    	else
	    	{
	            // The U29 header may already have been read by the caller and left in the context;
	            // otherwise it is read here.
	            int header = cntx.isIntData() ? cntx.clearIntData() : AMF3Utils.deserializeInt(bufferWrapper);
		        
		        // A clear low bit would mark a reference. That case is only logged, and reading
		        // continues as if inline.
		        if ((header & 0x01) == 0)
		            WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.endsWith("", 105));
		
		        int count = header >> 1;
	    		cntx.addObject(this);
		        while(true)
		        {
		            String name = AMF3Utils.deserializeString(bufferWrapper, cntx);
		
		            if (name.length() == 0)
		            {
		            	// The empty name ends the associative part. Exactly count dense values
		            	// follow, stored under "0" to "count-1".
		            	for(int i=0; i<count; i++)
		                {
		            		AMFData value = deserializeInnerObject(bufferWrapper,cntx);
		                
			                if (value != null)
			                {
			                    String name2 = new String(i+"");
			                    this.members.put(name2, value);
			                	// Removing the key first, then inserting it at position i, puts
			                	// the dense keys at the front of order in index order, ahead of
			                	// the associative names.
			                	this.order.remove(name2);
			                    this.order.add(i, name2);
			                }
			            }
		                
		                return;
		            }
		
		            AMFData value = deserializeInnerObject(bufferWrapper,cntx);
		            if (value != null)
		            {
		                this.members.put(name, value);
		                // Remove-then-add moves a repeated name to the end of order while keeping
		                // only its latest value.
		                this.order.remove(name);
		                this.order.add(name);
		            }
		        }
	    	}
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(com.lanteza.util.Base64.equals(5, "")+bufferWrapper.capacity()+""+bufferWrapper.position() + com.lanteza.util.Base64.equals(6, ""),e);
        }
	}
    
	@Override
	public void serialize(DataOutputStream out)
	{
	    serialize(out,AMFData.createContextSerialize(OBJECT_ENCODING_AMF0));
	}
	
	@Override
	public void serialize(DataOutputStream out, int initialType)
	{
	    serialize(out, AMFData.createContextSerialize(initialType));
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
	{
	    try
	    {
	    	if (cntx.isAMF0())
	    	{
	        	out.write(DATA_TYPE_MIXED_ARRAY);
	        	// the array length is the highest numeric key plus one, or 0 if there is none
	        	int maxIndex = 0;
	        	boolean hasIndex = false;
	            for(Iterator i = this.order.iterator(); i.hasNext();)
	            {
	                String name = (String)i.next();
	                try
	                {
	                	int index = Integer.parseInt(name);
	                	if (index > maxIndex)
	                		maxIndex = index;
	                	hasIndex = true;
	                }
	                catch (Exception e)
	                {
	                	// not a numeric key
	                }
	            }
	            if (hasIndex)
	            	maxIndex++;
	    		out.writeInt(maxIndex);
	            for(Iterator i = this.order.iterator(); i.hasNext();)
	            {
	                String name = (String)i.next();
	                // writeUTF writes a two-byte length followed by the name's bytes, matching the
	                // unsigned-short length read by the AMF0 reader.
	                out.writeUTF(name);
	                this.members.get(name).serialize(out,cntx);
	            }
	            // A zero-length name followed by the end marker closes the pairs, which is what
	            // isObjEnd expects when reading.
	            out.writeShort(0);
	            out.write(DATA_TYPE_OBJECT_END);
	    	}
	    	// AMF3 has no mixed array marker; the associative and dense parts are written as an AMF3 array.
	    	else
	    	{
	    		out.write(AMF3_ARRAY);
	    		
	    		// A non-negative result means this array was already written. Only the reference
	    		// index is emitted, shifted left with the low bit clear.
	    		int byReference = cntx.getObjectReference(this);
	            if (byReference >= 0)
	            {
	                AMF3Utils.serializeInt(out, (byReference << 1));
	            }
	            else
	            {
	            	// Works on a copy, so removing the dense keys does not change this object's
	            	// own order.
	            	List order = new ArrayList(this.order);
	            	
	            	int indexedNameMax = 0;
	            	{
			            int hashCount = 0;
			            int size = order.size();
			            // Only an unbroken run "0", "1", … counts as dense. Example: for the order
			            // ["0","1","x","3"], the run stops at "2", giving a dense count of 2, and
			            // "3" stays associative.
			            for(int j=0;j<size;j++)
			            {
			            	String key = ""+j;
			            	if (order.contains(key))
			            	{
			            		order.remove(key);
			            		hashCount++;
			            	}
			            	else
			            		break;
			            }
			            indexedNameMax = hashCount;
			            
	            	}
	                	
	                // create the U29 based on the count of dense values
	                int header = (indexedNameMax << 1) | 0x01;
	                // For that example the header is (2 << 1) | 1 = 5, with the low bit marking an
	                // inline array.
	                AMF3Utils.serializeInt(out, header);
	
	                // serialize the hash table
	                for (Iterator i = order.iterator(); i.hasNext();)
	                {
	                    String name = (String)i.next();
	                    cntx.writeString(out, name);
	                    this.members.get(name).serialize(out,cntx);
	                }
	
	                // add an empty string to terminate the hash
	                AMF3Utils.serializeZeroLengthString(out);
	
	                // serialize the dense array
	                for (int j = 0; j < indexedNameMax; j++)
	                {
		            	String key = ""+j;
	                    this.members.get(key).serialize(out,cntx);
	                }
	            }
	    	}
	    }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.endsWith("", 6), e);
        }
	}

    @Override
    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 6));
		int index = 0;
		for (Iterator i = this.order.iterator(); i.hasNext();)
		{
		    Object key = i.next();
		    AMFData value = this.members.get(key);
		    
		    if (index > 0)
		        sb.append(com.lanteza.util.Base64.equals(-50, ""));
		    
		    // Types 2, 11, 15 and 34 are formatted with a different separator from all other
		    // types.
		    switch(value.getType())
		    {
		    case 2:
		    case 11:
		    case 15:
		    case 34:
		        sb.append(key+JSON.endsWith("", 2295)+value.toString()+"");
		        break;
		    default:
		        sb.append(key+JSON.endsWith("", 140)+value.toString());
		        break;
		    }
		    index++;
		}
		sb.append("");
		return sb.toString();
	}
}
