/*
 * Routes each bind by direction. Direction 1 goes to the UDPPortSharingManager with this object as
 * owner. Other directions go to one lazily created inner transport: RTPMulticastTransport if the
 * multicast flag is set, otherwise RTPUDPTransportMina. Every bound address is recorded in holders
 * under NetworkUtils' unique string, along with its route, so unbind and unbindAll send each
 * address back the way it came.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * multicast here means the address was handed to the port sharing manager, not the inner
	 * transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean multicast = false;
		
		AddressHolder(InetSocketAddress address, boolean multicast)
		{
			this.address = address;
			this.multicast = multicast;
		}
	}
	
	/**
	 * Chooses the inner transport type; bind declares a local of the same name meaning direction
	 * 1.
	 */
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<String,AddressHolder> holders = new HashMap<String,AddressHolder>();
	private Object lock = new Object();

	public void init(UDPPortSharingManager portSharingManager,boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * The inner transport is created once under the lock and given this object's context via
	 * copyContext before it is returned.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport result = null;
		synchronized(lock)
		{
			if(transport == null)
			{
				if(multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				transport.copyContext(this);				
			}
			result = transport;
		}
		return result;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig rtpUdpDatagramConfig,IUDPMessageHandler msgHandler,String localAddr, int localPort,String remoteAddr, int remotePort,int direction)
	{
		InetSocketAddress bindAddress=null;
		if(localAddr == null)
			bindAddress = new InetSocketAddress(localPort);
		else
			bindAddress = new InetSocketAddress(localAddr,localPort);
	
		// Direction 1 is the only case routed to port sharing.
		boolean multicast = (direction == 1);
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.equals(21 * 3, "")+this.getLoggingContextStr()+JSON.endsWith("", 31 - 30)+localPort+Base64.equals(32 + 56, "")+(direction==1)+Base64.equals(-35 - 5, "")+portSharingManager.isPortAutoAssigned(localPort)+Base64.equals(31 + 62, "")+multicast);
		
		IUDPTransport innerTransport = null;
		String key = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		synchronized(lock)
		{
			if(!multicast)
				innerTransport = getOrCreateTransport();
			
			// Recorded before the real bind is attempted; a second bind on the same address
			// replaces the earlier holder.
			holders.put(key, new AddressHolder(bindAddress,multicast));
		}

		Executor executor = getExecutor();
		
		// The inner transport's return value is not consulted; the requested address is returned
		// either way.
		if(innerTransport != null)
			innerTransport.bind(rtpUdpDatagramConfig,msgHandler,localAddr, localPort,remoteAddr, remotePort,direction);
		else
			portSharingManager.bind(this,bindAddress,msgHandler,executor,rtpUdpDatagramConfig);

		return bindAddress;
	}

	protected void unbind(AddressHolder holder,IUDPTransport innerTransport)
	{
		if(holder != null)
		{
			// Non-multicast holders need a non-null innerTransport; both callers obtain one
			// whenever such a holder exists.
			if(!holder.multicast)
				innerTransport.unbind(holder.address);
			else
				portSharingManager.unbind(this, holder.address);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		AddressHolder holder = null;
		IUDPTransport innerTransport = null;
		String key = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		synchronized(lock)
		{
			// For an unknown address the holder is null, so the following unbind does nothing.
			holder = holders.remove(key);
			if(holder != null && !holder.multicast)
				innerTransport = getOrCreateTransport();
		}
		unbind(holder,innerTransport);
	}

	@Override
	public void unbindAll()
	{
		List<AddressHolder> unbindList = new ArrayList<AddressHolder>();
		
		IUDPTransport innerTransport = null;
		synchronized(lock)
		{
			for (AddressHolder addressHolder : holders.values())
			{
				if(addressHolder != null)
				{
					// The inner transport is fetched only if some holder uses it, so it stays null
					// when every entry went to port sharing.
					if(!addressHolder.multicast)
						innerTransport = getOrCreateTransport();
					unbindList.add(addressHolder);
				}
			}
			holders.clear();
		}

		for (AddressHolder addressHolder : unbindList)
		{
			// Unbinding happens after the lock is released, using the list copied under it.
			unbind(addressHolder,innerTransport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
