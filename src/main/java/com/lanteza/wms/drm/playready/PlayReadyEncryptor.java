package com.lanteza.wms.drm.playready;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// PlayReady (PIFF) sample encryption: AES-128 CTR with an 8 byte IV per sample; the counter block is the IV
// followed by a 64 bit block counter. startEncrypt begins a sample (or an envelope stream) with its IV and
// encryptChunkCTRChunk encrypts its bytes in order.
public class PlayReadyEncryptor
{
	public static final int IV_SIZE = 8;
	public static final int BLOCK_SIZE = 16;

	private static volatile boolean providerChecked = false;

	private PlayReadyKeyInfo keyInfo = null;
	private byte[] contentKey = null;
	private long nextIV = 0;
	private Cipher cipher = null;
	private Object lock = new Object();

	// the JDK provider holds AES/CTR; checks it once
	public static void initProvider()
	{
		if (providerChecked)
			return;
		try
		{
			Cipher.getInstance("AES/CTR/NoPadding");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.initProvider: AES/CTR not available: " + e.toString(), e);
		}
		providerChecked = true;
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo, null);
	}

	// encryptionIVBytes: first per-sample IV (8 bytes); random when null
	public void init(PlayReadyKeyInfo keyInfo, byte[] encryptionIVBytes)
	{
		initProvider();
		synchronized (lock)
		{
			this.keyInfo = keyInfo;
			this.contentKey = keyInfo == null ? null : keyInfo.getContentKey();
			if (encryptionIVBytes != null)
				setIV(encryptionIVBytes);
			else
			{
				byte[] iv = new byte[IV_SIZE];
				new SecureRandom().nextBytes(iv);
				setIV(iv);
			}
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setIV(byte[] encryptionIVBytes)
	{
		long value = 0;
		// Reads at most 8 bytes big-endian; {0x01, 0x02} gives 0x0102 and null gives 0.
		int len = Math.min(IV_SIZE, encryptionIVBytes == null ? 0 : encryptionIVBytes.length);
		for (int i = 0; i < len; i++)
			value = (value << 8) | (encryptionIVBytes[i] & 0xFF);
		synchronized (lock)
		{
			nextIV = value;
		}
	}

	// the IV of the next sample; IVs count up so that no two samples share one
	public byte[] nextIV()
	{
		long value;
		synchronized (lock)
		{
			// Taken and incremented under the lock so concurrent callers get distinct IVs.
			value = nextIV++;
		}
		byte[] iv = new byte[IV_SIZE];
		for (int i = IV_SIZE - 1; i >= 0; i--)
		{
			iv[i] = (byte)(value & 0xFF);
			value >>>= 8;
		}
		return iv;
	}

	public void startEncrypt(byte[] nonce)
	{
		synchronized (lock)
		{
			// Cleared first so that a skipped or failed start makes encryptChunkCTRChunk return
			// null instead of continuing the previous key stream.
			cipher = null;
			if (contentKey == null || nonce == null)
				return;
			// The low 8 bytes stay zero, so each sample's block counter starts at 0. Longer nonces
			// are cut to 8 bytes and shorter ones are zero-filled.
			byte[] counterBlock = new byte[BLOCK_SIZE];
			System.arraycopy(nonce, 0, counterBlock, 0, Math.min(IV_SIZE, nonce.length));
			try
			{
				Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(counterBlock));
				cipher = c;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.startEncrypt: " + e.toString(), e);
			}
		}
	}

	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int size)
	{
		synchronized (lock)
		{
			if (cipher == null)
				return null;
			// Each call continues the key stream, so a sample's chunks must be passed in order.
			byte[] out = cipher.update(data, offset, size);
			return out == null ? new byte[0] : out;
		}
	}

	public void stopDecrypt()
	{
		synchronized (lock)
		{
			cipher = null;
		}
	}
}
