/*
 * Records a live stream in two ways: to an FLV file through LiveStreamRecorderFLV, and through
 * LiveStreamRecorderMediaWriter to a writer looked up by type name. Each of these tests feeds
 * video packets into a live stream and starts the recorder. Because the recorder writes on its own
 * thread, the test then polls the output for at most 200 × 20 ms, about 4 s, before it stops the
 * recorder and asserts. The FLV test checks the file signature, the tag header in front of the key
 * frame and the order of the frames. Two smaller tests cover HTML escaping on the record page and
 * the range of a crontab minute field.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.crontab.CrontabField;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/** A live stream's packets recorded to an FLV file by LiveStreamRecorderFLV (its worker thread writes them). */
public class LiveStreamRecorderFLVTest
{
	@TempDir
	Path home;

	/**
	 * Feeds one whole video packet: the timecode and size are set, then the full frame is added in
	 * a single addVideoData call that matches the declared size.
	 */
	static void video(IMediaStream stream, byte[] data, long tc)
	{
		stream.setVideoTC(tc, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	/**
	 * Returns the first offset where needle occurs in hay, or -1. A needle longer than hay gives
	 * -1, and an empty needle gives 0.
	 */
	static int indexOf(byte[] hay, byte[] needle)
	{
		for (int i = 0; i + needle.length <= hay.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle))
				return i;
		return -1;
	}

	@Test
	public void recordsLivePacketsToFlv() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		// a stream the map does not count (a counted one gets no packets without a licence, see LiveIntakeTest)
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 2);
		stream.setName("cam1");

		// The first bytes follow the FLV video tag body layout: 0x17 0 marks an AVC sequence
		// header (key frame, config), 0x17 1 marks a key frame NAL unit, and 0x27 1 marks an inter
		// frame.
		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte)0x88, 0x5a};
		byte[] interFrame = {0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, (byte)0x9a, 0x3c};
		video(stream, config, 0);
		video(stream, keyFrame, 0);
		// Timecodes run 40, 80 … 400, which gives 10 inter frames. Together with the config packet
		// and the key frame, that is the 12 play packets checked below.
		for (long tc = 40; tc <= 400; tc += 40)
			video(stream, interFrame, tc);
		((MediaStreamLive)stream).flush();
		assertEquals(12, stream.getPlayPackets().size());

		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		// init(appInstance) is skipped: it builds LiveStreamRecordFileVersionDelegate, whose date patterns are erased strings
		File out = home.resolve("cam1.flv").toFile();
		// The recorder writes the file on its worker thread, so the bytes must be polled for
		// rather than read at once.
		recorder.startRecording(stream, out.getAbsolutePath(), false, new HashMap<String, Object>(), 0);
		byte[] flv = new byte[0];
		// The loop stops as soon as the inter frame bytes appear, or after 200 tries of 20 ms
		// each.
		for (int i = 0; i < 200 && indexOf(flv, interFrame) < 0; i++)
		{
			Thread.sleep(20);
			flv = Files.readAllBytes(out.toPath());
		}
		recorder.stopRecording();
		// The file is read again after stopRecording so that any bytes written while closing are
		// included.
		flv = Files.readAllBytes(out.toPath());

		assertEquals('F', flv[0]);
		assertEquals('L', flv[1]);
		assertEquals('V', flv[2]);
		int key = indexOf(flv, keyFrame);
		// Requiring key > 11 keeps key - 11 inside the file and after its first byte.
		assertTrue(key > 11, "key frame written as a tag body");
		// An FLV tag header is 11 bytes: type, 24-bit data size, 24-bit timestamp plus 1 extended
		// byte, and 3-byte stream id. The type therefore sits at key - 11 and the size at key - 10
		// to key - 8; for this 12-byte frame the size bytes are 00 00 0C.
		assertEquals(9, flv[key - 11]); // tag type video
		assertEquals(keyFrame.length, ((flv[key - 10] & 0xff) << 16) | ((flv[key - 9] & 0xff) << 8) | (flv[key - 8] & 0xff));
		// indexOf finds the first inter frame, which must come after the key frame.
		assertTrue(indexOf(flv, interFrame) > key);
		// closing rewrites the header flags to the tracks seen (video only) through a file opened with a hidden mode,
		// which RandomAccessFile refuses: the flags stay as first written (audio and video)
		assertEquals(5, flv[4]);
	}

	/** A media writer that keeps the video packets handed to it. */
	public static class CapturingWriter implements IMediaWriter
	{
		/**
		 * The writer is registered by class name, so the test holds no instance of it and reads
		 * captured packets from this static list. CopyOnWriteArrayList lets the recorder's thread
		 * add packets while the test thread polls.
		 */
		static final List<ByteBuffer> video = new CopyOnWriteArrayList<ByteBuffer>();
		public long getDuration() { return 0; }
		public void putMetaData(String key, AMFData value) {}
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream stream) {}
		public void setVersionFile(boolean versionFile) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		@SuppressWarnings("unchecked")
		public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List fileOnCuePointPackets, boolean complete, boolean closeOnComplete)
		{
			// Only the video buffers are kept; audio, data, timecodes and cue points are ignored.
			video.addAll(videoBuffers);
		}
	}

	@Test
	public void mediaWriterRecorderHandsLivePacketsToItsWriter() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaWriters().getMediaWriterDefs().put("capture", new MediaWriterItem("capture", CapturingWriter.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 2);
		stream.setName("cam2");
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte)0x88, 0x5a};
		video(stream, keyFrame, 0);
		((MediaStreamLive)stream).flush();

		// The static list outlives each test, so it is emptied before recording starts.
		CapturingWriter.video.clear();
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("capture");
		recorder.startRecording(stream, home.resolve("cam2.mp4").toString(), false, new HashMap<String, Object>());
		for (int i = 0; i < 200 && CapturingWriter.video.isEmpty(); i++)
			Thread.sleep(20);
		// The state is read before stopRecording so that it shows the running recorder.
		int state = recorder.getRecorderState();
		recorder.stopRecording();

		assertEquals(1, state, "recording, not in error");
		assertEquals(1, CapturingWriter.video.size());
		// ByteBuffer equality compares the remaining bytes, so the buffer handed over must hold
		// exactly the 12 key frame bytes.
		assertEquals(ByteBuffer.wrap(keyFrame), CapturingWriter.video.get(0));
	}

	@Test
	public void theRecordPageEscapesNamesAndMessages()
	{
		// Each of the four characters <, >, & and " becomes its entity, and all other text passes
		// through unchanged.
		assertEquals("cam &lt;1&gt; &amp; &quot;b&quot;", HTTPLiveStreamRecord.HTMLEncode("cam <1> & \"b\""));
	}

	// a segment schedule's minute field left as all values: it starts at minute 0 and runs out after minute 59
	@Test
	public void scheduleFieldOfAllValuesStepsThroughItsRange()
	{
		CrontabField minutes = new CrontabField(false);
		minutes.init(CrontabField.MINUTE_FIELD, "");

		// reset returns the first value of the range and makes it the current value.
		assertEquals(0, minutes.reset());
		assertEquals(0, minutes.get(), "the reset minute");
		// From minute 0, incrememnt returns 1.
		assertEquals(1, minutes.incrememnt(), "the next minute");
		minutes.set(59);
		// Starting from 59, the last minute, incrememnt returns -1 instead of wrapping to 0.
		assertEquals(-1, minutes.incrememnt(), "no minute after 59");
	}
}
