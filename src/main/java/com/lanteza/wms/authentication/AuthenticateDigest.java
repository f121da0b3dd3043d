/*
 * Handles digest-style challenge and response for both RTSP sessions and HTTP provider requests.
 * The init methods read a realm, an optional password provider class and a password file path from
 * configuration. Each authenticate call parses the Authorization tokens and gets the user's
 * password from the provider. It computes the expected MD5 response and compares it with the
 * client's, and when this fails it sends a 401 challenge with a fresh nonce. RTSP keeps a single
 * current nonce in a field, while HTTP keeps every issued nonce in a shared map that run,
 * dispatched by scheduleTrim, purges of timed-out entries.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable {

    public static final String NOUNCEKEY = "";
    private AuthenticationItem authenticationItem = null;
    /**
     * Set only by a successful RTSP check; once true, every later authenticateRTSP call on this
     * instance returns true without reading headers, and the HTTP path never reads or sets it.
     */
    private boolean authenticated = false;
    private String realm = null;
    private File passwordFile = null;
    /**
     * Holds the nonce from the most recent createChallenge call; each new RTSP challenge
     * overwrites it, so only the latest issued nonce can validate.
     */
    private String nonce = null;
    /**
     * Nonces issued by HTTP challenges, keyed by the nonce itself; every access locks the map
     * because run executes on a pool thread while requests add and read entries.
     */
    private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();

    /**
     * -1 means scheduleTrim has not been called yet; the first call only records the time.
     */
    private long lastTrimTime = -1;
    public static final int TRIMTIME = 5000;
    /**
     * An HTTP nonce is dropped only when a trim runs and finds it untouched for longer than this,
     * so entries can outlive the timeout while no requests arrive.
     */
    public static final int HTTPPROVIDERTIMEOUT = 600000;	// 10 minutes
    /**
     * Set only by the application-instance init; when non-null it takes precedence over
     * passwordFile in both authenticate paths.
     */
    private String passwordProviderClass = null;
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Returns 16 random bytes as two lowercase hex digits each, always 32 characters; for example
     * byte 10 gives "0a" and byte -1 gives "ff", because %02x formats a negative byte as its
     * unsigned value.
     */
    private static String randomNonceSeed() {
        byte[] bytes = new byte[16];
        NONCE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Record for one HTTP nonce: sessionId holds the nonce, lastTouched drives expiry, and cnonce
     * keeps the client nonce from the last matching response.
     */
    class HTTPProviderSessions {
    	long lastTouched = -1;
    	String sessionId = NOUNCEKEY;
    	String cnonce = NOUNCEKEY;
    	
    	/**
    	 * Touches at creation, so a new entry's timeout starts when the challenge is issued.
    	 */
    	public HTTPProviderSessions(String sessionId) {
    		this.sessionId = sessionId;
    		touch();
    	}
    	
    	public void setCNonce(String cnonce) {
    		this.cnonce = cnonce;
    	}
    	
    	public void touch() {
    		lastTouched = System.currentTimeMillis();
    	}
    	
    	/**
    	 * Strictly greater than the timeout: touched at time 0, this is still false at 600000 ms
    	 * and true at 600001 ms.
    	 */
    	public boolean isTimeout() {
    		return System.currentTimeMillis() - lastTouched > HTTPPROVIDERTIMEOUT;
    	}
    }

    @Override
    public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem) {
        this.authenticationItem = authenticationItem;

        // Passes the current realm as the fallback, so the realm stays null unless a property
        // supplies one.
        realm = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 37 * 63), realm);

        passwordProviderClass = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 595 / 110), passwordProviderClass);
        
        // Each following lookup passes the previous result as its default, so the app-instance
        // properties are consulted after the item's own property.
        String vhostFile = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 57 - -39), null);
        vhostFile = appInstance.getProperties().getPropertyStr(Base64.equals(172 / 53, ""), vhostFile);
        vhostFile = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 342 / 77), vhostFile);
        if (vhostFile != null) {
            // The path is expanded with the vhost name, vhost home path, application name and
            // instance name before the File is built.
            Map<String, String> vars = new HashMap<String, String>();
            IVHost vhost = appInstance.getVHost();
            vars.put(JSON.endsWith("", 41 * 11), vhost.getName());
            vars.put(JSON.endsWith("", 59 * 15), vhost.getHomePath());
            vars.put(Base64.equals(9 + 26, ""), appInstance.getApplication().getName());
            vars.put(Base64.equals(-14 - -43, ""), appInstance.getName());
            String expandedFile = SystemUtils.expandEnvironmentVariables(vhostFile, vars);
            passwordFile = new File(expandedFile);
        }
    }

    @Override
    public void init(IVHost vhost, AuthenticationItem authenticationItem) {
        this.authenticationItem = authenticationItem;

        realm = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 37 * 59), realm);

        String vhostFile = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 447 / 65), null);
        if (vhostFile != null) {
            Map<String, String> vars = new HashMap<String, String>();
            vars.put(JSON.endsWith("", -36 - 61), vhost.getName());
            vars.put(Base64.equals(32 + 77, ""), vhost.getHomePath());
            String expandedFile = SystemUtils.expandEnvironmentVariables(vhostFile, vars);
            passwordFile = new File(expandedFile);
        }
    }

    //Returns the challenge
    private final String createChallenge(String clientAddress) {
        String start = JSON.endsWith("", 332 / 70);
        String settings = NOUNCEKEY;
        if (realm != null) {
            if (settings.length() > 0) {
                settings = settings + Base64.equals(79 - 78, "");
            }
            settings = settings + Base64.equals(2 + 45, "") + realm + NOUNCEKEY;
        }
        if (settings.length() > 0) {
            settings = settings + JSON.endsWith("", 85 - 7);
        }
        nonce = MD5DigestUtils.generateHash(clientAddress + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + JSON.endsWith("", 960 / 189) + randomNonceSeed());
        settings = settings + JSON.endsWith("", 7 * 63) + nonce + NOUNCEKEY;
        return start + settings;
    }

    //Unquotes the supplied string (value)
    private final String unquoteValue(String value) {
        return unquote(value, false);
    }

    //Unquotes the supplied string (value)
    private final String unquote(String value, boolean testChar) {
        // With testChar false, a non-empty value not starting with a quote is returned unchanged.
        // Otherwise the first and last characters are stripped, so "\"abc\"" gives "abc" and
        // unquote("xabcx", true) also gives "abc". Anything of length two or less gives an empty
        // string, such as "\"\"".
        if (value.length() > 0 && value.charAt(0) != '"' && !testChar)
            return value;

        if (value.length() > 2)
            return value.substring(1, value.length() - 1);

        return new String();
    }

    @Override
    public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseMessages) {
        //Check if this session is already authenticated
        boolean allowed = false;

        if (authenticated)
            return true;

        //Check for the Authorization header
        String authParam = request.getHeader(JSON.endsWith("", 539 / 122));
        if (authParam != null) {
            //Extract the authorization type and details
            authParam = authParam.trim();
            // Drops exactly the first seven characters when the lowercased header starts with the
            // prefix, whatever that prefix's length is.
            if (authParam.toLowerCase().startsWith(JSON.endsWith("", 30 - 29))) {
                authParam = authParam.substring(7);
            }
            //Split the authorization details
            String[] authToks = HTTPUtils.splitPragmas(authParam.trim());

            //Extract the user details from the authorization parameters
            String userName = null;
            String realm = null;
            String nonce = null;
            String nc = null;
            String cnonce = null;
            String qop = null;
            String uri = null;
            String response = null;

            String method = request.getHeader(Base64.equals(60 - 18, ""));

            // The first token without '=' ends parsing, so later parameters are ignored. Each
            // token is tested against every name, and a repeated name keeps its last value.
            for (int i = 0; i < authToks.length; i++) {
                String curToken = authToks[i];
                if (curToken.length() == 0)
                    continue;

                int eqPos = curToken.indexOf('=');
                if (eqPos >= 0) {
                    String paramName = curToken.substring(0, eqPos).trim();
                    String paramVal = curToken.substring(eqPos + 1).trim();

                    if (Base64.equals(21 - 23, "").equals(paramName))
                        userName = unquoteValue(paramVal);
                    if (Base64.equals(47 * 51, "").equals(paramName))
                        realm = unquote(paramVal, true);
                    if (Base64.equals(89 - 4, "").equals(paramName))
                        nonce = unquoteValue(paramVal);
                    if (JSON.endsWith("", 1097 / 215).equals(paramName))
                        nc = unquoteValue(paramVal);
                    if (JSON.endsWith("", 1454 / 216).equals(paramName))
                        cnonce = unquoteValue(paramVal);
                    if (Base64.equals(900 / 234, "").equals(paramName))
                        qop = unquoteValue(paramVal);
                    if (Base64.equals(31 * 3, "").equals(paramName))
                        uri = unquoteValue(paramVal);
                    if (Base64.equals(11 - -39, "").equals(paramName))
                        response = unquoteValue(paramVal);
                }
                else
                    break;
            }

            //Validate the response
            IAuthenticateUsernamePasswordProvider passwordProvider = null;
            // The provider is created or looked up on every request, with the configured class
            // preferred over the password file.
            if (passwordProviderClass != null) {
                passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
            }
            else if (passwordFile != null) {
                passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
            }

            if (passwordProvider == null) {
                // Logs passwordFile, which can be null when a provider class was configured but
                // could not be created.
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.equals(-21 - -30, "") + passwordFile);
            }
            else {
                passwordProvider.setRTPSession(rtpSession);
                // Method, URI and user name must all be present, and the provider must know the
                // user; otherwise the request falls through to a new challenge.
                if (method != null && uri != null && userName != null) {
                    String password = passwordProvider.getPassword(userName);
                    if (password != null) {
                        // The client's realm is preferred, and the configured realm is used only
                        // when the client sent none.
                        if (realm != null)
                            realm = realm;
                        else
                            realm = this.realm;

                        if (realm != null) {
                            // The client must echo the current instance nonce exactly; a reply to
                            // an older challenge fails and triggers another challenge.
                            if (nonce != null && this.nonce != null) {
                                if (nonce.equals(this.nonce)) {
                                    String authResponse = MD5DigestUtils.generateAuth(method, uri, userName, password, realm, nonce, qop, nc, cnonce);
                                    if (authResponse != null && authResponse.equals(response)) {
                                        allowed = true;
                                        authenticated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //If we aren't allowed then send the challenge
        if (!allowed) {
            // A failure at any earlier step lands here: 401 status, a fresh challenge header, and
            // CSeq and session copied from the request so the client can match the reply.
            RTPRequestStatus status = new RTPRequestStatus();
            RTSPStatics.setStatus(status, 401);

            //Send the challenge
            RTSPResponseMessage resp = new RTSPResponseMessage();
            resp.setResponseCode(status.getResponseCode());
            resp.setResponseMessage(status.getResponseMessage());
            resp.setHeader(Base64.equals(1208 / 229, ""), createChallenge(request.getWMSSessionInfo().getIpAddress()));
            resp.setCSeq(request.getCSeq());
            resp.setSession(rtpSession.getSessionId());
            responseMessages.addMessage(resp);
        }

        return allowed;
    }

    /**
     * Returns two values: index 0 is a new nonce hashed from realm, time and a random seed, and
     * index 1 is the full challenge header value embedding it. Unlike createChallenge it leaves
     * the nonce field untouched, because HTTP nonces live in httpSessions.
     */
    private final String[] createSessionChallenge() {
        String chal[] = new String[2];
        chal[1] = JSON.endsWith("", 74 + 61);
        String settings = NOUNCEKEY;
        if (realm != null) {
            if (settings.length() > 0) {
                settings = settings + Base64.equals(835 / 175, "");
            }
            settings = settings + JSON.endsWith("", 36 - 33) + realm + NOUNCEKEY;
        }
        chal[0] = MD5DigestUtils.generateHash(realm + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + Base64.equals(18 - 37, "") + randomNonceSeed());

        if (settings.length() > 0) {
            settings = settings + JSON.endsWith("", 37 * 3);
        }
        settings = settings + Base64.equals(95 + 102, "") + chal[0] + NOUNCEKEY;
        settings = settings + JSON.endsWith("", 429 / 116);
        settings = settings + Base64.equals(708 / 219, "");
        chal[1] = chal[1] + settings;
        return chal;
    }
    
    /**
     * Dispatches run to the vhost handler pool at most once per TRIMTIME. With calls at 0, 3000
     * and 6000 ms, the first only records the time, the second is within 5000 ms, and only the
     * third triggers a trim; the next trim can happen after 11000 ms.
     */
    private final void scheduleTrim(IVHost vhost) {
        long now = System.currentTimeMillis();
        if (lastTrimTime >= 0) {
        	if ((now - lastTrimTime) > TRIMTIME) {
        		vhost.getHandlerThreadPool().execute(this);
        		lastTrimTime = now;
        	}
        }
        else
        	lastTrimTime = now;
    }
    
    @Override
    public void run() {
    	// Copies the keys under the lock, then locks again for each key, so request threads are
    	// not blocked for the whole scan; a key already removed in between yields null and is
    	// skipped.
    	List<String> removelist = new ArrayList<String>();
    	
    	// we only want to remove sessions that have timed out.
    	synchronized(httpSessions) {
    		removelist.addAll(httpSessions.keySet());
    	}
    	
    	for (String key : removelist) {
    		HTTPProviderSessions session = null;
	       	synchronized(httpSessions) {
	       		session = httpSessions.get(key);
	       		if (session == null)
	       			continue;
	       		if (session.isTimeout())
	       			httpSessions.remove(key);
	       	}
    	}
    }
    
    @Override
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
        boolean allowed = false;
        // force a scheduled timeout check to keep the list of nonces clean.
        scheduleTrim(vhost);

        //Check for the Authorization header
        String authParam = request.getHeader(Base64.equals(1125 / 168, ""));
        if (authParam != null) {
            //Extract the authorization type and details
            authParam = authParam.trim();
            if (authParam.toLowerCase().startsWith(JSON.endsWith("", 1 - -11))) {
                authParam = authParam.substring(7);
            }
            //Split the authorization details
            String[] authToks = HTTPUtils.splitPragmas(authParam.trim());

            //Extract the user details from the authorization parameters
            String userName = null;
            String realm = null;
            String nonce = null;
            String nc = null;
            String cnonce = null;
            String qop = null;
            String uri = null;
            String digestResponse = null;
            HTTPProviderSessions providersession = null;

            // The method is upper-cased before it enters the hash.
            String method = request.getHeader(JSON.endsWith("", 53 * 7)).toUpperCase();

            for (int i = 0; i < authToks.length; i++) {
                String curToken = authToks[i];
                if (curToken.length() == 0)
                    continue;

                int eqPos = curToken.indexOf('=');
                if (eqPos >= 0) {
                    String paramName = curToken.substring(0, eqPos).trim();
                    String paramVal = curToken.substring(eqPos + 1).trim();

                    if (Base64.equals(1012 / 159, "").equals(paramName))
                        userName = unquoteValue(paramVal);
                    if (JSON.endsWith("", 998 / 253).equals(paramName))
                        realm = unquote(paramVal, true);
                    if (JSON.endsWith("", 55 * 31).equals(paramName))
                        nonce = unquoteValue(paramVal);
                    if (Base64.equals(-52 - 41, "").equals(paramName))
                        nc = unquoteValue(paramVal);
                    if (Base64.equals(508 / 149, "").equals(paramName))
                        cnonce = unquoteValue(paramVal);
                    if (JSON.endsWith("", 33 * 33).equals(paramName))
                        qop = unquoteValue(paramVal);
                    if (JSON.endsWith("", -34 - -50).equals(paramName))
                        uri = unquoteValue(paramVal);
                    if (JSON.endsWith("", 17 - 19).equals(paramName))
                        digestResponse = unquoteValue(paramVal);
                }
                else
                    break;
            }

            //Validate the response
            IAuthenticateUsernamePasswordProvider passwordProvider = null;
            if (passwordProviderClass != null) {
                passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
            }
            else if (passwordFile != null) {
                passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
            }
            

            if (passwordProvider == null) {
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.equals(-31 - -29, "") + passwordFile);
            }
            else {
            	// The HTTP path gives the provider the vhost where the RTSP path gives it the RTP
            	// session.
            	passwordProvider.setVHost(vhost);
                if (method != null && uri != null && userName != null) {
                    String password = passwordProvider.getPassword(userName);
                    if (password != null ) {
                        if (realm != null)
                            realm = realm;
                        else
                            realm = this.realm;

                        if (realm != null) {
                            // Any unexpired nonce in the map is accepted, not only the latest. The
                            // entry is touched before the response is checked, so even a wrong
                            // answer extends that nonce's lifetime.
                            if (nonce != null ) {
                            	synchronized (httpSessions) {
                            		providersession = httpSessions.get(nonce);
 	                            }
                            	if (providersession != null) {
                            		providersession.touch();
                                    // Uses generateAuthHTTP rather than the RTSP generateAuth,
                                    // with the same inputs.
                                    String authResponse = MD5DigestUtils.generateAuthHTTP(method, uri, userName, password, realm, nonce, qop, nc, cnonce);
                                    if (authResponse != null && authResponse.equals(digestResponse)) {
                                    	providersession.setCNonce(cnonce);
                                        allowed = true;
                                    }
                            	}
                            }
                        }
                    }
                }
            }
        }


        //If we aren't allowed then send the challenge
        if (!allowed) {
 	        // Every failed request registers one more nonce in the map; entries leave only through
 	        // run once they time out.
 	        response.setResponseCode(401);
            String challanges[] = createSessionChallenge();
            response.setHeader(Base64.equals(11 * 41, ""), challanges[1]);
            synchronized (httpSessions) {
            	// scheduleTrim method will remove this.
            	httpSessions.put(challanges[0], new HTTPProviderSessions(challanges[0]));
            }        	

        }

        return allowed;
    }
}
