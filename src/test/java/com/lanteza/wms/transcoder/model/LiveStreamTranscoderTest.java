/*
 * Exercises three parts of the live transcoder model without a running server: the factory path
 * and the app instance's listener registry, the sorter thread's release timing, and the parsing of
 * native parameter text by its declared type. The sorter test runs a real thread, so the sender
 * lambda and the assertions share one list under its own lock, and the test waits in bounded polls
 * instead of asserting straight after each call. The parameter test needs no thread or server
 * objects.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.VHost;

// The live transcoder is licence-gated at construction; behind the gate the encoders hand their packets
// to the session's packet sorter, which releases them per destination in timecode order.
public class LiveStreamTranscoderTest
{
	@Test
	public void factoryGetsNoTranscoderWithoutALicence()
	{
		VHost vhost = new VHost("_defaultVHost_");
		Application app = new Application("live", vhost);
		IApplicationInstance appInstance = app.getAppInstance("_definst_");
		// The "live" stream type is put on the VHost before the next call so that
		// getStreamClientless can make a stream of that type.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");
		stream.setName("camera1");
		assertSame(appInstance, stream.getStreams().getAppInstance());

		// Counts every create, init and destroy callback, so the zero below shows that no notice
		// went out for a transcoder that could not be made.
		AtomicInteger notified = new AtomicInteger();
		appInstance.addLiveStreamTranscoderListener(new ILiveStreamTranscoderNotify()
		{
			public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder ltc, IMediaStream s) { notified.incrementAndGet(); }
			public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder ltc, IMediaStream s) { notified.incrementAndGet(); }
			public void onLiveStreamTranscoderInit(ILiveStreamTranscoder ltc, IMediaStream s) { notified.incrementAndGet(); }
		});

		// The factory hands back null here, while calling the constructor directly throws
		// LicensingException.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName())));
		assertEquals(0, notified.get());
		assertThrows(LicensingException.class, () -> new LiveStreamTranscoder());
	}

	/**
	 * Polls every 5 ms for up to 3 seconds, reading the size under the list's lock because the
	 * sender adds under that same lock. On a timeout it returns quietly and leaves the failure to
	 * the caller's assertion.
	 */
	static void waitFor(List<?> list, int size) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
		{
			synchronized (list)
			{
				if (list.size() >= size)
					return;
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void packetSorterReleasesInTimecodeOrder() throws Exception
	{
		List<String> released = new ArrayList<String>();
		ITranscoderWorkerSorterSender sender = holder -> {
			synchronized (released)
			{
				released.add(holder.packetType + "@" + holder.packetTimecode + ":" + holder.fragmentList.size());
			}
		};

		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(5000);
		sorter.setFlushInterval(10);
		// Daemon, so a failing test that skips shutdown does not keep the JVM alive.
		sorter.setDaemon(true);
		sorter.start();
		try
		{
			byte[] frame = new byte[12];
			// Added out of order on purpose. With a 5000 buffer, feeding to 10000 makes 0, 20 and
			// 40 due, but 9800 needs 14800, so it stays held.
			long[] videoTimecodes = { 40, 0, 20, 9800 };
			for (long tc : videoTimecodes)
			{
				TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sender, 9, tc, null);
				// The expected ":15" shows that fragmentList.size() gives the total of 5 + 10
				// bytes, not the count of two fragments.
				h.addFragment(new byte[5], 0, 5);
				h.addFragment(frame, 2, 10);
				sorter.addVideoPacket("720p", h);
			}
			sorter.addAudioPacket("720p", new TranscoderPacketSorterHolder(sender, 8, 10, null));
			sorter.addAudioPacket("720p", new TranscoderPacketSorterHolder(sender, 8, 20, null));

			// nothing is due until the transcoder has been fed past timecode + buffer size
			sorter.addVideoSubmitTimecode(3000);
			// Gives the sorter several 10 ms flush passes in which it must still release nothing.
			Thread.sleep(60);
			synchronized (released)
			{
				assertTrue(released.isEmpty(), released.toString());
			}

			sorter.addAudioSubmitTimecode(10000);
			waitFor(released, 5);
			// Leaves time for the held 9800 packet to come out wrongly before the exact list is
			// checked.
			Thread.sleep(30);
			synchronized (released)
			{
				// Audio and video are merged by timecode, and at the tie on 20 the video packet
				// comes first.
				assertEquals(List.of("9@0:15", "8@10:0", "9@20:15", "8@20:0", "9@40:15"), released);
			}
		}
		finally
		{
			sorter.shutdown();
			sorter.join(3000);
		}
		// the rest goes out on shutdown
		assertFalse(sorter.isAlive());
		assertEquals("9@9800:15", released.get(released.size() - 1));
		assertEquals(6, released.size());
	}

	@Test
	public void nativeParameterValuesParseByTheirType()
	{
		TranscoderNativeParameterHolder bitrate = new TranscoderNativeParameterHolder();
		bitrate.settingIndex = 10007;
		bitrate.dataType = TranscoderNativeParameterValue.DATATYPE_INTEGER;
		// The text is trimmed and read as hex, so 0x400 gives 1024; text that is not a number
		// gives DATATYPE_NONE rather than an exception.
		TranscoderNativeParameterValue v = bitrate.toParamValue(" 0x400 ");
		assertEquals(TranscoderNativeParameterValue.DATATYPE_INTEGER, v.dataType);
		assertEquals(10007, v.settingIndex);
		assertEquals(1024, v.valueLong);
		assertEquals(TranscoderNativeParameterValue.DATATYPE_NONE, bitrate.toParamValue("fast").dataType);

		TranscoderNativeParameterHolder matrix = new TranscoderNativeParameterHolder();
		matrix.dataType = TranscoderNativeParameterValue.DATATYPE_DOUBLE;
		// Exactly three comma-separated values are required, with spaces allowed, so "1,2" gives
		// DATATYPE_NONE. valueToString joins the values with commas and prints -2 as -2.0.
		matrix.dataArrLength = 3;
		assertArrayEquals(new double[] { 1.5, -2, 0.25 }, matrix.toParamValue("1.5, -2,0.25").valueDoubleArray);
		assertEquals("1.5,-2.0,0.25", matrix.toParamValue("1.5, -2,0.25").valueToString());
		assertEquals(TranscoderNativeParameterValue.DATATYPE_NONE, matrix.toParamValue("1,2").dataType);

		TranscoderNativeParameterHolder flag = new TranscoderNativeParameterHolder();
		flag.dataType = TranscoderNativeParameterValue.DATATYPE_BOOLEAN;
		assertEquals(1, flag.toParamValue("true").valueLong);
		// Any nonzero number counts as true.
		assertEquals(1, flag.toParamValue("5").valueLong);
		assertEquals(0, flag.toParamValue("false").valueLong);
	}
}
