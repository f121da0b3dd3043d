/*
 * Reports an encryption type and serializes either to a new array or into a caller's array at an
 * offset.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	int getEncryptionType();
	int getSerializeSize();
	byte[] serialize();
	int serialize(byte[] data, int offset);
}
