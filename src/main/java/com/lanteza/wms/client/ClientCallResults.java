/*
 * Matches replies to calls by a numeric index. add stores a callback under the next index and
 * returns that index. handleResult reads the index from the reply's second parameter, removes the
 * stored callback and invokes it. The counter starts at one of two constants, chosen by the
 * constructor, and can be read or moved with getResultIndex and setResultIndex.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	
	private Map results = new HashMap();
	private int nextResultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults()
	{
		initIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int initIndex)
	{
		initIndex(initIndex);
	}

	private final void initIndex(int initIndex)
	{
		nextResultIndex = initIndex;
	}
	
	/**
	 * Indices rise by one per call. With the default start, the first add returns 120781448 and
	 * the next returns 120781449.
	 */
	public synchronized int add(IModuleCallResult callResult)
	{
		int resultIndex = nextResultIndex;
		results.put(new Integer(resultIndex), callResult); 
		nextResultIndex++;
		return resultIndex;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList parameters)
	{
		IModuleCallResult callResult = null;
		synchronized(this)
		{
			// The index travels as a Double and is truncated to int. Any other value type makes
			// the cast throw.
			Integer resultIndex = new Integer(((Double)parameters.get(1).getValue()).intValue());
			callResult = (IModuleCallResult)results.get(resultIndex);
			// Removing the entry means each callback runs at most once. A second reply with the
			// same index finds nothing and is logged.
			if (callResult != null)
				results.remove(resultIndex);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(JSON.endsWith("", 1081/230)+resultIndex);
		}
		
		// The callback runs after the lock is released, so its work does not block add.
		if (callResult != null)
			callResult.onResult(client, function, parameters);
	}
	
	public int getResultIndex()
	{
		return nextResultIndex;
	}

	public void setResultIndex(int newIndex)
	{
		nextResultIndex = newIndex;
	}
}
