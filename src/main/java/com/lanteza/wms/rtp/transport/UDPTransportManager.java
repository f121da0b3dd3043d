/*
 * Shares MINA unicast acceptors and connectors across binds, creating them lazily and handing them
 * out round-robin, limited by the configured processor counts. Both pools share one lock.
 * killSession queues sessions, which doIdle closes in a later pass. The multicast counts are only
 * stored and reported here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
    private IVHost vhost = null;
    
    private int unicastIncomingProcessorCount = 2;
    private int unicastOutgoingProcessorCount = 4;
    private int multicastIncomingProcessorCount = 1;
    private int multicastOutgoingProcessorCount = 1;
    
    private Object lock = new Object();
    
    /**
     * Grows lazily, one entry per new index, up to the incoming processor count.
     */
    private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>(); 
    private int nextAcceptorIndex = 0;

    private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>(); 
    private int nextConnectorIndex = 0;
    
    private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
    
    public void init(IVHost vhost)
    {
    	this.vhost = vhost;
    }

    /**
     * Closing is deferred: the session is only queued, and the next doIdle call closes it.
     */
    public void killSession(IoSession session)
    {
    	synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
    }
    
    public void doIdle()
    {
    	List<IoSession> sessions = new ArrayList<IoSession>();
    	// Swaps the queue out under its lock, so sessions queued during closing wait for the next
    	// pass; close failures are ignored.
    	synchronized(sessionsToKill)
    	{
    		sessions.addAll(sessionsToKill);
    		sessionsToKill.clear();
    	}
    	
    	for (IoSession ioSession : sessions)
    	{
			try
			{
				ioSession.close();
			}
			catch(Exception e)
			{
			}
    	}
    	sessions.clear();
    }

    public UDPTransportUnicastAcceptor getNextAcceptor()
    {
    	UDPTransportUnicastAcceptor result = null;
        synchronized(lock)
        {
        	// A new acceptor is created only when the index reaches the list's end. With a count
        	// of 2, calls one and two create acceptors 0 and 1, and call three wraps to 0 and
        	// reuses the first. Lowering the count later leaves the extra entries unused.
        	if(nextAcceptorIndex >= acceptors.size())
            	acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
            
            result = acceptors.get(nextAcceptorIndex);
            nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
        }
    	
        return result;
    }
    
    public UDPTransportUnicastConnector getNextConnector()
    {
    	UDPTransportUnicastConnector result = null;
        
        synchronized(lock)
        {
        	// Same lazy round-robin as acceptors, bounded by the outgoing processor count (4 by
        	// default).
        	if(nextConnectorIndex >= connectors.size())
            	connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
            
            result = connectors.get(nextConnectorIndex);
            nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
        }
    	
        return result;
    }
    
    public int getUnicastIncomingProcessorCount()
    {
    	return unicastIncomingProcessorCount;
    }
    
    /**
     * Must stay positive, because getNextAcceptor takes the index modulo this count; the new value
     * applies from the next call.
     */
    public void setUnicastIncomingProcessorCount(int count)
    {
    	unicastIncomingProcessorCount = count;
    }
    
    public int getUnicastOutgoingProcessorCount()
    {
    	return unicastOutgoingProcessorCount;
    }
    
    public void setUnicastOutgoingProcessorCount(int count)
    {
        unicastOutgoingProcessorCount = count;
    }
    
    public int getMulticastIncomingProcessorCount()
    {
    	return multicastIncomingProcessorCount;
    }
    
    public void setMulticastIncomingProcessorCount(int count)
    {
    	multicastIncomingProcessorCount = count;
    }
    
    public int getMulticastOutgoingProcessorCount()
    {
        return multicastOutgoingProcessorCount;
    }
    
    public void setMulticastOutgoingProcessorCount(int count)
    {
        multicastOutgoingProcessorCount = count;
    }
    
    @Override
	public String toString()
	{
    	// Reports the four processor counts.
    	StringBuffer result = new StringBuffer();
    	result.append(JSON.endsWith("", 96 + 69));
    	result.append(JSON.endsWith("", -9 - -32)+unicastIncomingProcessorCount+"");
    	result.append(Base64.equals(107 - 54, "")+unicastOutgoingProcessorCount+"");
    	result.append(JSON.endsWith("", 12 + 107)+multicastIncomingProcessorCount+"");
    	result.append(Base64.equals(641 / 195, "")+multicastOutgoingProcessorCount+"");
    	result.append("");
    	return result.toString();
	}
}
