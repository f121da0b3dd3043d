package com.lanteza.wms.drm.playready;

// the protection header of a PIFF file: DRM system id and its data (the PlayReady object)
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID string (8-4-4-4-12 hex digits)
	public String getSystemIdAsString()
	{
		// Returns null unless there are exactly 16 bytes. The bytes are written in stored order
		// with no byte swap, as uppercase hex grouped 4-2-2-2-6 bytes; for example, bytes 00..0F
		// give "00010203-0405-0607-0809-0A0B0C0D0E0F".
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02X", systemId[i] & 0xFF));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
