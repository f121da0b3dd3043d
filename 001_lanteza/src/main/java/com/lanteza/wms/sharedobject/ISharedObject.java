package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	void addClient(IClient client);
	void deleteSlot(IClient client, String slotName);
	void disconnect(IClient client);
	void flush();
	List<SharedObjectClient> getClients();
	String getName();
	boolean isPersistent();
	void removeClient(IClient client);
	void setProperty(String slotName, AMFData value);
	void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String error);
	void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String error);
}
