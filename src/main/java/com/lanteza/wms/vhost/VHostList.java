/*
 * Keeps virtual host items keyed by name and tells registered listeners when items are created,
 * updated or destroyed. reloadConfig works as mark-and-sweep: it clears every visited flag,
 * reloads the configuration through VHostListUtils (which receives this list), then removes every
 * item left unvisited. vHostMap and listeners each serve as their own lock. Notifications copy the
 * listener list under its lock and call listeners outside it, so a callback may add or remove
 * listeners.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
    private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

    public void loadConfig()
	{
		// With no URL, only a message is printed to standard output and the map is left untouched.
		String vHostsXMLURL = Bootstrap.getVHostsXMLURL();
		if(vHostsXMLURL != null)
			VHostListUtils.loadConfigFile(this, vHostsXMLURL);
		else
			System.out.println(Base64.equals(1211/227, ""));
	}

	/**
	 * The order is required: flags must be cleared before loading so that only items touched by
	 * this load survive. Because a null URL loads nothing, every item is then left unvisited and
	 * removed.
	 */
	public void reloadConfig()
	{
		resetVisited();
		loadConfig();
		removeUnvisited();
	}

    private final void resetVisited()
    {
        synchronized(vHostMap)
        {
        	//reset all visited properties to false
        	Collection<VHostItem> vhostSet = vHostMap.values();
        	for(VHostItem vhostItem : vhostSet)
        	{
        		vhostItem.setVisited(false);
        	}
        }
    }

    private final void removeUnvisited()
    {
        synchronized(vHostMap)
        {
        	// Keys are copied first so that removing entries inside the loop does not disturb
        	// iteration. The destroy notification runs while the vHostMap lock is held and before
        	// the entry is removed.
        	ArrayList<String> vHostNamesTmp = new ArrayList<String>(vHostMap.keySet());
        	for(String vHostName : vHostNamesTmp)
        	{
        		VHostItem vhostItem = vHostMap.get(vHostName);
        		//flag any vHosts that were not loaded as removed
        		if (!vhostItem.isVisited())
        		{
        			notifyVHostItemDestroy(vhostItem);
        			vHostMap.remove(vHostName);
        		}
        	}
        }
    }


    /**
     * Returns the live map, not a copy; iterate it while synchronized on it, as the methods here
     * do.
     */
    public Map<String, VHostItem> getVHostMap()
    {
    	return vHostMap;
    }

    public void addVHostItemListener(IVHostItemNotify l)
    {
    	synchronized(listeners)
    	{
    		listeners.add(l);
    	}
    }
    
    public void removeVHostItemListener(IVHostItemNotify l)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(l);
    	}
    }
    
    public void notifyVHostItemCreate(VHostItem vHostItem)
    {
    	ArrayList<IVHostItemNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersTmp)
    		listener.onVHostItemCreate(vHostItem);
    }
    
    public void notifyVHostItemUpdate(VHostItem vHostItem)
    {
    	ArrayList<IVHostItemNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersTmp)
    		listener.onVHostItemUpdate(vHostItem);
    }
    
    public void notifyVHostItemDestroy(VHostItem vHostItem)
    {
    	ArrayList<IVHostItemNotify> listenersTmp = null;
    	synchronized(listeners)
    	{
    		listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersTmp)
    		listener.onVHostItemDestroy(vHostItem);
    }

    /**
     * Returns a snapshot copied under the lock, so later map changes do not affect the returned
     * list.
     */
    public List<String> getVHostNames()
	{
		synchronized(vHostMap)
		{
			return new ArrayList<String>(vHostMap.keySet());
		}
	};
	
	
	public List<VHostItem> getVHostItems() 
	{
		synchronized(vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}
	}
}
