package com.lanteza.wms.mediawriter.h264;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.*;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.util.*;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.vhost.VHost;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MediaWriterH264.writePackets as a recorder calls it (writer made by MediaWriterFactory for a stream).
 * writePackets stops where it opens the media data file (the file mode is a hidden string, which RandomAccessFile
 * refuses); the next step, samples written to a media data file and the sample tables (QTWriterContextTrack) that the
 * moov box is built from, runs on files the test opens. The box fourCCs are hidden strings, so box headers go unchecked.
 */
public class MediaWriterH264Test
{
	@TempDir
	Path dir;

	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E, (byte)0x95, (byte)0xA0, 0x50};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static ByteBuffer bb(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return ByteBuffer.wrap(b);
	}

	@Test
	void writePacketsStopsAtTheFileMode() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance ai = new Application("rec", vhost).getAppInstance("_definst_");
		ai.setStreamStorageDir(dir.toString());
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(ai.getStreams(), 0, new WMSProperties());
		stream.setName("a", null, "mp4", null, 0, -1, 1); // one letter: the file mapper splits names on a hidden string
		IMediaWriter writer = MediaWriterFactory.getInstance(vhost.getMediaWriters(), "mp4", stream);
		assertTrue(writer instanceof MediaWriterH264);

		List<ByteBuffer> a = new ArrayList<>(), v = new ArrayList<>(), d = new ArrayList<>();
		List<Long> at = new ArrayList<>(), vt = new ArrayList<>(), dt = new ArrayList<>();
		ByteArrayOutputStream cfg = new ByteArrayOutputStream();
		cfg.writeBytes(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		cfg.writeBytes(SPS);
		cfg.writeBytes(new byte[]{1, 0, (byte)PPS.length});
		cfg.writeBytes(PPS);
		v.add(ByteBuffer.wrap(cfg.toByteArray())); vt.add(0L);
		v.add(bb(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22)); vt.add(0L);
		v.add(bb(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x33)); vt.add(40L);
		v.add(bb(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x44)); vt.add(40L); // timecodes are deltas to the track's previous packet
		a.add(bb(0xAF, 0, 0x12, 0x10)); at.add(0L);
		a.add(bb(0xAF, 1, 0x21, 0x55)); at.add(0L);
		a.add(bb(0xAF, 1, 0x21, 0x66)); at.add(23L);
		a.add(bb(0xAF, 1, 0x21, 0x77)); at.add(23L);
		writer.writePackets(a, v, d, at, vt, dt, null, true, false);

		assertTrue(v.isEmpty() && vt.isEmpty() && a.isEmpty() && at.isEmpty(), "writePackets takes the packets");
		// the media data file opens with a hidden mode, which RandomAccessFile refuses: no file, no sample written
		assertFalse(Files.exists(dir.resolve("a.mp4")));
		assertEquals(0, ((MediaWriterH264)writer).getDuration());
	}

	static int row(byte[] block, int bytesPerRow, int row, int col)
	{
		return BufferUtils.byteArrayToInt(block, row * bytesPerRow + col * 4, 4);
	}

	@Test
	void trackBuildsSampleTablesFromTheSamplesWritten() throws Exception
	{
		QTWriterContext ctx = new QTWriterContext();
		try (RandomAccessFile mdat = new WowzaRandomAccessFile(dir.resolve("m").toFile(), "rw");
			RandomAccessFile tmp = new WowzaRandomAccessFile(dir.resolve("t").toFile(), "rw"))
		{
			ctx.setTmpOut(tmp);
			QTWriterContextTrack video = ctx.getVideoTrack();
			QTWriterContextTrack audio = ctx.getAudioTrack();
			assertEquals(90000, video.getTimescale());
			byte[] data = new byte[64];
			mdat.write(new byte[16]); // file header before the first sample
			video.addPacket(mdat, data, 0, 10, true, 0, 0);
			video.addPacket(mdat, data, 0, 11, false, 3600, 7200);
			video.addPacket(mdat, data, 0, 12, false, 7200, 0);
			audio.addPacket(mdat, data, 0, 6, false, 0);
			video.addPacket(mdat, data, 0, 13, true, 10800, 0);
			ctx.flush(mdat);

			assertEquals(4, video.getTotalSampleCount());
			assertEquals(4 * 3600, video.getDuration(), "last sample lasts as long as the one before");
			assertEquals(160, video.getDuration(1000));

			byte[] stsz = video.getSTSZ().getBlock(0);
			assertEquals(4, video.getSTSZ().getItemCount());
			assertFalse(video.getSTSZ().isAllSameSize());
			for (int i = 0; i < 4; i++)
				assertEquals(10 + i, row(stsz, 4, i, 0));

			// two chunks: samples 1-3 at 16, sample 4 after the audio sample
			byte[] stco = video.getSTCO().getBlock(0);
			assertEquals(2, video.getSTCO().getItemCount());
			assertEquals(16, BufferUtils.byteArrayToLong(stco, 0, 8));
			assertEquals(16 + 10 + 11 + 12 + 6, BufferUtils.byteArrayToLong(stco, 8, 8));
			byte[] stsc = video.getSTSC().getBlock(0);
			assertEquals(2, video.getSTSC().getItemCount());
			assertArrayEquals(new int[]{1, 3, 1, 2, 1, 1}, new int[]{row(stsc, 12, 0, 0), row(stsc, 12, 0, 1), row(stsc, 12, 0, 2), row(stsc, 12, 1, 0), row(stsc, 12, 1, 1), row(stsc, 12, 1, 2)});

			byte[] stss = video.getSTSS().getBlock(0);
			assertEquals(2, video.getSTSS().getItemCount());
			assertEquals(1, row(stss, 4, 0, 0));
			assertEquals(4, row(stss, 4, 1, 0));

			byte[] stts = video.getSTTS().getBlock(0);
			assertEquals(1, video.getSTTS().getItemCount());
			assertEquals(4, row(stts, 8, 0, 0));
			assertEquals(3600, row(stts, 8, 0, 1));

			byte[] ctts = video.getCTTS().getBlock(0);
			assertEquals(3, video.getCTTS().getItemCount());
			assertArrayEquals(new int[]{1, 0, 1, 7200, 2, 0}, new int[]{row(ctts, 8, 0, 0), row(ctts, 8, 0, 1), row(ctts, 8, 1, 0), row(ctts, 8, 1, 1), row(ctts, 8, 2, 0), row(ctts, 8, 2, 1)});

			assertEquals(1, audio.getSTCO().getItemCount());
			assertEquals(16 + 10 + 11 + 12, BufferUtils.byteArrayToLong(audio.getSTCO().getBlock(0), 0, 8));
			assertEquals(0, audio.getSTSS().getItemCount(), "audio has no sync sample table");
		}
	}

	@Test
	void directWriterTargetsTheStreamsWriteFile() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance ai = new Application("rec", vhost).getAppInstance("_definst_");
		ai.setStreamStorageDir(dir.toString());
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(ai.getStreams(), 0, new WMSProperties());
		stream.setName("a", null, "mp4", null, 0, -1, 1);
		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(ai, stream, dir.toString(), "a", "mp4");
		// a new recording: the file mapper's read side would name the bare stream name, with no file there yet
		assertEquals(dir.resolve("a.mp4").toString(), writer.getPath());
	}

	@Test
	void speexCodecConfigComesOnlyFromAValidFrame()
	{
		// wideband Speex frame: narrowband mode 3 (160 bits) then a high-band layer of mode 1 (36 bits)
		byte[] frame = new byte[25];
		frame[0] = 0x18;
		frame[20] = (byte)0x90;
		QTWriterCodecConfigSpeex whole = new QTWriterCodecConfigSpeex();
		whole.extractAudioDataFromSpeexFrame(frame);
		assertEquals(16000, whole.getAudioSampleRate());
		QTWriterCodecConfigSpeex cut = new QTWriterCodecConfigSpeex();
		cut.extractAudioDataFromSpeexFrame(Arrays.copyOf(frame, 8));
		assertEquals(44100, cut.getAudioSampleRate(), "a frame cut short is no Speex frame: the default rate stays");
	}
}
