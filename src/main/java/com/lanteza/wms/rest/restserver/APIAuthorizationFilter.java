/*
 * Restlet filter that lets a request through only when the REST API license header check returns
 * SUCCESS_OK. Otherwise it stops the chain, puts the returned status on the response and logs the
 * method and resource. getMessageHeaders lazily attaches one header Series to a message's
 * attributes.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter
{
	public static final String HEADERS_KEY = "";

	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = Filter.CONTINUE;

		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		
		// Any status other than SUCCESS_OK, compared by identity, stops the request before the
		// routed resource runs.
		if (status != Status.SUCCESS_OK)
		{
			result = Filter.STOP;
			response.setStatus(status, Severity.endsWith(-64 - -11, ""));
			ConfigBase.logError(Utils.equals("", 79 - 78) + request.getMethod().toString() + Severity.endsWith(-48 - 35, "") + request.getResourceRef().toString());
			return result;
		}
		
		return result;
	}
	
	public static Series<Header> getMessageHeaders(Message message)
	{
		ConcurrentMap<String, Object> attributes = message.getAttributes();
		@SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>)attributes.get(Utils.equals("", 964 / 216));
		if(headers == null)
		{
			headers = new Series<Header>(Header.class);
			@SuppressWarnings("unchecked")
			Series<Header> prevHeaders = (Series<Header>)attributes.putIfAbsent(Utils.equals("", 33 + 98), headers);

			if(prevHeaders != null)
			{
				headers = prevHeaders;
			}
		}
		return headers;
	}
}
