package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.vhost.*;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A VOD stream of the file stream type plays an MP3 file: PlaylistPlayer.play writes its frames to the client's output.
 * The file read stops (DirectRandomAccessReader opens with a hidden mode, which RandomAccessFile refuses): nothing is
 * sent. The player then plays the same bytes through MemoryRandomAccessReader.
 */
public class PlaylistPlayerTest
{
	@TempDir
	Path dir;

	static final int FRAMES = 40; // over one read-ahead block (16384 bytes): MemoryRandomAccessReader reads whole blocks only
	/**
	 * 144 * 128000 / 44100 = 417.96, truncated to 417 without padding; 40 frames make 16680 bytes.
	 */
	static final int FRAME_SIZE = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no padding

	/**
	 * Static because Bytes is created by class name with no arguments. It must be set before play.
	 */
	static byte[] bytes;

	/** the reader class is named, not handed over: this one holds the bytes the test gives */
	public static class Bytes extends MemoryRandomAccessReader
	{
		public Bytes()
		{
			super(bytes, 0, bytes.length);
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from)
	{
		outer:
		for (int i = from; i + needle.length <= hay.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static byte[] frame(int f)
	{
		// FF FB 90 C0 is the frame header of MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono. The
		// fifth byte, f * 31 + 4, differs for each of the 40 frames, so each frame is found
		// exactly.
		return new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0, (byte)(f * 31 + 4)};
	}

	byte[] play(String readerClass) throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getIOScheduler().init(2); // as VHost.init starts it: the reader's read-ahead runs on it
		try
		{
			vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamFile.class.getName(), MediaStreamFilePlay.class.getName()));
			MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
			item.setFileExtension("mp3");
			vhost.getMediaReaders().getMediaReaderDefs().put("mp3", item); // as MediaReaders.xml would define it
			IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
			ai.setStreamStorageDir(dir.toString());
			// the reader's random access class is a media reader property under a hidden name, i.e. "" at run time
			ai.getMediaReaderProperties().setProperty("", readerClass);

			Client client = (Client)vhost.getClient(-1, true);
			client.setAppInstance(ai);
			client.setIsConnected(true); // as the connect command leaves an accepted client
			IMediaStream stream = MediaStreamFactory.createStream("file", ai.getStreams(), 1);
			assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
			stream.setClient(client);
			// as ModuleCore.play does for a play with reset
			stream.setOpen(true);
			stream.setPlay(true);
			stream.setName("a", null, "mp3", "", 0, -1, 1);
			client.addPlayStreams(stream);
			stream.getPlayer().reset(true);
			stream.getPlayer().interruptPlay();
			stream.getPlayer().startPlay();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// At most 50 passes 10 ms apart; stops early once the last frame has been sent.
			for (int i = 0; i < 50 && indexOf(out.toByteArray(), frame(FRAMES - 1), 0) < 0; i++)
			{
				stream.getPlayer().play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
				Thread.sleep(10);
			}
			stream.getPlayer().close();
			return out.toByteArray();
		}
		finally
		{
			// Runs even on failure, so the scheduler's threads do not outlive the test.
			vhost.getIOScheduler().terminate();
		}
	}

	@Test
	public void playsMp3FramesToTheClient() throws Exception
	{
		bytes = new byte[FRAMES * FRAME_SIZE];
		for (int f = 0; f < FRAMES; f++)
		{
			int o = f * FRAME_SIZE;
			System.arraycopy(frame(f), 0, bytes, o, 4);
			for (int i = 4; i < FRAME_SIZE; i++)
				bytes[o + i] = (byte)(f * 31 + i);
		}
		// the file mapper splits a stream name on a hidden string (each character a folder): a one-letter name maps to <storage>/a.mp3
		Files.write(dir.resolve("a.mp3"), bytes);
		// Not even the first frame is sent through this reader.
		assertEquals(-1, indexOf(play(DirectRandomAccessReader.class.getName()), frame(0), 0), "the file read stops at its hidden mode");

		byte[] sent = play(Bytes.class.getName());
		int from = 0;
		for (int f = 0; f < FRAMES; f++)
		{
			int at = indexOf(sent, frame(f), from);
			// at > from: each frame is found after the previous one, and frame 0 comes after its
			// tag header.
			assertTrue(at > from, "frame " + f + " sent in order");
			// 0x2E = 0010 11 1 0: format 2 (MP3), rate 3 (44 kHz), 16-bit size, mono.
			assertEquals(0x2E, sent[at - 1] & 0xFF, "audio tag header: MP3, 44 kHz, 16 bit, mono");
			from = at;
		}
	}
}
