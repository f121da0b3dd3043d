package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	void addSharedObjectListener(ISharedObjectNotify listener);
	ISharedObject get(String name);
	String getStorageDir();
	void load();
	void put(String name, ISharedObject so);
	void removeClient(IClient client);
	void removeSharedObjectListener(ISharedObjectNotify listener);
	void setStorageDir(String _storageDir);
}
