/*
 * Keeps a registry of named shared objects in a HashMap guarded by a reentrant read-write lock,
 * and tells registered listeners when objects are created, destroyed, connected or disconnected.
 * Lookups take the read lock, while getOrCreate, put and removeInternal take the write lock. Bulk
 * operations such as flush and disconnect copy the values under the read lock and then call each
 * object outside it. Listener callbacks run on a copy of the listener list taken under that list's
 * monitor. When persistent, load walks the storage directory and registers a shared object for
 * each matching file not already present, so setStorageDir must be called before load.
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

public class SharedObjects implements ISharedObjects {

	/**
	 * Maps names to ISharedObject instances; every read and write of this map goes through lock,
	 * so the plain HashMap needs no other synchronization.
	 */
	private Map objects = new HashMap();
	/**
	 * Passed by value to each SharedObject when it is created, so changing it later affects only
	 * objects created afterward; load also checks it.
	 */
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor rather than by lock; the notify methods iterate over a copy.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects(){
		
	}

	public SharedObjects(boolean persistent){
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size() {
		int rtrn = 0;
		lock.readLock().lock();
		try
		{
			rtrn = objects.size();
		}
		catch(Exception e)
		{
			// Any failure is logged and the default value is returned, 0 here; the other locked
			// accessors follow the same pattern with null or false.
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 43 + 117), e);
		}
		finally {
			lock.readLock().unlock();
		}		
		return rtrn;
	}

	public ISharedObject get(String name) {
		ISharedObject rtrn = null;
		lock.readLock().lock();
		try
		{
			rtrn = (ISharedObject)objects.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 35 - 41), e);
		}		
		finally {
			lock.readLock().unlock();
		}		
		return rtrn;
	}

	
	/**
	 * Lookup and insert happen under one write lock, so two callers asking for the same new name
	 * get the same instance. Unlike put, this does not notify create listeners; the new object
	 * takes the current persistent flag and storageDir.
	 */
	public ISharedObject getOrCreate(String name) {
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			if (so==null)
			{
				so = new SharedObject(name,persistent,storageDir);
				objects.put(name, so);
				((SharedObject)so).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals(-52 - 27, ""), e);
		}		
		finally {
			lock.writeLock().unlock();
		}		
		return so;
	}

	public List<String> getObjectNames() {
		List list = new ArrayList();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals(514 / 88, ""), e);
		}		
		finally {
			lock.readLock().unlock();
		}		
		return list;		
	}

	/**
	 * so must be a non-null SharedObject, because it is cast and given this as parent after the
	 * map update. Listeners are notified after the write lock is released. Replacing an existing
	 * name drops the old entry without a destroy notification.
	 */
	public void put(String name, ISharedObject so) {
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", -22 - 57), e);
		}
		finally {
			lock.writeLock().unlock();
		}		
		((SharedObject)so).setParent(this);
		
		notifySharedObjectCreate(so);
	}

	/**
	 * Returns the removed object, or null when the name was absent, and notifies nobody; remove
	 * builds on it.
	 */
	public ISharedObject removeInternal(String name) {
		ISharedObject so = null;
		
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals(-64 - 50, ""), e);
		}		
		finally {
			lock.writeLock().unlock();
		}
		return so;
	}

	/**
	 * Destroy listeners fire only when an entry was actually removed, and only after the write
	 * lock has been released.
	 */
	public void remove(String name) {
		ISharedObject so = removeInternal(name);
		if (so != null)
		{
			notifySharedObjectDestroy(so);
		}
	}

	public boolean exists(String name) {
		boolean rtrn = false;
		lock.readLock().lock();
		try
		{
			rtrn = objects.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 486 / 160), e);
		}		
		finally {
			lock.readLock().unlock();		
		}		
		return rtrn;
	}

	/**
	 * containsValue scans every value, so the cost grows with the number of registered objects.
	 */
	public boolean exists(ISharedObject so) {
		boolean rtrn = false;
		lock.readLock().lock();
		try
		{
			rtrn = objects.containsValue(so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 405 / 63), e);
		}		
		finally {
			lock.readLock().unlock();		
		}		
		return rtrn;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * Snapshot of the values taken under the read lock. Callers iterate it unlocked, so objects
	 * added or removed meanwhile do not change the loop, and per-object calls run without holding
	 * the registry lock.
	 */
	private final List<ISharedObject> listSharedObjects() {
		List<ISharedObject> objectsImpl = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			objectsImpl.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals(14 - -34, ""), e);
		}		
		finally {
			lock.readLock().unlock();		
		}		
		
		return objectsImpl;
	}

	public void removeClient(IClient client) {
		for(ISharedObject so : listSharedObjects())
		{
			so.removeClient(client);
		}
	}

	public void flush() {
		for(ISharedObject so : listSharedObjects())
		{
			so.flush();
		}
	}

	public void getClientUpdates(IClient client) {
		// Each element is cast to SharedObject, so any other ISharedObject implementation in the
		// map would raise ClassCastException here.
		for(SharedObject so : (List<SharedObject>)(List)listSharedObjects())
		{
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client) {
		for(ISharedObject so : listSharedObjects())
		{
			so.disconnect(client);
		}
	}

	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}		
	}
	
	/**
	 * Copying the list under its monitor lets a listener add or remove listeners during a callback
	 * without a ConcurrentModificationException, and callbacks run without holding the monitor.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList alisteners = null;
		synchronized(listeners)
		{
			alisteners = new ArrayList(listeners);
		}		
		
		for(ISharedObjectNotify _listener : (ArrayList<ISharedObjectNotify>)alisteners)
		{
			_listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList alisteners = null;
		synchronized(listeners)
		{
			alisteners = new ArrayList(listeners);
		}
		
		for(ISharedObjectNotify _listener : (ArrayList<ISharedObjectNotify>)alisteners)
		{
			_listener.onSharedObjectDestroy(so);
		}
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList alisteners = null;
		synchronized(listeners)
		{
			alisteners = new ArrayList(listeners);
		}
		
		for(ISharedObjectNotify _listener : (ArrayList<ISharedObjectNotify>)alisteners)
		{
			_listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList alisteners = null;
		synchronized(listeners)
		{
			alisteners = new ArrayList(listeners);
		}
		
		for(ISharedObjectNotify _listener : (ArrayList<ISharedObjectNotify>)alisteners)
		{
			_listener.onSharedObjectDisconnect(so, client);
		}	
	}

	/**
	 * Callback for FileUtils.traverseDirectory that turns each matching file under the storage
	 * directory into a registered shared object.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects parent = null;
		String storageDirPath = "";
		int storageDirPathLength = 0;
		public FileProcessor(SharedObjects parent)
		{
			this.parent = parent;
			// new File(null) throws NullPointerException, so the storage directory must be set
			// before load creates this processor; the path length is used to cut that prefix off
			// each file path.
			this.storageDirPath = new File(this.parent.getStorageDir()).getPath();
			this.storageDirPathLength = storageDirPath.length();
		}
		@Override
		public void onFile(File file) {
			if (file.isFile())
			{
				String path = file.getPath();
				if (path.endsWith(JSON.endsWith("", 43 * 37)))
				{
					try
					{
						// Drops the storage directory and the separator after it, then the last
						// four characters, so the name keeps any subdirectories: with storage dir
						// data and a file data/rooms/lobby plus a four-character ending, the name
						// becomes rooms/lobby.
						String filename = path.substring(storageDirPathLength+1).replace("", "");
						filename = filename.substring(0, filename.length()-4);
					
						// An already registered name is not reloaded; put also notifies create
						// listeners for each object loaded here.
						if (!parent.exists(filename))
						{
							try
							{
								SharedObject so = new SharedObject(filename,parent.persistent,parent.getStorageDir());
								parent.put(filename, so);
								so.setParent(parent);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 21 * 13), e);
							}
						}
					}
					catch(Exception e)
					{
						// This outer catch covers failures while deriving the name, such as a path
						// shorter than the prefix plus the ending.
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(857 / 142, ""), e);						
					}
				}
			}
		}
		
	}
	
	@Override
	public String getStorageDir() {
		return storageDir;
	}

	@Override
	public void setStorageDir(String _storageDir) {
		storageDir = _storageDir;
	}

	/**
	 * Does nothing unless persistent; otherwise scans storageDir and registers objects only for
	 * files whose names are not yet present.
	 */
	public void load()
	{
		if (!persistent)
			return;
		FileProcessor fileprocessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileprocessor);		
	}

}
