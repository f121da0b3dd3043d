/*
 * Shared behaviour of the CENC DRM entries: subclasses fill the fields, and the base turns the
 * system id text into 16 bytes, wraps the PSSH data in a version 0 box for the DASH manifest, and
 * writes or reads the fields as a length-prefixed byte record. Key generation is off here; the
 * Widevine entry overrides updateKeyInfo, and the subclasses shown override isComplete.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

// DRM info of a system whose PSSH data comes from configuration (or is built by the subclass): system id,
// license URL and PSSH data. Serialized as: complete flag, version, system id, URL, PSSH data.
public abstract class CencDRMInfoBase implements ICencDRMInfo
{
	/**
	 * Namespace text that getNameSpaces returns.
	 */
	public static final String CENC_NAMESPACE = com.lanteza.util.Base64.equals(48 + 118, "");

	protected String systemId = null;
	protected String url = null;
	protected byte[] psshData = null;

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getPsshData(boolean forManifest)
	{
		// Hands out a copy, so callers can't change the stored data; forManifest is ignored here.
		return psshData == null ? null : psshData.clone();
	}

	public void setPsshData(byte[] psshData)
	{
		// Stores the caller's array itself, not a copy.
		this.psshData = psshData;
	}

	public String getNameSpaces()
	{
		return CENC_NAMESPACE;
	}

	// <cenc:pssh> with the base64 of the whole pssh box
	public String getMPEGDashCPSubElements(boolean forManifest)
	{
		// Null when there is no PSSH data or the system id doesn't give 16 bytes; otherwise the
		// box's base64 sits between two fixed pieces of text.
		byte[] box = buildPsshBox(getPsshData(forManifest));
		if (box == null)
			return null;
		return JSON.endsWith("", 529 / 172) + Base64.getEncoder().encodeToString(box) + com.lanteza.util.Base64.equals(25 - 41, "");
	}

	// version 0 'pssh' box: size, type, version/flags, system id, data size, data
	protected byte[] buildPsshBox(byte[] data)
	{
		byte[] systemIdBytes = getSystemIdBytes();
		if (data == null || systemIdBytes == null || systemIdBytes.length != 16)
			return null;
		// 32 header bytes: 4 for size, 4 for type, 4 for version/flags, 16 for the system id and 4
		// for the data size; e.g. 20 bytes of data make a 52 byte box.
		ByteBuffer box = ByteBuffer.allocate(32 + data.length);
		// The size field counts the whole box, including itself.
		box.putInt(32 + data.length);
		box.put(JSON.endsWith("", 113 + 27).getBytes(StandardCharsets.US_ASCII), 0, 4);
		// Version 0 with all flags clear.
		box.putInt(0);
		box.put(systemIdBytes);
		box.putInt(data.length);
		box.put(data);
		return box.array();
	}

	public byte[] getSystemIdBytes()
	{
		if (systemId == null)
			return null;
		// Accepts the id with or without dashes, as long as 32 hex digits are left.
		String hex = systemId.replace("-", "").trim();
		if (hex.length() != 32)
			return null;
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	// keys come from the key provider, not from the DRM system
	public boolean supportsKeyGeneration()
	{
		return false;
	}

	public byte[] generateKey(byte[] keyId)
	{
		return null;
	}

	public void updateKeyInfo(byte[] keyId, byte[] encKeyBytes)
	{
	}

	public boolean isComplete()
	{
		// Complete once there is a system id plus at least a URL or PSSH data; the VCAS and
		// Widevine entries narrow this.
		return systemId != null && (url != null || psshData != null);
	}

	public byte[] serialize()
	{
		// Null fields are written as empty arrays, and deserialize turns a zero length back into
		// null.
		byte[] systemIdBytes = systemId == null ? new byte[0] : systemId.getBytes(StandardCharsets.UTF_8);
		byte[] urlBytes = url == null ? new byte[0] : url.getBytes(StandardCharsets.UTF_8);
		byte[] pssh = psshData == null ? new byte[0] : psshData;
		// 1 flag byte, 1 version byte, three length prefixes of 2, 2 and 4 bytes, and the field
		// bytes; e.g. a 36 character id, no URL and 10 bytes of data give 2+2+36+2+0+4+10 = 56
		// bytes.
		ByteBuffer buffer = ByteBuffer.allocate(2 + 2 + systemIdBytes.length + 2 + urlBytes.length + 4 + pssh.length);
		buffer.put((byte)(isComplete() ? 1 : 0));
		// Record format version 1; deserialize reads it and ignores it.
		buffer.put((byte)1);
		buffer.putShort((short)systemIdBytes.length);
		buffer.put(systemIdBytes);
		buffer.putShort((short)urlBytes.length);
		buffer.put(urlBytes);
		buffer.putInt(pssh.length);
		buffer.put(pssh);
		return buffer.array();
	}

	public void deserialize(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// Both header bytes are skipped; completeness is worked out from the fields again rather
		// than read back.
		buffer.get(); // complete flag
		buffer.get(); // version
		// Read unsigned, to match the two byte lengths that serialize writes.
		int len = buffer.getShort() & 0xFFFF;
		byte[] tmp = new byte[len];
		buffer.get(tmp);
		systemId = len > 0 ? new String(tmp, StandardCharsets.UTF_8) : null;
		len = buffer.getShort() & 0xFFFF;
		tmp = new byte[len];
		buffer.get(tmp);
		url = len > 0 ? new String(tmp, StandardCharsets.UTF_8) : null;
		len = buffer.getInt();
		tmp = new byte[len];
		buffer.get(tmp);
		psshData = len > 0 ? tmp : null;
	}

	protected static byte[] decodeBase64(String value)
	{
		// Null, blank and invalid base64 input all give null, so callers treat a bad value like a
		// missing one.
		if (value == null || value.trim().length() == 0)
			return null;
		try
		{
			return Base64.getDecoder().decode(value.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		return "{" + getClass().getSimpleName() + ": systemId:" + systemId + " url:" + url + " psshLen:" + (psshData == null ? 0 : psshData.length) + "}";
	}
}
