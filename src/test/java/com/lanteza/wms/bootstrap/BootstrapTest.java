/*
 * Starts the server as a separate JVM on a temporary home whose config copies point the command
 * interface at a free port. It waits for the startup line, connects to that port, sends stop on
 * standard input, and then checks for a zero exit code, the stop line and a closed port.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BootstrapTest
{
	@Test
	public void startsServingAndStopsOnStop(@TempDir Path home) throws Exception
	{
		int port;
		// Port 0 makes the OS pick a free port; the socket closes at once so the child process can
		// bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Files.createDirectories(home.resolve("conf"));
		for (String name : new String[] {"Server.xml", "VHosts.xml", "log4j.properties"})
		{
			// Reads the config templates from home/conf relative to the working directory, so the
			// test must run from the directory that holds home.
			String text = Files.readString(Path.of("home", "conf", name));
			// Only the exact text <Port>8083</Port> is replaced, so the templates must contain
			// that literal for the free port to take effect.
			Files.writeString(home.resolve("conf").resolve(name), text.replace("<Port>8083</Port>", "<Port>" + port + "</Port>"));
		}

		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Each module/package pair becomes an --add-exports to ALL-UNNAMED, which opens these
		// JDK-internal packages to classpath code in the child.
		for (String module : new String[] {"java.xml/com.sun.org.apache.xml.internal.serialize", "java.xml/com.sun.org.apache.xpath.internal.jaxp", "java.base/sun.reflect.generics.reflectiveObjects"})
		{
			command.add("--add-exports");
			command.add(module + "=ALL-UNNAMED");
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Bootstrap.class.getName());
		command.add(home.toString());
		// Merging stderr into stdout lets one reader collect the whole log and keeps the child
		// from blocking on an unread error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

		StringBuilder log = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		boolean started = false;
		// Reads until the startup line appears or the output ends; if it ends first, started stays
		// false and the collected log becomes the failure message.
		while (!started && (line = reader.readLine()) != null)
		{
			log.append(line).append('\n');
			started = line.contains("Server started");
		}
		assertTrue(started, log.toString());

		// the command interface that the start bound answers on its port
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			assertTrue(socket.isConnected());
		}

		OutputStream stdin = process.getOutputStream();
		stdin.write("stop\n".getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		// Drains the output to its end before waitFor, so the child cannot block on a full pipe
		// while it shuts down.
		while ((line = reader.readLine()) != null)
			log.append(line).append('\n');
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), log.toString());
		assertEquals(0, process.exitValue(), log.toString());
		assertTrue(log.indexOf("Server stopped") > 0, log.toString());
		assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", port).close());
	}
}
