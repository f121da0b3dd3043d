// Stands in for Restlet's org.restlet.ext.simple.HttpServerHelper (small replacement, see stubs/org-restlet): serves HTTP on the JDK's com.sun.net.httpserver.
package org.restlet.ext.simple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ServerHelper;
import org.restlet.engine.header.Header;
import org.restlet.engine.header.HeaderConstants;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Turns each HTTP exchange into a Request, hands it to the server's next restlet and writes the Response back. */
public class HttpServerHelper extends ServerHelper
{
	private static final AtomicInteger threadCount = new AtomicInteger();

	private HttpServer httpServer;
	private ExecutorService executor;

	public HttpServerHelper(Server server)
	{
		super(server);
	}

	@Override
	public List<Protocol> getProtocols()
	{
		return Collections.singletonList(Protocol.HTTP);
	}

	protected String getScheme()
	{
		return "http";
	}

	protected HttpServer createHttpServer(InetSocketAddress address) throws Exception
	{
		return HttpServer.create(address, 0);
	}

	@Override
	public synchronized void start() throws Exception
	{
		Server server = getHelped();
		String address = server.getAddress();
		InetSocketAddress socketAddress = (address == null || address.isEmpty() || address.equals("*")) ? new InetSocketAddress(server.getPort())
				: new InetSocketAddress(address, server.getPort());
		httpServer = createHttpServer(socketAddress);
		httpServer.createContext("/", this::handleExchange);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RESTServer-" + server.getPort() + "-" + threadCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		httpServer.setExecutor(executor);
		httpServer.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			httpServer = null;
		}
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		return out.toByteArray();
	}

	private void handleExchange(HttpExchange exchange) throws IOException
	{
		try
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty())
				host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
			String rawPath = exchange.getRequestURI().getRawPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			String uri = getScheme() + "://" + host + (rawPath == null || rawPath.isEmpty() ? "/" : rawPath) + (rawQuery != null ? "?" + rawQuery : "");

			Request request = new Request(Method.valueOf(exchange.getRequestMethod()), uri);
			request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
			request.getClientInfo().setAgent(exchange.getRequestHeaders().getFirst("User-Agent"));
			request.getClientInfo().setAccept(exchange.getRequestHeaders().getFirst("Accept"));

			Series<Header> headers = new Series<Header>(Header.class);
			for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet())
				for (String value : entry.getValue())
					headers.add(entry.getKey(), value);
			request.getAttributes().put(HeaderConstants.ATTRIBUTE_HEADERS, headers);

			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null)
				request.setChallengeResponse(ChallengeResponse.parse(authorization));

			// The whole request body is read into memory before the restlet runs, whereas
			// Restlet's connector hands the request entity over as a stream.
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 || contentType != null)
				request.setEntity(new ByteArrayRepresentation(body, MediaType.valueOf(contentType)));

			Response response = new Response(request);
			try
			{
				getHelped().handle(request, response);
			}
			catch (Throwable t)
			{
				response.setEntity(null);
				response.setStatus(Status.SERVER_ERROR_INTERNAL, String.valueOf(t));
			}
			writeResponse(exchange, request, response);
		}
		finally
		{
			exchange.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void writeResponse(HttpExchange exchange, Request request, Response response) throws IOException
	{
		Representation entity = response.getEntity();
		if (request.getMethod() == Method.HEAD)
			entity = null;

		Object userHeaders = response.getAttributes().get(HeaderConstants.ATTRIBUTE_HEADERS);
		if (userHeaders instanceof Series)
		{
			for (Header header : (Series<Header>)userHeaders)
			{
				String name = header.getName();
				if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding"))
					continue;
				exchange.getResponseHeaders().add(name, header.getValue());
			}
		}
		for (ChallengeRequest challenge : response.getChallengeRequests())
			exchange.getResponseHeaders().add("WWW-Authenticate", challenge.toHeaderValue());

		if (entity != null)
		{
			MediaType mediaType = entity.getMediaType();
			// The charset is fixed to UTF-8 for text, XML and JSON types and left out for all
			// others, whatever the entity declares; Restlet takes it from the representation's own
			// character set.
			if (mediaType != null)
				exchange.getResponseHeaders().set("Content-Type", mediaType.getName()
						+ (mediaType.getMainType().equals("text") || mediaType.getSubType().endsWith("xml") || mediaType.getSubType().endsWith("json") ? "; charset=UTF-8" : ""));
			if (entity.getDisposition() != null)
				exchange.getResponseHeaders().set("Content-Disposition", entity.getDisposition().toString());
		}

		int code = response.getStatus().getCode();
		if (entity == null || code == 204 || code == 304)
		{
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		if (entity instanceof OutputRepresentation)
		{
			// streamed as it is written (e.g. a zip of log files)
			exchange.sendResponseHeaders(code, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				entity.write(out);
			}
			return;
		}
		byte[] body;
		try
		{
			// Any entity that is not an OutputRepresentation is written fully into a buffer first,
			// where Restlet streams it to the connection. Buffering lets the exact length be sent,
			// and lets a failed write still become a 500 with no body and no content headers.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			entity.write(buffer);
			body = buffer.toByteArray();
		}
		catch (IOException | RuntimeException e)
		{
			exchange.getResponseHeaders().remove("Content-Type");
			exchange.getResponseHeaders().remove("Content-Disposition");
			exchange.sendResponseHeaders(Status.SERVER_ERROR_INTERNAL.getCode(), -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}
}
