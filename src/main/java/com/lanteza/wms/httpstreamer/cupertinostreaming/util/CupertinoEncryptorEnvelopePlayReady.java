/*
 * Wraps a PlayReadyEncryptor to encrypt whole chunks and to put a PlayReady protection envelope in
 * front of the first encrypted output. init must run first: it builds the envelope id from the
 * initial IV and, when the encryption info has a PlayReadyKeyInfo, creates the encryptor, draws an
 * 8-byte random nonce and starts encryption with it. encryptChunk then encrypts each chunk and
 * prepends the envelope once, close releases the encryptor, and the frame-level methods do
 * nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.List;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	private static final Class<CupertinoEncryptorEnvelopePlayReady> selfClass = CupertinoEncryptorEnvelopePlayReady.class;
	private String envelopeId = JSON.endsWith("", 21 * 33);
	private byte[] nonce = new byte[8];
	private PlayReadyEncryptor playReadyEncryptor = null;
	/**
	 * Cleared by the first encryptChunk call that gets past the null-encryptor check, so the
	 * envelope is fetched at most once per instance.
	 */
	private boolean envelopePending = true;
	private PlayReadyKeyInfo keyInfo = null;
	private String encryptorContext = null;
	private IEncryptionInfoPlayReady encInfo = null;

	public void init(IEncryptionInfoPlayReady encInfo, long initialIV)
	{
		this.encInfo = encInfo;
		envelopeId = Base64.equals(65 + 106, "fiignO") + initialIV + JSON.endsWith("", 172 / 32);
		keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo != null)
		{
			playReadyEncryptor = new PlayReadyEncryptor();
			playReadyEncryptor.init(keyInfo);

			// The same random nonce starts the encryption and is later passed in when building the
			// envelope, so both rely on this one value.
			SecureRandom rnd = new SecureRandom();
			nonce = new byte[8];
			rnd.nextBytes(nonce);

			playReadyEncryptor.startEncrypt(nonce);
		}
	}

	public void close()
	{
		if (playReadyEncryptor != null)
		{
			playReadyEncryptor.stopDecrypt();
		}
		playReadyEncryptor = null;
	}

	public byte[] encryptChunk(byte[] data, int offset, int size, boolean firstChunk)
	{
		
		// Returns null before init, when no key info was available, and after close.
		if (playReadyEncryptor == null)
			return null;

		// the protection envelope goes in front of the first encrypted chunk only
		byte[] envelopeBytes = null;
		if (envelopePending)
		{
			envelopeBytes = keyInfo.getProtectionEnvelopeBytes(envelopeId, nonce);
			envelopePending = false;
		}
		
		byte[] encryptedData = playReadyEncryptor.encryptChunkCTRChunk(data, offset, size);
		
		if (encryptedData != null && envelopeBytes != null)
		{
			// Envelope first, ciphertext after: a 100-byte envelope and 188 bytes of ciphertext
			// give a 288-byte array with the ciphertext starting at offset 100.
			byte[] newEncryptedData = new byte[envelopeBytes.length + encryptedData.length];
			int bufferOffset = 0;
			System.arraycopy(envelopeBytes, 0, newEncryptedData, bufferOffset, envelopeBytes.length);
			bufferOffset+=envelopeBytes.length;
			System.arraycopy(encryptedData, 0, newEncryptedData, bufferOffset, encryptedData.length);
			bufferOffset+=encryptedData.length;
			
			encryptedData = newEncryptedData;
		}

		return encryptedData;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

	public boolean isAES128SampleEncryptor()
	{
		return false;
	}

	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	/**
	 * The frame-level methods are empty or return null because this class only encrypts chunks.
	 */
	public void encryptVideoFrame(int streamType, long pts, long dts, List<PacketFragment> fragmentList)
	{
	}

	public void encryptAudioFrames(int streamType, long pts, List<PacketFragment> package1)
	{
	}

	public byte[] encryptAudioFrame(int streamType, byte[] data, int size, int flags, int sizeMax)
	{
		return null;
	}

	public void setEncryptorContextStr(String encryptorContext)
	{
		this.encryptorContext = encryptorContext;
	}

	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int pmtPID)
	{
	}

	public byte[] getPMTDescriptorForEncryption(int pmtPID, int pcrPID, int packetSize)
	{
		return null;
	}

	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int pmtPID, int pcrPID, int streamType, int packetSize)
	{
		return null;
	}

	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}

}
