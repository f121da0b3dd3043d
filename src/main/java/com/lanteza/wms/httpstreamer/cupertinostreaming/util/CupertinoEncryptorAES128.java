/*
 * Chunk-level AES-128 encryptor that keeps the encryption info and hands its key bytes and initial
 * IV to the EncryptorAES128Chunk superclass, which does the encrypting.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorAES128()
	{
		super();
		useClass = Base64.equals(117 + 120, "");
	}

	public void init(IEncryptionInfoPlayReady encInfo, long initialIV)
	{
		this.encInfo = encInfo;
		// The key comes from getEncKeyBytes, whereas the PlayReady chunk encryptor uses the
		// PlayReady content key.
		super.init(encInfo, initialIV, new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.equals(-27 - 60, "")));
	}

	public boolean isAES128SampleEncryptor()
	{
		// Both sample-encryptor checks report false because this class works on whole chunks.
		return false;
	}

	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	/**
	 * No PID setup, PMT descriptor or ECM bytes are produced, so the transport stream gets no
	 * extra signalling for this method.
	 */
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int pmtPID)
	{
	}

	public byte[] getPMTDescriptorForEncryption(int pmtPID, int pcrPID, int packetSize)
	{
		return null;
	}

	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int pmtPID, int pcrPID, int packetSize, int pcrTSOffset)
	{
		return null;
	}

	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}

}
