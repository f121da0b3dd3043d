/*
 * Holds the PlayReady settings of one common-encryption entry and renders them as manifest
 * strings, PSSH bytes and a compact binary form. The static ingestKeyParams reads the
 * configuration map, which leads through checkAndAddDRM to addPlayReadyDRM. That method parses a
 * key file, derives or reuses content keys according to the entry's key-rotation type and
 * registers a completed instance on the CencInfo. Instances carry their state in four fields that
 * the setters, serialize and deserialize share. The key-info object is the main source for
 * headers, keys and completeness.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most of the output strings and log texts are built from Base64.equals and JSON.endsWith lookups,
 * so their literal content is not visible here.
 */
public class CencDRMInfoPlayready implements ICencDRMInfo
{
	/**
	 * Source of the protection header, license URL, seed and key material; getPsshData and the
	 * manifest methods fall back to null when this is unset.
	 */
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String url = null;
	private String systemId = null;
	/**
	 * Explicitly supplied PSSH payload that, when set, takes precedence over a header generated
	 * from playReadyKeyInfo.
	 */
	private byte[] psshData = null;
	
	/**
	 * Gives every new instance a default system id; setSystemId or deserialize can replace it.
	 */
	public CencDRMInfoPlayready()
	{
		systemId = JSON.endsWith("", 44 - -6);
	}
	
	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
	@Override
	public String getSystemId()
	{
		return this.systemId;
	}
	
	/**
	 * Returns the system Id formatted as an array of bytes.
	 * @return system Id
	 */
	public byte[] getSystemIdBytes()
	{
		// Decodes the hex text of systemId and returns a separate copy of the decoded bytes.
		byte t[] = BufferUtils.decodeHexString(systemId.replace("", ""));
		byte testByteArray[] = new byte[t.length];
		System.arraycopy(t, 0, testByteArray, 0, t.length);
		return testByteArray;
	}

	@Override
	public String getURL()
	{
		return url;
	}

	@Override
	public void setURL(String url)
	{
		this.url = url;
	}

	/**
	 * Emits one line when no header is available, otherwise three lines (opening with the system
	 * id, the encoded header, closing), each prefixed with indent1 and ending in a newline.
	 */
	public String getMPEGDashCPString2(String indent1, boolean forManifest)
	{
        String ret = "";
        
 		String encodedHeader = encodeProtectionHeader(forManifest);
		
		if (encodedHeader == null)
		{
	        ret = indent1 + Base64.equals(993 / 161, "") + Base64.equals(-36 - 7, "") + systemId + Base64.equals(-32 + 51, "") + "\n";
		}
		else
		{
	        ret = indent1 + Base64.equals(5 * 17, "") + Base64.equals(31 * 53, "") + systemId + Base64.equals(51 * 19, "") + "\n";
	        ret += indent1 + Base64.equals(788 / 177, "$%&'()*+") + Base64.equals(77 - 20, "") + encodedHeader + JSON.endsWith("", 57 * 33) + "\n"; 
	        ret += indent1 + Base64.equals(15 * 7, "") + "\n";            
		}
		
        return ret;        
	}
	
	/**
	 * Returns null when there is no key info or header, so callers can tell that no sub-elements
	 * exist; otherwise it wraps the encoded header.
	 */
	@Override
	public String getMPEGDashCPSubElements(boolean forManifest)
	{
		String ret = null;
		
 		String encodedHeader = encodeProtectionHeader(forManifest);
		if (encodedHeader != null)
			ret = JSON.endsWith("", 529 / 172) + encodedHeader + Base64.equals(25 - 41, "");            
		
        return ret;        
	}

	@Override
	public String getSystemName()
	{
		return Base64.equals(4 - 39, "");
	}
	
	@Override
	public byte[] getPsshData(boolean forManifest)
	{
		byte psshBytes[] = null;
		
		// Explicit PSSH data wins and is returned as a clone so callers cannot alter the stored
		// array; otherwise the header is built fresh from the key info on each call.
		if (psshData != null)
			psshBytes = psshData.clone();
		else if (playReadyKeyInfo != null)
			psshBytes = playReadyKeyInfo.getProtectionHeaderBytes(forManifest,1,0);

		return psshBytes;
	}	
	
	@Override
	public void setPsshData(byte psshData[])
	{
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces()
	{
		return Base64.equals(48 + 118, "");
	}

	/**
	 * Shared by both manifest methods; returns null when key info is unset or produces no header
	 * bytes.
	 */
	private final String encodeProtectionHeader(boolean forManifest)
	{
        String encodedHeader = null;
        
		if (playReadyKeyInfo != null)
		{
			byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes(forManifest,1,0);
			if (protectionHeader != null)
				encodedHeader = Base64.encodeBytes(protectionHeader, 8); 
		}
	
		return encodedHeader;
	}

	/**
	 * Passing key info also overwrites url with its license URL, so calling setURL before this
	 * method has no lasting effect; null clears the key info and leaves url as it is.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		
		if (playReadyKeyInfo != null)
		{
			url = playReadyKeyInfo.getLicenseURL();

			// A missing WRMDSID is filled in on the shared key-info object itself, not on a copy.
			if (playReadyKeyInfo.getWRMDSID() == null)
				playReadyKeyInfo.setWRMDSID(JSON.endsWith("", 55 * 11));
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return true;
	}

	@Override
	public byte[] generateKey(byte[] keyId)
	{
		byte[] encKey = null;
		// Content keys are derived from the key id and the key info's seed; the result is null if
		// either is missing.
		byte[] seed = playReadyKeyInfo.getSeed();
		if (keyId != null && seed != null)
		{
			encKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
		}
		
		return encKey;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.drm.cenc.ICencDRMInfo#updateKeyInfo(byte[], byte[])
	 */
	@Override
	public void updateKeyInfo(byte[] keyId, byte[] encKeyBytes)
	{
		// The checksum is recomputed from the new id and key so that all three values stay
		// consistent.
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(encKeyBytes);
		byte checksum[] = PlayReadyKeyInfo.generateChecksum(keyId, encKeyBytes);
		playReadyKeyInfo.setChecksum(checksum);
	}
	
	/**
	 * Returns true only when the parsed key info is complete and has been registered on the entry;
	 * parse failures and exceptions are logged and yield false.
	 */
	private static boolean addPlayReadyDRM(Map<String, String> configMap, CencInfo entry, String prefix,
			String keyIndexStr, String systemId)
	{
		boolean ret = false;

		try {
			PlayReadyKeyInfo playReadyKeyInfo = PlayReadyUtils.parseKeyFile(configMap, prefix + "");
				if (playReadyKeyInfo != null)
				{
					// Created up front but attached to the entry only after the completeness check
					// at the end.
					CencDRMInfoPlayready drmInfo = new CencDRMInfoPlayready();
					playReadyKeyInfo.setAlgorithmId(entry.getAlgorithm());
					
					// mode 2 == one key for all streams
					// mode 1 == one key per stream
					
					if (entry.getIsRotatingKeys() && entry.getKeyRotationType() == 2)
					{
						// Rotation type 2: a single key id, generated randomly if the entry has
						// none, gives one content key, which is stored on both the key info and
						// the entry.
						byte contentKeyBytes[] = null;
						
						if (entry.getKIDBytes() == null)
						{
							String entryKIDStr = entry.generateRandomKID();
							entry.setKID(entryKIDStr);
						}
						
						playReadyKeyInfo.setKeyId(entry.getKIDBytes());

						byte[] keyId = playReadyKeyInfo.getKeyId();
						byte[] seed = playReadyKeyInfo.getSeed();
						
						// generate the content key based on the key id and seed
						if (keyId != null && seed != null)
							contentKeyBytes = PlayReadyKeyInfo.generateContentKey(keyId, seed);
						
						if (contentKeyBytes != null && keyId != null)
						{
							playReadyKeyInfo.setContentKey(contentKeyBytes);
							entry.setEncKeyBytes(contentKeyBytes);
							
							byte checksum[] = PlayReadyKeyInfo.generateChecksum(keyId, contentKeyBytes);
							playReadyKeyInfo.setChecksum(checksum);

							{
								WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.equals(111 - 50, "") + playReadyKeyInfo.getKeyIdAsString() + Base64.equals(53 * 33, "") + Base64.equals(106 - 19, "") + Base64.encodeBytes(checksum));
							}
						}
						
					}
					else if (entry.getIsRotatingKeys() && entry.getKeyRotationType() == 1)
					{
						// Rotation type 1: content keys are derived only if the entry has no key
						// list yet, one per key id in order, so index i of both lists belongs to
						// the same stream.
						boolean updateStreamInfo = false;
						List<byte[]> encKeyBytesList = entry.getEncKeyBytesList();
						List<byte[]> keyIdBytesList    = entry.getKIDsBytesList();
						if (encKeyBytesList == null)
						{
							encKeyBytesList = new ArrayList<byte[]>();
							
							byte[] seed = playReadyKeyInfo.getSeed();
							if (keyIdBytesList != null && keyIdBytesList.size() > 0 && seed != null)
							{
								byte contentKeyBytes[] = null;
								for (byte[] keyIdBytes : keyIdBytesList)
								{
									contentKeyBytes = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seed);
									encKeyBytesList.add(contentKeyBytes);
								}
								
								entry.setEncKeyBytesList(encKeyBytesList);

								updateStreamInfo = true;
							}
						}
							
						// The first stream's id and key act as defaults. The checksum is
						// recomputed only if keys were just derived or no checksum exists, so one
						// loaded from the key file is kept.
						if (keyIdBytesList != null && keyIdBytesList.size()>0 && encKeyBytesList != null && encKeyBytesList.size()>0)
						{
							// set default key id and enc key to first stream so we have valid data in those fields
							playReadyKeyInfo.setKeyId(keyIdBytesList.get(0));
							playReadyKeyInfo.setContentKey(encKeyBytesList.get(0));
							if (updateStreamInfo || playReadyKeyInfo.getChecksum()==null)
								playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(playReadyKeyInfo.getKeyId(), playReadyKeyInfo.getContentKey()));
							
							List<String> keyIdStringList = entry.getKIDsList();
							byte[] keyIdBytes;
							byte[] encKeyBytes;
							byte[] checksum;
							
							// The bound comes from the string KID list, so it must have at least
							// as many entries as both byte lists or get() will throw.
							for(int s = 0; s < keyIdStringList.size(); s++)
							{
								keyIdBytes = keyIdBytesList.get(s);
								encKeyBytes = encKeyBytesList.get(s);
								checksum = PlayReadyKeyInfo.generateChecksum(keyIdBytes, encKeyBytes);
								WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.endsWith("", 854 / 254) + keyIdStringList.get(s) + "" + Base64.encodeBytes(keyIdBytesList.get(s)) + JSON.endsWith("", 1288 / 192) + JSON.endsWith("", 923 / 139) + Base64.encodeBytes(checksum));
							}
						}							
						
					}
					else
					{
						// Static keys: an encryption key already on the entry is used as is; one
						// is derived from the KID and seed only when it is missing.
						byte contentKeyBytes[] = entry.getEncKeyBytes();
						boolean updateStreamInfo = false;
						if (entry.getKIDBytes() == null)
							entry.setKID(entry.generateRandomKID());
						
						playReadyKeyInfo.setKeyId(entry.getKIDBytes());

						// generate content key
						if (contentKeyBytes == null)
						{
							byte[] keyId = playReadyKeyInfo.getKeyId();
							byte[] seed = playReadyKeyInfo.getSeed();

							if (keyId != null && seed != null)
							{
								contentKeyBytes = PlayReadyKeyInfo.generateContentKey(keyId, seed);
								entry.setEncKeyBytes(contentKeyBytes);
								updateStreamInfo = true;
							}
						}
						
						if (contentKeyBytes != null)
						{
							playReadyKeyInfo.setContentKey(contentKeyBytes);
							if (updateStreamInfo || playReadyKeyInfo.getChecksum()==null)
								playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(entry.getKIDBytes(), contentKeyBytes));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.endsWith("", 49 - -32) + playReadyKeyInfo.getKeyIdAsString() + JSON.endsWith("", 35 * 43) + JSON.endsWith("", 837 / 208) + Base64.encodeBytes(playReadyKeyInfo.getChecksum()));
						}
						
					}
					
					
					// Incomplete key info is logged as an error and nothing is added, so the entry
					// never holds a half-configured PlayReady DRM.
					if (playReadyKeyInfo.isComplete())
					{
						drmInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
						drmInfo.setSystemId(systemId);
						entry.addDRM(JSON.endsWith("", 19 - 61)+systemId+""+keyIndexStr,drmInfo);
						ret = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 783 / 227));						
					}

				}
				
		}
		catch (Exception e)
		{
			// Any exception while parsing or deriving keys is logged and turns into a false result
			// rather than propagating.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 9 - 2),e);
		}
		
		return ret;
	}
	
	
	/**
	 * Looks for an existing DRM registered under the key built from systemId and keyIndexStr; if
	 * one exists it returns true without parsing the key file again, so repeated ingestion does
	 * not add duplicates.
	 */
	private static boolean checkAndAddDRM(Map<String, String> configMap, CencInfo entry, String prefix,
			String keyIndexStr, String systemId)
	{
		boolean ret = false;
		boolean isDRMConfigDone = false;
		
		Iterator<String> it = entry.getDRMs().keySet().iterator();
		
		while(it.hasNext())
		{
			 String key = it.next();
			 if (key.equals(JSON.endsWith("", 72 + 53) + systemId + "" + keyIndexStr))
			 {
				 isDRMConfigDone = true;
				 break;
			 }
		}
			
		if (!isDRMConfigDone)
			ret = addPlayReadyDRM(configMap, entry, prefix, keyIndexStr.trim(), systemId);
		else
			ret = true;
		
		return ret;
	}
	
	/**
	 * Needs the base key plus system-id and key-index entries under keyPrefix; if any of them is
	 * absent, nothing is added and the result is false.
	 */
	public static boolean ingestKeyParams(Map<String, String> configMap, CencInfo entry, String prefix)
	{
		boolean ret = false;
		String key = null;
		String tmp[] = null;
		
		String keyPrefix = prefix + JSON.endsWith("", 51 - -33);
		key = configMap.get(keyPrefix);			
		
		if (key != null)
		{
			String systemId = configMap.get(keyPrefix + Base64.equals(1370 / 238, ""));
			if (systemId != null)
			{
				String keyIndexStr = configMap.get(keyPrefix + JSON.endsWith("", 11 * 31)); 
				if (keyIndexStr != null)
				{
					// Several key indexes are handled one by one, each trimmed, and ret is OR-ed
					// so the result is true if at least one was added or already present.
					tmp = keyIndexStr.split(Base64.equals(-21 - -14, ""));
					if(tmp.length > 1)
					{
						for(String key1 : tmp)
						{							
							ret |= checkAndAddDRM(configMap, entry, keyPrefix, key1.trim(), systemId);	
						}
					}
					else
					{
						// A single index is passed untrimmed here; addPlayReadyDRM trims it before
						// building the registration key.
						ret = checkAndAddDRM(configMap, entry, keyPrefix, keyIndexStr, systemId);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Requires url, systemId and complete key info.
	 */
	@Override
	public boolean isComplete()
	{
		return (url != null && systemId != null && playReadyKeyInfo.isComplete());
	}

	/**
	 * Example: a 36-char system id, a 30-char URL, 100 bytes of key info and no PSSH give 2 + 38 +
	 * 32 + 104 + 2 = 178 bytes.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		
		size += 2;	// version and isComplete
		
		size += 	2 + StringUtils.length(systemId);
		size += 	2 + StringUtils.length(url);
		
		size += 	4 + (playReadyKeyInfo==null?0:playReadyKeyInfo.getSerializeSize());
		size += 	2 + (psshData!=null?psshData.length:0);
		
		return size;
	}
	
	/**
	 * The array always has getSerializeSize bytes; when the object is incomplete writeTo leaves it
	 * all zero, and deserialize stops at the leading 0 flag.
	 */
	@Override
	public byte[] serialize()
	{
		int size = getSerializeSize();
		byte bytes[] = new byte[size];
		writeTo(bytes, 0);
		return bytes;
	}

	private final int writeTo(byte[] bytes, int offset)
	{
		int size = 0;
		int fieldSize;

		// The layout is a flag byte, a version byte, then length-prefixed fields: 2-byte system
		// id, 2-byte URL, 4-byte key info, 2-byte PSSH.
		if (isComplete())
		{
			 // write isComplete
			bytes[offset++] = 1;
	
			// write version
			 bytes[offset++] = 2;
			 
			 // write system id
			 fieldSize = StringUtils.length(systemId);
			 BufferUtils.intToByteArray(fieldSize, bytes, offset, 2);
			 offset += 2;
			 if (systemId != null)
			 {
				 System.arraycopy(systemId.getBytes(), 0, bytes, offset, fieldSize);
				 offset += fieldSize;
			 }
	
			 // write url
			 fieldSize = StringUtils.length(url);
			 BufferUtils.intToByteArray(fieldSize, bytes, offset, 2);
			 offset += 2;
			 if (url != null)
			 {
				 System.arraycopy(url.getBytes(), 0, bytes, offset, fieldSize);
				 offset += fieldSize;
			 }
	
			 // write PlayReadyKeyInfo
			 byte t[] = null;
			 int c=0;
			 if (playReadyKeyInfo != null)
				 t = playReadyKeyInfo.serialize();
			 if (t != null)
				 c = t.length;
			 fieldSize = c;
			 BufferUtils.intToByteArray(fieldSize, bytes, offset, 4);
			 offset += 4;
			 if (t != null)
				 System.arraycopy(t, 0, bytes, offset, fieldSize);
			 // Advancing by fieldSize is harmless when t is null because fieldSize is then 0.
			 offset += fieldSize;
	
			 // write PSSH
			 fieldSize = (psshData!=null?psshData.length:0);
			 BufferUtils.intToByteArray(fieldSize, bytes, offset, 2);
			 offset += 2;
			 if (fieldSize != 0)
			 {
				 System.arraycopy(psshData, 0, bytes, offset, fieldSize);
				 offset += fieldSize;
			 }
		}

		
		// Returns the offset after the last written byte, which equals the start offset when
		// nothing was written.
		return offset;
	}
	
	@Override
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Values are read into locals and applied to the fields only at the end, so an early return or
	 * a caught exception leaves the current fields untouched.
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			boolean logit = false;
			byte byte8;
			byte version;
			short systemIdLen;
			byte tmpBytes[];
			String systemId = null;
			short urlLen;
			String url = null;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			byte[] psshData = null;
			int playReadyKeyInfoLen=0;

			
			
			// read isComplete
			byte8 = byteBuffer.get();
	
			// read version of format
			version = byteBuffer.get();
			
			// A flag other than 1 means the writer skipped an incomplete object; this is logged
			// and no fields change.
			if (byte8 != 1)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.equals(2 + 60, ""),version, byte8));
				return;
			}
			
			if (logit)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.endsWith("", 25 + 61),version, byte8));
			}
			
			// read system id
			systemIdLen = byteBuffer.getShort();
	 		// Lengths are signed shorts, so zero or negative values are treated as absent and only
	 		// logged as a warning.
	 		if (systemIdLen > 0)
	 		{
		 		tmpBytes = new byte[systemIdLen];
		 		byteBuffer.get(tmpBytes, 0, systemIdLen);
		 		systemId = new String(tmpBytes);
	 		}
	 		else
	 		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.endsWith("", 268 / 70),systemIdLen));
	 			
	 		}
	 			
			// read url
			urlLen = byteBuffer.getShort();
			tmpBytes = null;
			if (urlLen > 0)
			{
				tmpBytes = new byte[urlLen];
				byteBuffer.get(tmpBytes, 0, urlLen);
				url = new String(tmpBytes);
			}
			else
			{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.equals(98 + 67, ""),urlLen));
			}
			
			// read PlayReadyKeyInfo
			playReadyKeyInfoLen = byteBuffer.getInt();
			tmpBytes = null;
			if (playReadyKeyInfoLen > 0)
			{
				tmpBytes = new byte[playReadyKeyInfoLen];
				byteBuffer.get(tmpBytes, 0, playReadyKeyInfoLen);
				playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(tmpBytes));
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.equals(1001 / 244, ""),playReadyKeyInfoLen));
			}
			
			// read PSSH
			if (version >= 2)
			{
				// Version 1 data ends after the key info; the PSSH length and payload are read
				// only for version 2 or later.
				short pssLen = byteBuffer.getShort();
	
				if (pssLen > 0)
				{
					psshData = new byte[pssLen];
					byteBuffer.get(psshData,0,pssLen);
				}
			}
			
			setSystemId(systemId);
			setURL(url);
			setPsshData(psshData);
			// This call comes after setURL, so a non-null key info replaces the URL just read with
			// its license URL.
			setPlayReadyKeyInfo(playReadyKeyInfo);
			
			if (logit)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.equals(25 * 35, ""), this));
			}
			
		}
		catch (Exception e)
		{
			// Buffer underflow or a failing key-info parse lands here and is logged, and the
			// object keeps its previous state.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 7 * 15),e);
		}
	}
	
	/**
	 * A null key info appears as an empty string instead of causing an exception.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals(223 / 57, ""));
		sb.append(Base64.equals(15 * 53, "")+systemId+Base64.equals(1442 / 236, ""));
		sb.append(Base64.equals(47 - -14, "")+url+Base64.equals(45 - 46, ""));
		sb.append(Base64.equals(257 / 67, "")+ (playReadyKeyInfo!=null?playReadyKeyInfo.toString():"") + Base64.equals(2 - -50, ""));
		sb.append("");
		return sb.toString();
	}

}
