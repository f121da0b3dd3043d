// Stand-in for the remote licence server that SubCL (the server's licence check) talks to: it listens on this machine's loopback and refuses every request.
package standin.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A licence server that grants nothing: every request (licence validation, key exchange, usage log, and proxy
 * requests when it is set as the licence check's proxy) is answered 403 Forbidden. It binds 127.0.0.1 only.
 * Run: java standin.licenseserver.LicenseServerStandIn [port]   (default port 8089, as conf/Server.xml names it)
 */
public class LicenseServerStandIn
{
	public static final int DEFAULT_PORT = 8089;

	private HttpServer httpServer = null;
	private int requestCount = 0;

	public synchronized void start(int port) throws IOException
	{
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				refuse(exchange);
			}
		});
		httpServer.start();
	}

	public synchronized void stop()
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			httpServer = null;
		}
	}

	public synchronized int getPort()
	{
		return httpServer == null ? -1 : httpServer.getAddress().getPort();
	}

	public synchronized int getRequestCount()
	{
		return requestCount;
	}

	private void refuse(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			requestCount++;
		}
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		while (in.read(buffer) >= 0)
		{
		}
		in.close();

		byte[] body = "licence refused\n".getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(403, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception
	{
		int port = DEFAULT_PORT;
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		LicenseServerStandIn standIn = new LicenseServerStandIn();
		standIn.start(port);
		System.out.println("licence server stand-in refusing all requests on 127.0.0.1:" + standIn.getPort());
	}
}
