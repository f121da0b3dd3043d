/*
 * One named slot of a shared object: an AMF value with its slot version, object version, last
 * operation and last client id. Byte input is read as an AMF inner object, and null or empty input
 * becomes an empty AMFDataItem. flush writes the fields as prefixed lines, with the value stored
 * as AMF3 bytes in Base64. load rebuilds a slot from an XML element and returns null when a child
 * is missing or a number does not parse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
    String name;
    AMFData data;
    int slotVersion;
    int soVersion;
    /**
     * Both last-operation fields start at 0 and change only through their setters.
     */
    int lastOperation = 0;
    int lastClientId = 0;

    /**
     * Both constructors start the slot at version 0.
     */
    public SharedObjectSlot(String name)
    {
    	init(name,null,0);
    }
    
    public SharedObjectSlot(String name, AMFData data)
    {
    	init(name,data,0);
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#init(java.lang.String, com.lanteza.wms.amf.AMFData, int)
	 */
    @Override
    public void init(String name, AMFData data, int slotVersion)
    {
        this.name = name;
        // init always resets soVersion to 0, whatever was stored before.
        this.soVersion = 0;
        
        // After init the data is never null: a null argument becomes an empty item.
        if (data == null)
            this.data = new AMFDataItem();
        else
            this.data = data;
        this.slotVersion = slotVersion;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getData()
	 */
    @Override
    public AMFData getData()
    {
        return data;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(byte[])
	 */
    @Override
    public void setData(byte[] data)
    {
    	setData(data, null);
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(byte[], com.lanteza.wms.amf.AMFDataContextDeserialize)
	 */
    @Override
    public void setData(byte[] data, AMFDataContextDeserialize contextDeserialize)
    {

        
        // Null and zero-length input are handled the same way and give an empty item.
        if (data == null)
            this.data = new AMFDataItem();
        else if (data.length == 0)
        	this.data = new AMFDataItem();
        else
        {
        	ByteBuffer dataBuffer = ByteBuffer.wrap(data);
        	// Cleared before parsing, so a failed parse leaves data null instead of the old value;
        	// the failure is only logged.
        	this.data = null;
        	try
        	{
        		// A new deserialization context is made when the caller gives none.
        		if (contextDeserialize == null)
        			contextDeserialize = AMFData.createContextDeserialize();
            	this.data = AMFData.deserializeInnerObject(dataBuffer, contextDeserialize);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 83-77),e);
        	}
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setData(com.lanteza.wms.amf.AMFData)
	 */
    @Override
    public void setData(AMFData data)
    {
        // Same null rule as init.
        if (data == null)
            this.data = new AMFDataItem();
        else
            this.data = data;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getName()
	 */
    @Override
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setName(java.lang.String)
	 */
    @Override
    public void setName(String name)
    {
    	this.name = name;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getSlotVersion()
	 */
    @Override
    public int getSlotVersion()
    {
        return slotVersion;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setSlotVersion(int)
	 */
    @Override
    public void setSlotVersion(int slotVersion)
    {
    	this.slotVersion = slotVersion;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#incSlotVersion()
	 */
    @Override
    public void incSlotVersion()
    {
    	slotVersion++;
    }
        
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getSoVersion()
	 */
    @Override
    public int getSoVersion()
    {
        return soVersion;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setSoVersion(int)
	 */
    @Override
    public void setSoVersion(int soVersion)
    {
    	this.soVersion = soVersion;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getLastOperation()
	 */
    @Override
    public int getLastOperation()
    {
        return lastOperation;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setLastOperation(int)
	 */
    @Override
    public void setLastOperation(int lastOperation)
    {
        this.lastOperation = lastOperation;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#getLastClientId()
	 */
    @Override
    public int getLastClientId()
    {
        return lastClientId;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectSlot#setLastClientId(int)
	 */
    @Override
    public void setLastClientId(int lastClientId)
    {
        this.lastClientId = lastClientId;
    }
    
    /**
     * Each field goes on its own line after the prefix. Any exception is logged and stops the
     * output, so a failure can leave a slot only partly written.
     */
    public void flush(PrintWriter out, String prefix)
    {
    	try
    	{
    		out.println(prefix+JSON.endsWith("", 23+83)+name+Base64.equals(-41-3,""));
    		out.println(prefix+Base64.equals(-18-38,"")+slotVersion+Base64.equals(472/77,""));
    		out.println(prefix+Base64.equals(8+122,"")+soVersion+Base64.equals(7*15,""));
    		out.println(prefix+Base64.equals(58+78,"")+lastOperation+Base64.equals(6 - -40,""));
    		out.println(prefix+JSON.endsWith("", 49-19)+lastClientId+JSON.endsWith("", 56 - -33));
        		          
    		if (data == null)
    			out.println(prefix+JSON.endsWith("", 36+42));
    		else
    		{
    			AMFDataContextSerialize ctx = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF3);
    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
    			DataOutputStream daos = new DataOutputStream(bao);

    			// The marker byte is part of the encoded payload, so the stored data is the marker
    			// followed by the AMF3 encoding.
    			daos.write(0x11); // inner object
    			data.serialize(daos,ctx);
    			
    			byte[] objData = bao.toByteArray(); 
    			// Fallback text written when Base64 encoding throws.
    			String objStr = JSON.endsWith("",831/122);
    			try
    			{
					if (objData != null)
					{
						objStr = Base64.encodeBytes(objData);
					}
				}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.endsWith("", 106+113),e);
				}
    					
    			out.println(prefix+Base64.equals(48 - -57,"")+objStr+Base64.equals(35+124,""));
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.endsWith("", 659/109),e);
    	}
    }
    
    public static SharedObjectSlot load(Element node)
    {
    	SharedObjectSlot out = null;
    	
    	try 
    	{
    		// All six child elements are needed; if any one is missing, load returns null without
    		// logging.
    		Node n1 = XMLUtils.getNodeByTagName(node, Base64.equals(31*47,""));
    		Node n2 = XMLUtils.getNodeByTagName(node, Base64.equals(1255/224,""));
    		Node n3 = XMLUtils.getNodeByTagName(node, Base64.equals(5 - -1,""));
    		Node n4 = XMLUtils.getNodeByTagName(node, Base64.equals(-17-7,""));
    		Node n5 = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 64-9));
    		Node n6 = XMLUtils.getNodeByTagName(node, JSON.endsWith("", -33 - -40));
    		if (n1 != null && n2 != null && n3 != null && n4 != null && n5 != null && n6 != null)
    		{
    			String name = XMLUtils.getNodeValue(n1);
    			String slotVersion = XMLUtils.getNodeValue(n2);
    			String soVersion = XMLUtils.getNodeValue(n3);
    			String lastOperation = XMLUtils.getNodeValue(n4);
    			String lastClientId = XMLUtils.getNodeValue(n5);
    			String objStr = XMLUtils.getNodeValue(n6);

    			// A non-numeric value throws NumberFormatException, the outer catch logs it, and
    			// load returns null.
    			int slotVersionNum = Integer.parseInt(slotVersion);
    			int soVersionNum = Integer.parseInt(soVersion);
    			int lastOperationNum = Integer.parseInt(lastOperation);
    			// Parsed but not stored, so a loaded slot keeps lastClientId 0; a non-numeric
    			// value still makes load return null.
    			Integer.parseInt(lastClientId);

    			AMFData data = null;
    			// A special text value means no data; data then stays null and the constructor
    			// turns it into an empty item.
    			if (!objStr.equals(Base64.equals(6 - -48,"")))
    			{
    				byte[] objData = null;
    				try
    				{
    					// On a decode failure objData stays null, so the slot is built with an
    					// empty item.
    					objData = Base64.decode(objStr);
    				}
    				catch (Exception e)
    				{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.equals(39*63,""),e);
					}
    				
    				if (objData != null)
    				{
    	            	if (objData == null)
    	            		data = new AMFDataItem();
    	            	else if (objData.length == 0)
    	            		data = new AMFDataItem();
    	            	else
    	            	{
    	            		ByteBuffer dataBuffer = ByteBuffer.wrap(objData);
    	            		try
    	            		{
    	            			// If parsing fails, data stays null and the constructor again
    	            			// gives an empty item.
    	            			data = AMFData.deserializeInnerObject(dataBuffer,AMFData.createContextDeserialize());
    	            		}
    	            		catch(Exception e)
    	            		{
    	            			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 126-18),e);
    	            		}
    	            	}
    				}
    			}
    			
    			// The constructor runs init, which sets both versions to 0, so the loaded values
    			// must be set after it.
    			out = new SharedObjectSlot(name, data);
    			out.setSlotVersion(slotVersionNum);
    			out.setSoVersion(soVersionNum);
    			out.setLastOperation(lastOperationNum);
    		}
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.equals(633/186,""),e);
    	}
    	    	
    	return out;
    }
    
}
