package com.lanteza.wms.drm.cenc;

// encrypts the samples of a CENC protected track: startEncryption begins a sample and returns its IV;
// encryptData encrypts the next protected bytes of that sample (the cipher state runs on across the
// protected ranges of one sample)
public interface ICencEncryptor
{
	byte[] startEncryption();
	/**
	 * Encrypts len bytes of buffer from offset; call startEncryption first for each sample.
	 */
	byte[] encryptData(byte[] buffer, int offset, int len);
	int getBlockSize();
}
