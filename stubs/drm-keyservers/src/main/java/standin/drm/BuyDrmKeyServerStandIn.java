// Stand-in for the BuyDRM KeyOS key server that ModuleDRMBuyDRM (J75) asks for PlayReady keys (BuyDRMUtils.keyRequestFast): a small HTTP server on loopback.
package standin.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * POST /&lt;any path&gt; with an XML encryption-info request. The stand-in resolves CDATA sections and escaped markup in
 * the body, then reads the elements KeyID (GUID; empty: the server assigns one), ContentID, MediaID and UserKey (any
 * namespace prefix, any case). It answers 200 with
 * <pre>
 * &lt;EncryptionInfoResponse&gt;
 *   &lt;KeyID&gt;GUID&lt;/KeyID&gt;&lt;ContentKey&gt;base64&lt;/ContentKey&gt;
 *   &lt;PlayReadyHeader&gt;escaped WRMHEADER 4.0.0.0 with KID, CHECKSUM, LA_URL, DS_ID, CUSTOMATTRIBUTES/CID and DRMTYPE&lt;/PlayReadyHeader&gt;
 * &lt;/EncryptionInfoResponse&gt;
 * </pre>
 * or, when ContentID or MediaID is missing or KeyID is no GUID, 200 with &lt;Error&gt;&lt;Code&gt;n&lt;/Code&gt;&lt;Message&gt;...&lt;/Message&gt;&lt;/Error&gt;.
 * GET / answers 200 (ping). keyId = the requested one, or HMAC(secret, "kid|" + ContentID + "|" + MediaID);
 * contentKey = HMAC(secret, "key|" + keyId); DS_ID = HMAC(secret, "dsid|" + UserKey).
 * Run: java standin.drm.BuyDrmKeyServerStandIn [port [secret]]   (the module's service URL: http://127.0.0.1:&lt;port&gt;/)
 */
public class BuyDrmKeyServerStandIn
{
	public static final int DEFAULT_PORT = 18091;
	public static final String DEFAULT_SECRET = "buydrm-standin-secret";
	public static final String WRMHEADER_XMLNS = "http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader";

	private final KeyServerSupport keys;
	private HttpServer httpServer = null;

	public BuyDrmKeyServerStandIn(String secret)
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
		byte[] body = KeyServerSupport.readBody(exchange);
		String method = exchange.getRequestMethod().toUpperCase();

		if (method.equals("GET") || method.equals("HEAD"))
		{
			KeyServerSupport.sendText(exchange, 200, "KeyOS stand-in\n");
			return;
		}
		if (!method.equals("POST"))
		{
			KeyServerSupport.sendText(exchange, 405, "POST only\n");
			return;
		}

		// the inner request may travel as CDATA or as escaped markup inside the envelope
		String request = new String(body, StandardCharsets.UTF_8).replace("<![CDATA[", "").replace("]]>", "")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");

		String keyIdStr = KeyServerSupport.getElement(request, "KeyID");
		String contentId = KeyServerSupport.getElement(request, "ContentID");
		String mediaId = KeyServerSupport.getElement(request, "MediaID");
		String userKey = KeyServerSupport.getElement(request, "UserKey");

		if (contentId == null)
		{
			sendError(exchange, 1, "ContentID missing");
			return;
		}
		if (mediaId == null)
		{
			sendError(exchange, 2, "MediaID missing");
			return;
		}

		byte[] keyId;
		if (keyIdStr != null)
		{
			keyId = KeyServerSupport.fromGuid(keyIdStr);
			if (keyId == null)
			{
				sendError(exchange, 3, "KeyID is no GUID: " + keyIdStr);
				return;
			}
		}
		else
			keyId = keys.deriveKeyId(contentId + "|" + mediaId);

		byte[] contentKey = keys.deriveContentKey(keyId);
		byte[] checksum = KeyServerSupport.playReadyChecksum(keyId, contentKey);
		String dsId = KeyServerSupport.base64(keys.hmac16("dsid", userKey == null ? "" : userKey));
		String laUrl = "http://127.0.0.1:" + port + "/rightsmanager";

		String wrmHeader = "<WRMHEADER xmlns=\"" + WRMHEADER_XMLNS + "\" version=\"4.0.0.0\"><DATA>"
				+ "<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>"
				+ "<KID>" + KeyServerSupport.base64(KeyServerSupport.swapGuid(keyId)) + "</KID>"
				+ "<CHECKSUM>" + KeyServerSupport.base64(checksum) + "</CHECKSUM>"
				+ "<LA_URL>" + KeyServerSupport.xmlEscape(laUrl) + "</LA_URL>"
				+ "<DS_ID>" + dsId + "</DS_ID>"
				+ "<CUSTOMATTRIBUTES><CID>" + KeyServerSupport.xmlEscape(contentId) + "</CID><DRMTYPE>smooth</DRMTYPE></CUSTOMATTRIBUTES>"
				+ "</DATA></WRMHEADER>";

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<EncryptionInfoResponse>"
				+ "<KeyID>" + KeyServerSupport.toGuid(keyId) + "</KeyID>"
				+ "<ContentKey>" + KeyServerSupport.base64(contentKey) + "</ContentKey>"
				+ "<PlayReadyHeader>" + KeyServerSupport.xmlEscape(wrmHeader) + "</PlayReadyHeader>"
				+ "</EncryptionInfoResponse>\n";
		KeyServerSupport.send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void sendError(HttpExchange exchange, int code, String message) throws IOException
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Error><Code>" + code + "</Code><Message>" + KeyServerSupport.xmlEscape(message)
				+ "</Message></Error>\n";
		KeyServerSupport.send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String secret = args.length > 1 ? args[1] : DEFAULT_SECRET;
		BuyDrmKeyServerStandIn standIn = new BuyDrmKeyServerStandIn(secret);
		standIn.start(port);
		System.out.println("BuyDRM KeyOS stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
	}
}
