/*
 * Checks the per-instance stream-file scanner against a real application instance whose stream
 * directory is a temporary folder. A dynamic proxy stands in for the instance. It records the
 * three-argument startMediaCasterStream calls and every stopMediaCasterStream call, and passes all
 * other calls to the real instance. The scanner is configured, initialised, given an extension
 * filter and then run three times. The first run starts each matching file, the second starts
 * nothing, and the third stops a deleted file and restarts a modified one.
 */
package com.lanteza.wms.serverlistener;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stream-file directory monitor. onServerInit reads its settings under erased property names, so the test starts at the
 * next step: the per-instance monitor onServerInit creates, scanning a real application instance's stream directory.
 */
public class StartupStreamsMonitorTest
{
	@Test
	public void streamFilesStartAndStopMediaCasterStreams(@TempDir Path dir) throws Exception
	{
		IApplicationInstance real = new Application("live", new VHost("t-core-server-startup")).getAppInstance("_definst_");
		((ApplicationInstance)real).setStreamStorageDir(dir.toString());
		List<String> calls = new ArrayList<>();
		// the real instance, with its media-caster start/stop calls recorded
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) ->
		{
			// Only the three-argument overload is recorded; any other start overload falls through
			// to the real instance.
			if (method.getName().equals("startMediaCasterStream") && args.length == 3)
			{
				calls.add("start " + args[0] + " " + args[1] + " " + args[2]);
				// Reports a successful start without starting anything.
				return true;
			}
			if (method.getName().equals("stopMediaCasterStream"))
			{
				calls.add("stop " + args[0]);
				return null;
			}
			try
			{
				// Everything else, including the stream directory lookup, comes from the real
				// instance.
				return method.invoke(real, args);
			}
			catch (InvocationTargetException e)
			{
				// Rethrows the real instance's own exception rather than the reflection wrapper
				// around it.
				throw e.getCause();
			}
		});

		ServerListenerStartupStreamsMonitor monitor = new ServerListenerStartupStreamsMonitor();
		// The scanner is an inner class, so it needs an enclosing monitor object.
		ServerListenerStartupStreamsMonitor.StartupStreamsAppInstance instance = monitor.new StartupStreamsAppInstance("t-core-server-startup/live/_definst_", appInstance);
		instance.setMediaCasterType("rtp");
		instance.setStreamPrefix("flv:");
		instance.setMonitorFileModifications(true);
		instance.init();
		// The first assertion shows that matching ignores case: feed.SDP matches ".sdp", and
		// notes.txt matches neither extension.
		instance.setExtensionFilter(new String[] {".stream", ".sdp"});

		Files.writeString(dir.resolve("camera1.stream"), "rtsp://127.0.0.1:554/cam1");
		Files.writeString(dir.resolve("feed.SDP"), "v=0");
		Files.writeString(dir.resolve("notes.txt"), "not a stream");
		instance.run();
		// The directory listing order is not fixed, so the calls are sorted before comparing.
		calls.sort(null);
		assertEquals(List.of("start camera1.stream flv: rtp", "start feed.SDP flv: rtp"), calls);

		calls.clear();
		instance.run();
		assertEquals(List.of(), calls, "unchanged files start nothing again");

		Files.delete(dir.resolve("camera1.stream"));
		// Moving the time five seconds ahead makes it differ from the recorded time even on
		// filesystems with coarse timestamps.
		Files.setLastModifiedTime(dir.resolve("feed.SDP"), java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
		instance.run();
		// a removed file stops its stream; a modified one is stopped and started again
		assertEquals("start feed.SDP flv: rtp", calls.get(calls.size() - 1), calls.toString());
		calls.sort(null);
		assertEquals(List.of("start feed.SDP flv: rtp", "stop camera1.stream", "stop feed.SDP"), calls);
	}
}
