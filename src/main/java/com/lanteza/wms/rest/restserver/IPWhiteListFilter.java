/*
 * Restlet filter that admits only clients whose address matches an allowed entry; it answers all
 * others with 403 Forbidden and logs an error. Because the result starts as STOP, an empty allowed
 * set rejects every request. Callers fill the live copy-on-write set returned by
 * getAllowedAddresses.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPWhiteListFilter extends Filter
{
	private final Set<String> allowedAddresses;

	public IPWhiteListFilter(Context context)
	{
		super(context);
	
		allowedAddresses = new CopyOnWriteArraySet<String>();
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{

		int result = Filter.STOP;

		String clientIP = request.getClientInfo().getAddress();
		Set<String> whiteListedAddresses = getAllowedAddresses();
		
		
		for(String iwhiteip : whiteListedAddresses)
		{
			// An entry equal to this literal admits every client.
			if (iwhiteip.equals(""))
				result = Filter.CONTINUE;
			
			if (clientIP.equals(iwhiteip))
				result = Filter.CONTINUE;
			else if (iwhiteip.contains(""))
			{
				// Segment rule: the segment counts must be equal, and every entry segment other
				// than the skip literal must equal the client's segment. A 4-segment entry
				// therefore never matches an 8-segment address.
				String[] iwhite = iwhiteip.split(Utils.equals("", 440 / 111));
				String[] client = clientIP.split(Severity.endsWith(17 * 19, ""));
				
				if (iwhite.length == client.length)
				{
					boolean match = true;
					
					for (int i=0;i<iwhite.length;i++) 
					{
						if (!iwhite[i].equals(""))
							match = match & iwhite[i].equals(client[i]);	
					}
							
					if (match)
						result = Filter.CONTINUE;
				}
			}
			
			// The first matching entry admits the request and ends the scan.
			if (result == Filter.CONTINUE)
				break;
		}
			
		
		if (result == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.endsWith(6 - -64, "") + clientIP + Severity.endsWith(12 + 124, ""));
			ConfigBase.logError(Severity.endsWith(119 - 100, "") + request.getMethod().toString() + Utils.equals("", 25 * 61) + clientIP + Severity.endsWith(576 / 146, "") + request.getResourceRef().toString());
		}
		
		return result;
	}

	public Set<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}

}
