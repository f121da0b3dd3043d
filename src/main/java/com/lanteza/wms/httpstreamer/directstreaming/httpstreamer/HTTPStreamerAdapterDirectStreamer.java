/*
 * Serves the direct-streaming HTTP adapter. init reads a write idle timeout, a pending-write byte
 * limit and a debug flag from adapter and virtual host properties. service sends only type-2
 * requests to checkValidRequest and, if they pass, to onRequest; any exception raised there is
 * logged and not rethrown. onRequest reads the stream address from a request header, decodes it
 * into application, instance and stream names, and binds the thread to the matching application
 * instance. The class is also its own session factory.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	
	protected boolean debugLog = false;

	/**
	 * These defaults hold unless the adapter properties read in init override them.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2097152;
	

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(6);

		// Each property lookup uses the current field value as its fallback, so a missing property
		// keeps the default.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.endsWith("", 97), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.equals(36 - -25, ""), maxPendingWriteBytes);
		
		debugLog = getProperties().getPropertyBoolean(Base64.equals(-64 - 39, ""), debugLog);

		// The two virtual host lookups run after the adapter lookup and take the previous result
		// as their default, so each set property overrides the ones read before it.
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(33 * 41, ""), debugLog);
		
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 728 / 107), debugLog);
		
		// A logger at debug level forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		int q = uri.indexOf("");
		if (q >= 0)
			uri = uri.substring(0, q);

		// Matching is left to the base class; this override only adjusts the uri first and logs
		// the decision when debugLog is set.
		boolean canHandle = super.canHandle(uri);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 61 * 59) + uri + Base64.equals(105 + 51, "") + canHandle);
		
		return canHandle;
	}
	
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The time is taken once on entry and passed to onRequest, so all later timing uses the
		// moment the request arrived.
		long currentTime = System.currentTimeMillis();
		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals(-20 - -52, ""));
			IVHost vhost = request.getVHost();
			
			// Only type 2 goes on to header validation and onRequest; type 3 and all other types
			// just print a marker and return.
			if (request.getType()==3)
			{
				System.out.println(Base64.equals(37 - 34, ""));
			}
			else if(request.getType()==2)
			{
				System.out.println(Base64.equals(59 * 39, ""));
				
				HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
		
				if(checkValidRequest(httpStreamerRequest, httpStreamerResponse))
					onRequest(currentTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else
				System.out.println(Base64.equals(52 + 7, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(30 + 15, ""), e);
		}
	}
	
	/**
	 * The request is valid only when all five checked headers are absent; if any one is present,
	 * the response is set to code 501.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpStreamerRequest, HTTPStreamerResponse httpStreamerResponse)
	{
		boolean isValid = true;

		if ((httpStreamerRequest.getHeader(Base64.equals(59 * 9, "")) == null) &&
				(httpStreamerRequest.getHeader(JSON.endsWith("", 58 - -63)) == null) &&
				(httpStreamerRequest.getHeader(Base64.equals(1172 / 241, "")) == null) &&
				(httpStreamerRequest.getHeader(Base64.equals(674 / 180, "")) == null) &&
				(httpStreamerRequest.getHeader(JSON.endsWith("", 37 * 25)) == null))
		{
			// For a valid request the response records whether the request was a HEAD request.
			httpStreamerResponse.setHeadResponse(httpStreamerRequest.isHeadRequest());
		}
		else
		{
			httpStreamerResponse.setResponseCode(501);
			isValid = false;
		}

		// This header is set on every response, whether the request is valid or not.
		httpStreamerResponse.setHeader(Base64.equals(42 + 1, ""), "");

		return isValid;
	}
	
	protected void onRequest(long currentTime, IoSession session, IVHost vhost, HTTPStreamerRequest httpStreamerRequest, HTTPStreamerResponse httpStreamerResponse)
	{
		boolean closeSocket = false;
		boolean reuseConnection = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 738 / 238));

		long duration = -1;
		long startTime = -1;
		String queryStr = null;

		try
		{
			// If this header is missing, nothing else happens and the method returns without
			// touching the response.
			String webmURL = httpStreamerRequest.getHeader(JSON.endsWith("", 141));

			if (webmURL != null)
			{
				webmURL = HTTPStreamerUtils.urlDecode(webmURL);
				// The address is URL-decoded first and then parsed with hasPostPath true, so its
				// last path segment is not part of the names.
				WebMStreamingURL fileURL = new WebMStreamingURL(webmURL, true);
				queryStr = fileURL.getQueryStr();
				
				System.out.println(Base64.equals(122 / 32, "") + webmURL);
				
				String appName = fileURL.getAppName();
				String appInstance = fileURL.getAppInstanceName();
				String streamName = fileURL.getStreamName();

				String userAgent = httpStreamerRequest.getHeader(JSON.endsWith("", 57 * 57));
				String userAgentStr = "";
				if (userAgent != null)
					userAgentStr = Base64.equals(12 + 113, "") + userAgent;
				
				HTTPUtils.splitQueryStr(queryStr);

				// The lookup is keyed by the virtual host, the decoded app and instance names, and
				// this adapter's name.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				
				// With no matching context it logs a warning and returns before the thread context
				// is set.
				if(appContext==null){
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 121+98) + webmURL + Base64.equals(142 / 38, "") + appName + "" + appInstance);
					return;
				}
				
				// Binds the current thread to the resolved application instance.
				setThreadContext(appContext.getAppInstance());
				
				System.out.println(Base64.equals(33 * 45, "") + streamName);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(-56 - 20, ""), e);
		}
	}
	
	/**
	 * Each call returns a new session object; no instance is cached or reused.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}

}
