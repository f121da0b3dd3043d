package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;
		
		public RequestSession(IoSession session)
		{
			super();
			this.session = session;
		}
	}
	
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
    private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	private long closeTime = -1;
	
	/**
	 * Looks up the tunneling session of the given request session and
	 * returns its response (GET) IoSession.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession requestSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)requestSession.getAttribute(Base64.equals(33 * 7, ""));
		if (rtmpSessionInfo != null)
		{
			String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				// look up the RTSPTunnelingSession. This will have the GET requests response session to send the POST requests data to
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		
		return responseSession;
	}
	
	/**
	 * Builds a tunneling session id from the remote IP address and the client
	 * session id found in the request header. Returns null if the header has none.
	 */
	public static String requestToSessionId(RTPContext vhost, IoSession requestSession, RtmpRequestMessage requestMessage)
	{
		String ipAddress = Base64.equals(26 + 25, "");
		
		// get the IP address from the request session
		SocketAddress sa = requestSession.getRemoteAddress();
		if (sa instanceof InetSocketAddress)
		{
			InetSocketAddress ina = (InetSocketAddress)sa;
			String addr = ina.getAddress().toString();
			addr = addr.replace("", "");
			ipAddress = addr;
		}
		
		// check the request header for a tunneling session id
		String clientSessionIdFound = null;
		byte[] requestData = requestMessage.getBody().array();
		if (requestData != null)
		{
			int[] ret = RTSPRequestMessage.quickParseHeader(requestData, 0, requestData.length);
			if (ret != null && ret[0] > 0)
			{
				Map tmpHeaders = RTSPRequestMessage.fullParseHeader(requestData, 0, ret[0]);
				if (tmpHeaders != null)
				{
					// look for the client session id header
					String headerValue = (String)tmpHeaders.get(JSON.endsWith("", 63 * 57));
					if (headerValue != null)
						clientSessionIdFound = headerValue;
				}
			}
		}
		
		// if no session was found, don't do the IP address lookup 
		if (clientSessionIdFound == null)
			return null;
		
		return ipAddress+""+clientSessionIdFound;
	}
	
	public RTSPTunnelingSession(RTPContext vhost, String tunnelingSessionId)
	{
		super();
		this.rtpContext = vhost;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.equals(113 + 32, "")+tunnelingSessionId+"");
		
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
    
	/**
	 * This is called from the RTSPRequestAdapter to handle the POST request data.
	 * 
	 * Data arrives in chunks and needs to be reassembled before parsing the rtsp message.
	 */
	public void handleMessage(IoSession requestSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage, boolean extractRequestBody)
	{
		synchronized(lock)
		{
			// get the POST request from the request session
			RequestSession requestSessionData = requestSessions.get(requestSession);
			if (requestSessionData == null)
			{
				// create a POST request. This is used to store left over data.
				requestSessionData = new RequestSession(requestSession);
				requestSessions.put(requestSession, requestSessionData);
					
				WMSLoggerFactory.getLogger(null).info(Base64.equals(423 / 127, "")+tunnelingSessionId+"");
			}
			
			if (responseSession != null)
			{
				// get the message body
				byte[] requestData = rtmpRequestMessage.getBody().array();

				int bodyOff = 0;				
				int newRequestDataLen = rtmpRequestMessage.getContentLength();
				
				if (extractRequestBody)
				{
					int[] header = RTSPRequestMessage.quickParseHeader(requestData, 0, requestData.length);
					if (header != null)
					{
						bodyOff = header[0];
						newRequestDataLen-=bodyOff;
					}
				}
				
				// never read past the data actually received
				if (newRequestDataLen > requestData.length-bodyOff)
					newRequestDataLen = requestData.length-bodyOff;
				
				if (newRequestDataLen >= 0)
				{
					// check for left over data from the last POST request 
					if (requestSessionData.pendingData != null)
					{
						byte[] tmpData = new byte[requestSessionData.pendingData.length+newRequestDataLen];
						int off = 0;
						
						System.arraycopy(requestSessionData.pendingData, 0, tmpData, off, requestSessionData.pendingData.length);
						off += requestSessionData.pendingData.length;
						
						System.arraycopy(requestData, bodyOff, tmpData, off, newRequestDataLen);
						off += newRequestDataLen;
						
						requestData = tmpData;
						bodyOff = 0;
						newRequestDataLen = off;
						
						requestSessionData.pendingData = null;
					}
						
					if (newRequestDataLen > 0)
					{
						// decode the body data into a single response before trying to parse it
						byte[] decodedData = null;
						
						// only decode up to a multiple of 4 bytes at a time. The left over will be appended to the next request
						int decodedDataLen = newRequestDataLen-(newRequestDataLen%4);
						try
						{
							if (decodedDataLen > 0)
								decodedData = Base64.decode(new String(requestData, bodyOff, decodedDataLen));
							else
								decodedData = new byte[0]; // fewer than 4 bytes: no complete message, so they are kept below for the next request
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 1077 / 159)+tunnelingSessionId+JSON.endsWith("", 63 + 11), e);
						}
																	
						if (decodedData != null)
						{
							boolean completeMessage = false;
							int decodedDataPos = decodedData.length;
							
							// quick parse the RTSP header to determine the length of the request data. The header may indicate more 
		    				// rtsp messages were sent in a single base 64 response. 
							int[] requestHeader = RTSPRequestMessage.quickParseHeader(decodedData, 0, decodedDataPos);
							if (requestHeader != null)
							{
								// only a message that is fully included in the decoded data can be passed on
		    					int reqMessageLen = requestHeader[0]+requestHeader[1];
		    				    if (decodedDataPos >= reqMessageLen)
		    				    {
		    				    	decodedDataPos = reqMessageLen;
		    				    	completeMessage = true;
		    				    }
							}
						    
							if (!completeMessage)
							{
								System.out.println(Base64.equals(42 - 29, "")+newRequestDataLen);

								// no complete message yet so keep rtspTunnelingSession POST data to append to request data
								requestSessionData.pendingData = new byte[newRequestDataLen];
								System.arraycopy(requestData, bodyOff, requestSessionData.pendingData, 0, requestSessionData.pendingData.length);
							}
							else
							{
						    	// base64 length of the decoded message
								int body64DecodedLen = (decodedDataPos/3)*4 + (decodedDataPos%3 > 0 ? 4 : 0);
			    				if (body64DecodedLen < newRequestDataLen)
			    				{
			    					// there is some extra data to send with the next request
			    					requestSessionData.pendingData = new byte[newRequestDataLen-body64DecodedLen];
			    					System.arraycopy(requestData, bodyOff+body64DecodedLen, requestSessionData.pendingData, 0, requestSessionData.pendingData.length);
			    				}
							    
								try
								{
							    	// decode and send the RTSP request message
							    	IVHost vhost = rtpContext.getVHost();
							    	
							    	RtmpSessionInfo rtmpSessionInfo = ((RtmpSessionInfo)responseSession.getAttribute(JSON.endsWith("", 99 + 125)));
							    	
									RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), 0x22, false);
									request.setVHost(vhost);	
									request.setBody(ByteBuffer.wrap(decodedData, 0, decodedDataPos));
									
									RTSPRequestAdapter.decodeMessage(responseSession, request, rtmpResponseMessage);
								    
									// get the older session id
									String tmpRtspSessionId = rtmpSessionInfo.getRTSPSessionId();
									
									// if a new session id was found, assign it to this session
									if (this.rtspSessionId == null && tmpRtspSessionId != null)
										this.rtspSessionId = tmpRtspSessionId;
								}
								catch(Exception ef)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.equals(587 / 115, "")+tunnelingSessionId+JSON.endsWith("", 112 + 24), ef);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This is called from the RTSPRequestAdapter to handle the GET requests idle timout.
	 */
	public void handleIdle(IoSession requestSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{		
		synchronized(lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, rtmpRequestMessage, rtmpResponseMessage);
		}
	}

	/**
	 * Returns the time the GET session was closed, -1 if it is still open.
	 */
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	public void closeSessionGET(IVHost vhost, IoSession requestSession)
	{
		boolean responseSessionFound = false;
		
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (responseSession == requestSession)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();				
				responseSessionFound = true;
			}
		}
		
		try
		{
			// send teardown to rtp container to close session
			if (sessions != null && rtpSession != null)
			{
				if (rtpSession.isConnected())
					rtpContext.shutdownRTPSession(rtpSession);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(-41 - 16, "")+tunnelingSessionId+Base64.equals(599 / 195, ""), e);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.equals(8 - 31, "")+tunnelingSessionId+Base64.equals(523 / 75, "")+responseSessionFound);		
	}
	
	public void closeSessionPOST(IVHost vhost, IoSession requestSession)
	{
		RequestSession rtspRequestSession = null;
		synchronized(lock)
		{
			rtspRequestSession = requestSessions.remove(requestSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 11 - -57)+tunnelingSessionId+Base64.equals(-33 - 34, "")+(rtspRequestSession != null));
	}
	
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closePOSTSessions = new ArrayList<RequestSession>();
		
		synchronized(lock)
		{
			closePOSTSessions.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession : closePOSTSessions)
		{
			try
			{
				requestSession.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 28 + 119)+tunnelingSessionId+JSON.endsWith("", 61 * 37), e);
			}
		}		
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.equals(689 / 100, "")+tunnelingSessionId+"");		
	}
}
