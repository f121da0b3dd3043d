package com.lanteza.wms.stream.record;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * A record stream made by the stream factory takes published packets piece by piece into its RecordReceiver.
 * (The hand-over to the writer thread goes through a map whose keys are erased strings, so the file itself is not
 * checked here; publish() is not called because it waits on that writer.)
 */
public class MediaStreamRecordTest
{
	@TempDir
	Path home;

	@Test
	public void receiverAssemblesPublishedPackets()
	{
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		// The null player class means the record stream type has no play side.
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		// Registered under the same name as the extension set on the stream below.
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IApplicationInstance appInstance = new Application("rec", vhost).getAppInstance("_definst_");
		// Points storage at the temp folder so nothing is written outside it.
		appInstance.setStreamStorageDir(home.toString());

		IMediaStream stream = MediaStreamFactory.createStream("record", appInstance.getStreams(), 1);
		assertTrue(stream instanceof MediaStreamRecord);
		MediaStreamRecord record = (MediaStreamRecord)stream;
		stream.setName("rec1", null, "mp4", null, 0, -1, 1);
		stream.setExt("mp4");
		stream.startPublishing();

		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		stream.setVideoTC(0, true);
		stream.setVideoSize(config.length);
		stream.startVideoPacket();
		stream.addVideoData(config, 0, 10);
		// 10 of 22 bytes are in, so 12 are missing.
		assertEquals(config.length - 10, stream.getVideoMissing());
		// The codec id is not known while the packet is incomplete.
		assertEquals(-1, record.getPublishVideoCodecId());
		// The remaining 12 bytes complete the packet; only after that is the codec id set.
		stream.addVideoData(config, 10, config.length - 10);
		assertEquals(config.length, stream.getVideoMissing()); // packet done, next one starts empty
		assertEquals(7, record.getPublishVideoCodecId());

		byte[] aacConfig = {(byte)0xaf, 0, 0x12, 0x10};
		// The audio packet arrives in one piece, so the codec id is set at once.
		stream.setAudioTC(0, true);
		stream.setAudioSize(aacConfig.length);
		stream.startAudioPacket();
		stream.addAudioData(aacConfig, 0, aacConfig.length);
		assertEquals(10, record.getPublishAudioCodecId());
	}
}
