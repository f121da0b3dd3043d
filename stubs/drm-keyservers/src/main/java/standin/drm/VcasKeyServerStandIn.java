// Stand-in for the Verimatrix VCAS key server that ModuleDRMVerimatrix (J77) asks for HLS/MPEG-DASH AES keys and Smooth Streaming PlayReady keys: a small HTTP server on loopback.
package standin.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Two services, as the module addresses them (host and port per streaming type):
 * <ul>
 * <li>key service (HLS and MPEG-DASH, default port 12684):
 *   <br>GET /key/&lt;resource&gt;/&lt;session&gt;/&lt;position&gt; (any segments after /key/ identify the key):
 *   200, body = the 16-byte content key, header Location = http://127.0.0.1:&lt;port&gt;/key, the base URL a player
 *   appends the same segments to (and gets the same key).</li>
 * <li>PlayReady service (Smooth Streaming, default port 12681):
 *   <br>GET /key/&lt;segments&gt;: 200, no body, headers X-Content-Key (content key, hex), X-Key-Id (key id, base64, PlayReady
 *   byte order), X-LA-URL (licence acquisition URL), X-LAU-URL (licence acquisition UI URL).</li>
 * </ul>
 * Both services: GET / answers 200 (the module's ping); POST /keyfile/&lt;session&gt;/&lt;sessionKey&gt;[?expire=ms] (create a
 * session key file) and DELETE /keyfile/... answer 200; anything else 404.
 * Keys: keyId = HMAC(secret, "kid|" + service + "|" + segments), contentKey = HMAC(secret, "key|" + keyId) (see KeyServerSupport).
 * Run: java standin.drm.VcasKeyServerStandIn [keyPort [playReadyPort [secret]]]
 */
public class VcasKeyServerStandIn
{
	public static final int DEFAULT_KEY_PORT = 12684;
	public static final int DEFAULT_PLAYREADY_PORT = 12681;
	public static final String DEFAULT_SECRET = "vcas-standin-secret";

	private final KeyServerSupport keys;
	private HttpServer keyServer = null;
	private HttpServer playReadyServer = null;

	public VcasKeyServerStandIn(String secret)
	{
		keys = new KeyServerSupport(secret);
	}

	public synchronized void start(int keyPort, int playReadyPort) throws IOException
	{
		keyServer = createServer(keyPort, false);
		playReadyServer = createServer(playReadyPort, true);
		keyServer.start();
		playReadyServer.start();
	}

	public synchronized void stop()
	{
		if (keyServer != null)
			keyServer.stop(0);
		if (playReadyServer != null)
			playReadyServer.stop(0);
		keyServer = null;
		playReadyServer = null;
	}

	public synchronized int getKeyPort()
	{
		return keyServer == null ? -1 : keyServer.getAddress().getPort();
	}

	public synchronized int getPlayReadyPort()
	{
		return playReadyServer == null ? -1 : playReadyServer.getAddress().getPort();
	}

	private HttpServer createServer(int port, final boolean playReady) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					serve(exchange, playReady, server.getAddress().getPort());
				}
				catch (RuntimeException e)
				{
					KeyServerSupport.sendText(exchange, 500, "error: " + e.getMessage() + "\n");
				}
			}
		});
		return server;
	}

	private void serve(HttpExchange exchange, boolean playReady, int port) throws IOException
	{
		KeyServerSupport.readBody(exchange);
		String method = exchange.getRequestMethod().toUpperCase();
		String path = exchange.getRequestURI().getRawPath();

		if (path.equals("/") || path.isEmpty())
		{
			KeyServerSupport.sendText(exchange, 200, "VCAS stand-in\n");
			return;
		}

		if (path.startsWith("/keyfile/") && (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")))
		{
			KeyServerSupport.sendText(exchange, 200, "OK\n");
			return;
		}

		if (path.startsWith("/key/") && (method.equals("GET") || method.equals("HEAD")))
		{
			String identity = URLDecoder.decode(path.substring("/key/".length()), "UTF-8");
			if (identity.isEmpty())
			{
				KeyServerSupport.sendText(exchange, 400, "no key named\n");
				return;
			}

			String service = playReady ? "playready" : "aes";
			byte[] keyId = keys.deriveKeyId(service + "|" + identity);
			byte[] contentKey = keys.deriveContentKey(keyId);
			String base = "http://127.0.0.1:" + port;

			if (playReady)
			{
				exchange.getResponseHeaders().set("X-Content-Key", KeyServerSupport.toHex(contentKey));
				exchange.getResponseHeaders().set("X-Key-Id", KeyServerSupport.base64(KeyServerSupport.swapGuid(keyId)));
				exchange.getResponseHeaders().set("X-LA-URL", base + "/rightsmanager");
				exchange.getResponseHeaders().set("X-LAU-URL", base + "/licenseui");
				KeyServerSupport.send(exchange, 200, null, null);
			}
			else
			{
				exchange.getResponseHeaders().set("Location", base + "/key");
				KeyServerSupport.send(exchange, 200, "application/octet-stream", contentKey);
			}
			return;
		}

		KeyServerSupport.sendText(exchange, 404, "not found\n");
	}

	public static void main(String[] args) throws Exception
	{
		int keyPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_KEY_PORT;
		int playReadyPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PLAYREADY_PORT;
		String secret = args.length > 2 ? args[2] : DEFAULT_SECRET;
		VcasKeyServerStandIn standIn = new VcasKeyServerStandIn(secret);
		standIn.start(keyPort, playReadyPort);
		System.out.println("VCAS stand-in: key service on 127.0.0.1:" + standIn.getKeyPort() + ", PlayReady service on 127.0.0.1:" + standIn.getPlayReadyPort());
	}
}
