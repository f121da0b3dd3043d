/*
 * Encrypts one media sample per encryptChunk call with AES-128 in CBC mode and no padding, using a
 * key and IV fixed by init. init must run first: it stores the key, builds the IV from the
 * PlayReady encryption info through EncryptorAES128Chunk.ivFor, and obtains the Cipher. Each later
 * call copies the sample, encrypts the block-aligned middle and returns the copy. A failed init,
 * or close, leaves cipher null, so every later call returns null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts media sample by sample with AES-128 CBC (HLS "SAMPLE-AES"): each call is one sample, the chain
 * restarts from the IV for every sample, the first 16 bytes stay clear, whole 16 byte blocks after them are
 * encrypted and a trailing partial block stays clear.
 */
public class EncryptorAES128Sample
{
	private static final Class<EncryptorAES128Sample> logClass = EncryptorAES128Sample.class;

	public static final String CIPHER_SAMPLE = "AES/CBC/NoPadding";
	public static final int CLEAR_LEADER = 16;
	public static final int BLOCK_SIZE = 16;

	protected String useClass = EncryptorAES128Sample.class.getSimpleName();
	protected String encryptorContextStr = "";
	protected Cipher cipher = null;
	protected SecretKeySpec keySpec = null;
	protected IvParameterSpec ivSpec = null;

	public EncryptorAES128Sample()
	{
	}

	public void init(IEncryptionInfoPlayReady encInfo, long initialIV, SecretKeySpec keySpec)
	{
		try
		{
			this.keySpec = keySpec;
			// Any exception here or in getInstance is logged and leaves cipher null, which
			// encryptChunk treats as "cannot encrypt".
			this.ivSpec = new IvParameterSpec(EncryptorAES128Chunk.ivFor(encInfo, initialIV));
			cipher = Cipher.getInstance(CIPHER_SAMPLE);
		}
		catch (Exception e)
		{
			cipher = null;
			WMSLoggerFactory.getLogger(logClass).error(useClass + ".init[" + encryptorContextStr + "]", e);
		}
	}

	public byte[] encryptChunk(byte[] data, int offset, int size, boolean lastBlock)
	{
		// offset and size must lie inside data, or arraycopy throws IndexOutOfBoundsException.
		if (cipher == null || data == null)
			return null;
		byte[] out = new byte[size];
		System.arraycopy(data, offset, out, 0, size);
		// NoPadding accepts only whole blocks, so the length is rounded down to a multiple of 16.
		// Example: size 100 gives (84 / 16) * 16 = 80, so bytes 16 to 95 are encrypted and the
		// last 4 are copied clear. Size 31 gives 0, so the sample is returned unencrypted.
		int encLen = ((size - CLEAR_LEADER) / BLOCK_SIZE) * BLOCK_SIZE;
		if (encLen <= 0)
			return out;
		try
		{
			// init only obtained the Cipher, so the key and IV are applied here before the first
			// doFinal. Repeating this for each sample starts each one from ivSpec.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// Reads from data but writes into out, so the caller's buffer is never changed. The
			// clear leader already copied into out stays in place.
			cipher.doFinal(data, offset + CLEAR_LEADER, encLen, out, CLEAR_LEADER);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(useClass + ".encryptChunk[" + encryptorContextStr + "]", e);
			// On failure the caller gets null rather than a partly encrypted copy.
			return null;
		}
		return out;
	}

	public void close()
	{
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	public void setEncryptorContextStr(String encryptorContext)
	{
		// Null is stored as "", so log lines show an empty context instead of "null".
		this.encryptorContextStr = encryptorContext == null ? "" : encryptorContext;
	}
}
