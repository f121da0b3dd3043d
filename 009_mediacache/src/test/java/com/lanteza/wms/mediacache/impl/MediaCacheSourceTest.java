package com.lanteza.wms.mediacache.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

/**
 * J38: the media cache hands out a source file's bytes through a cache reader (blocks read from the source and kept
 * in a local store). MediaCache.xml names are erased, so the cache is configured the way MediaCacheImpl.start applies
 * a loaded config (store, then source) and started from MediaCache.init. The HTTP source is not used: its request
 * lines are erased strings, so no origin can answer them.
 */
public class MediaCacheSourceTest
{
	@TempDir
	Path dir;

	@Test
	public void readsSourceBytesThroughCache() throws Exception
	{
		byte[] media = new byte[70000];
		for (int i = 0; i < media.length; i++)
			media[i] = (byte)(i * 31 + 7);
		Path sourceDir = Files.createDirectories(dir.resolve("origin"));
		Files.write(sourceDir.resolve("sample.mp4"), media);

		org.apache.log4j.BasicConfigurator.configure(); MediaCache cache = new MediaCache();
		try
		{
			cache.init();
			MediaCacheStore store = new MediaCacheStore();
			store.setPath(Files.createDirectories(dir.resolve("store")).toString());
			store.setMaxSize(10L * 1024 * 1024);
			store.initFolders();
			store.init();
			cache.addStore(store);

			MediaCacheSourceBasic source = new MediaCacheSourceBasic();
			source.setName("files");
			source.setPrefix("filecache/");
			source.setSourcePath(sourceDir.toString() + "/");
			source.setBaseClass(MediaCacheItemFileImpl.class.getName());
			source.setDefaultBlockSize(16384);
			source.setMaxTimeToLive(60000);
			source.setMinTimeToLive(10000);
			cache.addSource("files", source);

			assertNull(cache.getSourceFromMediaName("other/sample.mp4"));
			assertSame(source, cache.getSourceFromMediaName("filecache/sample.mp4"));
			assertNull(cache.acquireReader("filecache/missing.mp4"));

			IMediaCacheReader reader = cache.acquireReader("filecache/sample.mp4");
			assertNotNull(reader);
			assertEquals(media.length, reader.length());
			byte[] got = new byte[media.length];
			int pos = 0;
			for (int tries = 0; pos < got.length && tries < 1000; tries++)
			{
				int n = reader.read(got, pos, got.length - pos);
				if (n > 0)
					pos += n;
			}
			assertArrayEquals(media, got);
			reader.seek(50000);
			byte[] part = new byte[8];
			assertEquals(8, reader.read(part, 0, 8));
			assertEquals(media[50003], part[3]);
			assertTrue(cache.cacheItemExists("filecache/sample.mp4"));
			cache.releaseReader(reader);
		}
		finally
		{
			cache.shutdown();
		}
	}
}
