package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// Holds one loaded BuyDRMStreamNameMapFile per map file path, shared by all applications, and the delimiter between a stream name and its key info in those files.
public class BuyDRMStreamNameMapFiles
{
	private static final Object lock = new Object();
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	/**
	 * Creates the shared instance on first call; lock guards both instance and nameDelimeter.
	 */
	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	/**
	 * Returns the map file cached under the absolute path, loading and caching it on first use; a
	 * null file gives null.
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;

		String path = file.getAbsolutePath();
		synchronized (mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}

	public static String getNameDelimeter()
	{
		synchronized (lock)
		{
			return nameDelimeter;
		}
	}

	/**
	 * A null delimiter is ignored and the previous value kept.
	 */
	public static void setNameDelimeter(String nameDelimiter)
	{
		synchronized (lock)
		{
			if (nameDelimiter != null)
				nameDelimeter = nameDelimiter;
		}
	}
}
