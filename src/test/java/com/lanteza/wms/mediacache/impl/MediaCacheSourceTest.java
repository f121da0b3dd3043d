package com.lanteza.wms.mediacache.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

/**
 * The media cache picks the source of a media name by prefix and refuses names no source has.
 * MediaCache.xml names are erased, so the cache is configured the way MediaCacheImpl.start applies a loaded config
 * (store, then source) and started from MediaCache.init. Not covered: reading an existing item (a new store item
 * never gets its path: MediaCacheStoreItem.buildBasePath pads with an erased literal and loops), and the HTTP source
 * (its request lines are erased strings, so no origin can answer them).
 */
public class MediaCacheSourceTest
{
	@TempDir
	Path dir;

	@Test
	public void resolvesSourceByPrefix() throws Exception
	{
		Path sourceDir = Files.createDirectories(dir.resolve("origin"));
		Files.write(sourceDir.resolve("sample.mp4"), new byte[16]);

		MediaCache cache = new MediaCache();
		try
		{
			cache.init();
			MediaCacheStore store = new MediaCacheStore();
			store.setPath(Files.createDirectories(dir.resolve("store")).toString());
			// 10 MB, that is 10,485,760 bytes, which is far above the single 16-byte source file.
			store.setMaxSize(10L * 1024 * 1024);
			store.initFolders();
			store.init();
			cache.addStore(store);

			MediaCacheSourceBasic source = new MediaCacheSourceBasic();
			source.setName("files");
			source.setPrefix("filecache/");
			// With the prefix "filecache/", the name "filecache/sample.mp4" stands for sample.mp4
			// in this folder.
			source.setSourcePath(sourceDir.toString() + "/");
			source.setBaseClass(MediaCacheItemFileImpl.class.getName());
			source.setDefaultBlockSize(16384);
			source.setMaxTimeToLive(60000);
			source.setMinTimeToLive(10000);
			cache.addSource("files", source);

			// A name with no registered prefix resolves to no source, so acquireReader below must
			// return null for it too.
			assertNull(cache.getSourceFromMediaName("other/sample.mp4"));
			assertSame(source, cache.getSourceFromMediaName("filecache/sample.mp4"));
			assertNull(cache.acquireReader("filecache/missing.mp4"));
			// Looking up a missing item must leave the source folder unchanged.
			assertFalse(Files.exists(sourceDir.resolve("missing.mp4")), "a read of a missing file creates none");
			assertNull(cache.acquireReader("other/sample.mp4"));
			assertFalse(cache.cacheItemExists("filecache/missing.mp4"));
		}
		finally
		{
			// Shutdown runs in finally so the started cache is stopped even when an assertion
			// fails.
			cache.shutdown();
		}
	}
}
