/*
 * Describes how an HLS stream is encrypted: the method code, the key as a hex string and as bytes,
 * the key URL, the key format fields, the IV, repeater bytes and an optional PlayReady key record.
 * Static helpers sort method codes for playlist and PES handling. An instance keeps the key string
 * in step with the key bytes through setEncKeyBytes and creates a fresh random IV when random IV
 * is turned on. equals, hashCode and clone cover the same fields. serialize writes a fixed binary
 * layout whose length getSerializeSize computes beforehand, so the two must be changed together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
    public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

    /**
     * Method codes held in encMethod and written by serialize as a 2-byte field.
     */
    public static final int METHOD_NONE = 0;
    public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;		
    public static final int METHOD_ENVELOPE_PLAYREADY = 100;
    public static final int METHOD_CHUNK_PLAYREADY = 101;
    public static final int METHOD_SAMPLE_PLAYREADY = 102;

	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, which is also the IV length generateIV produces.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";

	public static final int PLAYREADY_SCRAMBLINGCNTRL = 1;
	
    /**
     * True for AES-128, SAMPLE-AES, chunk PlayReady and sample PlayReady. METHOD_NONE, envelope
     * PlayReady and unknown codes give false.
     */
    public static boolean isMethodReportedInPlaylist(int method)
    {
    	boolean result = false;
    	switch(method)
    	{
    		case METHOD_AES_128:
    		case METHOD_SAMPLE_AES:
    		case METHOD_CHUNK_PLAYREADY:
    		case METHOD_SAMPLE_PLAYREADY:
    			result = true;
    			break;
    	}
    	return result;
    }	
    
    public static boolean isMethodReportedWithKeyHeader(int method)
    {
    	return method == METHOD_AES_128 || method == METHOD_SAMPLE_AES;
    }
    
    /**
     * Among the PlayReady codes only chunk PlayReady gets this header; sample PlayReady uses the
     * Microsoft variant below.
     */
    public static boolean isMethodReportedWithPlayReadyHeader(int method)
    {
    	return method == METHOD_CHUNK_PLAYREADY;
    }
    
    public static boolean isMethodReportedWithPlayReadyMicrosoftHeader(int method)
    {
    	return method == METHOD_SAMPLE_PLAYREADY;
    }
    
    /**
     * This check and the next one also select sample PlayReady only.
     */
    public static boolean isMethodSendZeroLengthPES(int method)
    {
    	return method == METHOD_SAMPLE_PLAYREADY;
    }
    
    public static boolean isMethodSetScramblingCntrl(int method)
    {
    	return method == METHOD_SAMPLE_PLAYREADY;
    }

	/**
	 * Returns a label for each known method code; any other code keeps the default label assigned
	 * before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
		String result = JSON.endsWith("" , 93 - 20);
		switch(encMethod)
		{
		case METHOD_NONE:
			result = Base64.equals(5 * 51, "");
			break;
		case METHOD_AES_128:
			result = Base64.equals(1559 / 231, "");
			break;
		case METHOD_SAMPLE_AES:
			result = Base64.equals(40 - 5, "");
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			result = JSON.endsWith("", 821 / 149);
			break;
		case METHOD_CHUNK_PLAYREADY:
			result = Base64.equals(7 * 19, "");
			break;
		case METHOD_SAMPLE_PLAYREADY:
			result = JSON.endsWith("", 372 / 60);
			break;			
		}
		return result;
	}

	private WMSProperties properties	= null;	
	/**
	 * Created on first call, so this never returns null. clone copies the properties only if they
	 * already exist.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
    private int encMethod = 0;
    private String encKeyFormat = null;
    private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
    private boolean encIVRandom = false;
    private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
    private byte[] encIVBytes = null;
    private byte[] encRepeaterBytes = null;
    /**
     * Included in equals, hashCode and clone, but serialize does not write it.
     */
    private boolean internal = false;

    /**
     * Leaves the method at METHOD_NONE and the key fields null; setEncMethodIfNotSet can later
     * switch to AES-128.
     */
    public CupertinoEncInfo()
    {
        encKey = null;
        encUrl = null;
        encKeyBytes = null;
    }
    
    /**
     * Always sets AES-128. encKey and encKeyBytes are stored exactly as given and not checked
     * against each other.
     */
    public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String url)
    {
    	this.encMethod = METHOD_AES_128;
        this.encKey = encKey;
        this.encUrl = url;
        this.encKeyBytes = encKeyBytes;
    }

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String url)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = url;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * When encIVRandom is true, a new 16-byte IV is generated here; otherwise encIVBytes stays
	 * null.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String url, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = url;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}
	
	/**
	 * Replaces any existing IV with 16 new bytes from SecureRandom every time it runs.
	 */
	private final void generateIV()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}
    
	/**
	 * Null-aware equality: two nulls are equal, a single null is not, and otherwise obj1.equals
	 * decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		if (obj1 == null || obj2 == null)
			return false;
		else
			return (obj1.equals(obj2));
	}

	/**
	 * Compares every stored field except properties. Arrays are compared by content, so two
	 * instances holding the same key bytes in separate arrays are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo info = (CupertinoEncInfo)obj;
		
		return 
			encMethod == info.encMethod &&
			internal == info.internal &&
			StringUtils.equals(encKey, info.encKey) && 
			StringUtils.equals(encUrl, info.encUrl) &&
			StringUtils.equals(encKeyFormat, info.encKeyFormat) &&
			StringUtils.equals(encKeyFormatVersion, info.encKeyFormatVersion) &&
			encIVRandom == info.encIVRandom &&
			Arrays.equals(encKeyBytes, info.encKeyBytes) &&
			Arrays.equals(encRepeaterBytes, info.encRepeaterBytes) &&
			Arrays.equals(encIVBytes, info.encIVBytes) &&
			PlayReadyKeyInfo.equals(playReadyKeyInfo, info.playReadyKeyInfo);
	}

	/**
	 * Combines the same fields as equals, multiplying by 31 from a start of encMethod, so equal
	 * objects hash alike. For example, method 1 with internal false gives 31*1+0 = 31 before the
	 * string fields; null fields add 0.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ( playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

    /**
     * Byte arrays and properties are copied into new instances, so editing the copy's arrays does
     * not reach the original; strings are shared. The PlayReady info is cloned, and if cloning
     * throws, the copy's PlayReadyKeyInfo stays null.
     */
    @Override
    public CupertinoEncInfo clone()
    {
    	CupertinoEncInfo enc = new CupertinoEncInfo();
    	enc.encMethod = this.encMethod;
    	enc.encKeyFormat = this.encKeyFormat;
    	enc.encKeyFormatVersion = this.encKeyFormatVersion;
    	enc.encIVRandom = this.encIVRandom;
    	enc.encKey = this.encKey;
    	enc.encUrl = this.encUrl;
    	enc.internal = this.internal;

		try{ enc.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone(): null; }catch(Exception e){}
    	
    	if (this.encKeyBytes != null)
    	{
    		enc.encKeyBytes = new byte[this.encKeyBytes.length];
    		System.arraycopy(this.encKeyBytes, 0, enc.encKeyBytes, 0, enc.encKeyBytes.length);
    	}
    	if (this.encRepeaterBytes != null)
    	{
    		enc.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
    		System.arraycopy(this.encRepeaterBytes, 0, enc.encRepeaterBytes, 0, enc.encRepeaterBytes.length);
    	}
    	if (this.encIVBytes != null)
    	{
    		enc.encIVBytes = new byte[this.encIVBytes.length];
    		System.arraycopy(this.encIVBytes, 0, enc.encIVBytes, 0, enc.encIVBytes.length);
    	}
		if (this.properties != null)
		{
			enc.properties = new WMSProperties();
			enc.properties.putAll(this.properties);
		}
		
    	return enc;
    }

	/**
	 * The three PlayReady methods need a complete PlayReadyKeyInfo. Every other method, including
	 * METHOD_NONE, needs both key bytes and a URL.
	 */
	public boolean isValid()
	{
		boolean result = false;
		
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY || encMethod == METHOD_SAMPLE_PLAYREADY)
			result = playReadyKeyInfo != null ? playReadyKeyInfo.isComplete() : false;
		else
			result = encKeyBytes != null && encUrl != null;
		
		return result;
	}
    
    /**
     * Changes the method only from METHOD_NONE, and only when both key bytes and URL are present;
     * a method that was set explicitly is never changed.
     */
    public void setEncMethodIfNotSet()
    {
        if (this.encMethod == METHOD_NONE && encKeyBytes != null &&  encUrl != null)
        	encMethod = METHOD_AES_128;
    }
    
    public String getEncKey()
    {
        return encKey;
    }
    
    public void setEncKey(String encKey)
    {
        this.encKey = encKey;
    }

    public String getEncUrl()
    {
        return this.encUrl;
    }

    public void setEncUrl(String encUrl)
    {
        this.encUrl = encUrl;
    }

	/**
	 * Falls back to the PlayReady content key only for chunk PlayReady, and only when no key bytes
	 * were set directly.
	 */
	@Override
	public byte[] getEncKeyBytes()
	{
		byte[] encKeyBytes = this.encKeyBytes;
		if (encKeyBytes == null && encMethod == METHOD_CHUNK_PLAYREADY && playReadyKeyInfo != null)
			encKeyBytes = playReadyKeyInfo.getContentKey();
		return encKeyBytes;
	}
    
    /**
     * Keeps encKey as the hex form of the bytes, and null clears both. Calling setEncKey
     * afterwards does not update the bytes.
     */
    public void setEncKeyBytes(byte[] encKeyBytes)
    {
        this.encKeyBytes = encKeyBytes;
        if (encKeyBytes != null)
        	encKey = BufferUtils.encodeHexString(encKeyBytes);
        else
        	encKey = null;
    }
    
    public byte[] getEncRepeaterBytes()
    {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
    {
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
    {
        return encMethod;
    }

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
    
    public String getEncKeyFormat()
    {
        return encKeyFormat;
    }

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
    {
        return encKeyFormatVersion;
    }

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}    
    
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}	

	public void setEncIVBytes(byte[] encIVBytes)
    {
        this.encIVBytes = encIVBytes;
    }
	
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Matches the encryption type byte that serialize writes second.
	 */
	public int getEncryptionType()
	{
		return 1;
	}    
	
	/**
	 * 20 fixed bytes: 2 header bytes plus nine 2-byte fields (IV-random flag, method, and seven
	 * lengths). With key "abc", a 10-character URL, 16 key bytes and everything else null, the
	 * size is 20+3+10+16 = 49.
	 */
	public int getSerializeSize()
	{
		int size = 20;
		size += StringUtils.length(encKey);
		size += StringUtils.length(encUrl);
		size += ArrayUtils.length(encKeyBytes);
		size += StringUtils.length(encKeyFormat);
		size += StringUtils.length(encKeyFormatVersion);
		size += ArrayUtils.length(encIVBytes);
		size += playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize(); 
		return size;
	}

	/**
	 * The buffer is sized by getSerializeSize so that serialize(b, 0) fills it exactly.
	 */
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Writes from offset and returns the position just past the last byte, so the caller's array
	 * needs getSerializeSize bytes free from offset. Each variable field is a 2-byte length
	 * followed by its content, and a null is written as length 0 with no content. Repeater bytes
	 * and internal are not written.
	 */
	public int serialize(byte[] b, int offset)
	{
		int i = offset;
		
		// serialization version and encryption type
		b[i++] = 2;
		b[i++] = 1;

		// The boolean takes a full 2-byte field: 1 for random IV, 0 otherwise.
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, b, i, 2); i+=2;
		
		int size = StringUtils.length(encKey);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, b, i, size); i+=size;
		}

		size = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, b, i, size); i+=size;
		}

		size = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, b, i, size); i+=size;
		}

		// The method sits between the key bytes and the key format rather than with the header, so
		// a reader has to follow this exact order.
		BufferUtils.intToByteArray(encMethod, b, i, 2); i+=2;

		size = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, b, i, size); i+=size;
		}
		
		size = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, b, i, size); i+=size;
		}
		
		size = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, b, i, size); i+=size;
		}

		byte[] bytes = null;
		size = 0;		
		if (playReadyKeyInfo != null)
		{
			// The PlayReady record is serialized once here, and its length is taken from the
			// resulting array.
			bytes = playReadyKeyInfo.serialize();
			size = bytes.length;  
		}
		BufferUtils.intToByteArray(size, b, i, 2); i+=2;
		if (bytes != null)
		{
			System.arraycopy(bytes, 0, b, i, size); i+=size;
		}
		
		return i;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Each call with true makes a new IV, replacing one that was set; false leaves the existing IV
	 * as it is.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}    
 
	/**
	 * Builds the header each time as Base64 of the PlayReady protection header bytes. Returns null
	 * when there is no PlayReady info or it has no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			byte[] encPlayReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (encPlayReadyHeaderBytes != null)
				return Base64.encodeBytes(encPlayReadyHeaderBytes, 8);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("" , 45 * 17) ,
			encMethod,
			encMethodToString(encMethod),  
			encKey == null ? JSON.endsWith("" , -53 - 33)  : encKey,
			encKeyBytes == null ? JSON.endsWith("" , 15 - 23)  : BufferUtils.encodeHexString(encKeyBytes),
			encUrl == null ? JSON.endsWith("" , 8 - 6) : encUrl,
			encRepeaterBytes == null ? JSON.endsWith("" , 468 / 67)  : BufferUtils.encodeHexString(encRepeaterBytes),
			encKeyFormat == null ? Base64.equals(11 - 58 , "")  : encKeyFormat,
			encKeyFormatVersion == null ? Base64.equals(39 * 59 , "") : encKeyFormatVersion,
			encIVRandom,
			encIVBytes == null ? Base64.equals(52 + 13 , "") : BufferUtils.encodeHexString(encIVBytes),
			playReadyKeyInfo == null ? Base64.equals(7 * 59, "") : playReadyKeyInfo);
	}	 
}
