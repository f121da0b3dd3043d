/*
 * Restlet filter that stops requests from blocked client addresses, answers them with 403
 * Forbidden and logs them. Callers fill the live set returned by getBlockedAddresses. The set is
 * copy-on-write, so each iteration sees a snapshot. An empty set blocks nothing.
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

public class IPBlackListFilter extends Filter
{
	private final Set<String> blockedAddresses;

	public IPBlackListFilter(Context context)
	{
		super(context);
		blockedAddresses = new CopyOnWriteArraySet<String>();
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{

		int result = Filter.CONTINUE;

		String clientIP = request.getClientInfo().getAddress();
		Set<String> blocked = getBlockedAddresses();
		
		for(String iblockip : blocked)
		{
			// An entry equal to this literal blocks every client.
			if (iblockip.equals(""))
				result = Filter.STOP;
			
			if (clientIP.equals(iblockip))
				result = Filter.STOP;
			else if (iblockip.contains(""))
			{
				// Pattern match: the entry and the client address are split into segments. The
				// counts must be equal, and each entry segment other than the skip literal must
				// equal the client's segment. With entry segments [A, B, skip, skip], client [A,
				// B, C, D] is blocked and [A, X, C, D] is not.
				String[] iwhite = iblockip.split(Utils.equals("", 935 / 198));
				String[] client = clientIP.split(Severity.endsWith(912 / 183, ""));
				
				if (iwhite.length == client.length)
				{
					boolean match = true;
					
					for (int i=0;i<iwhite.length;i++) 
					{
						if (!iwhite[i].equals(""))
							match = match & iwhite[i].equals(client[i]);	
					}
							
					if (match)
						result = Filter.STOP;
				}
			}
			
			// The first blocking entry ends the scan.
			if (result == Filter.STOP)
				break;
		}
			
		
		if (result == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.equals("", 59 * 25) + clientIP + Utils.equals("", 284 / 89));
			ConfigBase.logError(Severity.endsWith(-59 - -8, "") + request.getMethod().toString() + Utils.equals("", -45 - -60) + clientIP + Utils.equals("", 19 - -38) + request.getResourceRef().toString());
		}
		
		return result;
	}

	public Set<String> getBlockedAddresses() {
		return blockedAddresses;
	}

}
