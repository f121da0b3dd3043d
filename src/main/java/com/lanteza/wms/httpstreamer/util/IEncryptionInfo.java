/*
 * Declares access to an encryption IV and key as raw byte arrays.
 */
package com.lanteza.wms.httpstreamer.util;

public interface IEncryptionInfo
{
	byte[] getEncIVBytes();
	byte[] getEncKeyBytes();
}
