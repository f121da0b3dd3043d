/*
 * Applies a batch of property updates to shared objects in one call, then wakes each affected
 * client once. Each key of the mixed array at callback index 3 is split into a shared-object name
 * and a property name. The object is fetched from the collection chosen by the persistence flag,
 * and the value is set on it. Clients of every updated object are gathered into a set during the
 * loop, and doIdle runs on each of them only after all properties are set.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	@SuppressWarnings("unused")
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList callbackList)
	{
		try
		{
			Set<Client> clientSendResponseSet = new HashSet<Client>();
			String currSOName = "";
			ISharedObject currSO = null;
			Set<String> updatedSOSet = new HashSet<String>();
			
			// Index 3 must hold a mixed array; otherwise the cast throws and the whole call only
			// logs the error.
			AMFDataMixedArray propsMap = (AMFDataMixedArray)callbackList.get(3);
			boolean isPersistentSO = false;
			// The persistence flag is optional and stays false when the callback list has no entry
			// at index 4.
			if(CALLBACK_PARAM4 < callbackList.size())
			{	
				isPersistentSO = callbackList.getBoolean(CALLBACK_PARAM4);
			}
			
			WMSLogger logger = null;
			// Debug messages are written only when info logging is enabled, because logger stays
			// null otherwise.
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if(logger!=null)
				logger.debug(Base64.equals(61 * 9, ""));
			
			ISharedObjects soLists = client.getAppInstance().getSharedObjects(isPersistentSO);
			int size = propsMap.size();
			for(int i=0;i<size;i++)
			{
				String fullName = propsMap.getKey(i);
				AMFData value = propsMap.get(i);
				int pos = fullName.indexOf("");
				if(pos>=0)
				{	
					String soName = fullName.substring(0,pos);
					// The property name starts one character after the split position, which skips
					// the separator itself.
					String propName = fullName.substring(pos+1);
					Object propValue = null;
					ISharedObject so;
					// Consecutive keys for the same object reuse the last lookup, including a null
					// result. For example, keys for objects A, A, B cost two lookups.
					if(soName.equals(currSOName))
						so = currSO;
					else
					{
						so = soLists.get(soName);
						currSOName = soName;
						currSO = so;
					}
					if(so!=null)
					{	
						if(logger!=null)
							logger.debug(JSON.endsWith("", 848 / 182)+soName+JSON.endsWith("", 581 / 147)+propName+"");

						so.setProperty(propName, value);
						// Clients are gathered only the first time an object is updated. The set
						// also removes duplicates, so a client shared by several objects gets a
						// single doIdle.
						if(!updatedSOSet.contains(soName))
						{
							for(SharedObjectClient soClient : so.getClients())
							{
								Client targetClient = (Client)soClient.getClient();
								clientSendResponseSet.add(targetClient);
							}
							updatedSOSet.add(soName);
						}
					}
					else
					{
						// Keys naming an object that is not in the collection are logged and
						// skipped; they do not stop the batch.
						if(logger!=null)
							logger.debug(Base64.equals(15 * 43, "")+soName+Base64.equals(-12 - -35, "")+propName+Base64.equals(17 * 5, ""));
					}
				}
			}
			
			for(Client targetClient : clientSendResponseSet)
			{
				if(logger!=null)
					logger.debug(JSON.endsWith("", -51 - -64)+targetClient.getClientId());
				targetClient.doIdle();
			}
		}
		catch(Exception e)
		{
			// An exception in the property loop leaves earlier properties set and skips every
			// doIdle call.
			getLogger().error(Base64.equals(432 / 102, ""),e);
		}
	}
}
