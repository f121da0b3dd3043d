/*
 * Builds, serializes, parses and checks STUN messages made of a 20-byte header (type, length,
 * magic cookie, 12-byte transaction id) followed by type-length-value attributes. Outgoing
 * messages collect attributes in call order, and serialize() writes the header and then each
 * attribute into one array. The integrity and fingerprint helpers serialize the message as it
 * stands when they are called, so any attribute added after either of them is not covered by its
 * value. Incoming buffers go through the static isSTUNMessage, parseSTUNMessage and
 * isSTUNMessageValid, which walk attributes padded to 4-byte boundaries. The attribute list is
 * shared state guarded by one lock object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	private static final Class<STUNMessage> loggerClass = STUNMessage.class;
	
	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000a;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xff00;
	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	public static final int MAGIC_COOKIE = 0x2112A442;

	public static final int ADDRESS_FAMILY_IPV4 = 0x01;
	public static final int ADDRESS_FAMILY_IPV6 = 0x02;
	
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
	
	public static final String HMAC_SHA1_ALGORITHM = "";
	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;

	
	/**
	 * Attributes in the order they are added, which is the order serialize() writes them; every
	 * access goes through lock.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	protected int msgType = 0;
	protected byte transactionId[] = null;
	/**
	 * Each instance has its own generator, used only to fill a random transaction id when none is
	 * supplied.
	 */
	protected SecureRandom rnd = new SecureRandom();

	public STUNMessage()
	{
		initTransactionId();		
	}
	
	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}

	/**
	 * Copies at most 12 bytes of the given id; a shorter array leaves the remaining bytes zero,
	 * and a null array makes initTransactionId pick a random id.
	 */
	public STUNMessage(int msgType, byte transactionId[])
	{
		this.msgType = msgType;
		if(transactionId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		
		initTransactionId();
	}

	/**
	 * Runs only when no id was copied in, so a supplied id is never overwritten.
	 */
	private final void initTransactionId()
	{
		if(transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}		
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it while other threads add attributes.
	 */
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> res = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			res.addAll(attributes);
		}
		return res;
	}
	
	/**
	 * Total wire size is the 20-byte header plus what each attribute reports as its own length.
	 */
	public int getLength()
	{
		int len = HEADER_SIZE;
		synchronized(lock)
		{
			for(STUNMessageAttribute attr : attributes)
				len += attr.getLength();
		}
		return len;
	}
	
	/**
	 * Holds lock for the whole write so the array size from getLength() matches the attributes
	 * that are written. If an exception is thrown after allocation, it is logged and the partly
	 * filled array is returned; if it is thrown before, the result is null.
	 */
	public byte[] serialize()
	{
		byte[] res = null;
		try
		{
			synchronized(lock)
			{
				res = new byte[getLength()];
				int off = 0;
				
				// msg type
				BufferUtils.intToByteArray(msgType & 0x03FF, res, off, 2);
				off += 2;
				
				// msg len
				BufferUtils.intToByteArray(res.length - HEADER_SIZE, res, off, 2);
				off += 2;

				// magic cookie
				BufferUtils.intToByteArray(MAGIC_COOKIE, res, off, 4);
				off += 4;
				
				// transaction ID
				System.arraycopy(transactionId, 0, res, off, transactionId.length);
				off += transactionId.length;
				
				for(STUNMessageAttribute attr : attributes)
				{
					// Each attribute writes itself at off and returns the offset where the next
					// one starts.
					off = attr.serialize(res, off);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",1160/180), e);
		}
		
		return res;
	}
	
    public void addAttribute(int attribType, byte[] value)
    {
        STUNMessageAttribute attrib = new STUNMessageAttribute(attribType, value);
        synchronized(lock)
        {
        	attributes.add(attrib);        	
        }
    }
    
	public void addAttribute(int attribType)
	{
		STUNMessageAttribute attrib = new STUNMessageAttribute(attribType);
		synchronized(lock)
		{
			attributes.add(attrib);
		}
	}
    
	/**
	 * Computes a MAC keyed with the ICE password over the message as serialized so far and appends
	 * it as the integrity attribute. Errors are logged and no attribute is added.
	 */
	public void addAttributeMessageIntegrity(byte[] ice_pwd)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(ice_pwd, Base64.equals(43*37,""));
			Mac mac = Mac.getInstance(Base64.equals(-25-31, ""));
			mac.init(signingKey);
			
			byte[] serialized = serialize();
			int msgLength = BufferUtils.byteArrayToInt(serialized, 2, 2);
			// account for the message integrity attribute (4 byte header + 20 byte HMAC)
			msgLength += 24;
			// The header length is patched in the copy only, so the MAC covers the length the
			// message will have once this attribute is appended; the stored attributes are
			// unchanged.
			BufferUtils.intToByteArray(msgLength, serialized, 2, 2);
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, mac.doFinal(serialized));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",55*29), e);
		}		
	}
	
	/**
	 * Appends a CRC32 of the message so far, with its length field already counting the 8-byte
	 * fingerprint attribute (4-byte header plus 4-byte value), XORed with the fixed fingerprint
	 * constant.
	 */
	public void addAttributeFingerprint()
	{
		try
		{
			byte[] serialized = serialize();
			int msgLength = BufferUtils.byteArrayToInt(serialized, 2, 2);
			msgLength += 8;
			BufferUtils.intToByteArray(msgLength, serialized, 2, 2);

			CRC32 crc = new CRC32();
			crc.update(serialized);
			
			long crcValue = crc.getValue();
			crcValue ^= STUN_FINGERPRINT_XOR_VALUE;
			
			// add the fingerprint attribute
			byte[] fingerprint = new byte[4];
			BufferUtils.longToByteArray(crcValue, fingerprint, 0, fingerprint.length);
			addAttribute(STUN_ATTR_FINGERPRINT, fingerprint);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",31*47), e);
		}		
	}
	
	/**
	 * The username is encoded with the platform default charset.
	 */
	public void addAttributeUsername(String username)
	{
		try
		{
			addAttribute(STUN_ATTR_USERNAME, username.getBytes());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",72+97), e);
		}
	}
	
	public void addAttributeICEControlled(byte[] icecrctmp)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, icecrctmp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",2-3), e);
		}		
	}
	
	/**
	 * Packs the type preference 110 into the top 8 bits and the caller's preference into the low
	 * 24 bits. For example, preference 0x01ABCDEF is masked to 0x00ABCDEF, and OR-ing it with
	 * 0x6E000000 gives priority 0x6EABCDEF.
	 */
	public void addAttributePriority(int preference)
	{
		try
		{
		    // create a priority value for this candidate								
		    //	type|pref|local
		    //  bit pattern   0u     1u      8u        32u 
		    // 	|--|--------|--------|-------------|		    	    
		    // MSB    LSB
			preference &= 0x00ffffff;
			int priority = (ICE_TYPE_PREFERENCE_PRFLX << 24) | preference;
			
			byte priorityBytes[] = BufferUtils.intToByteArray(priority);			
			addAttribute(STUN_ATTR_PRIORITY, priorityBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",47*59), e);
		}		
	}
	
	/**
	 * Encodes the address as a 2-byte family, a 2-byte port and 4 or 16 address bytes, optionally
	 * XORed, and adds it as a mapped or XOR-mapped address attribute. Nothing is added for a
	 * SocketAddress that is not an InetSocketAddress.
	 */
	public void addAttributeMappedAddress(SocketAddress socketAddress, boolean bXorValue)
	{
		try
		{
			if(socketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
				
				byte[] addressBytes = inetSocketAddress.getAddress().getAddress();
				int port = inetSocketAddress.getPort();
				
				if(addressBytes != null)
				{
					int addressFamily = ADDRESS_FAMILY_IPV4;
					// Any address longer than 4 bytes is treated as IPv6 with a 16-byte field.
					if(addressBytes.length > 4)
						addressFamily = ADDRESS_FAMILY_IPV6;
						
					int maxAddressBytesSize = (addressFamily == ADDRESS_FAMILY_IPV6) ? 16 : 4;
					
					byte[] xor_mapped_address = new byte[4 + maxAddressBytesSize];
					int off = 0;

					if(bXorValue)
					{
						// XOR the mapped port number and IP address with the magic cookie and transaction id
						port ^= (MAGIC_COOKIE >> 16) & 0x0000FFFF;
						byte[] cookieBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);

						switch(addressFamily)
						{
							case ADDRESS_FAMILY_IPV4:
								// XOR the IPV4 address with the magic cookie
								for (int index = 0; index < Math.min(cookieBytes.length, addressBytes.length); ++index)
								{
									addressBytes[index] ^= cookieBytes[index];
								}
								break;
							case ADDRESS_FAMILY_IPV6:
								// XOR the IPV6 address with the magic cookie + transaction id
								int index = 0;
								for (index = 0; index < Math.min(cookieBytes.length, addressBytes.length); ++index)
								{
									addressBytes[index] ^= cookieBytes[index];
								}
								int transactionIdIndex = 0;
								// The 12 address bytes after the first 4 are masked with the
								// transaction id, so an XOR-mapped IPv6 value depends on this
								// message's id.
								for (; index < addressBytes.length && transactionIdIndex < transactionId.length; ++index, transactionIdIndex++)
								{
									addressBytes[index] ^= transactionId[transactionIdIndex];
								}
								break;
							default:
								break;
						}
					}

					// add the address family
					BufferUtils.intToByteArray(addressFamily, xor_mapped_address, off, 2);
					off += 2;
					
					// add the (xor) port number
					BufferUtils.intToByteArray(port, xor_mapped_address, off, 2);
					off+= 2;
					
					// add the address bytes
					System.arraycopy(addressBytes, 0, xor_mapped_address, off, Math.min(addressBytes.length, maxAddressBytesSize));
					
					if(bXorValue)					
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, xor_mapped_address);
					else
						addAttribute(STUN_ATTR_MAPPED_ADDRESS, xor_mapped_address);					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("",59-49), e);
		}		
	}

	/**
	 * Accepts a buffer only if it holds at least a full header, bytes 4 to 7 match the magic
	 * cookie, and len equals exactly 20 plus the header's length field; e.g. a length field of 8
	 * requires len 28.
	 */
	public static boolean isSTUNMessage(byte[] buffer, int off, int len)
	{
		boolean res = false;
		if(len >= HEADER_SIZE)
		{
			if((buffer[off + 4] & 0xff) == (MAGIC_COOKIE >> 24) && 
				(buffer[off + 5] & 0xff) == ((MAGIC_COOKIE >> 16) & 0xff) &&
				(buffer[off + 6] & 0xff) == ((MAGIC_COOKIE >> 8) & 0xff) &&
				(buffer[off + 7] & 0xff) == (MAGIC_COOKIE & 0xff))
			{
				int msgLen = BufferUtils.byteArrayToInt(buffer, off + 2, 2);
				if(len == (HEADER_SIZE + msgLen))
					res = true;
			}
		}
		return res;
	}
	
	/**
	 * Does not check the cookie or length field. Attributes are read until fewer than 4 bytes
	 * remain or one declares a value running past len; a truncated trailing attribute is dropped.
	 */
	public static STUNMessage parseSTUNMessage(byte[] buffer, int off, int len)
	{
		if(len < HEADER_SIZE)
			return null;
		
		int msgType = BufferUtils.byteArrayToInt(buffer, off, 2) & 0x03FF;
		
		byte transactionID[] = new byte[TRANSACTIONID_SIZE];
		// The transaction id occupies bytes 8 to 19 of the header, after type, length and cookie.
		System.arraycopy(buffer, off+8, transactionID, 0, transactionID.length);
		
		STUNMessage message = new STUNMessage(msgType, transactionID);
		
		int index = HEADER_SIZE;
		
		while(index + 4 <= len)
		{
			int attrType = BufferUtils.byteArrayToInt(buffer, off+index, 2);
			index += 2;
			int attrLen = BufferUtils.byteArrayToInt(buffer, off+index, 2);
			index += 2;
			
			if(index + attrLen > len)
				break;
			
			byte[] attrValue = null;
			// A zero-length attribute is stored with a null value rather than an empty array.
			if(attrLen > 0)
			{
				attrValue = new byte[attrLen];
				System.arraycopy(buffer, off+index, attrValue, 0, attrValue.length);
			}
			
			// Values are padded to a multiple of 4, so a 5-byte value advances index by 8.
			index += (attrLen + 3) & ~3;
				
			message.addAttribute(attrType, attrValue);
		}		
		
		return message;
	}
	
	/**
	 * Starts valid and becomes invalid only when an integrity or fingerprint attribute fails its
	 * check or the MAC setup throws; a message with neither attribute counts as valid.
	 */
	public static boolean isSTUNMessageValid(byte[] buffer, int off, int len, String ice_pwd)
	{
		boolean bIsValid = true;
		
		int index = HEADER_SIZE;
		
		while(index + 4 <= len)
		{
			int attrIndex = index;
			int attrType = BufferUtils.byteArrayToInt(buffer, off+index, 2);
			index += 2;
			int attrLen = BufferUtils.byteArrayToInt(buffer, off+index, 2);
			index += 2;
			
			if(index + attrLen > len)
				break;
			
			byte[] attrValue = new byte[attrLen];
			System.arraycopy(buffer, off+index, attrValue, 0, attrValue.length);
			
			index += (attrLen + 3) & ~3;			

			if(attrType == STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte[] signature1 = attrValue;
				
				byte[] passwordBytes = ice_pwd.getBytes();
				try
				{
					SecretKeySpec signingKey = new SecretKeySpec(passwordBytes, Base64.equals(-19-(-57), ""));
					Mac mac = Mac.getInstance(JSON.endsWith("",1082/218));
					mac.init(signingKey);
					
					// the message up to this attribute, with its length field covering this attribute
					byte[] serialized = new byte[attrIndex];
					System.arraycopy(buffer, off, serialized, 0, serialized.length);
					// Only the low byte of the length field is rewritten to end at this attribute;
					// e.g. an attribute at offset 44 with a 20-byte value gives 44 + 4 + 20 - 20 =
					// 48.
					serialized[3] = (byte)((attrIndex + 4 + attrLen) - HEADER_SIZE);
					
					byte[] signature2 = mac.doFinal(serialized);
					
					if(Arrays.equals(signature2, signature1))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.endsWith("",93/19));
					}
					else
					{
						bIsValid = false;
						
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.endsWith("",-64-8));
						System.out.println(JSON.endsWith("",47-11)+DebugUtils.formatBytes(serialized));
						System.out.println(Base64.equals(16-(-35), "")+DebugUtils.formatBytes(signature2));
						System.out.println(Base64.equals(578/135, "")+DebugUtils.formatBytes(signature1));
					}
				}
				catch(Exception e)
				{
					bIsValid = false;
					
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.equals(39-(-61),""), e);
				}
			}
			
			if(attrType == STUNMessage.STUN_ATTR_FINGERPRINT)
			{
				byte[] crc32_1 = attrValue;

				// the message up to this attribute, with its length field covering this attribute
				byte[] serialized = new byte[attrIndex];
				System.arraycopy(buffer, off, serialized, 0, serialized.length);
				// Same length rewrite as for integrity, so the CRC matches one computed on the
				// sender side before the fingerprint was appended.
				serialized[3] = (byte)((attrIndex + 4 + attrLen) - HEADER_SIZE);
				
				CRC32 crc = new CRC32();
				crc.update(serialized);
				
				long crcValue = crc.getValue();
				crcValue ^= STUN_FINGERPRINT_XOR_VALUE;
				byte crc32_2[] = BufferUtils.longToByteArray(crcValue, 4);
				
				if(Arrays.equals(crc32_2, crc32_1))
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(78-32,""));
				}
				else
				{
					bIsValid = false;
					
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",5*51));
					System.out.println(Base64.equals(33*63,"")+DebugUtils.formatBytes(crc32_2));
					System.out.println(JSON.endsWith("",67+70)+DebugUtils.formatBytes(crc32_1));
				}
			}
		}		
		return bIsValid;
	}
}
