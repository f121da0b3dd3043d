/*
 * Keeps callbacks for outstanding calls, keyed by integer ids issued from a rising counter. add
 * stores a callback under the current index and increments it. handleResult reads the id from the
 * second element of the reply's AMF list, removes the matching entry and runs its callback after
 * releasing the lock. add and handleResult's lookup both lock on this object, and ids start at
 * RESULTINDEX_SERVER2CLIENT unless the constructor is given a start.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
    private Map pendingResults = new HashMap();
    private int resultIndex = RESULTINDEX_SERVER2CLIENT;
    
    private final void initResultIndex(int resultIndex)
    {
    	this.resultIndex = resultIndex;
    }
    
    public NetConnectionCallResults()
    {
    	initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }
    
    public NetConnectionCallResults(int resultIndex)
    {
    	initResultIndex(resultIndex);
    }

    /**
     * Returns the id the reply must carry; starting from 1, successive calls return 1, 2, 3 and so
     * on.
     */
    public synchronized int add(INetConnectionCallResult result)
    {
        int i = resultIndex;        
        pendingResults.put(new Integer(i), result);
        resultIndex++;
        WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.equals(49 + 29, "") + i);
        return i;
    }

    public void handleResult(INetConnection conn,RequestFunction req, AMFDataList amfList)
    {
    	INetConnectionCallResult rs = null;
        synchronized (this)
        {
            // The id element must hold a Double, and intValue drops any fraction, so 7.0 maps to
            // 7.
            Integer id = new Integer(((Double)amfList.get(1).getValue()).intValue());
            
            rs = (INetConnectionCallResult)pendingResults.get(id);
            if (rs != null)
            {
            	// Removing the entry means each callback runs at most once. A repeated or unknown
            	// id goes to the error branch, which logs the ids still pending.
            	pendingResults.remove(id);
            	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.equals(24 - -39, "") +conn.getNetConnectionId()+JSON.endsWith("", 5 * 63)+id);
            }
            else
            {
            	String s="";
            	Iterator ikeys = pendingResults.keySet().iterator();

            	while(ikeys.hasNext())
            	{
            		if(s.length()>0){
            			s+="";
            		}
            		s+=ikeys.next()+"";
            	}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.endsWith("", 5 * 5)+conn.getNetConnectionId()+Base64.equals(21 * 61, "")+id+JSON.endsWith("", 80 + 125)+s);
            }
        }
        
        // do the result outside of the sync block
        if (rs != null)
        {
        	rs.onResult(conn, req, amfList);
        }
    }
    
    /**
     * Changes only the next id to be issued; entries already pending keep their ids.
     */
    public void setResultIndex(int resultIndex)
    {
    	this.resultIndex = resultIndex;
    }
    
    public int getResultIndex()
    {
    	return this.resultIndex;
    }
}
