/*
 * Runs one connection's handshake and then its ongoing message exchange, one request per call.
 * With handshake state 0 it writes its own opening block and moves to state 1. In state 1 it
 * gathers the peer's reply across calls until it is complete, answers in plain or WOWZ form, and
 * moves to state 2. In any later state it parses the request body, runs the ping and idle checks,
 * and queues an acknowledgement when input passes a mark. Every call that gets past state 0 then
 * flushes queued responses and publisher output and adds the written bytes to the connection's
 * counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter 
{
	public NetConnectionAdapter()
	{
		
	}
	
    public static void service(INetConnection conn,RtmpRequestMessage req, RtmpResponseMessage resp) 
    {        
        try
        {
        	// Handshake state lives on the connection: 0 means nothing has been sent yet, 1 means
        	// our opening block is out and the peer's reply is awaited, and any other value means
        	// the handshake is done.
        	int hsFlag = conn.getHandshake();
        	
        	if (hsFlag == 0)
        	{
        		// client handshake start
        		OutputStream fos = resp.getOutputStream();
				// The array holds one leading version byte (3) and the fixed handshake block
				// copied in at offset 1, 1537 bytes in all.
				byte[] b = new byte[1537];
				b[0]=3;
				
				IServer server = Server.getInstance();
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.equals(664 / 178, "") + server.isInitiateWOWZConnections());
				
				// The server setting picks which of the two fixed blocks follows the version byte.
				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1,0,b,1,RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10,0,b,1,RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
					
				fos.write(b);
	            
		        // The state moves to 1 before returning, so the next call treats incoming bytes as
		        // the peer's handshake reply.
		        conn.setHandshake(1);        		
		        return;
        	}
        	else
        	{
	            // The body starts at the header length within the request buffer, and its length
	            // is added to the in-byte total before any handshake check.
	            int requestLength = req.getContentLength();
	            int indexStart = req.getHeaderLength();
	            ByteBuffer inBuff = req.getBody();
	            
	            ((NetConnection) conn).incrementTotalInBytes(requestLength);
	
	            byte resp1Data[] = null;
	            		
	        	if (hsFlag == 1)
	        	{
	        		if (requestLength == 0)
	        		{
	        			return;
	        		}
	        		
	        		// readPayload puts any bytes saved by an earlier short call in front of this
	        		// body. Under 3073 bytes (one version byte plus two 1536-byte blocks)
	        		// everything is saved again and the call waits for more; for example, 2000
	        		// bytes and then 1073 bytes complete on the second call.
	        		byte[] data = readPayload(conn,inBuff,indexStart,requestLength);
	        		if (data.length < 3073)
	        		{
	        			conn.setLeftOverData(data, 0, data.length);
	        			return;
	        		}

	        		OutputStream fos = resp.getOutputStream();
	        			            			
	        			// A server version of at least 1, read from offset 1, switches the
	        			// connection and this stream to protocol 4 with a new WOWZSession before
	        			// the reply is built. Otherwise the plain handshake reply is written.
	        			int wowzServerVersion = WOWZUtils.getWOWZServerVersion(data,1);
	        			if (Server.getInstance().debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 27 + 37) + wowzServerVersion);
	        			if (wowzServerVersion >= 1)
	        			{
	        				WOWZSession wowzSess = new WOWZSession(wowzServerVersion,0);

							conn.setProtocol(4);
	        				conn.setWowzSession(wowzSess);
	        				IFasterByteArrayOutputStream.setProtocol(fos, 4);
	        				IFasterByteArrayOutputStream.setWOWZSession(fos, wowzSess);
	        	            resp1Data = RequestConnectHandshake.generateWOWZClientHandshake(data,1);
	        	            fos.write(resp1Data);
	        			}
	        			else
	        			{
		                    resp1Data = RequestConnectHandshake.generateClientHandshake(data,1);
		                    fos.write(resp1Data);
	        			}
	
	            	// State 2 ends the handshake. requestLength is then zeroed, so the message
	            	// block below is skipped for this call and inBuff is not read after
	            	// readPayload released it.
	            	conn.setHandshake(2);
	            	
	            	// notify the handshake listener, if any
	            	requestLength = 0;
	            	INetConnectionCallResult resultInfo = conn.getHandshakeResult();
	            	if (resultInfo != null)
	            	{
	            		resultInfo.onResult(conn, null, null);
	            	}
	        	}

	            // This runs only after the handshake and only for a non-empty body: it parses the
	            // messages and then runs the ping and idle checks.
	            if(requestLength>0)
	            {
	            	conn.setLastValidateTime(System.currentTimeMillis());
					List eventSequence = new ArrayList();
					NetConnectionProcessData.processNextRequest(conn, inBuff, indexStart, requestLength,eventSequence);
					if(eventSequence.size()>0)
					{
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.equals(573 / 88, "")+eventSequence.size());
					}
					conn.packetComplete();
					conn.checkPingTimeout();
					conn.checkLastIdlePing();

					long bytesReceived = conn.getTotalInBytes();
					// Once total input passes the next confirmation mark, the mark advances and an
					// empty ResponseFunction is queued, so the pending-output step below sends it.
					if (bytesReceived > conn.getNextConfirmBytesReceived())
					{
						conn.incrementNextConfirmBytesReceived();
		                byte[] data=new byte[0];
		                ResponseFunction f=new ResponseFunction(conn);
		                f.addBytes(data);
		                conn.getRespFunctions().add(f);
					}
	
					conn.setLastValidateTime(System.currentTimeMillis());
	            }
	            
	            int bytesLeft = 0;
	            
				// The stream gets the connection's current protocol and session on each call,
				// since the handshake may have changed them.
				OutputStream fos = resp.getOutputStream();
				// Set the data format on the sending stream.
				IFasterByteArrayOutputStream.setProtocol(fos, conn.getProtocol());
				IFasterByteArrayOutputStream.setWOWZSession(fos, conn.getWowzSession());

				ResponseFunctions rf = conn.getRespFunctions();
	            if(rf.isPending())
	            {
	                // bytesLeft sums the bytes written by queued responses and by the publisher,
	                // and the sum goes into the out-byte total.
	                bytesLeft += rf.output(fos, conn.getSendChunkSize());
	            }
	            
            	INetConnectionPublisher np = conn.getPublishHandler();
            	if (np != null)
            	{
            		int bytesUsed = np.play(conn, fos, new long[8]);
            		bytesLeft += bytesUsed;
            		((NetConnection)conn).incrementMediaOutBytes(bytesUsed,1);
            	}
                
                ((NetConnection)conn).incrementTotalOutBytes(bytesLeft);
        	}
        }
        catch(Exception ex)
        {
        	// Any exception is logged and swallowed, so the caller sees a normal return and the
        	// handshake state stays as last set.
        	WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.endsWith("", 99 + 78),ex);
        }
    }
    
    /**
     * Joins the bytes saved on the connection with this request's body and then releases inBuff,
     * so the buffer must not be read after this call. The saved bytes are cleared from the
     * connection before the copy.
     */
    private static byte[] readPayload(INetConnection conn,ByteBuffer inBuff, int indexStart,int requestLength)
    {
        byte[] data = null;

        byte leftover[] = conn.getLeftOverData();
        conn.clearLeftOverData();
        
        if (leftover != null)
		{
        	// For example, 1000 saved bytes and a 2073-byte body give a 3073-byte array, with the
        	// body copied in at offset 1000.
        	data = new byte[leftover.length+requestLength];
        	System.arraycopy(leftover,0,data,0,leftover.length);
            inBuff.position(indexStart);
            inBuff.get(data, leftover.length, requestLength);
		}
        else
        {
        	data = new byte[requestLength];
        	inBuff.position(indexStart);
        	inBuff.get(data);
		}
        inBuff.release();
        return(data);
    }
}
