/*
 * Contract for the registry that holds shared objects by name. It covers lookup, create-on-demand
 * and removal, per-client disconnect and update delivery, and listener registration and
 * notification. Persistence to a storage directory runs through load and flush and can be switched
 * on or off. The read-write lock it exposes lets callers guard steps that span several of these
 * calls.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISharedObjects
{
	void addSharedObjectListener(ISharedObjectNotify listener);
	void disconnect(IClient client);
	boolean exists(String name);
	/**
	 * exists can be asked either by name or with the object itself.
	 */
	boolean exists(ISharedObject so);
	void flush();
	ISharedObject get(String name);
	void getClientUpdates(IClient client);
	WMSReadWriteLock getLock();
	List<String> getObjectNames();
	/**
	 * getOrCreate falls back to making an object when none is registered under the name, while get
	 * only looks one up.
	 */
	ISharedObject getOrCreate(String name);
	String getStorageDir();
	boolean isPersistent();
	void load();
	void notifySharedObjectConnect(ISharedObject so, IClient client);
	void notifySharedObjectCreate(ISharedObject so);
	void notifySharedObjectDestroy(ISharedObject so);
	void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	void put(String name, ISharedObject so);
	void remove(String name);
	void removeClient(IClient client);
	/**
	 * Unlike remove, removeInternal hands back an ISharedObject.
	 */
	ISharedObject removeInternal(String name);
	void removeSharedObjectListener(ISharedObjectNotify listener);
	void setPersistent(boolean persistent);
	void setStorageDir(String _storageDir);
	int size();
}
