// Stand-in for the EZDRM key service that ModuleDRMEZDRM (J76) asks for its account's PlayReady key (via EZDRMUtils.keyRequest): a small HTTP server on loopback.
package standin.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * GET /&lt;any path&gt;?username=&lt;user&gt;&amp;password=&lt;password&gt; answers 200 with the account's key, in the format
 * EZDRMUtils reads:
 * <pre>
 * &lt;KeyResponse&gt;&lt;KeyID&gt;GUID&lt;/KeyID&gt;&lt;ContentKey&gt;base64&lt;/ContentKey&gt;&lt;KeyChecksum&gt;base64&lt;/KeyChecksum&gt;&lt;LicenseURL&gt;url&lt;/LicenseURL&gt;&lt;/KeyResponse&gt;
 * </pre>
 * keyId = HMAC(secret, "kid|" + username), contentKey = HMAC(secret, "key|" + keyId), checksum = PlayReady checksum of both.
 * A request without username or password answers 401.
 * Run: java standin.drm.EzdrmKeyServerStandIn [port [secret]]   (the module's service URL: http://127.0.0.1:&lt;port&gt;/)
 */
public class EzdrmKeyServerStandIn
{
	public static final int DEFAULT_PORT = 18092;
	public static final String DEFAULT_SECRET = "ezdrm-standin-secret";

	private final KeyServerSupport keys;
	private HttpServer httpServer = null;

	public EzdrmKeyServerStandIn(String secret)
	{
		keys = new KeyServerSupport(secret);
	}

	public synchronized void start(int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					serve(exchange, server.getAddress().getPort());
				}
				catch (RuntimeException e)
				{
					KeyServerSupport.sendText(exchange, 500, "error: " + e.getMessage() + "\n");
				}
			}
		});
		server.start();
		httpServer = server;
	}

	public synchronized void stop()
	{
		if (httpServer != null)
			httpServer.stop(0);
		httpServer = null;
	}

	public synchronized int getPort()
	{
		return httpServer == null ? -1 : httpServer.getAddress().getPort();
	}

	private void serve(HttpExchange exchange, int port) throws IOException
	{
		KeyServerSupport.readBody(exchange);
		if (!exchange.getRequestMethod().equalsIgnoreCase("GET"))
		{
			KeyServerSupport.sendText(exchange, 405, "GET only\n");
			return;
		}

		Map<String, String> params = KeyServerSupport.queryParams(exchange);
		String username = params.get("username");
		String password = params.get("password");
		if (username == null || username.isEmpty() || password == null || password.isEmpty())
		{
			KeyServerSupport.sendText(exchange, 401, "username and password required\n");
			return;
		}

		byte[] keyId = keys.deriveKeyId(username);
		byte[] contentKey = keys.deriveContentKey(keyId);
		byte[] checksum = KeyServerSupport.playReadyChecksum(keyId, contentKey);
		String licenseUrl = "http://127.0.0.1:" + port + "/rightsmanager?account=" + URLEncoder.encode(username, "UTF-8");

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<KeyResponse>"
				+ "<KeyID>" + KeyServerSupport.toGuid(keyId) + "</KeyID>"
				+ "<ContentKey>" + KeyServerSupport.base64(contentKey) + "</ContentKey>"
				+ "<KeyChecksum>" + KeyServerSupport.base64(checksum) + "</KeyChecksum>"
				+ "<LicenseURL>" + KeyServerSupport.xmlEscape(licenseUrl) + "</LicenseURL>"
				+ "</KeyResponse>\n";
		KeyServerSupport.send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String secret = args.length > 1 ? args[1] : DEFAULT_SECRET;
		EzdrmKeyServerStandIn standIn = new EzdrmKeyServerStandIn(secret);
		standIn.start(port);
		System.out.println("EZDRM stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
	}
}
