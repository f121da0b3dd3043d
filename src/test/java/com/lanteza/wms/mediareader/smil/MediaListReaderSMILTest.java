package com.lanteza.wms.mediareader.smil;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.VHost;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MediaListUtils.parseMediaList on a SMIL file, through the reader the VHost's MediaReaders list names for "smil".
 * The file read stops (DirectRandomAccessReader opens with a hidden mode, which RandomAccessFile refuses); the list is
 * then read from the same bytes through MemoryRandomAccessReader.
 */
public class MediaListReaderSMILTest
{
	@TempDir
	Path dir;

	static final String SMIL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<smil title=\"t\"><head></head><body><switch>\n"
		+ " <video src=\"mp4:a_500.mp4\" system-bitrate=\"500000\" width=\"640\" height=\"360\" title=\"Low\" clipBegin=\"2s\" clipEnd=\"12.5\">\n"
		+ "  <param name=\"videoBitrate\" value=\"436000\" valuetype=\"data\"/><param name=\"audioBitrate\" value=\"64000\" valuetype=\"data\"/>\n"
		+ "  <param name=\"videoCodecId\" value=\"avc1.42001e\" valuetype=\"data\"/></video>\n"
		+ " <video src=\"mp4:a_1500.mp4\" systemBitrate=\"1500000\" width=\"1280\" height=\"720\"/>\n"
		+ " <audio src=\"mp4:a_de.mp4\" system-language=\"de\"><param name=\"audioCodecId\" value=\"mp4a.40.2\"/></audio>\n"
		+ " <textstream src=\"a.ttml\" system-language=\"en,fr\"><param name=\"isCC\" value=\"true\"/></textstream>\n"
		+ "</switch></body></smil>\n";
	static final byte[] BYTES = SMIL.getBytes(StandardCharsets.UTF_8);

	/** the reader class is named, not handed over: this one holds the SMIL bytes */
	public static class Bytes extends MemoryRandomAccessReader
	{
		public Bytes()
		{
			super(BYTES, 0, BYTES.length);
		}
	}

	/** a site's own list reader built on the SMIL one: it reads the media read type it was opened with */
	public static class TypedReader extends MediaListReaderSMIL
	{
		static String seen;

		@Override
		public MediaList getMediaList()
		{
			seen = mediaReadType;
			return null;
		}
	}

	@Test
	void readerKeepsTheMediaReadTypeItIsOpenedWith()
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		MediaReaderItem item = new MediaReaderItem("smil", TypedReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", item);

		MediaListUtils.parseMediaList(ai, "a", "smil", null);
		assertEquals("smil", TypedReader.seen);
	}

	@Test
	void parsesSmilFileIntoRenditions() throws Exception
	{
		// the file mapper splits a stream name on a hidden string (each character a folder): a one-letter name maps to <storage>/a.smil
		Files.writeString(dir.resolve("a.smil"), SMIL);
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		ai.setStreamStorageDir(dir.toString());

		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		item.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", item); // as MediaReaders.xml would define it

		assertNull(MediaListUtils.parseMediaList(ai, "b", "smil", null), "missing file");
		assertNull(MediaListUtils.parseMediaList(ai, "a", "xyz", null), "no reader for the extension");
		assertNull(MediaListUtils.parseMediaList(ai, "a", "smil", null), "the file read stops at its hidden mode");

		item.getProperties().setProperty("", Bytes.class.getName()); // the reader class setting, under its hidden name
		MediaList ml = MediaListUtils.parseMediaList(ai, "a", "smil", null);
		assertNotNull(ml);
		MediaListSegment segment = ml.getFirstSegment();
		List<MediaListRendition> r = segment.getRenditions();
		assertEquals(4, r.size());

		MediaListRendition low = r.get(0);
		assertEquals(9, low.getType());
		assertEquals("mp4:a_500.mp4", low.getName());
		assertEquals(500000, low.getBitrateTotal());
		assertEquals(436000, low.getBitrateVideo());
		assertEquals(64000, low.getBitrateAudio());
		assertEquals(640, low.getWidth());
		assertEquals(360, low.getHeight());
		assertEquals("Low", low.getTitle());
		assertEquals("avc1.42001e", low.getVideoCodecId());
		assertEquals(2000, low.getPlayStart());
		assertEquals(10500, low.getPlayDuration());

		MediaListRendition high = r.get(1);
		assertEquals("mp4:a_1500.mp4", high.getName());
		assertEquals(1500000, high.getBitrateTotal());
		assertArrayEquals(new int[]{1280, 720}, high.getSize());
		assertEquals(-1, high.getPlayDuration());

		MediaListRendition audio = r.get(2);
		assertEquals(8, audio.getType());
		assertEquals("de", audio.getLanguage());
		assertEquals("mp4a.40.2", audio.getCodecId());

		MediaListRendition text = r.get(3);
		assertEquals(18, text.getType());
		assertEquals("en,fr", text.getLanguage());
		assertTrue(text.getProperties().getPropertyBoolean("isCC", false));
	}
}
