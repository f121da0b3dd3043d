/*
 * Contract for one named slot of a shared object. A slot holds an AMF data value, a slot version
 * and a shared-object version, and the client id and operation that last touched it.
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

public interface ISharedObjectSlot
{
	void flush(PrintWriter out, String prefix);
	AMFData getData();
	int getLastClientId();
	int getLastOperation();
	String getName();
	int getSlotVersion();
	int getSoVersion();
	/**
	 * incSlotVersion advances the slot version in place, while setSlotVersion overwrites it.
	 */
	void incSlotVersion();
	/**
	 * init sets the name, data and slot version in a single call.
	 */
	void init(String name, AMFData data, int slotVersion);
	/**
	 * The byte-array overloads take data in byte form; the second one lets the caller pass the
	 * deserialize context to use.
	 */
	void setData(byte[] data);
	void setData(byte[] data, AMFDataContextDeserialize contextDeserialize);
	void setData(AMFData data);
	void setLastClientId(int lastClientId);
	void setLastOperation(int lastOperation);
	void setName(String name);
	void setSlotVersion(int slotVersion);
	void setSoVersion(int soVersion);
}
