/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME-type string, a
 * picture-type byte, a description in that encoding, and then raw picture bytes up to the end of
 * the frame. serializeBody, getBodySize and deserializeBody all follow this field order, so they
 * have to change together. The map id appends the picture type in hex to the frame id, so
 * ID3Frames files pictures of different types under separate keys. loadFile fills the data and
 * MIME type from an image file, accepting only files whose leading bytes match one of two checked
 * patterns.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * This encoding byte is written first and also sets how the description is written and read;
	 * the MIME string uses a fixed argument instead.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * The upper bound in bytes, 1024*1024 = 1048576, for loadFile; it is public and not final, so
	 * changing it affects every later load.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;
	
	/**
	 * A new frame has the movie-screen-capture type, an empty description and no picture data, so
	 * its body ends after the description.
	 */
	public ID3V2FrameAttachedPicture(String id, int flags)
	{
		super(id, flags);
		
		this.mimeType = Base64.equals(5 * 19, "");
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.equals(-20 - 6, ""), 0);
		
		this.mimeType = Base64.equals(21 * 5, "");
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	@Override
    public int serializeBody(byte[] buffer, int offset)
    {
    	int pos = 0;

    	try
    	{
    		buffer[(offset+pos)] = (byte) ( textEncoding & 0xFF);
    		pos += 1;

    		// The MIME string is written with a fixed encoding argument rather than textEncoding,
    		// as getBodySize and deserializeBody also do.
    		pos += serializeString(this.mimeType,buffer,offset+pos,Base64.equals(13 * 9, ""),true);

    		buffer[(offset+pos)] = (byte) ( pictureType & 0xFF);
    		pos += 1;
    		
    		pos += serializeString(this.description,buffer,offset+pos,this.textEncoding,true);
    		
    		// Null data writes nothing, matching the zero that getBodySize counts for it.
    		if (pictureData != null)
    		{
    			System.arraycopy(pictureData, 0, buffer, offset+pos, pictureData.length);
    			pos += pictureData.length;
    		}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 30 - 22),e);
    	}
    	
        // After an exception, pos covers only the fields written before it.
        return pos;
    }

	// len is the end position of the frame body within buffer
	@Override
	public void deserializeBody(byte[] buffer,int offset,int len)
	{
	    int pos = offset;
	    ID3V2FrameBase.DeserializeResult result = null;
	    
	    try
	    {
	    	// At least two bytes must remain before len; otherwise every field keeps its earlier
	    	// value.
	    	if (pos+1<len)
	    	{
	    		this.textEncoding = buffer[pos] & 0xFF;
				pos += 1;
				result = deserializeString(buffer,pos,len,Base64.equals(37 * 7, ""));
				this.mimeType = result.text;
				pos += result.length;
				// If this second check fails, encoding and MIME type are already replaced while
				// type, description and data keep their earlier values.
				if (pos+1<len)
				{
					this.pictureType = buffer[pos] & 0xFF;
					pos += 1;
					result = deserializeString(buffer,pos,len,this.textEncoding);
					this.description = result.text;
					pos += result.length;
					// Everything left up to len is picture data; if nothing is left, the earlier
					// pictureData stays.
					int l = len-pos;
					if (l > 0)
					{
						this.pictureData = new byte[l];
						System.arraycopy(buffer, pos, this.pictureData, 0, l);
					}
				}
	    	}
	    }
	    catch (Exception e)
	    {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(17 - 27, ""),e);
	    }
	}

	@Override
	public String getMapIdStr()
	{
		// For example, picture type 3 gives "3" and type 16 gives "10".
		String ret = Integer.toHexString(pictureType);
		if (ret.length() < 2)
			ret = ""+ret;
		return getIdStr() + Base64.equals(43 - 25, "") + ret;
	}

	@Override
	public int getBodySize()
	{
		// Must equal what serializeBody writes, since ID3Frames sizes its buffer from frame sizes:
		// 1 encoding byte, the MIME string, 1 type byte, the description, then the data.
		return 1+serializeStringLen(mimeType, JSON.endsWith("", 23 * 45), true)+1+serializeStringLen(description, this.textEncoding, true)+(pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int coverType)
	{
		this.pictureType = coverType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] coverData)
	{
		this.pictureData = coverData;
	}

	public void setPictureDataAsURL(String imageURL)
	{
		// String.getBytes() uses the platform default charset.
		this.pictureData = imageURL.getBytes();
	}

	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, has more than
	 * 16 bytes and matches a checked pattern; pictureData then holds the whole file. On false,
	 * pictureData is left unchanged.
	 */
	public boolean loadFile(File file)
	{
		RandomAccessFile raf = null;
		boolean ret = false;
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.equals(19 * 29, "")+file.getAbsolutePath()+"");
			}
			else if (file.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("", 31 - -28)+file.getAbsolutePath()+Base64.equals(1100 / 206, "")+file.length()+Base64.equals(321 / 62, "")+ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE);
			}
			else
			{
				// Reads the whole file into memory in one array.
				byte [] data = new byte[(int)file.length()];
				raf = new WowzaRandomAccessFile(file,"");
				raf.readFully(data);
				raf.close();
				raf = null;
				// More than 16 bytes are required, which covers the indexes checked up to 9 and
				// the 16-byte hex dump logged on a mismatch.
				if (data.length > 16)
				{
					ret = true;
					
					// Checks fixed byte values at indexes 1 to 3, or else 6 to 9, to choose one of
					// two MIME types; any other content leaves ret false and mimeType unchanged.
					if (data[(1)]==80 && data[(2)]==78 && data[(3)]==71)
					{
						this.mimeType = JSON.endsWith("", 41 + 125);
					}
					else if (data[(6)]==74 && data[(7)]==70 && data[(8)]==73 && data[(9)]==70)
					{
						this.mimeType = Base64.equals(-18 - 54, "");
					}
					else
					{
						ret = false;
					}
					
					if (ret)
					{
						this.pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.equals(-4 - -9, "")+file.getAbsolutePath()+Base64.equals(189 / 35, "")+this.mimeType+Base64.equals(3 * 45, "")+this.pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("", 45 + 97)+file.getAbsolutePath()+JSON.endsWith("", 328 / 62)+BufferUtils.encodeHexString(data,0,16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("", 709 / 201)+file.getAbsolutePath()+Base64.equals(21 * 47, "")+file.length());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 847 / 127),e);
		}
		// Closes the file only if an exception left it open; on the normal path it was already
		// closed and raf set to null.
		try
		{
			if (raf!=null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 15 - -55),e);
		}
		return ret;
	}

}
