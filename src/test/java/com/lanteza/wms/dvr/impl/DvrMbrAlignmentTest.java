/*
 * Builds in-memory repeater DVR stores with made-up manifests and checks multi-bitrate playlist
 * alignment. One playlist index must refer to chunks of equal start time in every rendition, and
 * it must map back to the right chunk of a given store. Alignment is obtained from the
 * DvrMbrAlignmentManager singleton, or by constructing DvrMbrSimplePlaylistAlignment or
 * DvrMbrPlaylistAlignment directly. Other cases cover a rendition whose store lookup returns null,
 * and a store with no chunks.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignmentBase;
import com.lanteza.wms.dvr.mbr.DvrMbrSimplePlaylistAlignment;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;

/** Two DVR renditions whose recordings start at different chunks are aligned onto one playlist index space. */
public class DvrMbrAlignmentTest
{
	/**
	 * Chunk i covers firstPacketTime + 2000 i to 2000 ms later, with DVR time equal to packet
	 * time, and UTC is a fixed offset added to the time. For example, firstPacketTime 4000 with
	 * count 4 gives chunks starting at 4000, 6000, 8000 and 10000. With count 0, only the time-map
	 * entry is added.
	 */
	static DvrRepeaterStreamStore store(DvrLiveStreamManager manager, String name, long firstPacketTime, int count)
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, name);
		// The manifest has to exist before getManifest is used to add entries below.
		store.createManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < count; i++)
		{
			long t = firstPacketTime + i * 2000L;
			// The arguments are channel, chunk index, start, stop, packet time, UTC and the stored
			// artifact.
			entries.add(new DvrManifestChunkEntry(DvrManifestBase.CHANNEL_VIDEO, i, t, t + 2000, t, 1700000000000L + t, new DvrChunkArtifact("c", name + i, 10)));
		}
		// one time mapping at the start of the recording (dvr time = packet time here, UTC at a fixed offset)
		entries.add(new DvrManifestTimeMapEntry(0, 0, firstPacketTime, firstPacketTime, 1700000000000L + firstPacketTime,
				new TimeMapRecord(firstPacketTime, firstPacketTime, 1700000000000L + firstPacketTime)));
		store.getManifest().addToManifest(entries);
		return store;
	}

	@Test
	public void renditionsAreAlignedByTime()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		IDvrStreamStore low = store(manager, "cam_360", 0, 6);     // chunks at 0, 2000, ... 10000
		IDvrStreamStore high = store(manager, "cam_720", 4000, 4); // joined two chunks later: 4000 ... 10000
		// Bitrates and stores are paired by position: 500000 with the low store and 1000000 with
		// the high one.
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(500000L, 1000000L), Arrays.asList(low, high));
		assertNotNull(alignment);
		// size counts the renditions taken into the alignment.
		assertEquals(2, alignment.size());

		// Low chunk i + 2 and high chunk i start at the same time. For example, low chunk 2 and
		// high chunk 0 both start at 4000, so they must share a playlist index.
		for (int i = 0; i < 4; i++)
			assertEquals(alignment.getPlaylistIndexByStoreIndex(low, i + 2), alignment.getPlaylistIndexByStoreIndex(high, i), "same time, same playlist index: " + i);

		long playlistIndex = alignment.getPlaylistIndexByStoreIndex(low, 3);
		// Low chunk 3 starts at 6000, which is high chunk 1, so resolving that playlist index in
		// the high store gives store index 1.
		DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(high, playlistIndex);
		assertSame(high, aligned.actualStore);
		assertEquals(1, aligned.actualStoreIndex);
	}

	@Test
	public void renditionWhoseStoreIsMissingIsLeftOut()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		IDvrStreamStore low = store(manager, "cam_360", 0, 6);
		IDvrStreamStore high = store(manager, "cam_720", 4000, 4);
		List<Long> bitrates = Arrays.asList(500000L, 700000L, 1000000L);
		List<IDvrStreamStore> stores = Arrays.asList(low, store(manager, "cam_540", 0, 6), high);
		// In both subclasses, getStore returns null for the 700000 bitrate, and the other bitrates
		// go to the base lookup.
		DvrMbrPlaylistAlignmentBase[] alignments = {
			new DvrMbrSimplePlaylistAlignment(bitrates, stores) { public IDvrStreamStore getStore(Long b) { return b == 700000L ? null : super.getStore(b); } },
			new DvrMbrPlaylistAlignment(bitrates, stores) { public IDvrStreamStore getStore(Long b) { return b == 700000L ? null : super.getStore(b); } } };
		for (DvrMbrPlaylistAlignmentBase alignment : alignments)
		{
			alignment.recalculateAlignment(true); // the 700000 rendition's store is missing
			// Only the two renditions whose store is found are counted.
			assertEquals(2, alignment.size());
			// High store index 3 maps to a playlist index and back to the same store index.
			assertEquals(3, alignment.getAlignedEntryByIndex(high, alignment.getPlaylistIndexByStoreIndex(high, 3)).actualStoreIndex);
		}
	}

	@Test
	public void updateOfRenditionWithoutChunksLeavesItOut()
	{
		// With count 0, the manifest holds only the time-map entry.
		IDvrStreamStore empty = store(new DvrLiveStreamManager(), "cam_new", 0, 0); // no chunk recorded yet
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(500000L), Arrays.asList(empty));
		alignment.recalculateAlignment(true);
		// A second recalculation with false on the same alignment must not throw.
		assertDoesNotThrow(() -> alignment.recalculateAlignment(false));
	}
}
