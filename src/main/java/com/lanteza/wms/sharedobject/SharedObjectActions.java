/*
 * Static entry points for client operations on named shared objects. Each one picks the persistent
 * or transient container of the client's application instance, looks up the object by name, and
 * checks the flags from SharedObject.getAccess. Index 0 of those flags gates joining, and index 1
 * gates creating, changing, sending and deleting. A refused or impossible operation writes an
 * error back to the client instead of throwing. Each overload without a context passes null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
    /**
     * Connect client to the shared object or shared object container
     */
    public static void connect(IClient client, String soName, boolean isPersistent)
    {
        connect(client, soName, isPersistent, null);
    }
    
    /**
     * Connect client to the shared object or shared object container
     */
    public static void connect(IClient client, String soName, boolean isPersistent, AMFDataContextDeserialize contextDeserialize)
    {
        // The access flags are read once, before the lookup, and used for the rest of the call.
        boolean[] allowed = SharedObject.getAccess(client, soName);
        // The container is chosen by isPersistent, so persistent and transient objects with the
        // same name are separate.
        ISharedObjects sharedObjectsContainer = client.getAppInstance().getSharedObjects(isPersistent);
        ISharedObject so = sharedObjectsContainer.get(soName);
        if (so == null)
        {
            // Only connect creates missing objects; the new object uses the container's storage
            // directory and is registered under soName.
            if (allowed[1])
            {
                so = new SharedObject(soName, isPersistent, sharedObjectsContainer.getStorageDir());
                sharedObjectsContainer.put(soName, so);
            }
            else
            {
                SharedObject.writeError(client, soName, isPersistent, Base64.equals(37*41,""), true);
            }
        }
        // Runs for both found and new objects; when creation was refused, so is still null, no
        // second error is written.
        if (so != null)
        {
            // When creation is allowed but joining is not, the new object stays in the container
            // even though the client is refused.
            if (allowed[0])
                so.addClient(client);
            else
            {
                SharedObject.writeError(client, soName, isPersistent, Base64.equals(689/226,""), true);
            }
        }
    }

    /**
     * Set slot value
     */
    public static void setValue(IClient client, String soName, boolean isPersistent, String slotName, byte[] data)
    {
        setValue(client, soName, isPersistent, slotName, data, null);
    }

    /**
     * Set slot value
     */
    public static void setValue(IClient client, String soName, boolean isPersistent, String slotName, byte[] data, AMFDataContextDeserialize contextDeserialize)
    {
        boolean[] allowed = SharedObject.getAccess(client, soName);
        ISharedObjects sharedObjectsContainer = client.getAppInstance().getSharedObjects(isPersistent);
        ISharedObject so = sharedObjectsContainer.get(soName);
        if (so != null)
        {
            // The cast expects the container to hold SharedObject instances; any other
            // ISharedObject would throw ClassCastException.
            if (allowed[1])
                ((SharedObject)so).setSlotValue(client, slotName, data, contextDeserialize);
            else
                so.writeSetValueError(client, soName, isPersistent, slotName, JSON.endsWith("", 41*55));
        }
        else
        {
            // Unlike connect, setValue never creates the object; a missing name only writes an
            // error.
            SharedObject.writeError(client, soName, isPersistent, JSON.endsWith("", 71+89), false);
        }
    }

    /**
     * Send
     */
    public static void send(IClient client, String soName, boolean isPersistent, String handler, byte[] data)
    {
        send(client, soName, isPersistent, handler, data, null);
    }
    
    /**
     * Send
     */
    public static void send(IClient client, String soName, boolean isPersistent, String handler, byte[] data, AMFDataContextDeserialize contextDeserialize)
    {
        boolean[] allowed = SharedObject.getAccess(client, soName);
        ISharedObjects sharedObjectsContainer = client.getAppInstance().getSharedObjects(isPersistent);
        ISharedObject so = sharedObjectsContainer.get(soName);
        if (so != null)
        {
            // Same cast and same index-1 rule as setValue.
            if (allowed[1])
                ((SharedObject)so).sendInternal(client, handler, data, contextDeserialize);
            else
            {
                String slotName = Base64.equals(1098/186,"");
                so.writeSetValueError(client, Base64.equals(7+63,""), isPersistent, JSON.endsWith("", 38-53), slotName);
            }
        }
        else
        {
            SharedObject.writeError(client, soName, isPersistent, JSON.endsWith("", 1359/196), false);
        }
    }

    /**
     * Disconnect client from the shared object
     */
    public static void disconnect(IClient client, String soName, boolean isPersistent)
    {
        disconnect(client, soName, isPersistent, null);
    }

    /**
     * Disconnect client from the shared object
     */
    public static void disconnect(IClient client, String soName, boolean isPersistent, AMFDataContextDeserialize contextDeserialize)
    {
        // No access check: any client can leave an object that exists.
        ISharedObjects sharedObjectsContainer = client.getAppInstance().getSharedObjects(isPersistent);
        ISharedObject so = sharedObjectsContainer.get(soName);
        if (so != null)
            so.removeClient(client);
        else
        {
            SharedObject.writeError(client, soName, isPersistent, Base64.equals(74+99,""), false);
        }
    }
    
    /**
     * Delete
     */
    public static void delete(IClient client, String soName, boolean isPersistent, String slotName)
    {
        delete(client, soName, isPersistent, slotName, null);
    }

    /**
     * Delete
     */
    public static void delete(IClient client, String soName, boolean isPersistent, String slotName, AMFDataContextDeserialize contextDeserialize)
    {
        boolean[] allowed = SharedObject.getAccess(client, soName);
        ISharedObjects sharedObjectsContainer = client.getAppInstance().getSharedObjects(isPersistent);
        ISharedObject so = sharedObjectsContainer.get(soName);
        if (so != null)
        {
            // Deleting needs the same index-1 flag as setting a value.
            if (allowed[1])
                so.deleteSlot(client, slotName);
            else
                so.writeDeleteError(client, soName, isPersistent, slotName, Base64.equals(65+76,""));
        }
        else
        {
            SharedObject.writeError(client, soName, isPersistent, Base64.equals(6+119,""), false);
        }
    }
}
