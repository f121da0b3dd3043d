/*
 * Tests the admin command port by binding a CommandInterface handler behind a demuxing codec
 * filter on a loopback address, then speaking to it over a plain TCP Socket. The first test sends
 * a request header in two writes, checks that nothing comes back before the blank line ends it,
 * then checks that the reply starts with 404 Not Found and has no Content-Length. The second test
 * sends two requests in one write, reads until both replies' header ends have arrived, and checks
 * that the connection stays open. Each test unbinds the acceptor and stops its executor in
 * finally, even when an assertion fails.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.jupiter.api.Test;

/** The admin command port, wired as Server.startCommandInterface wires it, on a loopback port. */
public class CommandInterfaceTest
{
	@Test
	public void unsignedCommandIsAnsweredNotFoundOnceItsHeaderIsComplete() throws Exception
	{
		int port;
		// Binding port 0 lets the OS choose a free port, and the socket is closed before the
		// acceptor binds that port; setReuseAddress lets the just-closed port be bound again.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		ExecutorService executor = Executors.newCachedThreadPool();
		SocketAcceptor acceptor = new SocketAcceptor(1, executor);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		// With MANUAL, MINA adds no executor filter of its own, so decoding and the handler run on
		// the acceptor's I/O threads.
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("commandInterfaceCodec", new ProtocolCodecFilter(codecFactory));
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new CommandInterface(Server.getInstance()), config);
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(400);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// a stop command signed with a made-up digest: the header is sent in two parts
			out.write(("GET /?cmd=serverstop HTTP/1.0\r\nDate: " + CommandInterface.httpDate() + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// The read blocks, so the 400 ms timeout turns no answer into a
			// SocketTimeoutException.
			assertThrows(SocketTimeoutException.class, () -> in.read(), "no answer before the header is complete");

			out.write("Authorization: Digest 00112233445566778899aabbccddeeff\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			socket.setSoTimeout(5000);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Bytes are read one at a time until the blank line that ends the reply header, so no
			// byte after the header is consumed.
			while (answer.toString(StandardCharsets.US_ASCII).indexOf("\r\n\r\n") < 0)
			{
				int b = in.read();
				assertTrue(b >= 0, "answer cut short: " + answer);
				answer.write(b);
			}
			String text = answer.toString(StandardCharsets.US_ASCII);
			assertTrue(text.trim().startsWith("404 Not Found"), text);
			assertFalse(text.contains("Content-Length"), "a refused command has no body: " + text);
		}
		finally
		{
			acceptor.unbindAll();
			executor.shutdownNow();
		}
	}

	@Test
	public void twoCommandsSentTogetherAreBothAnswered() throws Exception
	{
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		ExecutorService executor = Executors.newCachedThreadPool();
		SocketAcceptor acceptor = new SocketAcceptor(1, executor);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("commandInterfaceCodec", new ProtocolCodecFilter(codecFactory));
		// Port 0 binds any free port, and the port actually bound is read back from the acceptor's
		// managed addresses.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0), new CommandInterface(Server.getInstance()), config);
		try (Socket socket = new Socket("127.0.0.1", ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort()))
		{
			socket.setSoTimeout(5000);
			// two unsigned commands in one write: each is answered, and no leftover byte breaks the connection
			String command = "GET /?cmd=serverstop HTTP/1.0\r\nDate: " + CommandInterface.httpDate() + "\r\nAuthorization: Digest 00112233445566778899aabbccddeeff\r\n\r\n";
			socket.getOutputStream().write((command + "GET /?cmd=x HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answers = new ByteArrayOutputStream();
			// A limit of -1 keeps trailing empty strings, so two complete headers make three
			// parts: "A\r\n\r\nB\r\n\r\n" splits into "A", "B" and "".
			while (answers.toString(StandardCharsets.US_ASCII).split("\r\n\r\n", -1).length < 3)
			{
				int b = in.read();
				assertTrue(b >= 0, "connection dropped: " + answers);
				answers.write(b);
			}
			socket.setSoTimeout(400);
			// Once both answers are in, a timeout rather than a -1 end of stream shows that the
			// server has not closed the socket.
			assertThrows(SocketTimeoutException.class, () -> in.read(), "the second request read cleanly: the connection stays open");
		}
		finally
		{
			acceptor.unbindAll();
			executor.shutdownNow();
		}
	}
}
