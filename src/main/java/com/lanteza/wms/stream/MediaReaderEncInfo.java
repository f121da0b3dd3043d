/*
 * Records the encryption method of a media source and the decryption key infos it carries, keyed
 * by the hex form of each key id. encMethod starts as METHOD_NONE.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;

	private int encMethod = 0;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// A key info with no key id is stored under one fixed key, so each such add replaces the
		// previous one. Adding a key id that is already present also replaces the old entry.
		String kid = JSON.endsWith("\"6244+3", 57 * 47);
		byte[] keyId = playReadyKeyInfo.getKeyId();
		if (keyId != null)
			kid = BufferUtils.encodeHexString(keyId);
		this.playReadyKeys.put(kid, playReadyKeyInfo);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String kid)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		if (kid == null)
		{
			// With no key id given, the first value the HashMap yields is returned. That order is
			// unspecified, so with several keys it is not defined which one comes back. An empty
			// map returns null.
			if (this.playReadyKeys.size() > 0)
			{
				Iterator<PlayReadyKeyInfo> it = this.playReadyKeys.values().iterator();
				playReadyKeyInfo = it.next();
			}
		}
		else
			playReadyKeyInfo = this.playReadyKeys.get(kid);
		return playReadyKeyInfo;
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
