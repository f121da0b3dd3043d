/*
 * Holds the common-encryption state for one stream: the active content key and its Base64 form,
 * the KID, IV, cipher algorithm, an optional key-rotation schedule, and a map of per-DRM info
 * objects. loadFromKeyFile parses a key file once to fill an instance and passes the properties to
 * three DRM ingesters. Later calls for a rotating instance only advance the active key through
 * updateKey. updateKey takes keys from a loaded KID/key list or from randomly generated pairs, and
 * pushes each change to every registered DRM. serialize and readFromBuffer share a versioned
 * binary layout, so their field order must stay identical, and getSerializeSize sizes the buffer
 * before writing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Implements IEncryptionInfo so stream packagers can read the active key and IV through that
 * interface.
 */
public class CencInfo implements IEncryptionInfo
{
	
	/**
	 * Algorithm ids kept in algorithm and written as a 4-byte int by serializeInto;
	 * ALGORITHMID_NONE makes isValid fail.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * Active key in raw form; encKeyString holds its Base64 encoding, and every setter and
	 * updateKey assign the two together.
	 */
	private byte[] encKeyBytes = null;
	private String encKeyString = null;
	private byte[] encIVBytes = null;
	/**
	 * When non-null, serializeInto writes these bytes and omits the key section, and
	 * readFromBuffer then expects no keys.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Current KID as text; getKIDBytes and the DRM updates turn it into bytes by hex decoding.
	 */
	private String kid = null;
	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	/**
	 * DRM info objects by name; addDRM replaces an existing entry with the same name, and getDRMs
	 * hands out a shallow copy.
	 */
	private Map<String, ICencDRMInfo> drms = new HashMap<String, ICencDRMInfo>();
	
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;
	/**
	 * Written as a single byte when serialized; INTERNAL_STATIC cycles a loaded KID/key list and
	 * INTERNAL_RANDOM generates a pair per rotation slot.
	 */
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	
	/**
	 * Parallel to encKeyBytesList and kidsList: entry i of each belongs to rotation slot i.
	 */
	private List<String> encKeyStringList = null; 
	private List<byte[]> encKeyBytesList = null;
	
	private List<String> kidsList = null;	
	/**
	 * -1 until setKIDsList sets it to 0; the list branch of updateKey does nothing while it is -1.
	 * A keyRotationInterval of -1 makes updateKey return at once.
	 */
	private int currentKeyIndex = -1;
	private int keyRotationInterval = -1;
	
	private boolean legacyFlag = false;
	private Random random = null;
	/**
	 * Caches the generated pair for each rotation slot, so a revisited slot gets the same KID and
	 * key.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();
	
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}

	private IApplicationInstance appInstance = null;

	public CencInfo()
	{
	}
	
	/**
	 * Null is ignored. A warning is logged when a KID list exists but no single KID is set.
	 * Arrays.equals compares contents, so re-setting an equal key skips the Base64 re-encoding.
	 */
	public void setEncKeyBytes(byte[] bytes)
	{
		if(bytes != null)
		{
			if(kidsList != null && kid == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 45 + 35));

			if(!Arrays.equals(bytes, encKeyBytes))
			{
				encKeyBytes = bytes;
				encKeyString = Base64.encodeBytes(bytes);
			}
		}
	}

	/**
	 * The first list entry becomes the active key and every entry is Base64-encoded into
	 * encKeyStringList. An empty list throws IndexOutOfBoundsException at get(0). A warning is
	 * logged when a single KID was set without a KID list.
	 */
	public void setEncKeyBytesList(List<byte[]> bytes)
	{
		if(bytes != null)
		{
			if(kidsList == null && kid != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 240 / 38));

			if(!bytes.equals(encKeyBytesList))
			{
				encKeyBytesList = bytes;			
				encKeyBytes = bytes.get(0);
				encKeyStringList = new ArrayList<String>();
				for(byte[] rec : bytes)
					encKeyStringList.add(Base64.encodeBytes(rec));
				encKeyString = encKeyStringList.get(0);
			}
		}
	}

	public void setKeyRotationType(int val)
	{
		keyRotationType = val;
	}
	
	public int getKeyRotationType()
	{
		return keyRotationType;
	}
	
	/**
	 * True for every rotation type other than NONE, EXTERNAL included.
	 */
	public boolean getIsRotatingKeys()
	{
		return (keyRotationType == KEY_ROTATION_TYPE_NONE) ? false : true;
	}
	
	/**
	 * Fills 16 bytes from a java.util.Random, which is seeded once with the current time, and
	 * hex-encodes them in upper case to 32 characters. The random source is kept across calls so
	 * later slots do not reuse a seed.
	 */
	public String generateRandomKID()
	{
		if(random == null)
			random = new Random(System.currentTimeMillis());
		String kidStr = null;
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		kidStr = (bytes == null) ? "" : BufferUtils.encodeHexString(bytes).toUpperCase();	
		if(kidStr.length() == 32)
			kidStr = kidStr.substring(0, 8) + "" + kidStr.substring(8, 12) + "" + kidStr.substring(12, 16) + "" + kidStr.substring(16, 20) + "" + kidStr.substring(20);
		return kidStr;
	}
		
	/**
	 * Sets the active key for a chunk. The chunk's rotation slot is worked out from the interval,
	 * which is measured in timeScale units. DRMs are notified only when the slot changes.
	 */
	public void updateKey(long chunkIndex, int timeScale)
	{
		// chunkIndex starts at 1
		
		if(keyRotationInterval == -1)
			return;
			
		if(keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
		{
			// Integer division gives chunks per key; for example, an interval of 10000 with a
			// timeScale of 1000 gives 10, so chunks 1 to 10 map to slot 0 and chunk 11 to slot 1.
			// An interval smaller than timeScale makes the divisor zero and throws
			// ArithmeticException.
			int ndx = (((int)chunkIndex - 1) / (keyRotationInterval / timeScale));
			boolean changeKey = (ndx != currentKeyIndex) ? true : false;

			// A cached pair is reused, so only the first visit to a slot generates a KID and a
			// key.
			KeyPair keyPair = keyPairs.get(ndx);

			if(keyPair == null)
			{
				keyPair = new KeyPair();

				// Generate the new KID
				Iterator<ICencDRMInfo> it = drms.values().iterator();
				while(it.hasNext())
				{
					ICencDRMInfo drm = it.next();
					// Only the first DRM that supports key generation produces the pair. If none
					// does, an empty pair is cached for the slot.
					if(drm.supportsKeyGeneration())
					{
						keyPair.keyString = generateRandomKID();
						
						// Generate the new key based on DRM requirements
						if(keyPair.keyString != null)
						{
							keyPair.keyBytes = drm.generateKey(kidStringToBytes(keyPair.keyString));
							break;
						}
					}
				}
				keyPairs.put(ndx, keyPair);
			}

			// Active fields and every DRM change only on a new slot; the pair is never null here
			// because it was just created or fetched.
			if(changeKey == true && keyPair != null)
			{	
				encKeyBytes = keyPair.keyBytes;
				encKeyString = Base64.encodeBytes(keyPair.keyBytes);
				kid = keyPair.keyString;
				
				Iterator<ICencDRMInfo> it = drms.values().iterator();
				while(it.hasNext())
				{
					ICencDRMInfo drm = it.next();
					drm.updateKeyInfo(kidStringToBytes(keyPair.keyString), keyPair.keyBytes);
				}
			}			
			// Recorded even when the slot did not change, so repeated chunks of one slot trigger
			// no further updates.
			currentKeyIndex = ndx;
		}
		else if(currentKeyIndex != -1 && encKeyBytesList != null && encKeyStringList != null && kidsList != null)
		{
			// The key rotation count (interval/timescale) tells us how many media chunks each key should apply to
			// We assume chunkIndex/sequenceNumber starts at 1 so subtract 1
			int rotationCount = (keyRotationInterval / timeScale);
			int keyListCount = encKeyBytesList.size();
			int ndx = 0;
			// A non-positive interval pins the slot to 0, which also avoids dividing by a zero
			// rotationCount.
			if(keyRotationInterval > 0)
				ndx = (((int)chunkIndex - 1) / rotationCount) % keyListCount;

			// Only a change of slot copies the list entries into the active fields and notifies
			// every DRM with the new KID bytes and key.
			if(ndx != currentKeyIndex)
			{
				currentKeyIndex = ndx;
				// Get the new key info and assign it to drm objects
				encKeyBytes = encKeyBytesList.get(currentKeyIndex);
				encKeyString = encKeyStringList.get(currentKeyIndex);
				kid = kidsList.get(currentKeyIndex);
				
				Iterator<ICencDRMInfo> it = drms.values().iterator();
				while(it.hasNext())
				{
					ICencDRMInfo drm = it.next();
					drm.updateKeyInfo(kidStringToBytes(kid), encKeyBytes);
				}
			}			
		}
	}

	public void setKeyRotationInterval(int val)
	{
		keyRotationInterval = val;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Returns a new list holding the same array objects, or null when no list is set or it is
	 * empty.
	 */
	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> list = null;
		if(encKeyBytesList != null && encKeyBytesList.size() > 0)
		{
			list = new ArrayList<byte[]>(encKeyBytesList.size());
			list.addAll(encKeyBytesList);
		}
		return list;
	}
	
	public String getEncKeyString()
	{
		return encKeyString;
	}
	
	public void setIVBytes(byte[] bytes)
	{
		this.encIVBytes = bytes;
	}

	@Override
	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	/**
	 * Swaps the byte order of the first three GUID fields in a 16-byte KID: bytes 0 to 3 are
	 * reversed, and bytes 4/5 and 6/7 are swapped. For example, 00 11 22 33 44 55 66 77 … becomes
	 * 33 22 11 00 55 44 77 66 …, and bytes 8 to 15 are unchanged. Other lengths come back as an
	 * unchanged copy, and null stays null.
	 */
	public static byte[] swapKIDBytes(byte[] bytes)
	{
		byte[] swappedBytes = null;
		if(bytes != null)
		{
			swappedBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, swappedBytes, 0, bytes.length);
			if(bytes.length == 16)
			{
				swappedBytes[0] = bytes[3];
				swappedBytes[1] = bytes[2];
				swappedBytes[2] = bytes[1];
				swappedBytes[3] = bytes[0];
				swappedBytes[4] = bytes[5];
				swappedBytes[5] = bytes[4];
				swappedBytes[6] = bytes[7];
				swappedBytes[7] = bytes[6];
			}
		}
		return swappedBytes;
	}

	/**
	 * Null passes through as null; any other value is hex-decoded by BufferUtils.
	 */
	private static byte[] kidStringToBytes(String kidStr)
	{
		return (kidStr == null) ? null : BufferUtils.decodeHexString(kidStr.replace("", ""));
	}
	
	private static String kidBytesToString(byte[] kidBytes)
	{
		// A null array renders as an empty string, which then skips the 32-character grouping.
		String kidStr = (kidBytes == null) ? "" : BufferUtils.encodeHexString(kidBytes).toUpperCase();	
		if(kidStr.length() == 32)
			kidStr = kidStr.substring(0, 8) + "" + kidStr.substring(8, 12) + "" + kidStr.substring(12, 16) + "" + kidStr.substring(16, 20) + "" + kidStr.substring(20);
		return kidStr;
	}

	/**
	 * Null is ignored; a warning is logged when a key list already exists, since a lone KID does
	 * not match it.
	 */
	public void setKID(String kidStr)
	{
		if(kidStr != null)
		{
			if(encKeyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 3 + 114));

			kid = kidStr;
		}
	}

	/**
	 * The first entry becomes the current KID, the type is forced to INTERNAL_STATIC and the slot
	 * to 0. This is what enables the list branch of updateKey. An empty list throws at get(0).
	 */
	public void setKIDsList(List<String> kidStrList)
	{
		if(kidStrList != null)
		{
			if(encKeyBytes != null && encKeyBytesList == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.equals(41 - 36, ""));
						
			kidsList = kidStrList;			
			kid = kidStrList.get(0);
			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			currentKeyIndex = 0;			
		}
	}
	
	/**
	 * returns a hexadecimal representation of the key id (kid)
	 */
	public String getKID()
	{
		return kid;
	}
	
	/**
	 * returns the key id (kid) in raw byte form 
	 */
	public byte[] getKIDBytes()
	{
		return kidStringToBytes(kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapKIDBytes(kidStringToBytes(kid));
	}
	
	/**
	 * Expects a KID list to have been set; returns a copy so callers cannot change the rotation
	 * list.
	 */
	public List<String> getKIDsList()
	{
		List<String> list = new ArrayList<String>(kidsList.size());
		list.addAll(kidsList);
		return list;	
	}
	
	/**
	 * Returns null when no list is set or it is empty; otherwise returns one hex-decoded array per
	 * KID, in list order.
	 */
	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> list = null;
		if(kidsList != null && kidsList.size() > 0)
		{
			list = new ArrayList<byte []>(kidsList.size());
			Iterator<String> it = kidsList.iterator();
			while(it.hasNext())
			{
				list.add(kidStringToBytes(it.next()));
			}
		}
		return list;
	}
	
	/**
	 * Same as getKIDsBytesList but runs each KID through swapKIDBytes; expects a KID list to have
	 * been set.
	 */
	public List<byte[]> getKIDsBytesListSwapped()
	{
		List<byte[]> list = new ArrayList<byte []>(kidsList.size());
		Iterator<String> it = kidsList.iterator();
		while(it.hasNext())
		{
			list.add(swapKIDBytes((kidStringToBytes(it.next()))));
		}
		return list;
	}

	/**
	 * returns the algorithm uses with the DRMs in this encryption
	 */
	public int getAlgorithm()
	{
		return algorithm;
	}

	public String getAlgorithmString()
	{
		return algorithmString;
	}

	/**
	 * sets the algorithm to be used with the DRMs in this encryption
	 */
	public void setAlgorithm(int algoId)
	{
		// Also derives algorithmString; ids other than CBC and CTR clear it.
		algorithm = algoId;
		if(algorithm == ALGORITHMID_CBC)
			algorithmString = Base64.equals(15 * 43, "");
		else if (algorithm == ALGORITHMID_CTR)
			algorithmString = Base64.equals(286 / 89, "");
		else
			algorithmString = "";	
	}
	
	/**
	 * Needs at least one DRM reporting isComplete, an algorithm other than NONE, a key and a KID.
	 * serializeInto writes nothing when this is false.
	 */
	public boolean isValid()
	{
		boolean hasValidDRM = false;
		Iterator<ICencDRMInfo> it = drms.values().iterator();
		while(it.hasNext())
		{
			if(it.next().isComplete())
			{
				hasValidDRM = true;
				break;
			}
		}
		if(hasValidDRM && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kid != null)
			return true;
		return false;
	}

	public String getNameSpaceString()
	{
		return JSON.endsWith("", 101 + 25); 
	}
	
	public String getCencMp4ProtSchemeString()
	{
		return JSON.endsWith("", 111 - 108);
	}

	public String getCencMpegTsProtSchemeString()
	{
		return Base64.equals(96 + 108, "");
	}

	public void addDRM(String key,ICencDRMInfo drm)
	{
		drms.put(key, drm);
	}
	
	public Map<String, ICencDRMInfo> getDRMs()
	{
		Map<String, ICencDRMInfo> map = new HashMap<String, ICencDRMInfo>();
		map.putAll(drms);
		return map;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] val)
	{
		encRepeaterBytes = val;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * A 36-character string matching the pattern is kept as it is. Anything else is treated as
	 * Base64, decoded and rendered through kidBytesToString.
	 */
	public static String formatKID(String kidStr)
	{
		String formattedKIDStr = null;
		if(kidStr.length() == 36 && kidStr.matches(Base64.equals(37 * 45, "")))
			formattedKIDStr = kidStr;
		else
			formattedKIDStr = kidBytesToString(Base64.decode(kidStr.toString()));
		return formattedKIDStr;
	}
	
	/**
	 * loads the key/iv information from filename, then carrying out DRM specific functionality
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String filename, CencInfo cencInfo, long count, int timeScale, String drmNamePrefix)
	{
		// Returns true only when at least one DRM ingester accepted its properties and the
		// resulting instance passes isValid.
		boolean rc = false;
		String kidStr = null;
		byte[] keyBytes = null;
		List<byte[]> keyBytesList = null;
		String keyStr = null;
		List<String> kidsList = null;
		int algoId = CencInfo.ALGORITHMID_NONE;
		boolean isRotatingKeys = false;
		int keyRotationInterval = -1;
		boolean noKid = false;
		
		String keyPath = appInstance.getStreamKeyPath();
		// The file path is the application's stream key path plus the filename plus a fixed
		// suffix; a missing file returns false.
		File file = new File(keyPath + "" + filename + JSON.endsWith("", 1050 / 151));
		
		// chunk index can be zero
		count = Math.max(count, 1);
		
		if (file.exists())
		{
			// Once the instance is set up for rotation, the file is not parsed again; only the key
			// for this chunk is advanced.
			if ((cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM) || cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				// cencInfo is already setup, it's just the key that needs to be updated based on key rotation 
				cencInfo.updateKey(count, timeScale);
				rc = true;
			}
			else
			{
				Map<String, String> propMap = HTTPStreamerUtils.parseEncryptionKeyFile(file);
				
				String keyRotationIntervalStr = propMap.get(drmNamePrefix + JSON.endsWith("", 15 * 21));				
				if(keyRotationIntervalStr != null)
					keyRotationInterval = Integer.parseInt(keyRotationIntervalStr);
				if(keyRotationInterval > 0)
					isRotatingKeys = true;
				
				kidStr = propMap.get(drmNamePrefix + JSON.endsWith("", 19 * 23));			
				if(kidStr != null)
				{
					// A KID equal to this fixed marker sets noKid, which means rotating keys are
					// generated rather than read.
					if(Base64.equals(27 * 23, "").equals(kidStr))
						noKid = true;
					else
					{
						String[] tempList = null;
						String kidItem = null;
						tempList = kidStr.split(JSON.endsWith("", 59 * 37));					
						// Only a value with several entries becomes a KID list; a single KID stays
						// in kidStr for the non-rotating path.
						if(tempList.length > 1)
						{
							kidsList = new ArrayList<String>(tempList.length);
							for(String tempKIDStr : tempList)
							{							
								kidItem = formatKID(tempKIDStr);
								kidItem = kidItem.trim();
								kidsList.add(kidItem);
							}
						}
							
						keyStr = propMap.get(drmNamePrefix + Base64.equals(49 * 45, ""));
						if(keyStr != null)
						{
							String[] tempList2 = null;
							tempList2 = keyStr.split(JSON.endsWith("", -2 + 68));
							
							// More than one key is allowed only when rotating, and rotation needs
							// more than one key. For example, a positive interval with a single
							// key logs an error and returns false.
							if(tempList2.length > 1 != isRotatingKeys)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.endsWith("", 13 * 21) + file + JSON.endsWith("", 266 / 84) + tempList2.length + JSON.endsWith("", 11 * 61) + isRotatingKeys);
								return rc;
							}
							
							if(isRotatingKeys)
							{
								keyBytesList = new ArrayList<byte[]>(tempList2.length);
								for(String tempKeyStr : tempList2)
									keyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(tempKeyStr.trim()));
							}
							else
								keyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyStr);
						}
					}
						
					String algoStr = propMap.get(drmNamePrefix + Base64.equals(833 / 179, ""));
					if(algoStr != null)
					{
						// Matched by substring in lower case, with CBC tested before CTR; an
						// unmatched value leaves NONE, and nothing is configured.
						if(algoStr.toLowerCase().indexOf(JSON.endsWith("", 53 - 58)) >= 0)
							algoId = CencInfo.ALGORITHMID_CBC;
						else if(algoStr.toLowerCase().indexOf(Base64.equals(40 - -29, "")) >= 0)
							algoId = CencInfo.ALGORITHMID_CTR;
					}
						
					// The instance is set up only when the file has a KID entry and a recognized
					// algorithm.
					if(kidStr != null && algoId != CencInfo.ALGORITHMID_NONE)
					{
						int keyRotationType = KEY_ROTATION_TYPE_NONE;
						if(isRotatingKeys)
						{
							if(noKid)
								keyRotationType = KEY_ROTATION_TYPE_INTERNAL_RANDOM;
							else
								keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
							cencInfo.setKeyRotationInterval(keyRotationInterval);
							if(keyRotationType == KEY_ROTATION_TYPE_INTERNAL_STATIC)
							{
								// setKIDsList runs before setEncKeyBytesList, so the key list is
								// installed after the KID list is in place.
								cencInfo.setKIDsList(kidsList);
								if(keyBytesList != null)
									cencInfo.setEncKeyBytesList(keyBytesList);
							}
						}	
						else
						{
							if(!noKid)
							{
								kidStr = formatKID(kidStr);
								cencInfo.setKID(kidStr);
								if(keyBytes != null)
									cencInfo.setEncKeyBytes(keyBytes);
							}
						}
						cencInfo.setKeyRotationType(keyRotationType);
						cencInfo.setAlgorithm(algoId);
						
						// DRM properties are looked up under the extended prefix.
						drmNamePrefix = drmNamePrefix + Base64.equals(45 * 43, "");
						
						// Results are OR-ed, so one ingester that accepts its properties is
						// enough.
						rc |= CencDRMInfoPlayready.ingestKeyParams(propMap, cencInfo, drmNamePrefix);
						rc |= CencDRMInfoVCAS.ingestKeyParams(propMap, cencInfo, drmNamePrefix);
						rc |= CencDRMInfoWidevine.ingestKeyParams(propMap, cencInfo, drmNamePrefix);
						
						if(!cencInfo.isValid())
							rc = false;
					}
				}
			}
		}

		return rc;
	}
		
	public int getSerializeSize()
	{
		// The 13 fixed bytes are: 2 version, 4 algorithm, 1 rotation type, 2 repeater length, 2
		// list count and 2 DRM count. Every KID entry is sized using the current kid's length, so
		// all KIDs are assumed to be that long.
		int size = 13;
		int kidCount = 1;
		if(encKeyStringList != null)
			kidCount = encKeyStringList.size();
		int drmCount = drms.size();
		
		if(encRepeaterBytes != null)
			size += encRepeaterBytes.length;

		size += (kidCount * (2 + kid.length()));		
		if(encRepeaterBytes == null)
			size += (kidCount * (2 + encKeyBytes.length));
				
		Iterator<Entry<String, ICencDRMInfo>> it = drms.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<String, ICencDRMInfo> entry = it.next();
			// Each DRM entry adds three 4-byte length fields before its key, class name and value
			// bytes.
			size += 4;
			size += 4;
			size += 4;
			String key = entry.getKey();			
			int keyLen = 0;
			if(key != null)
				keyLen = StringUtils.length(key);
			size += keyLen;
			ICencDRMInfo drm = entry.getValue();
			String drmClassName = drm.getClass().getName();
			int classNameLen = 0;
			if (drmClassName != null)
				classNameLen = StringUtils.length(drmClassName);
			size += classNameLen;
			int valLen = 0;
			// drm.serialize is called here and again in serializeInto, so it must return the same
			// length both times or the buffer size will not match.
			byte[] valBytes = drm.serialize();
			if (valBytes != null)
				valLen = valBytes.length;
			size += valLen;
		}
		
		return size;
	}
	
	/**
	 * Serializes the CencInfo object to byte[]
	 * @return	byte[]
	 */
	public byte[] serialize()
	{
		// When isValid fails, nothing is written, and the array stays zero-filled; readFromBuffer
		// then rejects it at the version check.
		byte[] bytes = new byte[getSerializeSize()];		
		serializeInto(bytes, 0);
		return bytes;
	}
	
	/**
	 * Writes the serialized CencInfo object into bytes starting at offset
	 * @return	the offset following the last byte written
	 */
	private final int serializeInto(byte[] bytes, int offset)
	{
		if (isValid())
		{
			// The layout starts with version 1.0, followed by the algorithm as 4 bytes.
			bytes[offset++] = 1;
			bytes[offset++] = 0;					
			BufferUtils.intToByteArray(algorithm, bytes, offset, 4);
			offset += 4;
			
			bytes[offset++] = (byte) keyRotationType;
			
			int encRepeaterLen = 0;
			if(encRepeaterBytes != null)
			{
				encRepeaterLen = encRepeaterBytes.length;
				BufferUtils.intToByteArray(encRepeaterLen, bytes, offset, 2);
				offset += 2;
				System.arraycopy(encRepeaterBytes, 0, bytes, offset, encRepeaterLen);
				offset += encRepeaterLen;
			}
			else
			{
				BufferUtils.intToByteArray(encRepeaterLen, bytes, offset, 2);
				offset += 2;
			}
		
			// A key string list decides the count; without one, a single KID and key are written.
			// readFromBuffer branches on the same count.
			int listCount = 1;
			if(encKeyStringList != null)
				listCount = encKeyStringList.size();
			
			BufferUtils.intToByteArray(listCount, bytes, offset, 2);
			offset += 2; 
			if(listCount == 1)
			{
				int kidLen = StringUtils.length(kid);
				BufferUtils.intToByteArray(kidLen, bytes, offset, 2);
				offset += 2; 
				if (kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, bytes, offset, kidLen);
					offset += kidLen;
				}
			}
			else
			{
				Iterator<String> it = kidsList.iterator();									
				while(it.hasNext())
				{
					String tmpKid = it.next();
					int tmpKidLen = StringUtils.length(tmpKid);
					BufferUtils.intToByteArray(tmpKidLen, bytes, offset, 2);
					offset += 2;
					if (tmpKid != null)
					{
						System.arraycopy(tmpKid.getBytes(), 0, bytes, offset, tmpKidLen);
						offset += tmpKidLen;
					}
				}
			}
			
			// The key section exists only when no repeater bytes are present, matching the check
			// in readFromBuffer.
			if(encRepeaterBytes == null)
			{
				if(listCount == 1)
				{
					int encKeyLen = encKeyBytes.length;
					BufferUtils.intToByteArray(encKeyLen, bytes, offset, 2);
					offset += 2; 
					System.arraycopy(encKeyBytes, 0, bytes, offset, encKeyLen);
					offset += encKeyLen;
				}
				else
				{
					Iterator<byte[]> it = encKeyBytesList.iterator();
					while(it.hasNext())
					{
						byte[] tmpEncKeyBytes = it.next();
						int tmpEncKeyLen = tmpEncKeyBytes.length;
						BufferUtils.intToByteArray(tmpEncKeyLen, bytes, offset, 2);
						offset += 2; 
						System.arraycopy(tmpEncKeyBytes, 0, bytes, offset, tmpEncKeyLen);
						offset += tmpEncKeyLen;
					}				
				}
			}			
			
			// After the count, each entry holds three 4-byte lengths followed by key, class name
			// and value bytes. The class name lets readFromBuffer rebuild the object by
			// reflection.
			BufferUtils.intToByteArray(drms.size(), bytes, offset, 2);
			offset += 2; 
			Iterator<Entry<String, ICencDRMInfo>> it = drms.entrySet().iterator();
			int tmpKeyLen, tmpClassNameLen, tmpValLen;
			while(it.hasNext())
			{
				Entry<String, ICencDRMInfo> entry = it.next();
				
				String tmpKey = entry.getKey();
				tmpKeyLen = 0;
				if(tmpKey != null)
					tmpKeyLen = StringUtils.length(tmpKey);				
				BufferUtils.intToByteArray(tmpKeyLen, bytes, offset, 4);
				offset += 4;
				
				ICencDRMInfo drm = entry.getValue();
				
				String tmpClassName = drm.getClass().getName();
				tmpClassNameLen = 0;
				if (tmpClassName != null)
					tmpClassNameLen = StringUtils.length(tmpClassName);
				BufferUtils.intToByteArray(tmpClassName.length(), bytes, offset, 4);
				offset += 4;
				
				byte[] tmpValBytes = drm.serialize();
				tmpValLen = 0;
				if (tmpValBytes != null)
					tmpValLen = tmpValBytes.length;				
				BufferUtils.intToByteArray(tmpValLen, bytes, offset, 4);
				offset += 4;

				if (tmpKey != null)
					System.arraycopy(tmpKey.getBytes(), 0, bytes, offset, tmpKeyLen);
				offset += tmpKeyLen;
				if (tmpClassName != null)
					System.arraycopy(tmpClassName.getBytes(), 0, bytes, offset, tmpClassNameLen);
				offset += tmpClassNameLen;					
				if (tmpValBytes != null)
					System.arraycopy(tmpValBytes, 0, bytes, offset, tmpValLen);
				offset += tmpValLen;
			}
		}
		return offset;
	}
	
	/**
	 * Return a restored CencInfo object from serialized byte[].
	 * @param 	bytes	Serialized bytes of the CencInfo object
	 * @return	CencInfo object, null if the serialized bytes do not represent a CencInfo object
	 */
	public static CencInfo deserialize(byte[] bytes)
	{		
		// ByteBuffer.wrap reads in big-endian order by default; a wrong version or any read
		// failure gives null.
		return readFromBuffer(ByteBuffer.wrap(bytes));	
	}
	

	private static CencInfo readFromBuffer(ByteBuffer buffer)
	{
		try
		{
			boolean debug = false;
			
			byte versionMajor = buffer.get();
			byte versionMinor = buffer.get();
			
			// Only version 1.0 is accepted; anything else returns null without reading further.
			if (versionMajor != 1 || versionMinor != 0)
				return null;
			
			if(debug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.equals(1416 / 217, ""), Integer.valueOf(versionMajor), Integer.valueOf(versionMinor)));

			CencInfo cencInfo = new CencInfo();

			int algorithmId = buffer.getInt();
			cencInfo.setAlgorithm(algorithmId);

			int keyRotationType = (int)buffer.get();
			cencInfo.setKeyRotationType(keyRotationType);			
			
			// getShort is signed, so a stored length above 32767 reads as negative and the
			// repeater bytes are not read.
			int repeaterByteLen = (int)buffer.getShort();
			if(repeaterByteLen > 0)
			{
				byte[] bytes = new byte[repeaterByteLen];
				buffer.get(bytes, 0, repeaterByteLen);
				cencInfo.setEncRepeaterBytes(bytes);			
			}
			
			int listCount = (int)buffer.getShort();
			int tmpLen;
			// A count of 1 restores a single KID through setKID. Any other count goes through
			// setKIDsList, which also resets the rotation type to INTERNAL_STATIC and the slot to
			// 0, overriding the type read earlier. Zero-length entries are skipped with a warning,
			// so the list can end up shorter than the count.
			if(listCount == 1)
			{
				tmpLen = (int)buffer.getShort();
				if(tmpLen > 0)
				{
					byte[] bytes = new byte[tmpLen];
					buffer.get(bytes, 0, tmpLen);
					cencInfo.setKID(new String(bytes));
				}
				else
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.endsWith("", 48 - -19), tmpLen));
			}
			else
			{
				List<String> kidsList = new ArrayList<String>(listCount);
				String kid = null;
				
				for (int n = 0; n < listCount; n++)
				{
					tmpLen = (int)buffer.getShort();
					kid = null;
					if(tmpLen > 0)
					{
						byte[] bytes = new byte[tmpLen];
						buffer.get(bytes, 0, tmpLen);
						kid = new String(bytes);
						kidsList.add(kid);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.endsWith("", 59 - -13), tmpLen));
				}
				cencInfo.setKIDsList(kidsList);
			}
				
			// Keys are read only when no repeater bytes were restored, mirroring serializeInto.
			if(cencInfo.getEncRepeaterBytes() == null)
			{
				if(listCount == 1)
				{
					tmpLen = (int)buffer.getShort();
					if(tmpLen > 0)
					{
						byte[] bytes = new byte[tmpLen];
						buffer.get(bytes, 0, tmpLen);
						cencInfo.setEncKeyBytes(bytes);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.equals(20 + 125, ""), tmpLen));
				}
				else
				{
					List<byte[]> encKeyBytesList = new ArrayList<byte[]>(listCount);
					byte[] bytes = null;
					
					for (int n = 0; n < listCount; n++)
					{
						tmpLen = (int)buffer.getShort();
						bytes = null;
						if(tmpLen > 0)
						{
							bytes = new byte[tmpLen];
							buffer.get(bytes, 0, tmpLen);
							encKeyBytesList.add(bytes);
						}
						else
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.equals(742 / 168, ""), tmpLen));
					}
					cencInfo.setEncKeyBytesList(encKeyBytesList);					
				}
			}
			
			int drmCount = (int)buffer.getShort();
			int tmpKeyLen, tmpClassNameLen, tmpValLen;
			String tmpKey, tmpClassName;
			byte[] tmpKeyBytes, tmpClassNameBytes, tmpValBytes;
			// Entries with an empty key, class name or value, or a class that cannot be
			// instantiated, are logged and left out of the map.
			for (int n = 0; n < drmCount; n++)
			{
				tmpKeyLen = buffer.getInt();
				tmpClassNameLen = buffer.getInt();
				tmpValLen = buffer.getInt();
				
				tmpKeyBytes = null;
				
				if (tmpKeyLen > 0)
				{
					tmpKeyBytes = new byte[tmpKeyLen];
					buffer.get(tmpKeyBytes, 0, tmpKeyLen);
					tmpKey = new String(tmpKeyBytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.equals(62 - 45, ""));
					continue;
				}
				
				tmpClassNameBytes = null;	
				if (tmpClassNameLen > 0)
				{
					tmpClassNameBytes = new byte[tmpClassNameLen];
					buffer.get(tmpClassNameBytes, 0, tmpClassNameLen);
					tmpClassName = new String(tmpClassNameBytes);
				}
				else 
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.equals(104 - 35, ""));
					continue;
				}
				
				ICencDRMInfo drm = null;
				try
				{
					// Class.newInstance needs a public no-argument constructor; any exception is
					// logged and leaves drm null.
					Class<?> thisClass = Class.forName(tmpClassName);
					if (thisClass != null)
						drm = (ICencDRMInfo)thisClass.newInstance();	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.equals(1 + 116, "") + e);
				}
				
				if (drm == null)
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.equals(-15 - 55, ""));
					continue;
				}
				
				tmpValBytes = null;				
				if (tmpValLen > 0)
				{
					tmpValBytes = new byte[tmpValLen];
					buffer.get(tmpValBytes, 0, tmpValLen);
					drm.deserialize(tmpValBytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.equals(108 + 78, ""));
					continue;
				}
				cencInfo.addDRM(tmpKey, drm);					
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.endsWith("", 35 * 59), cencInfo));
			
			return cencInfo;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.equals(8 - 47, ""), e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		// Renders the Base64 key and the IV as hex; a null IV is replaced by fixed text.
		return String.format(Base64.equals(37 * 43, "")		    	
			,encKeyString
			,encIVBytes == null ? JSON.endsWith("", 437 / 63) : BufferUtils.encodeHexString(encIVBytes)
        );
	}
}
