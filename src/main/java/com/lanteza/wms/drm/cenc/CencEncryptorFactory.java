/*
 * Creates the sample encryptor that the CencInfo's algorithm id selects, or null when there is no
 * key or the id is neither CTR nor CBC. Each encryptor builds a new cipher with a random IV in
 * startEncryption and reuses it for every encryptData call until the next start. Calls for a
 * sample must therefore follow that sample's start, and one encryptor can't work on two samples at
 * once. The key is read again at each start.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// creates the sample encryptor of a CencInfo: AES-128 CTR ('cenc', 8 byte IVs) or AES-128 CBC ('cbc1', 16 byte IVs)
public class CencEncryptorFactory
{
	public static final int AES_BLOCKSIZE = 16;

	/**
	 * One shared generator supplies the IVs of every encryptor.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static ICencEncryptor createEncryptor(CencInfo encInfo)
	{
		// Without a key no encryptor is made, so the caller gets null rather than an encryptor
		// that fails later.
		if (encInfo == null || encInfo.getEncKeyBytes() == null)
			return null;

		switch (encInfo.getAlgorithm())
		{
		case CencInfo.ALGORITHMID_CTR:
			return new CencEncryptorAESCTR(encInfo);
		case CencInfo.ALGORITHMID_CBC:
			return new CencEncryptorAESCBC(encInfo);
		default:
			return null;
		}
	}

	private static abstract class CencEncryptorBase implements ICencEncryptor
	{
		protected CencInfo encInfo = null;
		/**
		 * Set by startEncryption; it is null before the first start or after a failed one, and
		 * encryptData then returns null.
		 */
		protected Cipher cipher = null;

		CencEncryptorBase(CencInfo encInfo)
		{
			this.encInfo = encInfo;
		}

		public int getBlockSize()
		{
			return AES_BLOCKSIZE;
		}

		// the key is read per sample so that key rotation of the CencInfo applies
		protected SecretKeySpec getKey()
		{
			byte[] key = encInfo.getEncKeyBytes();
			return key == null ? null : new SecretKeySpec(key, "AES");
		}
	}

	private static class CencEncryptorAESCTR extends CencEncryptorBase
	{
		CencEncryptorAESCTR(CencInfo encInfo)
		{
			super(encInfo);
		}

		// 8 byte IV; the counter block is IV followed by a 64 bit block counter starting at 0
		public byte[] startEncryption()
		{
			byte[] iv = new byte[8];
			random.nextBytes(iv);
			byte[] counterBlock = new byte[AES_BLOCKSIZE];
			// The lower 8 bytes stay zero, so the block counter starts at 0 and the cipher counts
			// up once per 16 byte block; e.g. a 40 byte sample uses counters 0, 1 and 2.
			System.arraycopy(iv, 0, counterBlock, 0, iv.length);
			try
			{
				cipher = Cipher.getInstance("AES/CTR/NoPadding");
				// If getKey returns null because the key was removed, init throws and the cipher
				// is cleared.
				cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(counterBlock));
			}
			catch (Exception e)
			{
				cipher = null;
				WMSLoggerFactory.getLogger(CencEncryptorFactory.class).error("CencEncryptorAESCTR.startEncryption: " + e.toString(), e);
			}
			// The IV is returned even when the cipher could not be set up.
			return iv;
		}

		public byte[] encryptData(byte[] buffer, int offset, int len)
		{
			if (cipher == null)
				return null;
			// CTR needs no padding, so any length can be encrypted and the output is as long as
			// the input.
			return cipher.update(buffer, offset, len);
		}
	}

	private static class CencEncryptorAESCBC extends CencEncryptorBase
	{
		CencEncryptorAESCBC(CencInfo encInfo)
		{
			super(encInfo);
		}

		public byte[] startEncryption()
		{
			// CBC takes a full 16 byte IV, unlike the 8 byte IV of CTR.
			byte[] iv = new byte[AES_BLOCKSIZE];
			random.nextBytes(iv);
			try
			{
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			}
			catch (Exception e)
			{
				cipher = null;
				WMSLoggerFactory.getLogger(CencEncryptorFactory.class).error("CencEncryptorAESCBC.startEncryption: " + e.toString(), e);
			}
			return iv;
		}

		// whole blocks are encrypted (the chain runs on across calls); a trailing partial block stays clear
		public byte[] encryptData(byte[] buffer, int offset, int len)
		{
			if (cipher == null)
				return null;
			byte[] out = new byte[len];
			// Rounds len down to whole blocks; e.g. 37 bytes give 32 encrypted bytes and 5 bytes
			// copied in the clear.
			int blockLen = (len / AES_BLOCKSIZE) * AES_BLOCKSIZE;
			if (blockLen > 0)
			{
				byte[] enc = cipher.update(buffer, offset, blockLen);
				if (enc != null)
					System.arraycopy(enc, 0, out, 0, Math.min(enc.length, blockLen));
			}
			if (len > blockLen)
				System.arraycopy(buffer, offset + blockLen, out, blockLen, len - blockLen);
			return out;
		}
	}
}
