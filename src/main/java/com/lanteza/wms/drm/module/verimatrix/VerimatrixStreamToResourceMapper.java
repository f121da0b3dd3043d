/*
 * Maps stream names to key resource settings read from a text file, one stream per line.
 * loadMapFile parses each line into a holder and swaps the whole map in under lock only if the
 * file was read to the end, so a missing or unreadable file keeps the previous mappings.
 * streamToResource reloads first if the file's modification time or size changed, then copies the
 * stored holder into a new result. setMapPath and setDelimiter belong before init, which does the
 * first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed settings for one stream, where -1 means no usable value was given. keyIds and
	 * positions are filled in pairs, so one index refers to one key.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String sessionId = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}

	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();

	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();

	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;

	protected String delimiter = "";

	/**
	 * Splits the resource text into key/value sets and fills a holder. Unknown keys and sets
	 * without a separator are ignored, and numbers that fail to parse leave -1.
	 */
	public ResourceHolder parseResource(String vRes)
	{
		ResourceHolder resInfo = new ResourceHolder();

		// remove start and end delimiters
		vRes = vRes.trim();
		if (vRes.startsWith(""))
			vRes = vRes.substring(1);
		if (vRes.endsWith(""))
			vRes = vRes.substring(0, vRes.length() - 1);

		String[] sets = vRes.split("");
		for (int i = 0; i < sets.length; i++)
		{
			String set = sets[i].trim();
			if (set.length() <= 0)
				continue;
			int delimIdx = set.indexOf("");
			if (delimIdx < 0)
				continue;
			String key = set.substring(0, delimIdx).trim();
			String value = set.substring(delimIdx + 1).trim();
			if (key.equalsIgnoreCase(JSON.endsWith("", 32 - -46)))
			{
				resInfo.sessionId = value;
			}
			else if (key.equalsIgnoreCase(JSON.endsWith("", 787 / 142)))
			{
				long _value = -1;
				try
				{
					_value = Long.parseLong(value);
				}
				catch (Exception e)
				{
				}
				resInfo.positionCount = _value;
			}
			else if (key.equalsIgnoreCase(JSON.endsWith("", -62 - -49)))
			{
				long _value = -1;
				try
				{
					_value = Long.parseLong(value);
				}
				catch (Exception e)
				{
				}
				// The long is cast to int, so values above Integer.MAX_VALUE wrap.
				resInfo.keyRotateInterval = (int) (_value);
			}
			else if (key.equalsIgnoreCase(Base64.equals(16 - -46, "")))
			{
				long position = -1;
				String[] keyIds = null;
				keyIds = value.split(Base64.equals(58 - 33, ""));
				for (String ks : keyIds)
				{
					ks = ks.trim();
					// Accepts only 36-character ids with hyphens at indexes 8, 13, 18 and 27. The
					// text after index 27 is decoded to an int and masked to an unsigned 32-bit
					// position, so an int of -1 becomes 4294967295. If decoding throws, the id is
					// still kept with position -1.
					if (ks.length() == 36 && ks.charAt(8) == '-' && ks.charAt(13) == '-' && ks.charAt(18) == '-' && ks.charAt(27) == '-')
					{
						String kid = ks.substring(28);
						position = -1;
						try
						{
							long hex = BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(kid)) & 0xffffffffL;
							position = hex;
						}
						catch (Exception e)
						{
						}
						resInfo.keyIds.add(ks);
						resInfo.positions.add(position);
					}
				}
			}
		}

		// A position count larger than the number of key ids is capped, so 5 with 3 ids becomes 3.
		// With no ids the count is left as read.
		int keyIdCount = resInfo.keyIds.size();
		if (keyIdCount > 0 && resInfo.positionCount > keyIdCount)
		{
			resInfo.positionCount = keyIdCount;
		}

		return resInfo;
	}

	/**
	 * Skips lines without the delimiter and lines whose resource has no session id, logging a
	 * warning for the latter. A later line for the same stream name replaces an earlier one.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		long modDate = -1;
		long size = -1;

		boolean loadedMapSuccessfully = false;
		BufferedReader reader = null;
		try
		{
			File file = new File(mapPath);
			if (file.exists() == false)
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(
						JSON.endsWith("", 151 / 34) + mapPath + JSON.endsWith("", 963 / 253));
			}
			else
			{
				reader = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith(""))
						continue;
					if (line.length() == 0)
						continue;

					String streamName = null;
					String vResString = null;

					int idx = line.indexOf(delimiter);
					if (idx >= 0)
					{
						streamName = line.substring(0, idx).trim();
						vResString = line.substring(idx + 1).trim();
					}

					if (streamName == null || vResString == null)
						continue;

					ResourceHolder resInfo = parseResource(vResString);
					resInfo.streamName = streamName;
					if (resInfo.sessionId == null)
						WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(
								Base64.equals(60 - 8, "") + streamName);
					else
						tempMap.put(streamName, resInfo);
				}
				reader.close();
				reader = null;
				modDate = file.lastModified();
				size = file.length();
				loadedMapSuccessfully = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.equals(-13 - -8, ""), e);
		}

		// Closes a reader left open when reading threw partway.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.endsWith("", 74 - 46), e);
		}

		if (loadedMapSuccessfully)
		{
			int mappingsLoaded = 0;
			synchronized (lock)
			{
				map.clear();
				map.putAll(tempMap);
				// Recording time and size lets mapFileChanged report no change until the file is
				// rewritten.
				if (modDate > 0)
				{
					mapFileLastModDate = modDate;
					mapFileLastSize = size;
				}
				mappingsLoaded = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(
					JSON.endsWith("", 98 + 83) + mappingsLoaded);
		}

	}

	/**
	 * Returns true when the file exists and its time or size differs from the last successful
	 * load. A missing file yields -1 for both and never counts as changed. Until a load succeeds,
	 * the stored values are -1, so any existing file counts as changed.
	 */
	public boolean mapFileChanged()
	{
		long modDate = -1;
		long size = -1;

		try
		{
			File file = new File(mapPath);
			if (file.exists())
			{
				modDate = file.lastModified();
				size = file.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(
					JSON.endsWith("", 57 - -16), e);
		}

		if ((modDate > 0 && modDate != mapFileLastModDate) || (size > 0 && size != mapFileLastSize))
			return (true);

		return (false);
	}

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * Returns null when the stream has no mapping. Values stored as -1 and empty lists are not
	 * copied, so the result keeps its own defaults for them.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
		{
			loadMapFile();
		}

		ResourceHolder resInfo = null;
		synchronized (lock)
		{
			resInfo = map.get(streamName);
		}

		VerimatrixResourceToStream vres = null;
		if (resInfo != null)
		{
			vres = new VerimatrixResourceToStream();
			vres.streamName = resInfo.streamName;
			vres.sessionId = resInfo.sessionId;
			if (resInfo.positionCount >= 0)
				vres.positionCount = resInfo.positionCount;
			if (resInfo.keyRotateInterval >= 0)
				vres.keyRotateInterval = resInfo.keyRotateInterval;
			if (!resInfo.keyIds.isEmpty())
				vres.keyIds.addAll(resInfo.keyIds);
			if (!resInfo.positions.isEmpty())
				vres.positions.addAll(resInfo.positions);
		}
		return vres;
	}

}
