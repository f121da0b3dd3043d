/*
 * Pulls a stream described by session description data into the application as an RTP session and
 * keeps it connected. A provider object is loaded by reflection in init. It supplies the
 * description and is told when sessions start and stop. connect and forceReset queue a single
 * Reconnector on the virtual host's thread pool, which retries openRTPSession until a session
 * exists or the connection is no longer wanted. The watchdog pass checks whether the sequence
 * number of the newest play packet is still advancing, and forces a reset when it stalls for
 * longer than the stream timeout. The inherited lock guards session, stream and connect state,
 * while stateLock guards only the two flags that keep the reconnector and the watchdog from
 * running at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * This class pulls RTP format media streams into Wowza.
 * 
 * The session description data for a stream is supplied by a class that implements
 * IRTPSessionDescriptionDataProvider. The provider class is loaded when the MediaCaster is initialized.
 **/
public class RTPMediaCaster extends MediaCaster
{
    /**
     * Class used to look up the logger for error reports.
     */
    private static final Class<RTPMediaCaster> ownerClass = RTPMediaCaster.class;

    public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";

    public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";

    /**
     * Integer transport modes. The field below defaults to UDP, init replaces it with the
     * application instance's configured mode, and the getter and setter at the end of the class
     * expose it.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0; // unknown mode
    public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1; // use interleaved data over RTSP control port
    public static final int RTSPTRANSPORTMODE_UDP = 2; // use UDP with RTSP control
    public static final int RTSPTRANSPORTMODE_TUNNEL = 3;  // use TUNNEL/HTTP Get-Post pairs

    /**
     * Resets the caster when an RTP session disconnects while a connection is requested.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
        /**
         * Runs under the caster lock. It resets only while connectRequested is true, so a session
         * dropping after disconnect or shutdown does not start a new connection. forceReset closes
         * the session and schedules a reconnect.
         */
        @Override
        public void onDisconnect()
        {
            synchronized (lock)
            {
                if (connectRequested)
                    RTPMediaCaster.this.forceReset();
            }
        }
    }

    /**
     * Helper thread for connect and reconnects to start and restart session for a media caster
     */
    class Reconnector implements Runnable
    {
        /**
         * The caster this task reconnects. run stops as soon as this is null, and it is passed to
         * the application instance's connect start, success and failure notifications.
         */
        private RTPMediaCaster owner = null;

        public Reconnector(RTPMediaCaster owner)
        {
            this.owner = owner;
        }

        /**
         * Sleeps for the reconnect delay and then tries to open a session, looping until one opens
         * or the connection is no longer wanted. On each pass it waits first, backs off while the
         * watchdog runs, and then checks under the lock whether to continue. retryCount rises on
         * every attempt and is handed to the provider, so the first attempt sees 0, the second 1,
         * and so on.
         */
        @Override
        public void run()
        {
            int retryCount = 0;

            int reconnectNum = 0;
            // The shared counter is increased under the lock so that each Reconnector gets its own
            // number for the start and end log entries.
            synchronized (lock)
            {
                reconnectCount++;
                reconnectNum = reconnectCount;
            }

            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals(27 * 41, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + JSON.endsWith("", 38 + 16) + reconnectNum);

            try
            {
                // Timecodes of any existing stream are reset before the stream is marked as not
                // running and the retry loop starts.
                resetStreamTimecodes();

                synchronized (lock)
                {
                    setStreamRunning(false);
                }

                while (true)
                {
                    long checkPointTime = System.currentTimeMillis();

                    // The delay is clamped to at least 100 ms. If getReconnectDelay returns 0, the
                    // task still sleeps 100 ms, so the check below always passes and a retry never
                    // spins without a pause.
                    int waitTime = getReconnectDelay(checkPointTime);
                    waitTime = Math.max(waitTime, 100);

                    WMSLoggerFactory.getLogger(null).debug(Base64.equals(44 - -56, "") + waitTime);
                    if (waitTime > 0)
                        Thread.sleep(waitTime);

                    // wait until the watchdog is finished
                    synchronized (stateLock)
                    {
                        // While a watchdog pass is in progress, this goes back to the top of the
                        // loop and sleeps again, so an attempt never overlaps doWatchdogInternal.
                        if (watchdogRunning)
                            continue;
                    }

                    // Validity is read before taking the lock. An invalid stream item ends the
                    // loop in the same way as a withdrawn connect request.
                    boolean requestIsValid = getMediaCasterStreamItem().isValid();

                    checkPointTime = System.currentTimeMillis();
                    // Records the attempt time and restarts the stream timeout, so the timeout is
                    // measured from this attempt rather than from the old session.
                    setConnectLastAttempt(checkPointTime);
                    resetStreamTimeout();

                    synchronized (lock)
                    {
                        // Check to see if the
                        // connection should
                        // still be active. If not we're done.
                        if (owner == null || !connectRequested || !requestIsValid)
                        {
                            synchronized (stateLock)
                            {
                                reconnectScheduled = false;
                            }
                            break;
                        }

                        ((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);

                        // Try to open the session
                        RTPSessionDescriptionData sdd = null;
                        try
                        {
                            // An exception here, including one from an invalid description or from
                            // openRTPSession, is logged below. In that case session stays unset
                            // and the attempt counts as a failure.
                            sdd = getStreamInfo(streamKey, retryCount);
                            // openRTPSession runs only for valid data. Otherwise session is left
                            // as it is, and because openRTPSession closes any session first, the
                            // failure branch below is taken.
                            if (sdd.isValid())
                                openRTPSession(sdd);
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.equals(417 / 89, ""), JSON.endsWith("", -62 - -53), getContextStr(), e.toString()), e);
                        }

                        // The attempt number rises whether or not the attempt worked, but it is
                        // only used again when the loop goes around after a failure.
                        retryCount++;

                        // Did it work?
                        if (session != null)
                        {
                            // notify success and quit
                            setConnectLastSuccess(checkPointTime);
                            // The flag is cleared under stateLock before the success notification,
                            // so a reset that arrives afterwards can schedule a fresh reconnect.
                            synchronized (stateLock)
                            {
                                reconnectScheduled = false;
                            }
                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);

                            // Port warnings are turned back on after a success. A failed port
                            // check turns them off, so retries with the same bad ports log only
                            // one warning.
                            portWarningsEnabled = true;
                            break;
                        }
                        else
                        {
                            // notify failure, go around again...
                            ((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception that escapes the loop ends this task, for example an interrupt
                // during the sleep.
                WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.endsWith("", 15 * 13), JSON.endsWith("", 1267 / 193), getContextStr(), e.toString()), e);
            }

            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 28 - 50) + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + Base64.equals(9 * 61, "") + reconnectNum);
        }
    }

    /**
     * Set by scheduleReconnect and cleared by the Reconnector when it exits. While it is true,
     * doWatchdog does nothing and no second Reconnector is queued.
     */
    private boolean reconnectScheduled = false;
    /**
     * True only during doWatchdogInternal. The Reconnector polls it and waits instead of
     * attempting a connection.
     */
    private boolean watchdogRunning = false;
    /**
     * Guards only reconnectScheduled and watchdogRunning. Short critical sections on it are taken
     * both inside and outside the caster lock.
     */
    private Object stateLock = new Object();
    private String streamKey = null;
    /**
     * Set by connect and cleared by disconnect. Both the Reconnector and onDisconnect read it
     * under the lock to decide whether to keep the stream alive.
     */
    private boolean connectRequested = false;
    /**
     * The current RTP session, or null when none is open. Only openRTPSession sets it to a
     * non-null value, and only after the stream exists and its tracks are playing.
     */
    private RTPSession session = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
    /**
     * The default class name can be replaced by a property in init before loadDataProvider
     * instantiates it.
     */
    private String dataProviderClassName = JSON.endsWith("", 15 * 59);
    private boolean portWarningsEnabled = true;
    private int reconnectCount = 0;
    private int transportMode = RTSPTRANSPORTMODE_UDP;

    public RTPMediaCaster()
    {
        // Sets the inherited caster type code before the base init runs.
        this.mediaCasterType = 3;
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals(1250 / 251, "") + this.hashCode() + "");
    }

    /**
     * The order matters here. The base init comes first, and the properties read afterwards may
     * override streamTimeout and the provider class name. The provider must then be loaded and
     * streamKey stored before connect, because the Reconnector that connect queues reads both.
     */
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamKey, String streamUsage)
    {
        super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamKey, streamUsage);
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 39 - 11) + this.hashCode() + "");

        this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
        this.streamTimeout = getProperties().getPropertyInt(JSON.endsWith("", 30 - 16), streamTimeout);
        this.dataProviderClassName = getProperties().getPropertyStr(Base64.equals(27 * 49, ""), dataProviderClassName);

        loadDataProvider();

        this.streamKey = streamKey;
        connect();
    }

    /**
     * Instantiates the configured class through its no-argument constructor and hands it this
     * caster. A missing class, a failed constructor or a class of the wrong type is only logged
     * and leaves dataProvider null.
     */
    private final void loadDataProvider()
    {
        try
        {
            // create an instance of the data provider class
            Class<?> providerClass = Class.forName(dataProviderClassName);
            if (providerClass != null)
            {
                synchronized (lock)
                {
                    // Assigned and initialised under the lock, because the watchdog and
                    // getStreamInfo read dataProvider from other threads.
                    dataProvider = (IRTPSessionDescriptionDataProvider) providerClass.newInstance();
                    dataProvider.init(this);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.endsWith("", 918 / 132), JSON.endsWith("", 718 / 148), getContextStr(), dataProviderClassName, e.toString()), e);
        }
    }

    /**
     * Delegates to the provider, passing the attempt number and the disconnect handler so the
     * provider can report a dropped session back to onDisconnect. It returns null when no provider
     * was loaded.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamKey, int attempt)
    {
        if (dataProvider != null)
            return dataProvider.getSessionDescriptionData(getAppInstance(), streamKey, attempt, sessionHandler, this);
        return null;
    }

    public void onSessionStart(RTPSession session)
    {
        if (dataProvider != null)
            dataProvider.sessionStart(session);
    }

    /**
     * Builds an RTP stream from the SDP text and checks and reserves fixed UDP ports when they
     * were not negotiated. It then creates and registers a session, announces and creates the
     * media stream, and sets up and plays every track. session is assigned only when the media
     * stream exists. In every other case the reserved session id is released at the end, so
     * callers detect failure by session still being null.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
    {
        synchronized (lock)
        {
            // Closes an existing session first, so no more than one session per caster is ever
            // held.
            if (session != null)
                closeRTPSession();

            String sdpString = sessionDescriptionData.getSessionDescriptionData();

            IApplicationInstance rtpAppInstance = this.getAppInstance();
            RTPContext rtpContext = rtpAppInstance.getVHost().getRTPContext();
            RTPSessions sessions = rtpContext.getSessions();
            // The id is reserved before any checks. The removeSession at the end gives it back if
            // no session is kept.
            String sessionId = sessions.getNextSessionId();

            MediaCasterStreamContext rtpStreamContext = sessionDescriptionData.getRTPStreamContext();
            if (rtpStreamContext != null)
            {
                // Per-stream timeout and reconnect wait values from the description's stream
                // context replace the caster's values. The current values are passed as the
                // argument to each get call.
                this.setStreamTimeout(rtpStreamContext.streamTimeout.get(this.streamTimeout));
                this.setReconnectWaitTime(rtpStreamContext.reconectWaitTime.get(this.reconnectWaitTime));
            }

            // The name is built from the application name, the instance name and the stream key.
            // It is used to decode the stream and in the port warnings.
            String uniqueName = (rtpAppInstance.getApplication().getName() + "" + rtpAppInstance.getName() + "" + streamKey);

            RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpAppInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, uniqueName, sdpString);
            rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());

            boolean portsValid = true;
            // Without negotiated ports, the SDP fixes the incoming ports, so each track's RTP port
            // is checked, and its RTCP port too when the track uses RTCP. Port numbers of 0 or
            // below are not checked.
            if (!sessionDescriptionData.isPortsNegotiated())
            {
                portsValid = true;
                // check port ranges are valid
                List<String> trackNames = rtpStream.getTrackNames();
                for (String key : trackNames)
                {
                    RTPTrack track = rtpStream.getTrack(key);
                    if (track == null)
                        continue;
                    int rtpPortNum = track.getRTPInPortNum();
                    int rtcpPortNum = track.getRTCPInPortNum();
                    boolean rtpPortValid = true;
                    boolean rtcpPortValid = true;
                    if (rtpPortNum > 0)
                        rtpPortValid = rtpAppInstance.isRTPIncomingDatagramPortValid(rtpPortNum);
                    if (track.isRTCP() && rtcpPortNum > 0)
                        rtcpPortValid = rtpAppInstance.isRTPIncomingDatagramPortValid(rtcpPortNum);
                    // A single invalid port on any track fails the whole stream. Warnings are
                    // logged only while portWarningsEnabled is true.
                    if (!rtpPortValid)
                    {
                        if (portWarningsEnabled)
                            WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.endsWith("", 39 * 39) + uniqueName + Base64.equals(-6 - -39, "") + rtpPortNum);
                        portsValid = false;
                    }
                    if (!rtcpPortValid)
                    {
                        if (portWarningsEnabled)
                            WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.equals(49 * 59, "") + uniqueName + JSON.endsWith("", -32 - -19) + rtcpPortNum);
                        portsValid = false;
                    }
                }

                // try to lock port numbers down
                if (portsValid)
                {
                    for (String key : trackNames)
                    {
                        RTPTrack track = rtpStream.getTrack(key);
                        if (track == null)
                            continue;
                        int rtpPortNum = track.getRTPInPortNum();
                        if (rtpPortNum > 0)
                            rtpContext.acquireUDPPortPair(rtpPortNum);
                    }
                }
                else
                    portWarningsEnabled = false;
            }

            if (portsValid)
            {
                RTPSession newSession = new RTPSession(sessionId);
                sessions.addSession(newSession);

                rtpStream.setMode(2);
                newSession.addRTSPStream(rtpStream);

                newSession.setAppInstance(rtpAppInstance);
                rtpStream.setAppName(rtpAppInstance.getApplication().getName());
                rtpStream.setAppInstanceName(rtpAppInstance.getName());

                // Splits the stream key into a stream name and an extension, using the stream
                // item's extension as the default.
                String[] parts = ModuleUtils.decodeStreamExtension(streamKey, mediaCasterStreamItem.getStreamExt());
                String streamName = parts[0];
                String streamExt = parts[1];

                rtpStream.setStreamName(streamName);
                rtpStream.setStreamNameLogging(streamName);
                rtpStream.setStreamExt(streamExt);
                rtpStream.setStreamType(mediaCasterDef.getStreamType());

                rtpStream.setCheckSSRC(false);
                rtpStream.setCheckIpAddr(true);

                sessions.notifySessionCreate(rtpAppInstance, newSession);

                // Announces the stream, creates it only if the announce did not, and continues
                // only if a media stream now exists.
                RTPRequestStatus reqStatus = new RTPRequestStatus();
                rtpStream.announce(reqStatus);
                if (!rtpStream.streamExists())
                    rtpStream.createStream(reqStatus, rtpAppInstance);
                if (rtpStream.streamExists())
                {
                    setStream(rtpStream.getStream());

                    List<String> trackNames = rtpStream.getTrackNames();
                    for (String key : trackNames)
                    {
                        RTPTrack track = rtpStream.getTrack(key);
                        if (track == null)
                            continue;
                        // Each track is set up and played before the stream records.
                        track.setup(reqStatus, null);
                        track.play(reqStatus, false);
                    }
                    rtpStream.record(reqStatus);

                    rtpStream.getMetadataPacket();

                    // session is assigned before onSessionStart, so the provider is handed the new
                    // session and a later close sees it.
                    this.session = newSession;
                    this.onSessionStart(session);
                }
            }
            // Covers invalid ports and a stream that was never created. In both cases the id
            // reserved above is given back.
            if (session == null)
                sessions.removeSession(sessionId);
        }
    }

    /**
     * Works in two phases. First it reads the stream under the lock and collects the names of the
     * output streams of its live transcoders' publishers. Then, under the lock, it stops the
     * provider and shuts the RTP session down. It also removes the live packetizers of the source
     * stream and of each collected output, and clears the stream. The caster lock is taken
     * separately for each phase.
     */
    public void closeRTPSession()
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals(56 - 13, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + "");

        IMediaStream stream = null;
        synchronized (lock)
        {
            stream = getStream();
        }
        List<String> alteredStreams = null;
        if (stream != null)
        {
            Map ltList = stream.getLiveStreamTranscoders();
            if (ltList != null)
            {
                for (ILiveStreamTranscoder lt : (Collection<ILiveStreamTranscoder>) ltList.values())
                {
                    List<Publisher> publishers = lt.getPublishers();
                    if (publishers != null)
                    {
                        for (Publisher pub : publishers)
                        {
                            IMediaStream pubStream = pub.getStream();
                            if (pubStream != null)
                            {
                                if (alteredStreams == null)
                                    alteredStreams = new ArrayList<String>();
                                alteredStreams.add(pubStream.getName());
                            }
                        }
                    }
                }
            }
        }

        synchronized (lock)
        {
            // The provider is told before the session is shut down. It receives the current
            // session field, which may be null.
            if (dataProvider != null)
                dataProvider.sessionStop(session);

            if (session != null)
            {
                IApplicationInstance rtpAppInstance = this.getAppInstance();

                RTPContext rtpContext = rtpAppInstance.getVHost().getRTPContext();
                rtpContext.shutdownRTPSession(session);

                IMediaStream mediaStream = getStream();
                if (mediaStream != null)
                {
                    MediaStreamMap streams = rtpAppInstance.getStreams();
                    // Packetizers are removed by stream name, for the source stream and for every
                    // transcoder output found earlier.
                    streams.removeLiveStreamPacketizer(mediaStream.getName());
                    if (alteredStreams != null)
                    {
                        for (String name : alteredStreams)
                            streams.removeLiveStreamPacketizer(name);
                    }
                }
                setStream(null);
            }
            // The field is cleared even when no session was open. The Reconnector and
            // openRTPSession test it for null to detect failure.
            this.session = null;

            // A value of -1 tells the watchdog that no stall timer is running and no sequence
            // number has been seen, so the next session starts its stall check fresh.
            streamMissingTime = -1;
            streamLastSeq = -1;
        }
    }

    /**
     * Marks the connection as wanted and queues a Reconnector if none is scheduled. It always
     * returns true, because the connection itself is made asynchronously.
     */
    public boolean connect()
    {
        boolean isOK = false;

        synchronized (lock)
        {
            connectRequested = true;
            isOK = true;
            scheduleReconnect();
        }

        return isOK;
    }

    /**
     * Helper internal to schedule reconnect
     */
    private final void scheduleReconnect()
    {
        // check to see if we aren't already reconnecting...
        boolean doSchedule = false;
        // The test-and-set is done under stateLock, so no more than one Reconnector is ever queued
        // or running. The flag is cleared only by that Reconnector when it finishes.
        synchronized (stateLock)
        {
            if (!reconnectScheduled)
            {
                doSchedule = true;
                reconnectScheduled = true;
            }
        }

        // The task is submitted to the virtual host's thread pool after stateLock is released.
        if (doSchedule)
            getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }

    /**
     * No-op: players registering or unregistering have no effect on this caster's connection.
     */
    @Override
    public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
    {
    }

    @Override
    public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
    {
    }

    /**
     * These session callbacks only log.
     */
    @Override
    public void sessionOpened(IoSession session)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 117 + 14));
    }

    @Override
    public void sessionClosed(IoSession session)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals(9 * 41, ""));
    }

    /**
     * Clearing connectRequested under the lock makes a running Reconnector exit at its next check
     * and makes onDisconnect ignore later drops. The session is then closed with the lock still
     * held; the lock is reentrant, so this is allowed.
     */
    public void disconnect()
    {
        synchronized (lock)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 47 + 29) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + "");

            connectRequested = false;
            setStreamRunning(false);
            closeRTPSession();
        }
    }

    /**
     * Closes the current session and queues a reconnect. If a Reconnector is already scheduled,
     * that task performs the reconnect instead of a new one.
     */
    @Override
    public void forceReset()
    {
        synchronized (lock)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 41 * 31) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + Base64.equals(43 * 51, ""));

            setStreamRunning(false);
            closeRTPSession();

            scheduleReconnect();
        }
    }

    /**
     * Reset stream timecodes if stream is a IMediaStreamTimecodeControl
     */
    public void resetStreamTimecodes()
    {
        IMediaStream stream = getStream();

        if (stream != null)
        {
            // Only streams that implement the timecode control interface can be reset. Other
            // streams just get a warning.
            if (stream instanceof IMediaStreamTimecodeControl)
            {
                WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.endsWith("", 671 / 100));
                ((IMediaStreamTimecodeControl) stream).resetTimecodes();
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.equals(656 / 153, ""));
            }
        }
    }

    /**
     * Shutdown has the same effect as disconnect; the shutdownComplete flag is not used.
     */
    @Override
    public void shutdown(boolean shutdownComplete)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals(1353 / 225, "") + this.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + JSON.endsWith("", -15 - -22) + streamKey);

        disconnect();
    }

    /**
     * Returns false without doing anything while a reconnect is scheduled. Otherwise it raises
     * watchdogRunning so the Reconnector waits, and lowers it again afterwards; because exceptions
     * are caught, the flag is always cleared.
     */
    @Override
    public boolean doWatchdog()
    {
        boolean retVal = false;

        // skip while a reconnect is scheduled, and hold off the reconnector while the watchdog runs
        synchronized (stateLock)
        {
            if (reconnectScheduled)
                return retVal;
            watchdogRunning = true;
        }

        try
        {
            retVal = doWatchdogInternal();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.equals(663 / 134, ""), Base64.equals(41 * 59, ""), getContextStr(), e.toString()), e);
        }

        synchronized (stateLock)
        {
            watchdogRunning = false;
        }

        return retVal;
    }

    /**
     * Decides whether the stream has stalled by comparing the sequence number of the newest play
     * packet with streamLastSeq. When the number stops changing, it records when that started, and
     * once the gap exceeds streamTimeout it resets. For example, with a 12000 ms timeout, a stall
     * seen at 1000 and checked again at 14000 gives 13000, which is more than 12000, so forceReset
     * runs. The reason code and check time are recorded, and the method returns false on every
     * path.
     */
    public boolean doWatchdogInternal()
    {
        int reasonCode = 0;
        boolean reset = false;

        boolean idle = false;
        synchronized (lock)
        {
            // When the provider reports idle, the stall check is skipped and reason 0 is recorded.
            if (dataProvider != null)
                idle = dataProvider.doIdle(this);
        }

        if (validateMediaCaster())
        {
            long timeDiff = 0;
            long checkPointTime = System.currentTimeMillis();
            if (!idle)
            {
                // A timeout of 0 or less turns the stall check off and records reason 1. Reason 6
                // means there is no session and reason 4 means there is no stream.
                if (streamTimeout <= 0)
                    reasonCode = 1;
                else
                {
                    synchronized (lock)
                    {
                        if (session == null)
                            reasonCode = 6;
                        else
                        {
                            IMediaStream stream = getStream();
                            if (stream == null)
                                reasonCode = 4;
                            else
                            {
                                reasonCode = 100;

                                boolean noMoreSamples = false;

                                List<AMFPacket> playList = stream.getPlayPackets();

                                // An empty play list counts as no new samples, the same as an
                                // unchanged last sequence number.
                                if (playList.size() == 0)
                                    noMoreSamples = true;
                                else
                                {
                                    long lastSeq = playList.get(playList.size() - 1).getSeq();
                                    if (lastSeq != streamLastSeq)
                                    {
                                        streamLastSeq = lastSeq;
                                        noMoreSamples = false;
                                    }
                                    else
                                        noMoreSamples = true;
                                }

                                if (noMoreSamples)
                                {
                                    reasonCode = 101;
                                    // The first pass that sees no new samples only starts the
                                    // timer. The timeout is compared on later passes.
                                    if (streamMissingTime == -1)
                                    {
                                        streamMissingTime = checkPointTime;
                                    }
                                    else
                                    {
                                        timeDiff = (checkPointTime - streamMissingTime);
                                        if (timeDiff > streamTimeout)
                                            reset = true;
                                    }
                                }
                                else
                                    streamMissingTime = -1;

                                // A reset needs resetMediaCaster to agree. When it does,
                                // forceReset closes the session and queues a reconnect; it runs
                                // under the lock already held, which is allowed because the lock
                                // is reentrant. Fresh samples without a reset mark the stream as
                                // running.
                                if (reset)
                                {
                                    setStreamRunning(false);
                                    resetStreamTimeout();
                                    if (resetMediaCaster())
                                    {
                                        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.endsWith("", 864 / 214) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamKey + Base64.equals(24 - -49, "") + streamTimeout + Base64.equals(-53 - 45, "") + timeDiff + JSON.endsWith("", 3 * 7) + reasonCode);

                                        setStreamTimeoutLastReset(checkPointTime);
                                        forceReset();
                                    }
                                }
                                else if (!noMoreSamples)
                                    setStreamRunning(true);
                            }
                        }
                    }
                }
            }
            // Reason and check time are recorded whenever validateMediaCaster passes, including on
            // idle and timeout-disabled passes.
            setStreamTimeoutReason(reasonCode);
            setStreamTimeoutLastTime(checkPointTime);
        }
        return false;
    }

    /**
     * Returns the RTSP transport mode chosen in init, one of the RTSPTRANSPORTMODE_ integer
     * constants, unless the setter has replaced it.
     */
    public int getRTPRequestTransportMode()
    {
        return transportMode;
    }

    public void setRTPRequestTransportMode(int transportMode)
    {
        this.transportMode = transportMode;
    }

}
