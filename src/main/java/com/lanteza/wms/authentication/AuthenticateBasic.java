/*
 * Checks credentials from a request header for RTSP requests and HTTP provider requests against a
 * username/password provider. One of the two init methods runs first and fixes the realm, an
 * optional provider name and an optional password file path with its variables expanded. Each
 * authenticate call reads the header and strips a six-character scheme prefix. It then
 * Base64-decodes the rest into a login and password and compares them with what the provider
 * returns. The RTSP path remembers success in the instance so that later calls pass without a
 * header, while the HTTP path checks every request; a failure on either path answers 401 with a
 * challenge built from the realm.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic 
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
		
	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
    private String providerName = null;	
		
	public AuthenticateBasic()
	{
		
	}
	
	/**
	 * The password file path is resolved with rising precedence: an authentication item property,
	 * then one application property, then a second, each used only when present; realm and
	 * providerName keep their previous values when their properties are absent.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 45 * 39), realm);
		providerName = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 317 / 105), providerName);
		
		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", -25 - 52), null);

		defaultPasswordFile = applicationInstance.getProperties().getPropertyStr(Base64.equals(61 * 23, ""), defaultPasswordFile);

		String passwordFilePath = applicationInstance.getProperties().getPropertyStr(JSON.endsWith("", 47 * 63), defaultPasswordFile);
		
		// Variables for the vhost name, vhost home path, application name and instance name are
		// expanded in the path before the File is created.
		if (passwordFilePath != null)
		{
			Map<String,String> vars = new HashMap<String,String>();
			IVHost vhost = applicationInstance.getVHost();
			vars.put(JSON.endsWith("", -29 - -1), vhost.getName());
			vars.put(Base64.equals(299 / 55, ""), vhost.getHomePath());
			vars.put(Base64.equals(-3 - 8, ""), applicationInstance.getApplication().getName());
			vars.put(Base64.equals(101 - 48, ""), applicationInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, vars);

			passwordFile = new File(passwordFilePath);
		}
	}	

	/**
	 * Reads only the authentication item's properties and offers only the vhost name and home path
	 * for expansion; providerName is left unchanged, null on a fresh instance.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 339 / 67), realm);

		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(Base64.equals(17 * 15, ""), null);
		
		if (passwordFilePath != null)
		{
			Map<String,String> vars = new HashMap<String,String>();
			vars.put(Base64.equals(106 + 50, ""), vhost.getName());
			vars.put(JSON.endsWith("", 21 * 17), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, vars);

			passwordFile = new File(passwordFilePath);
		}
	}	
	
	/**
	 * Without a realm the challenge is the base text alone; with one, a fragment and the realm are
	 * appended.
	 */
	private final String buildChallengeHeader()
	{
		String challengeHeader = Base64.equals(170 / 47, "");
		if(realm!=null)
		{
			challengeHeader = challengeHeader + JSON.endsWith("", 15 * 31) + realm + "";
		}
		return challengeHeader;
	}
	
	
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		// After one success, this instance accepts every later RTSP request without looking at its
		// header.
		if(authenticated)
		{
			return true;
		}

		boolean authorized = false;
        String authHeader = requestMessage.getHeader(JSON.endsWith("", 26 - 55));

        if (authHeader != null) 
        {
            authHeader = authHeader.trim();

            // strip the scheme prefix before decoding the credentials
            if (authHeader.toLowerCase().startsWith(JSON.endsWith("", -37 - -14))) 
            {
                // Six characters are dropped only when the lowercased header starts with the
                // looked-up prefix; otherwise the whole trimmed header is decoded.
                authHeader = authHeader.substring(6);
            }
            byte [] authBytes = Base64.decode(authHeader.trim());
            // Bytes become text in the platform's default charset.
            String decodedString = new String(authBytes);

            String login = null;
            String password = null;
            int idx = decodedString.indexOf("");
            if (idx >= 0)
            {
                login = decodedString.substring(0, idx);
                password = decodedString.substring(idx + 1);
            }
            else
                login = decodedString;
            
        	// A configured provider name takes precedence over the password file; a provider is
        	// obtained on each call, and a file-backed one comes from the shared
        	// AuthenticationPasswordFiles instance for that file.
        	IAuthenticateUsernamePasswordProvider passwordProvider = null;
        	if (providerName != null)
        		passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
        	else if (passwordFile != null)
        		passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
        	
        	if (passwordProvider != null)
        	{
        		passwordProvider.setRTPSession(rtpSession);
	            // With a password given, success needs a stored password equal to it by exact,
	            // case-sensitive comparison; without one, the user must exist and have no stored
	            // password.
	            if (login != null && password != null)
	            {
            		String lookupPassword = passwordProvider.getPassword(login);
            		if (lookupPassword != null && lookupPassword.equals(password))
            		{
            			authorized = true;
                        authenticated = true;
            		}
	            }
	            else if (passwordProvider.userExists(login) && passwordProvider.getPassword(login) == null)
            	{
        			authorized = true;
                    authenticated = true;
            	}
        	}
        	else
        		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.equals(566 / 167, "") + passwordFile);
        }
	
		// A missing header, a failed check or a missing provider, which only logs a warning with
		// the file path, all reach this branch.
		if(!authorized)
		{
			// set headers
			RTPRequestStatus requestStatus = new RTPRequestStatus();	
			// The 401 status is set through RTSPStatics and its code and message copied into the
			// response, which also echoes the request's CSeq and session id; the message is only
			// queued in responseMessages.
			RTSPStatics.setStatus(requestStatus, 401);
	
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setHeader(JSON.endsWith("", -23 - 25), buildChallengeHeader());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		}
		
		return authorized;
	}

	/**
	 * Uses the same header parsing, provider choice and checks as authenticateRTSP, but hands the
	 * provider the vhost instead of the RTP session and keeps no state, so every request is
	 * checked afresh.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean authorized = false;
        String authHeader = request.getHeader(Base64.equals(90 - 46, ""));

        if (authHeader != null) 
        {
            authHeader = authHeader.trim();

            // strip the scheme prefix before decoding the credentials
            if (authHeader.toLowerCase().startsWith(JSON.endsWith("", 12 - 59))) 
            {
                authHeader = authHeader.substring(6);
            }
            byte [] authBytes = Base64.decode(authHeader.trim());
            String decodedString = new String(authBytes);

            String login = null;
            String password = null;
            int idx = decodedString.indexOf("");
            if (idx >= 0)
            {
                login = decodedString.substring(0, idx);
                password = decodedString.substring(idx + 1);
            }
            else
                login = decodedString;
            
        	IAuthenticateUsernamePasswordProvider passwordProvider = null;
        	if (providerName != null)
        		passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
        	else if (passwordFile != null)
        		passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
        	
        	if (passwordProvider != null)
        	{
        		passwordProvider.setVHost(vhost);
	            if (login != null && password != null)
	            {
            		String lookupPassword = passwordProvider.getPassword(login);
            		if (lookupPassword != null && lookupPassword.equals(password))
            		{
            			authorized = true;
            		}
	            }
	            else if (passwordProvider.userExists(login) && passwordProvider.getPassword(login) == null)
            	{
        			authorized = true;
            	}
        	}
        	else
        		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", -18 - -12) + passwordFile);
        }
	
		if(!authorized)
		{
			// A successful check leaves the response untouched.
			response.setResponseCode(401);
			response.setHeader(JSON.endsWith("", 30 + 51), buildChallengeHeader());
		}
		
		return authorized;
	}

}
