package com.lanteza.wms.mediawriter.h264;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.vhost.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MediaWriterH264Test
{
	@TempDir
	Path dir;

	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E, (byte)0x95, (byte)0xA0, 0x50};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static ByteBuffer bb(int... v) { byte[] b = new byte[v.length]; for (int i = 0; i < v.length; i++) b[i] = (byte)v[i]; return ByteBuffer.wrap(b); }

	@Test
	void probe() throws Exception
	{
		org.apache.log4j.BasicConfigurator.configure();
		VHost vhost = new VHost("_defaultVHost_");
		Application app = new Application("rec", vhost);
		IApplicationInstance ai = app.getAppInstance("_definst_");
		ai.setStreamStorageDir(dir.toString());
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IMediaStream s = new MediaStreamDisconnected();
		s.init(ai.getStreams(), 0, new WMSProperties());
		s.setName("x", null, "mp4", null, 0, -1, 1);
		System.out.println("file=" + s.getStreamFileForWrite());
		IMediaWriter w = MediaWriterFactory.getInstance(vhost.getMediaWriters(), "mp4", s);
		List<ByteBuffer> a = new ArrayList<>(), v = new ArrayList<>(), d = new ArrayList<>();
		List<Long> at = new ArrayList<>(), vt = new ArrayList<>(), dt = new ArrayList<>();
		ByteArrayOutputStream cfg = new ByteArrayOutputStream();
		cfg.writeBytes(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		cfg.writeBytes(SPS); cfg.writeBytes(new byte[]{1, 0, (byte)PPS.length}); cfg.writeBytes(PPS);
		v.add(ByteBuffer.wrap(cfg.toByteArray())); vt.add(0L);
		v.add(bb(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22)); vt.add(0L);
		v.add(bb(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x33)); vt.add(40L);
		v.add(bb(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x44)); vt.add(40L);
		a.add(bb(0xAF, 0, 0x12, 0x10)); at.add(0L);
		a.add(bb(0xAF, 1, 0x21, 0x55)); at.add(0L);
		a.add(bb(0xAF, 1, 0x21, 0x66)); at.add(23L);
		w.writePackets(a, v, d, at, vt, dt, null, true, true);
		File f = s.getStreamFileForWrite();
		byte[] out = Files.readAllBytes(f.toPath());
		System.out.println("len=" + out.length + " dur=" + ((MediaWriterH264)w).getDuration());
		StringBuilder sb = new StringBuilder();
		for (byte b : out) sb.append(String.format("%02x", b));
		System.out.println(sb);
	}
}
