/*
 * Rebuilds encryption info objects from the serialized form stored in DVR chunks. The bytes start
 * with a version byte and a field-type byte, plus a 2-byte flags value from version 2 on.
 * ByteBuffer reads these big-endian by default. Strings and byte arrays are each preceded by a
 * 2-byte length, and a length of 0 leaves that field null. Type 1 becomes CupertinoEncInfo and
 * type 2 becomes PlayReadyKeyInfo; any other type, or any exception while reading, gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = com.lanteza.wms.dvr.DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] encInfo)
	{
		// The buffer wraps the caller's array directly, and reading starts at index 0.
		return deserialize(ByteBuffer.wrap(encInfo));
	}

	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		IDvrEncryptionInfo retObj = null;

		try
		{
			short version = 0;
			short flags = 0;
			short fieldType = 0;
			short length = 0;

			version = bb.get();
			fieldType = bb.get();

			if (version >= 2)
				flags = bb.getShort();

			switch (fieldType)
			{
				case 1:	// Cupertino encryption info

					String strKeyURL = null;
					String strKeyIV = null;
					byte[] bKeyBytes = null;

					length = bb.getShort();
					if (length > 0)
					{
						byte[] _byteArray = new byte[length];
						bb.get(_byteArray, 0, length);
						// Strings are decoded with the platform default charset.
						strKeyURL = new String(_byteArray);
					}

					length = bb.getShort();
					if (length > 0)
					{
						byte[] _byteArray = new byte[length];
						bb.get(_byteArray, 0, length);
						strKeyIV = new String(_byteArray);
					}

					length = bb.getShort();
					if (length > 0)
					{
						bKeyBytes = new byte[length];
						bb.get(bKeyBytes, 0, length);
					}

					// Version 1 data has only the URL, IV and key fields; later fields are read
					// only from version 2 on, in the exact order written.
					if (version < 2)
						retObj = new CupertinoEncInfo(strKeyURL, bKeyBytes, strKeyIV);
					else
					{
						// Bit 0 of the flags sets encInDRM.
						boolean encInDRM = (flags & 1) == 1;

						short keyDuration = bb.getShort();

						length = bb.getShort();
						String keyProvider = null;
						if (length > 0)
						{
							byte[] _byteArray = new byte[length];
							bb.get(_byteArray, 0, length);
							keyProvider = new String(_byteArray);
						}

						length = bb.getShort();
						String keyURLTemplate = null;
						if (length > 0)
						{
							byte[] _byteArray = new byte[length];
							bb.get(_byteArray, 0, length);
							keyURLTemplate = new String(_byteArray);
						}

						length = bb.getShort();
						byte[] encIVBytes = null;
						if (length > 0)
						{
							encIVBytes = new byte[length];
							bb.get(encIVBytes, 0, length);
						}

						length = bb.getShort();
						PlayReadyKeyInfo playReadyKey = null;
						if (length > 0)
						{
							byte[] playReadyKeyBytes = new byte[length];
							bb.get(playReadyKeyBytes, 0, length);
							// The nested blob is a full record with its own version and type
							// bytes, read by recursion. It is kept only if it decodes to a
							// PlayReadyKeyInfo; otherwise it is ignored.
							IDvrEncryptionInfo encInfo = deserialize(playReadyKeyBytes);
							if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
								playReadyKey = (PlayReadyKeyInfo) encInfo;
						}

						CupertinoEncInfo keyInfoCmaf = new CupertinoEncInfo(keyDuration, strKeyURL, bKeyBytes, strKeyIV, keyProvider, keyURLTemplate, encInDRM);
						if (playReadyKey != null)
							keyInfoCmaf.setPlayReadyKeyInfo(playReadyKey);

						if (encIVBytes != null)
							keyInfoCmaf.setEncIVBytes(encIVBytes);

						retObj = keyInfoCmaf;

					}

					break;

				case 2:	// PlayReady encryption info

					// Two 4-byte ints come before the five length-prefixed fields: key ID, seed,
					// content key, checksum and license URL.
					int algID = bb.getInt();
					int ivLen = bb.getInt();
					byte[] keyID = null;
					byte[] seed = null;
					byte[] contentKey = null;
					byte[] checksum = null;
					String laURL = null;

					length = bb.getShort();
					if (length > 0)
					{
						keyID = new byte[length];
						bb.get(keyID, 0, length);
					}

					length = bb.getShort();
					if (length > 0)
					{
						seed = new byte[length];
						bb.get(seed, 0, length);
					}

					length = bb.getShort();
					if (length > 0)
					{
						contentKey = new byte[length];
						bb.get(contentKey, 0, length);
					}

					length = bb.getShort();
					if (length > 0)
					{
						checksum = new byte[length];
						bb.get(checksum, 0, length);
					}

					length = bb.getShort();
					if (length > 0)
					{
						byte[] _byteArray = new byte[length];
						bb.get(_byteArray, 0, length);
						laURL = new String(_byteArray);
					}

					PlayReadyKeyInfo playReadyKey = new PlayReadyKeyInfo();
					playReadyKey.setAlgorithmId(algID);
					playReadyKey.setIvLen(ivLen);
					playReadyKey.setKeyId(keyID);
					playReadyKey.setSeed(seed);
					playReadyKey.setContentKey(contentKey);
					playReadyKey.setChecksum(checksum);
					playReadyKey.setLicenseURL(laURL);
					retObj = playReadyKey;
					break;

				default:
					break;

			}

		}
		catch (Exception e)
		{
			// retObj is assigned only after all of a type's fields are read, so input that is cut
			// short lands here and the method returns null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 31 - 25), e);
		}

		return retObj;

	}

}
