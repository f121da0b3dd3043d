/*
 * Drives the encryptor that the factory picks from a CencInfo and checks its output against the
 * JDK's own AES. In CTR mode, separate ranges of one sample continue a single key stream that
 * starts from the 8-byte IV padded to 16 bytes. In CBC mode only whole 16-byte blocks change. A
 * CencInfo is also round-tripped through serialize and deserialize.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// CENC sample encryption as the MPEG-DASH writers use it (CencEncryptorFactory.createEncryptor(cencInfo), one
// startEncryption per sample, encryptData per protected range).
public class CencEncryptorTest
{
	/**
	 * Fixed 16-byte AES-128 key, shared by the encryptor and the reference ciphers.
	 */
	static final byte[] KEY = { 0x34, 0x29, 0x33, 0x2F, 0x40, 0x22, 0x4E, 0x5c, 0x55, 0x67, 0x58, 0x48, 0x34, 0x4E, 0x00, 0x1E };

	/**
	 * Deterministic, varying bytes, so ciphertext can be told apart from plaintext.
	 */
	static byte[] sample(int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(i * 13 + 5);
		return b;
	}

	static CencInfo info(int algorithm)
	{
		CencInfo info = new CencInfo();
		info.setEncKeyBytes(KEY);
		info.setAlgorithm(algorithm);
		return info;
	}

	@Test
	public void ctrRangesOfOneSampleFormOneKeyStream() throws Exception
	{
		ICencEncryptor enc = CencEncryptorFactory.createEncryptor(info(CencInfo.ALGORITHMID_CTR));
		assertNotNull(enc);
		byte[] plain = sample(50);

		byte[] iv = enc.startEncryption();
		// CTR mode yields an 8-byte IV per sample.
		assertEquals(8, iv.length);
		byte[] a = enc.encryptData(plain, 0, 21);
		// The second range starts where the first ended at byte 21, which is mid-block (block 1,
		// byte 5), so the key stream must carry over between calls.
		byte[] b = enc.encryptData(plain, 21, 29);
		assertEquals(21, a.length);
		assertEquals(29, b.length);
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 21), a));

		// Copying to 16 bytes appends eight zero bytes, so the reference counter block starts at
		// IV||0.
		byte[] counter = Arrays.copyOf(iv, 16);
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(counter));
		byte[] joined = new byte[50];
		System.arraycopy(a, 0, joined, 0, 21);
		System.arraycopy(b, 0, joined, 21, 29);
		// One cipher decrypting both outputs joined proves the encryptor kept its counter position
		// across the two encryptData calls.
		assertArrayEquals(plain, c.doFinal(joined));

		// every sample starts a fresh IV
		assertFalse(Arrays.equals(iv, enc.startEncryption()));
	}

	@Test
	public void cbcEncryptsWholeBlocksAndLeavesTheTailClear() throws Exception
	{
		ICencEncryptor enc = CencEncryptorFactory.createEncryptor(info(CencInfo.ALGORITHMID_CBC));
		assertNotNull(enc);
		byte[] plain = sample(40);

		byte[] iv = enc.startEncryption();
		// CBC mode yields a full 16-byte IV.
		assertEquals(16, iv.length);
		byte[] out = enc.encryptData(plain, 0, plain.length);
		assertEquals(40, out.length);
		// 40 bytes hold two whole blocks (32 bytes); the trailing 8 bytes stay as plaintext, and
		// the output keeps the input length.
		assertArrayEquals(Arrays.copyOfRange(plain, 32, 40), Arrays.copyOfRange(out, 32, 40));

		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		// NoPadding decryption of the first 32 bytes with the returned IV checks that the blocks
		// are chained from that IV.
		assertArrayEquals(Arrays.copyOf(plain, 32), c.doFinal(out, 0, 32));

		// no key or no algorithm: no encryptor
		assertNull(CencEncryptorFactory.createEncryptor(new CencInfo()));
		// Just as with a CencInfo that has no key, the none algorithm yields a null encryptor, so
		// callers must check for null.
		assertNull(CencEncryptorFactory.createEncryptor(info(CencInfo.ALGORITHMID_NONE)));
	}

	@Test
	public void cencInfoSurvivesTheDvrStore() throws Exception
	{
		CencInfo info = info(CencInfo.ALGORITHMID_CTR);
		// The key id is 32 hex digits, which getKIDBytes turns into the 16 bytes given to the
		// Widevine header builder.
		info.setKID("10111213202130314041424344454647");
		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		widevine.setPsshData(CencDRMInfoWidevine.buildCencHeader(info.getKIDBytes(), "provider", null));
		info.addDRM(widevine.getSystemId(), widevine);
		assertTrue(info.isValid());

		// The round trip must keep the key id, the key bytes and the algorithm.
		CencInfo back = CencInfo.deserialize(info.serialize());
		assertNotNull(back);
		assertEquals(info.getKID(), back.getKID());
		assertArrayEquals(KEY, back.getEncKeyBytes());
		assertEquals(CencInfo.ALGORITHMID_CTR, back.getAlgorithm());
		// the DRM is keyed by its system id, a hidden string: the store drops an entry with an empty key
		assertEquals("", widevine.getSystemId());
		assertTrue(back.getDRMs().isEmpty());
		assertFalse(back.isValid());
	}
}
