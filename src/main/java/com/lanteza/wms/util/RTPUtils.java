/*
 * Static helpers for the RTP side of the server. They rewrite session description text for an
 * outgoing destination, parse range values, start and stop a pulled RTP stream, write
 * codec-configuration packets into a media stream, load de-packetizer definitions from an XML
 * file, and turn description text into an RTPStream with its tracks. startRTPPull builds a session
 * on the vhost's RTPContext, sets up and plays its tracks and registers an idle handler;
 * stopRTPPull undoes this through the RTPPushPublishSession that startRTPPull returned.
 * loadConfigFile is the entry point to loadDePacketizers, and formatH264CodecConfigPacket wraps
 * the output of formatH264CodecConfig. No state is kept here; shared state lives in the passed
 * RTPContext, vhost and tracks.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods; the public constructor creates an object with no state.
 */
public class RTPUtils
{
	public RTPUtils()
	{
	}
	
	/**
	 * Returns the input unchanged when sdp is null, or when any exception is thrown (the error is
	 * logged), so callers always get text back. Each line is trimmed, blank lines are dropped, and
	 * each kept line is followed by a separator string.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		String sdpValue = sdp;
		
		try
		{
			if (sdp != null)
			{
				String[] sdpLines = sdp.split(JSON.endsWith("", 559 / 120));
				
				StringBuffer newSDP = new StringBuffer();
				
				String connectionInfo = null;
				// When the destination is in stream mode, its stream port is used wherever a video
				// port would be; audio lines still receive getAudioPort().
				int videoPort = destination.isStream()?destination.getStreamPort():destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				
				boolean isMulticast = destination.isMulticast();
				
				for(int i=0;i<sdpLines.length;i++)
				{
					String line = sdpLines[i].trim();
					if (line.length() <= 0)
						continue;
					
					boolean appendLine = true;
					// Lines with this prefix are left out of the output entirely.
					if (line.startsWith(JSON.endsWith("", 59 + 98)))
					{
						appendLine = false;
					}
					else if (line.startsWith(JSON.endsWith("", 255 / 48)))
					{
						boolean isAudioTrack = line.startsWith(Base64.equals(831 / 205, ""));
						int port = isAudioTrack?audioPort:videoPort;

						// If the marker is found, the three characters starting at it are replaced
						// by the chosen port with a space on each side; otherwise the line keeps
						// its original port text.
						int j = line.indexOf(JSON.endsWith("", 54 + 92));
						if (j >= 0)
							line = line.substring(0, j) + " " + port + " " + line.substring(j+3);
						
						// The TTL is appended only for multicast destinations; unicast connection
						// info carries only the host type and the host.
						if (isAudioTrack)
							connectionInfo = Base64.equals(15 + 80, "")+destination.getHostType()+" "+destination.getAudioHost()+(isMulticast?""+destination.getTTL():"");
						else
							connectionInfo = JSON.endsWith("", 510 / 168)+destination.getHostType()+" "+destination.getVideoHost()+(isMulticast?""+destination.getTTL():"");
					}
					
					if (appendLine)
					{
						newSDP.append(line+JSON.endsWith("", 45 - 47));
						// The queued connection info is written right after the line that produced
						// it and is then cleared, so each matched line gets exactly one connection
						// line and other lines get none.
						if (connectionInfo != null)
						{
							newSDP.append(connectionInfo+Base64.equals(-4 - 50, ""));
							connectionInfo = null;
						}
					}
				}
				sdpValue = newSDP.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(2 - 30, ""), e);
		}
		
		return sdpValue;
	}
	
	/**
	 * Returns a two-element array {start, end}. A slot stays -1.0 when its value is absent or
	 * unparsable. Both slots stay -1.0 for null input and for input without the expected prefix;
	 * the second case is also logged as a warning.
	 */
	public static double[] decodeRangeHeader(String sRange)
	{
		double range[] = new double[2];
		range[0] = -1.0;
		range[1] = -1.0;
		
		if (sRange != null)
		{	
			if (sRange.startsWith(Base64.equals(2 - -10, "")))
			{
				// The first four characters are dropped after the prefix test, before splitting.
				sRange = sRange.substring(4).trim();
				
				int dash = sRange.indexOf("");
				String sEndRange = null;
				// Splitting at the separator gives the start and end texts; an empty end is
				// treated as missing, so range[1] stays -1.0.
				if (dash >= 0)
				{
					sEndRange = sRange.substring(dash+1).trim();
					sRange = sRange.substring(0,dash).trim();					
					if (sEndRange.length() <= 0)
						sEndRange = null;
				}
				// When the start text begins with this other prefix, neither value is parsed and
				// the result is {-1.0, -1.0}.
				if (!sRange.startsWith(JSON.endsWith("", 1001 / 198)))
				{
					try
					{
						// A parse failure leaves the slot at -1.0; for example, start "12.5" with
						// no end yields {12.5, -1.0}.
						range[0] = Double.parseDouble(sRange);
					}
					catch (Exception e)
					{
					}

					if (sEndRange != null)
					{
						try
						{
							range[1] = Double.parseDouble(sEndRange);
						}
						catch (Exception e)
						{
						}						
					}
				}
			}							
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 82 + 58)+sRange);							
			}
		}
		
		return range;
	}

	/**
	 * Tears down what startRTPPull set up. The session's idle handler is removed from the vhost
	 * idle workers, and then the session is shut down through the vhost's RTPContext. Nothing
	 * happens when the session or its application instance is null. Any exception, including one
	 * from a null rtpConnectSession, is logged as a warning rather than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpConnectSession)
	{
		try
		{
			
			RTPSession rtpSession = rtpConnectSession.getRTPSession();
			
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
					{
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}				
										
					if (rtpSession != null)
						vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals(45 * 51, ""), e);			
		}		
		
	}
	
	/**
	 * The single-port variants pass -1 as the video port. With isStream true the one port becomes
	 * the stream port; otherwise it becomes the audio port and the video port is -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String uniqueStreamName, boolean isStream, String host, int rtpPort, boolean RTPWrapped)
	{
		return startRTPPull(appInstance, uniqueStreamName, isStream, host, rtpPort, -1, RTPWrapped);	
	}
	
	/**
	 * Same as the variant above, with RTPWrapped defaulting to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String uniqueStreamName, boolean isStream, String host, int rtpPort)
	{
		return startRTPPull(appInstance, uniqueStreamName, isStream, host, rtpPort, -1, true);	
	}

	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String uniqueStreamName, boolean isStream, String host, int rtpAudioPort, int rtpVideoPort)
	{
		return startRTPPull(appInstance, uniqueStreamName, isStream, host, rtpAudioPort, rtpVideoPort, true);
		
	}
	/**
	 * Packs the arguments into an RTPDestination; in stream mode rtpAudioPort is stored as the
	 * stream port and rtpVideoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String uniqueStreamName, boolean isStream, String host, int rtpAudioPort, int rtpVideoPort, boolean RTPWrapped)
	{		
		RTPDestination destination = new RTPDestination();
		destination.setHost(host);
		if (isStream)
			destination.setStreamPort(rtpAudioPort);
		else
		{	
			destination.setAudioPort(rtpAudioPort);
			destination.setVideoPort(rtpVideoPort);
		}
		destination.setRTPWrapped(RTPWrapped);
		
		return startRTPPull(appInstance, uniqueStreamName, destination);
	}
	
	/**
	 * Creates and registers an RTPSession and builds an RTPStream for the application's stream. It
	 * then describes the stream, creates the underlying stream when missing, and sets up each
	 * track on its port pair. Finally it plays the tracks and the stream and registers an idle
	 * handler for the session. Returns null only when the session itself could not be created. If
	 * a later step throws, the warning is logged and the already registered session is still
	 * returned, possibly with null SDP data.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String uniqueStreamName, RTPDestination destination)
	{
		RTPSession rtpSession = null;
		RTPPushPublishSession rtpConnectSession = null;
		String sdp = null;
		
		int rtpStreamPort = destination.getStreamPort();
		int rtpAudioPort = destination.getAudioPort();
		int rtpVideoPort = destination.getVideoPort();
		String host = destination.getHost();
		String sAudioHost = destination.getAudioHost();
		String sVideoHost = destination.getVideoHost();
		int rtpStreamType = destination.isStream()?1:-1;		
		boolean RTPWrapped = destination.isRTPWrapped();
		boolean isMulticast = destination.isMulticast();
		int TTL = destination.getTTL();

		// Host fallback: the general host falls back to the video host and then the audio host,
		// and each per-media host falls back to the general host. For example, host null, video
		// host "h1" and audio host null give host "h1" and audio host "h1".
		if (host == null)
			host = sVideoHost;
		if (host == null)
			host = sAudioHost;
		if (sAudioHost == null)
			sAudioHost = host;
		if (sVideoHost == null)
			sVideoHost = host;
			
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();			
			// The session is added to the context before any setup, so it stays registered even if
			// a later step throws.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			String targetUniqueName = appInstance.getApplication().getName()+""+appInstance.getName()+""+uniqueStreamName; 
			
			RTPStream rtpStream = new RTPStream(rtpContext, targetUniqueName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);
			
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			String[] streamNameArray = ModuleUtils.decodeStreamExtension(uniqueStreamName, Base64.equals(25 * 15, ""));
			String streamName = streamNameArray[0];
			String streamExt = streamNameArray[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);										
			
			RTPRequestStatus status = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			
			// The returned description text becomes the SDP data of the returned session; the
			// stream type passed here is 1 for a stream-mode destination and -1 otherwise.
			sdp = rtpStream.describe(rtpSession, rtpStreamType, status);
			
			// createStream is tried once. If the stream still does not exist, no track is set up
			// or played and no idle handler is registered.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status, appInstance);
			
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();
				
				// The transport prefix depends on whether a single stream track exists and on
				// whether the destination is multicast; each track then appends its own port pair.
				String transport = (streamTrack!=null?JSON.endsWith("", 113 + 43):Base64.equals(-17 - 5, ""))+"" + (isMulticast?JSON.endsWith("", -44 - 36):Base64.equals(619 / 195, ""))+"";
				if (streamTrack != null)
				{
					// Each track is set up with the port pair port and port+1; for example, stream
					// port 5000 gives 5000 and 5001.
					streamTrack.setup(status, transport+Base64.equals(59 * 45, "")+rtpStreamPort+""+(rtpStreamPort+1));
					streamTrack.setRTPWrapped(RTPWrapped);							
					// Without RTP wrapping, RTCP is turned off on the stream track; the video and
					// audio tracks below keep their RTCP setting.
					if (!RTPWrapped)
						streamTrack.setRTCP(false);
					// For multicast, the outgoing host and both TTLs are set on the track; the
					// stream track uses the general host, while the video and audio tracks below
					// use their own hosts.
					if (isMulticast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(TTL);
						streamTrack.setRTCPTTL(TTL);
					}
				}
				else
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					
					if (videoTrack != null)
					{
						videoTrack.setup(status, transport+Base64.equals(1159 / 188, "")+rtpVideoPort+""+(rtpVideoPort+1));
						videoTrack.setRTPWrapped(RTPWrapped);
						if (isMulticast)
						{
							videoTrack.setOutHost(sVideoHost);
							videoTrack.setRTPTTL(TTL);
							videoTrack.setRTCPTTL(TTL);
						}
					}
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					
					if (audioTrack != null)
					{
						audioTrack.setup(status, transport+JSON.endsWith("", 1375 / 231)+rtpAudioPort+""+(rtpAudioPort+1));
						audioTrack.setRTPWrapped(RTPWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(sAudioHost);
							audioTrack.setRTPTTL(TTL);
							audioTrack.setRTCPTTL(TTL);
						}
					}
				}
				
				// Every track is played before the stream itself.
				for(String name : rtpStream.getTrackNames())
				{
					RTPTrack track = rtpStream.getTrack(name);
					track.play(status, false);
				}
				rtpStream.play(status);
				
				// Called only for its effect; the returned packet is not used.
				rtpStream.getMetadataPacket();
				
				// This is the handler that stopRTPPull later looks up through the session and
				// unregisters.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals(35 * 13, ""), e);			
		}		
		
		// Wraps the session and SDP text for the caller; sdp is null if describe was never reached
		// or threw.
		if (rtpSession != null)
		{
			rtpConnectSession = new RTPPushPublishSession();
			rtpConnectSession.setRTPSession(rtpSession);
			rtpConnectSession.setSDPData(sdp);
		}
		
		return rtpConnectSession;
	}
	
	/**
	 * Writes one codec-configuration packet to the track's media stream: a header followed by
	 * dataBuffer. Audio gets a two-byte header whose first byte is (videoCodecId<<4)|0x0f, so id
	 * 10 gives 0xaf. Video gets a five-byte header whose first byte is 0x10|videoCodecId, so id 7
	 * gives 0x17. Nothing is written when the track has no media stream, and exceptions (including
	 * one from a null dataBuffer) are logged as warnings.
	 */
	public static void writeCodecConfig(RTPTrack track, int videoCodecId, long tc, byte[] dataBuffer)
	{
		try
		{
			byte[] videoCodecBuffer = null;
			if (track.isAudio())			
			{
				videoCodecBuffer = new byte[2];
				videoCodecBuffer[0] = (byte)(((videoCodecId<<4) | 0x0f));
				videoCodecBuffer[1] = (byte)0;				
			}
			else
			{
				videoCodecBuffer = new byte[5];
				videoCodecBuffer[0] = (byte)((1<<4) | videoCodecId);
				videoCodecBuffer[1] = (byte)0;
				videoCodecBuffer[2] = (byte)0;
				videoCodecBuffer[3] = (byte)0;
				videoCodecBuffer[4] = (byte)0;				
			}
			// The size is header plus payload and is set before the packet starts; for example, a
			// 2-byte audio header and 4 bytes of data give 6.
			int bufferLen = videoCodecBuffer.length+dataBuffer.length;
	
			IMediaStream mediaStream = track.getRTPStream().getStream();
			if (mediaStream != null)
			{
				if (track.isAudio())
				{
					// Order for each packet: timecode, size, start, then the header and the
					// payload appended in that order.
					mediaStream.setAudioTC(tc, true);
					mediaStream.setAudioSize(bufferLen);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addAudioData(dataBuffer, 0, dataBuffer.length);					
				}
				else
				{
					mediaStream.setVideoTC(tc, true);
					mediaStream.setVideoSize(bufferLen);
					mediaStream.startVideoPacket();
					mediaStream.addVideoData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addVideoData(dataBuffer, 0, dataBuffer.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 834 / 241), e);
		}		
	}
	
	/**
	 * Same packet layout as the overload above, but the header values come from the track: the
	 * audio first byte is always 0xaf, and video uses the track's codec id.
	 */
	public static void writeCodecConfig(RTPTrack track, long tc, byte[] dataBuffer)
	{
		try
		{
			byte[] videoCodecBuffer = null;
			if (track.isAudio())
			{
				videoCodecBuffer = new byte[2];
				videoCodecBuffer[0] = (byte)0xaf;
				videoCodecBuffer[1] = (byte)0;								
			}
			else
			{
				int videoId = track.getVideoCodecId();
				if (videoId == -1)
					videoId = 7;	// the default video codec value
				
				videoCodecBuffer = new byte[5];
				// Only the low four bits of the id are kept below the 0x10 flag; the default 7
				// gives 0x17.
				videoCodecBuffer[0] = (byte)((1<<4) | (videoId & 0x0f));
				videoCodecBuffer[1] = (byte)0;
				videoCodecBuffer[2] = (byte)0;
				videoCodecBuffer[3] = (byte)0;
				videoCodecBuffer[4] = (byte)0;				
			}
			int bufferLen = videoCodecBuffer.length+dataBuffer.length;
	
			IMediaStream mediaStream = track.getRTPStream().getStream();
			if (mediaStream != null)
			{
				if (track.isAudio())
				{
					mediaStream.setAudioTC(tc, true);
					mediaStream.setAudioSize(bufferLen);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addAudioData(dataBuffer, 0, dataBuffer.length);					
				}
				else
				{
					mediaStream.setVideoTC(tc, true);
					mediaStream.setVideoSize(bufferLen);
					mediaStream.startVideoPacket();
					mediaStream.addVideoData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addVideoData(dataBuffer, 0, dataBuffer.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 787 / 164), e);
		}		
	}	

	/**
	 * Identical to the first overload, with the codec id moved to the last parameter.
	 */
	public static void writeCodecConfig(RTPTrack track, long tc, byte[] dataBuffer, int videoCodecId)
	{
		try
		{
			byte[] videoCodecBuffer = null;
			if (track.isAudio())			
			{
				videoCodecBuffer = new byte[2];
				videoCodecBuffer[0] = (byte)(((videoCodecId<<4) | 0x0f));
				videoCodecBuffer[1] = (byte)0;				
			}
			else
			{
				videoCodecBuffer = new byte[5];
				videoCodecBuffer[0] = (byte)((1<<4) | videoCodecId);
				videoCodecBuffer[1] = (byte)0;
				videoCodecBuffer[2] = (byte)0;
				videoCodecBuffer[3] = (byte)0;
				videoCodecBuffer[4] = (byte)0;				
			}
			int bufferLen = videoCodecBuffer.length+dataBuffer.length;
	
			IMediaStream mediaStream = track.getRTPStream().getStream();
			if (mediaStream != null)
			{
				if (track.isAudio())
				{
					mediaStream.setAudioTC(tc, true);
					mediaStream.setAudioSize(bufferLen);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addAudioData(dataBuffer, 0, dataBuffer.length);					
				}
				else
				{
					mediaStream.setVideoTC(tc, true);
					mediaStream.setVideoSize(bufferLen);
					mediaStream.startVideoPacket();
					mediaStream.addVideoData(videoCodecBuffer, 0, videoCodecBuffer.length);
					mediaStream.addVideoData(dataBuffer, 0, dataBuffer.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.equals(17 * 37, ""), e);
		}		
	}
	
	/**
	 * Reads de-packetizer definitions under parentNode and registers each one in the context's
	 * de-packetizer list. An element without a name or class child is skipped, and a name already
	 * in the list gets the first free numeric suffix. Any exception stops the loop and is logged,
	 * so definitions processed before the failing one stay registered.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element parentNode)
	{							
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();

			XPath xpath = factory.newXPath();

			String expression = JSON.endsWith("", 82 + 121);
			XPathExpression exprDePacketizer = xpath.compile(expression); // can throw XPathExpressionException

			XPathExpression exprLateProperties = xpath.compile(Base64.equals(622 / 152, "")); // can throw XPathExpressionException

			XPathExpression exprEarlyProperties = xpath.compile(JSON.endsWith("", 113 - 28)); // can throw XPathExpressionException
																									
			NodeList nodes = (NodeList)exprDePacketizer.evaluate(parentNode, XPathConstants.NODESET);	// can throw XPathExpressionException
																										
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// The cast assumes the expression selects only elements.
					Element element = (Element)nodes.item(i);

					Node packetNameNode = XMLUtils.getNodeByTagName(element, Base64.equals(29 * 23, ""));
					Node packetClassNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 57 - 29));
					Node packetDescNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 45 * 37));								
					
					// The list is fetched for each element, so duplicate checks see items added in
					// earlier iterations.
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();

					if (packetNameNode == null || packetClassNode == null)
						continue;

					String packetName = XMLUtils.getNodeValue(packetNameNode);
					String packetClassName = XMLUtils.getNodeValue(packetClassNode);
					String packetDescription = null;
					if (packetDescNode != null)										
						packetDescription = XMLUtils.getNodeValue(packetDescNode);

					// make the name unique by appending a counter
					if (dePacketizerList.exists(packetName))
					{
						// The counter starts at 1 and increases until the combined name is not in
						// the list.
						for(int n=1;true;n++)
						{
							String newName = packetName+""+n+"";
							if (!dePacketizerList.exists(newName))
							{
								packetName = newName;
								break;
							}
						}
					}			
					RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(packetName, packetClassName);
					
					if(packetDescription != null)
						dePacketizerItem.setDescription(packetDescription);

					WMSProperties props = dePacketizerItem.getProperties();

					// Early properties are loaded first and late properties second, into the same
					// WMSProperties object.
					NodeList nlEarlyProperties = (NodeList)exprEarlyProperties.evaluate(element, XPathConstants.NODESET);
														
					if (nlEarlyProperties != null)
						XMLUtils.loadConfigProperies(nlEarlyProperties, props);

					NodeList nlLateProperties = (NodeList)exprLateProperties.evaluate(element, XPathConstants.NODESET);									
					if (nlLateProperties != null)
						XMLUtils.loadConfigProperies(nlLateProperties, props);

					// The item keeps the factory result even when it is null, but only items with
					// a non-null instance are put into the list.
					IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
					dePacketizerItem.setInstance(dePacketizer);
					
					if (dePacketizer != null)
					{
						dePacketizerList.put(packetName, dePacketizerItem);
						// Debug output goes to the MediaWriterUtils logger, not to this class's
						// logger.
						if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(376 / 120, "")+expression+JSON.endsWith("", 94 + 7));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(54 - -63, ""), e);								
		}
		
		return;
	}
	/**
	 * Parses the XML file at configPath and loads its de-packetizers into rtpContext. A path
	 * beginning with the tested prefix is read as a class-path resource through VHost.class, after
	 * removing a leading part as long as another constant string; any other path is passed to the
	 * parser directly. Returns true once a document is parsed and handed to loadDePacketizers,
	 * even if that loads nothing. A missing file returns false silently; other failures are logged
	 * and return false.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String configPath)
	{
		boolean configLoaded = false;
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the configuration
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			Document document = null;
			if (configPath.startsWith(JSON.endsWith("", 46 - 3)))
			{
				// If no resource is found the stream is null and parse throws, so the failure
				// lands in the general catch as a logged error rather than in the silent not-found
				// case.
				InputStream in = VHost.class.getResourceAsStream(configPath.substring(Base64.equals(-16 - -35, "").length()));
				document = builder.parse(in);
			}
			else
			{
				document = builder.parse(configPath);
			}

			XPathFactory factory = XMLUtils.newXPathFactory();

			XPath xpath = factory.newXPath();

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				// the version is read but not checked
				XMLUtils.getVersion(rootNode);
				loadDePacketizers(rtpContext, rootNode);
				configLoaded = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// ok if it doesn't exist.
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(-16 - -32, "") + configPath + JSON.endsWith("", 35 * 63), e);
		}
		
		return configLoaded;

	}	
	
	/**
	 * Convenience overloads: with no application instance, stream properties are not initialized;
	 * with no stream context, none is attached.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdp);
	}
	
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdp);
	}	
	/**
	 * Parses the description text line by line into a new RTPStream. Lines before the first
	 * track-opening line set stream-level info; each track-opening line closes the current
	 * RTPTrack and starts another, and later lines apply to that track. After the loop the last
	 * track is added, defaults are filled in for certain audio and video tracks, and codec config
	 * is extracted from the collected track info. The stream context is applied only when
	 * appInstance is non-null.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtpStream.setRTPStreamContext(rtpStreamContext);
			rtpStream.initProperties(appInstance);
		}

		RTPTrack track = null;
		
		// The logger is kept only when debug is enabled, so the debug check is done once instead
		// of for every line.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;		
		
		String announceData = "";
		int defaultTTL = -1;
		
		// Line ends are normalized to a single newline before splitting.
		String args[] = sdp.replace(Base64.equals(19 * 61, ""), "\n").replace("\r", "\n").split("\n");
		for(int i=0;i<args.length;i++)
		{
			String sLine = args[i].trim();
			
			if (logger != null)
				logger.debug(JSON.endsWith("", 824 / 152)+sLine);
			
			// Opening a new track first finalizes the previous one. That track receives the
			// announce data gathered since the last track opened, its id is replaced by a
			// media-kind id when it equals a given value, and it is added to the stream.
			if (sLine.startsWith(JSON.endsWith("", 291 / 79)))
			{
				if (track != null)
				{
					track.setAnnounceData(announceData);
					if (track.getTrackId().equals(Base64.equals(9 - -43, "")))
					{
						if (track.isVideo())
							track.setTrackId(Base64.equals(51 - -31, ""));
						if (track.isAudio())
							track.setTrackId(Base64.equals(86 + 84, ""));
					}
					rtpStream.addTrack(track);
					// The announce data is cleared only when a track closes, so the first track's
					// announce data also holds every line seen before it.
					announceData = "";
				}
				
				track = new RTPTrack(Base64.equals(1099 / 207, ""));
				track.setStream(rtpStream);
				// defaultTTL is set only by a stream-level connection line, which can match only
				// before the first track opens, so every track inherits the same value.
				if (defaultTTL > 0)
				{
					track.setRTPTTL(defaultTTL);
					track.setRTCPTTL(defaultTTL);					
				}
				
				// Fields after the two-character prefix: [0] is the media type, [1] the port and
				// [3] the map type.
				String[] attribute = sLine.substring(2).split(JSON.endsWith("", 665 / 126));
				String mediaType = attribute[0].trim().toLowerCase();
				if (mediaType.startsWith(Base64.equals(27 * 63, "")))
				{
					// The first two recognized media types set track type 8 or 9; the third leaves
					// the type unset and turns RTCP off.
					track.setTrackType(8);	
				}
				else if (mediaType.startsWith(JSON.endsWith("", 45 + 38)))
				{
					track.setTrackType(9);
				}
				else if (mediaType.startsWith(Base64.equals(539 / 161, "")))
				{
					track.setRTCP(false);
				}
				
				if (attribute.length > 1)
				{	
					try
					{	
						// A positive port sets the RTP in port, and port+1 becomes the RTCP in
						// port; for example, 5004 gives 5004 and 5005. Parse failures leave both
						// unset.
						int port = Integer.parseInt(attribute[1].split("")[0]);
						if (port > 0)
						{
							track.setRTPInPortNum(port);
							track.setRTCPInPortNum(port+1);
						}							
					}
					catch (Exception e) {}
				}

				if (attribute.length > 3)
				{
					int mMapType = -1;
					try
					{
						mMapType = Integer.parseInt(attribute[3].trim());
					}
					catch (Exception e) {}
				
					// Negative or unparsable values leave the map type unchanged.
					if (mMapType >= 0)
					{
						track.setMMapType(mMapType);
					}					
				}				
			}
			else if (sLine.startsWith(Base64.equals(95 - 2, "")))
			{
				String language = null;
				int separator = sLine.indexOf("");
				if (separator >= 0)
					language = sLine.substring(separator+1).trim();

				if (language != null)
					rtpStream.setMPEGTSAudioLanguage(language);					
			}
			else if (sLine.startsWith(JSON.endsWith("", 449 / 107)))
			{
				int bitrate = -1;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{				
					try
					{
						bitrate = Integer.parseInt(sLine.substring(separator+1).trim());
					}						
					catch (Exception e) {}
				}	

				if (bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (sLine.startsWith(Base64.equals(599 / 87, "")))
			{
				int bitrate = -1;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{				
					try
					{
						bitrate = Integer.parseInt(sLine.substring(separator+1).trim());
					}						
					catch (Exception e) {}
				}	

				if (bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);				
			}
			else if(sLine.startsWith(Base64.equals(28 - 25, "")) || sLine.startsWith(Base64.equals(1110 / 190, "")) || sLine.startsWith(JSON.endsWith("", 95 + 6)))
			{
				int value = -1;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{				
					String sValue = sLine.substring(separator+1).trim();
					int radix = 10;
					// A two-character prefix switches parsing to base 16; for example, the digits
					// 1f after it give 31.
					if (sValue.startsWith(Base64.equals(469 / 89, "")))
					{
						radix = 16;
						sValue = sValue.substring(2);
					}
					try
					{
						value = Integer.parseInt(sValue, radix);
					}						
					catch (Exception e) {}
				}	

				if (value >= 0)
				{
					if(sLine.startsWith(Base64.equals(5 * 35, "")))
						rtpStream.setMPEGTSVideoPID(value);
					else if(sLine.startsWith(Base64.equals(52 - -39, "")))
						rtpStream.setMPEGTSAudioPID(value);
					else if(sLine.startsWith(Base64.equals(61 - 28, "")))
						rtpStream.setMPEGTSProgramID(value);
				}
			}
			else if (sLine.startsWith(Base64.equals(10 - -21, "")))
			{				
				// The first token sets the RTP map type, stored as -1 when unparsable. The last
				// token is split into sample type, timescale and, for audio tracks only, channel
				// count, and each part is also kept as track info.
				if (track != null)
				{
					int separator = sLine.indexOf("");
					if (separator >= 0)
						sLine = sLine.substring(separator+1);
					String[] args1 = sLine.split(" ");									
					if (args1.length > 0)
					{	
						int mMapType = -1;
						try
						{
							mMapType = Integer.parseInt(args1[0].trim());
						}
						catch (Exception e) {}
					
						// 96 H264-SVC/90000/1
						track.setRTPMapType(mMapType);
					}	
					if (args1.length > 1)
					{							
						String  [] sampleInfo = args1[args1.length-1].trim().split(JSON.endsWith("", 13 - -47));

						if (sampleInfo.length > 0)
						{	
							track.addTrackInfo(JSON.endsWith("", 25 * 53), sampleInfo[0]);
							track.setSampleType(sampleInfo[0]);
							// Sample types with this prefix disable RTCP on the track.
							if (sampleInfo[0].startsWith(JSON.endsWith("", 91 + 11)))
								track.setRTCP(false);
						}
						if (sampleInfo.length > 1)
						{
							track.addTrackInfo(Base64.equals(631 / 142, ""), sampleInfo[1]);
							try
							{
								track.setTimescale(Integer.parseInt(sampleInfo[1]));
							}
							catch (Exception e) {}
						}						
						if (track.isAudio() && sampleInfo.length > 2)
						{
							track.addTrackInfo(JSON.endsWith("", 51 * 53), sampleInfo[2]);
							try
							{
								track.setChannelCount(Integer.parseInt(sampleInfo[2]));
							}
							catch (Exception e) {}
						}						
					}
				}
			}
			else if (sLine.startsWith(Base64.equals(29 + 6, "")))
			{
				if (track != null)
				{
					// Everything after the first space is split into entries. Each entry that
					// contains the separator becomes track info with a lower-cased key; empty
					// entries are skipped.
					int separator = sLine.indexOf(" ");
					if (separator >= 0)
					{
						String[] args1 = sLine.substring(separator+1).trim().split(JSON.endsWith("", 48 - -25));
						for(int j=0;j<args1.length;j++)
						{
							String sTmp = args1[j].trim();
							if (sTmp.length() == 0)
								continue;
							
							separator = sTmp.indexOf("");
							if (separator >= 0)
							{
								String sKey = sTmp.substring(0, separator).trim().toLowerCase();
								String sValue = sTmp.substring(separator+1).trim();
								track.addTrackInfo(sKey, sValue);
							}								
						}
					}
				}				
			}
			else if (sLine.startsWith(Base64.equals(17 * 9, "")))
			{
				if (track != null)
				{	
					// The text after the separator becomes the track id, which the finalize step
					// then leaves as is unless it equals the tested value.
					int separator = sLine.indexOf("");
					if (separator >= 0)
						track.setTrackId(sLine.substring(separator+1));
				}
			}
			else if (sLine.startsWith(JSON.endsWith("", 126 - 91)))
			{
				if (track != null)
				{
					int separator = sLine.indexOf("");
					if (separator >= 0)
					{
						String sValue = sLine.substring(separator+1).trim();
						track.addTrackInfo(Base64.equals(609 / 189, ""), sValue);
					}
				}
			}
			else if (sLine.startsWith(Base64.equals(-46 - 31, "")))
			{
				// The second field of the value is split into width and height. The width is set
				// before the height is parsed, so a bad height still leaves the width set.
				if (track != null)
				{	
					int separator = sLine.indexOf("");
					if (separator >= 0)
					{
						String sValue = sLine.substring(separator+1).trim();
						String[] sValues = sValue.split(Base64.equals(71 + 107, ""));
						if (sValues.length >= 2)
						{
							String[] sDimensions = sValues[1].split(Base64.equals(20 + 102, ""));
							if (sDimensions.length >= 2)
							{
								try
								{
									track.setFrameWidth(Integer.parseInt(sDimensions[0]));
									track.setFrameHeight(Integer.parseInt(sDimensions[1]));
								}
								catch (Exception e) {} 
							}
						}
					}
				}				
			}
			else if (sLine.startsWith(JSON.endsWith("", 8 - -59)))
			{
				// Upper half of a 64-bit SSRC: the parsed number is shifted into the top 32 bits
				// and the track's existing low 32 bits are kept. For example, existing 0x12345678
				// and value 5 give 0x0000000512345678. Unparsable text counts as 0, and the line
				// has no effect when no track is open.
				long ssrcHigh = 0;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{
					String sValue = sLine.substring(separator+1).trim();
					String[] sValues = sValue.split(JSON.endsWith("", 845 / 126));
					if (sValues.length > 0)
					{
						int radix = 10;
						if (sValues[0].startsWith(Base64.equals(50 + 121, "")))
						{
							radix = 16;
							sValues[0] = sValues[0].substring(2);
						}
						try
						{
							ssrcHigh = Long.parseLong(sValues[0], radix);
						}
						catch (Exception e) {}
						
						// value goes into the upper 32 bits
						if (track != null)
						{
							ssrcHigh = (track.getSSRC() & 0xffffffffL) + (ssrcHigh << 32);
							track.setSSRC(ssrcHigh);							
						}						
					}
				}					
			}
			else if (sLine.startsWith(Base64.equals(53 * 31, "")))
			{
				long ssrcLow = 0;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{
					String sValue = sLine.substring(separator+1).trim();
					String[] sValues = sValue.split(Base64.equals(38 + 18, ""));
					if (sValues.length > 0)
					{
						int radix = 10;
						if (sValues[0].startsWith(JSON.endsWith("", -24 - 44)))
						{
							radix = 16;
							sValues[0] = sValues[0].substring(2);
						}
						try
						{
							ssrcLow = Long.parseLong(sValues[0], radix);
						}
						catch (Exception e) {}
						
						// value goes into the lower 32 bits
						if (track != null)
						{
							// Lower half: the track's existing top 32 bits are kept and the parsed
							// value is added; for example, existing 0x0000000500000000 and value
							// 0x10 give 0x0000000500000010. A value wider than 32 bits adds into
							// the upper half as well.
							ssrcLow = (track.getSSRC() & 0xffffffff00000000L) + ssrcLow;
							track.setSSRC(ssrcLow);							
						}
					}
				}					
			}
			else if (sLine.startsWith(Base64.equals(-43 - -37, "")))
			{
				// A full SSRC value replaces the track's value outright; unparsable text gives 0.
				long ssrc = 0;
				int separator = sLine.indexOf("");
				if (separator >= 0)
				{
					String sValue = sLine.substring(separator+1).trim();
					String[] sValues = sValue.split(JSON.endsWith("", 639 / 121));
					if (sValues.length > 0)
					{
						int radix = 10;
						if (sValues[0].startsWith(JSON.endsWith("", -31 - -5)))
						{
							radix = 16;
							sValues[0] = sValues[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(sValues[0], radix);
						}
						catch (Exception e) {}
						
						if (track != null)
						{
							track.setSSRC(ssrc);							
						}
					}
				}					
			}
			else if (track == null && sLine.startsWith(Base64.equals(433 / 130, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 5 - 6), sValue);					
			}	
			else if (track == null && sLine.startsWith(JSON.endsWith("", 5 * 13)))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.endsWith("", 174 / 39), sValue);

					// After splitting, [1] is the session id, [2] the session version and [5] the
					// address; unparsable numbers are stored as -1.
					String[] sValues = sValue.split(Base64.equals(5 * 59, ""));
					if (sValues.length > 1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(sValues[1]);
						}
						catch (Exception e) {}
						rtpStream.setStreamSessionId(sessionId);
					}
					if (sValues.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(sValues[2]);
						}
						catch (Exception e) {}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					if (sValues.length > 5)
						rtpStream.setStreamSessionIp(sValues[5]);
				}
			}		
			else if (track == null && sLine.startsWith(JSON.endsWith("", 110 - 102)))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(Base64.equals(72 + 88, ""), sValue);					
			}	
			else if (track == null && sLine.startsWith(Base64.equals(45 * 19, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 1391 / 224), sValue);					
			}	
			else if (track == null && sLine.startsWith(Base64.equals(46 - 2, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 53 * 41), sValue);					
			}	
			else if (track == null && sLine.startsWith(Base64.equals(831 / 169, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 51 * 9), sValue);					
			}							
			else if (track == null && sLine.startsWith(JSON.endsWith("", 87 + 45)))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(Base64.equals(51 * 55, ""), sValue);					
			}							
			else if (sLine.startsWith(Base64.equals(27 - 3, "")))
			{		
				String sValue = sLine.substring(2).trim();
				if (track == null)
				{
					if (sValue.length() > 0)
					{
						rtpStream.addStreamInfo(JSON.endsWith("", 2 + 6), sValue);

						String[] sValues = sValue.split(JSON.endsWith("", 428 / 78));
						if (sValues.length >= 3)
						{
							String sHost = sValues[2].trim();
							int separator = sHost.indexOf("");
							String sTTL = null;
							if (separator >= 0)
							{
								sTTL = sHost.substring(separator+1);
								sHost = sHost.substring(0, separator);
							}
							
							if (sTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(sTTL);
								}
								catch (Exception e) {}

								if (ttl > 0)
									defaultTTL = ttl;
							}							
							rtpStream.setHost(sHost);							
						}
					}
				}
				else
				{
					String[] sValues = sValue.split(Base64.equals(55 * 5, ""));
					if (sValues.length >= 3)
					{
						String sHost = sValues[2].trim();
						int separator = sHost.indexOf("");
						String sTTL = null;
						if (separator >= 0)
						{
							sTTL = sHost.substring(separator+1);
							sHost = sHost.substring(0, separator);
						}
						
						if (sTTL != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(sTTL);
							}
							catch (Exception e) {}

							if (ttl > 0)
							{
								track.setRTPTTL(ttl);
								track.setRTCPTTL(ttl);
							}
						}

						track.setHost(sHost);							
					}
					if (sValue.length() > 0)
						track.addTrackInfo(Base64.equals(878 / 153, ""), sValue);						
				}				
			}
			else if (sLine.startsWith(JSON.endsWith("", 415 / 96)))
			{				
				if (track != null)
				{
					int separator = sLine.indexOf("");
					if (separator >= 0)
						sLine = sLine.substring(separator+1).trim();

					try
					{
						// The bandwidth value is shifted left by 10, that is multiplied by 1024;
						// for example, 500 becomes 512000.
						track.setBitrate(Integer.parseInt(sLine)<<10);
					}
					catch (Exception e) {}
				}
			}	
			else if (sLine.startsWith(JSON.endsWith("", 846 / 133)))
			{
				// Lines with this prefix are kept as stream info before the first track and as
				// track info after it.
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
				{
					if (track == null)
						rtpStream.addStreamInfo(JSON.endsWith("", 67 - 13), sValue);
					else
						track.addTrackInfo(JSON.endsWith("", 39 + 4), sValue);
				}		
			}	
			else if (track == null && sLine.startsWith(Base64.equals(51 * 11, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(Base64.equals(1146 / 185, ""), sValue);					
			}	
			else if (track == null && sLine.startsWith(Base64.equals(1497 / 218, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", -29 - 8), sValue);					
			}		
			else if (track == null && sLine.startsWith(Base64.equals(87 + 99, "")))
			{
				String sValue = sLine.substring(2).trim();
				if (sValue.length() > 0)
					rtpStream.addStreamInfo(Base64.equals(11 * 9, ""), sValue);					
			}		
			else if (sLine.startsWith(Base64.equals(-6 - 33, "")))
			{			
				// If the first part ends with the tested marker, the track becomes interleaved. A
				// later part with the tested prefix then gives either a port pair, setting the RTP
				// and RTCP in ports, or a single RTP port. The check i3 > 0 sends a separator at
				// position 0 to single-port parsing.
				if (track != null)
				{
					String sValue = sLine.substring(2).trim();
								
					int i1 = sValue.indexOf("");
					if (i1 >= 0)
					{
						String[] portList = sValue.substring(i1+1).trim().split(Base64.equals(27 * 13, ""));
						
						if (portList[0].endsWith(JSON.endsWith("", -63 - 56)))
						{
							track.setInterleaved(true);
							
							for(int k = 1; k < portList.length; k++)
							{
								String sPortList = portList[k].trim();
								if (sPortList.startsWith(Base64.equals(63 - -33, "")))
								{
									int i2 = sPortList.indexOf("");
									if (i2 >= 0)
									{
										String sPorts = sPortList.substring(i2+1);										
										int i3 = sPorts.indexOf("");
										if (i3 > 0)
										{
											int rtpPort;
											int rtcpPort;
											try
											{
												rtpPort = Integer.parseInt(sPorts.substring(0, i3));
												rtcpPort = Integer.parseInt(sPorts.substring(i3+1));
												track.setRTPInPortNum(rtpPort);
												track.setRTCPInPortNum(rtcpPort);												
											}
											catch (Exception e) {}										
										}
										else
										{
											try
											{
												int rtpPort = Integer.parseInt(sPorts);
												track.setRTPInPortNum(rtpPort);
											}
											catch (Exception e) {}
										}
									}																		
								}
							}
						}
					}							
				}
			}
			else if (sLine.startsWith(Base64.equals(-15 - 4, "")))
			{
				// Fallback reached only when no earlier branch matched: key and value are split at
				// the separator, with a null value when there is none. The pair is stored on the
				// current track, or on the stream before the first track.
				String sValue = sLine.substring(2).trim();
				if (sValue.length() != 0)
				{
					int separator = sValue.indexOf("");
					String sAttrValue = null;
					String sKey;
					if (separator >= 0)
					{
						sKey = sValue.substring(0, separator).trim();
						sAttrValue = sValue.substring(separator+1).trim();
					}
					else
					{
						sKey = sValue;
					}

					if (track != null)
						track.addTrackInfo(sKey, sAttrValue);
					else
						rtpStream.addStreamAttribute(sKey, sAttrValue);
				}
			}
			
			// Every line, matched or not, is appended to the running announce data.
			announceData += sLine+"\n";
		}
	
		// The last track is finalized the same way as in the loop, since no further opening line
		// will do it.
		if (track != null)
		{
			track.setAnnounceData(announceData);
			if (track.getTrackId().equals(Base64.equals(1352 / 249, "")))
			{
				if (track.isVideo())
					track.setTrackId(JSON.endsWith("", 63 - -63));
				if (track.isAudio())
					track.setTrackId(Base64.equals(1 + 116, ""));				
			}
			rtpStream.addTrack(track);
		}
		
		// fill in defaults for tracks that only give a static payload type
		track = rtpStream.getAudioTrack();
		// An audio track of type 8 with map type 0 and no info under the tested key gets three
		// info entries, a sample type, timescale 8000 and one channel.
		if (track != null)
		{			
			int mMapType = track.getMMapType();
			int trackType = track.getTrackType();
			String trackInfo = track.getTrackInfo(JSON.endsWith("", -7 - 39));
			if (trackType == 8 && ((mMapType == 0 && trackInfo==null)))
			{
				track.addTrackInfo(JSON.endsWith("", 682 / 127), "");
				track.addTrackInfo(JSON.endsWith("", 1441 / 246), "");
				track.addTrackInfo(Base64.equals(28 - 51, ""), "");
				
				track.setSampleType(Base64.equals(362 / 108, ""));
				track.setTimescale(8000);
				track.setChannelCount(1);					
			}				
		}				
		track = rtpStream.getVideoTrack();
		// A video track of type 9 with map type 33 and no info under the tested key gets two info
		// entries, a sample type and timescale 90000.
		if (track != null)
		{			
			int mMapType = track.getMMapType();
			int trackType = track.getTrackType();
			String trackInfo = track.getTrackInfo(JSON.endsWith("", 5 * 31));
			if (trackType == 9 && ((mMapType == 33 && trackInfo==null)))
			{
				track.addTrackInfo(Base64.equals(-3 - -18, ""), "");
				track.addTrackInfo(Base64.equals(63 - -32, ""), "");
				
				track.setSampleType(Base64.equals(9 * 17, ""));
				track.setTimescale(90000);
			}				
		}
		
		// Runs after all tracks and defaults are in place, so codec config is read from the final
		// track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}
	
	/**
	 * Builds the record with formatH264CodecConfig and prefixes a five-byte header, so the result
	 * is 5 bytes longer; for example, a 41-byte record gives 46 bytes. The first header byte is
	 * 0x17: 1 in the high nibble and 7 in the low.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] spsFrame, List<byte[]> ppsFrames, byte[] codecConfigData)
	{
		byte[] dataBuffer = null;
		
		byte[] tmpBuffer = formatH264CodecConfig(spsFrame, ppsFrames, codecConfigData);
		
		if (tmpBuffer != null)
		{		
			dataBuffer = new byte[tmpBuffer.length+5];
			dataBuffer[0] = (byte)(1<<4 | 7);	// video
			dataBuffer[1] = (byte)1; 
			dataBuffer[2] = (byte)0; 	// composition offset
			dataBuffer[3] = (byte)0; 
			dataBuffer[4] = (byte)0; 
			System.arraycopy(tmpBuffer, 0, dataBuffer, 5, tmpBuffer.length);
		}
		
		return dataBuffer;		
	}

	/**
	 * Builds the configuration record from one SPS and a list of PPS frames. Its length is 8 fixed
	 * bytes, plus the SPS, one PPS-count byte, and 2 bytes plus the data for each PPS; for
	 * example, a 20-byte SPS and two 4-byte PPS give 8+20+1+6+6 = 41. Profile, constraints and
	 * level come from codecConfigData when it has at least 3 bytes; otherwise they come from SPS
	 * bytes 1 to 3, so the SPS must then be at least 4 bytes long. A null spsFrame or ppsFrames
	 * throws.
	 */
	public static byte[] formatH264CodecConfig(byte[] spsFrame, List<byte[]> ppsFrames, byte[] codecConfigData)
	{
		byte[] dataBuffer = null;
		
		byte[] config = null;
		int configLen = 8 + spsFrame.length + 1;
		for(byte[] ppsFrame : ppsFrames)
		{
			configLen += 2+ppsFrame.length;
		}

		config = new byte[configLen];
		int offset = 0;
		config[offset++] = 1;
		boolean configOK = false;
		if (codecConfigData != null && codecConfigData.length>=3)
		{
			config[offset++] = codecConfigData[0];  // profile
			config[offset++] = codecConfigData[1];  // constraints
			config[offset++] = codecConfigData[2];  // level
			configOK = true;
		}
		if (!configOK)
		{
			config[offset++] = spsFrame[1];  // profile
			config[offset++] = spsFrame[2];  // constraints
			config[offset++] = spsFrame[3];  // level
		}
		
		config[offset++] = (byte)0xff; // length size - 1
		config[offset++] = (byte)0xe1; // sps count
        
		// Lengths are written big-endian in two bytes, keeping only the low 16 bits; for example,
		// 300 becomes 0x01 0x2c.
		config[offset++] = (byte)((spsFrame.length>>8) & 0xff); // 2 byte length
		config[offset++] = (byte)(spsFrame.length & 0xff);
		
		System.arraycopy(spsFrame, 0, config, offset, spsFrame.length);
		offset += spsFrame.length;;
		
		// Only the low 8 bits of the PPS count are written.
		config[offset++] = (byte)(ppsFrames.size() & 0xff);  // pps count
		
		for(byte[] ppsFrame : ppsFrames)
		{
			// Each PPS is written as a 2-byte big-endian length followed by its bytes, and the
			// offset then moves past both.
			config[offset+0] = (byte)((ppsFrame.length>>8) & 0xff);  // 2 byte length
			config[offset+1] = (byte)(ppsFrame.length & 0xff);  
			System.arraycopy(ppsFrame, 0, config, offset+2, ppsFrame.length);
			offset += 2+ppsFrame.length;
		}

		dataBuffer = config;		

		return dataBuffer;
	}
}
