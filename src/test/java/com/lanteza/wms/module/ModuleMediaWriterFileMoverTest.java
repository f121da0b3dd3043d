/*
 * Sets up a recording application whose stream storage folder is a temporary content directory and
 * starts ModuleMediaWriterFileMover on it. The test then sets the mover's destination, extension
 * and delete-source fields directly. Each write-complete notification for a clientless stream
 * named show hands the recorded file to the mover, which finishes later, so waitFor polls the file
 * system until the expected state appears. The second notification checks that a new recording
 * replaces the moved file while the earlier 11-byte copy survives elsewhere under the temporary
 * folder.
 */
package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.vhost.*;
import java.io.File;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When a recording is written the mover copies it to the destination, versioning what is there, and removes the source. */
public class ModuleMediaWriterFileMoverTest
{
	/**
	 * Polls up to 200 times at 25 ms, about five seconds, then asserts the condition once more so
	 * a timeout fails the test.
	 */
	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
	{
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(cond.getAsBoolean());
	}

	@Test
	public void writtenFileIsMovedToTheDestination(@TempDir Path dir) throws Exception
	{
		VHost vhost = new VHost("t-core-app-mover");
		// Registers the disconnected stream type so getStreamClientless can build a stream with no
		// client connection.
		vhost.getStreamTypes().getStreamDefs().put("disconnected", new StreamItem("disconnected", MediaStreamDisconnected.class.getName(), MediaStreamDisconnected.class.getName()));
		IApplicationInstance ai = new Application("rec", vhost).getAppInstance("_definst_");
		Path content = Files.createDirectories(dir.resolve("content"));
		Path dest = dir.resolve("archive");
		ai.setStreamStorageDir(content.toString());

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.onAppStart(ai);
		// the property names are hidden strings: set what onAppStart would read
		mover.destinationPath = dest.toString() + File.separator;
		mover.extension = ".mp4";
		mover.deleteSource = true;

		IMediaStream stream = ai.getStreams().getStreamClientless(1, "disconnected");
		stream.setName("show");
		Path recorded = Files.write(content.resolve("show.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3});
		ai.notifyMediaWriterOnWriteComplete(stream, recorded.toFile());
		Path moved = dest.resolve("show.mp4");
		// Waits for both effects together: the copy appears, and the source is removed because
		// deleteSource is true.
		waitFor(() -> Files.exists(moved) && !Files.exists(recorded));
		assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3}, Files.readAllBytes(moved));

		// a second recording of the same name keeps the earlier copy under a versioned name
		Files.write(recorded, new byte[]{9, 9});
		ai.notifyMediaWriterOnWriteComplete(stream, recorded.toFile());
		waitFor(() -> !Files.exists(recorded));
		// A length of 2 tells the new copy from the earlier 11-byte one at the same path.
		waitFor(() -> Files.exists(moved) && moved.toFile().length() == 2);
		assertArrayEquals(new byte[]{9, 9}, Files.readAllBytes(moved));
		try (java.util.stream.Stream<Path> all = Files.walk(dir))
		{
			// Counting 11-byte files over the whole temporary tree finds the earlier copy without
			// knowing its versioned name. The new source is gone and the new copy is 2 bytes, so
			// only the kept version matches.
			assertEquals(1, all.filter(p -> p.toFile().isFile() && p.toFile().length() == 11).count(), "the earlier copy is kept (its name depends on hidden strings)");
		}
	}
}
