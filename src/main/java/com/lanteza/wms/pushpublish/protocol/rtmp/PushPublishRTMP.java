/*
 * Pushes one local source stream to a remote RTMP server as a publisher and keeps that outbound
 * connection alive. tryToConnect schedules a single Reconnector on the vhost thread pool, which
 * builds a NetConnection with an IdleHandler and a PublishHandler and connects with a
 * HandshakeResult. From there the result callbacks chain: connect, the optional calls chosen by
 * the sendReleaseStream, sendFCPublish and sendFCAnnounce flags (or the challenge login when
 * akamaiUserName is set), stream creation, then the publish call, whose onStatus success puts the
 * stream into streamsToPublish. PublishHandler.play then copies new packets from the source
 * stream's play list. Sessions live in sessionOrder and two lookup maps guarded by lock, the
 * newest entry being the current one; idle pings, timecode faults and missing streams all lead to
 * resetConnection and a fresh reconnect.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class PushPublishRTMP extends PushPublishBase
{
	/**
	 * Logger category for every log call in this class and its inner handlers.
	 */
	public static final Class<PushPublishRTMP> CLASS=PushPublishRTMP.class;
	public static final String CLASSNAME="";

	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	/**
	 * Turns on the extra info logs; setDebugLog forces it on whenever pushPublishStreamDebug is
	 * set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Holds the wall-clock time in ms of the last periodic packet-statistics log in sendPackets,
	 * not a packet count; -1 means no log has been written since the last reconnect.
	 */
	protected long debugLogLastPacketCount = -1L;

	protected boolean debugPackets = false;

	/**
	 * Maps each NetConnection to its session holder so callbacks that receive only the connection
	 * can find the holder; kept in step with ioSessionToSessionHolder and sessionOrder by
	 * addSession and removeSession, under lock.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	/**
	 * Maps the underlying IoSession to its holder, used when a socket close arrives in
	 * sessionClosed.
	 */
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * Sessions in the order they were added; getLastSession treats the last entry as the current
	 * connection, so a newer session shadows any older one still closing.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	/**
	 * Notification listeners; guarded by synchronizing on the list itself rather than on lock, and
	 * copied before each notification.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	protected String dstStreamName = null;
	protected String dstApplicationName = JSON.endsWith("", 25 * 13);
	protected String dstAppInstanceName = JSON.endsWith("", 593 / 177);
	/**
	 * Guards the session collections, the sent counters and timecodes,
	 * sendStreamCloseCommandsSendTime, tryConnect and isReconnectorRunning; handed out by getLock
	 * so callers can share it.
	 */
	protected Object lock = new Object();

	/**
	 * When non-null it is passed as the second argument of the publish call in StreamCreateResult;
	 * when null only the stream name is sent.
	 */
	protected String howToPublish = null;
	protected boolean sendFCPublish=false;
	protected boolean sendFCAnnounce=false;
	protected boolean sendReleaseStream=true;
	protected boolean sendStreamCloseCommands=false;
	protected boolean sendOnMetadata=true;
	protected boolean onMetadataToSetDataFrame=true;
	protected boolean sendOriginalTimecodes=true;
	/**
	 * Number of consecutive packets whose shifted timecode is negative before sendPackets logs a
	 * warning and, if resetOnTimecodeOutOfOrder is set, resets the connection.
	 */
	protected int timecodesOutOfOrderThreshold=30;
	/**
	 * Cleared by closeLastSession; once false the Reconnector stops and neither sessionClosed nor
	 * resetConnection schedules another attempt.
	 */
	protected boolean tryConnect=true;
	/**
	 * Set by tryToConnect when it schedules a Reconnector and cleared by that Reconnector when it
	 * succeeds or stops, so at most one reconnect task is queued at a time.
	 */
	protected boolean isReconnectorRunning=false;

	/**
	 * Extra query string appended to the application name in callConnect.
	 */
	protected String connectionQueryStr="";
	protected String connectionFlashVersion=Base64.equals(61 + 74, "");
	protected String connectionSwfURL = JSON.endsWith("", 23 * 59);
	protected String connectionPageURL = "";

	/**
	 * Key handed to TEA.decrypt for the token that a connect result may carry; the decrypted token
	 * is sent back to the server.
	 */
	protected String secureTokenSharedSecret = "";
	/**
	 * When non-null the connect flow switches to the challenge login: HandshakeResult registers
	 * SetChallengeResult and SetOriginConnectionInfoResult, and ConnectResult skips its own stream
	 * setup.
	 */
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	/**
	 * Origin address and port, filled in by SetOriginConnectionInfoResult or the setters; they
	 * change the session key and are sent as extra connect arguments.
	 */
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;

	/**
	 * Time in ms that must pass since the last validation before an idle callback checks the
	 * connection; zero or less turns the check off.
	 */
	protected long validationFrequency=25000L;	// ms
	/**
	 * Connect timeout handed to NetConnection.connect in internalConnect.
	 */
	protected int connectionTimeout = 4000;

	/**
	 * Time of the most recent connect attempt, read by getReconnectDelay; -1 means no attempt yet,
	 * which makes the first attempt immediate.
	 */
	protected long connectLastAttempt=-1;
	protected long connectLastSuccess=-1;
	/**
	 * Stays -1 until the first publish succeeds, then starts at 0 and goes up by one per reset or
	 * close of the current session; reported by getMessagesFailedCount.
	 */
	protected long connectionResetCount=-1;
	/**
	 * Set true when the publish status code arrives and false when tryToConnect schedules a new
	 * Reconnector.
	 */
	protected boolean connected=false;
	/**
	 * One-shot flag: the first metadata packet sent on a connection clears it, and the Reconnector
	 * sets it again so each new connection gets metadata.
	 */
	protected boolean doSendOnMetaData=true;
	protected boolean removeDefaultAppInstance=false;
	protected boolean resetOnTimecodeOutOfOrder=true;

	/**
	 * -1 normally; disconnect stores the time when graceful close commands are sent, after which
	 * play stops sending media and the idle handler force-closes the session once
	 * streamCloseWaitTime has passed.
	 */
	protected long sendStreamCloseCommandsSendTime=-1;
	protected int streamCloseWaitTime=5000;
	/**
	 * Last read and write times of the IoSession seen by the idle handler; a validation ping is
	 * sent when either has not advanced past these values.
	 */
	protected long lastIdleReadTime=-1;
	protected long lastIdleWriteTime=-1;
	/**
	 * Totals and last timecodes updated under lock by sendPackets and reset by the Reconnector;
	 * exposed through the synchronized getters near the end of the class.
	 */
	protected long totalPacketsSent=0;
	protected long lastVideoTC=-1;
	protected long lastAudioTC=-1;
	protected long lastDataTC=-1;

	protected long packetsSentAudio=0;
	protected long packetsSentVideo=0;
	protected long packetsSentData=0;

	/**
	 * Settings for canSendPacket, which holds back media until the source metadata names the
	 * required audio and video fields or waitOnMetadataTimeout ms pass; waitOnMetadataReady and
	 * waitOnMetadataStartime are its working state.
	 */
	protected boolean waitOnMetadataAvailable=true;
	protected boolean waitOnMetadataVideo=true;
	protected boolean waitOnMetadataVideoDatarate=false;
	protected boolean waitOnMetadataAudio=true;
	protected boolean waitOnMetadataAudioDatarate=false;
	protected long waitOnMetadataTimeout=6000;
	protected boolean waitOnMetadataReady=false;
	protected long waitOnMetadataStartime=-1;

	/**
	 * Amount of media, in ms of timecode, that the first send backs up from the newest packet; 0
	 * starts at the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;

	/**
	 * Local address for the outbound socket, passed to NetConnection.connect; null leaves the
	 * choice to the connection.
	 */
	protected String bindAddress=null;

	protected IPushPublishRTMPAuthProvider rtmpAuthProvider=null;

	/**
	 * Extra entries for the connect object; callConnect writes them last, so a key here replaces a
	 * built-in entry of the same name.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	/**
	 * offlineTime and onlineTime let play detect a connection with no streams to publish:
	 * onlineTime is the last time streams were present, and a gap over 10 s triggers a reset.
	 */
	public long offlineTime;
	
	public long onlineTime=-1;
	
	public int outprint=0;
	public float bytesAvg[]=new float[12];

	/**
	 * Passed to the NetConnection before connecting, both through setSSL and as the connect
	 * argument.
	 */
	protected boolean isSSL = false;

	/**
	 * Ping callback that decides whether an idle connection is still alive. It snapshots the
	 * IoSession's written byte count and first pending write request id when the ping is sent, so
	 * that a failed ping can still count as success if data moved in between.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime=0;
		protected long startSessionBytesWritten = 0L;
		protected long startWriteId=-1L;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession=null;
		
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			
			this.startValidateTime = startValidateTime;
			
			IoSession ioSession = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			if (ioSession != null)
			{
				startSessionBytesWritten = ioSession.getWrittenBytes();
				startWriteId = SessionExtras.getFirstWriteRequestId(ioSession);
			}
		}

		/**
		 * Starts from the ping's own verdict and overrides a failure in two cases: the written
		 * byte count changed between send and result, or the connection's last validate time no
		 * longer matches the time this ping was started with, meaning a later check has run. The
		 * override is considered only when no earlier ping write id was stored or it differs from
		 * the current write id. Listeners hear the final verdict, the write id is stored for the
		 * next ping, and a failure resets the connection while a success clears the validating
		 * flag and restarts the validation clock.
		 */
		public void onResult(INetConnection client, long startTime, int duration, boolean connectionOK)
		{
			IoSession ioSession = ((NetConnection)client).getSession();

			long endSessionBytesWritten = 0L;
			long endWriteId = -1L;
			long lastPingWriteId = ((NetConnection)client).getLastPingWriteId();
			if (ioSession != null)
			{
				endSessionBytesWritten = ioSession.getWrittenBytes();
				endWriteId = SessionExtras.getFirstWriteRequestId(ioSession);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 46 - 28)+getContextStr()+JSON.endsWith("", -48 - -25)+connectionOK);
			
			// write activity since the ping was sent counts as a live connection
			if (!connectionOK && (lastPingWriteId == -1L || lastPingWriteId != endWriteId))
			{
				// A zero count at either end means the session was missing or had written nothing,
				// so byte movement cannot be judged and this test is skipped.
				if (startSessionBytesWritten > 0L && endSessionBytesWritten > 0L)
				{
					if (startSessionBytesWritten != endSessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 81 + 2)+client.getClientId()+JSON.endsWith("", -6 - -44)+startSessionBytesWritten+""+endSessionBytesWritten);
						
						connectionOK=true;
					}
				}

				if (startValidateTime != client.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(62 - -49, "")+client.getClientId()+Base64.equals(96 - 26, "")+startValidateTime+""+client.getLastValidateTime());
					
					connectionOK=true;
				}
			}
			
			// Listeners are told before any reset, so they see the verdict while the session is
			// still registered.
			notifyValidateSessionResult(pushPublisherSession, connectionOK);
			
			((NetConnection)client).setLastPingWriteId(endWriteId);
			
			// A dead connection is closed and a reconnect scheduled through resetConnection;
			// nothing else ends the validation in that case.
			if (!connectionOK)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(105 + 9, "")+getContextStr()+JSON.endsWith("", -3 - -16)+JSON.endsWith("", 622 / 156)+appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(14 + 99, "")+getContextStr()+JSON.endsWith("", 34 - -22));
				// Clearing the flag lets the next idle callback start a new check, and stamping
				// the time pushes that check validationFrequency ms into the future.
				client.setValidatingConnection(false);
				client.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Per-connection idle callback. It drives the forced close after graceful close commands, the
	 * liveness check with PingResult, and forwards open and close events for its session to
	 * listeners and to the outer class.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession=null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession=pushPublisherSession;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-31 - -51, "")+getContextStr()+"");
		}

		/**
		 * Two paths. If graceful close commands were sent, idle notification is skipped and the
		 * last session is closed once more than streamCloseWaitTime ms have passed. Otherwise,
		 * after validationFrequency ms without validation it compares the socket's read and write
		 * times with those seen last time: if either has not advanced a ping is sent, else the new
		 * times are stored. Example: frequency 25000, last validation at 10000, now 40000; 30000
		 * exceeds 25000, so the check runs.
		 */
		public void onIdle(INetConnection client, IoSession ioSession)
		{
			long nowTime = System.currentTimeMillis();

			long lastValidateTime = client.getLastValidateTime();
			
			boolean notifyIdle = true;
			boolean clientClosed = false;

			synchronized(lock)
			{
				// if sendStreamCloseCommands is set wait for that to kick in
				if (sendStreamCloseCommandsSendTime>=0)
				{
					// Idle listeners are not told while a graceful close is pending.
					notifyIdle=false;
					if (nowTime-sendStreamCloseCommandsSendTime > streamCloseWaitTime)
						clientClosed=true;
				}
			}

			if (clientClosed)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 400 / 113)+getContextStr()+JSON.endsWith("", 7 + 28));
				closeLastSession();
			}

			if (notifyIdle)
			{
				notifySessionIdle(pushPublisherSession);

				/*
				 *  check if the client is up
				 */
				long readIdleTime = -1L;
				// -1 stays when the IoSession is gone, and a non-positive time counts as no
				// activity below, which leads to a ping.
				long writeIdleTime = -1L;
				IoSession session = ((NetConnection)client).getSession();
				if (session != null)
				{
					readIdleTime = session.getLastReadTime();
					writeIdleTime = session.getLastWriteTime();
				}

				// First idle callback on a connection: it only records the baseline time and
				// activity, and no ping is sent.
				if (lastValidateTime == 0)
				{
					client.setLastValidateTime(nowTime);

					if (readIdleTime > 0L)
						lastIdleReadTime = readIdleTime;
					if (writeIdleTime > 0L)
						lastIdleWriteTime = writeIdleTime;
				}
				else if (!client.isValidatingConnection())
				{
					// has it been more than the acceptable time without an update
					if (validationFrequency > 0L && (nowTime - lastValidateTime) > validationFrequency)
					{
						// The same timestamp goes into the connection and into PingResult, which
						// lets PingResult detect a later check by comparing the two.
						long validateTime = System.currentTimeMillis();

						// no read and write activity since the last check
						if (readIdleTime <= 0L || readIdleTime <= lastIdleReadTime || writeIdleTime <= 0L || writeIdleTime <= lastIdleWriteTime)
						{
							// Any one of the four conditions sends a ping; read and write must
							// both have advanced to skip it.
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(824 / 172, "")+getContextStr()+Base64.equals(-60 - 10, ""));
							
							// set to validation in progress
							client.setValidatingConnection(true);

							// Stamped before the ping so a slow reply does not start a second
							// check; isValidatingConnection also stays true until PingResult
							// clears it.
							client.setLastValidateTime(validateTime);

							// send the ping request over this connection
							client.ping(new PingResult(pushPublisherSession, validateTime));
							
							// Listeners hear of the validation after the ping has been handed to
							// the connection.
							notifyValidateSession(pushPublisherSession);
						}
						else
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(5 * 37, "")+getContextStr()+JSON.endsWith("", 806 / 125));
							
							// we have activity. Update the values.
							lastIdleReadTime = readIdleTime;
							lastIdleWriteTime = writeIdleTime;
							
							client.setLastValidateTime(validateTime);
						}
					}
				}
			}
		}

		public void onSessionOpened(INetConnection client, IoSession ioSession)
		{
			notifySessionOpened(pushPublisherSession);
			
			// Each open and close event goes to listeners first and then to the outer class
			// handler.
			PushPublishRTMP.this.sessionOpened(ioSession);
		}

		public void onSessionClosed(INetConnection client, IoSession ioSession)
		{
			notifySessionClosed(pushPublisherSession);
			
			// sessionClosed removes this session and, if it was the current one and reconnects are
			// allowed, schedules a new Reconnector.
			PushPublishRTMP.this.sessionClosed(ioSession);
		}
	}

	/**
	 * Sending state for one connection. play is its entry point: it collects the streams that have
	 * been confirmed for publishing and calls sendPackets for each, which copies packets from the
	 * source stream's play list past the last sequence sent. The fields hold the timecode base
	 * chosen on the first send, the keyframe wait, the last sequence number, one-shot flags for
	 * codec config and the data start message, and a reusable chunk buffer.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;

		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		protected long lastSeq = -1; 
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		
	    protected byte[] workBuffer = null;
	    protected int chunkSize = 0;

	    protected boolean sendDataStart=true;
	    
	    protected int totalPacketsZeroTimecode=0;

		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    /**
	     * Grows the work buffer when it is missing or smaller than the chunk size and never
	     * shrinks it; chunkSize is updated on every call, so sendPacket uses the connection's
	     * current chunk size.
	     */
	    protected void checkWorkBuffer(int packetChunkSize)
	    {
	    	boolean create=false;
	    	if (workBuffer == null)
	    		create=true;
	    	else if (workBuffer.length < packetChunkSize)
	    		create=true;

	    	if (create)
	    		workBuffer = new byte[packetChunkSize];
	    	
	    	chunkSize=packetChunkSize;
	    }
	    
	    /**
	     * Writes one packet through StreamUtils.packetOutput using the work buffer and chunk size;
	     * checkWorkBuffer must have run first so the buffer exists and fits the chunk size.
	     */
	    protected int sendPacket(OutputStream out, long timecode, AMFPacket packet, AMFObj amfobj, IMediaStream stream)
	    {
	    	int writebytes=0;
	    	
	    	writebytes+=StreamUtils.packetOutput(out, stream, packet, timecode, amfobj, workBuffer, chunkSize);
	    	
	    	return writebytes;
	    }

		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int audioDuration=0;
			int videoDuration=0;
			long lastAudioTC=-1;
			long lastVideoTC=-1;

			int size = playPackets.size();
			for(int i=0;i<size;i++)
			{
				AMFPacket packet = playPackets.get(i);

				int type = packet.getType();
				long timecode = packet.getAbsTimecode();

				switch(type)
				{
					case 9:
						if (lastVideoTC>=0)
						{
							long tcd=timecode-lastVideoTC;
							if (tcd < 0)
								tcd = 0;
							else if (tcd > 1000)
								tcd = 1000;

							videoDuration+=tcd;
						}
						lastVideoTC=timecode;
						break;

					case 8:
						if (lastAudioTC>=0)
						{
							long tcd=timecode-lastAudioTC;
							if (tcd < 0)
								tcd = 0;
							else if (tcd > 1000)
								tcd = 1000;

							audioDuration+=tcd;
						}
						lastAudioTC=timecode;
						break;
				}
			}
			
			return Math.max(audioDuration, videoDuration);
		}

		/**
		 * Returns the bytes written. Nothing is sent until canSendPacket allows the newest packet.
		 * The start index comes from the sequence numbers: index = lastSeq - firstSeq + 1, so with
		 * firstSeq 100 and lastSeq 104 sending resumes at index 5, which holds sequence 105 if
		 * numbers rise by one per entry. On the first send with no timecode base yet, a start
		 * packet is chosen by searching backwards; if none qualifies the base stays -1 and nothing
		 * is sent until a later call finds one.
		 */
		protected int sendPackets(INetConnection client, OutputStream out, IMediaStream stream, long timecodes[])
		{
			int writeBytes=0;
			long tcd=0;

			// The srcStream field is used when set; otherwise the stream is looked up by
			// srcStreamName on every call, so a source that appears later is picked up.
			IMediaStream srcStream2 = PushPublishRTMP.this.srcStream;
			if (srcStream2 == null)
				srcStream2=appInstance.getStreams().getStream(srcStreamName);

			if (srcStream2 != null)
			{
				List<AMFPacket> playPackets = srcStream2.getPlayPackets();

				if (playPackets != null)
				{
					int size = playPackets.size();
					// The metadata gate is checked against the newest packet, whose timecode is
					// passed to the metadata provider.
					if (size != 0 && canSendPacket(srcStream2, playPackets.get(size-1)))
					{
						AMFPacket packet = null;
						long firstSeq = playPackets.get(0).getSeq();
						
						// find the index of the last packet sent or 0 on first send
						int i = lastSeq == -1?0:(int)(lastSeq-firstSeq+1);
						// A negative index means the packets after lastSeq have already left the
						// list, so sending restarts at the oldest packet still held.
						if (i < 0)
							i=0;

						// are there any new packets
						if (i < size)
						{
							// First send on this handler: walk from the newest packet back to find
							// the first one to send. Only audio (8) and video (9) packets can be
							// chosen; data packets are passed over.
							if (timecodeOffset == -1)
							{
								int tcdMax=0;
								boolean bufferMaxed=false;
								int uncorrectedVideoDuration=0;
								int uncorrectedAudioDuration=0;
								long lastAudioTC=-1;
								long lastVideoTC=-1;

								for(int j=size-1;j>=0;j--)
								{
									packet = playPackets.get(j);
									int type = packet.getType();

									switch(type)
									{
										case 9:
										case 8:
											// With a sync timecode set, the chosen packet is the
											// newest one at or before that timecode, further
											// limited to syncPacketType when it is not 0.
											if (PushPublishRTMP.this.syncTimecode >= 0)
											{
												if (packet.getAbsTimecode() > PushPublishRTMP.this.syncTimecode)
													continue;
												if ((PushPublishRTMP.this.syncPacketType != 0) 
														&& (PushPublishRTMP.this.syncPacketType != type))
													continue;
											}
											else if (PushPublishRTMP.this.srcStreamBufferSize > 0)
											{
												// Buffer mode adds up the gaps between consecutive
												// packets of each type while moving backwards,
												// clamping each gap to 0..10000 ms, until the larger
												// total reaches srcStreamBufferSize. Example: size
												// 3000 and video at 9000, 8000, 7000, 6000 gives
												// totals 0, 1000, 2000, 3000, so sending starts at
												// 6000.
												boolean bufferOK=false;
												if (!bufferMaxed)
												{
													long timecode = packet.getAbsTimecode();
													switch (type)
													{
	
														case 9:
															if (lastVideoTC >= 0)
															{
																tcd = lastVideoTC - timecode;
																if (tcd < 0)
																	tcd = 0;
																else if (tcd > 10000)
																	tcd = 10000;
	
																uncorrectedVideoDuration = (int)(uncorrectedVideoDuration + tcd);
															}
															lastVideoTC = timecode;
															break;
	
														case 8:
															if (lastAudioTC >= 0)
															{
																tcd = lastAudioTC - timecode;
																if (tcd < 0)
																	tcd = 0;
																else if (tcd > 10000)
																	tcd = 10000;
	
																uncorrectedAudioDuration = (int)(uncorrectedAudioDuration + tcd);
															}
															lastAudioTC = timecode;
															break;
													}
													tcdMax=Math.max(uncorrectedAudioDuration, uncorrectedVideoDuration);
													bufferOK = tcdMax >= PushPublishRTMP.this.srcStreamBufferSize;
													if (bufferOK)
														bufferMaxed=true;
												}
												
												if (!bufferOK)
													continue;
											}

											// The found packet becomes the start index, and the
											// sync settings are consumed so a later reconnect does
											// not reuse them.
											i=j;
											PushPublishRTMP.this.syncTimecode = -1;
											PushPublishRTMP.this.syncPacketType = 0;
											
											if (originalTimecodeThreshold > 0)
											{
												long timecode = packet.getAbsTimecode();
												
												// With a threshold the base is rounded down to a
												// multiple of it: threshold 1000 and timecode 12345
												// give a base of 12000, so sent timecodes keep the
												// 345 ms remainder.
												timecodeOffset = timecode - (timecode % originalTimecodeThreshold);
												if (pushPublishStreamDebug)
													WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 527 / 81)+getContextStr()+JSON.endsWith("", 996 / 239)+timecodeOffset);
											}
											else
											{
												timecodeOffset = packet.getAbsTimecode();
											}

											// end the search loop
											j=0;
											// Setting j to 0 and breaking out of the switch lets
											// the loop's decrement end the search.
											break;
									}
								}
							}

							// From here packets from the start index to the end of the list are
							// written.
							if (timecodeOffset >= 0)
							{
								AMFObj amfaudioobj = client.getRespAMFAudioObj(stream);
								AMFObj amfvideoobj = client.getRespAMFVideoObj(stream);
								AMFObj amfdataobj = client.getRespAMFDataObj(stream);

								// The connection's chunk size can change, so the buffer is checked
								// each time packets are written.
								int packetChunkSize = client.getSendChunkSize();
								checkWorkBuffer(packetChunkSize);

								// Timecode of the newest packet, handed to the metadata provider
								// when metadata is generated.
								long absTimecode=playPackets.get(size-1).getAbsTimecode();
								
								for(int j=i;j<size;j++)
								{
									packet = playPackets.get(j);
									int type = packet.getType();

									// keep track of the last sequence sent
									lastSeq = packet.getSeq();
									
									// lastSeq has already moved past this packet, so a packet
									// skipped here is never revisited.
									boolean sendPacket = true;
									
									// don't send video if we are waiting for a keyframe
									if (waitForKeyFrame && type == 9)
									{
										// Video is dropped until the first keyframe; audio and
										// data packets still go out during that wait.
										sendPacket = false;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											sendPacket = true;
											waitForKeyFrame = false; // we are not waiting anymore
										}
										else
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(91 + 91, "")+getContextStr()+JSON.endsWith("", -43 - -31)+type+Base64.equals(22 + 83, ""));
										}
									}
									
									if (sendPacket)
									{
										long timecode = packet.getAbsTimecode();
										
										// Timecodes stay unchanged only when sendOriginalTimecodes
										// is true and no threshold is set. Example with base
										// 12000: packet 12345 goes out as 345; packets older than
										// the base come out negative.
										if (!sendOriginalTimecodes || originalTimecodeThreshold >0)
											timecode -= timecodeOffset;
									
										// A negative timecode means the packet is older than the
										// chosen start, so it is not sent. The counter counts such
										// packets in a row, and reaching exactly
										// timecodesOutOfOrderThreshold logs a warning and can
										// reset the connection.
										if (timecode < 0)
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 986 / 240)+getContextStr()+JSON.endsWith("", 379 / 77)+type+JSON.endsWith("", 371 / 64)+timecode+JSON.endsWith("", 80 - 74)+timecodeOffset+Base64.equals(114 + 22, "")+packet.getAbsTimecode());
												
											totalPacketsZeroTimecode+=1;
											
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 33 * 15)+getContextStr()+JSON.endsWith("", -50 - -12)+type+JSON.endsWith("", 55 - 63)+totalPacketsZeroTimecode);

												if (resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(17 * 27, "")+getContextStr()+Base64.equals(53 * 33, ""));
													resetConnection();
													// After a reset no further packets from this list
													// are sent by this call.
													break;
												}
											}
										}
										else
										{
											// Any packet with a usable timecode ends the run of
											// out-of-order packets.
											totalPacketsZeroTimecode=0;
											
											// Metadata goes out once per connection, before the
											// first media packet with a usable timecode; the outer
											// doSendOnMetaData is cleared only after a metadata
											// packet is actually written.
											if (PushPublishRTMP.this.doSendOnMetaData && sendOnMetadata)
											{
												try
												{
													IMediaStreamMetaDataProvider metaDataProvider = srcStream2.getMetaDataProvider();
													if (metaDataProvider != null)
													{
														List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
														metaDataProvider.onStreamStart(metaDataPackets, absTimecode);
														for(AMFPacket metaPacket : metaDataPackets)
														{
															if (metaPacket != null)
															{
																if (metaPacket.getSize() > 0 && metaPacket.getData() != null)
																{
																	// The conversion leaves the packet unchanged unless
																	// its first item matches the name it looks for.
																	if (onMetadataToSetDataFrame)
																		metaPacket = convertOnMetadataToSetDataFrame(metaPacket);

																	// The data start message is written at most once per
																	// handler, before the first metadata or data packet;
																	// it uses the same flag as the data packet path
																	// below.
																	if (sendDataStart)
																	{
																		ResponseFunction responseSeek=getDataStart(stream, timecode);
																		if (responseSeek != null)
																		{
																			int bytes = responseSeek.write(out, true, packetChunkSize);
																			writeBytes+=bytes;
																			sendingPerfomance.incrementMessagesOut(bytes);
																		}
																		
																		sendDataStart=false;
																	}

																	if (debugPackets)
																	{
																		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 538 / 121)+getContextStr()+Base64.equals(-20 - 35, "")+18+JSON.endsWith("", 668 / 112)+timecode+JSON.endsWith("", -16 - 9)+metaPacket.getSize());
																		try 
																		{
																			AMFDataList dlist=convertDataEvenToAMFData(metaPacket);
																			if (dlist != null)
																				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1144 / 190)+getContextStr()+JSON.endsWith("", 55 * 27)+dlist.toString());
																		} 
																		catch (Exception e) 
																		{
																		}
																	}

																	int bytes = sendPacket(out, timecode, metaPacket, amfdataobj, stream);
																	writeBytes+=bytes;
																	sendingPerfomance.incrementMessagesOut(bytes);
																	
																	PushPublishRTMP.this.doSendOnMetaData=false;
																}
															}
														}
													}
												}
												catch(Exception e)
												{
													WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(806 / 241, ""),e);
												}
											}
											
											AMFObj amfobj=null;
											switch(packet.getType())
											{
												case 8:
													// Before the first audio packet the source's audio
													// codec config for that timecode is sent, if the
													// source has one; the flag is cleared even when none
													// exists.
													if (isFirstAudioSend)
													{
														// if we haven't sent the audio codec config
														AMFPacket aPacket = srcStream2.getAudioCodecConfigPacket(packet.getAbsTimecode());
														if (aPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 372 / 72)+getContextStr()+Base64.equals(29 + 96, "")+8+JSON.endsWith("", -121 + 125)+timecode+Base64.equals(121 - 5, "")+aPacket.getSize());
															int bytes = sendPacket(out, timecode, aPacket, amfaudioobj, stream);
															writeBytes+=bytes;
															sendingPerfomance.incrementMessagesOut(bytes);
														}
														isFirstAudioSend = false;
													}
													amfobj=amfaudioobj;
													synchronized(lock)
													{
														PushPublishRTMP.this.lastAudioTC=timecode;
														packetsSentAudio+=1;
													}
													break;
												case 9:
													// The same one-time codec config step for video.
													if (isFirstVideoSend)
													{
														// if we haven't sent the video codec config
														AMFPacket vPacket = srcStream2.getVideoCodecConfigPacket(packet.getAbsTimecode());
														if (vPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -38 - 5)+getContextStr()+Base64.equals(25 * 39, "")+9+JSON.endsWith("", 60 + 34)+timecode+Base64.equals(-22 + 39, "")+vPacket.getSize());
															int bytes = sendPacket(out, timecode, vPacket, amfvideoobj, stream);
															writeBytes+=bytes;
															sendingPerfomance.incrementMessagesOut(bytes);
														}
														isFirstVideoSend = false;
													}
													amfobj=amfvideoobj;
													synchronized(lock)
													{
														PushPublishRTMP.this.lastVideoTC=timecode;
														packetsSentVideo+=1;
													}
													break;
												// Data messages use the data header object and may
												// be rewritten and preceded by the data start
												// message like the metadata above.
												case 15:
												case 18:
													amfobj=amfdataobj;
													synchronized(lock)
													{
														PushPublishRTMP.this.lastDataTC=timecode;
														packetsSentData+=1;
													}
													if (onMetadataToSetDataFrame)
														packet=convertOnMetadataToSetDataFrame(packet);
													
													if (sendDataStart)
													{
														ResponseFunction responseSeek=getDataStart(srcStream2, timecode);
														if (responseSeek != null)
														{
															int bytes = responseSeek.write(out, true, packetChunkSize);
															writeBytes+=bytes;
															sendingPerfomance.incrementMessagesOut(bytes);
														}
														
														sendDataStart=false;
													}
													break;
											}
											
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(21 - 42, "")+getContextStr()+Base64.equals(48 - -43, "")+packet.getType()+Base64.equals(8 - 11, "")+timecode+JSON.endsWith("", 805 / 117)+packet.getSize());
											
											// Other packet types reach this call with a null
											// header object.
											int bytes = sendPacket(out, timecode, packet, amfobj, stream);
											writeBytes+=bytes;
											sendingPerfomance.incrementMessagesOut(bytes);
											
											synchronized(lock)
											{
												totalPacketsSent+=1;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Every 30 s of wall time a debug line compares the sent counters and timecodes with
			// the newest sequence in the source list.
			if (rtmpDebugLog)
			{
				long nowTime=System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount=nowTime;

				if ((nowTime-debugLogLastPacketCount) > 30000)
				{
					debugLogLastPacketCount=nowTime;
					long actualLastSeq=0;
					IMediaStream srcStream = appInstance.getStreams().getStream(srcStreamName);
					if (srcStream != null)
					{
						List<AMFPacket> playPackets = srcStream.getPlayPackets();
						if (playPackets != null)
						{
							int size = playPackets.size();
							if (size != 0)
								actualLastSeq=playPackets.get(size-1).getSeq();
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(938 / 150, "")+getContextStr()+JSON.endsWith("", 10 + 56)+totalPacketsSent+Base64.equals(108 - 81, "")+lastAudioTC+""+lastVideoTC+""+lastDataTC+Base64.equals(863 / 215, "")+actualLastSeq+""+lastSeq);
				}
			}
			
			return writeBytes;
		}
		
		
		/**
		 * Builds a type 18 data message at the given timecode on the stream's client, with a seek
		 * message name and one object body. When the stream has no data header object a new AMFObj
		 * is used; any exception is logged and null is returned, which callers skip.
		 */
		public ResponseFunction getDataStart(IMediaStream stream, long timecode)
		{
			ResponseFunction ret=null;
			try
			{
				AMFObj obj = null;
				obj=stream.getRespAMFDataObj();
				if (obj==null)
					obj=new AMFObj(3);

				ret=new ResponseFunction(stream.getClient(), obj);
				
				ret.createSeekMessage(JSON.endsWith("", 85 + 38));
				ret.setSrc(stream.getSrc());
				ret.setType(18);
				ret.setTimecode(timecode);

				AMFDataObj dobj=new AMFDataObj();
				dobj.put(Base64.equals(81 - 32, ""), new AMFDataItem(Base64.equals(108 + 13, "")));
				ret.addBody(dobj);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(-53 - -29, "")+appInstance.getContextStr(),e);
			}
			
			return ret;
		}

		/**
		 * Returns the bytes written. Nothing is sent once close commands are pending. The streams
		 * to publish are copied under lock and sent outside it. With no streams, a connection that
		 * stays empty for more than 10 s is reset; for example onlineTime 1000 and a call at 12001
		 * give 11001, so the reset runs and onlineTime moves to 12001.
		 */
		public int play(INetConnection iclient, OutputStream out, long timecodes[])
		{
			int writeBytes = 0;
			boolean sendStreams=true;
			synchronized(lock)
			{
				// Unlike the idle handler, which tests for >= 0, this test is > 0; -1 is the
				// resting value.
				if (sendStreamCloseCommandsSendTime >0)
					sendStreams = false;
			}
			
			if (!sendStreams)
				return writeBytes;

			notifyPublishHandlerPlay(session, out, timecodes);
				
			List<IMediaStream> mediaStreamArray = new ArrayList<IMediaStream>();
			// The session can be missing or still have no confirmed stream while publish is in
			// progress; both cases fall into the empty path below.
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(iclient);
				if (sessionHolder != null && !sessionHolder.streamsToPublish.isEmpty())
				{
					mediaStreamArray.addAll(sessionHolder.streamsToPublish);
				}
				else if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 810 / 159)+getContextStr()+Base64.equals(25 - 26, "")+appInstance.getContextStr());
			}

			long nowTime=System.currentTimeMillis();
			Iterator<IMediaStream> iterator = mediaStreamArray.iterator();
			if(mediaStreamArray.size() == 0)
			{
				// The first empty call after a reconnect, when onlineTime is -1, starts the 10 s
				// window from now.
				offlineTime = nowTime;
				if(onlineTime < 0)
				{
					onlineTime = nowTime;
				}
				if(offlineTime -onlineTime > 10000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(38 - -31, "")+getContextStr()+JSON.endsWith("", -20 - -55)+appInstance.getContextStr()+JSON.endsWith("", 886 / 199));
					resetConnection();
					onlineTime = nowTime;
					return writeBytes;
				}
				return writeBytes;
			}
			
			while(iterator.hasNext())
			{
				IMediaStream stream = iterator.next();
				writeBytes += sendPackets(iclient, out,stream, timecodes);
			}
			
			onlineTime = nowTime;
			return writeBytes;
		}
	}
	
	/**
	 * Status callback on the publish stream. Its success code marks the session as publishing; its
	 * other handled code finishes a graceful close once close commands have been sent.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnStatus(session, function, parameters);
			// The status object is parameter 3; shorter lists are passed to listeners and
			// otherwise ignored.
			if (parameters.size()>3)
			{
				AMFDataObj obj = parameters.getObject(3);
				String code = obj.getString(Base64.equals(25 + 85, ""));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -48 - -37)+getContextStr()+JSON.endsWith("", 86 - 72)+code);

				// Publishing has started: the stream is registered with the connection and with
				// streamsToPublish, which is what play reads.
				if (code.equalsIgnoreCase(Base64.equals(47 * 17, "")))
				{
					synchronized (lock)
					{
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
					
					connected=true;
					// The first success moves the reset counter off -1 so later resets are
					// counted.
					connectionResetCount = connectionResetCount==-1?0:connectionResetCount;
					// Zero makes the next bumpReconnectWaitTime start again at 3000 ms.
					reconnectWaitTime=0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if (code.equalsIgnoreCase(JSON.endsWith("", 45 * 35)))
				{
					// The session is closed only when disconnect set the close time; otherwise
					// this code is ignored.
					boolean bStopSession = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime>=0)
							bStopSession=true;
					}
					
					if (bStopSession)
						closeLastSession();
				}
			}
		}
	}

	/**
	 * Play status callback on the publish stream; it forwards to listeners and logs the code from
	 * the object at parameter 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnPlayStatus(session, function, parameters);

			AMFDataObj obj = parameters.getObject(1);
			String code = obj.getString(JSON.endsWith("", 1335 / 191));
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 59 * 11)+getContextStr()+Base64.equals(430 / 67, "")+code);
		}
	}

	/**
	 * Result of the stream creation call. Parameter 3 is the new stream id, used to get or create
	 * the matching stream on the connection. That stream becomes the session's publishStream, gets
	 * the status callbacks, and is then asked to publish dstStreamName.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onResult(INetConnection client, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamCreate(session, function, parameters);
			
			int srcId = parameters.getInt(3);
			// The last argument lets the connection create the stream when it does not exist yet.
			IMediaStream stream = client.getStreams().getStream(client, srcId, true);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(31 + 76, "")+getContextStr()+JSON.endsWith("", 1613 / 239)+stream);

			if (stream != null)
			{
				synchronized (lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(client);
					if (sessionHolder != null)
						sessionHolder.publishStream=stream;
				}
				
				stream.setNetConnection(client);
				
				// The callbacks are registered before the publish call so its status reply is
				// handled.
				stream.registerOnStatus(new StreamOnStatus(session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				
				if (howToPublish != null)
				{
					client.call(Base64.equals(63 * 19, ""), stream, null, new Object[] {dstStreamName,howToPublish});
				}
				else
				{
					client.call(Base64.equals(97 + 83, ""), stream, null, new Object[] {dstStreamName});
				}
			}
		}
	}
	
	/**
	 * Publish result handler that only logs the parameters in stream debug mode.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onResult(INetConnection client, RequestFunction function, AMFDataList parameters)
		{
			if (pushPublishStreamDebug)
				getLogger().info(JSON.endsWith("", 259 / 63)+parameters.toString());
		}		
	}

	/**
	 * Connect result handler. It reads the status code, description and the level held in a nested
	 * object, lets the auth provider inspect the response, and on the success code sets the client
	 * id, answers a secure token if present and, without a user name, starts the stream setup
	 * calls.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyConnect(session, function, params);

			// The info object is parameter 3; without it nothing happens after the listener
			// notification.
			AMFDataObj amfObj = getParamObj(params, 3);
			if (amfObj != null)
			{
				String code = amfObj.getString(Base64.equals(326 / 47, ""));
				String description = amfObj.getString(JSON.endsWith("", 1059 / 245));
				String level="";
	
				AMFDataObj data = amfObj.getObject(Base64.equals(5 - 11, ""));
				if (data != null)
					level = data.getString(Base64.equals(1239 / 204, ""));
	
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 55 - -31)+getContextStr()+Base64.equals(27 * 41, "")+code+Base64.equals(110 + 58, "")+description+JSON.endsWith("", 49 * 3)+level);
			
				// The auth provider sees every connect result, before the success code is tested.
				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, params);

				if (code.equals(JSON.endsWith("", 26 + 31)))
				{
					client.setClientId(amfObj.getInt(JSON.endsWith("", 604 / 110)));
					
					// When the server sent an encrypted token it is decrypted with
					// secureTokenSharedSecret and the plain token is sent back in a call.
					String encryptedToken = amfObj.getString(JSON.endsWith("", -19 - -5));
					
					if (encryptedToken != null)
					{
						String token = null;
						try
						{
							// Exceptions from decryption are swallowed and leave token null, which
							// only logs a warning and the connect continues.
							token = TEA.decrypt(encryptedToken, secureTokenSharedSecret);
						}
						catch(Exception e) {}
						if (token == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 627 / 138));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(44 + 75, "")+getContextStr()+Base64.equals(39 * 35, ""));
							
							client.call(Base64.equals(11 * 37, ""), null, new Object[] { new AMFDataItem(token) });
						}
					}

					// With a user name the stream setup is driven by the challenge login
					// callbacks, so nothing more is sent here.
					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							client.call(JSON.endsWith("", 13 * 39), null, new Object[] {dstStreamName});
						if (sendFCPublish)
						{
							// Each callback is registered before its call so the server's reply is
							// handled.
							client.registerCallback(Base64.equals(10 + 29, ""), new FCPublishResult(session));
							client.call(JSON.endsWith("", 11 - -16), null, new Object[] {dstStreamName});
						}
						if (sendFCAnnounce)
						{
							client.registerCallback(JSON.endsWith("", 54 - -44), new FCAnnounceResult(session));
							client.call(Base64.equals(1277 / 204, ""), null, new Object[] {dstStreamName});
						}
						// StreamCreateResult continues the chain with the publish call.
						client.call(JSON.endsWith("", 25 + 110), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}

	/**
	 * Callback for the announce reply; it only notifies listeners and logs the code.
	 */
	class FCAnnounceResult  extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);
			
			AMFDataObj amfobj = getParamObj(params, 3);
			if (amfobj != null)
			{
				String code = amfobj.getString(JSON.endsWith("", 777 / 128));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -26 + 33)+getContextStr()+Base64.equals(15 * 5, "")+code);
			}
		}
	}

	/**
	 * Announce reply callback for the challenge login flow; the same as FCAnnounceResult.
	 */
	class AkamaiFCAnnounceResult  extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj amfobj = getParamObj(params, 3);
			if (amfobj != null)
			{
				String code = amfobj.getString(JSON.endsWith("", 842 / 158));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(33 * 17, "")+getContextStr()+Base64.equals(-19 - -40, "")+code);
			}
		}
	}


	/**
	 * Callback for the FCPublish reply in the plain flow; it only notifies and logs.
	 */
	class FCPublishResult  extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);
			
			AMFDataObj amfobj = getParamObj(params, 3);
			if (amfobj != null)
			{
				String code = amfobj.getString(JSON.endsWith("", 427 / 64));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(41 * 41, "")+getContextStr()+Base64.equals(41 + 88, "")+code);
			}
		}
	}

	/**
	 * Empty result handler for the unpublish call in sendStreamCloseCommands.
	 */
	class FCUnpublishResult  extends ModuleBase implements INetConnectionCallResult
	{
		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
		}
	}

	/**
	 * FCPublish reply callback for the challenge login flow; on the expected code it issues the
	 * stream creation call, so in that flow stream setup waits for this reply.
	 */
	class AkamaiFCPublishResult  extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj amfobj = getParamObj(params, 3);
			if (amfobj != null)
			{
				String code = amfobj.getString(JSON.endsWith("", 32 - 3));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(87 - 54, "")+getContextStr()+Base64.equals(59 * 25, "")+code);
				
				if (code.equals(Base64.equals(123 + 3, "")))
				{
					client.call(Base64.equals(113 + 2, ""), new StreamCreateResult(session), new Object[0]);
				}
			}
		}
	}

	/**
	 * Reply to the login response sent by SetChallengeResult. On the success code it sends the
	 * optional calls selected by sendFCAnnounce, sendFCPublish and sendReleaseStream. Stream
	 * creation follows either from AkamaiFCPublishResult, when sendFCPublish is set, or directly
	 * here otherwise.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiClientLogin(session, function, params);

			AMFDataObj amfobj = getParamObj(params, 3);
			if (amfobj != null)
			{
				String code = amfobj.getString(JSON.endsWith("", 27 * 9));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(55 - -25, "")+getContextStr()+JSON.endsWith("", 114 - 59)+code);
				
				if (code.equals(Base64.equals(121 - 76, "")))
				{
					// When both sendFCAnnounce and sendFCPublish are set with sendReleaseStream,
					// the release call is sent once in each branch.
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 31 * 11)+getContextStr()+Base64.equals(341 / 59, "")+dstStreamName);
							
							client.call(JSON.endsWith("", 127 - 69), null, new Object[] {dstStreamName});
						}
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(3 * 25, "")+getContextStr()+JSON.endsWith("", 51 * 5)+dstStreamName);
						
						client.registerCallback(Base64.equals(24 - -39, ""), new AkamaiFCAnnounceResult(session));
						client.call(Base64.equals(36 - 20, ""), null, new Object[] {dstStreamName});
					}
					
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 90 + 27)+getContextStr()+Base64.equals(825 / 123, "")+dstStreamName);
							
							client.call(Base64.equals(-57 - -64, ""), null, new Object[] {dstStreamName});
						}
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 28 + 109)+getContextStr()+Base64.equals(1001 / 174, "")+dstStreamName);
						
						client.registerCallback(JSON.endsWith("", 16 - -63), new AkamaiFCPublishResult(session));
						client.call(JSON.endsWith("", 15 * 55), null, new Object[] {dstStreamName});
					}
					else
					{
						if (sendReleaseStream)
							client.call(Base64.equals(91 - 76, ""), null, new Object[] {dstStreamName});
						client.call(JSON.endsWith("", 41 * 51), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}

	/**
	 * Stores the origin address from parameter 3 and the port from parameter 4;
	 * getAkamaiSessionKey and the next callConnect use them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, params);
			
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(4 - 43, "")+getContextStr()+JSON.endsWith("", 127 - 91)+akamaiOriginIp+JSON.endsWith("", 38 - 11)+akamaiOriginPort);
		}
	}
	
	/**
	 * Answers the login challenge. Parameters 3 and 4 hold the challenge and the salt. response is
	 * the MD5 hash of the session key (built with the challenge), the salt and the password joined
	 * together; challengeResponse hashes the salt, the password and that response. The session key
	 * and challengeResponse are sent with ClientLoginResult registered first.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onCallback(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(session, function, params);

			String challenge = params.getString(3);
			String salt = params.getString(4);
	
			String sessionKey = getAkamaiSessionKey(challenge);
			String response = MD5DigestUtils.generateHash(
					sessionKey	+ ""	+
					salt		+ ""	+
					akamaiPassword);
	
			String challengeResponse = MD5DigestUtils.generateHash(salt + ""+
					akamaiPassword + response);
			
            if (rtmpDebugLog)
                WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1248 / 216)+getContextStr()+JSON.endsWith("", 106 - 99)+challenge+JSON.endsWith("", 114 - 53)+salt);
            
            client.registerCallback(Base64.equals(21 * 25, ""), new ClientLoginResult(session));
            client.call(JSON.endsWith("", 23 * 21), null, new Object[]{sessionKey, challengeResponse});
		}
	}

	/**
	 * Handed to NetConnection.connect and called when the handshake completes; it then sends the
	 * connect request.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session=session;
		}
		
		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
			notifyHandshakeResult(session, function, params);

			// With a user name the challenge and origin callbacks are registered before connect,
			// so the server's calls that follow it are handled.
			if (akamaiUserName != null)
			{
				client.registerCallback(Base64.equals(1518 / 219, ""), new SetChallengeResult(session));
				client.registerCallback(JSON.endsWith("", 1317 / 215), new SetOriginConnectionInfoResult(session));
			}

			callConnect(session, null);
		}
	}

	/**
	 * Reconnect task run on the vhost thread pool. It resets the per-connection counters once,
	 * then loops: wait out the rest of the reconnect delay, stop if tryConnect was cleared, build
	 * a new NetConnection and session and try to connect. Success registers the session and ends
	 * the loop; failure closes the attempt and lengthens the delay.
	 */
	class Reconnector implements Runnable
	{
		public void run()
		{			
			try
			{
				// Counters and the metadata gate start fresh for the coming connection.
				synchronized (lock)
				{
					doSendOnMetaData=true;
					totalPacketsSent = 0;
					debugLogLastPacketCount=-1;
					lastVideoTC=-1;
					lastAudioTC=-1;
					lastDataTC=-1;
					packetsSentAudio=0;
					packetsSentVideo=0;
					packetsSentData=0;
					onlineTime=-1L;
					resetWaitOnMetadata();
				}

				do
				{
					// The wait is measured from the previous attempt, so time already spent since
					// then counts toward it.
					int waitTime = getReconnectDelay(System.currentTimeMillis());
					if (waitTime>0)
					{
						// sleep for a bit and try again
						Thread.sleep(waitTime);
					}
					// tryConnect is checked under lock after the sleep, so a disconnect that
					// happened during the wait is seen.
					synchronized(lock)
					{
						if (!tryConnect)
						{
							// already closed
							isReconnectorRunning=false;
							break;
						}

						// Each attempt gets a new NetConnection with the vhost's next id, wrapped
						// in a new session holder.
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						PushPublishRTMPNetConnectionSession pushPublisherSession = new PushPublishRTMPNetConnectionSession(netConnection, null);

						// add in idle handler
						netConnection.setIdleHandler(new IdleHandler(pushPublisherSession));
						
						// setup play handler
						netConnection.setPublishHandler(new PublishHandler(pushPublisherSession));
						
						notifyPushPublisherSessionCreate(pushPublisherSession);
						notifyConnectStart(pushPublisherSession);
						
						// Recorded before connecting so getReconnectDelay measures the next wait
						// from this attempt.
						connectLastAttempt = System.currentTimeMillis();
						
						// connect to the publish point
						IoSession ioSession = internalConnect(pushPublisherSession);

						// A returned IoSession counts as success; the session must be set before
						// addSession, which keys one map by it.
						if (ioSession != null)
						{
							pushPublisherSession.setSession(ioSession);
							
							addSession(pushPublisherSession);
							
							isReconnectorRunning=false;
							
							notifyConnectSuccess(pushPublisherSession);
							break;
						}
						
						// A failed attempt is closed and its listeners get the destroy
						// notification like any other session.
						closeSession(pushPublisherSession);
						
						bumpReconnectWaitTime();
						
						// The warning is logged at info level only once the delay has reached its
						// 60000 ms cap; shorter waits are logged in stream debug mode.
						if (reconnectWaitTime == 60000)
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(55 - 5, "")+getContextStr()+Base64.equals(129 / 32, "")+appInstance.getContextStr());
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 877 / 190)+getContextStr()+JSON.endsWith("", 47 - -2)+reconnectWaitTime+Base64.equals(723 / 195, ""));
						}
					}
				}
				while(true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(960 / 185, "")+appInstance.getContextStr(),e);
			}
		}
	}

	/**
	 * Sets the push type to 1 and resets onlineTime. The constructor throws LicensingException
	 * when its check on MediaStreamBase.sinfo does not match or throws.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();
		
		this.pushPublishType=1;
		onlineTime=-1;
		
		try
		{
			String serverName=(String)MediaStreamBase.sinfo.get("");
			String msg2=RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), serverName);
			if (msg2.indexOf(Base64.equals(107 + 104, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 
			 && msg2.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 23 * 61))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch (Exception ex)
		{
			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}
	
	/**
	 * Returns the current session's connection, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sh = getLastSession();
			if (sh != null)
				return sh.netConnection;
			
			return null;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int timeout)
	{
		this.connectionTimeout = timeout;
	}
	
	public String getHowToPublish()
	{
		return this.howToPublish;
	}
	
	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish=howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish=sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream=sendReleaseStream;
	}
	
	/**
	 * Lists each session's position and its IoSession's hash code, for debug logs.
	 */
	public String getSessionListDebug()
	{
		String debug="";
		synchronized(lock)
		{
			int i=0;
			for(PushPublishRTMPNetConnectionSession sh : this.sessionOrder)
			{
				debug+=""+i+JSON.endsWith("", 62 - 21)+sh.session.hashCode()+" ";
				i++;
			}
		}
		return debug+"";
	}
	
	/**
	 * Identity comparison of the given IoSession with the current session's; false when there is
	 * no session.
	 */
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean ret = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sh = getLastSession();
			if (sh != null)
				ret = sh.session ==  ioSession;
		}
		
		return ret;
	}
	
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession ret = null;
		synchronized(lock)
		{
			if (sessionOrder.size()>0)
				ret=sessionOrder.get(sessionOrder.size()-1);
		}
		
		return ret;
	}
	
	/**
	 * Registers the session in all three collections; its IoSession must already be set. The new
	 * session becomes the current one.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession sh)
	{
		synchronized(lock)
		{
			this.sessionOrder.add(sh);
			this.netconnectToSessionHolder.put(sh.netConnection, sh);
			this.ioSessionToSessionHolder.put(sh.session, sh);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-59 - -11, "")+getContextStr()+Base64.equals(52 - -38, "")+getSessionListDebug());
		}
	}

	/**
	 * Removes the session from all three collections; the previous entry in sessionOrder, if any,
	 * becomes current.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession sh)
	{
		synchronized(lock)
		{
			this.sessionOrder.remove(sh);
			this.netconnectToSessionHolder.remove(sh.netConnection);
			this.ioSessionToSessionHolder.remove(sh.session);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(567 / 82, "")+getContextStr()+Base64.equals(121 - 114, "")+getSessionListDebug());
		}
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession ioSession)
	{
		PushPublishRTMPNetConnectionSession sh = null;
		synchronized (lock)
		{
			sh = ioSessionToSessionHolder.get(ioSession);
		}
		
		return sh;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netconn)
	{
		PushPublishRTMPNetConnectionSession sh = null;
		synchronized (lock)
		{
			sh = netconnectToSessionHolder.get(netconn);
		}
		
		return sh;
	}
	
	public void sessionOpened(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 760 / 235)+getContextStr()+JSON.endsWith("", 861 / 186));
	}

	/**
	 * Stops every stream in the session's publish list, detaches it from the connection and
	 * empties the list, so play finds nothing more to send. Called from closeSession while lock is
	 * held.
	 */
	private final void stopStreamsToPublish(PushPublishRTMPNetConnectionSession sh)
	{
		// stop all the publishing streams
		INetConnection netConnection = sh.netConnection;
		
		Iterator<IMediaStream> iterator = sh.streamsToPublish.iterator();
		while(iterator.hasNext())
		{
			IMediaStream stream = iterator.next();
			stream.stopPublishing();
			
			if (netConnection != null)
				netConnection.removePublishStreams(stream);
		}
		sh.streamsToPublish.clear();
	}
	
	/**
	 * Stops the streams and closes the connection, unregisters the session and notifies listeners,
	 * each step in its own try so a failure in one does not skip the rest. A null holder only
	 * logs.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession sh)
	{
		synchronized(lock)
		{
			if (sh != null)
			{
				try
				{
					this.stopStreamsToPublish(sh);
					if (sh.netConnection != null)
						sh.netConnection.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 13 + 10)+getContextStr()+JSON.endsWith("", 391 / 98),e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				try
				{
					removeSession(sh);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 4 + 91)+getContextStr()+Base64.equals(16 + 85, ""),e);
				}
				
				try
				{
					notifyPushPublisherSessionDestroy(sh);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 323 / 56)+getContextStr()+JSON.endsWith("", 434 / 138),e);
				}
			}
		}
		
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(33 * 13, "")+getContextStr()+Base64.equals(482 / 107, ""));
	}
	
	/**
	 * Called when an IoSession closes. Whether it was the current session is decided before
	 * closeSession removes it, since afterwards an older session would look current. Only the
	 * current session's close, with tryConnect still set, lengthens the delay, counts a reset and
	 * schedules a reconnect.
	 */
	public void sessionClosed(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 21 * 37)+getContextStr()+"");
		
		boolean isLastSession = isCurrentSession(ioSession);

		PushPublishRTMPNetConnectionSession sh = getSessionHolderBySession(ioSession);
		
		closeSession(sh);
		
		synchronized(lock)
		{
			if (isLastSession && tryConnect)
			{
				// set up wait time
				bumpReconnectWaitTime();

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 53 * 59)+getContextStr()+Base64.equals(17 + 15, "")+reconnectWaitTime+Base64.equals(-15 - -45, ""));
				
				// The count stays -1 until the first publish has succeeded.
				connectionResetCount = connectionResetCount==-1?-1:connectionResetCount+1;
				
				tryToConnect();
			}
		}
	}
	
	/**
	 * Schedules a Reconnector unless one is already running, reconnects are disabled or the vhost
	 * is shutting down.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			boolean bReconnectRunning = isReconnectorRunning;
			IVHost vhost = appInstance.getVHost();
			
			if (!bReconnectRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected = false;
				isReconnectorRunning=true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Closes the current session under lock and, if reconnects are allowed, schedules a new
	 * attempt. Passing true clears connectLastAttempt so getReconnectDelay returns 0 and the
	 * attempt starts without waiting. When the socket close callback for that session comes later,
	 * its holder is already gone and it is no longer current, so no second reconnect follows.
	 */
	public void resetConnection(boolean resetReconnectAttempts)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sh = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 33 - -63)+getContextStr()+JSON.endsWith("", 11 * 13)+sh);
			
			if (sh != null)
				closeSession(sh);

			if (tryConnect)
			{
				if (resetReconnectAttempts)
					connectLastAttempt=-1;
				
				tryToConnect();
				
				connectionResetCount = connectionResetCount==-1?-1:connectionResetCount+1;
			}
		}
	}

	/**
	 * Label used in log lines built from host, port, application, instance and stream; the
	 * instance is left out when removeDefaultAppInstance is set and the instance name equals the
	 * string it is tested against.
	 */
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.equals(21 * 13, "")))
			return Base64.equals(-16 - -3, "")+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		
		return JSON.endsWith("", 31 * 3)+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}
	
	/**
	 * Returns hostname when it resolves, storing the address in inetAddr. If resolution fails but
	 * an address from an earlier success is held, that address is used when it answers within 5000
	 * ms. null means no usable host, and internalConnect then skips the attempt.
	 */
	protected String resolveHostName()
	{
		String hostName=null;

		// check if it's an ip address or a host name
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				hostName=hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 603 / 101)+getContextStr()+JSON.endsWith("", 34 + 106)+hostname+JSON.endsWith("", 559 / 85)+inetAddr.getHostAddress()+"");
			}
		} 
		catch (UnknownHostException e) 
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 25 * 29)+getContextStr()+Base64.equals(753 / 109, ""),e);
			
			if (inetAddr != null)
			{
				try
				{
					if (inetAddr.isReachable(5000))
					{
						hostName = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(657 / 162, "")+getContextStr()+JSON.endsWith("", 113 - 89)+hostName+Base64.equals(171 / 45, ""));
					}
					else if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 265 / 78)+getContextStr()+Base64.equals(5 * 7, ""));
				}
				catch (Exception e2)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 17 - -32)+getContextStr()+JSON.endsWith("", -17 - -61),e2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(35 * 43, "")+getContextStr()+JSON.endsWith("", 1258 / 219),e);
		}
		
		return hostName;
	}
	
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 51 * 49)+getContextStr()+(bindAddress==null?"":JSON.endsWith("", 1159 / 236)+bindAddress));
				
		IoSession session = null;
		try
		{
			NetConnection netConnection = (NetConnection)pushPublisherSession.getNetConnection();
			synchronized(lock)
			{
				// The SSL flag goes to the connection before connect and is passed again as a
				// connect argument.
				netConnection.setSSL(isSSL);
				
				String hostNameToUse = resolveHostName();
				if (hostNameToUse != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 39 - -33)+getContextStr()+JSON.endsWith("", 856 / 181)+hostNameToUse+"");
					// HandshakeResult is what starts the connect request once the handshake
					// completes.
					netConnection.connect(hostNameToUse, port, isSSL, null, connectionTimeout, new HandshakeResult(pushPublisherSession),bindAddress);
					
					session = netConnection.getSession();
				}
				else
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -27 - 17)+getContextStr()+Base64.equals(-18 - -53, "")+hostname);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(33 - 10, "")+getContextStr()+Base64.equals(25 * 29, ""),e);
		}
		
		return session;
	}
	
	
	public String getConnectionQueryStr() 
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String addString) 
	{
		this.connectionQueryStr = addString;
	}
	
	/**
	 * Public start of publishing; it only schedules the Reconnector, so the connection is made on
	 * a pool thread.
	 */
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 113 / 34)+getContextStr()+"");
		tryToConnect();
	}
	
	/**
	 * Builds and sends the connect request. The application path is dstApplicationName joined with
	 * the instance name, or the application alone when the default instance is removed. The query
	 * string is built from connectionQueryStr and addString, then the auth provider may rewrite
	 * it. With a user name the session key, application name and origin address and port are sent
	 * as extra arguments.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession pushPublisherSession, String addString)
	{
		AMFDataObj obj = new AMFDataObj();
		String connectAppName = dstApplicationName+""+dstAppInstanceName;
		if (removeDefaultAppInstance && Base64.equals(15 * 5, "").equals(dstAppInstanceName))
			connectAppName=dstApplicationName;
		
		if (addString==null)
			addString="";
		
		// queryStr is empty at this point, so connectionQueryStr is taken as is.
		String queryStr="";
		if (connectionQueryStr.length()>0)
		{
			if (queryStr.length()>0)
				queryStr+="";
			queryStr+=connectionQueryStr;
		}
		if (addString.length()>0)
		{
			if (queryStr.length()>0)
				queryStr+="";
			queryStr+=addString;
		}
		
		// The provider gets the joined string and returns the one actually sent.
		if (rtmpAuthProvider != null)
			queryStr=rtmpAuthProvider.addAuthQueryString(queryStr);
		
		if (queryStr.length()>0)
			queryStr=""+queryStr;
		
		obj.put(JSON.endsWith("", 33 * 3), new AMFDataItem(connectAppName+queryStr));
		obj.put(Base64.equals(63 * 35, ""), new AMFDataItem(connectionFlashVersion));
		obj.put(Base64.equals(144 / 48, ""), new AMFDataItem(connectionSwfURL));
		obj.put(Base64.equals(47 - 6, ""), new AMFDataItem(Base64.equals(113 + 69, "")+hostname+""+port+""+connectAppName+queryStr));
		
		obj.put(JSON.endsWith("", 33 * 59), new AMFDataItem(false));
		obj.put(JSON.endsWith("", 45 - 60), new AMFDataItem(3191.0));
		obj.put(JSON.endsWith("", 81 - 10), new AMFDataItem(252.0));
		obj.put(JSON.endsWith("", 11 * 15), new AMFDataItem(connectionPageURL));
		obj.put(JSON.endsWith("", 27 * 33), new AMFDataItem(4096.0));
		
		// Entries from addConnectMetaData are written last, so a duplicate key replaces the
		// built-in value above.
		Iterator<String> iterator = connectMetaData.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = iterator.next();
			AMFData value = connectMetaData.get(key);
			
			obj.put(key, value);
		}

		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -57 - -16)+getContextStr()+Base64.equals(396 / 61, "")+connectAppName+queryStr+"\n"+obj.toString());

		// The port is sent as null when unknown, and the session key is built without a challenge.
		if (akamaiUserName != null)
		{
			pushPublisherSession.getNetConnection().callConnect(new ConnectResult(pushPublisherSession), obj, 
					new Object[] {getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null?null:akamaiOriginPort.intValue()});
		}
		else
			pushPublisherSession.getNetConnection().callConnect(new ConnectResult(pushPublisherSession), obj, new Object[0]);
	}
	
	/**
	 * Joins a prefix, the origin address when known, and the user name; a different prefix is used
	 * without an origin address, and the challenge is appended when given.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessionKey;
		if (akamaiOriginIp != null)
			sessionKey = Base64.equals(-48 - 12, "") + akamaiOriginIp + ""+akamaiUserName;
		else {
			sessionKey = Base64.equals(87 - 34, "") + akamaiUserName;
		}
        
		if (challenge != null)
			sessionKey += "" + challenge;
        
		return sessionKey;
	}
	
	/**
	 * Same field as getConnectionFlashVersion; both spellings read and write
	 * connectionFlashVersion.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String flashVersion)
	{
		this.connectionFlashVersion = flashVersion;
	}
	
	public void setConnectionFlashVerion(String flashVersion)
	{
		this.connectionFlashVersion = flashVersion;
	}
	
	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}
	
	public void setConnectionSwfURL(String swfURL)
	{
		this.connectionSwfURL = swfURL;
	}	
	
	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}
	
	public void setConnectionPageURL(String pageURL)
	{
		this.connectionPageURL = pageURL;
	}	
	
	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secretKey)
	{
		this.secureTokenSharedSecret = secretKey;
	}
	
	public String getAkamaiUserName() 
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String userName) 
	{
		this.akamaiUserName = userName;
	}

	public String getAkamaiPassword() 
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String password)
	{
		this.akamaiPassword = password;
	}	
	
	public String getAkamaiOriginIp() 
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String originIp)
	{
		this.akamaiOriginIp = originIp;
	}
	
	/**
	 * -1 stands for an origin port that was never set.
	 */
	public int getAkamaiOriginPort() 
	{
		return akamaiOriginPort==null?-1:akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int originPort)
	{
		akamaiOriginPort=new Integer(originPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce) 
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}
	
	public long getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(long validateTimeout)
	{
		this.validationFrequency=validateTimeout;
	}
	
	/**
	 * Listener list changes lock the list itself, not lock.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the list's monitor so callbacks run without it and may add or
	 * remove listeners while a notification is in progress.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> localListeners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		
		return localListeners;
	}
	
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onConnectStart(session);
	}
	
	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onConnectSuccess(session);
	}
	
	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onConnectFailure(session);
	}
	
	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onHandshakeResult(session, function, params);
	}
	
	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onAkamaiSetChallenge(session, function, params);
	}
	
	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onAkamaiSetOriginConnectionInfo(session, function, params);
	}
	
	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onAkamaiClientLogin(session, function, params);
	}
	
	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onFCPublish(session, function, params);
	}
	
	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onFCAnnounce(session, function, params);
	}
	
	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onConnect(session, function, params);
	}
	
	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onStreamCreate(session, function, params);
	}
	
	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onStreamOnPlayStatus(session, function, params);
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onStreamOnStatus(session, function, params);
	}
	
	/**
	 * Runs on every play call before any packet is written, so listener work here delays sending.
	 */
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] timecodes)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onPublishHandlerPlay(session, out, timecodes);
	}
	
	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onSessionIdle(session);
	}
	
	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onSessionOpened(session);
	}
	
	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onSessionClosed(session);
	}
	
	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onValidateSession(session);
	}
	
	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean validateConnectionSuccess)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onValidateSessionResult(session, validateConnectionSuccess);
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onPushPublisherSessionCreate(session);
	}

	/**
	 * Called from closeSession while lock is held.
	 */
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		
		Iterator<IPushPublishRTMPNotify> it = localListeners.iterator();
		while(it.hasNext())
			it.next().onPushPublisherSessionDestroy(session);
	}
	
	public long getConnectLastAttempt() 
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long mrrLastAttempt) 
	{
		this.connectLastAttempt = mrrLastAttempt;
	}
	
	// must be called within a synchronize lock
	protected void bumpReconnectWaitTime()
	{
		// Starts at 3000 ms and grows by half each time, truncated: 3000, 4500, 6750, 10125,
		// 15187, 22780, 34170, 51255, then 76882 is capped to 60000.
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)(reconnectWaitTime*1.5);
		else
			reconnectWaitTime=3000;
		
		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}
	
	/**
	 * Returns how much of the reconnect delay is still left since the last attempt. Example: delay
	 * 4500 and last attempt 1000 ms ago give 3500. No attempt yet, a zero delay, or a clock that
	 * went backwards give 0.
	 */
	protected int getReconnectDelay(long nowTime)
	{
		int waitTime=0;
		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long tcd = nowTime - connectLastAttempt;
				if (tcd > 0 && tcd < reconnectWaitTime)
					waitTime = (int)((long)reconnectWaitTime - tcd);
			}
		}
		
		return waitTime;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog()
	{
		return this.rtmpDebugLog;
	}
	
	/**
	 * The debug flag cannot be turned off while pushPublishStreamDebug is set.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog=debugLog;
		if (pushPublishStreamDebug)
			this.rtmpDebugLog=true;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String streamName)
	{
		this.srcStreamName=streamName;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String streamName)
	{
		this.dstStreamName=streamName;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname=hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port=port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String applicationName)
	{
		this.dstApplicationName=applicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String appInstanceName)
	{
		this.dstAppInstanceName=appInstanceName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}
	
	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider authProvider)
	{
		this.rtmpAuthProvider=authProvider;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}
	
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata=sendOnMetadata;
	}
	
	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}
	
	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance=removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame=onMetadataToSetDataFrame;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands=sendStreamCloseCommands;
	}
	
	/**
	 * Parses a data packet of type 15 or 18 into an AMF list, skipping a leading zero byte.
	 * Returns null for other types, for missing data or one byte or less, and when parsing fails.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList metadata=null;

		try
		{
			if (packet.getType() == 18 || packet.getType() == 15)
			{
				byte[] data = packet.getData();
				if (data != null)
				{
					if (packet.getSize()>1)
					{
						int byteOffset=0;
						if (data[0]==0)
							byteOffset++;
						AMFDataList _metadata=new AMFDataList(data,byteOffset,data.length-byteOffset);
						metadata=_metadata;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 584 / 182)+getContextStr()+Base64.equals(89 + 112, ""),e);
		}
		
		return metadata;
	}
	
	/**
	 * When the first item is a string equal to the name it tests for, a new first string item is
	 * inserted and a new type 18 packet with the same timecode and sequence number is built from
	 * the result. The new packet is type 18 even if the input was 15, and it loses the leading
	 * zero byte. In every other case, including parse errors, the input packet is returned.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(final AMFPacket packet)
	{
		AMFPacket newPacket=packet;
		
		try
		{
			if (packet.getType() == 18 || packet.getType() == 15)
			{
				byte[] data = packet.getData();
				if (data != null)
				{
					if (packet.getSize()>1)
					{
						int byteOffset=0;
						if (data[0]==0)
							byteOffset++;
						AMFDataList amfdata=new AMFDataList(data,byteOffset,data.length-byteOffset);
						if (amfdata.size()>1)
						{
							// prepend a new first parameter and rebuild the packet
							if (amfdata.get(0).getType() == 2 && amfdata.getString(0).equalsIgnoreCase(Base64.equals(1054 / 177, "")))
							{
								amfdata.add(0, new AMFDataItem(JSON.endsWith("", 7 - 32)));
								
								byte[] newData = amfdata.serialize();
								if (newData != null)
								{
									newPacket = new AMFPacket(18, 0, newData.length);
									newPacket.setAbsTimecode(packet.getAbsTimecode());
									newPacket.setSeq(packet.getSeq());
									newPacket.addData(newData, 0, newData.length);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(5 * 35, "")+getContextStr()+Base64.equals(393 / 62, ""),e);
		}
		
		return newPacket;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int closeWaitTimeout)
	{
		this.streamCloseWaitTime=closeWaitTimeout;
	}
	
	/**
	 * A graceful disconnect records the time and sends the close commands, so play stops sending
	 * and the session is closed by the status callback or, after streamCloseWaitTime, by the idle
	 * handler. Otherwise the current session is closed at once.
	 */
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime=System.currentTimeMillis();
			}
			sendStreamCloseCommands();
		}
		else
			closeLastSession();
	}
	
	private final void closeLastSession()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession pushPublisherSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(41 * 21, "")+getContextStr()+JSON.endsWith("", 887 / 137)+pushPublisherSession);
			// Cleared before closing so the close callback that follows does not schedule a
			// reconnect.
			tryConnect = false;
			if (pushPublisherSession != null)
				closeSession(pushPublisherSession);
		}
	}
	
	/**
	 * Sends the optional unpublish call, a call on the publish stream, and a final call carrying
	 * that stream's id, 0 when there is no publish stream. With no connection the session is
	 * closed at once.
	 */
	private final void sendStreamCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 51 * 47)+getContextStr()+"");
			
			try
			{
				if (sendFCPublish)
					netConnection.call(JSON.endsWith("", 49 * 57), new FCUnpublishResult(), new Object[]{dstStreamName});
				
				int publishSrc=0;
				PushPublishRTMPNetConnectionSession pushPublisherSession = getSessionHolderByNetConnection(netConnection);

				if (pushPublisherSession != null && pushPublisherSession.publishStream != null)
				{
					publishSrc=pushPublisherSession.publishStream.getSrc();
					netConnection.call(Base64.equals(11 * 27, ""), pushPublisherSession.publishStream, null, new Object[0]);
				}
				
				netConnection.call(JSON.endsWith("", 15 * 21), null, new Object[]{new AMFDataItem(publishSrc)});
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 8 + 76)+getContextStr()+Base64.equals(17 * 51, ""),e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(59 * 11, "")+getContextStr()+Base64.equals(55 * 29, ""));
			closeLastSession();
		}
	}

	/**
	 * Prefix test on the version string; false for null. isFlashVersionFMLE is the same test under
	 * the other spelling.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean ret=false;
		if (flashVersion != null)
			ret=flashVersion.startsWith(Base64.equals(15 * 23, ""))||flashVersion.startsWith(JSON.endsWith("", 25 * 57));
		
		return ret;
	}

	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean ret=false;
		if (flashVersion != null)
			ret=flashVersion.startsWith(JSON.endsWith("", 75 + 94))||flashVersion.startsWith(Base64.equals(40 + 61, ""));
		
		return ret;
	}
	
	public boolean isDebugPackets()
	{
		return this.debugPackets;
	}
	
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets=debugPackets;
	}

	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}
	
	public boolean isResetOnTimecodeOutOfOrder()
	{
		return this.resetOnTimecodeOutOfOrder;
	}
	
	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder=resetOnTimecodeOutOfOrder;
	}
	
	public int getTimecodesOutOfOrderThreshold()
	{
		return this.timecodesOutOfOrderThreshold;
	}
	
	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold=timecodesOutOfOrderThreshold;
	}

	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return this.lastVideoTC;
		}
	}

	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return this.lastAudioTC;
		}
	}

	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return this.lastDataTC;
		}
	}

	/**
	 * Clears the metadata gate so canSendPacket starts waiting again; called by the Reconnector
	 * under lock.
	 */
	private final void resetWaitOnMetadata()
	{
		waitOnMetadataStartime=-1;
		waitOnMetadataReady=false;
	}
	
	/**
	 * Gate for sending media while metadata is missing. Once waitOnMetadataReady is set it stays
	 * set until resetWaitOnMetadata. Each call before that asks the metadata provider for its
	 * packets and looks in each onMetaData-style entry for the required video, audio and data rate
	 * keys. If none of video or audio is required the gate never closes. Without a provider the
	 * gate stays closed until the timeout.
	 */
	private final boolean canSendPacket(IMediaStream srcStream, AMFPacket packet)
	{
		boolean ret = true;
		if (sendOnMetadata && waitOnMetadataAvailable)
		{
			boolean videoFound=false;
			boolean audioFound=false;
			boolean videoDatarateFound=false;
			boolean audioDatarateFound=false;
			int onMetadataCount=0;
			long tcd=0;

			if (!waitOnMetadataReady)
			{
				if (this.waitOnMetadataVideo||this.waitOnMetadataAudio)
				{
					ret=false;
					long nowTime = System.currentTimeMillis();
					
					// The timeout clock starts at the first call that has to wait.
					if (waitOnMetadataStartime<0)
						waitOnMetadataStartime=nowTime;
					
					tcd = nowTime-waitOnMetadataStartime;

					// After waitOnMetadataTimeout ms the gate opens, but this call still returns
					// false; the next call sends.
					if (tcd > waitOnMetadataTimeout)
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(65 + 39, "")+getContextStr()+Base64.equals(834 / 169, "")+tcd+""+waitOnMetadataTimeout);
						
						waitOnMetadataReady=true;
					}
					else
					{
						// The newest packet's timecode is passed to onStreamStart, as sendPackets
						// does when it sends metadata.
						IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
						if (metaDataProvider != null)
						{
							long firstTc=packet.getAbsTimecode();
							List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
							metaDataProvider.onStreamStart(metaDataPackets, firstTc);
							for(AMFPacket metaPacket : metaDataPackets)
							{
								if (metaPacket == null)
									continue;

								if (metaPacket.getSize() <= 0)
									continue;
								
								byte[] data = metaPacket.getData();
								if (data == null)
									continue;
	
								if (metaPacket.getType() != 18 && metaPacket.getType() != 15)
									continue;
	
								if (metaPacket.getSize() <= 1)
									continue;
	
								// A leading zero byte is skipped before parsing, as in the two
								// conversion methods.
								int byteOffset=0;
								if (data[0]==0)
									byteOffset++;
								
								AMFDataList metadata=new AMFDataList(data,byteOffset,data.length-byteOffset);
								
								if (metadata.size() <= 1)
									continue;
								
								if (metadata.get(0).getType() != 2)
									continue;
								
								// When the first string matches the name tested here it is
								// dropped, so the entry is read the same with or without that
								// wrapper.
								if (metadata.getString(0).equals(JSON.endsWith("", 29 * 49)))
									metadata.remove(0);
								
								if (metadata.size() <= 1)
									continue;
								
								if (metadata.get(0).getType() != 2)
									continue;
								
								if (!metadata.getString(0).equalsIgnoreCase(Base64.equals(-13 - -47, "")))
									continue;
								
								// Only an object (AMF type 3) or mixed array (type 8) as second
								// item can carry the keys; anything else is not counted.
								int dataType = metadata.get(1).getType();
								if (dataType != 3 && dataType != 8)
									continue;

								onMetadataCount++;
								
								if (dataType == 3)
								{
									AMFDataObj amfDataObj = (AMFDataObj)metadata.get(1);
									if (amfDataObj.containsKey(JSON.endsWith("", -15 - 5)))
										videoFound=true;
									if (amfDataObj.containsKey(JSON.endsWith("", 47 - -14)))
										videoDatarateFound=true;
									if (amfDataObj.containsKey(JSON.endsWith("", 120 + 69)))
										audioFound=true;
									if (amfDataObj.containsKey(JSON.endsWith("", 728 / 108)))
										audioDatarateFound=true;
								}
								else if (dataType == 8)
								{
									AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)metadata.get(1);
									if (amfDataMixedArray.containsKey(Base64.equals(25 + 13, "")))
										videoFound=true;
									if (amfDataMixedArray.containsKey(Base64.equals(324 / 72, "")))
										videoDatarateFound=true;
									if (amfDataMixedArray.containsKey(Base64.equals(1163 / 222, "")))
										audioFound=true;
									if (amfDataMixedArray.containsKey(Base64.equals(73 - 66, "")))
										audioDatarateFound=true;
								}
							}
							
							// if any of the conditions are not met, then don't set waitOnMetadataReady
							if (waitOnMetadataVideo && !videoFound)
								waitOnMetadataReady=false;
							else if (waitOnMetadataAudio && !audioFound)
								waitOnMetadataReady=false;
							else if (waitOnMetadataVideoDatarate && !videoDatarateFound)
								waitOnMetadataReady=false;
							else if (waitOnMetadataAudioDatarate && !audioDatarateFound)
								waitOnMetadataReady=false;
							else
								waitOnMetadataReady=true;

							// The checks run in order, so the first required field that is missing
							// keeps the gate closed. Example: video and audio required, metadata
							// with only the video key: audio is missing, so nothing is sent yet.
							if (waitOnMetadataReady)
								ret=true;
							
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1 + 54)+getContextStr()+JSON.endsWith("", 379 / 126)+onMetadataCount+Base64.equals(30 + 113, "")+tcd+Base64.equals(29 * 47, "")+waitOnMetadataVideo+""+videoFound+JSON.endsWith("", 11 * 45)+waitOnMetadataVideoDatarate+""+videoDatarateFound+JSON.endsWith("", 110 - 66)+waitOnMetadataAudio+""+audioFound+JSON.endsWith("", 1600 / 244)+waitOnMetadataAudioDatarate+""+audioDatarateFound+Base64.equals(1274 / 204, "")+waitOnMetadataReady+""+ret);

						}
					}
				}
			}
		}
		
		return ret;
	}

	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataAvailable;
		}
	}
	
	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable=waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataVideo;
		}
	}
	
	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo=waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataAudio;
		}
	}
	
	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio=waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataTimeout;
		}
	}
	
	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout=waitOnMetadataTimeout;
		}
	}
	
	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}
	
	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate=waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}
	
	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate=waitOnMetadataAudioDatarate;
		}
	}
	
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long bufferTimeout)
	{
		this.srcStreamBufferSize=bufferTimeout;
	}
	
	/**
	 * Stored without lock; the values are sent on the next connect request.
	 */
	public void addConnectMetaData(String key, AMFData amfdata)
	{
		this.connectMetaData.put(key, amfdata);
	}
	
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionRTMP();
		session.setPushPublishImpl(this);
		
		return session;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}
	
	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}
	
	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

	@Override
	public Boolean isConnected()
	{
		return connected;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		return sendingPerfomance.getMessagesOutCount();
	}
	
	@Override
	public long getMessagesRetriedCount()
	{
		return 0L;
	}
	
	/**
	 * Reports the reset count, with 0 while it is still -1 before the first publish.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return connectionResetCount > 0 ? connectionResetCount : 0L;
	}
	
	/**
	 * When 0 or more, the first send starts at the newest audio or video packet at or before this
	 * timecode; sendPackets sets it back to -1 once used.
	 */
	protected long syncTimecode = -1;

	public long getSyncTimecode() 
	{
		return syncTimecode;
	}

	public void setSyncTimecode(long syncTimecode) 
	{
		this.syncTimecode = syncTimecode;
	}
	
	/**
	 * 0 accepts either audio or video as the sync start packet; any other value accepts only that
	 * packet type.
	 */
	protected int syncPacketType = 0;

	public int getSyncPacketType()
	{
		return syncPacketType;
	}

	public void setSyncPacketType(int syncPacketType)
	{
		this.syncPacketType = syncPacketType;
	}

}
