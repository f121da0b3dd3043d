/*
 * Binds a version provider to a host port once with Digest and once with Basic authentication. It
 * checks that an unauthenticated GET gets 401 with no body, and that the Digest challenge carries
 * a 32-hex-digit nonce. It checks the MD5 digest response against RFC 2617's worked example and
 * against the form without qop. It also checks that adding a user appends one line to the password
 * file.
 */
package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.authentication.*;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.*;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTP providers bound with Basic or Digest authentication; the digest response and the password file behind them. */
public class HTTPAuthenticationTest
{
	@Test
	public void unauthenticatedRequestGetsAChallengeInsteadOfTheBody()
	{
		VHost vhost = new VHost("t-core-app-auth");
		// Registers each method under its class's simple name, the same name
		// setAuthenticationMethod selects below.
		for (Class<?> auth : new Class<?>[]{AuthenticateDigest.class, AuthenticateBasic.class})
		{
			// an authentication method as the vhost's list holds it (Authentication.xml's names are hidden)
			vhost.getAuthenticationList().put(auth.getSimpleName(), new AuthenticationItem(auth.getSimpleName(), auth.getName()));
			HTTPServerVersion version = new HTTPServerVersion();
			// The wildcard filter lets this provider take the version request.
			version.setRequestFilters("*");
			version.init();
			version.setAuthenticationMethod(auth.getSimpleName());
			HostPort hostPort = new HostPort();
			hostPort.addHttpProvider(version);
			// onBind runs after the filters and the authentication method are set, attaching the
			// provider to this vhost and host port.
			version.onBind(vhost, hostPort);

			RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
			HTTPRequestAdapter.service(HTTPProviderTest.get(vhost, hostPort, "version"), resp);
			assertEquals(401, resp.getResponseCode(), auth.getSimpleName());
			assertEquals(0, resp.getBodyLength(), "no body without credentials");
			// Only Digest has a nonce to check; any header value with a run of 32 lowercase hex
			// digits counts as carrying one.
			if (auth == AuthenticateDigest.class)
				assertTrue(resp.getHeaders().values().stream().anyMatch(v -> v != null && v.matches("(?s).*[0-9a-f]{32}.*")), "challenge carries a fresh nonce: " + resp.getHeaders());
		}
	}

	@Test
	public void digestResponseFollowsRFC2617()
	{
		// the worked example of RFC 2617 section 3.5
		assertEquals("6629fae49393a05397450978507c4ef1", MD5DigestUtils.generateAuthHTTP("GET", "/dir/index.html", "Mufasa", "Circle Of Life",
			"testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b"));
		// without qop (RFC 2069 form) the nonce count and cnonce are left out
		String ha1 = MD5DigestUtils.generateHash("u:r:p");
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri); with qop auth the response is
		// MD5(HA1:nonce:nc:cnonce:qop:HA2), which the RFC example above checks.
		String ha2 = MD5DigestUtils.generateHash("DESCRIBE:rtsp://h/a");
		// With a null qop the response is MD5(HA1:nonce:HA2), so the x and y passed as count and
		// client nonce do not change it.
		assertEquals(MD5DigestUtils.generateHash(ha1 + ":n:" + ha2), MD5DigestUtils.generateAuth("DESCRIBE", "rtsp://h/a", "u", "p", "r", "n", null, "x", "y"));
	}

	@Test
	public void passwordFileLoadsNoUserButGetsNewUsersAppended(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("publish.password");
		Files.writeString(file, "# users\nalice secret");
		AuthenticationPasswordFile passwords = new AuthenticationPasswordFile(file.toFile());
		assertFalse(passwords.userExists("alice"), "read with a hidden charset name (line 41); past it, each line would pass for a comment (line 45)");
		assertTrue(passwords.getPasswordVals().isEmpty());
		// addUser returns true and appends the user, password and groups as one space-separated
		// line, leaving the existing lines unchanged.
		assertTrue(passwords.addUser("bob", "pw2", List.of("admins")));
		assertEquals(List.of("# users", "alice secret", "bob pw2 admins"), Files.readAllLines(file));
	}
}
