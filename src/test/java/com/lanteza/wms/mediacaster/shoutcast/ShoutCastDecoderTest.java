package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.media.aac.AACFrame;

// The bytes a SHOUTcast server sends (ICY response header, then MP3 frames) are cut into MP3 frames with
// their FLV audio header byte. The ICY header names are hidden strings, so metaint cannot be announced: the test
// checks the frame path the receiver's FrameReceiver is fed from.
public class ShoutCastDecoderTest
{
	@Test
	public void icyStreamIsSplitIntoMp3Frames()
	{
		List<byte[]> frames = new ArrayList<>();
		List<int[]> formats = new ArrayList<>();
		List<Byte> flvHeaders = new ArrayList<>();
		IShoutCastFrameReceiver sink = new IShoutCastFrameReceiver()
		{
			public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset) { fail("not AAC"); }
			public void onFrameAAC(AACFrame frame, byte[] data, long offset) { fail("not AAC"); }
			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] h1, byte[] h2, byte[] data)
			{
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				f.write(h1, 0, h1.length);
				f.write(data, 0, data.length);
				frames.add(f.toByteArray());
				formats.add(new int[] { frequency, samplesPerFrame, channels });
				flvHeaders.add(h2[0]);
			}
			public void onHeaderData(Map<String, String> metaData) { }
			public void onMetaData(Map<String, String> metaData) { }
			public void onTrim() { }
		};
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), sink);

		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 byte frames; each frame numbered in its first data byte
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\nicy-name:test\r\ncontent-type:audio/mpeg\r\nicy-br:128\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		stream.write(header, 0, header.length);
		int count = 32;
		for (int i = 0; i < count; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x40;
			frame[4] = (byte) i;
			stream.write(frame, 0, frame.length);
		}
		byte[] all = stream.toByteArray();
		// as a socket delivers it: in uneven pieces
		for (int pos = 0; pos < all.length; pos += 1000)
		{
			byte[] piece = java.util.Arrays.copyOfRange(all, pos, Math.min(all.length, pos + 1000));
			decoder.addData(piece, 0, piece.length);
		}

		// every frame but the last (whose end is only known when the next sync word arrives)
		assertEquals(count - 1, frames.size());
		for (int i = 0; i < frames.size(); i++)
		{
			byte[] f = frames.get(i);
			assertEquals(417, f.length);
			assertEquals((byte) 0xFF, f[0]);
			assertEquals((byte) 0x40, f[3]);
			assertEquals(i, f[4]);
			assertArrayEquals(new int[] { 44100, 1152, 2 }, formats.get(i));
			assertEquals((byte) 0x2F, flvHeaders.get(i), "FLV: MP3, 44 kHz, 16 bit, stereo");
		}
	}

	@Test
	public void groupedMp3FramesLargerThanTheFirstFit()
	{
		// the stream the grouped frames are published to: keeps the audio packet sizes
		List<Integer> packetSizes = new ArrayList<>();
		com.lanteza.wms.stream.IMediaStream stream = (com.lanteza.wms.stream.IMediaStream) java.lang.reflect.Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { com.lanteza.wms.stream.IMediaStream.class }, (proxy, method, args) -> {
				if (method.getName().equals("setAudioSize"))
					packetSizes.add((Integer) args[0]);
				return null;
			});
		// grouping 4 MP3 frames a packet, as FrameReceiver.onFrameMP3 does; variable bitrate at 44.1 kHz: a first frame
		// of 128 kbit/s (417 bytes), then frames of 320 kbit/s (1044 bytes)
		ShoutCastReceiver.PacketBuffer buffer = new ShoutCastReceiver().new PacketBuffer(4);
		byte[] flvHeader = { 0x2F };
		int[] frameSizes = { 417, 417, 417, 417, 1044, 1044, 1044, 1044 };
		for (int i = 0; i < frameSizes.length; i++)
		{
			byte[] frame = new byte[frameSizes[i]];
			buffer.setTimecode(i * 26);
			buffer.setSize(frame.length);
			buffer.add(frame, 0, 4);
			buffer.add(frame, 4, frame.length - 4);
			buffer.inc();
			if (buffer.packetCount >= 4)
				buffer.flush(stream, flvHeader);
		}
		assertEquals(List.of(1 + 4 * 417, 1 + 4 * 1044), packetSizes);
	}
}
