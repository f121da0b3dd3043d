/*
 * Helpers for PlayReady sample encryption and key configuration. Both encrypt methods take the
 * next IV from a PlayReadyEncryptor, restart its cipher with it and wrap the output in a
 * PlayReadyEncryptionResult. For video the output is split into clear/encrypted pairs per NAL
 * unit. parseKeyFile reads prefixed key settings from a properties file or a map into a CTR
 * PlayReadyKeyInfo.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PlayReadyUtils
{
	// key parameter names after the caller's prefix (hidden strings)
	public static final String PARAM_KEYID = JSON.endsWith("", 502 / 113);
	public static final String PARAM_CONTENTKEY = com.lanteza.util.Base64.equals(1368 / 197, "");
	public static final String PARAM_KEYSEED = "";
	public static final String PARAM_LICENSEURL = "";
	public static final String PARAM_CHECKSUM = "";

	/**
	 * Passed as clearSize, this keeps only the NAL header byte clear; encryptVideo raises any
	 * smaller value to 1.
	 */
	public static final int DEFAULT_H264_CLEARSIZE = 1;

	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			return "AESCTR";
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			return "AESCBC";
		default:
			return "none";
		}
	}

	// the whole sample is encrypted
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		if (encryptor == null || data == null)
			return null;
		// Each call uses up one IV, so no two results share one; startEncrypt then starts the
		// counter at that IV.
		byte[] iv = encryptor.nextIV();
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult(iv, encryptor.getKeyInfo());
		encryptor.startEncrypt(iv);
		byte[] encrypted = encryptor.encryptChunkCTRChunk(data, offset, len);
		// Null when the encryptor has no cipher, for example when it has no content key or the
		// cipher init failed.
		if (encrypted == null)
			return null;
		result.addEncrypted(encrypted);
		return result;
	}

	// subsample encryption of a frame of 4 byte length-prefixed NAL units: the length, the first clearSize bytes
	// of each NAL unit (at least its header byte) stay clear, the rest is encrypted
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		if (encryptor == null || data == null)
			return null;
		int nalClear = Math.max(1, clearSize);
		byte[] iv = encryptor.nextIV();
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult(iv, encryptor.getKeyInfo());
		// The cipher is started once per frame, so the encrypted ranges of all its NAL units form
		// one continuous CTR stream and must be encrypted in order.
		encryptor.startEncrypt(iv);

		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			int nalSize = -1;
			if (pos + 4 <= end)
				nalSize = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			// A length with the top bit set reads as negative. That, a unit running past the end,
			// or fewer than 4 bytes left all end the parsing.
			if (nalSize < 0 || pos + 4 + nalSize > end)
			{
				// not a NAL unit: the rest stays clear
				addClearRange(result, data, pos, end - pos);
				break;
			}

			// Example: nalSize 100 with clearSize 1 gives clearLen 5 (prefix and header) and
			// encLen 99, while nalSize 0 gives 4 and 0.
			int clearLen = 4 + Math.min(nalSize, nalClear);
			int encLen = 4 + nalSize - clearLen;
			// Clear sizes are 16 bits in the record: clearSize 70000 with nalSize 80000 gives
			// clearLen 65535 and encLen 14469.
			if (clearLen > 0xFFFF)
			{
				encLen += clearLen - 0xFFFF;
				clearLen = 0xFFFF;
			}
			result.addClear(data, pos, clearLen);
			if (encLen > 0)
			{
				byte[] encrypted = encryptor.encryptChunkCTRChunk(data, pos + clearLen, encLen);
				if (encrypted == null)
					return null;
				result.addEncrypted(encrypted);
			}
			result.addSubSample(clearLen, encLen);
			pos += 4 + nalSize;
		}
		// An empty frame still gets one 0/0 pair, so its record carries a subsample table.
		if (!result.isSubSamples())
			result.addSubSample(0, 0);
		return result;
	}

	/**
	 * Splits a clear range into subsamples of at most 0xFFFF bytes; for example, 70000 bytes
	 * become 65535 and 4465.
	 */
	private static void addClearRange(PlayReadyEncryptionResult result, byte[] data, int pos, int len)
	{
		while (len > 0)
		{
			int clearLen = Math.min(len, 0xFFFF);
			result.addClear(data, pos, clearLen);
			result.addSubSample(clearLen, 0);
			pos += clearLen;
			len -= clearLen;
		}
	}

	// key file of name=value (or name: value) lines
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix)
	{
		// A missing file or a load failure (which is logged) gives null; names and values are
		// trimmed before lookup.
		if (keyFile == null || !keyFile.exists())
			return null;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(keyFile))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error("PlayReadyUtils.parseKeyFile[" + keyFile + "]: " + e.toString(), e);
			return null;
		}
		Map<String, String> configMap = new HashMap<String, String>();
		for (String name : props.stringPropertyNames())
			configMap.put(name.trim(), props.getProperty(name).trim());
		return parseKeyFile(configMap, prefix);
	}

	// [prefix] key id (GUID or base64), content key or key seed (base64 or hex), license URL;
	// null when key id and key (or seed) are missing
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> configMap, String prefix)
	{
		if (configMap == null)
			return null;
		String p = prefix == null ? "" : prefix;

		byte[] keyId = decodeKeyId(configMap.get(p + PARAM_KEYID));
		byte[] contentKey = decodeBytes(configMap.get(p + PARAM_CONTENTKEY));
		byte[] seed = decodeBytes(configMap.get(p + PARAM_KEYSEED));
		String licenseURL = configMap.get(p + PARAM_LICENSEURL);

		if (keyId == null || (contentKey == null && seed == null))
			return null;

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(keyId);
		// The seed is kept even when an explicit content key is given, and that key then takes
		// precedence over derivation.
		keyInfo.setSeed(seed);
		if (contentKey == null)
			contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
		// A decoded or derived key of any length other than CONTENT_KEY_SIZE rejects the whole
		// entry.
		if (contentKey == null || contentKey.length != PlayReadyKeyInfo.CONTENT_KEY_SIZE)
			return null;
		keyInfo.setContentKey(contentKey);
		keyInfo.setLicenseURL(licenseURL);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);

		byte[] checksum = decodeBytes(configMap.get(p + PARAM_CHECKSUM));
		if (checksum == null)
			checksum = PlayReadyKeyInfo.generateChecksum(keyId, contentKey);
		keyInfo.setChecksum(checksum);
		return keyInfo;
	}

	// a GUID string gives the PlayReady (little-endian) key id bytes; otherwise base64 or 32 hex digits as they are
	private static byte[] decodeKeyId(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		String v = value.trim();
		// A GUID is recognized as 36 characters with a dash at index 8. Its dashes are removed
		// before hex decoding, and bad hex gives null.
		if (v.length() == 36 && v.charAt(8) == '-')
		{
			byte[] guid = decodeHex(v.replace("-", ""));
			return guid == null ? null : PlayReadyKeyInfo.getKeyIdSwapped(guid);
		}
		return decodeBytes(v);
	}

	private static byte[] decodeBytes(String value)
	{
		if (value == null || value.trim().length() == 0)
			return null;
		String v = value.trim();
		// Hex is used only for an even count of 32 or more hex digits; a shorter one such as
		// 0011223344556677 is read as base64 instead.
		if (v.length() % 2 == 0 && v.matches("[0-9a-fA-F]+") && v.length() >= 32)
			return decodeHex(v);
		try
		{
			return Base64.getDecoder().decode(v);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static byte[] decodeHex(String hex)
	{
		if (hex.length() % 2 != 0)
			return null;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte)((hi << 4) | lo);
		}
		return out;
	}
}
