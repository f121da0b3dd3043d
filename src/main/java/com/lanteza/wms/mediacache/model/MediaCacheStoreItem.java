/*
 * Represents one cache slot named by level1, level2 and index, from which it derives three sibling
 * file paths: media, properties and block mask. The store creates items through getNextItem or
 * traverseItems, and the item then reads and writes its properties as XML and its block mask as
 * raw bytes, and preallocates its media file. Each I/O method logs failures and closes its stream
 * in a separate step, so callers see no exceptions, only empty properties, a null mask or an
 * unchanged file.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";

	private MediaCacheStore store = null;
	private int level1 = 0;
	private int level2 = 0;
	private int index = 0;
	private String pathPrefix = null;
	private String basePath = null;
	/**
	 * Byte count reserved for this item; items rebuilt by traverseItems hold 0 until putItem sets
	 * it.
	 */
	private long length = 0;
	
	public MediaCacheStoreItem(MediaCacheStore store, String pathPrefix, long length, int level1, int level2, int index)
	{
		this.index = index;
		this.level1 = level1;
		this.level2 = level2;
		this.pathPrefix = pathPrefix;
		this.length = length;
		// The base path is computed once here from the level and index fields, which is why those
		// are assigned first.
		this.basePath = buildBasePath();
		this.store = store;
	}
	
	public void setLength(long length)
	{
		this.length = length;
	}
	
	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}
	
	public String getMediaPath()
	{
		return basePath + Base64.equals(676/106,"");
	}
	
	public String getPropertiesPath()
	{
		return basePath + Base64.equals(945/209,"");
	}
	
	public String getBlockPath()
	{
		return basePath + JSON.endsWith("", 13+52);
	}
	
	/**
	 * Joins the prefix with the hex forms of level1, level2 and index; for example level1 10,
	 * level2 3 and index 255 give the parts a, 3 and ff.
	 */
	private final String buildBasePath()
	{
		String subLevelFolder1 = Integer.toHexString(level1);
		String subLevelFolder2 = Integer.toHexString(level2);
		String subLevelFile = Integer.toHexString(index);
		if (subLevelFolder1.length() < 2)
			subLevelFolder1 = "" + subLevelFolder1;
		if (subLevelFolder2.length() < 2)
			subLevelFolder2 = "" + subLevelFolder2;
		while(subLevelFile.length() < 8)
			subLevelFile = "" + subLevelFile;
		String ret = pathPrefix + "" + subLevelFolder1 + "" + subLevelFolder2 + "" + subLevelFile;
		return ret;
	}
	
	/**
	 * Returns empty Properties when the file does not exist or cannot be read, so callers always
	 * get a non-null object.
	 */
	public Properties getProperties()
	{
		Properties props = new Properties();
		InputStream is = null;
		try
		{
			File f = new File(getPropertiesPath());
			if (f.exists())
			{
				is = new FileInputStream(f);
				props.loadFromXML(is);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(555/123,""), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(21*39,""), e);
		}
		return props;
	}
	
	/**
	 * Rewrites the whole properties file as XML, replacing any earlier contents.
	 */
	public void setProperties(Properties props)
	{
		OutputStream os = null;
		try
		{
			File f = new File(getPropertiesPath());
			os = new FileOutputStream(f);
			props.storeToXML(os, JSON.endsWith("", 197/56), "");
			os.flush();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 379/75), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(286/85,""), e);
		}
	}
	
	/**
	 * Reads the whole block file into an array of its length, looping because a read can return
	 * fewer bytes than asked; a 10-byte file may arrive as 6 then 4. Returns null when the file is
	 * missing.
	 */
	public byte[] getBlockMask()
	{
		byte ret[] = null;
		InputStream is = null;
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				int len = (int)f.length();
				ret = new byte[len];
				int offs = 0;
				is = new FileInputStream(f);
				while(true)
				{
					int count = is.read(ret, offs, len);
					if(count <= 0)
						break;
					len -= count;
					offs += count;
					if (len <= 0)
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(107-102,""), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(50-19,""), e);
		}
		return ret;
	}
	
	/**
	 * Writes newMask[offs .. offs+len) to the same offset in the file, so newMask is the full mask
	 * and offs indexes both; offs 4 and len 2 rewrite bytes 4 and 5. A missing file is created
	 * from the whole mask instead.
	 */
	public void updateBlockMask(byte[] newMask, long offs, long len)
	{
		RandomAccessFile os = null;
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				os = new WowzaRandomAccessFile(f, Base64.equals(77-46,""));
				os.seek(offs);
				os.write(newMask, (int)offs, (int)len);
			}
			else
				setBlockMask(newMask);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",57*15), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",42+50), e);
		}
	}
	
	/**
	 * Replaces the block file with the full mask.
	 */
	public void setBlockMask(byte[] mask)
	{
		OutputStream os = null;
		try
		{
			File f = new File(getBlockPath());
			os = new FileOutputStream(f);
			os.write(mask);
			os.flush();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(45-43,""), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(-42-22,""), e);
		}
	}
	
	/**
	 * Deletes any old media file, then writes one zero byte at fileSize - 1 so the file gets its
	 * full length; fileSize 1000 seeks to 999 and leaves a 1000-byte file. A size of 0 or less
	 * leaves it empty.
	 */
	public void initMedia(long fileSize)
	{
		File mediaFile = new File(getMediaPath());
		try
		{
			if (mediaFile.exists())
				mediaFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",53*47), e);
		}

		RandomAccessFile os = null;
		try
		{
			os = new WowzaRandomAccessFile(mediaFile, Base64.equals(60+37,""));
			// preallocate the file by writing its last byte
			if (fileSize > 0)
			{
				os.seek(fileSize-1L);
				os.write(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",57*7), e);
		}


		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",15+14), e);
		}
	}
	
	public String toString()
	{
		return getPropertiesPath();
	}
}
