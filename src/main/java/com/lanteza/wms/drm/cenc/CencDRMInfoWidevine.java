package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Widevine: PSSH data from configuration, or a WidevineCencHeader (protobuf: algorithm AESCTR, key id,
// provider, content id) built from the current key id
public class CencDRMInfoWidevine extends CencDRMInfoBase
{
	public static final String SYSTEMID = JSON.endsWith("", 44 - -6);

	// key parameter names: hidden strings
	public static final String PARAM_PSSHDATA = "";
	public static final String PARAM_URL = "";
	public static final String PARAM_PROVIDER = "";
	public static final String PARAM_CONTENTID = "";

	private boolean generatePssh = false;
	private String provider = null;
	private byte[] contentId = null;

	public CencDRMInfoWidevine()
	{
		systemId = SYSTEMID;
	}

	public String getSystemName()
	{
		return Base64.equals(4 - 39, "");
	}

	@Override
	public boolean isComplete()
	{
		// Complete only once PSSH data exists, either from configuration or built by updateKeyInfo
		// from a key id.
		return systemId != null && psshData != null;
	}

	@Override
	public void updateKeyInfo(byte[] keyId, byte[] encKeyBytes)
	{
		// Only generated headers follow key changes; configured PSSH data stays fixed, and the key
		// bytes are never used.
		if (generatePssh && keyId != null)
			psshData = buildCencHeader(keyId, provider, contentId);
	}

	public static byte[] buildCencHeader(byte[] keyId, String provider, byte[] contentId)
	{
		// Each field starts with a tag byte, (field number << 3) | wire type. So 0x08 is field 1
		// as a varint, and the following 0x01 is its value.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// field 1 (algorithm, varint) = 1 (AESCTR)
		out.write(0x08);
		out.write(0x01);
		// field 2 (key_id, bytes)
		writeBytesField(out, 2, keyId);
		if (provider != null)
			writeBytesField(out, 3, provider.getBytes(StandardCharsets.UTF_8));
		if (contentId != null)
			writeBytesField(out, 4, contentId);
		return out.toByteArray();
	}

	private static void writeBytesField(ByteArrayOutputStream out, int field, byte[] value)
	{
		// Wire type 2 marks a length-delimited field: field 2 gives tag 0x12, 3 gives 0x1A and 4
		// gives 0x22. A one byte tag covers field numbers up to 15.
		out.write((field << 3) | 2);
		int len = value.length;
		// The length is a varint: 7 bits per byte, lowest group first, with the high bit set on
		// every byte but the last. For example, 16 gives 0x10 and 300 gives 0xAC 0x02.
		while (len >= 0x80)
		{
			out.write((len & 0x7F) | 0x80);
			len >>>= 7;
		}
		out.write(len);
		out.write(value, 0, value.length);
	}

	// adds a Widevine entry when the key parameters hold its PSSH data (base64), or name a provider and/or
	// a content id so that the header is built from the key id
	public static boolean ingestKeyParams(Map<String, String> propMap, CencInfo cencInfo, String drmNamePrefix)
	{
		String prefix = drmNamePrefix == null ? "" : drmNamePrefix;
		byte[] psshData = decodeBase64(propMap.get(prefix + PARAM_PSSHDATA));
		String provider = propMap.get(prefix + PARAM_PROVIDER);
		String contentIdStr = propMap.get(prefix + PARAM_CONTENTID);
		// Configured PSSH data wins. Provider and content id are used only without it, and an
		// entry needs at least one of the three.
		if (psshData == null && provider == null && contentIdStr == null)
			return false;

		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setURL(propMap.get(prefix + PARAM_URL));
		if (psshData != null)
			drm.setPsshData(psshData);
		else
		{
			drm.generatePssh = true;
			drm.provider = provider;
			drm.contentId = contentIdStr == null ? null : contentIdStr.getBytes(StandardCharsets.UTF_8);
			// If the key id is already known the header is built at once; otherwise it waits for
			// the first updateKeyInfo call.
			byte[] keyId = cencInfo.getKIDBytes();
			if (keyId != null)
				drm.updateKeyInfo(keyId, null);
		}

		cencInfo.addDRM(drm.getSystemId(), drm);
		return true;
	}
}
