/*
 * Pushes a source stream out over RTP to one host and port, or to separate audio and video hosts
 * and ports, and writes an SDP file describing each running push. The load and setter methods fill
 * in the host, port, TTL and wrapping fields, and connect copies them into a new RTPDestination.
 * connect then hands that destination to a PushPublishRTPRunner thread, which later calls
 * setRTPPushPublishSession; that call records the session and writes the SDP file. disconnect
 * stops the session and deletes the file. A failure counter and the last seen outbound message
 * count are shared between the reconnect methods and the status methods.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase {
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	public static final String SDPFILEEXTENSION = "";
	/**
	 * Default SDP folder; init may replace it with a property value and then expands variables in
	 * it.
	 */
	private String sdpFolder = Base64.equals(53 + 122, "");

	protected RTPPushPublishSession rtpPushPublishSession = null;

	protected boolean singleStreamAV = true;
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;

	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;

	String hostType;
	private int timeToLive = 63;
	private long rtpStreamWaitTimeout = 5000;

	/**
	 * -1 means no session has ever been set; setRTPPushPublishSession turns it into 0, and only
	 * after that do resets count up.
	 */
	private long failureCount = -1;

	/**
	 * Outbound message count last recorded by getMessagesAttemptedCount; isConnected compares the
	 * live count against it.
	 */
	private long lastMessagesOutCount = 0;

	public PushPublishRTP() {
		pushPublishType = 2;
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String,String> pushPublishInfoParams, HashMap<String,String> directionInfoParams, boolean ignoreDisable) {
		super.init(appInstance, srcStreamName, srcStream, pushPublishInfoParams, directionInfoParams, ignoreDisable);

		// Four values from the vhost and application are offered for variable expansion in the
		// folder path.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Base64.equals(58 + 38, ""), appInstance.getVHost().getName());
		vars.put(Base64.equals(29 + 82, ""), appInstance.getVHost().getHomePath());
		vars.put(JSON.endsWith("", 9 + 5), appInstance.getApplication().getName());
		vars.put(JSON.endsWith("", 47 - 8), appInstance.getName());

		// The application-instance property is read first and the push-publish property second, so
		// the push-publish value wins when both are set.
		sdpFolder = appInstance.getProperties().getPropertyStr(Base64.equals(-8 - -27, ""), sdpFolder);
		sdpFolder = properties.getPropertyStr(Base64.equals(205 / 47, ""), sdpFolder);
		sdpFolder = SystemUtils.expandEnvironmentVariables(sdpFolder, vars);
	}

	@Override
	public void connect() {
		try {
			// Zeroed so that the first message sent by the new session already makes isConnected
			// true.
			lastMessagesOutCount = 0;
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);

			// Separate audio and video targets are used only when single-stream mode is off and
			// the audio and video port or host differ.
			if (!singleStreamAV && (audioPort != videoPort || audioHost != videoHost)) {
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			} else {
				// First usable pair wins: main host and port, then audio, then video. For example,
				// setHost("h") and setPort(5000) set all three pairs alike, giving host h and port
				// 5000. If none has a non-empty host and a positive port, only an error is logged
				// and the runner still starts.
				if (hostname.length()>0 && port>0) {
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				} else if (audioHost.length()>0 && audioPort > 0) {
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				} else if (videoHost.length()>0 && videoPort > 0) {
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				} else {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 32 + 115));
				}
			}
			mRtpDestination.setRTPWrapped(isRTPWrapped);

			// The runner waits for the source to be ready off this thread, so connect returns
			// before any session exists.
			PushPublishRTPRunner t = new PushPublishRTPRunner(this, mRtpDestination);
			t.start();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 131 / 42), e);
		}
	}

	private final void writeSdpFile(File sdpFile, String sdpData)
	{
		RandomAccessFile raFile = null;
		try
		{
			// An old file is removed first so that new data is never written over longer stale
			// content.
			if (sdpFile.exists())
			{
				try
				{
					sdpFile.delete();
				}
				catch(Exception e)
				{
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			File parentFolder = sdpFile.getParentFile();
			if (parentFolder != null && !parentFolder.exists()) {
				try {
					parentFolder.mkdirs();
				} catch(Exception e) {
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			// Errors in delete, mkdirs, open or write are logged, not thrown; a null sdpData fails
			// here and is only logged.
			raFile = new WowzaRandomAccessFile(sdpFile, JSON.endsWith("", 120 - 7));
			raFile.write(sdpData.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 387 / 70), e);
		}
		// Closing is in its own try so it still runs after a failed write.
		try
		{
			if (raFile != null)
			{
				raFile.close();
				raFile = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(31 * 61, ""), e);
		}
	}

	@Override
	public void disconnect() {
		try {
			if (rtpPushPublishSession != null) {
				RTPUtils.stopRTPPull(rtpPushPublishSession);
				rtpPushPublishSession = null;
				lastMessagesOutCount = 0;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -8 - 28), e);
		}
		// Rebuilds the same path that setRTPPushPublishSession wrote: folder, file-safe source
		// name, destination name and a suffix.
		if (writeSDPFiles && removeSDPFiles) {
			String destName = "" + mRtpDestination.getName();
			File sdpFile = new File(sdpFolder + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destName + JSON.endsWith("", 916 / 132));
			try {
				if (sdpFile.exists())
					sdpFile.delete();
			}
			catch(Exception e) {

			}
		}
	}

	@Override
	public void resetConnection() {
		disconnect();
		connect();
		// Counts a failure only once a session has been set at least once; before that the counter
		// stays at -1.
		failureCount = (failureCount==-1 ? -1 : failureCount+1);
	}

	/**
	 * The delay is in microseconds; a value of zero or less reconnects at once on the calling
	 * thread.
	 */
	public void resetConnection(int timeInMicroseconds) {
		disconnect();
		if (timeInMicroseconds>0) {
			ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.schedule(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, timeInMicroseconds, TimeUnit.MICROSECONDS);
		}
		else
			connect();

		// Counted at once, even when connect is still waiting on the scheduler.
		failureCount = (failureCount==-1 ? -1 : failureCount+1);
	}

	public RTPPushPublishSession getRTPPushPublishSession() {
		return rtpPushPublishSession;
	}

	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession) {
		this.rtpPushPublishSession = rtpPushPublishSession;
		// First session moves the counter from -1 to 0, which arms failure counting in
		// resetConnection.
		this.failureCount = (failureCount==-1 ? 0 : failureCount);
		if (writeSDPFiles) {
			String sdpData = rtpPushPublishSession.getSDPData();
			// Rewrites the destination in the SDP text to the values in mRtpDestination; null SDP
			// data is passed on to writeSdpFile unchanged.
			if (sdpData != null)
				sdpData = RTPUtils.updateSDPDestination(mRtpDestination, sdpData);

			String pushPublishIndex = "";
			String destName = "" + mRtpDestination.getName();
			File sdpFile = new File(sdpFolder + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destName + JSON.endsWith("", 23 * 5));
			writeSdpFile(sdpFile, sdpData);
		}
	}

	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance v) {
		appInstance = v;
	}

	@Override
	public String getSrcStreamName() {
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String v) {
		if (v == null)
			return;
		srcStreamName = v;
	}

	public boolean isSingleStreamAV() {
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV) {
		this.singleStreamAV = singleStreamAV;
	}
	public void setSingleStreamAV(String singleStreamAV) {
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}

	@Override
	public String getHostname() {
		return hostname;
	}
	@Override
	public void setHost(String host) {
		// A null host is ignored; a non-null one sets the main, audio and video hosts together.
		if (host == null)
			return;
		hostname = host;
		videoHost = host;
		audioHost = host;
	}
	@Override
	public void setPort(int port) {
		this.port = port;
		videoPort = port;
		audioPort = port;
	}
	@Override
	public void setPort(String port) {
		if (port == null)
			return;
		this.port = getNumberFromString(port);
		videoPort = this.port;
		audioPort = this.port;
	}

	public int getAudioPort() {
		return audioPort;
	}
	public void setAudioPort(int audioPort) {
		if (audioPort > 0)
			this.audioPort = audioPort;
	}

	public String getAudioHost() {
		return audioHost;
	}
	public void setAudioHost(String audioHost) {
		if (audioHost == null)
			return;
		this.audioHost = audioHost;
		// Case-insensitive compare: an audio host that differs from the video host turns
		// single-stream mode off.
		if (!this.audioHost.equalsIgnoreCase(videoHost))
			setSingleStreamAV(false);
	}

	public String getVideoHost() {
		return videoHost;
	}
	public void setVideoHost(String videoHost) {
		if (videoHost == null)
			return;
		this.videoHost = videoHost;
		if (!videoHost.equalsIgnoreCase(audioHost))
			setSingleStreamAV(false);
	}

	public void setAudioPort(String audioPort) {
		if (audioPort == null)
			return;
		int port = getNumberFromString(audioPort);
		// Unlike setAudioPort(int), a positive port here always turns single-stream mode off, even
		// when it equals the video port.
		if (port > 0) {
			setSingleStreamAV(false);
			this.audioPort = port;
		}
	}

	public int getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		if (videoPort == null)
			return;
		int port = getNumberFromString(videoPort);
		if (port > 0) {
			setSingleStreamAV(false);
			this.videoPort = port;
		}
	}

	public boolean isRTPWrapped() {
		return isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrapped) {
		if (isRTPWrapped == null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		if (hostType != null)
			this.hostType = hostType;
	}

	public void setTimeToLive(String strTimeToLive) {
		if (strTimeToLive == null)
			return;
		try {
			this.timeToLive = Integer.parseInt(strTimeToLive);
		} catch (NumberFormatException e) {
			// An unparsable value resets TTL to the 63 default rather than keeping the previous
			// value; null keeps it.
			this.timeToLive = 63;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	@Override
	public void load(HashMap<String, String> mapParams) {
		super.load(mapParams);
		setHostType(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", 1109 / 206)));
		// Several keys can set wrapping; each later key that is present overrides earlier ones,
		// and absent ones leave it unchanged.
		setRTPWrapped(mapParams.remove(JSON.endsWith("", -12 - -64)));
		setRTPWrapped(mapParams.remove(Base64.equals(29 - 39, "")));
		setRTPWrapped(mapParams.remove(Base64.equals(52 - -52, "")));
		setRTPWrapped(mapParams.remove(Base64.equals(759 / 239, "")));

		setRTPWrapped(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", -50 - -3)));

		// Single-stream mode is read before the hosts and ports, so a differing host or any
		// positive port string read below can still switch it off.
		setSingleStreamAV(PushPublishUtils.removeMapString(mapParams, Base64.equals(53 * 41, "")));
		setSrcStreamName(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", -29 - -38)));
		setTimeToLive(PushPublishUtils.removeMapString(mapParams, Base64.equals(50 - 10, "")));
		setVideoHost(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", -57 - 19)));
		setAudioHost(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", 45 * 43)));
		setVideoPort(PushPublishUtils.removeMapString(mapParams, JSON.endsWith("", 22 - -13)));
		setAudioPort(PushPublishUtils.removeMapString(mapParams, Base64.equals(9 * 61, "")));

		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(mapParams, Base64.equals(55 - 14, "")));

	}

	public long getRtpStreamWaitTimeout() {
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String strTimeout) {
		if (strTimeout == null)
			return;

		rtpStreamWaitTimeout = getNumberFromString(strTimeout);
	}

	public void setRtpStreamWaitTimeout(long timeout) {
		rtpStreamWaitTimeout = timeout;
	}

	@Override
	public IPushPublishSession createPushPublishSession() {
		IPushPublishSession pushPublishSession = new PushPublishSessionRTP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	@Override
	public String getContextStr() {
		String contextStr;
		// Picks the target the same way connect does, so the label matches the destination
		// actually used.
		if (singleStreamAV || (audioPort == videoPort && audioHost == videoHost)) {
			if (hostname.length()>0 && port>0)
				contextStr = JSON.endsWith("", 476 / 92)+hostname+""+port;
			else if (audioHost.length()>0 && audioPort>0)
				contextStr = JSON.endsWith("", 53 + 61)+audioHost+""+audioPort;
			else if (videoHost.length()>0 && videoPort>0)
				contextStr = JSON.endsWith("", 22 + 126)+videoHost+""+videoPort;
			else {
				contextStr = "";
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 53 - 21));
			}
		} else {
			contextStr = JSON.endsWith("", 90 - 88)+audioHost+""+audioPort+Base64.equals(1325 / 190, "")+
					Base64.equals(13 - -15, "")+videoHost+""+videoPort;
		}
		return contextStr;
	}

	public RTPDestination getmRtpDestination() {
		return mRtpDestination;
	}

	@Override
	public Boolean isConnected() {
		Boolean connected = false;
		RTPSession rtpSession = null;
		long messagesOutCount = 0;

		if (rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();

		if (rtpSession != null)
			messagesOutCount = rtpSession.getIOPerformanceCounter().getMessagesOutCount();

		// True only when the live count is above the value last recorded by
		// getMessagesAttemptedCount or by connect and disconnect. After a call to
		// getMessagesAttemptedCount, this stays false until more messages go out.
		if (messagesOutCount > lastMessagesOutCount)
			connected = true;

		return connected;
	}

	@Override
	public long getMessagesAttemptedCount() {
		long messagesAttemptedCount = 0;
		RTPSession rtpSession = null;

		if (rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();

		if (rtpSession != null) {
			messagesAttemptedCount = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
			// Side effect: stores the count as the new baseline for isConnected.
			lastMessagesOutCount = messagesAttemptedCount;
		}
		return messagesAttemptedCount;
	}

	@Override
	public long getMessagesRetriedCount() {
		return 0;
	}

	@Override
	public long getMessagesFailedCount() {
		// Both -1 and 0 report as 0.
		return failureCount<=0 ? 0 : failureCount;
	}
}
