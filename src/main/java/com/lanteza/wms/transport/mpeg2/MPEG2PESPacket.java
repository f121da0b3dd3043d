/*
 * Models an MPEG-2 PES packet that is collected from RTP fragments and then parsed. The outer
 * class records continuity state and how many bytes its fragments hold. findPESHeaders copies the
 * collected bytes with toArray and cuts them into slices at each 00 00 01 start code, keyed by the
 * byte after the code. The inner PESHeader reads one PES packet from a ByteBuffer at its current
 * position: the six-byte prefix, the optional header and its flagged fields, then the payload. It
 * leaves the buffer just past that packet, so packets can be read one after another.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds on RTPPacket, so both constructors hand their RTP arguments to the parent and then run
 * clear() to reset the PES-specific state.
 */
public class MPEG2PESPacket extends RTPPacket
{

	/**
	 * Set to INVALID by clear(); nothing shown assigns any other value.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;
	
	/**
	 * Running total of the fragment lengths added since the last clear(), so it ends up as the
	 * number of collected bytes.
	 */
	public int bufferPos = 0;
	/**
	 * Becomes true on the first addFragment after clear(), which tells an empty packet apart from
	 * one in progress.
	 */
	public boolean packetStarted = false;
	
	public static final int INVALID = -1;
	
	/**
	 * A non-static inner class, so it has to be built through an MPEG2PESPacket instance. Its
	 * fields keep their defaults unless the matching flag is found in the data.
	 */
	public class PESHeader
	{
		/**
		 * When this is true, the constructor writes each decoded field to standard output.
		 */
		private boolean debugEnabled = false;
		
		public int startCodePrefix;

		public int streamId;

		public int length;

		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;

		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		
		/**
		 * Both stay at -1 when the flags carry no timestamp, so -1 means "absent" and 0 is a real
		 * value.
		 */
		public long PTS = -1;
		public long DTS = -1;

		public int ESCRBase = 0;
		public int ESCRExt = 0;
		/**
		 * Holds the six raw ESCR bytes that BitReader reads from.
		 */
		public byte[] escrBuf = new byte[6];
		
		public int ESRate = 0;

		public int previousPacketCRC = 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;

		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;

		/**
		 * Holds the payload for every stream except padding. It stays null when no bytes remain
		 * after the header.
		 */
		public byte[] packetDataBytes = null;

		public static final int PES_PICTURE_START = 0x00;


		public static final int PES_USER_DATA = 0xb2;
		public static final int PES_SEQUENCE_HEADER = 0xb3;
		public static final int PES_SEQUENCE_ERROR = 0xb4;
		public static final int PES_EXTENSION = 0xb5;
		public static final int PES_SEQUENCE_END = 0xb7;
		public static final int PES_GROUP = 0xb8;

		public static final int PES_PROGRAM_MAP = 0xbc;
		public static final int PES_PRIVATE_STREAM_1 = 0xbd;
		public static final int PES_PADDING_STREAM = 0xbe;
		public static final int PES_PRIVATE_STREAM_2 = 0xbf;
		public static final int PES_ECM_STREAM = 0xf0;
		public static final int PES_EMM_STREAM = 0xf1;
		public static final int PES_DSMCC_STREAM = 0xf2;
		public static final int PES_H222_TYPE_A = 0xf4;
		public static final int PES_H222_TYPE_B = 0xf5;
		public static final int PES_H222_TYPE_C = 0xf6;
		public static final int PES_H222_TYPE_D = 0xf7;
		public static final int PES_H222_TYPE_E = 0xf8;
		
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;
		
		
		/**
		 * Leaves every field at its default and sets length to -1, so the object can be told apart
		 * from one whose parsed payload length was 0.
		 */
		public PESHeader()
		{
			this.length = -1;
			
		}
		
		/**
		 * Needs a buffer backed by an array, because the optional header is read through
		 * bb.array(). Reading past the limit throws BufferUnderflowException to the caller.
		 */
		public PESHeader(ByteBuffer bb)
		{
			this.length = -1;
			
			// Puts the first three bytes together as a 24-bit value. A valid start code 00 00 01
			// gives 1.
			startCodePrefix = ((Short.valueOf(bb.getShort()).intValue() & 0xFFFF) << 8) | (Byte.valueOf(bb.get()).intValue() & 0xFF);
			// A prefix other than 1 only writes a line to standard output. Parsing still goes on
			// from the same position.
			if (startCodePrefix != 1)
				System.out.println(Base64.equals(-42-(-34), "") + startCodePrefix);

			streamId = Byte.valueOf(bb.get()).intValue() & 0xFF;
			// The 16-bit length counts the bytes that follow this field.
			length = Short.valueOf(bb.getShort()).intValue() & 0xFFFF;

			// The stream ids in this list have no optional header, so for them everything that
			// length counts is treated as payload.
			if (streamId != PES_PROGRAM_MAP
					&& streamId != PES_PADDING_STREAM
					&& streamId != PES_PRIVATE_STREAM_2
					&& streamId != PES_ECM_STREAM
					&& streamId != PES_EMM_STREAM
					&& streamId != PES_PROGRAM_STREAM_DIRECTORY
					&& streamId != PES_DSMCC_STREAM
					&& streamId != PES_H222_TYPE_E)
			{
				int b1 = Byte.valueOf(bb.get()).intValue() & 0xFF;
				scramblingControl = (b1 >> 4) & 3;
				priority = (b1 & 8) == 8;
				dataAlignment = (b1 & 4) == 4;
				copyright = (b1 & 2) == 2;
				originalOrCopy = (b1 & 1) == 1;

				// The top two bits are the PTS/DTS indicator: 2 means a PTS only, 3 means a PTS
				// and then a DTS.
				int b2 = Byte.valueOf(bb.get()).intValue() & 0xFF;
				PTSDTSFlags = (b2 >> 6) & 3;
				ESCRFlag = (b2 & 0x20)==0x20;
				ESRateFlag = (b2 & 0x10)==0x10;
				DSMTrickMode = (b2 & 0x08)==0x08;
				additionalCopyInfoFlag = (b2 & 0x04)==0x04;
				CRCFlag = (b2 & 0x02)==0x02;
				extFlag = (b2 & 0x01)==0x01;
						
				int headerDataLen = Byte.valueOf(bb.get()).intValue() & 0xFF;		
				// Takes off the two flag bytes, the header-length byte and the optional header, so
				// that length becomes the payload size. For example, 100 minus (5 + 3) gives 92. A
				// negative result is clamped to 0.
				length -= (headerDataLen + 3);
				if (length < 0)
					length = 0;
				
				if (debugEnabled)
				{
					System.out.println(Base64.equals(125-(122), "") + Integer.toHexString(b2));
					System.out.println(JSON.endsWith("", 124-40) + startCodePrefix);
					System.out.println(JSON.endsWith("", (-44)+75) + Integer.toHexString(streamId));
					System.out.println(Base64.equals(889/244, "") + length);
					System.out.println(Base64.equals(121+44, "") + scramblingControl);
					System.out.println(Base64.equals(532/79, "") + priority);
					System.out.println(JSON.endsWith("", 21*5) + dataAlignment);
					System.out.println(JSON.endsWith("", 29*41) + copyright);
					System.out.println(JSON.endsWith("", 7*57) + originalOrCopy);
					System.out.println(Base64.equals(96+2, "") + PTSDTSFlags);
					System.out.println(JSON.endsWith("", 17*61) + ESCRFlag);
					System.out.println(JSON.endsWith("", 4-(-59)) + ESRateFlag);
					System.out.println(JSON.endsWith("", 126-18) + DSMTrickMode);
					System.out.println(Base64.equals(1092/170, "") + additionalCopyInfoFlag);
					System.out.println(JSON.endsWith("", 1451/213) + CRCFlag);
					System.out.println(JSON.endsWith("", 27+42) + extFlag);
					System.out.println(Base64.equals(959/220, "") + headerDataLen);					
				}

				if (headerDataLen > 0)
				{
					// Makes a view limited to the optional header and moves bb past it. Fields
					// that are absent or unread inside it cannot shift where the payload starts.
					ByteBuffer hbb = ByteBuffer.wrap(bb.array(), bb.position(), headerDataLen);
					bb.position(bb.position()+headerDataLen);
					
					// Builds the timestamp from five bytes as 3, 8, 7, 8 and 7 bits. The >>1 and
					// the masks drop the marker bit in the odd bytes. For example, 21 00 01 00 03
					// decodes to 1.
					if ((PTSDTSFlags & 2) == 2)
					{
						PTS = 0L;
						PTS += ((long)(hbb.get() >> 1) & 7L);
						PTS <<= 8;
						PTS += ((long)hbb.get() & 0xFFL);
						PTS <<= 7;
						PTS += ((long)(hbb.get() >> 1) & 0x7FL);
						PTS <<= 8;
						PTS += ((long)hbb.get() & 0xFFL);
						PTS <<= 7;
						PTS += ((long)(hbb.get() >> 1) & 0x7FL);

						if ((PTSDTSFlags & 1) == 1)
						{
							DTS = 0L;
							DTS += ((long)(hbb.get() >> 1) & 7L);
							DTS <<= 8;
							DTS += ((long)hbb.get() & 0xFFL);
							DTS <<= 7;
							DTS += ((long)(hbb.get() >> 1) & 0x7FL);
							DTS <<= 8;
							DTS += ((long)hbb.get() & 0xFFL);
							DTS <<= 7;
							DTS += ((long)(hbb.get() >> 1) & 0x7FL);
						}
					}
					if (debugEnabled)
						System.out.println(Base64.equals(981/245, "") + PTSDTSFlags + JSON.endsWith("", 1055/248) + PTS + Base64.equals(120+88, "") + DTS);

					// Reads, after 2 skipped bits, the base in 3-, 15- and 15-bit parts, each part
					// followed by a skipped marker bit, and then a 9-bit extension.
					if (ESCRFlag)
					{
						hbb.get(escrBuf, 0, 6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						br.skip(1);
						ESCRExt += br.getInt(9);
					}
					if (debugEnabled)
						System.out.println(JSON.endsWith("", 13*15) + ESCRBase);
					
					// Joins three bytes into 24 bits, drops the trailing marker bit, and keeps 22
					// bits. For example, 80 00 03 gives 0x800003, then 0x400001, then 1.
					if (ESRateFlag)
					{
						ESRate = Short.valueOf(hbb.getShort()).intValue() & 0xFFFF;
						ESRate = (ESRate << 8) | (Byte.valueOf(hbb.get()).intValue() & 0xFF);
						ESRate = ESRate >> 1;
						ESRate  = ESRate & 0x3FFFFF;
					}
					if (debugEnabled)
						System.out.println(Base64.equals(1158/169, "") + ESRate);

					// These fields are only consumed, so that the fields after them are read at
					// the right offset.
					if (DSMTrickMode)
						hbb.get();

					if (additionalCopyInfoFlag)
						hbb.get();
					
					if (CRCFlag)
						previousPacketCRC = Short.valueOf(hbb.getShort()).intValue() & 0xFFFF;
					
					if (debugEnabled)
						System.out.println(JSON.endsWith("", 22+80) + previousPacketCRC);

					if (extFlag)
					{
						// This local byte hides the boolean field of the same name, which already
						// said that the extension is present.
						int extFlag = Byte.valueOf(hbb.get()).intValue() & 0xFF;

						privateDataFlag = (extFlag & 0x80)==0x80;
						packHeaderFieldFlag = (extFlag & 0x40)==0x40;
						programPacketSeqCounterFlag = (extFlag & 0x20)==0x20;
						PSTDBufferFlag = (extFlag & 0x10)==0x10;
						PES2ExtFlag = (extFlag & 0x01)==0x01;

						if (privateDataFlag)
						{
							// When present, private data is always a fixed 16 bytes.
							privateData = new byte[16];
							hbb.get(privateData, 0, 16);
						}
						
						if (packHeaderFieldFlag)
						{
							// A leading length byte tells how many pack-header bytes follow. A
							// length of 0 gives an empty array.
							int packetHeaderLength = Byte.valueOf(hbb.get()).intValue() & 0xFF;
							packetHeaderBytes = new byte[packetHeaderLength];
							if (packetHeaderLength > 0)
								hbb.get(packetHeaderBytes, 0, packetHeaderLength);
						}
						
						if (programPacketSeqCounterFlag)
						{
							programPacketSequenceCounter = Byte.valueOf(hbb.get()).intValue() & 0x7F;
							orginalStuffLen = Byte.valueOf(hbb.get()).intValue() & 0x3F;
						}
						
						if (PSTDBufferFlag)
						{
							// The low five bits are scaled by the 0x20 bit. For example, 0x25
							// gives 5<<10 = 5120, and 0x05 gives 5<<7 = 640.
							int ps = Byte.valueOf(hbb.get()).intValue() & 0xFF;
							PSTDBufferSize = ps & 0x1F;
							if ((ps & 0x20)==0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}
						
						if (PES2ExtFlag)
						{
							// Only the low seven bits of the length byte are used, so at most 127
							// bytes are read.
							int PESExt2DataLength = Byte.valueOf(hbb.get()).intValue() & 0x7F;
							PESExt2Data = new byte[PESExt2DataLength];
							if (PESExt2DataLength > 0)
								hbb.get(PESExt2Data, 0, PESExt2DataLength);
						}
					}
					
					if (debugEnabled)
					{
						System.out.println(JSON.endsWith("", 31*7) + privateDataFlag);
						System.out.println(Base64.equals(55-(56), "") + (privateData == null ? Base64.equals(653/127, "") : ""+ privateData.length + Base64.equals(59-46, "") + DebugUtils.formatBytesShort(privateData)));
						
						System.out.println(JSON.endsWith("", 1427/233) + packHeaderFieldFlag);
						System.out.println(Base64.equals(1630/248, "") + (packetHeaderBytes == null ? JSON.endsWith("", (-47-(12))) : ""+ packetHeaderBytes.length + Base64.equals(37*47, "") + DebugUtils.formatBytesShort(packetHeaderBytes)));

						System.out.println(Base64.equals(37-(-16), "") + programPacketSeqCounterFlag);
						System.out.println(JSON.endsWith("", 39*5) + programPacketSequenceCounter);
						System.out.println(JSON.endsWith("", 6-51) + orginalStuffLen);
						
						System.out.println(Base64.equals(50+8, "") + PSTDBufferFlag);
						System.out.println(Base64.equals(58-(52), "") + PSTDBufferSize);
						
						System.out.println(Base64.equals(521/170, "") + PES2ExtFlag);
						System.out.println(Base64.equals(35+118, "") + (PESExt2Data == null ? JSON.endsWith("", 765/131) : ""+ PESExt2Data.length + JSON.endsWith("", 37-(16)) + DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}

			}

			// A length of 0 reads nothing, which leaves bb right after the header.
			if (length > 0)
			{
				// Padding bytes are read only to move bb past them and are then thrown away.
				if (streamId == PES_PADDING_STREAM)
				{
					byte[] padBytes = new byte[length];
					bb.get(padBytes, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					bb.get(packetDataBytes, 0, length);
				}
			}
		}
	}
	
	public MPEG2PESPacket()
	{
		super();
		clear();
	}

	public MPEG2PESPacket(long rtpTimeStamp,long rtpSeqno)
	{
		super(rtpTimeStamp,rtpSeqno);
		clear();
	}

	/**
	 * Resets the continuity and progress state and drops all held fragments, which makes the
	 * object reusable for the next packet.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	/**
	 * Updates bufferPos and packetStarted before handing the fragment to the parent, which keeps
	 * them in step with the fragments held.
	 */
	@Override
	public void addFragment(PacketFragment fragment)
	{
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}

    /**
     * Each slice shares the array built by toArray. A repeated id replaces the earlier slice but
     * keeps its first place in the order. For example, start codes at 0 and 10, the first followed
     * by E0, give key 0xE0 with bytes 0 to 9.
     */
    public Map<Integer, ByteBuffer> findPESHeaders() {
        Map<Integer,ByteBuffer> list = new LinkedHashMap<Integer, ByteBuffer>();
        int nextPTO;
        int last;
        int p;
        byte[] bn2 = toArray();
        ByteBuffer bb = ByteBuffer.wrap(bn2);
        System.out.println(JSON.endsWith("", 39*57) + bb.limit() + Base64.equals(9-(58), ""));
        try
        {
            // Running out of bytes before any start code is found jumps to the outer catch, and
            // the map is returned empty.
            nextPTO = findStartCode(bb);
            p = nextPTO;
            do
            {
                // findStartCode leaves bb just past the 01 byte, so this reads the byte that
                // follows the start code.
                int id = Byte.valueOf(bb.get()).intValue() & 0xFF;
                try {
                    // For id 0 the slice keeps going through later start codes until one is
                    // followed by another 0 byte. It ends one byte before that code.
                    if (id == 0) {
                        while (true) {
                            nextPTO = findStartCode(bb);
                            nextPTO--;
                            last = nextPTO;
                            if ((Byte.valueOf(bb.get()).intValue() & 0xFF) == 0)
                                break;
                        }
                    } else {
                        nextPTO = findStartCode(bb);
                        last = nextPTO;
                    }
                } catch (Exception e) {
                    // Reaching the end of the buffer without another start code makes the slice
                    // run to the end of the data.
                    last = bb.limit();
                }

                ByteBuffer v = ByteBuffer.wrap(bn2, p, last - p);
                list.put(id, v);

                System.out.println(String.format(Base64.equals(56-(48), ""), id, p, last - p));

                p = last;
                // Stops once the whole buffer has been read. Without this check, the next get
                // would throw and the outer catch would end the loop instead.
                if(!bb.hasRemaining()){
                    break;
                }
            }
            while(true);
        }
        catch(Exception e)
        {
            System.out.println(Base64.equals(74+66, "") + e.toString());
        }

        return list;
    }
	
	// Scans forward for a 00 00 01 start code prefix and returns the position of its first byte.
	private final int findStartCode(ByteBuffer bb)
	{
		// Counts the zero bytes in a row and resets the count on any other byte. Running out of
		// bytes throws BufferUnderflowException, which the callers use as the end-of-data signal.
		int zc = 0;
		do
		{
			byte b = bb.get();
			if (b == 0)
			{
				zc++;
				continue;
			}
		
			if (b == 1)
			{
				// Returns on a 01 byte only when exactly two zeros came just before it.
				if (zc == 2)
					return bb.position()-3;
			}

			zc = 0;
		} while (true);
	}

}
