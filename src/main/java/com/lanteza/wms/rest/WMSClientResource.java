/*
 * call does the work for get, delete, put and post through HttpURLConnection against the fixed
 * URL. It serializes any entity to JSON with Jackson, sends the request, answers a single 401 by
 * retrying once with Digest or Basic credentials, then reads the body. It stores the status and
 * the entity in fields that are reset at the start of each call, so getStatus and
 * getResponseEntity describe only the latest call, and concurrent calls on one instance overwrite
 * each other's results.
 */
package com.lanteza.wms.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * A client of the REST API (the server calling its own REST URLs). Each call answers the response body; an error status
 * throws ResourceException, the body staying available from getResponseEntity(). Objects are sent as JSON. Credentials
 * come from the WMSClientSecurity: Basic is sent at once, Digest after the server's challenge.
 */
public class WMSClientResource
{
	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT_MS = 30000;

	private final String url;
	private final WMSClientSecurity securityInfo;
	private Method method = Method.GET;
	private Status status = null;
	private Representation responseEntity = null;

	public WMSClientResource(String url, WMSClientSecurity securityInfo)
	{
		this.url = url;
		this.securityInfo = securityInfo;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Status getStatus()
	{
		return status;
	}

	public Representation getResponseEntity()
	{
		return responseEntity;
	}

	public Representation get()
	{
		return call(Method.GET, null);
	}

	public Representation delete()
	{
		return call(Method.DELETE, null);
	}

	public Representation put(Object entity)
	{
		return call(Method.PUT, entity);
	}

	public Representation post(Object entity)
	{
		return call(Method.POST, entity);
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks and closes it through try-with-resources. A
	 * null stream, as HttpURLConnection gives when an error response has no body, yields an empty
	 * array.
	 */
	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
			return new byte[0];
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) > 0)
				out.write(buffer, 0, len);
			return out.toByteArray();
		}
	}

	/**
	 * For example, username "a" with a null password encodes "a:" as "Basic YTo=".
	 */
	private String basicAuthorization()
	{
		String credentials = securityInfo.getUsername() + ":" + (securityInfo.getPassword() == null ? "" : securityInfo.getPassword());
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Drops the scheme word before the first space and parses the remaining challenge parameters.
	 * It computes HA1 = MD5(username:realm:password) and HA2 = MD5(verb:uri), where uri is the
	 * target's path plus query, or "/" when that is empty. A missing realm is taken as an empty
	 * string.
	 */
	private String digestAuthorization(String challenge, Method verb, URL target)
	{
		String value = challenge.trim();
		Map<String, String> params = ChallengeResponse.parseParameters(value.substring(value.indexOf(' ') + 1));
		String realm = params.get("realm") == null ? "" : params.get("realm");
		String nonce = params.get("nonce");
		String qop = params.get("qop");
		String uri = target.getFile().isEmpty() ? "/" : target.getFile();
		String username = securityInfo.getUsername();
		String password = securityInfo.getPassword() == null ? "" : securityInfo.getPassword();

		String ha1 = DigestUtils.md5Hex(username + ":" + realm + ":" + password);
		String ha2 = DigestUtils.md5Hex(verb.getName() + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(username).append("\", realm=\"").append(realm).append("\", nonce=\"")
				.append(nonce).append("\", uri=\"").append(uri).append('"');
		// When the challenge offers qop, the reply always uses qop=auth with nonce count 00000001
		// and a fresh 16 hex character client nonce. Otherwise it falls back to the form without
		// qop, MD5(HA1:nonce:HA2).
		if (qop != null)
		{
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = DigestUtils.md5Hex(Base64.getEncoder().encodeToString(random)).substring(0, 16);
			String nc = "00000001";
			String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"").append(response).append('"');
		}
		else
			sb.append(", response=\"").append(DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
		// Opaque is echoed back unchanged whenever the server sent it.
		if (params.get("opaque") != null)
			sb.append(", opaque=\"").append(params.get("opaque")).append('"');
		return sb.append(", algorithm=MD5").toString();
	}

	private HttpURLConnection open(Method verb, URL target, byte[] body, String authorization) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)target.openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestMethod(verb.getName());
		// Asks for JSON first; the q=0.9 weight marks XML as the second choice.
		conn.setRequestProperty("Accept", MediaType.APPLICATION_JSON.getName() + ", " + MediaType.APPLICATION_XML.getName() + ";q=0.9");
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		if (body != null)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", MediaType.APPLICATION_JSON.getName() + "; charset=UTF-8");
			// Sends Content-Length up front without buffering the body. Because the body is not
			// kept for an automatic resend, call opens a new connection and writes the body again
			// when it retries.
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body);
			}
		}
		return conn;
	}

	private Representation call(Method verb, Object entity)
	{
		this.method = verb;
		this.status = null;
		this.responseEntity = null;
		try
		{
			URL target = new URL(url);
			byte[] body = entity == null ? null : new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).writeValueAsBytes(entity);
			// Credentials are used only when a security object with a non-null username is
			// present.
			boolean hasUser = securityInfo != null && securityInfo.getUsername() != null;

			// Basic is sent on the first request only when basicAuth is set and digest is not. In
			// every other case the first request carries no Authorization header.
			HttpURLConnection conn = open(verb, target, body, hasUser && securityInfo.isBasicAuth() && !securityInfo.isDigest() ? basicAuthorization() : null);
			int code = conn.getResponseCode();
			// Retries at most once. The error body is drained and the connection closed before
			// reopening. If the retry also returns 401, that code falls through to the error
			// handling below.
			if (code == 401 && hasUser)
			{
				String challenge = conn.getHeaderField("WWW-Authenticate");
				readAll(conn.getErrorStream());
				conn.disconnect();
				// The case-insensitive match on the first six characters means a Digest challenge
				// gets Digest even when basicAuth is set. Any other challenge, or none at all,
				// gets Basic.
				if (challenge != null && challenge.trim().regionMatches(true, 0, "Digest", 0, 6))
					conn = open(verb, target, body, digestAuthorization(challenge, verb, target));
				else
					conn = open(verb, target, body, basicAuthorization());
				code = conn.getResponseCode();
			}

			// For codes of 400 and above the body comes from the error stream, because
			// getInputStream throws on those codes.
			byte[] data = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
			String contentType = conn.getContentType();
			conn.disconnect();

			status = Status.valueOf(code);
			// No entity is kept when the body is empty and there is no content type, for example a
			// bare 204 response.
			responseEntity = (data.length > 0 || contentType != null) ? new ByteArrayRepresentation(data, MediaType.valueOf(contentType)) : null;
			// The entity is stored before throwing, which is what lets callers read the error body
			// through getResponseEntity.
			if (code >= 400)
				throw new ResourceException(status);
			return responseEntity;
		}
		catch (IOException e)
		{
			// When the failure came before any status was recorded, the non-HTTP code 1001 marks
			// it as a communication error.
			if (status == null)
				status = new Status(1001, "Communication error", e.toString());
			throw new ResourceException(status, e.toString());
		}
	}
}
