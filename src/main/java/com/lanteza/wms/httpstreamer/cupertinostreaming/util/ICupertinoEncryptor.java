/*
 * Contract for an encryptor of transport-stream output. It is initialised with PlayReady
 * encryption info and a starting IV, and reports whether it encrypts whole chunks or single
 * samples (AES-128 or PlayReady). It also supplies the PID setup, PMT descriptor and ECM PES
 * packets the stream writer needs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

public interface ICupertinoEncryptor
{
	void init(IEncryptionInfoPlayReady encInfo, long initialIV);
	void close();
	byte[] encryptChunk(byte[] data, int offset, int size, boolean lastBlock);
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
	boolean isAES128SampleEncryptor();
	boolean isPlayReadySampleEncryptor();
	void setEncryptorContextStr(String encryptorContext);
	void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int pmtPID);
	byte[] getPMTDescriptorForEncryption(int pmtPID, int pcrPID, int packetSize);
	List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int pmtPID, int pcrPID, int streamType, int packetSize);
	IEncryptionInfoPlayReady getEncInfo();
}
