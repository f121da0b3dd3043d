/*
 * Tests logging set up through WMSLoggerFactory. One test writes a log4j properties file and
 * checks that a VHost keeps its keys as dynamic log properties, and that a missing file still
 * returns a result. The other sends messages through this class's WMSLogger and compares a writer
 * appender's text with the calls a notifier records. Server.logNotifier is a shared static, so it
 * is saved and restored in finally, together with the logger's level, additivity and appender.
 */
package com.lanteza.wms.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A vhost's log4j settings are read from their URL; a message goes through WMSLogger to the log notifier and the appender. */
public class WMSLoggingTest
{
	@Test
	public void vhostLogSettingsAreReadFromTheirURL(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("log4j.properties");
		// Two keys, one per line; the ${vhost.home} placeholder is expected back unexpanded.
		Files.writeString(file, "log4j.appender.serverAccess.File=${vhost.home}/logs/access.log\nlog4j.appender.serverAccess.layout.Fields=x-severity,x-category\n");
		VHost vhost = new VHost("t-core-server-log");

		assertNotNull(WMSLoggerFactory.initializeLogging(file.toUri().toURL().toString(), vhost));
		// the context-key names that decide which settings wait for a vhost/app context are erased, so every key waits
		assertEquals("${vhost.home}/logs/access.log", vhost.getDynamicLogProperties().getProperty("log4j.appender.serverAccess.File"));
		assertEquals("x-severity,x-category", vhost.getDynamicLogProperties().getProperty("log4j.appender.serverAccess.layout.Fields"));

		VHost other = new VHost("t-core-server-log2");
		assertNotNull(WMSLoggerFactory.initializeLogging(dir.resolve("missing.properties").toUri().toURL().toString(), other), "a missing file is logged, not thrown");
	}

	@Test
	public void messageReachesNotifierAndAppender() throws Exception
	{
		List<Object[]> notified = new ArrayList<>();
		LogNotifyCalculateIncremental notifier = new LogNotifyCalculateIncremental()
		{
			@Override
			public void onLog(Level level, String message, IMediaStream stream, String category, String event, int code, String desc)
			{
				notified.add(new Object[] {level, message, category, event, code, desc});
				// Calling super keeps the base notifier's own handling of each message.
				super.onLog(level, message, stream, category, event, code, desc);
			}
		};
		WMSLogger logger = WMSLoggerFactory.getLogger(WMSLoggingTest.class);
		// WMSLogger is a log4j Logger, so level, additivity and appenders are changed on it
		// directly.
		Logger target = logger;
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
		// Original state is captured before any change so the finally block can put it back for
		// later tests.
		Level level = target.getLevel();
		boolean additive = target.getAdditivity();
		LogNotifyCalculateIncremental previous = Server.logNotifier;
		target.addAppender(appender);
		// Without this, the messages would also reach appenders of parent loggers.
		target.setAdditivity(false);
		Server.logNotifier = notifier;
		try
		{
			target.setLevel(Level.INFO);
			logger.info("session opened", "session", "connect", 200, "client 7");
			logger.error("write failed", new IllegalStateException("disk full"));
			logger.debug("not logged at INFO");

			String text = out.toString();
			assertTrue(text.startsWith("INFO session opened" + System.lineSeparator()), text);
			assertTrue(text.contains("ERROR write failed"), text);
			assertTrue(text.contains("java.lang.IllegalStateException: disk full|"), "the exception is appended as one line: " + text);
			assertFalse(text.contains("not logged"), text);
			// Exactly two lines: the INFO message, then the ERROR message with its exception on
			// the same line; the DEBUG message is dropped.
			assertEquals(2, text.split(System.lineSeparator()).length, text);

			assertEquals(2, notified.size());
			assertArrayEquals(new Object[] {Level.INFO, "session opened", "session", "connect", 200, "client 7"}, notified.get(0));
			assertEquals(Level.ERROR, notified.get(1)[0]);
			// Index 4 holds the code argument passed to onLog.
			assertEquals(500, notified.get(1)[4], "errors are logged with status 500");

			target.setLevel(Level.ERROR);
			logger.info("below the level");
			// Raising the level to ERROR stops the INFO message before the notifier is reached.
			assertEquals(2, notified.size(), "a message below the level reaches no notifier");
		}
		finally
		{
			Server.logNotifier = previous;
			target.removeAppender(appender);
			target.setAdditivity(additive);
			target.setLevel(level);
		}
	}
}
