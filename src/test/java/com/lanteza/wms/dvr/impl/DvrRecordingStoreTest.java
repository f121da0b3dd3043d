/*
 * Checks several DVR parts on their own. The recorder constructor throws LicensingException. A
 * persisted manifest's serialized bytes, written to a file and read back by a plain
 * DvrManifestBase, keep the chunk indexes, times and artifact. Two disjoint index ranges intersect
 * to empty. A repeater store returns index -1 for an audio packet. Loading archives with an
 * unknown file-system class does not throw. The HTTP DVR byte reader keeps a response header that
 * arrives in two reads.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrRecordingsLoader;
import com.lanteza.wms.dvr.DvrTimeMapper;
import com.lanteza.wms.dvr.IndexRange;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.vhost.VHost;

/** The DVR recorder stays behind its licence; the manifest store behind it writes and reads back its chunk index. */
public class DvrRecordingStoreTest
{
	@Test
	public void recorderRefusedWithoutLicence()
	{
		assertThrows(LicensingException.class, LiveStreamDvrRecorder::new);
	}

	@Test
	public void manifestPersistsAndReloadsChunkEntries(@TempDir Path dir) throws Exception
	{
		// The manifest is built with null arguments and is initialized before any use.
		DvrPersistedManifest manifest = new DvrPersistedManifest(null, null);
		manifest.initialize();
		DvrTimeMapper mapper = new DvrTimeMapper(0);
		// With this mapping, packet time 90000 gives DVR time 0, so the chunk at 92000 starts at
		// DVR time 2000, as the reload checks.
		mapper.setMapping(0, 90000);
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
		{
			long packetTime = 90000 + i * 2000;
			long dvrStart = mapper.getDvrTime(packetTime);
			// getNextChunkIndex is 0 before the entries are added, so the indexes are 0, 1 and 2,
			// and the next index afterwards is 3.
			entries.add(new DvrManifestChunkEntry(DvrManifestBase.CHANNEL_VIDEO, manifest.getNextChunkIndex() + i, dvrStart, dvrStart + 2000, packetTime, 1000000L + dvrStart,
					new DvrChunkArtifact("c0", "v" + i, 100 + i)));
		}
		manifest.addToManifest(entries);
		assertEquals(3, manifest.getNextChunkIndex());

		Path file = dir.resolve("manifest.bin");
		Files.write(file, manifest.serialize(false));

		DvrManifestBase reloaded = new DvrManifestBase();
		reloaded.deserialize(Files.readAllBytes(file));
		List<DvrManifestEntry> back = reloaded.getRecordedEntries(DvrManifestBase.CHANNEL_VIDEO);
		assertEquals(3, back.size());
		assertTrue(reloaded.hasVideo());
		assertFalse(reloaded.hasAudio());
		DvrManifestEntry second = reloaded.getRecordedEntryByIndex(DvrManifestBase.CHANNEL_VIDEO, 1);
		assertEquals(2000, second.getStartTimecode());
		assertEquals(4000, second.getStopTimecode());
		assertEquals(3, reloaded.getNextChunkIndex());
		// Three 2000 ms chunks from 0 to 6000 give a video duration of 6000.
		assertEquals(6000, reloaded.getRecordedDuration(DvrManifestBase.CHANNEL_VIDEO));
		assertEquals("c0", ((DvrManifestChunkEntry)second).getDvrArtifact().container);
	}

	@Test
	public void disjointChunkRangesHaveNoCommonChunk()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 5), new IndexRange(10, 15)).isEmpty());
	}

	@Test
	public void audioOnlyChunkIsNotStoredWhileNotRecording()
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(new DvrLiveStreamManager(), "radio");
		// The returned index -1 means the audio packet (type 8) was not stored.
		assertEquals(-1, store.storeChunks(0, null, 1000, new DvrPacketHolder(null, 8, 10, false, 5000, 450000), 0, null).index);
	}

	@Test
	public void loadingWithoutAStorageFileSystemFindsNoRecordings()
	{
		// The instance initializer of an anonymous subclass sets the loader's appInstance and
		// streamName fields.
		DvrRecordingsLoader loader = new DvrRecordingsLoader() {{ appInstance = new Application("live", new VHost("t-dvr-loader")).getAppInstance("_definst_"); streamName = "cam"; }};
		// The class name given cannot be found, and loading must still complete without an
		// exception.
		loader.setFileSystemClass("no.such.DvrFileSystem");
		assertDoesNotThrow(loader::loadArchivedRecordings);
	}

	@Test
	public void responseHeaderReadInTwoPartsIsKeptWhole()
	{
		// The status line and the closing blank line come from two separate streams, so the
		// header's end is split across reads.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream("HTTP/1.1 200 OK\r\n".getBytes()), new ByteArrayInputStream("\r\n".getBytes()));
		// The subclass replaces the socket with one whose streams are in memory, so sendRequest
		// never connects. header() sends an empty request and decodes the first headerLength bytes
		// of the returned buffer.
		var reader = new HTTPDvrByteReader("localhost", 80) {
			{ socket = new Socket() {
				public InputStream getInputStream() { return in; }
				public OutputStream getOutputStream() { return new ByteArrayOutputStream(); } }; }
			String header() { SendResult r = sendRequest(new byte[0], 0, false); return new String(r.buffer, 0, (int)r.headerLength); } };
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", reader.header());
	}
}
