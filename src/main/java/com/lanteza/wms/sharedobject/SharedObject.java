/*
 * Keeps a named shared object as a map of slots, each stamped with the object version at its last
 * set or delete, and turns changes into binary messages queued on each client's response list.
 * Writers go through setSlotValue, deleteSlot and clear under the object write lock, raise the
 * version and notify slot listeners. getClientUpdates later compares a client's last-sent version
 * and the clear history to send either only the newer slots or a full resync. Client membership
 * and the reference count are guarded by clientLock, which is the object lock until setParent
 * swaps in the parent collection's lock. When the count reaches zero, a persistent object is
 * flushed to a file under its storage directory and removed from its parent, and load reads that
 * file back during construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Delete and clear never take a slot out of the map; they mark it deleted with null data so later
 * updates can tell clients about the deletion, and only purge drops such slots.
 */
public class SharedObject implements ISharedObject
{
    /**
     * Indexes into the two-element array returned by getAccess.
     */
    public final static int READACCESS = 0;
    public final static int WRITEACCESS = 1;
    /**
     * Slot name to slot, including slots marked deleted (last operation 10); live slots carry last
     * operation 3, as set by setSlotValue.
     */
    private Map slots = new HashMap();
    /**
     * Raised by one for every set, delete and clear step; each slot keeps the value its change
     * produced, so updates can select the slots newer than a client's version.
     */
    private int version = 0;
    private boolean persistent = false;
    private String name; //whole name with path
    private List slotListeners = new ArrayList();
    /**
     * getClientUpdates reads only the last entry, which is the most recent clear.
     */
    private List versionHistory = new ArrayList(); //versions at which the object was cleared
    private String storageDir = null; //where stored
    /**
     * Guards slots, version, name, storage directory and persistence; it is reentrant, so methods
     * holding the write lock can call getSlot, putSlot, setName and setVersion, which lock again.
     */
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock(); //object level lock
    private ISharedObjects parent = null;
    /**
     * Client id to SharedObjectClient, which holds the version last sent to that client; guarded
     * by clientLock.
     */
    private Map clients = new HashMap();
    /**
     * Counts connected clients plus acquire calls not yet matched by release; the call that brings
     * it to zero flushes and detaches the object.
     */
    private int refCount = 0;
    /**
     * Both constructors set this to lock, and setParent can replace it with the parent's lock so
     * every object in one collection shares a single client lock.
     */
    private WMSReadWriteLock clientLock = null;

    public SharedObject(String name)
    {
        init(name, false, null);
        clientLock = lock;
    }

    public SharedObject(String name, boolean persistent, String storageDir)
    {
        init(name, persistent, storageDir);
        clientLock = lock;
    }

    /**
     * Runs under the write lock so a persistent object holds its saved state before the
     * constructor returns.
     */
    private final void init(String name, boolean persistent, String storageDir)
    {
        lock.writeLock().lock();
        try
        {
            this.name = name;
            this.persistent = persistent;
            this.storageDir = storageDir;
            // Only persistent objects read a file, and load itself checks that the file exists.
            if (this.persistent)
                load();
        }
        catch (Exception e)
        {
            // Load failures are only logged; construction still completes with whatever slots were
            // read.
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(68 - 56, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Counts only live slots, so deleted slots still kept in the map are excluded; getSlots and
     * getSlotNames apply the same filter.
     */
    public int size()
    {
        int n = 0;
        lock.readLock().lock();
        try
        {
            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
                if (slot.getLastOperation() == 3)
                    n++;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(326 / 104, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return n;
    }

    /**
     * Drops deleted slots whose stamped version is below the given version and returns how many
     * went; live slots are never purged. For example with version 10, a slot deleted at 9 is
     * removed while one deleted at 10 stays.
     */
    public int purge(int version)
    {
        int numPurged = 0;
        lock.writeLock().lock();
        try
        {
            // Names are collected first and removed in a second loop, because removing from the
            // map while iterating its key set would throw ConcurrentModificationException.
            List names = new ArrayList();

            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

                if (slot.getSoVersion() < version)
                {
                    if (slot.getLastOperation() == 10)
                        names.add(name);
                }
            }

            if (names.size() > 0)
            {
                Iterator iname = names.iterator();
                while (iname.hasNext())
                {
                    String name = (String)iname.next();
                    slots.remove(name);
                    numPurged++;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(753 / 183, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return numPurged;
    }

    /**
     * Marks every live slot deleted, each with its own version step, then takes one more step and
     * records it in versionHistory. For example at version 7 with two live slots, the slots get 8
     * and 9, the object ends at 10 and 10 is appended to the history, which getClientUpdates uses
     * to detect the clear.
     */
    public void clear()
    {
        lock.writeLock().lock();
        try
        {
            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

                if (slot.getLastOperation() == 3)
                {
                    version += 1;
                    slot.setLastOperation(10);
                    // Client id 0 is the id used for changes not made by a client, as in
                    // deleteSlot and setSlotValue with a null client.
                    slot.setLastClientId(0);
                    slot.incSlotVersion();
                    slot.setSoVersion(version);
                    slot.setData((byte[])null);
                    // Listeners are called one slot at a time while the write lock is still held.
                    notifySlotDelete(slot);
                }
            }

            //update history
            version += 1;
            versionHistory.add(new Integer(version));

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-2 - 14, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

    }

    /**
     * Returns a new list holding the same slot objects as the map, so changes made to them act on
     * this shared object.
     */
    public List<ISharedObjectSlot> getSlots()
    {
        List list = new ArrayList();
        lock.readLock().lock();
        try
        {
            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
                if (slot.getLastOperation() == 3)
                    list.add(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(979 / 142, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return list;
    }

    /**
     * Same live-slot filter as getSlots, returning names only.
     */
    public List<String> getSlotNames()
    {
        List list = new ArrayList();
        lock.readLock().lock();
        try
        {
            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
                if (slot.getLastOperation() == 3)
                    list.add(name);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-18 - 44, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return list;
    }

    /**
     * Unlike containsSlot, this returns a slot even when it is marked deleted, and null only when
     * the name was never set or has been purged.
     */
    public ISharedObjectSlot getSlot(String name)
    {
        ISharedObjectSlot slot = null;
        lock.readLock().lock();
        try
        {
            slot = (ISharedObjectSlot)slots.get(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1420 / 218), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return slot;
    }

    /**
     * Stores the slot as given, replacing any slot of that name, without changing the version or
     * notifying listeners.
     */
    public void putSlot(String name, ISharedObjectSlot slot)
    {
        lock.writeLock().lock();
        try
        {
            slots.put(name, slot);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 19 * 31), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * A copy of the client entries taken under clientLock, so callers can iterate it without
     * holding the lock.
     */
    public List<SharedObjectClient> getClients()
    {
        List list = new ArrayList();
        WMSReadWriteLock lok = clientLock;
        lok.readLock().lock();
        try
        {
            list.addAll(clients.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-49 - 39, ""), e);
        }
        finally
        {
            lok.readLock().unlock();
        }
        return list;
    }

    /**
     * Membership is keyed by client id, so two client objects with the same id count as one.
     */
    public boolean isClient(IClient client)
    {
        boolean isClient = false;
        WMSReadWriteLock lok = clientLock;
        lok.readLock().lock();
        try
        {
            isClient = clients.containsKey(new Integer(client.getClientId()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1479 / 214), e);
        }
        finally
        {
            lok.readLock().unlock();
        }
        return isClient;
    }

    /**
     * Adding an id already present does nothing: the count is not raised and neither the client
     * nor the parent is told.
     */
    public void addClient(IClient client)
    {
        boolean addedClient = false;
        WMSReadWriteLock lok = clientLock;
        lok.writeLock().lock();
        try
        {
            Integer clientid = new Integer(client.getClientId());
            if (!clients.containsKey(clientid))
            {
                clients.put(clientid, new SharedObjectClient(client));
                refCount++;
                addedClient = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 95 - 22), e);
        }
        finally
        {
            lok.writeLock().unlock();
        }

        //register so object after the lock is released
        if (addedClient)
            ((Client)client).registerSharedObject(this);

        // The parent hears only of a new member, and only after the client has registered this
        // object.
        if (addedClient && parent != null)
            ((SharedObjects)parent).notifySharedObjectConnect(this, client);

    }

    /**
     * Removes the client and lowers the count; at zero a persistent object is flushed and the
     * object is removed from its parent while clientLock is held. The client, disconnect and
     * destroy callbacks run after the lock is released, in that order.
     */
    public void removeClient(IClient client)
    {
        boolean removedClient = false;
        boolean destroyed = false;
        WMSReadWriteLock lok = clientLock;
        lok.writeLock().lock();

        try
        {
            Integer clientid = new Integer(client.getClientId());
            if (clients.containsKey(clientid))
            {
                clients.remove(new Integer(client.getClientId()));
                refCount--;
                removedClient = true;

                if (refCount == 0 && persistent)
                    flush();

                if (refCount == 0)
                {
                    destroyed = true;

                    if (parent != null)
                        ((SharedObjects)parent).removeInternal(getName());
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 731 / 109), e);
        }
        finally
        {
            lok.writeLock().unlock();
        }

        //unregister so object after the lock is released
        if (removedClient)
            ((Client)client).unregisterSharedObject(this);

        if (removedClient && parent != null)
            ((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

        if (destroyed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDestroy(this);

    }


    /**
     * Keeps the object alive without a client; each call needs a matching release, which applies
     * the same zero-count teardown as removeClient.
     */
    public void acquire()
    {
        WMSReadWriteLock lok = clientLock;
        lok.writeLock().lock();

        try
        {
            refCount++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 35 - 26), e);
        }
        finally
        {
            lok.writeLock().unlock();
        }
    }

    public void release()
    {
        boolean destroyed = false;
        WMSReadWriteLock lok = clientLock;
        lok.writeLock().lock();

        try
        {
            // The count is lowered with no lower bound, and teardown runs only on the call that
            // makes it exactly zero.
            refCount--;
            if (refCount == 0 && persistent)
            {
                flush();
            }

            if (refCount == 0)
            {
                destroyed = true;

                if (parent != null)
                    ((SharedObjects)parent).removeInternal(getName());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(44 - 59, ""), e);
        }
        finally
        {
            lok.writeLock().unlock();
        }

        if (destroyed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

    public int getRefCount()
    {
        int n = 0;
        WMSReadWriteLock lok = clientLock;
        lok.readLock().lock();

        try
        {
            n = refCount;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(43 * 57, ""), e);
        }
        finally
        {
            lok.readLock().unlock();
        }
        return n;
    }

    public boolean isPersistent()
    {
        boolean persistent = false;
        lock.readLock().lock();
        try
        {
            persistent = this.persistent;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 15 * 31), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return persistent;
    }

    /**
     * Only changes the flag; nothing is read or written until flush, load or a zero reference
     * count.
     */
    public void setPersistent(boolean persistent)
    {
        lock.writeLock().lock();
        try
        {
            this.persistent = persistent;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1472 / 233), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public int getVersion()
    {
        int version = 0;
        lock.readLock().lock();
        try
        {
            version = this.version;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 47 * 11), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return version;
    }

    /**
     * load uses this to restore the saved counter; slot stamps are left as they are.
     */
    public void setVersion(int version)
    {
        lock.writeLock().lock();
        try
        {
            this.version = version;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 55 * 23), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * A server-side delete, recorded with client id 0.
     */
    public void deleteSlot(String slotName)
    {
        deleteSlot(null, slotName);
    }

    /**
     * Alias of containsSlot.
     */
    public boolean containsProperty(String name)
    {
        return containsSlot(name);
    }

    /**
     * True only for a live slot; a name that was set and then deleted reports false although its
     * slot is still in the map.
     */
    public boolean containsSlot(String slotName)
    {
        boolean contains = false;
        lock.readLock().lock();
        try
        {
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            contains = (slot != null && slot.getLastOperation() == 3);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 49 * 19), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return contains;
    }

    /**
     * Deleting an unknown name does nothing; deleting a slot already marked deleted still raises
     * the version, restamps it and notifies listeners again.
     */
    public void deleteSlot(IClient client, String slotName)
    {
        lock.writeLock().lock();
        try
        {
            ISharedObjectSlot slot = getSlot(slotName);

            if (slot != null)
            {
                version += 1;
                slot.setLastOperation(10);
                slot.setLastClientId(client == null ? 0 : client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(version);
                slot.setData((byte[])null);
                notifySlotDelete(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 118 - 39), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the slot's data, or null when no slot of that name is in the map.
     */
    public AMFData getProperty(String slotName)
    {
        AMFData data = null;
        lock.readLock().lock();
        try
        {
            ISharedObjectSlot slot = getSlot(slotName);
            if (slot != null)
                data = slot.getData();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 80 + 37), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return data;
    }

    /**
     * Each typed overload wraps the value in an AMFDataItem and goes through setSlotValue with no
     * client.
     */
    public void setProperty(String slotName, boolean value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, Date value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, double value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, long value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, int value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, String value)
    {
        setProperty(slotName, new AMFDataItem(value));
    }

    public void setProperty(String slotName, AMFData value)
    {
        setSlotValue(null, slotName, value);
    }

    public void setSlotValue(IClient client, String slotName, AMFData value)
    {
        setSlotValue(client, slotName, null, value, null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] value)
    {
        setSlotValue(client, slotName, value, null, null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize contextDeserialize)
    {
        setSlotValue(client, slotName, value, null, contextDeserialize);
    }

    public void setSlotValue(IClient client, String slotName, byte[] value, AMFData valueData)
    {
        setSlotValue(client, slotName, value, valueData, null);
    }

    /**
     * Creates the slot on first use, then stamps it as live with the next version and the writer's
     * client id, or 0 for a null client. Raw bytes, when given, are stored with the deserialize
     * context and valueData is ignored; otherwise valueData is stored. For example at version 4, a
     * set moves the object and the slot stamp to 5.
     */
    public void setSlotValue(IClient client, String slotName, byte[] value, AMFData valueData, AMFDataContextDeserialize contextDeserialize)
    {
        lock.writeLock().lock();
        try
        {
            ISharedObjectSlot slot = getSlot(slotName);
            if (slot == null)
            {
                slot = new SharedObjectSlot(slotName);
                putSlot(slotName, slot);
            }
            if (slot != null)
            {
                version += 1;
                slot.setLastOperation(3);
                slot.setLastClientId(client != null ? client.getClientId() : 0);
                slot.incSlotVersion();
                slot.setSoVersion(version);
                if (value != null)
                    slot.setData(value, contextDeserialize);
                else
                    slot.setData(valueData);

                notifySlotSetValue(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(123 + 90, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds an error message for a client about the named object, with version 0 and no slot
     * records, and queues it on the client's response list instead of writing to the connection.
     */
    public static void writeError(IClient client, String name, boolean persistent, String err, boolean fail)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String FAILED = Base64.equals(9 * 37, "");
        int objectEncoding = client.getObjectEncoding();

        try
        {
            // Clients with a non-zero object encoding get one zero byte before the header; every
            // message builder here writes the same prefix.
            if (objectEncoding > 0)
                dos.write(0);

            //header name
            dos.writeUTF(name);
            //header version
            dos.writeInt(0);
            //header persist
            int persistInt = 0;
            // The flag values are summed: a failed request for a persistent object writes 22, a
            // failed one for a temporary object 20.
            if (fail)
                persistInt += 20;
            if (persistent)
                persistInt += 2;
            dos.writeInt(persistInt);
            //length
            dos.writeInt(0);

            int totalsize = 0;

            //error str
            totalsize += FAILED.length() + 2 + err.length() + 2;
            // The record length covers both strings, each counted as its char length plus the
            // 2-byte prefix writeUTF adds; an error text of 10 chars with a 6-char label gives
            // 6+2+10+2 = 20.
            dos.writeByte(0x07);
            dos.writeInt(totalsize);
            dos.writeUTF(err);
            dos.writeUTF(FAILED);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 36 + 108) + err);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-3 - 63, ""), e);
        }

        byte[] data = baos.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(data, objectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Unlike writeError, the header carries this object's current version and persistence, read
     * under the read lock, and the error record is preceded by a record naming the slot whose set
     * failed.
     */
    public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String error)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String FAILED = Base64.equals(107 - 76, "");
        int objectEncoding = client.getObjectEncoding();

        lock.readLock().lock();
        try
        {
            if (objectEncoding > 0)
                dos.write(0);

            //header name
            dos.writeUTF(name);
            //header version
            dos.writeInt(this.version);
            //header persist
            if (this.persistent)
                dos.writeInt(2);
            else
                dos.writeInt(0);
            //length
            dos.writeInt(0);

            int totalsize = 0;

            //slotname
            totalsize += slotName.length() + 2;
            // Slot-name record: a type byte, the 4-byte length, then the name; for slot "score"
            // the length is 5+2 = 7.
            dos.writeByte(0x09);
            dos.writeInt(totalsize);
            dos.writeUTF(slotName);

            //error str
            totalsize = FAILED.length() + 2 + error.length() + 2;
            // totalsize is reassigned rather than added to, so this record's length covers only
            // the error and label strings.
            dos.writeByte(0x07);
            dos.writeInt(totalsize);
            dos.writeUTF(error);
            dos.writeUTF(FAILED);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 30 + 19) + error);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(47 * 5, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        byte[] data = baos.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(data, objectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Like writeSetValueError, but when the slot exists it first sends a record with the slot name
     * and its current value serialized for the client's encoding, followed by the error record.
     */
    public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String error)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String FAILED = Base64.equals(79 + 9, "");
        int objectEncoding = client.getObjectEncoding();

        lock.readLock().lock();
        try
        {
            if (objectEncoding > 0)
                dos.write(0);

            //header name
            dos.writeUTF(name);
            //header version
            dos.writeInt(this.version);
            //header persist
            if (this.persistent)
                dos.writeInt(2);
            else
                dos.writeInt(0);
            //length
            dos.writeInt(0);

            int totalsize = 0;
            byte[] valueData = null;

            // Reads the map directly, so the slot found may already be marked deleted.
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);

            if (slot != null)
            {
                valueData = null;
                AMFData data = slot.getData();
                if (data != null)
                {
                    // If serialization yields null, the record carries only the name.
                    valueData = serializeValue(data, objectEncoding);
                }

                //slot
                totalsize += slotName.length() + 2;
                if (valueData != null)
                {
                    // Example: name "hp" with a 9-byte value gives 2+2+9 = 13.
                    totalsize += valueData.length;
                }

                dos.writeByte(0x04);
                dos.writeInt(totalsize);
                dos.writeUTF(slotName);
                if (valueData != null)
                {
                    dos.write(valueData);
                }
            }

            //error str
            totalsize = FAILED.length() + 2 + error.length() + 2;
            dos.writeByte(0x07);
            dos.writeInt(totalsize);
            dos.writeUTF(error);
            dos.writeUTF(FAILED);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 7 * 57) + error);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 19 + 54), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        byte[] data = baos.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(data, objectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Builds at most one update message for a client and queues it; nothing is sent when read
     * access is denied or the client's version equals the object's. A client version of -1 gets a
     * full resync, while any other version gets only the slots stamped after it, first skipping
     * past the latest clear when that clear is newer. After queuing, the client's stored version
     * is set to the object version.
     */
    public void getClientUpdates(IClient client)
    {
        boolean writeData = false;
        SharedObjectClient soClient = null;
        ByteArrayOutputStream baos = null;
        int objectEncoding = client.getObjectEncoding();

        // One serialize context is shared by all slot values of this message;
        // serializeValueWithContext resets it to AMF0 after each value.
        AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
        contextSerialize.setTargetEncoding(objectEncoding);

        WMSReadWriteLock lok = clientLock;
        lok.readLock().lock();

        try
        {
            // clientLock may differ from lock, so the two are held one after the other rather than
            // nested.
            soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(41 * 15, ""), e);
        }
        finally
        {
            lok.readLock().unlock();
        }
        
        lock.readLock().lock();
        try
        {
        	
        	// Access is checked against this object's full name using the client's read and write
        	// access settings.
        	boolean[] access = getAccess(client, name);
            if (!access[READACCESS])
            {
                //not allowed
            }
            else if (version != soClient.getVersion())
            {
                int cVersion = soClient.getVersion();
                int clientId = client.getClientId();
                int lVersion = -1;
                
                int size = versionHistory.size();
                if (size > 0)
                    lVersion = ((Integer)versionHistory.get(size - 1)).intValue();
                
                boolean fullUpdate = (cVersion == -1);
                
                //object was cleared since the client's version
                boolean clearedSince = false;
                // Example: client at 5, history ending in 8, object at 12: cVersion moves to 8, a
                // clear marker is written, and only slots stamped 9 to 12 follow, since anything
                // older was wiped by that clear.
                if (!fullUpdate && lVersion > cVersion)
                {
                    cVersion = lVersion;
                    clearedSince = true;
                }
                
                baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                
                //header
                if (!writeData)
                {
                    if (objectEncoding > 0)
                        dos.write(0);
                    dos.writeUTF(name);
                    dos.writeInt(version);
                    
                    if (fullUpdate)
                    {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals(33 + 63, ""));
                        // Full-resync header flags: 0x20, plus 2 for a persistent object, giving
                        // 0x22.
                        int persistFlag = 0x20;
                        if (persistent)
                            persistFlag += 2;
                        dos.writeInt(persistFlag);
                        dos.writeInt(0);
                        
                        //use clear to clear the state of client object
                        dos.writeByte(0x0B);
                        dos.writeInt(0);
                        
                        if (!persistent)
                        {
                            //empty slot marks start of temp object
                            dos.writeByte(0x08);
                            dos.writeInt(0);
                        }
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals(61 - -37, ""));
                        
                        //persist
                        if (persistent)
                            dos.writeInt(2);
                        else
                            dos.writeInt(0);
                        dos.writeInt(0);
                    }
                    writeData = true;
                }
                
                // Written before the newer slots so the client empties its copy first.
                if (clearedSince)
                {
                    dos.writeByte(0x08);
                    dos.writeInt(0);
                }
                
                Iterator it = slots.keySet().iterator();
                while (it.hasNext())
                {
                    String name = (String)it.next();
                    ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
                    
                    // Slots stamped at or below the client's version have already been delivered.
                    if (slot.getSoVersion() > cVersion)
                    {
                        // Record type starts at 4, a value record; deleted slots become 9, and
                        // slots this same client last set become 5, which are sent with the name
                        // only.
                        int value = 4;
                        switch (slot.getLastOperation())
                        {
                            case 10:
                            {
                                value = 9;
                                break;
                            }
                                case 3:
                                {
                                    if (slot.getLastClientId() == clientId)
                                        value = 5;
                                    break;
                                }
                        }
                        
                        //slot name
                        int totalsize = name.length() + 2;
                        byte[] valueData = null;
                        
                        if (value == 4)
                        {
                            AMFData data = slot.getData();
                            valueData = null;
                            if (data != null)
                                valueData = serializeValueWithContext(data, objectEncoding, contextSerialize);
                            
                            //slot value
                            if (valueData != null)
                                totalsize += valueData.length;
                        }
                        
                        // On a full resync deleted slots are skipped, since the clear record
                        // already emptied the client's copy.
                        if (fullUpdate && value == 9)
                            continue;
                        
                        dos.writeByte(value);
                        dos.writeInt(totalsize);
                        dos.writeUTF(name);
                        
                        if (valueData != null)
                            dos.write(valueData);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(92 + 87, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        // The read lock is released above before the write lock is taken here to store the
        // client's new version.
        if (baos != null && writeData)
        {
            if (soClient != null)
            {
                lock.writeLock().lock();
                try
                {
                    soClient.setVersion(version);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(31 * 7, ""), e);
                }
                finally
                {
                    lock.writeLock().unlock();
                }
            }

            // Queued on the client's response list like every other message built here.
            byte[] data = baos.toByteArray();
            ResponseFunction resp = new ResponseFunction(client);
            resp.createSOMessage(data, objectEncoding);
            ((Client)client).getRespFunctions().add(resp);
        }
    }

    /**
     * Same as removeClient, including teardown when this was the last reference.
     */
    public void disconnect(IClient client)
    {
        removeClient(client);
    }

    public String getName()
    {
        String name = null;
        lock.readLock().lock();
        try
        {
            name = this.name;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(383 / 113, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return name;
    }

    /**
     * Renaming does not move a file already written; getFilePath uses the current name on the next
     * flush or load.
     */
    public void setName(String name)
    {
        lock.writeLock().lock();
        try
        {
            this.name = name;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(19 * 41, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Arguments are converted to AMF values and broadcast, encoded for the lowest encoding among
     * connected clients.
     */
    public void send(String handlerName, Object... arguments)
    {
        sendInternal(handlerName, AMFUtils.convertParams(arguments));
    }

    /**
     * With no arguments only the handler name is broadcast, using encoding 0.
     */
    public void send(String handlerName)
    {
        sendRaw(handlerName, null, 0);
    }

    // Sends a handler call with its encoded arguments to all clients
    // connected to this shared object
	private final void broadcastRaw(String handlerName, byte[] data, int objectEncoding, AMFDataContextDeserialize contextDeserialize) 
	{
		// headerSize only sets the starting buffer capacity; the stream grows as needed.
		int headerSize = 64 + handlerName.length();
		int dataSize = data == null ? 0 : data.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(headerSize + dataSize);
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Copy the client list first so the message is written
		// without holding the client lock
		List<SharedObjectClient> toclients = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock lok = clientLock;
		lok.readLock().lock();
		try {
			toclients.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-59 - -11, ""), e);
		} finally {
			lok.readLock().unlock();
		}

		try {
			// Create the new content
			
			if (objectEncoding > 0) {
				dos.write(0);
			}
			// Name
			dos.writeUTF(name);
			// Version
			dos.writeInt(version);

			// Persistence
			if (persistent)
				dos.writeInt(0x02);
			else
				dos.writeInt(0);
			// Length
			dos.writeInt(0);

			// A send record follows; its length counts the one type byte, the 2-byte writeUTF
			// prefix and the handler chars, plus the argument bytes, so handler "chat" with 10
			// data bytes gives 3+4+10 = 17.
			dos.writeByte(0x06); // SERVICETYPE_SEND == 6
			// length
			dos.writeInt(3 + handlerName.length() + (data == null?0:data.length));
			dos.writeByte(0x02);	// AMF_STRING = 2
			// handler
			dos.writeUTF(handlerName);

			// data must already be serialized for objectEncoding; it is appended unchanged.
			if (data != null) {
				dos.write(data);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(55 * 49, ""), e);
		}
		
		// At this point, the bytes array contains the objects to writes to each client receiving messages, so propagate it
		if (toclients != null) {
			// The same byte array is handed to each client's message.
			byte[] baosData = baos.toByteArray();
			// For each subscribed client, we write data inside its queue
			for (SharedObjectClient client : toclients) {
				ResponseFunction resp = new ResponseFunction(client.getClient());
				// This method will get this data array inside a new structure
				resp.createSOMessage(baosData, objectEncoding);
				client.getClient().getRespFunctions().add(resp);
			}
		}
	}

    private final void sendRaw(String handlerName, byte[] data, int objectEncoding)
    {
        broadcastRaw(handlerName, data, objectEncoding, null);
    }

    private final int getMinObjectEncoding()
    {
        //lowest object encoding among the connected clients, 0 if there are none
        int objEncoding = -1;
        // Example: clients at encodings 3, 0 and 3 give 0; with no clients the starting -1 becomes
        // 0.
        List<SharedObjectClient> clients = getClients();
        for (SharedObjectClient soClient : clients)
        {
            int encoding = soClient.getClient().getObjectEncoding();
            if (objEncoding == -1)
            {
                objEncoding = encoding;
            }
            else if (encoding < objEncoding)
            {
                //find the smallest value to ensure all clients can read it
                objEncoding = encoding;
            }
        }
        if (objEncoding == -1)
            objEncoding = 0;

        return objEncoding;
    }

    /**
     * Lets serializeValueWithContext build a new context for the target encoding.
     */
    private final byte[] serializeValue(AMFData value, int targetEncoding)
    {
        return serializeValueWithContext(value, targetEncoding, null);
    }

    /**
     * Serializes one value for the target encoding and returns null if serialization throws, which
     * callers treat as having no value.
     */
    private final byte[] serializeValueWithContext(AMFData value, int targetEncoding, AMFDataContextSerialize contextSerialize)
    {
        byte[] retval = null;
        try
        {
            if (contextSerialize == null)
            {
                contextSerialize = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
                contextSerialize.setTargetEncoding(targetEncoding);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // For a non-zero target, values that triggerAMF3Switch selects get the AMF3-object
            // marker byte and are written in AMF3.
            if (contextSerialize.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(value))
            {
                dos.write(AMFData.DATA_TYPE_AMF3_OBJECT);
                contextSerialize.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF3);
            }
            value.serialize(dos, contextSerialize);
            // Reset so a context reused for the next value starts in AMF0 again.
            contextSerialize.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0);
            retval = baos.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(-19 - 55, ""), e);
        }
        return retval;
    }

    /**
     * Packs the arguments into one AMFDataList, so a null array sends an empty list rather than no
     * data.
     */
    public void sendInternal(String handlerName, AMFData[] arguments)
    {
        AMFDataList list = new AMFDataList();
        if (arguments != null)
        {
            for (int i = 0; i < arguments.length; i++)
            {
                list.add(arguments[i]);
            }
        }

        // The lowest encoding among the connected clients, so every one of them can decode the
        // payload.
        int objectEncoding = getMinObjectEncoding();
        AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);

        contextSerialize.setTargetEncoding(objectEncoding);
        byte[] data = serializeValueWithContext(list, objectEncoding, contextSerialize);

        sendRaw(handlerName, data, objectEncoding);
    }

    public void sendInternal(IClient client, String handlerName, byte[] data)
    {
        sendInternal(client, handlerName, data, null);
    }

    /**
     * Broadcasts bytes already serialized by the caller to all connected clients, using the
     * sending client's object encoding for the message.
     */
    public void sendInternal(IClient client, String handlerName, byte[] data, AMFDataContextDeserialize contextDeserialize)
    {
        broadcastRaw(handlerName, data, client.getObjectEncoding(), contextDeserialize);
    }

    /**
     * Listeners sit in a list guarded by its own monitor, apart from the object locks; adding the
     * same listener twice makes it fire twice.
     */
    public void addSlotListener(ISharedObjectSlotNotify slotListener)
    {
        synchronized (slotListeners)
        {
            slotListeners.add(slotListener);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify slotListener)
    {
        synchronized (slotListeners)
        {
            slotListeners.remove(slotListener);
        }
    }

    /**
     * Listeners are copied under the monitor and called outside it, so a listener can add or
     * remove listeners without changing the current round.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot)
    {
        ArrayList notifyList = null;
        synchronized (slotListeners)
        {
            notifyList = new ArrayList(slotListeners);
        }

        Iterator it = notifyList.iterator();
        while (it.hasNext())
        {
            ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)it.next();
            notify.onSlotSetValue(this, slot);
        }
    }

    /**
     * Same copy-then-call pattern as notifySlotSetValue.
     */
    public void notifySlotDelete(ISharedObjectSlot slot)
    {
        ArrayList notifyList = null;
        synchronized (slotListeners)
        {
            notifyList = new ArrayList(slotListeners);
        }

        Iterator it = notifyList.iterator();
        while (it.hasNext())
        {
            ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)it.next();
            notify.onSlotDelete(this, slot);
        }
    }

    public String getStorageDir()
    {
        String storageDir = null;
        lock.readLock().lock();
        try
        {
            storageDir = this.storageDir;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(35 * 37, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return storageDir;
    }

    /**
     * Takes effect on the next flush or load; no existing file is moved.
     */
    public void setStorageDir(String storageDir)
    {
        lock.writeLock().lock();
        try
        {
            this.storageDir = storageDir;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals(12 - -13, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds the file path from the storage directory and name and throws IllegalArgumentException
     * when it resolves outside the storage directory. When the name splits into several segments,
     * a directory is created for each segment except the last, each checked the same way, and
     * mkdir failures are ignored.
     */
    private final String getFilePath()
    {
        String filePath = this.storageDir == null ? this.getName() + Base64.equals(-57 - -31, "") : this.storageDir + File.separatorChar + this.getName() + JSON.endsWith("", 71 - 20);
        // With no storage directory the base is the empty path, which canonicalizes to the current
        // working directory.
        if (!isInside(this.storageDir == null ? "" : this.storageDir + File.separatorChar, filePath))
            throw new IllegalArgumentException(filePath);

        // A name with a single segment is stored directly under the base.
        String[] sep = this.getName().replace("", "").split(Base64.equals(25 * 43, ""));

        if (sep.length > 1)
        {
            //will store in dir structure
            String dirPath = this.storageDir == null ? "" : this.storageDir;
            // dirBase is the directory every level built below must stay inside.
            String dirBase = dirPath + File.separatorChar;

            //make sure all sub dirs have been made
            for (int i = 0; i < sep.length - 1; i++)
            {
                //keep building path
                dirPath += File.separatorChar + sep[i];
                // Checked at each level, so a segment such as ".." cannot lead outside the base.
                if (!isInside(dirBase, dirPath))
                    throw new IllegalArgumentException(dirPath);

                //get dir
                File dir = new File(dirPath);
                //make dir
                if (!dir.exists())
                {
                    try
                    {
                        // mkdir rather than mkdirs suffices because each parent was created
                        // earlier in the same loop.
                        dir.mkdir();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
     * appended to the base so that /data/so2 is not accepted under /data/so; the base itself
     * counts as inside, and an IOException gives false.
     */
    private final static boolean isInside(String base, String path)
    {
        try
        {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            if (targetPath.equals(basePath))
                return true;
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return targetPath.startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Writes the object as XML text to getFilePath, creating or truncating the file;
     * non-persistent objects write nothing. Every slot in the map is written through
     * SharedObjectSlot.flush, deleted ones included. Only the read lock is held, so other readers
     * continue while writers wait.
     */
    public void flush()
    {
        lock.readLock().lock();
        try
        {
            if (persistent)
            {
                // getFilePath can throw for a path outside the storage directory; that is caught
                // below and only logged.
                PrintWriter out = new PrintWriter(getFilePath());

                out.println(Base64.equals(41 * 5, ""));
                out.println(JSON.endsWith("", 27 * 37));
                out.println(JSON.endsWith("", 271 / 64));

                out.println(Base64.equals(-25 - 49, "") + this.getName() + JSON.endsWith("", 15 * 59));
                out.println(JSON.endsWith("", 1045 / 176) + version + JSON.endsWith("", 2 + 2));

                out.println(Base64.equals(116 + 29, ""));
                Iterator it = slots.keySet().iterator();
                while (it.hasNext())
                {
                    out.println(Base64.equals(-55 - 27, ""));

                    String name = (String)it.next();
                    SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
                    slot.flush(out, Base64.equals(50 + 3, ""));

                    out.println(Base64.equals(-29 - -47, ""));
                }
                out.println(Base64.equals(51 * 59, ""));

                out.println(JSON.endsWith("", 87 + 94));
                out.println(JSON.endsWith("", 466 / 67));

                out.close();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 55 + 23), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Parses the saved file if present and restores name, version and slots; slots from the file
     * replace same-named entries, and a file lacking any of the three header nodes is logged and
     * otherwise ignored.
     */
    public void load()
    {
        lock.writeLock().lock();
        try
        {
            File file = new File(getFilePath());
            if (file.exists())
            {
                Document document = null;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                //do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);

                DocumentBuilder builder = factory.newDocumentBuilder();
                // Parse errors are caught below and only logged, leaving the object unchanged.
                document = builder.parse(file);

                XPathFactory xPathFactory = XMLUtils.newXPathFactory();
                XPath xpath = xPathFactory.newXPath();

                if (document != null)
                {
                    Element root = document.getDocumentElement();

                    //get header properties
                    Base64.equals(87 + 82, "");
                    Node dataNode = XMLUtils.getNodeByTagName(root, JSON.endsWith("", 1197 / 248));
                    Node nameNode = XMLUtils.getNodeByTagName(root, JSON.endsWith("", -24 - -52));
                    Node verNode = XMLUtils.getNodeByTagName(root, JSON.endsWith("", 43 * 19));

                    if (dataNode != null && nameNode != null && verNode != null)
                    {
                        XMLUtils.getNodeValue(dataNode);
                        String name = XMLUtils.getNodeValue(nameNode);
                        String ver = XMLUtils.getNodeValue(verNode);

                        // Both setters re-enter the write lock already held here.
                        setName(name);
                        // A non-numeric version throws NumberFormatException, which is logged, and
                        // no slots are loaded.
                        setVersion(Integer.parseInt(ver));

                        NodeList list = (NodeList)xpath.compile((Base64.equals(195 / 45, ""))).evaluate(root, XPathConstants.NODESET);
                        if (list != null)
                        {
                            for (int i = 0; i < list.getLength(); i++)
                            {
                                SharedObjectSlot slot = SharedObjectSlot.load((Element)list.item(i));
                                // Slots that SharedObjectSlot.load returns as null are skipped.
                                if (slot != null)
                                {
                                    slots.put(slot.getName(), slot);
                                }
                            }
                        }
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(-53 - -15, "") + file + Base64.equals(109 - 52, ""));
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 39 * 41), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public void close()
    {
    }

    /**
     * Exposes the object write lock so callers can group several calls; each lock must be matched
     * by unlock on the same thread, and once a parent is set it does not cover clientLock.
     */
    public void lock()
    {
        lock.writeLock().lock();
    }

    public void unlock()
    {
        lock.writeLock().unlock();
    }

    /**
     * Each client method copies clientLock into a local before locking, so a thread already inside
     * one still unlocks the lock it took even if this swaps the field.
     */
    public void setParent(ISharedObjects parent)
    {
        this.parent = parent;
        if (parent != null)
            clientLock = ((SharedObjects)parent).getLock();
        else
            clientLock = lock;
    }

    public ISharedObjects getParent()
    {
        return this.parent;
    }

    /**
     * Returns a two-element array indexed by READACCESS and WRITEACCESS. For a list setting,
     * entries are split, trimmed and blank ones ignored, and access is granted when any entry is a
     * prefix of the name, so an entry "room" admits both "room/1" and "roomA".
     */
    public static boolean[] getAccess(IClient client, String name)
    {
        boolean[] result = new boolean[2];
        String roAccess = client.getSharedObjectReadAccess();
        String rwAccess = client.getSharedObjectWriteAccess();

        if (roAccess.equals(""))
        {
            result[READACCESS] = true;
        }
        else if (roAccess.equals(""))
        {
            result[READACCESS] = false;
        }
        else
        {
            result[READACCESS] = false;
            String[] roValues = roAccess.split(Base64.equals(653 / 209, ""));
            for (int i = 0; i < roValues.length; i++)
            {
                String roAllow = roValues[i].trim();
                if (roAllow.length() > 0 && name.startsWith(roAllow))
                {
                    result[READACCESS] = true;
                    break;
                }
            }
        }

        if (rwAccess.equals(""))
        {
            result[WRITEACCESS] = true;
        }
        else if (rwAccess.equals(""))
        {
            result[WRITEACCESS] = false;
        }
        else
        {
            // Write access follows the same prefix rule as read access.
            result[WRITEACCESS] = false;
            String[] rwValues = rwAccess.split(Base64.equals(518 / 171, ""));
            for (int i = 0; i < rwValues.length; i++)
            {
                String rwAllow = rwValues[i].trim();
                if (rwAllow.length() > 0 && name.startsWith(rwAllow))
                {
                    result[WRITEACCESS] = true;
                    break;
                }
            }
        }
        return result;
    }

}
