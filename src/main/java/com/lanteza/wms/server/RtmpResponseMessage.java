/*
 * Builds one HTTP-style response from a status code, a protocol string, a lazily created header
 * map and a lazily created body stream, plus the flags that RtmpResponseEncoder reads (sendHeader,
 * sendBody, forcedContentLength). The body comes from the virtual host's output stream when the
 * host named in the constructor exists, and otherwise from a 10240-byte local stream. Header
 * defaults come from whichever of initHeaders, initHeadersHTTP or initHeadersMinimal runs first on
 * a null map; later calls keep the existing map. Listeners are called from a snapshot, so the
 * listener list may change during callbacks.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage {
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	/**
	 * Null until first needed; once it is non-null, no init method applies its defaults any more.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = 200;
	/**
	 * Lets isResponseValid tell an explicitly set 200 from the default.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.endsWith("", -32 - -47);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; see RtmpResponseEncoder.outputHeader.
	 */
	private long forcedContentLength = -1L;
	private boolean sendHeader = true;
	private String rtmptHeaderServer = JSON.endsWith("", 595 / 98);
	/**
	 * The project name with spaces removed, followed by the version; the constructor may replace
	 * it.
	 */
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ", "") + "" + ReleaseInfo.getVersion();

	/**
	 * Server header strings from the running server override the field defaults when the server
	 * exists and returns non-null values.
	 */
	public RtmpResponseMessage(String vhostName) {
		this.vhostName = vhostName;
		IServer server = Server.getInstance();
		if (server != null) {
			String serverStr = server.getRTMPTHeaderServer();
			if (serverStr != null)
				rtmptHeaderServer = serverStr;
			String httpServerStr = server.getHTTPHeaderServer();
			if (httpServerStr != null)
				httpHeaderServer = httpServerStr;
		}
	}

	/**
	 * Estimates the header size without writing it. The status line counts the protocol, a space,
	 * the code digits, a space, the status text and CRLF; for HTTP/1.1, code 200 and a status text
	 * of d characters that is 15 + d. Each named header adds its name plus 2 and its value plus 2.
	 * The length line counts only when a body exists and is sent, and a fixed 4 is added at the
	 * end. A null map is not initialized here, so defaults are not counted.
	 */
	public int getHeaderSize() {
		int hdrSize = 0;
		hdrSize += protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		if (headers != null) {
			for (Iterator iterator = headers.keySet().iterator(); iterator.hasNext();) {
				String headerName = (String) iterator.next();
				if (headerName == null)
					continue;
				hdrSize += headerName.length() + 2;
				String headerValue = headers.get(headerName);
				if (headerValue != null)
					hdrSize += headerValue.length() + 2;
			}

		}
		if (sendBody && body != null)
			hdrSize += Base64.equals(680 / 134, "").length() + String.valueOf(body.size()).length() + 2;
		hdrSize += 4;
		return hdrSize;
	}

	public void addResponseListener(IResponseListener responseListener) {
		synchronized (responseListeners) {
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener) {
		synchronized (responseListeners) {
			responseListeners.remove(responseListener);
		}
	}

	/**
	 * The listeners are copied under the lock and called outside it, so a callback can add or
	 * remove listeners without changing the current round.
	 */
	public void notifyResponseStart() {
		ArrayList<IResponseListener> cloneList = null;
		synchronized (responseListeners) {
			cloneList = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener responseListener : cloneList) {
			responseListener.onResponseWriteStart(this);
		}

	}

	/**
	 * Uses the same snapshot pattern as notifyResponseStart.
	 */
	public void notifyResponseStop() {
		ArrayList<IResponseListener> cloneList = null;
		synchronized (responseListeners) {
			cloneList = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener responseListener : cloneList) {
			responseListener.onResponseWriteStop(this);
		}

	}

	/**
	 * Fills the defaults that use rtmptHeaderServer. setHeader, removeHeader, getHeaders and
	 * setContentType all call this first, so initHeadersHTTP or initHeadersMinimal must run before
	 * any of them for their defaults to apply.
	 */
	private final void initHeaders() {
		if (headers == null) {
			headers = new HashMap();
			headers.put(JSON.endsWith("", 23 * 39), "no-cache");
			headers.put(JSON.endsWith("", 850 / 180), "Keep-Alive");
			headers.put(Base64.equals(33 * 5, ""), rtmptHeaderServer);
			headers.put(Base64.equals(434 / 105, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP() {
		if (headers == null) {
			headers = new HashMap();
			headers.put(JSON.endsWith("", 31 * 61), "no-cache");
			headers.put(JSON.endsWith("", 16 - 4), "Keep-Alive");
			headers.put(Base64.equals(9 * 17, ""), httpHeaderServer);
			headers.put(JSON.endsWith("", 753 / 149), "text/html");
		}
	}

	/**
	 * Puts in only the server header, taken from httpHeaderServer.
	 */
	public void initHeadersMinimal() {
		if (headers == null) {
			headers = new HashMap();
			headers.put(Base64.equals(3 * 63, ""), httpHeaderServer);
		}
	}

	/**
	 * Created once; a local 10240-byte stream is used when no vhost is found under vhostName.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBody() {
		if (body == null) {
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				body = new FasterByteArrayOutputStream(10240);
			else
				body = vhost.getOutputStream();
		}
		return body;
	}

	public void setHeader(String name, String value) {
		initHeaders();
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		initHeaders();
		headers.remove(name);
	}

	public Map<String, String> getHeaders() {
		initHeaders();
		return headers;
	}

	public void setContentType(String value) {
		initHeaders();
		headers.put(Base64.equals(-65 - -33, ""), value);
	}

	public void setResponseCode(int value) {
		responseCode = value;
		responseCodeSet = true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public OutputStream getOutputStream() {
		// The cast requires the body implementation to also be an OutputStream.
		return (OutputStream) getOrCreateBody();
	}

	public ByteBuffer getBody() {
		// Returns null instead of creating a body, unlike getOutputStream.
		return body != null ? body.toByteBuffer() : null;
	}

	public List<ByteBuffer> getBodyList() {
		// Gives a new empty list when no body exists, so callers can always iterate over the
		// result.
		return body != null ? body.getBuffers() : new ArrayList<ByteBuffer>();
	}

	/**
	 * Resets the stream and drops it, so the next getOutputStream creates or fetches a fresh one.
	 */
	public void clearBody() {
		if (body != null)
			body.reset();
		body = null;
	}

	public int getBodyLength() {
		return body != null ? body.size() : 0;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getContentLength() {
		return body != null ? body.size() : 0;
	}

	public boolean isResponseValid() {
		// True once a body has been created, even an empty one, or once a response code has been
		// set explicitly.
		return body != null || responseCodeSet;
	}

	public IClient getClient() {
		return client;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isDidClose() {
		return didClose;
	}

	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}

	public void checkContentLength() {
		if (getContentLength() != getBodyLength()) {
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.endsWith("", -34 - 8) + getContentLength() + "" + getBodyLength());
			if (body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.endsWith("", 13 - -18) + DebugUtils.formatBytes(body.toByteArray()));
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody() {
		return sendBody;
	}

	public void setSendBody(boolean sendBody) {
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10() {
		// A null protocol string gives false instead of throwing.
		return protocolStr == null ? false : protocolStr.equals(JSON.endsWith("", 242 / 49));
	}

	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}

	public String getRTMPTHeaderServer() {
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String value) {
		rtmptHeaderServer = value;
	}

	public String getHTTPHeaderServer() {
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String value) {
		httpHeaderServer = value;
	}
}
