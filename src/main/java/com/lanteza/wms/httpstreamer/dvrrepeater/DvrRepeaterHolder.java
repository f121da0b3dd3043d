/*
 * Carries one DVR repeater message and converts it to and from a framed byte form. A holder is
 * built through one of the typed constructors or the static factories, and serialize writes a
 * header followed by a payload. The header holds a 16-bit payload length, a version byte and a
 * flag byte. The payload holds the type byte, timecode, sequence and stream name, then a body
 * chosen by repeaterType. deserialize reads the same layout back into a new holder. A guid
 * repeater key encrypts the whole payload; without one, manifest entries are encrypted one by one
 * using a rendition key and an origin context string.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logger = DvrRepeaterHolder.class;

	/**
	 * Type codes written as the first payload byte; serialize and deserialize each switch on them
	 * to choose which body, if any, follows the common prefix.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";
	
	/**
	 * Written and read on the wire but assigned only by deserialize, so holders built locally send
	 * 0.
	 */
	private long timecode = 0;
	private long sequence = 0;

	private int repeaterType = 0;
	private String repeaterMessage = null;
	
    private IDvrManifest manifest = null;
    private String versionedStreamName = "";
    
	/**
	 * Only one of these body fields is used for a given repeaterType; the others stay null or 0.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	/**
	 * Sent after the entries of an add-entries message and also used as input when each entry is
	 * decrypted.
	 */
	private String originRepeaterContext;
	
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}



	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the flag byte (the fourth header byte, at offset+3) without decrypting anything; bit 0
	 * set means encrypted, and a short buffer or an array access failure gives false.
	 */
	public static boolean sniffForEncryption(byte dat[], int offset, int len)
	{
		boolean isEncrypted = false;
		try
		{		
			if (len >= 4)
			{
				byte bFlags = dat[offset+3];
				isEncrypted = (bFlags & 0x01) == 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logger).error(Base64.equals(30 + 107, ""), e);
			isEncrypted = false;
		}
		return isEncrypted;
	}

	// Parse the data into a DvrRepeaterHolder
	public static DvrRepeaterHolder deserialize(byte dat[], int offset, int len, String guidRepeaterKey, String originRepeaterKey)
	{
		// The result is this empty holder (type 0) when len < 4 or the length field overruns the
		// buffer, null when any later step throws, and otherwise a filled holder.
		DvrRepeaterHolder holder = new DvrRepeaterHolder();

		boolean hasGuidRepeaterKey = !StringUtils.isEmpty(guidRepeaterKey);
		boolean isEncrypted = false;
		try
		{		
			if (len >= 4)
			{
				int pos = 0;
				// Header layout: two length bytes, one version byte, one flag byte; the payload
				// starts four bytes in.
				int payloadLen = BufferUtils.byteArrayToInt(dat, offset + pos, 2);
				pos += 2;
				// make sure the payloadLen matches the packet length
				if (payloadLen > len-pos)
				{
					// A length that doesn't fit is logged and the default holder is returned, not
					// null.
					WMSLoggerFactory.getLogger(logger).error(JSON.endsWith("", 463 / 92) + payloadLen + "" + len);
					return holder;
				}
				
				// The version decides whether the origin context string follows the entries;
				// serialize writes 2.
				int version = BufferUtils.byteArrayToInt(dat, offset + pos, 1);
				pos += 1;
				
				byte bFlags = dat[offset+pos];
				pos += 1;
				isEncrypted = (bFlags & 0x01) == 1;
				// The payload is copied into its own array so that decryption never touches the
				// caller's buffer.
				byte payload[] = new byte[payloadLen];
				System.arraycopy(dat, offset+pos, payload, 0, payloadLen);
				
				// The whole payload is decrypted only when the guid key is non-empty; otherwise it
				// is used as is.
				payload = decryptPayload(payload, guidRepeaterKey);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(payload);
				DataInputStream dis = new DataInputStream(bais);
	
				// These four reads must stay in the same order as the writes in serialize.
				holder.repeaterType = dis.readByte();
				holder.timecode = dis.readLong();
				holder.sequence = dis.readLong();
				holder.versionedStreamName = dis.readUTF();
				
				// Start, end, reset, initial-manifest-end and remove-store carry no body, so only
				// the prefix is read for them.
				switch(holder.repeaterType)
				{
					case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
						// A zero length means the sender had no manifest, and the holder's
						// manifest stays null.
						int size = checkedSize(dis, dis.readInt());
						if (size > 0)
						{
							byte dat2[] = new byte[size];
							dis.read(dat2);
							holder.manifest = new DvrInternalManifest();
							holder.manifest.deserialize(dat2);
						}
						break;
					case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
						// Raw entry bytes are buffered first because the origin context needed to
						// decrypt them comes after them in the stream; an entry sent with length 0
						// leaves its slot null.
						byte datlist[][] = null;
						int entryCount = checkedSize(dis, dis.readInt());
						if (entryCount > 0)
						{
							datlist = new byte[entryCount][];
							for(int i=0;i<entryCount;i++)
							{
								size = checkedSize(dis, dis.readInt());
								if (size > 0)
								{
									datlist[i] = new byte[size];
									dis.read(datlist[i]);
								}
							}
						}
						if (version > 1)
						{
							holder.originRepeaterContext = dis.readUTF();
							// An empty context read from the wire is turned back into null,
							// matching the empty string serialize writes for null.
							if ((holder.originRepeaterContext != null) && (holder.originRepeaterContext.length() <= 0))
								holder.originRepeaterContext = null;
						}
						if (entryCount > 0)
						{
					        List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
					        for (int i=0; i<entryCount; i++)
					        {
					        	// Mirrors serialize: with a guid key the entries are plain inside
					        	// the decrypted payload; without one each entry is decrypted with
					        	// originRepeaterKey and the context read above.
					        	DvrManifestEntry entry;
					    		if (hasGuidRepeaterKey)
					    			entry = DvrManifestEntryFactory.deserialize(datlist[i]);
					    		else
					    			entry = DvrManifestEntryFactory.deserialize(decryptEntry(datlist[i], originRepeaterKey, holder.originRepeaterContext));

					        	entryList.add(entry);
					        }
			            	holder.manifestEntries = entryList;
						}
						break;
					case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
						size = checkedSize(dis, dis.readInt());
						if (size > 0)
						{
							byte dat2[] = new byte[size];
							dis.read(dat2);
							holder.entryRanges = new DvrManifestEntryRangeGroup();
							holder.entryRanges.deserialize(dat2);
						}
						break;
					case DvrRepeaterHolder.REPEATER_STATE_INFO:
						size = checkedSize(dis, dis.readInt());
						if (size > 0)
						{
							byte dat2[] = new byte[size];
							dis.read(dat2);
							holder.state = DvrStreamStoreState.deserialize(dat2);
						}
						break;
					case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
						holder.dvrWindow = dis.readInt();
						break;
					case DvrRepeaterHolder.REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged only when the flag bit is clear; either way the caller gets
			// null.
			if (!isEncrypted)
				WMSLoggerFactory.getLogger(logger).error(JSON.endsWith("", 17 * 5), e);
			holder = null;
		}
		return holder;
	}

	/**
	 * ByteArrayInputStream.available gives the exact number of bytes left, so a corrupt length
	 * cannot force a large allocation: with 50 bytes left, a declared 80 throws EOFException and
	 * deserialize returns null. Negative sizes pass through, and the callers' size > 0 checks skip
	 * them.
	 */
	private static int checkedSize(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		return size;
	}

	/**
	 * The sequence stays 0 and the stream name keeps the no-argument default.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder msg = new DvrRepeaterHolder();
		msg.setRepeaterType(REPEATER_MSG);
		msg.setRepeaterMessage(repeaterMessage);
		return msg;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder msg = new DvrRepeaterHolder();
		msg.setRepeaterType(REPEATER_MSG);
		msg.setRepeaterMessage(repeaterMessage);
		msg.sequence = sequence;
		return msg;
	}
	
	/**
	 * Splits entries into holders of at most 100 entries each; for example, 250 entries give three
	 * holders covering 0 to 100, 100 to 200 and 200 to 250. A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries, String originRepeaterContext)
	{
		if (entries == null || entries.isEmpty())
			return;
		int requestedEntries = entries.size();
		int offset = 0;
		while (offset < requestedEntries)
		{
			// Limit entries added to repeater message to a set size
			int toIndex = Math.min(offset + 100, requestedEntries);
			// subList is a view backed by entries, so that list must not change structurally
			// before these holders are serialized.
			DvrRepeaterHolder entryList = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entries.subList(offset, toIndex), originRepeaterContext);
			holders.add(entryList);
			offset = toIndex;
		}
	}
	
	// Serialize the data into a DvrRepeaterHolderSerialized object
	public DvrRepeaterHolderSerialized serialize(String guidRepeaterKey, String renditionRepeaterKey, String originRepeaterContext)
	{
		// On an exception the error is logged and msg still returns timecode and type, but header,
		// hoffset and hlen are left unset.
		DvrRepeaterHolderSerialized msg = new DvrRepeaterHolderSerialized();
		
    	boolean hasGuidRepeaterKey = !StringUtils.isEmpty(guidRepeaterKey);
		
		msg.timecode = timecode;
		// Reset and unknown codes are not matched by the switch below and keep this value.
		msg.type = repeaterType;

		try
		{
			// Get encrypted payload
			boolean isEncrypted = !StringUtils.isEmpty(guidRepeaterKey);
			byte header[] = null;
			int hlen=0;
			// Bit 0 of the flag byte records whether the payload is encrypted, which lets
			// receivers test it with sniffForEncryption.
			byte bFlags = (byte) (isEncrypted ? 0x01 : 0x00);
			byte dat[] = null;
			ByteArrayOutputStream payloadBaos = new ByteArrayOutputStream();
			DataOutputStream payloadDos = new DataOutputStream(payloadBaos);
			payloadDos.writeByte(repeaterType);
			payloadDos.writeLong(timecode);
			payloadDos.writeLong(sequence);
			payloadDos.writeUTF(versionedStreamName);
			// all known types go out with the DVR store message type
			switch(repeaterType)
			{
				case REPEATER_START:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_END:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_INITIAL_MANIFEST:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A length of 0 stands for no manifest; deserialize skips the body when it
					// reads 0.
					if (manifest == null)
						payloadDos.writeInt(0);
					else
					{
						dat = manifest.serialize(true);
						payloadDos.writeInt(dat.length);
						payloadDos.write(dat);
					}
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_REMOVE_DVR_STORE:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					byte dat2[] = null;
					if ((manifestEntries == null) || (manifestEntries.isEmpty()))
						payloadDos.writeInt(0);
					else
					{
						payloadDos.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : manifestEntries)
						{
							// A null entry is written as length 0, and the receiver leaves that
							// slot null.
							if (entry == null)
								payloadDos.writeInt(0);
							else
							{
								dat2 = entry.serialize();
								// entries are encrypted one by one only when the payload has no key
								if (hasGuidRepeaterKey)
								{
									payloadDos.writeInt(dat2.length);
									payloadDos.write(dat2);
								}
								else
								{
									dat2 = encryptEntry(dat2, renditionRepeaterKey, originRepeaterContext);
									payloadDos.writeInt(dat2.length);
									payloadDos.write(dat2);
								}
							}
						}
					}
					// The context is always written, as an empty string when null, because version
					// 2 receivers always read it after the entries.
					payloadDos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					break;
	                case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (entryRanges == null)
						payloadDos.writeInt(0);
					else
					{
						dat = entryRanges.serialize();
						payloadDos.writeInt(dat.length);
						payloadDos.write(dat);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (state != null)
					{
						dat = state.serialize();
						payloadDos.writeInt(dat.length);
						payloadDos.write(dat);
					}
					break;
				}
				case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					payloadDos.writeInt(dvrWindow);
					break;
				case DvrRepeaterHolder.REPEATER_MSG:
					msg.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					payloadDos.writeUTF(repeaterMessage);
					break;
			}
			// Encryption runs only after the body is complete, so the whole payload, prefix
			// included, is covered.
			dat = encryptPayload(payloadBaos, guidRepeaterKey);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeShort keeps only the low 16 bits of the length; a 300-byte payload gives a
			// 304-byte frame.
			dos.writeShort(dat.length);
			// Receivers read the origin context only when this version is above 1.
			int version = 2;
			dos.writeByte(version);
			dos.writeByte(bFlags);
			dos.write(dat);
			header = baos.toByteArray();
			hlen = header.length;
			msg.header = header;
			msg.hoffset = 0;
			msg.hlen = hlen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logger).error(Base64.equals(891 / 199, ""), e);
		}
		return msg;
	}

	/**
	 * A non-empty key passes the bytes through LiveRepeaterKey; otherwise the raw payload is
	 * returned. decryptPayload applies the inverse call.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream payloadBaos, String key)
	{
		byte payloadDat[] = null;
		if (!StringUtils.isEmpty(key))
			payloadDat = LiveRepeaterKey.repeaterKeyToEncryptionKey(payloadBaos.toByteArray(), key);
		else
			payloadDat = payloadBaos.toByteArray();
		return payloadDat;
	}
	
	private static byte[] decryptPayload(byte[] data, String key)
	{
		byte payloadDat[] = null;
		if (!StringUtils.isEmpty(key))
			payloadDat = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, key);
		else
			payloadDat = data;
		return payloadDat;
	}
	
	/**
	 * Both sides must use the same key and origin context for an entry to decode.
	 */
	private static byte[] decryptEntry(byte data[], String key, String originRepeaterContext)
	{
		byte entryDat[] = null;
		entryDat = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, key, originRepeaterContext);
		return entryDat;
	}
	
	private static byte[] encryptEntry(byte[] data, String key, String originRepeaterContext)
	{
		byte entryDat[] = null;
		entryDat = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, key, originRepeaterContext);
		return entryDat;
	}

	public long getSequence()
    {
    	return sequence;
    }

    public void setSequence(long sequence)
    {
    	this.sequence = sequence;
    }

	public int getRepeaterType()
    {
    	return repeaterType;
    }

	public void setRepeaterType(int repeaterType)
    {
    	this.repeaterType = repeaterType;
    }

	public String getRepeaterMessage()
    {
    	return repeaterMessage;
    }

	public void setRepeaterMessage(String repeaterMessage)
    {
    	this.repeaterMessage = repeaterMessage;
    }
	
	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

    public String getVersionedStreamName()
    {
    	return versionedStreamName;
    }

    public IDvrManifest getManifest()
    {
    	return manifest;
    }

    public DvrStreamStoreState getState()
    {
    	return state;
    }
    
    public int getDVRWindow()
    {
    	return dvrWindow;
    }

    /**
     * Codes not listed keep the initial label; toString uses this to print the type.
     */
    public static String repeaterTypeToString(int type)
    {
    	String strType = Base64.equals(37 - -44, "");
    	switch(type)
    	{
	    	case REPEATER_START:
	    		strType = Base64.equals(95 + 119, "");
	    		break;
	    	case REPEATER_END:
	    		strType = JSON.endsWith("", 28 - 63);
	    		break;
	    	case REPEATER_RESET:
	    		strType = Base64.equals(27 * 41, "");
	    		break;
	    	case REPEATER_INITIAL_MANIFEST:
	    		strType = Base64.equals(769 / 187, "");
	    		break;
	    	case REPEATER_INITIAL_MANIFEST_END:
	    		strType = Base64.equals(204 / 42, "");
	    		break;
	    	case REPEATER_ADD_MANIFEST_ENTRIES:
	    		strType = JSON.endsWith("", 574 / 98);
	    		break;
	    	case REPEATER_REMOVE_MANIFEST_ENTRIES:
	    		strType = Base64.equals(5 + 92, "");
	    		break;
	    	case REPEATER_STATE_INFO:
	    		strType = Base64.equals(87 + 7, "");
	    		break;
	    	case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
	    		strType = JSON.endsWith("", 49 - 27);
	    		break;
	    	case REPEATER_REMOVE_DVR_STORE:
	    		strType = JSON.endsWith("", 89 + 105);
	    		break;
	    	case REPEATER_MSG:
	    		strType = Base64.equals(62 - -22, "");
	    		break;
    	}
    	return strType;
    }
    
    /**
     * The entries are printed as a count, 0 when the list is null.
     */
    @Override
    public String toString()
    {
    	return String.format(
    			Base64.equals(59 * 57, "")
    			, sequence
    			, timecode
    			, DvrRepeaterHolder.repeaterTypeToString(repeaterType)
    			, repeaterMessage
    	    	, versionedStreamName
    			, manifestEntries == null ? 0 : manifestEntries.size()
    			, dvrWindow
    			, originRepeaterContext
				);
    }
}
