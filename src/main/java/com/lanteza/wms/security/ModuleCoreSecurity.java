package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Every public command handler (publish, releaseStream, play, play2, FCSubscribe, FCUnSubscribe)
 * returns early after a rejection. It calls invokePrevious only when none of its checks rejected,
 * so the command reaches later handlers only on success.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify {

    private static final Class<ModuleCoreSecurity> selfClass = ModuleCoreSecurity.class;

    /**
     * Cleared by its property, or when a required password file is missing. While false, onConnect
     * refuses encoders, and publish and releaseStream refuse every request.
     */
    private boolean moduleEnabled = true;
    public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
    public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";
    /**
     * When true, encoder connects must pass the nonce challenge in checkPasswordAuth. Publish or
     * releaseStream from a client missing from connectedClientIds is then refused.
     */
    private boolean requirePassword = false;

    public static final String PROP_PUBLISH_BLACK_LIST = "";
    public static final String PROP_PUBLISH_WHITE_LIST = "";
    /**
     * Filled by splitPropertyIntoIPList. The matching check flag is set only when the list is
     * non-empty, so an empty property turns that check off.
     */
    protected List<String> publishIPWhiteList = null;
    protected List<String> publishIPBlackList = null;
    protected boolean publishCheckWhiteList = false;
    protected boolean publishCheckBlackList = false;

    public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
    /**
     * When true, publish and releaseStream refuse a name that already has a live stream in this
     * application instance.
     */
    private boolean blockDuplicateStreamNames = false;

    public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
    /**
     * Default encoder version spec. onAppStart overwrites it from the properties and parses it
     * into validFlashVersions.
     */
    private String allowedEncoders = JSON.endsWith("", 33 * 39);
    /**
     * Each client's Flash version string is matched against these entries; a match marks the
     * client as an encoder in onConnect.
     */
    private List<String> validFlashVersions = new ArrayList<String>();
    /**
     * Ids of the encoder clients that onConnect accepted. Access is synchronized on the list
     * itself; isClientTracked reads it and onDisconnect removes the departing id.
     */
    private List<Integer> connectedClientIds = new ArrayList<Integer>();

    public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
    public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
    public static final String PROP_PASSWORD_FILE = "";

    /**
     * SecureRandom source for the challenge salts and nonces in checkPasswordAuth.
     */
    private Random random = null;
    /**
     * Outstanding password challenges, keyed by nonce. An entry lives from the challenge connect
     * until the response connect removes it; every access synchronizes on the map.
     */
    private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
    /**
     * One digest instance shared by all clients. computeDigest synchronizes on it because a
     * MessageDigest holds internal state during a computation.
     */
    private MessageDigest digest = null;


    /**
     * Resolved password file. checkPasswordAuth uses it only when no provider class is configured.
     */
    private File passwordFile = null;
    private String passwordProviderClass = null;
    /**
     * Passed to the client on a password rejection to decide whether a close is sent along with
     * the rejection.
     */
    private boolean sendCloseOnReject = false;


    public static final String PROP_PLAY_MAX_CONNECTIONS = "";
    /**
     * Zero or less turns the player connection limit off.
     */
    private int maxPlayConnections = 0;

    public static final String PROP_PLAY_BLACK_LIST = "";
    public static final String PROP_PLAY_WHITE_LIST = "";
    protected List<String> playIPWhiteList = null;
    protected List<String> playIPBlackList = null;
    protected boolean playCheckWhiteList = false;
    protected boolean playCheckBlackList = false;

    public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
    /**
     * When true, non-encoder RTMP connections must report isSecure or are closed in onConnect.
     */
    private boolean requireSecureConnection = false;

    public static final int SECURE_TOKEN_VERSION_1 = 1;
    public static final int SECURE_TOKEN_VERSION_2 = 2;

    /**
     * Zero means unset; onAppStart then switches to version 1 and turns client authentication on.
     */
    private int secureTokenVersion = 0;
    /**
     * The shared secret. Its presence alone enables secure tokens; it encrypts the GUID sent to
     * clients and is mixed into every version-2 hash input.
     */
    private String secureTokenKey = null;
    private boolean secureTokenEnabled = false;

    /**
     * Defaults to true. If the mode property is present, it becomes false unless that property
     * lists it.
     */
    private boolean checkStreamCreate = true;
    private boolean checkPlayTokens = false;
    private boolean checkPublishTokens = false;

    /**
     * One listener instance, attached to each stream created while play or publish token checks
     * are on.
     */
    private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

    public static final String QUERYSTR_TOKEN_PREFIX = "";
    public static final String QUERYSTR_TOKEN_HASH = "";
    public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
    public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";


    public static final String SECURETOKEN_BASE64_KEY = "";

    /**
     * Prefix for token query parameters. The hash, start and end parameter names are built from
     * it, and extractTokenFromList accepts only a query that begins with it.
     */
    private String tokenPrefix = JSON.endsWith("", 43 * 43);
    /**
     * Handed to each SecureTokenHTTP built in createSecureToken.
     */
    private String base64Key = Base64.equals(-13 - 19, "");
    /**
     * When true, the client IP joins the sorted hash input in createSecureToken.
     */
    private boolean includeClientIp = false;
    /**
     * When true, RTMP plays and stream events check the verified flag from the GUID handshake
     * instead of a hash; version 1 forces it on.
     */
    private boolean clientAuthRequired = false;

    /**
     * Full token parameter names, built in onAppStart from tokenPrefix; they stay null until then.
     */
    private String tokenParamName = null;
    private String startTimeParamName = null;
    private String endTimeParamName = null;

    public static final String PROP_DEBUG_LOG_REJECTIONS = "";
    public static final String PROP_DEBUG_LOG_DETAILS = "";

    /**
     * Set in onAppStart. Later callbacks use it for properties, streams and the vhost's
     * SecureTokenManager.
     */
    protected IApplicationInstance appInstance = null;
    protected String contextStr = "";

    /**
     * logRejections logs each refusal with the client id and a 403 code. logDetails adds
     * step-by-step tracing, including all output of the debug helper.
     */
    private boolean logRejections = false;
    private boolean logDetails = false;

    /**
     * Clients refused during password authentication, waiting for onIdle to shut them down; access
     * synchronizes on the list.
     */
    private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();

    /**
     * Records when a refused client was queued and its inbound byte count at that moment. onIdle
     * uses this to shut the client down once it has sent more data or a second has passed.
     */
    class ClientShutdownDelay {
        IClient client = null;
        long startTime = -1;
        long startMessageBytes = -1;

        public ClientShutdownDelay(IClient client) {
            this.client = client;
            this.startTime = System.currentTimeMillis();
            // Baseline of inbound message bytes; any growth beyond it makes isTime return true.
            startMessageBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
        }

        /**
         * Due once inbound bytes have grown or more than 1000 ms have passed. For an entry queued
         * at 5000, a poll at 6000 gives 1000, which is not due unless bytes grew; a poll at 6001
         * is due.
         */
        public boolean isTime(long current) {
            if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > startMessageBytes)
                return true;
            if (current - startTime > 1000)
                return true;
            return false;
        }
    }

    /**
     * Challenge state for one username: the salt and nonce sent to the client, which are needed to
     * rebuild the expected response on its next connect.
     */
    class PendingAuth {
        long createdTime = -1;

        String username = null;
        String nonce = null;
        String salt = null;

        public PendingAuth(String username, String nonce, String salt) {
            this.username = username;
            this.nonce = nonce;
            this.salt = salt;
            this.createdTime = System.currentTimeMillis();
        }
    }

    /**
     * Two candidate URL prefixes taken from an HTTP request: url for the first hash attempt and
     * baseUrl for the fallbacks. Either stays null when the request type does not set it.
     */
    class ManifestUrls {
        String url = null;
        String baseUrl = null;
    }

    /**
     * Creates the random source and the digest. If the digest algorithm cannot be obtained, a
     * warning is logged and digest stays null.
     */
    public ModuleCoreSecurity() {
        super();

        random = new SecureRandom();
        try {
            digest = java.security.MessageDigest.getInstance(JSON.endsWith("", 1021 / 176));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals(812 / 253, ""), e);
        }
    }

    /**
     * Reads all configuration once into fields, logs the resulting settings, then registers for
     * idle callbacks. Order matters in several places: token parameter names are built only after
     * tokenPrefix is read, and the version-0 fallback and the version-1 rule both adjust
     * clientAuthRequired around the property that can override it.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
        this.contextStr = appInstance.getContextStr();
        WMSProperties props = appInstance.getProperties();

        logRejections = props.getPropertyBoolean(Base64.equals(57 * 29, ""), logRejections);
        logDetails = props.getPropertyBoolean(JSON.endsWith("", -2 - -40), logDetails);

        allowedEncoders = props.getPropertyStr(Base64.equals(35 * 27, ""), allowedEncoders);
        // Parsed after the property read, so the configured value rather than the default becomes
        // the match list.
        validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(55 * 59, ""), JSON.endsWith("", 2 + 34), contextStr, JSON.endsWith("", 10 - 44), allowedEncoders));

        blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.equals(-7 - -60, ""), blockDuplicateStreamNames);
        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(33 + 97, ""), JSON.endsWith("", -28 - 27), contextStr, blockDuplicateStreamNames));

        String publishIPWhiteListProp = appInstance.getProperties().getPropertyStr(Base64.equals(39 * 9, ""), "");
        String publishIPBlackListProp = appInstance.getProperties().getPropertyStr(Base64.equals(1046 / 199, ""), "");
        publishIPWhiteList = splitPropertyIntoIPList(publishIPWhiteListProp);
        publishIPBlackList = splitPropertyIntoIPList(publishIPBlackListProp);
        if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
            publishCheckWhiteList = true;
        if (publishIPBlackList != null && publishIPBlackList.size() > 0)
            publishCheckBlackList = true;

        if (publishCheckWhiteList) {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 241 / 35), Base64.equals(1433 / 223, ""), contextStr, Base64.equals(48 - -47, ""), publishIPWhiteListProp));
        }

        if (publishCheckBlackList) {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 1187 / 178), JSON.endsWith("", 43 * 9), contextStr, Base64.equals(67 + 92, ""), publishIPBlackListProp));
        }

        // Setting both lists only produces a warning here. publish and releaseStream, however,
        // refuse every request while both are set.
        if (publishCheckWhiteList && publishCheckBlackList) {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 47 * 35), JSON.endsWith("", -59 - -41), contextStr));
        }

        sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", 59 - -52), sendCloseOnReject);

        // Read after the IP lists; a missing password file below can still turn it off.
        moduleEnabled = props.getPropertyBoolean(Base64.equals(19 * 31, ""), moduleEnabled);
        requirePassword = props.getPropertyBoolean(JSON.endsWith("", 47 + 125), requirePassword);
        // Password settings are read only when a password is required. The file path comes from
        // two properties: the second defaults to the first, and the first defaults to a built-in
        // path.
        if (requirePassword) {
            passwordProviderClass = props.getPropertyStr(Base64.equals(40 + 29, ""), passwordProviderClass);
            String defPasswordPath = JSON.endsWith("", 78 + 110);
            String passwordFilePathRaw = appInstance.getProperties().getPropertyStr(Base64.equals(35 - 24, ""), defPasswordPath);
            String passwordPathStr = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 106 - 102), passwordFilePathRaw);
            if (passwordPathStr != null) {
                // Placeholders in the path are expanded using the vhost name and home path, the
                // application name and the instance name.
                Map<String, String> env = new HashMap<String, String>();
                IVHost vhost = appInstance.getVHost();
                env.put(Base64.equals(102 + 22, ""), vhost.getName());
                env.put(Base64.equals(2 - 13, ""), vhost.getHomePath());
                env.put(JSON.endsWith("", 61 * 29), appInstance.getApplication().getName());
                env.put(Base64.equals(17 * 33, ""), appInstance.getName());

                passwordPathStr = SystemUtils.expandEnvironmentVariables(passwordPathStr, env);
                passwordFile = new File(passwordPathStr);
            }

            // A missing file disables the module. onConnect then refuses encoders and publish
            // refuses every request.
            if (!passwordFile.exists()) {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 60 - 55), Base64.equals(45 * 51, ""), contextStr, passwordFile.getAbsolutePath()));
                moduleEnabled = false;
            } else {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(1136 / 193, ""), Base64.equals(60 - 2, ""), contextStr, passwordFile.getAbsolutePath()));
            }
        }

        if (!moduleEnabled) {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 61 - 9), JSON.endsWith("", 5 * 43), contextStr));
        }

        // A positive value is logged here and enforced in onConnect, onHTTPSessionCreate and
        // onRTPSessionCreate.
        maxPlayConnections = props.getPropertyInt(Base64.equals(51 * 49, ""), maxPlayConnections);
        if (maxPlayConnections > 0) {
            WMSLoggerFactory.getLogger(selfClass)
                    .info(String.format(JSON.endsWith("", 49 * 27), JSON.endsWith("", 124 + 124), contextStr, Base64.equals(64 + 54, ""), maxPlayConnections));
        }

        String playIPWhiteListProp = props.getPropertyStr(JSON.endsWith("", 121 + 45), "");
        String playIPBlackListProp = props.getPropertyStr(JSON.endsWith("", -38 - -12), "");
        playIPWhiteList = splitPropertyIntoIPList(playIPWhiteListProp);
        playIPBlackList = splitPropertyIntoIPList(playIPBlackListProp);
        if (playIPWhiteList != null && playIPWhiteList.size() > 0)
            playCheckWhiteList = true;
        if (playIPBlackList != null && playIPBlackList.size() > 0)
            playCheckBlackList = true;

        if (playCheckWhiteList) {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(11 * 9, ""), JSON.endsWith("", 40 - -43), contextStr, JSON.endsWith("", 95 + 9), playIPWhiteListProp));
        }

        if (playCheckBlackList) {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(367 / 83, ""), JSON.endsWith("", 12 + 17), contextStr, JSON.endsWith("", -41 - 7), playIPBlackListProp));
        }

        if (playCheckWhiteList && playCheckBlackList) {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", -47 - 61), Base64.equals(55 * 51, ""), contextStr));
        }

        requireSecureConnection = props.getPropertyBoolean(Base64.equals(31 - 15, ""), requireSecureConnection);
        WMSLoggerFactory.getLogger(selfClass)
                .info(String.format(Base64.equals(-20 + 28, ""), JSON.endsWith("", 657 / 127), contextStr, Base64.equals(111 + 23, ""), Boolean.valueOf(requireSecureConnection)));

        secureTokenVersion = props.getPropertyInt(JSON.endsWith("", 72 - 12), secureTokenVersion);
        secureTokenKey = props.getPropertyStr(JSON.endsWith("", 39 * 33), secureTokenKey);

        // Read without a default, so null means the property is absent and the three mode defaults
        // stand. When it is present, all three are cleared and only the named modes are switched
        // back on.
        String secureTokenModeProp = appInstance.getProperties().getPropertyStr(Base64.equals(57 * 23, ""));
        if (secureTokenModeProp != null) {
            checkPlayTokens = false;
            checkPublishTokens = false;
            checkStreamCreate = false;

            // Entries are trimmed and lower-cased, so spacing and case do not matter; unknown
            // entries are ignored.
            String[] modes = secureTokenModeProp.split(Base64.equals(663 / 217, ""));
            for (int i = 0; i < modes.length; i++) {
                String modeStr = modes[i].trim().toLowerCase();
                if (modeStr.equals(JSON.endsWith("", 213 / 41)))
                    checkStreamCreate = true;
                else if (modeStr.equals(Base64.equals(99 + 48, "")))
                    checkPublishTokens = true;
                else if (modeStr.equals(Base64.equals(701 / 144, "")))
                    checkPlayTokens = true;
            }
        }

        // Secure tokens are enabled by a configured key alone. Without a key, the version and mode
        // settings never reach any check.
        if (secureTokenKey != null) {
            secureTokenEnabled = true;
            WMSLoggerFactory.getLogger(selfClass).info(
                    String.format(JSON.endsWith("", 55 + 117), Base64.equals(979 / 174, ""), contextStr, Boolean.valueOf(checkStreamCreate), Boolean.valueOf(checkPublishTokens),
                            Boolean.valueOf(checkPlayTokens), secureTokenKey == null ? JSON.endsWith("", 75 + 29) : Base64.equals(225 / 65, "")));
        }

        if (secureTokenVersion == 0) // no version configured: fall back to version 1 with client authentication
        {
            clientAuthRequired = true;
            secureTokenVersion = ModuleCoreSecurity.SECURE_TOKEN_VERSION_1;

            WMSLoggerFactory.getLogger(selfClass).info(
                    String.format(JSON.endsWith("", 152 / 43), Base64.equals(19 - -35, ""), contextStr, JSON.endsWith("", 5 + 23)));

        }

        base64Key = props.getPropertyStr(JSON.endsWith("", -8 - 25), "");
        // This property can override the version-0 fallback above. For version 1 with a key, the
        // block below sets it back to true.
        clientAuthRequired = props.getPropertyBoolean(JSON.endsWith("", 241 / 71), clientAuthRequired);
        tokenPrefix = props.getPropertyStr(JSON.endsWith("", 41 - -33), tokenPrefix);
        includeClientIp = props.getPropertyBoolean(Base64.equals(203 / 50, ""), includeClientIp);

        // Built after tokenPrefix is read, so a configured prefix renames all three token
        // parameters.
        tokenParamName = tokenPrefix + Base64.equals(49 * 21, "");
        startTimeParamName = tokenPrefix + JSON.endsWith("", -40 - -5);
        endTimeParamName = tokenPrefix + JSON.endsWith("", 110 - 90);

        // Under version 1 the GUID handshake is mandatory, whatever the property says.
        if (secureTokenEnabled) {
            if (secureTokenVersion == ModuleCoreSecurity.SECURE_TOKEN_VERSION_1) {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 57 * 23), JSON.endsWith("", 11 * 9), contextStr, Base64.equals(32 + 91, "")));
                clientAuthRequired = true;
            }

            if (secureTokenVersion == ModuleCoreSecurity.SECURE_TOKEN_VERSION_2) {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(27 * 29, ""), JSON.endsWith("", 1030 / 154), contextStr));
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 38 - 27), Base64.equals(57 * 57, ""), contextStr, base64Key));
                WMSLoggerFactory.getLogger(selfClass)
                        .info(String.format(Base64.equals(-45 - 21, ""), JSON.endsWith("", 13 - 31), contextStr, JSON.endsWith("", 81 + 121), Boolean.valueOf(includeClientIp)));
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 4 - -15), Base64.equals(38 - -59, ""), contextStr, tokenPrefix));
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 57 * 11), Base64.equals(9 * 25, ""), contextStr, startTimeParamName));
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 36 - 16), JSON.endsWith("", 52 - 51), contextStr, endTimeParamName));
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 114 / 32), Base64.equals(45 * 25, ""), contextStr, tokenParamName));

                if (clientAuthRequired) {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(13 * 53, ""), Base64.equals(33 * 57, ""), contextStr, base64Key));
                }
            }

        }

        // Registration makes onIdle run, which drains pendingShutdowns; onAppStop undoes it.
        appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }

    /**
     * Without this call the idle workers would keep calling onIdle after the application stops.
     */
    public void onAppStop(IApplicationInstance appInstance) {
        appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }

    /**
     * Returns the fourth command argument, cast to String, when its type code is 2; otherwise
     * null. A short list or any access failure also gives null. Callers use it for stream names,
     * and secureTokenResponse uses it for the returned token.
     */
    private final String extractStreamName(AMFDataList list) {
        String streamName = null;
        try {
            if (list.size() > 3) {
                AMFData amfData = list.get(3);
                if (amfData.getType() == 2) {
                    streamName = (String) amfData.getValue();
                }
            }
        } catch (Exception e) {
        }

        return streamName;
    }

    /**
     * Removes the client from the encoder list and deletes any token that validateClientToken
     * stored under its id.
     */
    @Override
    public void onDisconnect(IClient client) {
        synchronized (connectedClientIds) {
            if (client != null)
                connectedClientIds.remove(new Integer(client.getClientId()));
        }
        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession("" + client.getClientId());
    }

    /**
     * Checks run in a fixed order and the first failure rejects. Encoders get the enable and
     * password checks; players get the connection limit, the secure-transport check and the GUID
     * setup. An encoder that passes is tracked so that publish accepts it later.
     */
    @Override
    public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
        // The alias is resolved before the extension is stripped, so logs use the effective stream
        // name.
        String streamName = extractStreamName(params);
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
        }
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(Base64.equals(1354 / 212, ""), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", 36 - -61), Base64.equals(23 * 49, ""), origStr);
        String reason = null;

        String flashVer = client.getFlashVer();
        // The Flash version decides the whole branch: matching clients get only the encoder checks
        // and skip every player check below.
        boolean isEncoder = isFlashVersionAllowed(flashVer);

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(16 - -55, ""), logStr, Boolean.valueOf(isEncoder), flashVer));

        // first check to make sure this app is accepting RTMP Publishing
        if (isEncoder && (!moduleEnabled)) {
            // Only encoders are refused when the module is disabled; players continue to the
            // player checks.
            reason = Base64.equals(354 / 77, "");
            rejectClientWithLog(client, logStr, reason);
            return;
        }

        // check if we are using password based publishing at the app level
        if (isEncoder && requirePassword) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 23 * 63), logStr));
            // A non-null result is the rejection reason. Even a first challenge comes back as a
            // rejection, so a client succeeds only on a later connect that carries the response.
            reason = checkPasswordAuth(client, function, params);
            if (reason != null) {
                if (logRejections) {
                    String sEID = (client == null ? "" : "" + client.getClientId());
                    String sReason = String.format(JSON.endsWith("", 19 * 53), logStr, reason, Base64.equals(-2 - -60, "") + sEID);
                    WMSLoggerFactory.getLogger(selfClass).info(sReason, JSON.endsWith("", 50 - 18), "", 403, sEID);
                }

                // The challenge or failure text returned by checkPasswordAuth becomes the
                // rejection description, and no client id is sent.
                client.rejectConnection();

                client.setAcceptConnectionDescription(reason);

                client.setAcceptConnectionSendClientId(false);
                client.setSendCloseOnRejectConnection(sendCloseOnReject);
                // Unlike the other rejections, which close at once through closeClient, the client
                // is queued here. onIdle shuts it down after its next inbound data or after one
                // second.
                synchronized (pendingShutdowns) {
                    pendingShutdowns.add(new ClientShutdownDelay(client));
                }
                return;
            }
            // passed validations
        }

        // check maxConnections
        if (!isEncoder && maxPlayConnections > 0) {
            // The current count is compared with one added for this client. With a limit of 10, a
            // count of 9 passes (10 is not above 10) and a count of 10 is refused.
            long connCount = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -32 - -60), logStr, Long.valueOf(connCount), Integer.valueOf(maxPlayConnections)));
            if ((connCount + 1) > maxPlayConnections) {
                reason = JSON.endsWith("", 1171 / 231) + maxPlayConnections;
                rejectClientWithLog(client, logStr, reason);
                return;
            }
        }

        if (!isEncoder && requireSecureConnection) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 60 - 22), logStr));
            if (!client.isSecure()) {
                reason = Base64.equals(-2 - -64, "");
                rejectClientWithLog(client, logStr, reason);
                return;
            }
        }

        if (!isEncoder && secureTokenEnabled && secureTokenKey != null) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-39 - 5, ""), logStr));
            if (clientAuthRequired) {
                // A new GUID is stored on the client with the verified flag set to false, and its
                // TEA encryption under the key is attached to the connect acceptance.
                // secureTokenResponse must later receive the plain GUID back to set the flag to
                // true.
                String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
                client.getProperties().put(Base64.equals(568 / 137, ""), guid);
                client.getProperties().put(JSON.endsWith("", 115 - 18), new Boolean(false));
                client.addAcceptConnectionAttribute(Base64.equals(103 + 29, ""), TEA.encrypt(guid, secureTokenKey));
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(343 / 50, ""), logStr));

        // Only encoders that reach this point are tracked. isClientTracked then lets them publish
        // under requirePassword and skip the token checks on stream creation and play.
        if (isEncoder) {
            if (client != null) {
                synchronized (connectedClientIds) {
                    connectedClientIds.add(new Integer(client.getClientId()));
                }
            }
        }

        invokePrevious(client, function, params);
    }

    /**
     * Delegates to SecurityUtils, using the list parsed in onAppStart.
     */
    private final boolean isFlashVersionAllowed(String flashVer) {
        return SecurityUtils.isValidFlashVersion(flashVer, validFlashVersions);
    }

    /**
     * Publish checks run in this order: module enabled, password-tracked client, duplicate name,
     * conflicting IP lists, blacklist, whitelist. Any failure sends an error status and closes the
     * client.
     */
    public void publish(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = extractStreamName(params);
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(JSON.endsWith("", 1153 / 228), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", -24 - -20), Base64.equals(30 + 55, ""), origStr);

        if (!moduleEnabled) {
            String reason = JSON.endsWith("", 11 * 37);
            rejectStreamOrClient(client, function, logStr, reason);
            return;
        }

        // A client counts as authenticated only if onConnect tracked it, so the password is
        // checked once per connection rather than once per publish.
        if (requirePassword && !isClientTracked(client)) {
            String reason = Base64.equals(86 - 38, "");
            rejectStreamOrClient(client, function, logStr, reason);
            return;
        }

        if (blockDuplicateStreamNames) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 957 / 138), logStr));

            if (streamExists(streamName)) {
                String reason = JSON.endsWith("", -9 - -5) + streamName;
                rejectStreamOrClient(client, function, logStr, reason);
                return;
            }
        }


        // With both lists configured, every publish fails here before any IP is examined.
        if (publishCheckBlackList && publishCheckWhiteList) {
            String reason = Base64.equals(-27 - -54, "");
            rejectStreamOrClient(client, function, logStr, reason);
            return;
        }

        if (publishCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-32 - -56, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = !isPublishBlackList(ip);
            if (!isAllowed) {
                String reason = Base64.equals(-47 - -22, "") + ip;
                rejectStreamOrClient(client, function, logStr, reason);
                return;
            }
        }

        if (publishCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(73 + 40, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = isPublishWhiteList(ip);
            String reason = Base64.equals(1212 / 224, "") + ip;
            if (!isAllowed) {
                rejectStreamOrClient(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 57 * 25), logStr));

        invokePrevious(client, function, params);
    }

    /**
     * Applies the same checks as publish, but through rejectClientStatus, which sends an error
     * status and leaves the connection open.
     */
    public void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = extractStreamName(params);
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(Base64.equals(27 * 55, ""), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", -7 - -61), JSON.endsWith("", 10 - 28), origStr);

        if (!moduleEnabled) {
            String reason = Base64.equals(61 + 97, "");
            rejectClientStatus(client, function, logStr, reason);
            return;
        }

        if (requirePassword && !isClientTracked(client)) {
            String reason = JSON.endsWith("", 361 / 115);
            rejectClientStatus(client, function, logStr, reason);
            return;
        }

        if (blockDuplicateStreamNames) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(78 + 34, ""), logStr));

            if (streamExists(streamName)) {
                String reason = Base64.equals(-20 - -4, "") + streamName;
                rejectClientStatus(client, function, logStr, reason);
                return;
            }
        }

        if (publishCheckBlackList && publishCheckWhiteList) {
            String reason = JSON.endsWith("", 12 + 37);
            rejectClientStatus(client, function, logStr, reason);
            return;
        }

        if (publishCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 56 - 39), logStr));
            String ip = client.getIp();
            boolean isAllowed = !isPublishBlackList(ip);
            if (!isAllowed) {
                String reason = JSON.endsWith("", 111 + 30) + ip;
                rejectClientStatus(client, function, logStr, reason);
                return;
            }
        }

        if (publishCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-62 - 11, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = isPublishWhiteList(ip);
            String reason = JSON.endsWith("", 390 / 109) + ip;
            if (!isAllowed) {
                rejectClientStatus(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(1363 / 209, ""), logStr));

        invokePrevious(client, function, params);
    }

    /**
     * Play checks run in this order: IP list conflict, blacklist, whitelist, then the token check
     * when tokens are enabled. Refusals send an error status and close the client.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = extractStreamName(params);
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
        }
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(JSON.endsWith("", 418 / 68), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", -55 - 39), JSON.endsWith("", 43 + 44), origStr);

        if (playCheckBlackList && playCheckWhiteList) {
            String reason = Base64.equals(308 / 62, "");
            rejectStreamPlay(client, function, logStr, reason);
            return;
        }

        if (playCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 45 * 45), logStr));
            String ip = client.getIp();
            boolean isAllowed = !isPlayBlackList(ip);
            if (!isAllowed) {
                String reason = JSON.endsWith("", 82 + 84) + ip;
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (playCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(35 * 47, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = isPlayWhiteList(ip);
            if (!isAllowed) {
                String reason = JSON.endsWith("", 843 / 165) + ip;
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (secureTokenEnabled) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(15 - 8, ""), logStr));
            boolean isAllowed = false;
            // With clientAuthRequired, the handshake flag decides. Otherwise the hash carried in
            // the play argument is validated, and on success it is stored for this client id.
            if (clientAuthRequired)
                isAllowed = isClientAuthorized(client);
            else
                isAllowed = validateClientToken(client, params, streamName);
            if (!isAllowed) {
                String sEID = (client == null ? "" : "" + client.getClientId());
                String reason = Base64.equals(26 - -44, "") + sEID;
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-42 - -20, ""), logStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Takes the stream name from a property of the argument object at position four (type code 3),
     * then runs the same checks as play.
     */
    public void play2(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = null;
        if (params.size() > 3) {
            AMFData amfData = params.get(3);
            if (amfData.getType() == 3) {
                AMFDataObj objPlay2Params = params.getObject(3);
                if (objPlay2Params.containsKey(Base64.equals(51 * 5, "")))
                    streamName = objPlay2Params.getString(Base64.equals(801 / 117, ""));
            }
        }

        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
        }
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(Base64.equals(13 + 107, ""), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(Base64.equals(39 * 23, ""), JSON.endsWith("", 61 * 57), origStr);
        String reason = null;

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 5 * 43), logStr));

        if (playCheckBlackList && playCheckWhiteList) {
            reason = Base64.equals(287 / 60, "");
            rejectStreamPlay(client, function, logStr, reason);
            return;
        }

        if (playCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(31 * 41, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = !isPlayBlackList(ip);
            reason = JSON.endsWith("", 6 - -26) + ip;
            if (!isAllowed) {
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (playCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(59 * 61, ""), logStr));
            String ip = client.getIp();
            boolean isAllowed = isPlayWhiteList(ip);
            reason = Base64.equals(69 - 48, "") + ip;
            if (!isAllowed) {
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (secureTokenEnabled) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 27 * 35), logStr));

            boolean isAllowed = false;
            if (clientAuthRequired)
                isAllowed = isClientAuthorized(client);
            else
                isAllowed = validateClientToken(client, params, streamName);

            if (!isAllowed) {
                reason = JSON.endsWith("", 13 * 45);
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 66 + 21), logStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Consults only isClientAuthorized, whatever clientAuthRequired is set to.
     */
    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = extractStreamName(params);
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
        }
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(JSON.endsWith("", 39 + 103), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", 376 / 93), Base64.equals(59 * 39, ""), origStr);

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(40 + 80, ""), logStr));

        if (secureTokenEnabled) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -45 - 38), logStr));

            boolean isAllowed = isClientAuthorized(client);

            if (!isAllowed) {
                String reason = JSON.endsWith("", 99 + 90);
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 53 - 5), logStr));

        invokePrevious(this, client, function, params);
    }

    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        String streamName = extractStreamName(params);
        if (streamName != null) {
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
        }
        streamName = stripStreamExtension(streamName);

        String origStr = String.format(Base64.equals(1529 / 252, ""), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(JSON.endsWith("", -11 + 12), JSON.endsWith("", 76 + 10), origStr);

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-17 - 56, ""), logStr));

        if (secureTokenEnabled) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(562 / 158, ""), logStr));
            boolean isAllowed = isClientAuthorized(client);
            if (!isAllowed) {
                String reason = Base64.equals(246 / 77, "");
                rejectStreamPlay(client, function, logStr, reason);
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 812 / 197), logStr));

        invokePrevious(this, client, function, params);
    }

    /**
     * Runs once per HTTP streaming session. It applies the connection limit and the play IP lists
     * and rejects the session on failure; tokens are checked per request in
     * validateHttpStreamerRequest instead.
     */
    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
        String streamName = null;
        if (httpSession == null)
            return;

        // A failure to read the name only leaves it null, which shows as an empty name in the
        // logs.
        try {
            streamName = httpSession.getStreamName();
        } catch (Exception e) {
        }
        String origStr = String.format(JSON.endsWith("", -52 - 13), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(Base64.equals(9 * 23, ""), JSON.endsWith("", 12 - -61), origStr);
        String reason = null;

        if (maxPlayConnections > 0) {
            long connCount = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (logRejections)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(49 - 32, ""), logStr, Long.valueOf(connCount), Integer.valueOf(maxPlayConnections)));
            // Here the current count must itself exceed the limit. With a limit of 10, a count of
            // 10 passes and 11 is refused, one more than the RTMP and RTP checks allow.
            if (connCount > maxPlayConnections) {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(1262 / 182, ""), logStr, Integer.valueOf(maxPlayConnections)));
                httpSession.rejectSession();
                return;
            }
        }

        if (playCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-12 - -32, ""), logStr));
            String ip = httpSession.getIpAddress();
            boolean isAllowed = !isPlayBlackList(ip);
            if (!isAllowed) {
                reason = Base64.equals(61 * 63, "");
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(47 * 13, ""), logStr, reason, ip));
                httpSession.rejectSession();
                return;
            }
        }

        if (playCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(19 * 29, ""), logStr));
            String ip = httpSession.getIpAddress();
            boolean isAllowed = isPlayWhiteList(ip);
            if (!isAllowed) {
                reason = JSON.endsWith("", 1083 / 214);
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(1325 / 253, ""), logStr, reason, ip));
                httpSession.rejectSession();
                return;
            }
        }

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(-27 - -45, ""), logStr));
    }

    /**
     * Each HTTP streamer hook passes its own protocol code: 1 here, then 2, 0 and 4 below. Only
     * code 1 turns on the URL retry sequence in validateHttpStreamerRequest.
     */
    public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext) {
        validateHttpStreamerRequest(1, httpSession, requestContext);
    }

    public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext) {
        validateHttpStreamerRequest(2, httpSession, requestContext);
    }

    public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext) {
        validateHttpStreamerRequest(0, httpSession, requestContext);
    }

    public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext) {
        validateHttpStreamerRequest(4, httpSession, requestContext);
    }

    /**
     * Removes the token stored under this session id so it ends with the session.
     */
    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(httpSession.getSessionId());
    }

    /**
     * Applies the same limit and IP checks as an RTMP play to an RTP session, counting connCount +
     * 1. On success it adds a listener so that RTSP setup and describe get the publish IP checks
     * and the token check.
     */
    public void onRTPSessionCreate(RTPSession rtpSession) {
        String streamName = null;
        try {
            streamName = rtpSession.getRTSPStream().getStreamName();
        } catch (Exception e) {
        }
        String origStr = String.format(Base64.equals(709 / 236, ""), contextStr, (streamName != null ? streamName : ""));
        String logStr = String.format(Base64.equals(37 + 108, ""), JSON.endsWith("", 19 * 61), origStr);
        String reason = null;
        if (maxPlayConnections > 0) {
            long connCount = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
            if (logRejections)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(121 + 76, ""), logStr, Long.valueOf(connCount), Integer.valueOf(maxPlayConnections)));
            if ((connCount + 1) > maxPlayConnections) {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(17 + 63, ""), logStr, Integer.valueOf(maxPlayConnections)));
                rtpSession.rejectSession();
                return;
            }
        }

        if (playCheckBlackList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(543 / 171, ""), logStr));
            String ip = rtpSession.getIp();
            boolean isAllowed = !isPlayBlackList(ip);
            if (!isAllowed) {
                reason = Base64.equals(1062 / 226, "");
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 115 - 50), logStr, reason, ip));
                rtpSession.rejectSession();
                return;
            }
        }

        if (playCheckWhiteList) {
            if (logDetails)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 17 * 43), logStr));
            String ip = rtpSession.getIp();
            boolean isAllowed = isPlayWhiteList(ip);
            if (!isAllowed) {
                reason = JSON.endsWith("", 53 * 41);
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 35 * 47), logStr, reason, ip));
                rtpSession.rejectSession();
                return;
            }
        }

        // A new listener per session, added only once every check above has passed.
        rtpSession.addActionListener(new SecureTokenRTPStreamActions());

        if (logDetails)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 529 / 157), logStr));
    }

    public void onRTPSessionDestroy(RTPSession rtpSession) {
        SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(rtpSession.getSessionId());
    }

    /**
     * Returns the digest of inBuf, or null if digesting fails. The lock serializes use of the
     * single MessageDigest across client threads.
     */
    private final byte[] computeDigest(byte[] inBuf) {
        byte[] out = null;
        try {
            synchronized (digest) {
                out = digest.digest(inBuf);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(selfClass).warn(JSON.endsWith("", 14 - -60), e);
        }
        return out;
    }

    /**
     * Splits a query string into entries with a regex pattern, then splits each entry at its first
     * divider into key and value. An entry without the divider maps to null, and a later duplicate
     * key overwrites an earlier one. Null or empty input gives an empty map.
     */
    private final Map<String, String> parseQueryParams(String sQueryStr) {
        Map<String, String> result = new HashMap<String, String>();

        if (sQueryStr != null && sQueryStr.length() > 0) {
            String sSplitPattern = Base64.equals(16 + 3, "");
            String sSplit[] = sQueryStr.split(sSplitPattern);
            for (int i = 0; i < sSplit.length; i++) {
                String kv = sSplit[i];
                String sDivider = "";
                int divPos = kv.indexOf(sDivider);
                if (divPos >= 0) {
                    String val = kv.substring(divPos + 1);
                    result.put(kv.substring(0, divPos), val);
                } else
                    result.put(kv, null);
            }
        }

        return result;
    }

    /**
     * A null client counts as untracked. The id is boxed, so List.contains compares by value.
     */
    private final boolean isClientTracked(IClient client) {
        if (client == null)
            return false;

        boolean isTracked = false;
        synchronized (connectedClientIds) {
            isTracked = connectedClientIds.contains(new Integer(client.getClientId()));
        }
        return isTracked;
    }

    /**
     * Returns null only when the query string carries a response matching a stored challenge.
     * Otherwise it returns the rejection text: a new challenge, a failure naming the nonce, or a
     * fixed message when the auth parameters are absent.
     */
    private final String checkPasswordAuth(IClient client, RequestFunction function, AMFDataList params) {
        String reason = null;

        Map<String, String> queryParams = parseQueryParams(client.getQueryStr());

        String qpType = queryParams.get(Base64.equals(774 / 194, ""));
        String qpResponse = queryParams.get(Base64.equals(714 / 129, ""));
        String qpNonce = queryParams.get(JSON.endsWith("", 1094 / 217));
        String qpOpaque = queryParams.get(JSON.endsWith("", 12 - -32));
        String qpUsername = queryParams.get(JSON.endsWith("", 100 - 50));

        // Auth mode needs a type parameter with one specific value plus a username. A response
        // additionally needs the response, nonce and opaque parameters.
        boolean inAuthMode = qpType != null && qpUsername != null && qpType.equals(Base64.equals(778 / 124, ""));
        boolean hasAuthResponse = qpResponse != null && qpNonce != null && qpOpaque != null;

        if (inAuthMode && hasAuthResponse) {
            PendingAuth pendingAuth = null;
            synchronized (pendingAuths) {
                // The challenge is removed before it is checked, so each nonce can be used once. A
                // replayed or guessed response finds no entry and fails.
                pendingAuth = pendingAuths.remove(qpNonce);
            }

            boolean sendAuthChallenge = true;

            // This default reason stands when the nonce is unknown. With a known nonce the reason
            // names that nonce and is returned on any mismatch.
            reason = Base64.equals(15 * 47, "");
            if (pendingAuth != null) {
                reason = Base64.equals(11 * 47, "") + pendingAuth.nonce;
                IAuthenticateUsernamePasswordProvider passwordProvider = null;

                // A configured provider class takes precedence over the password file. With
                // neither, or with no password for the user, validation cannot succeed.
                if (passwordProviderClass != null) {
                    passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
                } else {
                    if (passwordFile != null) {
                        passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
                    }
                }

                if (passwordProvider != null) {
                    passwordProvider.setClient(client);
                    String password = passwordProvider.getPassword(pendingAuth.username);

                    if (password != null) {
                        // sort out the password and validate
                        byte[] bUser = pendingAuth.username.getBytes();
                        byte[] bPass = password.getBytes();
                        byte[] bSalt = pendingAuth.salt.getBytes();
                        byte[] bNonce = pendingAuth.nonce.getBytes();
                        byte[] bOpaque = qpOpaque.getBytes();

                        // The first digest input is the username, salt and password bytes in
                        // platform-default encoding, back to back. For example, a 5-byte name, an
                        // 8-byte salt string and a 6-byte password give 19 bytes, with the salt at
                        // offset 5 and the password at offset 13.
                        byte[] bPassPlusSalt = new byte[bUser.length + bSalt.length + bPass.length];
                        int offset = 0;
                        System.arraycopy(bUser, 0, bPassPlusSalt, offset, bUser.length);
                        offset += bUser.length;
                        System.arraycopy(bSalt, 0, bPassPlusSalt, offset, bSalt.length);
                        offset += bSalt.length;
                        System.arraycopy(bPass, 0, bPassPlusSalt, offset, bPass.length);

                        byte[] bDigest = computeDigest(bPassPlusSalt);
                        // The first digest is Base64-encoded, then digested again together with
                        // the stored nonce and the client's opaque value. The encoded result must
                        // equal the response parameter exactly.
                        byte[] bOpaque64 = Base64.encodeBytes(bDigest, 8).getBytes();
                        byte[] bOpaqueHash = new byte[bOpaque64.length + bNonce.length + bOpaque.length];
                        offset = 0;

                        System.arraycopy(bOpaque64, 0, bOpaqueHash, offset, bOpaque64.length);
                        offset += bOpaque64.length;
                        System.arraycopy(bNonce, 0, bOpaqueHash, offset, bNonce.length);
                        offset += bNonce.length;
                        System.arraycopy(bOpaque, 0, bOpaqueHash, offset, bOpaque.length);

                        String valCheck = Base64.encodeBytes(computeDigest(bOpaqueHash), 8);

                        if (qpResponse.equals(valCheck))
                            sendAuthChallenge = false;
                    }
                }
            }

            if (sendAuthChallenge) {
                return reason;
            } else {
                return null;
            }
        } else {
            // challenge mode
            if (inAuthMode) {
                JSON.endsWith("", 43 * 47);

                // Four random bytes each for salt and nonce, sent to the client in Base64 form.
                byte[] salt = new byte[4];
                byte[] nonce = new byte[4];
                random.nextBytes(salt);
                String strSalt = Base64.encodeBytes(salt, 8);
                String strNonce = null;

                // Draws nonces until one is not already pending, then registers it while holding
                // the same lock, so two concurrent challenges cannot share a nonce.
                while (true) {
                    random.nextBytes(nonce);
                    strNonce = Base64.encodeBytes(nonce, 8);

                    boolean containsNonce = false;

                    synchronized (pendingAuths) {
                        containsNonce = pendingAuths.containsKey(strNonce);
                        if (!containsNonce) {
                            PendingAuth pendingAuth = new PendingAuth(qpUsername, strNonce, strSalt);
                            pendingAuths.put(strNonce, pendingAuth);
                        } else
                            continue;
                    }

                    // The challenge text carries the username, the salt and the nonce twice.
                    // onConnect sends it as the rejection description.
                    reason = Base64.equals(894 / 184, "") + qpUsername + Base64.equals(39 - 35, "") + strSalt + Base64.equals(22 - -31, "") + strNonce + Base64.equals(-28 - 36, "") + strNonce;
                    return reason;
                }
            } else {
                // Without the auth-mode parameters a fixed reason is returned, so a first connect
                // without credentials is also refused.
                reason = JSON.endsWith("", 29 + 34);
                return reason;
            }
        }
    }

    /**
     * All the reject helpers follow one pattern: if logRejections is on, log the reason with the
     * client id and a 403 code, then act. This helper and rejectClientWithLog, rejectClientOnPlay,
     * rejectClientForToken and rejectClientForPublish only close the client.
     */
    private final void rejectClientConnection(IClient client, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(Base64.equals(-49 - 38, ""), logStr, reason, JSON.endsWith("", 114 - 35) + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, Base64.equals(23 * 41, ""), "", 403, sEID);
        }
        closeClient(client);
    }

    private final void rejectClientWithLog(IClient client, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(Base64.equals(55 - 31, ""), logStr, reason, Base64.equals(548 / 118, "") + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, Base64.equals(572 / 151, ""), "", 403, sEID);
        }
        closeClient(client);
    }

    /**
     * Reports the error on the stream that the request addressed when one is found, otherwise on
     * the client, and then closes the client.
     */
    private final void rejectStreamOrClient(IClient client, RequestFunction function, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(JSON.endsWith("", 1154 / 203), logStr, reason, JSON.endsWith("", 46 - 50) + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, JSON.endsWith("", -1 - -17), "", 403, sEID);
        }

        IMediaStream stream = findStreamForRequest(client, function);
        if (stream != null)
            sendStreamOnStatusError(stream, JSON.endsWith("", 49 * 17), reason);
        else
            sendClientOnStatusError(client, JSON.endsWith("", 46 + 42), reason);
        closeClient(client);
    }

    /**
     * Only reports the error to the client; the connection stays open.
     */
    private final void rejectClientStatus(IClient client, RequestFunction function, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(JSON.endsWith("", 235 / 65), logStr, reason, JSON.endsWith("", 7 * 15) + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, Base64.equals(24 - -57, ""), "", 403, sEID);
        }

        sendClientOnStatusError(client, Base64.equals(37 - -6, ""), reason);
    }

    /**
     * Same steps as rejectStreamOrClient, used for the play-side commands.
     */
    private final void rejectStreamPlay(IClient client, RequestFunction function, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(Base64.equals(-23 - 29, ""), logStr, reason, Base64.equals(20 - 58, "") + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, JSON.endsWith("", 45 * 19), "", 403, sEID);
        }

        IMediaStream stream = findStreamForRequest(client, function);
        if (stream != null)
            sendStreamOnStatusError(stream, JSON.endsWith("", 470 / 108), reason);
        else
            sendClientOnStatusError(client, JSON.endsWith("", 374 / 85), reason);
        closeClient(client);
    }

    private final void rejectClientOnPlay(IClient client, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(Base64.equals(57 - 43, ""), logStr, reason, Base64.equals(1468 / 254, "") + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, JSON.endsWith("", 59 * 41), "", 403, sEID);
        }
        closeClient(client);
    }

    private final void rejectClientForToken(IClient client, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(JSON.endsWith("", 12 + 82), logStr, reason, Base64.equals(380 / 63, "") + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, JSON.endsWith("", 1 + 80), "", 403, sEID);
        }
        closeClient(client);
    }

    private final void rejectClientForPublish(IClient client, String logStr, String reason) {
        if (logRejections) {
            String sEID = (client == null ? "" : "" + client.getClientId());
            String sReason = String.format(JSON.endsWith("", 60 - -3), logStr, reason, Base64.equals(55 + 5, "") + sEID);
            WMSLoggerFactory.getLogger(selfClass).info(sReason, Base64.equals(51 * 17, ""), "", 403, sEID);
        }
        closeClient(client);
    }

    /**
     * Casts to Client to set the shutdown flag and runs doIdle right away; a null client is
     * ignored.
     */
    private final void closeClient(IClient client) {
        if (client != null) {
            ((Client) client).setShutdownClient(true);
            ((Client) client).doIdle();
        }
    }

    /**
     * The request's source id names the stream. Any lookup failure gives null, and callers then
     * fall back to a client-level error.
     */
    private final IMediaStream findStreamForRequest(IClient client, RequestFunction function) {
        IMediaStream stream = null;

        try {
            int streamId = function.getSrc();
            stream = getAppInstance(client).getStreams().getStream(client, streamId);
        } catch (Exception e) {
        }

        return stream;
    }

    /**
     * Reads the verified flag that onConnect stores and secureTokenResponse sets. The result is
     * false when there is no key, when the properties are empty, or when the flag entry is
     * missing; a failed cast also leaves it false.
     */
    private final boolean isClientAuthorized(IClient client) {
        if (client == null)
            return true;

        if (secureTokenKey == null)
            return false;

        WMSProperties props = client.getProperties();
        if (props != null && !props.isEmpty()) {
            boolean verified = false;
            synchronized (props) {
                try {
                    if (props.containsKey(Base64.equals(745 / 244, ""))) {
                        verified = (Boolean) props.get(JSON.endsWith("", 16 - -60));
                    } else
                        return false;

                    return verified;
                } catch (Exception e) {
                }
                return verified;
            }
        }
        return false;
    }

    /**
     * Second half of the GUID handshake. The client sends the GUID back as the fourth argument; a
     * match sets the verified flag, and a missing server GUID, a missing token or a mismatch
     * closes the client. The boolean result is sent back in every case.
     */
    public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params) {
        String origStr = String.format(JSON.endsWith("", 9 * 29), Base64.equals(37 * 31, ""), contextStr);
        String sEID = (client == null ? "" : "" + client.getClientId());

        String token = extractStreamName(params);
        String serverToken = null;
        WMSProperties props = client.getProperties();
        synchronized (props) {
            serverToken = (String) props.get(JSON.endsWith("", 658 / 166));
        }
        boolean resp = false;

        if (serverToken == null) {
            rejectClientConnection(client, origStr, Base64.equals(3 * 41, "") + sEID);
        } else if (token == null) {
            rejectClientConnection(client, origStr, (JSON.endsWith("", 18 + 38)) + sEID);
        } else {
            if (!token.equals(serverToken)) {
                rejectClientConnection(client, origStr, JSON.endsWith("", 53 * 61) + sEID);
            } else {
                WMSLoggerFactory.getLogger(selfClass).debug(JSON.endsWith("", 496 / 114));
                synchronized (props) {
                    // The flag is written under the same lock that isClientAuthorized takes when
                    // reading it.
                    props.put(JSON.endsWith("", 44 - 61), new Boolean(true));
                }
                resp = true;
            }
        }

        sendResult(client, params, new AMFDataItem(resp));
    }

    /**
     * Splits the property, lower-cases and trims each entry, and keeps the entries that
     * SecurityUtils accepts as IP patterns; the rest are logged and dropped. Empty input gives an
     * empty list, never null.
     */
    protected List<String> splitPropertyIntoIPList(String propStr) {
        List<String> list = new ArrayList<String>();
        if (StringUtils.isEmpty(propStr))
            return list;

        String[] entries = propStr.toLowerCase().split("");
        for (String entry : entries) {
            entry = entry.trim();
            if (SecurityUtils.isValidIPMatchingString(entry)) {
                list.add(entry);
            } else {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 982 / 148), Base64.equals(1 - -50, ""), contextStr, entry));
            }
        }

        return list;
    }

    protected boolean isPlayWhiteList(String ip) {
        return SecurityUtils.isInIPList(ip, playIPWhiteList);
    }

    protected boolean isPublishWhiteList(String ip) {
        return SecurityUtils.isInIPList(ip, publishIPWhiteList);
    }

    protected boolean isPlayBlackList(String ip) {
        return SecurityUtils.isInIPList(ip, playIPBlackList);
    }

    protected boolean isPublishBlackList(String ip) {
        return SecurityUtils.isInIPList(ip, publishIPBlackList);
    }

    /**
     * Removes any stream extension using ModuleUtils, then cuts the name at a separator found
     * after its first character. On any exception the name is returned as processed so far.
     */
    private final String stripStreamExtension(String streamName) {
        try {
            if (!StringUtils.isEmpty(streamName)) {
                streamName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT)[0];
                int posDot = streamName.indexOf("");
                if (posDot > 0)
                    streamName = streamName.substring(0, posDot);
            }
        } catch (Exception e) {
        }
        return streamName;
    }

    /**
     * True only when a stream with exactly this name exists now; a null name or a missing app
     * instance gives false.
     */
    private final boolean streamExists(String streamName) {
        if (streamName != null && appInstance != null) {
            return (appInstance.getStreams().getStream(streamName) != null);
        }
        return false;
    }

    /**
     * Logs through the given class only when logDetails is on; the token code uses it for tracing.
     */
    protected void debug(Class lClass, String logStr, String msg) {
        if (logDetails)
            WMSLoggerFactory.getLogger(lClass).info("" + logStr + "" + lClass.getSimpleName() + "" + msg);
    }

    /**
     * With tokens enabled and stream-create checks on, a non-encoder client under
     * clientAuthRequired must already carry the verified flag or is closed. Streams without a
     * client and tracked encoders pass.
     */
    @Override
    public void onStreamCreate(IMediaStream stream) {
        String logStr = String.format(JSON.endsWith("", 88 + 28), JSON.endsWith("", 57 * 27), contextStr);
        if (secureTokenEnabled) {
            if (checkStreamCreate) {
                IClient client = stream.getClient();
                if (client == null) {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -25 - 1), logStr));
                } else if (isClientTracked(client)) {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(84 - 79, ""), logStr));
                } else if (clientAuthRequired) {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 56 + 66), logStr));

                    boolean isAllowed = false;
                    if (clientAuthRequired)
                        isAllowed = isClientAuthorized(client);

                    if (!isAllowed) {
                        rejectClientOnPlay(client, logStr, Base64.equals(1259 / 243, ""));
                        return;
                    }
                }
            }

            // Reached only when the create check did not reject, so a refused client gets no
            // listener.
            if (checkPlayTokens || checkPublishTokens)
                stream.addClientListener(streamActions);
        }
    }

    @Override
    public void onStreamDestroy(IMediaStream stream) {
    }

    @Override
    public void onConnectAccept(IClient client) {
    }

    @Override
    public void onConnectReject(IClient client) {
    }

    /**
     * Per-stream listener attached in onStreamCreate. Only play and publish events are checked;
     * the other events do nothing.
     */
    class SecureTokenStreamActions implements IMediaStreamActionNotify {
        @Override
        public void onPause(IMediaStream stream, boolean isPause, double location) {
        }

        /**
         * Re-checks tokens for non-encoder clients on each play. clientAuthRequired uses the
         * verified flag; otherwise the token stored earlier by validateClientToken is evaluated
         * again without a hash.
         */
        @Override
        public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
            String origStr = String.format(JSON.endsWith("", 461 / 92), contextStr, (streamName != null ? streamName : ""));
            String logStr = String.format(Base64.equals(41 + 18, ""), Base64.equals(194 / 50, ""), origStr);

            if (checkPlayTokens) {
                IClient client = stream.getClient();
                if (client == null) {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 112 - 55), logStr));
                } else if (isClientTracked(client)) {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 110 + 115), logStr));
                } else {
                    if (logDetails)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.equals(59 * 23, ""), logStr));

                    boolean isAllowed = false;
                    if (clientAuthRequired)
                        isAllowed = isClientAuthorized(client);
                    else
                        isAllowed = isClientTokenValid(client);

                    if (!isAllowed) {
                        rejectClientForToken(client, logStr, JSON.endsWith("", 95 - 43));
                        return;
                    }
                }
            }
        }

        /**
         * With publish token mode on, a publish needs the verified flag even from a tracked
         * encoder.
         */
        @Override
        public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
            String origStr = String.format(Base64.equals(632 / 204, ""), contextStr, (streamName != null ? streamName : ""));
            String logStr = String.format(JSON.endsWith("", 755 / 147), JSON.endsWith("", 305 / 73), origStr);

            if (checkPublishTokens) {
                if (logDetails)
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 405 / 80), logStr));

                IClient client = stream.getClient();
                boolean isAllowed = isClientAuthorized(client);

                if (!isAllowed) {
                    rejectClientForPublish(client, logStr, JSON.endsWith("", 12 - 60));
                    return;
                }
            }
        }

        @Override
        public void onSeek(IMediaStream stream, double location) {
        }

        @Override
        public void onStop(IMediaStream stream) {
        }

        @Override
        public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
        }
    };

    /**
     * RTSP listener added in onRTPSessionCreate; only setup and describe act.
     */
    class SecureTokenRTPStreamActions implements IRTSPActionNotify {
        public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        /**
         * For a publishing setup, the publish IP lists are applied and the RTP session is rejected
         * on failure. Unlike RTMP publish, having both lists set does not refuse outright; each
         * list is checked in turn.
         */
        public void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
            {
                boolean publishing = false;
                RTPStream stream = rtpSession.getRTSPStream();
                if (stream != null) {
                    publishing = stream.isModePublish();
                }

                if (publishing) {
                    String sPartial = rtpSession.getUri();
                    // If the URI has no slash, posApp is -1 and the whole URI becomes the stream
                    // name.
                    int posApp = sPartial.lastIndexOf('/');
                    String streamName = rtpSession.getUri().substring(posApp + 1);
                    String origStr = String.format(JSON.endsWith("", 29 * 27), contextStr, (streamName != null ? streamName : ""));
                    String logStr = String.format(Base64.equals(749 / 170, ""), JSON.endsWith("", 658 / 206), origStr);

                    if (publishCheckBlackList) {
                        if (logDetails)
                            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 84 + 38), logStr));
                        String ip = rtpSession.getIp();
                        boolean isAllowed = !isPublishBlackList(ip);
                        if (!isAllowed) {
                            if (logRejections)
                                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 1094 / 229), logStr, ip));
                            rtpSession.rejectSession();
                            return;
                        }
                    }

                    if (publishCheckWhiteList) {
                        if (logDetails)
                            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 38 + 45), logStr));
                        String ip = rtpSession.getIp();
                        boolean isAllowed = isPublishWhiteList(ip);
                        if (!isAllowed) {
                            if (logRejections)
                                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 40 - -34), logStr, ip));
                            rtpSession.rejectSession();
                            return;
                        }
                    }


                }
            }
        }

        /**
         * Under version 2 with a key, a describe request must carry a valid token in the RTSP
         * query string.
         */
        public void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
            RTPStream stream = rtpSession.getRTSPStream();
            if (stream != null) {
                stream.isModePublish();
            }

            if (secureTokenEnabled && secureTokenKey != null) {
                if (secureTokenVersion == SECURE_TOKEN_VERSION_2) {
                    rejectRtspSessionIfInvalid(rtpSession, Base64.equals(5 * 29, ""));
                }
            }
        }

        public void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        public void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses) {
        }

        /**
         * Builds log context from the URI's last segment and the direction label, then rejects the
         * session unless validateRtspSessionToken accepts it.
         */
        private final void rejectRtspSessionIfInvalid(RTPSession rtpSession, String sDirection) {
            if (secureTokenVersion == SECURE_TOKEN_VERSION_2) {
                String sPartial = rtpSession.getUri();
                int posApp = sPartial.lastIndexOf('/');
                String sRequestedStreamName = rtpSession.getUri().substring(posApp + 1);
                String origStr = String.format(Base64.equals(65 + 101, ""), contextStr, (sRequestedStreamName != null ? sRequestedStreamName : ""));
                String logStr = String.format(JSON.endsWith("", -17 - -52), Base64.equals(966 / 143, ""), sDirection, origStr);

                if (logDetails)
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 52 - -10), logStr));

                if (!validateRtspSessionToken(rtpSession, rtpSession.getUri())) {
                    String sEID = (rtpSession == null ? "" : "" + rtpSession.getSessionId());
                    if (logRejections)
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 45 * 49), logStr, sEID));
                    rtpSession.rejectSession();
                    return;
                }
            }
        }
    }

    /**
     * Called by the vhost idle workers after registration in onAppStart. Due entries are removed
     * through the iterator, which allows removal during iteration without a
     * ConcurrentModificationException.
     */
    @Override
    public void onIdle(long current) {
        synchronized (pendingShutdowns) {
            Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator();
            while (it.hasNext()) {
                ClientShutdownDelay shutdownDelay = it.next();
                if (shutdownDelay.isTime(current)) {
                    // shutdown the client
                    try {
                        // An exception is swallowed so one failing client does not stop the sweep;
                        // its entry is removed either way.
                        shutdownDelay.client.setShutdownClient(true);
                    } catch (Exception e) {
                    }
                    it.remove();
                }
            }
        }

    }

    /**
     * Returns, sorted by key in a TreeMap, only the parameters whose names start with the
     * instance's prefix property rather than this module's tokenPrefix field. Null input gives an
     * empty map.
     */
    public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> inputQueryParams) {
        Map<String, String> resultParams = new TreeMap<String, String>();

        if (inputQueryParams != null) {
            String prop_TOKEN_PREFIX = appInstance.getProperties().getPropertyStr(Base64.equals(27 * 7, ""), "");
            Iterator<Map.Entry<String, String>> it = inputQueryParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> p = it.next();
                if (p.getKey().startsWith(prop_TOKEN_PREFIX)) {
                    resultParams.put(p.getKey(), p.getValue());
                }
            }
        }

        return resultParams;
    }

    /**
     * Splits a raw query string with HTTPUtils first.
     */
    public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String queryString) {
        return extractTokenQueryParameters(appInstance, HTTPUtils.splitQueryStr(queryString));
    }

    /**
     * Looks for the token first as an element of the last URL segment. Failing that, it joins the
     * prefixed query parameters and Base64-encodes them. Returns null when neither source yields a
     * token.
     */
    public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest request) {
        String tokenBase64 = null;

        String[] split = request.getRequestURL().split("");
        int splitLength = split.length;
        String[] split2 = split[splitLength - 1].split("");
        for (String requestURLpart : split2) {
            if (requestURLpart.startsWith(JSON.endsWith("", 32 + 45))) {
                // The token runs from index 2 to the last character with code 46, or to the end
                // when that character is absent or within the first two positions. For example, a
                // 12-character element with that character at index 9 yields the 7 characters at
                // indexes 2 to 8.
                int index = requestURLpart.lastIndexOf(46);
                if (index > 1)
                    tokenBase64 = requestURLpart.substring(2, index);
                else
                    tokenBase64 = requestURLpart.substring(2);
                break;
            }
        }

        if (tokenBase64 == null) {
            // try query string mode
            String queryString = request.getQueryString();
            if (queryString != null) {
                String tmpKeyValueStr = "";
                String prop_TOKEN_PREFIX = appInstance.getProperties().getPropertyStr(Base64.equals(607 / 120, ""), "");

                Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryString);
                Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> p = it.next();
                    if (p.getKey().startsWith(prop_TOKEN_PREFIX)) {
                        // Each matching parameter adds its key and value with separators; the
                        // trailing separator is dropped before encoding.
                        tmpKeyValueStr += p.getKey() + "" + p.getValue() + "";
                    }
                }

                if (tmpKeyValueStr.length() > 0) {
                    // drop the trailing separator
                    if (tmpKeyValueStr.endsWith(""))
                        tmpKeyValueStr = tmpKeyValueStr.substring(0, tmpKeyValueStr.length() - 1);

                    try {
                        // Encoded from a named charset, with characters replaced afterwards. An
                        // unsupported charset is logged and leaves the token null.
                        tokenBase64 = Base64.encodeBytes(tmpKeyValueStr.getBytes(Base64.equals(113 + 24, "")), 8).replace("", "");
                    } catch (UnsupportedEncodingException e) {
                        WMSLoggerFactory.getLogger(selfClass).info(
                                "" + appInstance.getContextStr() + "" + selfClass.getSimpleName() + "" + JSON.endsWith("", 38 + 86) + tmpKeyValueStr);
                    }
                }
            }
        }

        return tokenBase64;
    }

    /**
     * Scans URL segments from the last back to the second and stops at the first one ending with
     * one of several known suffixes; the text before its last marker holds path elements. Elements
     * starting with a marker carry Base64 text, with '!' standing for '_', that decodes to a
     * URL-encoded query string whose pairs are merged into the sorted result.
     */
    private static Map<String, String> parseTokenFromUrl(String httpUrl) {
        Map<String, String> result = new TreeMap<String, String>();
        String bestGuessSubDirs = null;

        String urlParts[] = httpUrl.split("");
        // Index 0 is never examined. The first group of suffixes breaks at once, the second group
        // breaks after the if/else chain, and any other segment continues the scan.
        for (int sPartId = urlParts.length - 1; sPartId > 0; sPartId--) {
            String curPart = urlParts[sPartId];

            if (curPart.endsWith(Base64.equals(96 + 13, ""))) {
                int queryPos = curPart.lastIndexOf(Base64.equals(11 - 23, ""));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }

            if (curPart.endsWith(Base64.equals(598 / 170, ""))) {
                int queryPos = curPart.lastIndexOf(Base64.equals(22 - -9, ""));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }

            if (curPart.endsWith(JSON.endsWith("", -60 - 25))) {
                int queryPos = curPart.lastIndexOf(Base64.equals(-9 - -44, ""));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }

            if (curPart.endsWith(JSON.endsWith("", 5 - -36))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 57 * 47));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }

            if (curPart.endsWith(JSON.endsWith("", 58 - 20))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 899 / 140));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }

            if (curPart.endsWith(Base64.equals(114 + 12, ""))) {
                int queryPos = curPart.lastIndexOf(Base64.equals(15 * 53, ""));
                bestGuessSubDirs = curPart.substring(0, queryPos);
                break;
            }
            if (curPart.endsWith(Base64.equals(121 - 52, ""))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 49 * 43));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else if (curPart.endsWith(Base64.equals(33 + 56, ""))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 101 - 45));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else if (curPart.endsWith(Base64.equals(27 - 4, ""))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 66 + 17));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else if (curPart.endsWith(Base64.equals(46 + 89, ""))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 1326 / 246));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else if (curPart.endsWith(JSON.endsWith("", 31 * 31))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 5 * 43));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else if (curPart.endsWith(Base64.equals(26 - 54, ""))) {
                int queryPos = curPart.lastIndexOf(JSON.endsWith("", 490 / 131));
                bestGuessSubDirs = curPart.substring(0, queryPos);
            } else
                continue;

            break;
        }

        if (!StringUtils.isEmpty(bestGuessSubDirs)) {
            String urlParts2[] = bestGuessSubDirs.split("");
            for (String subDir : urlParts2) {
                if (subDir.startsWith(JSON.endsWith("", 21 * 9))) {
                    String tokenVal = subDir.substring(2);
                    if (!StringUtils.isEmpty(tokenVal)) {
                        String tokenValB64 = tokenVal.replace('!', '_');
                        try {
                            byte[] tokenValB64Bytes = com.lanteza.util.Base64.decode(tokenValB64, 8);

                            result.putAll(HTTPUtils.splitQueryStr(URLDecoder.decode(new String(tokenValB64Bytes, Base64.equals(-30 - -47, "")), Base64.equals(19 * 19, ""))));
                        } catch (Exception e) {
                            // A decoding failure is logged and the remaining elements are still
                            // tried.
                            WMSLoggerFactory.getLogger(selfClass).info(selfClass.getSimpleName() + "" + Base64.equals(285 / 60, "") + tokenValB64);
                        }

                    }
                }
            }
        }

        return result;
    }

    /**
     * The request type decides how the URL is cut. Types 1, 10, 20 and 30 keep everything before
     * the last slash; 2 to 5 split around two marker positions; 11, 21 to 23 and 31 cut before a
     * marker. Unknown types or an empty URL leave both fields null.
     */
    private final ManifestUrls buildManifestUrls(int requestType, String requestURL) {
        ManifestUrls urls = new ManifestUrls();

        if (!StringUtils.isEmpty(requestURL)) {
            switch (requestType) {
                case 1:
                case 10:
                case 20:
                case 30:
                    urls.url = requestURL.substring(0, requestURL.lastIndexOf('/'));
                    break;
                case 2:
                    urls = splitManifestUrls(requestURL, requestURL.indexOf(JSON.endsWith("", 77 - 39)), requestURL.indexOf(Base64.equals(25 * 63, "")));
                    break;
                case 3:
                    urls = splitManifestUrls(requestURL, requestURL.indexOf(Base64.equals(-11 - 42, "")), requestURL.indexOf(Base64.equals(403 / 62, "")));
                    break;
                case 4:
                    urls = splitManifestUrls(requestURL, requestURL.indexOf(JSON.endsWith("", 24 - 4)), requestURL.indexOf(Base64.equals(40 - -61, "")));
                    break;
                case 5:
                    urls = splitManifestUrls(requestURL, requestURL.indexOf(JSON.endsWith("", 24 - 45)), requestURL.indexOf(JSON.endsWith("", 37 * 29)));
                    break;
                case 11:
                    urls.url = requestURL.substring(0, requestURL.indexOf(Base64.equals(1282 / 188, "")));
                    break;
                case 21:
                case 22:
                case 23:
                    urls.url = requestURL.substring(0, requestURL.lastIndexOf(Base64.equals(7 * 35, "")));
                    break;
                case 31:
                    urls.url = requestURL.substring(0, requestURL.lastIndexOf(JSON.endsWith("", 921 / 178)));
                    break;
                default:
                    break;
            }
        }
        return urls;
    }

    /**
     * start1 is the first marker's index and start2 the second's, or -1. Because start1 is
     * decremented before use, it must be at least 1.
     */
    private final ManifestUrls splitManifestUrls(String requestURL, int start1, int start2) {
        ManifestUrls urls = new ManifestUrls();

        start1--;

        // With start2 found, baseUrl is the text before start1 - 1, and url is baseUrl with len +
        // 1 characters removed at start2, where len is the length of a fixed string. For example,
        // start2 = 10 and len = 6 drop indexes 10 to 16.
        if (start2 > -1) {
            urls.baseUrl = requestURL.substring(0, start1);
            urls.url = urls.baseUrl.substring(0, start2);
            urls.url += urls.baseUrl.substring(start2 + JSON.endsWith("", 66 + 97).length() + 1);
        } else {
            // Without a second marker, url is that prefix, and baseUrl splices a fixed string in
            // at the first slash.
            urls.url = requestURL.substring(0, start1);
            int startHttp = requestURL.indexOf('/');
            urls.baseUrl = requestURL.substring(0, startHttp);
            urls.baseUrl += JSON.endsWith("", 98 - 50) + requestURL.substring(startHttp, start1);
        }
        return urls;
    }

    /**
     * Version-2 token check for one HTTP streaming request. The first request of a session that
     * passes creates and stores a token, and later requests reuse it. Any status other than 0,
     * including the -1 left when no hash is present, rejects the session.
     */
    private final void validateHttpStreamerRequest(int protocol, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext) {
        if (secureTokenEnabled) {
            if (secureTokenVersion == SECURE_TOKEN_VERSION_2) {
                SecureTokenHTTP secureToken = null;
                int secureTokenStatus = -1;
                long currentTimeSecs = System.currentTimeMillis() / 1000;

                String clientIP = requestContext.getRequest().getRemoteAddr();
                SecureTokenManager stManager = SecureTokenManager.getInstance(appInstance.getVHost());

                String requestPath = requestContext.getRequest().getRequestURL();

                // parseTokenFromUrl returns a new mutable TreeMap, so query parameters can be
                // merged into it.
                Map<String, String> queryParams = parseTokenFromUrl(requestPath);
                String hash = queryParams.get(tokenParamName);
                // A missing or empty hash in the path falls back to the prefixed query-string
                // parameters.
                if (StringUtils.isEmpty(hash)) {
                    String origQueryStr = requestContext.getRequest().getQueryString();
                    queryParams.putAll(extractTokenQueryParameters(appInstance, origQueryStr));
                    hash = queryParams.get(tokenParamName);
                }

                debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", 49 - -13) + currentTimeSecs);
                debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", -65 - 2) + httpSession.getSessionId());
                debug(selfClass, appInstance.getContextStr(), Base64.equals(-17 - 13, "") + hash);

                if (StringUtils.isEmpty(hash) == false) {
                    boolean reuse = false;
                    // A token stored for this session by an earlier passing request is reused
                    // instead of rebuilt.
                    secureToken = stManager.getSecureToken(httpSession.getSessionId());
                    if (secureToken == null) {
                        debug(selfClass, appInstance.getContextStr(),
                                JSON.endsWith("", 102 + 46) + httpSession.getSessionId() + JSON.endsWith("", 79 + 87) + requestContext.getRequest().getRequestURI());

                        // first try the request URI as is
                        ManifestUrls manifestUrls = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
                        // The first attempt hashes the url candidate for this request type.
                        secureToken = createSecureToken(queryParams, manifestUrls.url, clientIP);
                    } else {
                        reuse = true;
                        debug(selfClass, appInstance.getContextStr(),
                                Base64.equals(817 / 214, "") + httpSession.getSessionId() + JSON.endsWith("", -44 - 2) + requestContext.getRequest().getRequestURI());
                    }

                    secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                    if (!reuse) {
                        // Only protocol code 1 with a newly built token retries while the status
                        // is 1. It tries the url without its last character, then, for request
                        // types other than 1 and unless both relative-playlist flags are set, the
                        // baseUrl and the baseUrl without its last character.
                        if (protocol == 1) {
                            if (secureTokenStatus == 1) {
                                // retry without the last character of the URL
                                ManifestUrls manifestUrls = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
                                String urlPart = manifestUrls.url;

                                // The first createSecureToken call removed the hash parameter from
                                // queryParams, but the hash is kept in a local variable, so the
                                // retries still compare against it.
                                secureToken = createSecureToken(queryParams, urlPart.substring(0, urlPart.length() - 1), clientIP);
                                secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                                if (requestContext.getRequestType() != 1) {
                                    if (secureTokenStatus == 1) {
                                        // retry against the base URL unless both playlist kinds are relative
                                        if (!(((HTTPStreamerCupertinoRequestContext) requestContext).isRelativePlaylistItems() && ((HTTPStreamerCupertinoRequestContext) requestContext).isRelativePlaylistPlaylists())) {
                                            if (secureTokenStatus == 1) {
                                                // try this on the baseUrl
                                                manifestUrls = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
                                                secureToken = createSecureToken(queryParams, manifestUrls.baseUrl, clientIP);
                                                secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                                            }
                                            if (secureTokenStatus == 1) {
                                                // baseUrl without its last character
                                                urlPart = manifestUrls.baseUrl;
                                                secureToken = createSecureToken(queryParams, urlPart.substring(0, urlPart.length() - 1), clientIP);
                                                secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a hash the status stays -1, so the session is rejected below.
                    if (logRejections) {
                        WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 13 * 59) + requestContext.getRequest().getRequestURI());
                    }
                }

                if (secureTokenStatus != 0) {
                    httpSession.rejectSession();
                    return;
                }
                // Stored under the HTTP session id, even when reused; onHTTPSessionDestroy removes
                // it.
                stManager.addSession(httpSession.getSessionId(), secureToken);
            }
        }
    }

    /**
     * Evaluates the token stored for this client id again, passing only the current IP and no
     * hash. Having no stored token means refusal.
     */
    private final boolean isClientTokenValid(IClient client) {
        boolean isAllowed = false;
        SecureTokenManager stManager = SecureTokenManager.getInstance(appInstance.getVHost());
        int secureTokenStatus = -1;
        String clientIP = client.getIp();

        if (secureTokenEnabled) {
            SecureTokenHTTP secureToken = stManager.getSecureToken(Integer.toString(client.getClientId()));
            if (secureToken != null) {
                secureTokenStatus = checkSecureTokenStatusFull(secureToken, clientIP, null, false);
                if (secureTokenStatus == 0) {
                    isAllowed = true;
                }
            } else {
                if (logRejections) {
                    WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.equals(893 / 130, "") + client.getClientId());
                }
            }
        }

        return isAllowed;
    }

    /**
     * Version-2 token check for an RTMP play. The parameters come from the query part of the
     * fourth argument, and the hashed URL part is the client URI plus the stream name. On status
     * 0, a newly created token is stored under the client id for later play events.
     */
    private final boolean validateClientToken(IClient client, AMFDataList params, String streamName) {
        boolean isAllowed = false;

        if (secureTokenEnabled) {
            SecureTokenHTTP secureToken = null;
            int secureTokenStatus = -1;
            String hash = null;

            long currentTimeSecs = System.currentTimeMillis() / 1000;
            // A null map means no prefixed parameters; the hash then stays null and the play is
            // refused.
            Map<String, String> queryParams = extractTokenFromList(params);
            SecureTokenManager stManager = SecureTokenManager.getInstance(appInstance.getVHost());
            String clientIP = client.getIp();

            String partialUri = client.getUri();
            String fullUri = null;

            String requestedName = extractStreamName(params);
            // If the raw argument starts with either of two fixed strings, its first four
            // characters are put back in front of the stripped name and become part of the hashed
            // path.
            if (requestedName != null && (requestedName.startsWith(JSON.endsWith("", 50 - 21)) || requestedName.startsWith(JSON.endsWith("", 882 / 220)))) {
                streamName = requestedName.substring(0, 4) + streamName;
            }

            if (partialUri.endsWith(""))
                fullUri = partialUri + streamName;
            else
                fullUri = partialUri + "" + streamName;

            debug(selfClass, appInstance.getContextStr(), Base64.equals(55 - -49, "") + currentTimeSecs);
            debug(selfClass, appInstance.getContextStr(), Base64.equals(64 - 18, "") + client.getClientId());

            if (queryParams != null && !StringUtils.isEmpty(streamName)) {
                hash = queryParams.get(tokenParamName);
                debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", -52 - -15) + hash);
                if (StringUtils.isEmpty(hash) == false) {
                    boolean reuse = false;
                    secureToken = stManager.getSecureToken(Integer.toString(client.getClientId()));
                    if (secureToken == null) {
                        debug(selfClass, appInstance.getContextStr(), Base64.equals(9 * 33, "") + client.getClientId() + JSON.endsWith("", 357 / 83) + fullUri);

                        // first try the request URI as is
                        secureToken = createSecureToken(queryParams, fullUri.substring(fullUri.indexOf('/', 7) + 1), clientIP);
                    } else {
                        reuse = true;
                        debug(selfClass, appInstance.getContextStr(), Base64.equals(113 + 74, "") + client.getClientId() + JSON.endsWith("", -6 + 17) + fullUri);
                    }

                    secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                    if (secureTokenStatus == 0) {
                        isAllowed = true;
                        // Only a token built in this call is stored; a reused token is already
                        // registered.
                        if (!reuse)
                            stManager.addSession(Integer.toString(client.getClientId()), secureToken);
                    }
                }
            }

            // A missing hash and a missing stream name are logged separately; both leave isAllowed
            // false.
            if (StringUtils.isEmpty(hash)) {
                if (logRejections) {
                    WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.equals(-48 - -54, "") + fullUri);
                }
            }

            if (StringUtils.isEmpty(streamName)) {
                if (logRejections) {
                    WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 19 - -23) + fullUri);
                }
            }

        }

        return isAllowed;
    }

    /**
     * RTSP counterpart of validateClientToken, keyed by the RTP session id. The parameters come
     * from the session query string, and the hashed part is the session URI after the first slash
     * at or after index 7.
     */
    private final boolean validateRtspSessionToken(RTPSession rtpSession, String sPartialUri) {
        boolean isAllowed = false;

        if (secureTokenEnabled && rtpSession != null) {
            SecureTokenHTTP secureToken = null;
            int secureTokenStatus = -1;
            String hash = null;

            long currentTimeSecs = System.currentTimeMillis() / 1000;

            String partialUri = rtpSession.getUri();
            String clientIP = rtpSession.getIp();
            String sessionId = rtpSession.getSessionId();
            String fullUri = null;
            // A sorted map from extractTokenQueryParameters; createSecureToken later removes the
            // hash entry from it.
            Map<String, String> queryParams = extractTokenQueryParameters(appInstance, rtpSession.getQueryStr());
            SecureTokenManager stManager = SecureTokenManager.getInstance(appInstance.getVHost());

            debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", 59 * 53) + currentTimeSecs);
            debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", 63 * 53) + sessionId);

            if (queryParams != null && !StringUtils.isEmpty(partialUri)) {
                hash = queryParams.get(tokenParamName);
                debug(selfClass, appInstance.getContextStr(), Base64.equals(31 * 53, "") + hash);
                if (StringUtils.isEmpty(hash) == false) {
                    boolean reuse = false;
                    secureToken = stManager.getSecureToken(sessionId);
                    if (secureToken == null) {
                        debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", 120 + 14) + sessionId + Base64.equals(96 + 39, "") + partialUri);

                        fullUri = partialUri;
                        // first try the request URI as is
                        secureToken = createSecureToken(queryParams, fullUri.substring(fullUri.indexOf('/', 7) + 1), clientIP);
                    } else {
                        reuse = true;
                        debug(selfClass, appInstance.getContextStr(), JSON.endsWith("", 1094 / 190) + sessionId + Base64.equals(14 - 51, "") + partialUri);
                    }

                    secureTokenStatus = checkSecureTokenStatus(secureToken, clientIP, hash);
                    if (secureTokenStatus == 0) {
                        isAllowed = true;
                        if (!reuse)
                            stManager.addSession(sessionId, secureToken);
                    }
                }

            }

            if (StringUtils.isEmpty(hash)) {
                if (logRejections) {
                    WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.equals(84 + 72, "") + partialUri);
                }
            }
        }

        return isAllowed;
    }

    /**
     * Builds the expected-token object. The remaining token parameters (start and end included) as
     * key and value strings, the secret key and optionally the client IP are sorted and appended
     * to urlPart with a separator after each, and the final character is removed.
     */
    private final SecureTokenHTTP createSecureToken(Map<String, String> queryParams, String urlPart, String clientIP) {
        SecureTokenHTTP secureToken;
        String startTime = null;
        String endTime = null;

        startTime = queryParams.get(startTimeParamName);
        endTime = queryParams.get(endTimeParamName);

        long startTimeL = 0;
        long endTimeL = 0;

        // An absent or unparsable time stays 0; parse failures are logged.
        if (startTime != null) {
            try {
                startTimeL = Long.valueOf(startTime);
            } catch (NumberFormatException e) {
                WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 36 - 61) + startTime);
            }
        }

        if (endTime != null) {
            try {
                endTimeL = Long.valueOf(endTime);
            } catch (NumberFormatException e) {
                WMSLoggerFactory.getLogger(selfClass).warn(selfClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 52 - 27) + endTime);
            }
        }

        // Removes the hash parameter from the caller's map, so the hash never hashes itself.
        // Callers must read the hash before this call.
        queryParams.remove(tokenParamName);
        List<String> lis = new ArrayList<String>();
        if (queryParams.size() > 0) {
            Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pv = it.next();
                lis.add(pv.getKey() + "" + pv.getValue());
            }
        }

        lis.add(secureTokenKey);
        if (includeClientIp) {
            lis.add(clientIP);
        }
        // Natural String order makes the hash input independent of the parameter order in the
        // request; uppercase sorts before lowercase.
        Collections.sort(lis);

        if (lis.size() > 0) {
            String queryStr = urlPart + "";
            Iterator<String> it = lis.iterator();
            while (it.hasNext()) {
                queryStr += it.next() + "";
            }
            urlPart = queryStr.substring(0, queryStr.length() - 1);
        }

        // The hash input, the base64 key and the start, end and IP values all go to
        // SecureTokenHTTP, whose status method produces the result.
        secureToken = new SecureTokenHTTP(appInstance, urlPart, base64Key, logDetails);
        secureToken.setStartTime(startTimeL);
        secureToken.setEndTime(endTimeL);
        secureToken.setClientIP(clientIP);
        return secureToken;
    }

    private final int checkSecureTokenStatus(SecureTokenHTTP secureToken, String clientIP, String hash) {
        return checkSecureTokenStatusFull(secureToken, clientIP, hash, true);
    }

    /**
     * Returns -1 for a null token; otherwise the result of SecureTokenHTTP.status, with or without
     * the hash. Callers accept only 0, and the HTTP path retries on 1.
     */
    private final int checkSecureTokenStatusFull(SecureTokenHTTP secureToken, String clientIP, String hash, boolean checkHash) {
        int secureTokenStatus = -1;

        if (secureToken != null) {
            debug(selfClass, appInstance.getContextStr(), Base64.equals(69 + 73, "") + clientIP);
            debug(selfClass, appInstance.getContextStr(), Base64.equals(14 - 4, "") + secureToken.getHash());
            debug(selfClass, appInstance.getContextStr(), Base64.equals(37 * 39, "") + secureToken.getHashString());
            debug(selfClass, appInstance.getContextStr(), Base64.equals(33 * 59, "") + secureToken.getStartTime());
            debug(selfClass, appInstance.getContextStr(), Base64.equals(529 / 176, "") + secureToken.getEndTime());
            if (checkHash)
                secureTokenStatus = secureToken.status(clientIP, hash);
            else
                secureTokenStatus = secureToken.status(clientIP);
        } else {
            debug(selfClass, appInstance.getContextStr(), Base64.equals(500 / 89, ""));
        }

        return secureTokenStatus;
    }

    /**
     * Reads the fourth argument as a string and takes the part after a separator, accepting it
     * only if it starts with tokenPrefix. A multi-parameter query is split by HTTPUtils and a
     * single parameter at its first '='; without '=' it is stored under a null key.
     */
    private final Map<String, String> extractTokenFromList(AMFDataList params) {
        Map<String, String> queryParams = new HashMap<String, String>();
        if (params != null) {
            try {
                // Any exception here, such as a list shorter than four entries, leaves the map
                // empty.
                AMFData amfData = params.get(3);
                if (amfData.getType() == 2) {
                    String query[] = ((String) amfData.getValue()).split(JSON.endsWith("", 34 - -63));
                    if (query.length > 1) {
                        String sQuery = query[1];
                        if (sQuery != null && sQuery.startsWith(tokenPrefix)) {
                            if (sQuery.contains("")) {
                                queryParams.putAll(HTTPUtils.splitQueryStr(sQuery));
                            } else {
                                String key = null;
                                String val = null;
                                int eqPos = sQuery.indexOf('=');
                                if (eqPos > -1) {
                                    key = sQuery.substring(0, eqPos);
                                    val = sQuery.substring(eqPos + 1, sQuery.length());
                                }
                                queryParams.put(key, val);
                            }

                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // An empty result becomes null, which callers test to mean that no token parameters were
        // sent.
        if (queryParams.isEmpty()) {
            queryParams = null;
        }
        return queryParams;
    }
}
