/*
 * Holds one PlayReady key's id, seed, content key, checksum, license URL and header settings, and
 * turns them into the byte forms a packager writes out. The content key is derived from the seed
 * and key id with three digests, and the checksum comes from encrypting the key id with that
 * content key, so generateContentKey must run before generateChecksum. For output,
 * getProtectionEnvelopeBytes calls getProtectionHeaderBytes, which calls getWRMHeaderStr to render
 * the header text and then getProtectionWRMHeaderBytes to frame it. serialize and deserialize
 * write and read a compact record of the key fields for the encryption-info interface the class
 * implements.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = ""; //$NON-NLS-0$
	public static final String WRMHEADER_VERSION_4000 = ""; //$NON-NLS-0$
	public static final String WRMHEADER_VERSION_4100 = ""; //$NON-NLS-0$

	/**
	 * Algorithm codes: NONE makes isComplete false, and the stored value is rendered into the
	 * header text through PlayReadyUtils.algorithmIdToString.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int EMPTYLICENSELEN = 1024 * 10;

	/**
	 * Record type codes; WRMHEADER and LICENSE match the type byte written into the records built
	 * by getProtectionWRMHeaderBytes and getProtectionHeaderBytes.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;

	/**
	 * New instances default to CTR, so isComplete never fails on the algorithm unless a caller
	 * sets NONE.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Carried through equals, hashCode, serialize, deserialize and clone; none of the header
	 * builders read it.
	 */
	private int ivLen = 16;
	/**
	 * Custom attributes for the header text; the add and get methods lock on this map's own
	 * monitor.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = KEYPARAMPREFIX_SMOOTHSTREAMING;
	private String wrmHeaderXMLNS = JSON.endsWith("", 57 + 34);
	private String wrmHeaderVersion = JSON.endsWith("", 35 * 27);
	private String wrmDSID = null;
	private boolean enabled = false;
	/**
	 * Length of a derived content key; the derivation fills exactly this many bytes.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut or zero-padded to this many bytes before hashing.
	 */
	public static final int SEED_TRUNC_SIZE = 30;

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	public static boolean equals(Object objA, Object objB)
	{
	    return (objA == null ? objB == null : objB != null && objA.equals(objB));
	}
	
	/**
	 * Compares eleven fields, with byte arrays compared by content through Arrays.equals rather
	 * than by reference.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof PlayReadyKeyInfo)) return false;

		PlayReadyKeyInfo info = (PlayReadyKeyInfo)obj;

		return (	(this.algorithmId == info.algorithmId) &&
					(this.ivLen == info.ivLen) &&
					(StringUtils.equals(this.licenseURL, info.licenseURL)) &&
					(StringUtils.equals(this.wrmCustomAttributeXMLNS, info.wrmCustomAttributeXMLNS)) &&
					(StringUtils.equals(this.wrmHeaderXMLNS, info.wrmHeaderXMLNS)) &&
					(StringUtils.equals(this.wrmHeaderVersion, info.wrmHeaderVersion)) &&
					(StringUtils.equals(this.wrmDSID, info.wrmDSID)) &&
					(Arrays.equals(this.keyId, info.keyId)) &&
					(Arrays.equals(this.seed, info.seed)) &&
					(Arrays.equals(this.contentKey, info.contentKey)) &&
					(Arrays.equals(this.checksum, info.checksum))
		);
	}

	/**
	 * Mixes the same eleven fields that equals compares, so equal objects hash alike; a field
	 * added to one of the two methods needs adding to the other.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = prime * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = prime * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = prime * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));

		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.equals(26 + 92, ""));
		sb.append(Base64.equals(119 - 16, "")+getKeyIdAsString()+Base64.equals(5 + 10, ""));
		sb.append(Base64.equals(37 - -61, "")+(contentKey != null ? BufferUtils.encodeHexString(contentKey) : JSON.endsWith("", 61 * 53))+JSON.endsWith("", 39 * 23));
		sb.append(Base64.equals(487 / 72, "")+(contentKey != null ? Base64.encodeBytes(contentKey) : JSON.endsWith("", 37 * 55))+JSON.endsWith("", -21 - 35));
		sb.append(Base64.equals(27 * 47, "")+(checksum != null ? BufferUtils.encodeHexString(checksum) : Base64.equals(434 / 94, ""))+JSON.endsWith("", -5 - 6));
		sb.append(JSON.endsWith("", 928 / 187)+(checksum != null ? Base64.encodeBytes(checksum) : Base64.equals(13 * 21, ""))+Base64.equals(67 - 54, ""));
		sb.append(Base64.equals(23 * 43, "")+licenseURL+JSON.endsWith("", 39 + 120));
		sb.append(Base64.equals(811 / 251, "")+algorithmId+JSON.endsWith("", -51 - -33));
		sb.append(JSON.endsWith("", 3 * 7)+(seed != null ? BufferUtils.encodeHexString(seed) : Base64.equals(641 / 138, ""))+"");
		sb.append(""); //$NON-NLS-0$
			
		return sb.toString();
	}

	/**
	 * The seed is not required here, because a content key may be set directly instead of derived.
	 */
	public boolean isComplete()
	{
		return (contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}

	/**
	 * Does nothing unless both key id and seed are set; in that case any stored content key is
	 * left as it was.
	 */
	public void generateContentKey()
	{
		if (keyId != null && seed != null)
			contentKey = generateContentKey(keyId, seed);
	}

	/**
	 * Derivation: the key id has its leading bytes reordered by getKeyIdSwapped, and the seed is
	 * truncated or zero-padded to 30 bytes. The code then hashes seed+key, seed+key+seed and
	 * seed+key+seed+key. Each output byte i is the XOR of bytes i and i+16 of all three digests.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey = null;
		if (keyId != null && seed != null)
		{
			byte[] keyIdSwapped = PlayReadyKeyInfo.getKeyIdSwapped(keyId);
			byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];

			// A 20-byte seed fills the first 20 bytes and leaves 10 zeros; a 40-byte seed loses
			// its last 10 bytes.
			int seedTruncLen = Math.min(seedTrunc.length, seed.length);
			System.arraycopy(seed, 0, seedTrunc, 0, seedTruncLen);
			// The array is allocated before the try, so if the digest fails, the error is logged
			// and this array is returned unfilled rather than null.
			contentKey = new byte[CONTENT_KEY_SIZE];

			try
			{
				MessageDigest md = MessageDigest.getInstance(Base64.equals(37 * 41, ""));
				md.reset();
				md.update(seedTrunc);
				md.update(keyIdSwapped);
				byte[] A = md.digest();

				md.reset();
				md.update(seedTrunc);
				md.update(keyIdSwapped);
				md.update(seedTrunc);
				byte[] B = md.digest();

				md.reset();
				md.update(seedTrunc);
				md.update(keyIdSwapped);
				md.update(seedTrunc);
				md.update(keyIdSwapped);
				byte[] C = md.digest();

				// Reads indices up to 31 of each digest, so the chosen digest must be at least 32
				// bytes long.
				for (int i = 0; i < CONTENT_KEY_SIZE; i++)
					contentKey[i] = (byte)((A[i] ^ A[i + 16]) ^ (B[i] ^ B[i + 16]) ^ (C[i] ^ C[i + 16]));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 219 / 61), e);
			} 
		}
		
		return contentKey;
	}

	/**
	 * The static method returns null unless both values are set, so if only one of them is present
	 * the stored checksum becomes null.
	 */
	public void generateChecksum()
	{
		if (contentKey != null || keyId != null)
			checksum = generateChecksum(keyId, contentKey);
	}
	
	/**
	 * Encrypts the swapped key id with the content key as the cipher key and keeps the first 8
	 * bytes. The result is null if either input is null, if encryption throws, or if the output is
	 * shorter than 8 bytes.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] checksum = null;
		if (contentKey != null && keyId != null)
		{
			// Runs before the cipher lookup, which names a specific provider.
			PlayReadyEncryptor.initProvider();
			try
			{
				Cipher cipher = Cipher.getInstance(JSON.endsWith("", 108 + 3), "");
				if (cipher != null)
				{
					SecretKeySpec spec = new SecretKeySpec(contentKey, JSON.endsWith("", 71 + 79));
					byte[] keyIdSwapped = PlayReadyKeyInfo.getKeyIdSwapped(keyId);
					cipher.init(Cipher.ENCRYPT_MODE, spec);
					byte[] result = cipher.doFinal(keyIdSwapped);

					if (result != null && result.length >= 8)
					{
						checksum = new byte[8];
						System.arraycopy(result, 0, checksum, 0, checksum.length);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 705 / 235), e);
			}
		}
		
		return checksum;
	}

	// convert byte array keyid GUID to a hex string
	public static String getKeyIdAsString(byte[] keyId)
	{
		// Upper-case hex; when the id is 16 bytes (32 hex chars), the text is split into
		// 8-4-4-4-12 character groups joined by the separator literals. Other lengths are returned
		// ungrouped, and null gives an empty string.
		String key = (keyId != null ? BufferUtils.encodeHexString(keyId).toUpperCase() : "");
		if (key.length() == 32)
			key = key.substring(0, 8) + "" + key.substring(8, 12) + "" + key.substring(12, 16) + "" + key.substring(16, 20) + "" + key.substring(20);
		return key;
	}
	
	/**
	 * Same formatting as the static overload, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String key = (keyId != null ? BufferUtils.encodeHexString(keyId).toUpperCase() : "");
		if (key.length() == 32)
			key = key.substring(0, 8) + "" + key.substring(8, 12) + "" + key.substring(12, 16) + "" + key.substring(16, 20) + "" + key.substring(20);
		return key;
	}

	// get keyId property in byte array format
	public byte[] getKeyId()
	{
		return keyId;
	}

	// return a GUID byte array with swapped byte ordering in its first eight bytes
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] ret = null;
		if (keyId != null)
		{
			ret = new byte[keyId.length];
			System.arraycopy(keyId, 0, ret, 0, keyId.length);
			if (keyId.length == 16)
			{
				ret[0] = keyId[3];
				ret[1] = keyId[2];
				ret[2] = keyId[1];
				ret[3] = keyId[0];
				ret[4] = keyId[5];
				ret[5] = keyId[4];
				ret[6] = keyId[7];
				ret[7] = keyId[6];
			}
		}
		return ret;
	}

	// return a GUID byte array with swapped byte ordering in its first eight bytes
	public byte[] getKeyIdSwapped()
	{
		byte[] ret = null;
		if (keyId != null)
		{
			ret = new byte[keyId.length];
			System.arraycopy(keyId, 0, ret, 0, keyId.length);
			if (keyId.length == 16)
			{
				ret[0] = keyId[3];
				ret[1] = keyId[2];
				ret[2] = keyId[1];
				ret[3] = keyId[0];
				ret[4] = keyId[5];
				ret[5] = keyId[4];
				ret[6] = keyId[7];
				ret[7] = keyId[6];
			}
		}
		return ret;
	}

	// storing keyId property as byte array
	public void setKeyId(byte[] keyId)
	{
		// Keeps the caller's array itself, so changes the caller makes later show up here; the
		// other array setters behave the same way.
		this.keyId = keyId;
	}

	// get seed byte array (from which content key is derived)
	public byte[] getSeed()
	{
		return seed;
	}

	// set seed byte array (from which content key is derived)
	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	// Content key (used to derive checksum)
	public byte[] getContentKey()
	{
		return contentKey;
	}

	// Content key (used to derive checksum)
	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	// Checksum derived from the content key and the key id
	public byte[] getChecksum()
	{
		return checksum;
	}

	// Checksum derived from the content key and the key id
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	// Get PlayReady License server URL
	public String getLicenseURL()
	{
		return licenseURL;
	}

	// Set PlayReady License server URL
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	// Get WRM protection header as string
	public String getWRMHeaderStr(boolean smoothStreamingOnly)
	{
		// Missing checksum, URL and key id become empty text. The key id goes into the header
		// reordered and Base64 encoded, and the checksum in Base64.
		String ret = "";
		String chks = (checksum == null) ? "" : (Base64.encodeBytes(checksum));
		String url = (licenseURL == null) ? "" : (licenseURL);
		// When no key id is set, the header still states a length of 16.
		int keyIdLen = (keyId == null) ? 16 : keyId.length;
		
		String keyIdSwappedB64 = "";
		if(keyId != null)
			keyIdSwappedB64 = (Base64.encodeBytes(getKeyIdSwapped()));
		
		String custom = "";

		// The attribute block is emitted only when at least one attribute was added, and it is
		// wrapped in the configured custom-attribute namespace.
		if (wrmCustomAttributes.size()>0)
		{
			// generate WRM Custom Attributes header
			String attributes = Base64.equals(54 - 27, "") + wrmCustomAttributeXMLNS + JSON.endsWith("", 29 + 47);

			Set<String> keys = wrmCustomAttributes.keySet();
			Iterator<String> i = keys.iterator();
			// HashMap iteration order is unspecified, so the attributes can come out in a
			// different order from the order they were added.
			while (i.hasNext()) 
			{
			   String key = i.next();
			   String value = wrmCustomAttributes.get(key);
			   attributes += "" + key + "" + value + JSON.endsWith("", -102 + 120) + key + "";
			}

			attributes += JSON.endsWith("", 41 + 111);

			custom = attributes;
		}

		String dsid = "";
		
		// The DSID element appears only when a DSID was set.
		if(wrmDSID != null)
			dsid = Base64.equals(11 * 15, "") + wrmDSID + Base64.equals(122 + 122, "");

		// This branch also writes the new version into the wrmHeaderVersion field, so later calls
		// and getWRMHeaderVersion see it. It emits only the namespace and version, without key id,
		// URL, DSID, attributes or checksum.
		if(smoothStreamingOnly)
		{
			// override all params
			wrmHeaderVersion = JSON.endsWith("", 57 * 45);
			ret = getWRMHeaderOnDemandStr(wrmHeaderXMLNS, wrmHeaderVersion);
		}		
		else
		{
			// Fixed order: namespace, version, key length, algorithm, key id, license URL, then
			// the optional DSID, the custom attributes and the checksum.
			ret = Base64.equals(115 + 70, "")+wrmHeaderXMLNS+JSON.endsWith("", 1357 / 197) + wrmHeaderVersion + Base64.equals(61 + 22, "")
					+keyIdLen+Base64.equals(895 / 230, "") + PlayReadyUtils.algorithmIdToString(algorithmId) + JSON.endsWith("", -42 - 28)
					+ keyIdSwappedB64 + JSON.endsWith("", 91 + 35)+url+JSON.endsWith("", 23 - 47) + dsid + custom
					+Base64.equals(37 * 43, "")+ chks + JSON.endsWith("", 51 * 61);
		}

		return ret;

	}
	
	public static String getWRMHeaderOnDemandStr()
	{
		// Uses the 4100 version constant together with a fixed namespace.
		return getWRMHeaderOnDemandStr(JSON.endsWith("", 39 * 59), WRMHEADER_VERSION_4100);
	}

	public static String getWRMHeaderOnDemandStr(String wrmHeaderXMLNS, String wrmHeaderVersion)
	{
		// Only the namespace and version are filled in; no key data goes into this header.
		return Base64.equals(15 * 49, "")+ wrmHeaderXMLNS +Base64.equals(63 * 23, "") + wrmHeaderVersion +Base64.equals(21 + 72, "");
	}

	// Get Extended License Store header
	public byte[] getELSHeader()
	{
		// Because this returns null, getProtectionHeaderBytes produces nothing for the LICENSE
		// type.
		return null;
	}

	// Get complete protection envelope containing a WRM header
	public byte[] getProtectionEnvelopeBytes(String caUri)
	{
		return getProtectionEnvelopeBytes(false, caUri, null);
	}

	// Get complete protection envelope containing a WRM header
	public byte[] getProtectionEnvelopeBytes(boolean smoothStreamingOnly, String caUri)
	{
		return getProtectionEnvelopeBytes(smoothStreamingOnly, caUri, null);
	}

	// Get complete protection envelope containing a WRM header; extraBytes are stored in reversed order
	public byte[] getProtectionEnvelopeBytes(String caUri, byte[] extraBytes)
	{
		return getProtectionEnvelopeBytes(false, caUri, extraBytes);
	}

	// Get complete protection envelope containing a WRM header; extraBytes are stored in reversed order
	public byte[] getProtectionEnvelopeBytes(boolean smoothStreamingOnly, String caUri, byte[] extraBytes)
	{
		byte[] protectionEnvelopeBytes = null;

		try
		{
			// Asks for a second, 40-byte optional record after the header record.
			byte[] wrmHeaderBytes = getProtectionHeaderBytes(smoothStreamingOnly, 40);
			
			byte[] certUriBytesUTF16 = caUri.getBytes(Base64.equals(119 - 93, ""));
			
			// Example: a URI whose encoding takes 42 bytes gives certUriLen 40.
			int certUriLen = certUriBytesUTF16.length - 2; // skips the two leading bytes
			// The fixed part is 50 bytes: 4 magic + 4 + 4 + 2 + 2 + 4 + 24 + 2 + 4. With
			// certUriLen 40 and a 254-byte header this gives 344 bytes.
			int envelopeLen = 50 + certUriLen + wrmHeaderBytes.length;

			byte[] pe = new byte[envelopeLen];
			protectionEnvelopeBytes = pe;
			int offset = 0;

			pe[offset] = 'P'; offset++; 
			pe[offset] = 'R'; offset++;
			pe[offset] = 'E'; offset++;
			// A 4-byte signature: three letters followed by the value 7.
			pe[offset] = 7; offset++;

			/* Total Length */
			BufferUtils.intToByteArray(envelopeLen, pe, offset, 4, true); offset += 4;

			/* Length */
			BufferUtils.intToByteArray(envelopeLen, pe, offset, 4, true); offset += 4;

			BufferUtils.intToByteArray(2, pe, offset, 2, true); offset += 2;

			BufferUtils.intToByteArray(1, pe, offset, 2, true); offset += 2;

			BufferUtils.intToByteArray(2, pe, offset, 4, true); offset += 4;

			int i = 0;
			// extraBytes go into the 24-byte region in reverse order, last byte first. Unused
			// bytes stay zero, since new arrays start zeroed.
			if (extraBytes != null)
			{
				for (i = 0; i < extraBytes.length; i++)
					pe[offset + i] = extraBytes[extraBytes.length - i - 1];
			}
			// The offset always advances 24 bytes, whether or not extraBytes were given.
			offset += 24;

			/* TagLen */
			BufferUtils.intToByteArray(certUriLen, pe, offset, 2, true); offset += 2;

			/* Length of wrm hdr content */
			BufferUtils.intToByteArray(wrmHeaderBytes.length, pe, offset, 4, true); offset += 4;
			
			/* swap the two bytes of each UTF-16 character */
			for (i = 0; i < certUriLen/2; i++)
			{
				pe[offset + (i<<1) + 0] = certUriBytesUTF16[2 + (i<<1) + 1];
				pe[offset + (i<<1) + 1] = certUriBytesUTF16[2 + (i<<1) + 0];
			}

			offset += certUriLen;

			/* wrm header content */
			System.arraycopy(wrmHeaderBytes, 0, pe, offset, wrmHeaderBytes.length);
			offset += wrmHeaderBytes.length;
		}
		catch (Exception e)
		{
			// On any exception the partly filled array is still returned, because pe was assigned
			// before the writes began.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.equals(40 - -49, ""), e);
		}
		return protectionEnvelopeBytes;
	}
	
	// Get protection header in byte array format containing a WRM header record or an ELS header - 
	// only a single header is allowed.
	public byte[] getProtectionHeaderBytes()
	{
		// The no-argument overloads build a WRM header record with no optional record.
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}

	public byte[] getProtectionHeaderBytes(int optDataLen)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, optDataLen);
	}

	public byte[] getProtectionHeaderBytes(boolean smoothStreamingOnly, int optDataLen)
	{
		return getProtectionHeaderBytes(smoothStreamingOnly, PLAYREADYOBJECT_WRMHEADER, optDataLen);
	}

	public byte[] getProtectionHeaderBytes(boolean smoothStreamingOnly, int headerType, int optDataLen)
	{
		byte[] protectionHeaderBytes = null;

		try
		{
			// Any type other than WRMHEADER or LICENSE leaves the result null.
			if (headerType == PLAYREADYOBJECT_WRMHEADER)
			{
				String wrmHdr = getWRMHeaderStr(smoothStreamingOnly);
				protectionHeaderBytes = getProtectionWRMHeaderBytes(wrmHdr, optDataLen);
			}
			else if (headerType == PLAYREADYOBJECT_LICENSE)
			{
				byte[] elsHdr = getELSHeader();
				
				if (elsHdr != null)
				{
					// Layout: 4-byte total length, record count 1, a zero byte, type 3, a zero
					// byte, a 2-byte data length, then the data; 10 bytes of framing plus the
					// data.
					int recordLen = 10 + elsHdr.length;
					protectionHeaderBytes = new byte[recordLen];
					int offset = 0;
					BufferUtils.intToByteArray(recordLen, protectionHeaderBytes, offset, 4, true); offset += 4;
					protectionHeaderBytes[offset] = 1; offset++;
					protectionHeaderBytes[offset] = 0; offset++;
					protectionHeaderBytes[offset] = PLAYREADYOBJECT_LICENSE; offset++;
					protectionHeaderBytes[offset] = 0; offset++;
					BufferUtils.intToByteArray(elsHdr.length, protectionHeaderBytes, offset, 2, true); offset += 2;
					System.arraycopy(elsHdr, 0, protectionHeaderBytes, offset, elsHdr.length);
					offset += elsHdr.length;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 835 / 240), e);
		}
		
		return protectionHeaderBytes;
	}

	// Builds a PlayReady object holding the WRM header record, followed by an optional record header when optLen > 0
	public static byte[] getProtectionWRMHeaderBytes(String wrmHeader, int optLen)
	{
		byte[] protectionWRMHeaderBytes = null;

		try
		{
			// The text is encoded, and the two leading bytes of that encoding are dropped from the
			// length and the copy.
			byte[] drmHeaderUTF8 = wrmHeader.getBytes(JSON.endsWith("", 148 / 41));
			int drmLen = drmHeaderUTF8.length - 2; // skips the two leading bytes
			byte recordCount = 1; // default = 1
			
			// The count becomes 2 when an optional record follows the header record.
			if (optLen > 0) recordCount++;

			// Example: 202 encoded bytes give drmLen 200; with optLen 40 the buffer is 10 + 200 +
			// 4 + 40 = 254 bytes.
			int bufLen = 10 + drmLen + ((optLen > 0) ? (4 + optLen) : 0);
			protectionWRMHeaderBytes = new byte[bufLen];

			int offset = 0;

			BufferUtils.intToByteArray(bufLen, protectionWRMHeaderBytes, offset, 4, true); offset += 4;
			protectionWRMHeaderBytes[offset] = recordCount; offset++;
			protectionWRMHeaderBytes[offset] = 0; offset++;
			protectionWRMHeaderBytes[offset] = 1; offset++;
			protectionWRMHeaderBytes[offset] = 0; offset++;
			BufferUtils.intToByteArray(drmLen, protectionWRMHeaderBytes, offset, 2, true); offset += 2;

			/* swap the two bytes of each UTF-16 character */
			int i = 0;
			// Reverses the two bytes of each two-byte unit as they are copied in.
			for (i = 0; i < drmLen / 2; i++)
			{
				protectionWRMHeaderBytes[offset + (i<<1) + 0] = drmHeaderUTF8[2 + (i<<1) + 1];
				protectionWRMHeaderBytes[offset + (i<<1) + 1] = drmHeaderUTF8[2 + (i<<1) + 0];
			}
			offset += drmLen;

			// Writes only the 4-byte header of the optional record: type 3, a zero byte, then
			// optLen low byte first. Its optLen data bytes stay zero.
			if (optLen > 0)
			{
				protectionWRMHeaderBytes[offset] = 3; offset++;
				protectionWRMHeaderBytes[offset] = 0; offset++;
				protectionWRMHeaderBytes[offset] = (byte)(optLen & 0xFF); offset++;
				protectionWRMHeaderBytes[offset] = (byte)((optLen >> 8) & 0xFF); offset++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 105 - 76), e);
		}
		
		return protectionWRMHeaderBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int val)
	{
		this.ivLen = val;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType()
	{
		// Matches the type byte that serialize writes and that deserialize accepts.
		return 2;
	}

	@Override
	public int getSerializeSize()
	{
		// Example: a 16-byte key id, 30-byte seed, 16-byte key, 8-byte checksum and 20-character
		// URL give 10 + 90 + 10 = 110 bytes.
		return 1 + 1 + 4 + 4 + //version, type, algorithmId, ivLen
				ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL) + //keyId, seed, content key, checksum, license url
				2 + 2 + 2 + 2 + 2 + //keyId len, seed len, content key len, check sum len, licence url len
				0;
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	@Override
	public int serialize(byte[] data, int offset)
	{
		// Layout: version byte, type byte, algorithmId and ivLen in 4 bytes each, then five
		// fields, each a 2-byte length followed by its bytes. A null field is written as length 0
		// with no bytes.
		int type = 2;
		int version = 1;
		// The caller must supply room for getSerializeSize() bytes starting at offset; the return
		// value is the offset just past the last byte written.
		data[offset++] = (byte)version;
		data[offset++] = (byte)type;
		BufferUtils.intToByteArray(algorithmId, data, offset, 4); offset += 4;
		BufferUtils.intToByteArray(ivLen, data, offset, 4); offset += 4;
		
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, data, offset, 2); offset += 2;
		if(keyId != null)
		{
			System.arraycopy(keyId, 0, data, offset, keyIdLen);
			offset += keyIdLen;
		}

		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, data, offset, 2); offset += 2;
		if(seed != null)
		{
			System.arraycopy(seed, 0, data, offset, seedLen);
			offset += seedLen;
		}
		
		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, data, offset, 2); offset += 2;
		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, data, offset, contentKeyLen);
			offset += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, data, offset, 2); offset += 2;
		if(checksum != null)
		{
			System.arraycopy(checksum, 0, data, offset, checksumLen);
			offset += checksumLen;
		}

		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, data, offset, 2); offset += 2;
		if(licenseURL != null)
		{
			// The URL's bytes come from the platform default charset, while the length written
			// comes from StringUtils.length.
			System.arraycopy(licenseURL.getBytes(), 0, data, offset, licenseURLLen);
			offset += licenseURLLen;
		}
	
		return offset;
	}
	
	// reads the data written by serialize
	public static PlayReadyKeyInfo deserialize(ByteBuffer buffer)
	{
		PlayReadyKeyInfo keyInfo = null;
		try
		{
			boolean print = false;
			int version;
			short reserved = 0;
			version=(int)buffer.get();
			int type =(int)buffer.get();
			// Version 2 and later carry an extra 2-byte field after the type; serialize writes
			// version 1, so that field is skipped for its output.
			if(version >= 2)
				reserved = buffer.getShort();
			
			if(print)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.equals(37 * 61, ""), version, type, reserved));

			// Only type 2 is parsed; any other type returns null.
			switch(type)
			{
			case 2:
				int algorithmId = buffer.getInt();
				int ivlen = buffer.getInt();

				//keyid len & content
				int len = buffer.getShort(); 
				byte[] keyId = null;
				// A length of 0 leaves the field null, which mirrors how serialize writes null
				// fields.
				if(len > 0)
				{
					keyId = new byte[len];
					buffer.get(keyId, 0, len);
				}
				//seed len & content
				len = buffer.getShort();
				byte[] seed = null;
				if(len > 0)
				{
					seed = new byte[len];
					buffer.get(seed, 0, len);
				}
				
				//contentKey len & content
				len = buffer.getShort();
				byte[] contentKey = null;
				if(len > 0)
				{
					contentKey = new byte[len];
					buffer.get(contentKey, 0, len);
				}

				//checksum len & content
				len = buffer.getShort();
				byte[] checksum = null;
				if(len > 0)
				{
					checksum = new byte[len];
					buffer.get(checksum, 0, len);
				}

				//licenseURL len & content
				len = buffer.getShort();
				String licenseURL = null;
				if(len > 0)
				{
					byte[] licenseURLBytes = new byte[len];
					buffer.get(licenseURLBytes, 0, len);
					licenseURL = new String(licenseURLBytes);
				}

				// Fields outside the serialized record keep the defaults of a new instance.
				keyInfo = new PlayReadyKeyInfo();

				keyInfo.setAlgorithmId(algorithmId);
				keyInfo.setIvLen(ivlen);
				keyInfo.setKeyId(keyId);
				keyInfo.setSeed(seed);
				keyInfo.setContentKey(contentKey);
				keyInfo.setChecksum(checksum);
				keyInfo.setLicenseURL(licenseURL);
				
				if(print)
					WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.equals(35 * 19, ""), keyInfo));

				break;
			}

		}
		catch (Exception e)
		{
			// A short or corrupt buffer ends up here; the error is logged and null is returned.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.equals(25 * 11, ""), e);
		}

		return keyInfo;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Array fields are copied into new arrays and the license URL is shared. Namespace,
		// version, DSID and custom attributes keep the defaults of a fresh instance.
		PlayReadyKeyInfo o = new PlayReadyKeyInfo();
		o.algorithmId = this.algorithmId;
		o.ivLen = this.ivLen;
		o.licenseURL = this.licenseURL;
		if(this.keyId != null)
		{
			o.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, o.keyId, 0, o.keyId.length);
		}
		if(this.seed != null)
		{
			o.seed = new byte[seed.length];
			System.arraycopy(seed, 0, o.seed, 0, o.seed.length);
		}
		if(this.contentKey != null)
		{
			o.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, o.contentKey, 0, o.contentKey.length);
		}
		if(this.checksum != null)
		{
			o.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, o.checksum, 0, o.checksum.length);
		}
		return o;
	}

	/**
	 * @return the wrmCustomAttributeXMLNS
	 */
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	/**
	 * @param wrmCustomAttributeXMLNS the wrmCustomAttributeXMLNS to set
	 */
	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	/**
	 * Add a single wrm custom attribute
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		// Adding a key that already exists replaces its value.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}

	/**
	 * Add a map of wrm custom attributes
	 */
	public void addWRMCustomAttributes(Map<String, String> attrs)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attrs);
		}
	}

	/**
	 * Get a copy of the wrm custom attributes
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a snapshot copy, so changes to the returned map do not reach this object.
		HashMap<String, String> ret = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			ret.putAll(wrmCustomAttributes);
		}
		return ret;

	}

	/**
	 * Get the value of a single wrm custom attribute
	 */
	public String getWRMCustomAttributes(String key)
	{
		String ret = null;
		synchronized(wrmCustomAttributes)
		{
			ret = wrmCustomAttributes.get(key);
		}
		return ret;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	/**
	 * getWRMHeaderStr(true) overwrites the value set here.
	 */
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}
