/*
 * Encrypts an H.264 frame of two length-prefixed NAL units, and then an audio frame, with one
 * PlayReadyEncryptor. It decrypts the encrypted ranges with the JDK's AES-CTR to check the clear
 * bytes, the subsample sizes, the per-sample IV step and the sample record. A second test
 * round-trips the key info through serialization and checks the GUID byte swap of the key id.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// PlayReady key info and sample encryption as the Smooth Streaming packetizer uses them
// (PlayReadyEncryptor.init(keyInfo) + PlayReadyUtils.encryptVideo/encryptAudio).
public class PlayReadyEncryptionTest
{
	/**
	 * Distinct bytes, so the swap checked below is visible byte by byte.
	 */
	static final byte[] KEY_ID = { 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47 };
	static final byte[] CONTENT_KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		info.setKeyId(KEY_ID);
		info.setContentKey(CONTENT_KEY);
		info.setChecksum(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 });
		info.setLicenseURL("http://127.0.0.1/rightsmanager");
		return info;
	}

	static byte[] ctr(byte[] iv, byte[] data) throws Exception
	{
		// The IV fills the start of a zeroed 16-byte counter block, so the counter runs from
		// IV||0.
		byte[] counter = new byte[16];
		System.arraycopy(iv, 0, counter, 0, iv.length);
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CONTENT_KEY, "AES"), new IvParameterSpec(counter));
		return c.doFinal(data);
	}

	/**
	 * Builds a NAL unit: a 4-byte big-endian length, a header byte of the given type, and len-1
	 * filler bytes, so len counts the header but not the prefix.
	 */
	static byte[] nal(int type, int len)
	{
		byte[] n = new byte[4 + len];
		ByteBuffer.wrap(n).putInt(len);
		n[4] = (byte)type;
		for (int i = 1; i < len; i++)
			n[4 + i] = (byte)(i * 7 + type);
		return n;
	}

	@Test
	public void videoSubsamplesDecryptWithTheSampleIV() throws Exception
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		// The starting IV ends in 5; each sample takes the current IV and the next one is one
		// higher, as the audio sample's IV of 6 shows.
		encryptor.init(keyInfo(), new byte[] { 0, 0, 0, 0, 0, 0, 0, 5 });

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(nal(0x65, 40));
		frame.write(nal(0x06, 3));
		byte[] plain = frame.toByteArray();
		byte[] data = new byte[plain.length + 3];
		// The frame sits 3 bytes into a larger buffer, to check that encryptVideo honours the
		// offset.
		System.arraycopy(plain, 0, data, 3, plain.length);

		PlayReadyEncryptionResult r = PlayReadyUtils.encryptVideo(encryptor, data, 3, plain.length, PlayReadyUtils.DEFAULT_H264_CLEARSIZE);
		assertNotNull(r);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 5 }, r.getIV());
		assertSame(encryptor.getKeyInfo(), r.getKeyInfo());

		// per NAL unit: the length and header byte clear, the rest encrypted
		List<PlayReadySubSampleInfo> subs = r.getSubSamples();
		assertEquals(2, subs.size());
		// Each subsample keeps 5 bytes clear, the 4-byte length plus the header byte; the 40-byte
		// NAL leaves 39 encrypted and the 3-byte NAL leaves 2.
		assertEquals(5, subs.get(0).bytesClear);
		assertEquals(39, subs.get(0).bytesEncrypted);
		assertEquals(5, subs.get(1).bytesClear);
		assertEquals(2, subs.get(1).bytesEncrypted);

		byte[] out = r.getFragments().toByteArray();
		// The output drops the 3-byte lead-in: (4 + 40) + (4 + 3) = 51 bytes.
		assertEquals(plain.length, out.length);
		// clear ranges untouched, the encrypted ranges are one CTR stream from IV||0
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		int pos = 0;
		for (PlayReadySubSampleInfo s : subs)
		{
			for (int i = 0; i < s.bytesClear; i++)
				assertEquals(plain[pos + i], out[pos + i]);
			enc.write(out, pos + s.bytesClear, s.bytesEncrypted);
			pos += s.bytesClear + s.bytesEncrypted;
		}
		// The encrypted ranges of both NAL units, joined, decrypt as one CTR stream of 39 + 2 = 41
		// bytes.
		byte[] dec = ctr(r.getIV(), enc.toByteArray());
		// Plain bytes 5 to 43 are the first NAL's payload after its 5 clear bytes; bytes 49 and 50
		// are the second NAL's payload after 44 + 5 bytes.
		assertArrayEquals(java.util.Arrays.copyOfRange(plain, 5, 44), java.util.Arrays.copyOfRange(dec, 0, 39));
		assertArrayEquals(java.util.Arrays.copyOfRange(plain, 49, 51), java.util.Arrays.copyOfRange(dec, 39, 41));

		// sample record of the sample encryption box: IV, count, (clear16, enc32)*
		ByteBuffer rec = ByteBuffer.wrap(r.getSampleRecord(true));
		// The record starts with the 8-byte IV of this sample.
		byte[] iv = new byte[8];
		rec.get(iv);
		assertArrayEquals(r.getIV(), iv);
		// Only the first subsample entry is read; the second would give 5 clear and 2 encrypted.
		assertEquals(2, rec.getShort());
		assertEquals(5, rec.getShort());
		assertEquals(39, rec.getInt());

		// the next sample gets the next IV; audio is encrypted whole
		byte[] audio = { 0x21, 0x10, 0x05, 0x00, 0x7f, 0x3c };
		PlayReadyEncryptionResult a = PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 6 }, a.getIV());
		// Audio has no subsamples, so the whole frame is one encrypted range.
		assertFalse(a.isSubSamples());
		assertArrayEquals(audio, ctr(a.getIV(), a.getFragments().toByteArray()));
	}

	@Test
	public void keyInfoSerializesForTheDvrStore() throws Exception
	{
		PlayReadyKeyInfo info = keyInfo();
		byte[] bytes = info.serialize();
		// getSerializeSize predicts the exact serialized length.
		assertEquals(info.getSerializeSize(), bytes.length);
		PlayReadyKeyInfo back = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(bytes));
		assertNotNull(back);
		// The restored key info must equal the original; the content key is also compared byte for
		// byte.
		assertEquals(info, back);
		assertArrayEquals(CONTENT_KEY, back.getContentKey());
		assertTrue(back.isComplete());

		// PlayReady GUID byte order: first three fields reversed
		assertArrayEquals(new byte[] { 0x13, 0x12, 0x11, 0x10, 0x21, 0x20, 0x31, 0x30, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47 }, info.getKeyIdSwapped());
		// With separators stripped, getKeyIdAsString gives the key bytes in their given order as
		// uppercase hex.
		assertEquals("10111213202130314041424344454647", PlayReadyKeyInfo.getKeyIdAsString(KEY_ID).replaceAll("[^0-9A-F]", ""));
	}
}
