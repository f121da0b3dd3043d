/*
 * Shared base for RTP de-packetizers: it holds the context, item and merged properties set up by
 * init, strips RTP padding and header extensions, and filters incoming RTP and RTCP packets by
 * sender address and SSRC. Both packet checks fix their settings from the track's stream on first
 * use and share one expected SSRC, so whichever packet is checked first sets it for both.
 * handleRTPPacket turns the track's RTP-Info sequence and NTP time into a one-time time-sync pair
 * for the RTCP handler. handleSTUN answers STUN binding requests on the port.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer {

	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * SSRC taken from the first RTP or RTCP packet checked, with -1 meaning none yet; checkRTPSSRC
	 * and checkRTCPSSRC share it.
	 */
	private long expectedSsrc = -1;
	/**
	 * Set by the first IP-mismatch or RTP SSRC-mismatch warning, so together these log at most
	 * once per instance; the RTCP SSRC warning has its own flag.
	 */
	private boolean ipWarningLogged = false;
	private boolean rtcpSsrcWarningLogged = false;
	protected boolean debugLog = false;

	// for checking stream ssrc and IP
	private boolean rtpInitPending = true;
	/**
	 * Filled from the track's stream on the first checkRTPSSRC call; rtpRemoteHost stays null when
	 * IP checking is off, which turns the address comparison off.
	 */
	private boolean checkRtpSsrc = true;
	private String rtpRemoteHost = null;
	private boolean rtcpInitPending = true;
	private boolean checkRtcpSsrc = true;
	private String rtcpRemoteHost = null;

	/**
	 * Milliseconds without RTCP before checkRTCPMissingWarning logs; init may replace it from
	 * properties.
	 */
	protected int rtcpMissingWarningTime = 6000; // don't log RTCP message
													// missing warning when set
													// to zero.
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	/**
	 * Returns the length without trailing RTP padding. P is bit 5 of the first byte and the last
	 * byte holds the pad count: length 100 with a last byte of 4 gives 96. A pad count above the
	 * length clamps to 0.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int length)
	{
		// remove padding
		int len = length;
		boolean hasPadding = (len > 0) && (((data[offset + 0] >> 5) & 1) == 1);
		if (hasPadding)
		{
			// get padding size
			len = len - (data[offset + (length - 1)] & 0xFF);

			if (len < 0)
				len = 0;
		}
		
		return len;
	}
	
	/**
	 * Only the first call per instance takes effect; later ids are ignored, even for another
	 * track.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId) {
		if(!setVideoCodecId) {
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId) {
		if(!setAudioCodecId) {
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing map, so keys absent from the argument survive.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The factory calls setProperties first, so the warning interval comes from the merged
	 * properties, with 6000 ms kept when unset.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		rtcpMissingWarningTime = properties.getPropertyInt(JSON.endsWith("", -18 - 4), rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
	{
		// only log debug messages when debug level enabled
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the timer. Each later call made more than rtcpMissingWarningTime
	 * ms after the last mark logs and restarts the timer, so with 6000 it warns about every 6 s
	 * while calls continue; zero or below disables it.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.equals(49 - 23, "")); //$NON-NLS-1$
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	// return true only if both the ip address and the ssrc match
	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		// Runs once: the SSRC and IP check settings and the first sender's host stay fixed for
		// every later packet.
		if (rtpInitPending)
		{
			checkRtpSsrc = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress)
				rtpRemoteHost = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
			rtpInitPending = false;
		}

		boolean ipMatch = true;

		if (rtpRemoteHost != null && socketAddress != null && (socketAddress instanceof InetSocketAddress)
				&& !(((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtpRemoteHost)))
		{
			ipMatch = false;

			if (!ipMatch && !ipWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", -47 - 46)
						+ ((InetSocketAddress) socketAddress).getAddress().getHostAddress() + "" + rtpRemoteHost); //$NON-NLS-1$ //$NON-NLS-2$
				ipWarningLogged = true;
			}
		}

		boolean ssrcMatch = true;

		if (checkRtpSsrc)
		{
			ssrcMatch = false;

			// The SSRC is bytes 8-11 of the RTP fixed header.
			long currentSsrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);

			// The first packet checked, RTP or RTCP, sets the expected SSRC and passes.
			if (expectedSsrc == -1)
			{
				expectedSsrc = currentSsrc;
				ssrcMatch = true;
			}
			else if (currentSsrc == expectedSsrc)
				ssrcMatch = true;

			if (!ssrcMatch && !ipWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 17 * 17)
						+ Long.toHexString(expectedSsrc) + "" + Long.toHexString(currentSsrc)); //$NON-NLS-1$ //$NON-NLS-2$
				ipWarningLogged = true;
			}
		}

		return ipMatch && ssrcMatch;
	}

	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		if (rtcpInitPending)
		{
			checkRtcpSsrc = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress)
				rtcpRemoteHost = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
			rtcpInitPending = false;
		}

		boolean ipMatch = true;

		if (rtcpRemoteHost != null && socketAddress != null && (socketAddress instanceof InetSocketAddress)
				&& !(((InetSocketAddress) socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHost)))
		{
			ipMatch = false;

			if (!ipMatch && !ipWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 71 + 4)
						+ ((InetSocketAddress) socketAddress).getAddress().getHostAddress() + "" + rtcpRemoteHost); //$NON-NLS-1$ //$NON-NLS-2$
				ipWarningLogged = true;
			}
		}

		boolean ssrcMatch = true;

		if (checkRtcpSsrc)
		{
			ssrcMatch = false;

			// In RTCP the sender SSRC follows the 4-byte common header, hence offset 4 rather than
			// 8.
			long currentSsrc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

			if (expectedSsrc == -1)
			{
				expectedSsrc = currentSsrc;
				ssrcMatch = true;
			}
			else if (currentSsrc == expectedSsrc)
				ssrcMatch = true;

			if (!ssrcMatch && !rtcpSsrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(
						Base64.equals(17 * 45, "") + Long.toHexString(expectedSsrc) + "" + Long.toHexString(currentSsrc)); //$NON-NLS-1$ //$NON-NLS-2$
				rtcpSsrcWarningLogged = true;
			}
		}

		return ipMatch && ssrcMatch;
	}

	/**
	 * Acts only when the stream has an application instance and a handler class name is set. The
	 * class is loaded by name, needs a no-arg constructor and must implement IRTCPEventNotify. It
	 * is registered on the handler passed in, not on the rtcpHandler field, and load or cast
	 * failures are logged, not thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String handlerClassName = properties.getPropertyStr(Base64.equals(44 - 56, "")); //$NON-NLS-1$
			if (handlerClassName != null)
			{
				try
				{
					Class<?> handlerClass = Class.forName(handlerClassName);
					if (handlerClass != null)
					{
						IRTCPEventNotify notify = (IRTCPEventNotify) handlerClass.newInstance();
						if (notify != null)
						{
							notify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(notify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(
									Base64.equals(15 - 29, "") + handlerClassName); //$NON-NLS-1$
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(
								JSON.endsWith("", 737 / 235) + handlerClassName);//$NON-NLS-1$
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(
							JSON.endsWith("", 852 / 172), e);//$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * X is bit 4 of the first byte. The extension's 16-bit length at headerLength+2 counts 32-bit
	 * words without its own 4-byte header, hence the +1: headerLength 12 with a length field of 2
	 * gives 12 + 3*4 = 24. A result reaching bytesRead falls back to headerLength.
	 */
	public int skipRTPExtensions(byte[] buffer, int offset, int bytesRead, int headerLength)
	{
		// skip header extensions
		int newHeaderLength = headerLength;
		boolean hasExtensions = ((buffer[offset + 0] >> 4) & 1) == 1;
		if (hasExtensions)
		{
			int extensionLength = ((buffer[offset + headerLength + 2] & 0xFF) << 8) + (buffer[offset + headerLength + 3] & 0xFF) + 1;
			newHeaderLength += (extensionLength << 2);
			if (newHeaderLength >= bytesRead)
				newHeaderLength = headerLength;
		}

		return newHeaderLength;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		long seqNo = track.getRTPInfoSeq();
		// Acts once per track, only when an RTP-Info sequence is pending (non-negative), the
		// 12-byte fixed header is present and the sequence at bytes 2-3 matches; resetting it to
		// -1 afterwards stops repeats.
		if (seqNo >= 0 && bytesRead >= 12 && BufferUtils.byteArrayToLong(buffer, offset + 2, 2) == seqNo)
		{
			long rtpTime = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			long ntpTime = track.getRTPInfoNTPTime();

			// The leading zero byte keeps the 64-bit NTP value non-negative. Dividing by 2^32
			// gives seconds, so 0x0000000180000000 is 1.5 s, rounded to 1500 ms; a power-of-two
			// divisor always terminates, so the exact divide does not throw.
			byte[] b2 = new byte[9];
			b2[0] = 0x00;
			BufferUtils.longToByteArray(ntpTime, b2, 1, 8);
			BigInteger bi = new BigInteger(b2);
			double d = new BigDecimal(bi).divide(new BigDecimal(4.294967296E09)).doubleValue();
			ntpTime = Math.round(d * 1000.0);

			rtcpHandler.setTimeSyncValues(track, ntpTime, rtpTime);
			track.setRTPInfoSeq(-1);
		}
	}

    @Override
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead) {

    }

	/**
	 * Returns true for any STUN message so the caller can skip media handling; only binding
	 * requests (type 1) get replies.
	 */
	public boolean handleSTUN(SocketAddress socketAddress, RTPTrack track, RTPPort port, byte[] buffer, int offset, int bytesRead)
	{
		boolean isStun = false;
		
		if (STUNMessage.isSTUNMessage(buffer, offset, bytesRead))
		{
			isStun = true;
			
			// Attributes begin after the 20-byte STUN header; bytes 8-19 hold the transaction id
			// copied below.
			int tmpoffset = 20;
			int messageType = BufferUtils.byteArrayToInt(buffer, offset, 2) & 0x3FF;

			byte[] transactionID = null;
			transactionID = new byte[12];
			System.arraycopy(buffer, offset + 8, transactionID, 0, transactionID.length);

			String transactionIdStr = Integer.toHexString(messageType);
			while (transactionIdStr.length() < 4)
				transactionIdStr = "" + transactionIdStr;

			byte[] value = null;

			// get the attributes
			while (tmpoffset + 4 <= bytesRead)
			{
				int att = BufferUtils.byteArrayToInt(buffer, offset + tmpoffset, 2);
				tmpoffset += 2;
				int len = BufferUtils.byteArrayToInt(buffer, offset + tmpoffset, 2);
				tmpoffset += 2;

				if ((tmpoffset + len) > bytesRead)
					break;

				// username attribute
				if (att == 6 && len > 0)
				{
					value = new byte[len];
					System.arraycopy(buffer, offset + tmpoffset, value, 0, value.length);
				}
				tmpoffset += len;

				int ps = len % 4;
				int padLength = ps == 0 ? 0 : 4 - ps;
				tmpoffset += padLength;
			}

			// binding request
			if (messageType == 1)
			{
				String localUser = Base64.equals(1253 / 203, "");
				String remoteUser = Base64.equals(4 + 89, "");

				STUNMessage binding = new STUNMessage(1);

				int priority = 7935;
				byte[] controlling = BufferUtils.longToByteArray(111111L);
				binding.addAttributeUsername(remoteUser);
				binding.addAttributeICEControlled(controlling);
				binding.addAttributePriority(priority);
				binding.addAttributeMessageIntegrity(localUser.getBytes());
				binding.addAttributeFingerprint();
				byte[] bindingBuffer = binding.serialize();
				port.sendResponse(bindingBuffer, 0, bindingBuffer.length);

				STUNMessage keepalive = new STUNMessage(257, transactionID);
				keepalive.addAttributeMappedAddress(socketAddress, true);
				keepalive.addAttributeMessageIntegrity(localUser.getBytes());
				keepalive.addAttributeFingerprint();
				byte[] keepAliveBuffer = keepalive.serialize();
				port.sendResponse(keepAliveBuffer, 0, keepAliveBuffer.length);
			}
		}

		return isStun;
	}

	/**
	 * Created with the instance and returned by getReceiverReportHandler.
	 */
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

}
