/*
 * Dispatches complete request functions by message type and skips partial ones. Data messages
 * (0x12, 0x0F) go to the stream named by their source id. For function messages (0x14, 0x11) whose
 * first AMF item is a string, two names go to the call-result handler, and the rest go to the
 * source stream, or to the connection when the source is not positive. Other types are logged with
 * a byte dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection, List functions)
	{
		MediaStreamMap streams = netConnection.getStreams();
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		
		Iterator functionIter = functions.iterator();
		int index = 0;
		while(functionIter.hasNext())
		{
			index++;
			RequestFunction func = (RequestFunction)functionIter.next();
			if(func.isPartial())
				continue;

			// Process a data message
			if (func.getType() == 0x12 || func.getType() == 0x0F)
			{
				int targetSrc = func.getSrc();
				// A data message without a positive source, or whose stream is not found, is
				// dropped.
				if (targetSrc > 0)
				{
					IMediaStream targetStream = streams.getStream(netConnection, targetSrc);
					if (targetStream != null)
					{
						targetStream.handleCallback(func);
					}
				}
			}
			// Process a function
			else if (func.getType() == 0x14 || func.getType() == 0x11)
			{
				AMFDataList message = func.getMessage();
				if (message != null)
				{
					// Only the first item of the decoded message is examined to choose the
					// handler.
					AMFData item = message.get(0);

					// only string items name a call
					if (item.getType() == 2)
					{
						String value = (String) item.getValue();
						
						if (value.equals(JSON.endsWith("",731/117)) || value.equals(Base64.equals(37*57,"")))
						{
							netConnection.getCallResults().handleResult(netConnection, func, message);
						}
						else
						{
							// A source of zero or less means the call targets the connection
							// itself rather than a stream.
							int targetSrc = func.getSrc();
							if (targetSrc > 0)
							{
								IMediaStream targetStream = streams.getStream(netConnection, targetSrc);
								if (targetStream != null)
								{
									targetStream.handleCallback(func);
								}
							}
							else
							{
								netConnection.handleCallback(func);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.endsWith("",9*11) + netConnectionId + ""+clientId+Base64.equals(-33-2,"")+DebugUtils.formatBytes(func.getData())+"\n");
			}
		}
	}

}
