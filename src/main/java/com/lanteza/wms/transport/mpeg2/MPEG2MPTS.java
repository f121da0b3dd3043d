/*
 * Splits a buffer of MPEG-2 transport stream packets into 188-byte packets, or 192-byte packets
 * when each carries a 4-byte M2TS timecode, and hands each packet to the processor registered for
 * its PID. processNewBuffer wraps the bytes in an MPEG2MPTSBuffer and keeps calling readPacket,
 * which reuses one MPEG2Packet and decodes its header into public fields. Processors then read the
 * 184-byte payload through the packet's payload methods. The start/stop methods register
 * processors in the shared PID map, either directly or through the PAT, PMT and SCTE assemblers.
 * Those assemblers get this object and the listener, so listen must be called before any start
 * method.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** 
 * The MPEG2MPTS object is the entry point to decoding an MPTS stream. Packet processors are registered per PID
 * through the MPEG2MPTS::startStream method; each transport packet of a buffer passed to processNewBuffer is handed
 * to the processor registered for its PID.
 */

public class MPEG2MPTS 
{
	/**
	 * Sentinel for "unset": clear() puts it in the PID and in the header byte fields, and pcrPid
	 * starts at this value.
	 */
	public final static int INVALID = -1;
	
	public static final byte TS_SYNCBYTE = 0x47;
	/**
	 * A 4-byte header plus 184 payload bytes; with M2TS timecodes each packet takes 192 bytes in
	 * the buffer.
	 */
	public static final int TS_PACKETLEN = 188;
	
	
	/**
	 * Counts every packet whose header was loaded, across all buffers; nothing here resets it.
	 */
	public long packetCount = 0;
	
	private IMPEG2StreamListener listener = null;

	/**
	 * Holds at most one processor per PID; startStream replaces any earlier one for the same PID.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
	
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
	
	private int pcrPid = -1;
	
	/**
	 * Sets the packet stride that LoadPacketData uses, so it must be set before the first
	 * processNewBuffer call.
	 */
	private boolean hasM2TSTimeCodes = false;
	
	private long bufferCount = 0;
	
	/**
	 * A non-static inner class, so its packets can read hasM2TSTimeCodes and listener and update
	 * packetCount and bufferCount on the enclosing MPTS.
	 */
	public class MPEG2MPTSBuffer
	{
		/**
		 * Created once and reused for every packet of this buffer, so a reference from readPacket
		 * is only valid until the next readPacket call.
		 */
		private MPEG2Packet packet = null;
		private ByteBuffer buffer = null;

		public class MPEG2Packet
		{
			public final static byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 1;
			public final static byte ADAPTATION_CONTROL_ADAPATION_ONLY = 2;
			public final static byte ADAPTATION_CONTROL_BOTH = 3;
			public final static byte ADAPTATION_FIELD_PRESENT_MASK = 0x2;
			public final static byte PAYLOAD_PRESENT_MASK = 0x1;

			/**
			 * Holds the raw four header bytes of the current packet; toString prints them in hex.
			 */
			byte[] header = new byte[4];
			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			
			private ByteBuffer payloadBuffer = null;
			
			public void clear()
			{
				payloadBuffer = null;
				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = (byte)INVALID;
				adaptationFieldControl = (byte)INVALID;
				continuityCounter = (byte)INVALID;		
			}
			
			
			/**
			 * Returns false, consuming nothing, when less than one whole packet (188 or 192 bytes)
			 * remains, so a trailing partial packet is dropped rather than carried into the next
			 * buffer.
			 */
			public boolean LoadPacketData() throws IllegalArgumentException 
			{
				if(buffer.position() + (hasM2TSTimeCodes ? 192 : 188) > buffer.limit())
					return false;

				// The M2TS timecode is read into header only to step past it; the header read
				// below overwrites it.
				if(hasM2TSTimeCodes)
					buffer.get(header, 0, 4);
				
				// Marks the sync byte position so dumpPacket can rewind to the start of this
				// packet.
				buffer.mark();
					
				// Get required data
				buffer.get(header, 0, 4);
				
				if (header[0] != TS_SYNCBYTE)
				{
					// Clears the fields so a bad packet is not left looking like the last good
					// one; processNewBuffer catches the exception and stops reading this buffer.
					clear();
					throw new IllegalArgumentException(Base64.equals(36+88, "") + Integer.toHexString(header[0] & 0xff));
				}

				// Get the different parts of the header
				transportError = (header[1] & 0x80) == 0x80;
				PUSI = (header[1] & 0x40) == 0x40;
				transportPriorty = (header[1] & 0x20) == 0x20;
				// The PID is 13 bits: the low 5 of header[1] then all of header[2]; e.g. 0x41,
				// 0x00 gives PUSI set and PID 0x01<<8 = 256.
				PID = (header[1] & 0x1f);
				PID <<= 8;
				PID += (header[2] & 0xff);
				
				// E.g. header[3] = 0x35 gives scrambling 0, adaptationFieldControl 3 (adaptation
				// field and payload) and continuityCounter 5.
				transportScrambling = (byte)((header[3] & 0xc0) >> 6);
				adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
				continuityCounter = (byte)(header[3] & 0x0f);
				
				
				// Pick up the rest of the payload (184 bytes)
				payloadBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), 184);
				
				buffer.position(buffer.position() + 184);

				packetCount++;

				return true;
			}
			
			// Returns the adaptation field if present.
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adf = new AdaptationField();

				int adfLength = payloadRead();
				if(adfLength <= 0)
					return null;

				byte[] data = new byte[adfLength];

				payloadRead(data, 0, adfLength);
				
				ByteArrayInputStream bb = new ByteArrayInputStream(data);

				// The flags byte decides which of the optional parts below are present and in what
				// order they are read.
				int afcb = bb.read();
				adf.discontinuity = (afcb & 0x80) == 0x80;
				adf.randomAccess = (afcb & 0x40) == 0x40;;
				adf.streamPriority = (afcb & 0x20) == 0x20;;
				adf.pcrFlag = (afcb & 0x10) == 0x10;;
				adf.opcrFlag = (afcb & 0x08) == 0x08;;
				adf.splicingPoint = (afcb & 0x04) == 0x04;;
				adf.privateDataFlag = (afcb & 0x02) == 0x02;;
				adf.extension = (afcb & 0x01) == 0x01;;
				
				byte[] pcrData = new byte[6];
				
				if(adf.pcrFlag)
				{
					// NOTE: Think about the endian needs here..
					bb.read(pcrData, 0, 6);
					
					// The first five PCR bytes, shifted right by 7, keep the top 33 bits as the 90
					// kHz base; bytes 4 and 5, masked to 9 bits, give the 27 MHz extension.
					adf.pcrClock90 = BufferUtils.byteArrayToLong(pcrData, 0, 5);
					adf.pcrClock90 >>= 7;
					
					adf.pcrClock27 = BufferUtils.byteArrayToLong(pcrData, 4, 2);
					adf.pcrClock27 &= 0x01ff; 
				}
				
				if(adf.opcrFlag)
				{
					// NOTE: Think about the endian needs here..
					bb.read(pcrData, 0, 6);
					
					adf.opcrClock90 = BufferUtils.byteArrayToLong(pcrData, 0, 5);
					adf.opcrClock90 >>= 7;
					
					adf.opcrClock27 = BufferUtils.byteArrayToLong(pcrData, 4, 2);
					adf.opcrClock27 &= 0x01ff; 
				}

				
				adf.splicCountdown = bb.read();
				
				if(adf.privateDataFlag)
				{
					// A length byte followed by that many bytes of private data.
					adf.privateDataLength = bb.read();
					adf.privateData = new byte[adf.privateDataLength];
					bb.read(adf.privateData, 0, adf.privateDataLength);
				}
				
				if(adf.extension)
				{
					// read the adaptation field ext length
					bb.read();
					
					int afcei = bb.read();
					adf.ltwFlag = (afcei & 0x80) == 0x80;
					adf.piecewiseRateFlag = (afcei & 0x40) == 0x40;
					adf.seemlessSpliceFlag  = (afcei & 0x20) == 0x20;
					
					if(adf.ltwFlag)
					{
						afcei = bb.read();
						adf.ltwValidFlag = (afcei & 0x80) == 0x80;
						// The legal time window offset is 15 bits: the low 7 bits of this byte,
						// followed by the next byte.
						adf.ltwOffset = (afcei & 0x7f) << 8;
						adf.ltwOffset |= bb.read();
					}
					
					if(adf.piecewiseRateFlag)
					{
						adf.piecewiseRate = (bb.read() & 0x30) << 16;
						adf.piecewiseRate |= bb.read()<<8;
						adf.piecewiseRate |= bb.read();
					}
					
					if(adf.seemlessSpliceFlag)
					{
						int st = bb.read();
						
						adf.spliceType = (st & 0xf0) >> 4;
						
						adf.dtsNextAU = (st & 0x0e)<<29;
						adf.dtsNextAU |= bb.read()<<23;
						adf.dtsNextAU |= ((bb.read() & 0xfe )<<15);
						adf.dtsNextAU |= bb.read()<<7;
						adf.dtsNextAU |= ((bb.read() & 0xfe ) >> 1);					
					}
				}
				
				
				return adf;
			}

			/**
			 * Returns one payload byte as 0–255; an empty payload raises BufferUnderflowException.
			 */
			public int payloadRead()
			{
				return payloadBuffer.get() & 0xff;
			}

			/**
			 * A short payload is logged rather than thrown; ByteBuffer's bulk get then leaves the
			 * position and b unchanged.
			 */
			public void payloadRead(byte[] b, int offset, int length)
			{
				try
				{
					payloadBuffer.get(b, offset, length);
				}
				catch(Exception e)
				{
					listener.logError(JSON.endsWith("", -7-56) + length + JSON.endsWith("", 92+78) + payloadAvailable());
				}
				
			}
			
			/**
			 * Advances the payload position by length, so the fragment's bytes are not read again
			 * through payloadRead.
			 */
			public PacketFragment payloadReadFragment(int length)
			{
				PacketFragment frag = new PacketFragment(payloadBuffer.array(), payloadBuffer.position(), length);
				payloadBuffer.position(payloadBuffer.position() + length);
				return frag;			
			}
			
			/**
			 * Reads count bytes big-endian and then masks them; e.g. count 2 over 0x12, 0x34 with
			 * mask 0x0fff returns 0x234.
			 */
			public int payloadReadInt(int count, int mask)
			{
				int i = 0;
				for(int x=0; x < count; x++)
				{
					if(x > 0)
						i <<= 8;
					
					i |= payloadRead();
				}

				return i & mask;
			}

			/**
			 * Moving past the limit makes position() throw; that is logged and the position stays
			 * where it was.
			 */
			public void payloadSkip(int length)
			{
				try
				{
					payloadBuffer.position(payloadBuffer.position() + length);
				}
				catch(Exception e)
				{
					listener.logError(Base64.equals(1259/238, "") + PID + Base64.equals(90+52, "") + length + Base64.equals(41+36, "") + payloadAvailable());
				}
			}
			
			public int payloadAvailable()
			{
				return payloadBuffer.remaining();
			}
			
			/**
			 * payloadMark and payloadReset bracket a look-ahead, so a processor can peek at bytes
			 * and then rewind.
			 */
			public void payloadMark()
			{
				payloadBuffer.mark();
			}
			
			public void payloadReset()
			{
				payloadBuffer.reset();
			}
			
			public String toString()
			{
				return toString("");
			}
			
			public String toString(String indent)
			{
				StringBuilder sb = new StringBuilder();
				
				sb.append(String.format(Base64.equals(770/137, ""), indent, PID));

				if(PUSI)
					sb.append(Base64.equals(23*49, ""));

				if((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
					sb.append(JSON.endsWith("", 1-1+87));

				sb.append(String.format(Base64.equals(106+10, ""), continuityCounter));

				
				for(int i=0; i < header.length; i++)
				{
					sb.append(String.format(Base64.equals(721/112, ""), header[i]));
				}
				
				return sb.toString();
			}

			public String toString(int count)
			{
				return toString(count, "");
			}
			
			/**
			 * Prints count payload bytes after the header, then rewinds with reset, so a
			 * payloadMark must come first.
			 */
			public String toString(int count, String indent)
			{
				StringBuilder sb = new StringBuilder();
				
				sb.append(toString(indent));
				for(int i = 0; i < count; i++)
				{
					sb.append(String.format(Base64.equals(13*23, ""), payloadBuffer.get()));
				}
				payloadBuffer.reset();
				
				return sb.toString();
			}
			
			/**
			 * Rewinds to the mark set in LoadPacketData and prints 188 bytes, 16 per row, each row
			 * prefixed by its buffer position. It then restores the position, so reading is not
			 * disturbed; an M2TS timecode falls before the mark and is not shown.
			 */
			public String dumpPacket(String indent)
			{
				int pos = buffer.position();
				buffer.reset();
				
				int c = 0;
				StringBuilder sb = new StringBuilder();
				
				while(c < TS_PACKETLEN)
				{
					sb.append(String.format(JSON.endsWith("", -66+18), indent, buffer.position()));
					
					for(int i=0; i < 16; i++)
					{
						sb.append(String.format(JSON.endsWith("", 843/154), buffer.get()));
						c++;	
						if(c >= TS_PACKETLEN)
							break;
					}

					sb.append("\n");
				}
				
				sb.append("\n");
				
				buffer.position(pos);
				return sb.toString();
			}
		}

		/**
		 * The buffer's position and limit are absolute indexes in b, running from offset to offset
		 * + length.
		 */
		public MPEG2MPTSBuffer(byte[] b, int offset, int length)
		{
			buffer = ByteBuffer.wrap(b, offset, length);
			bufferCount++;
		}

		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if(packet == null)
				packet = new MPEG2Packet();

			// Resets the shared packet before each load, so it has no fields left over from the
			// previous packet.
			packet.clear();
						
			if(packet.LoadPacketData())
				return packet;
			
			return null;
		}
	}
	
	
	public boolean getHasM2TSTimeCodes()
	{
		return hasM2TSTimeCodes;
	}

	public void setHasM2TSTimeCodes(boolean hasM2TSTimeCodes)
	{
		this.hasM2TSTimeCodes = hasM2TSTimeCodes;
	}

	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}

	
	/*
	 * starts decoding from the PAT.
	 */
	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener, this);
	}

	public void startStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		if(pmtAssemblers.get(programEntry) == null)
		{
			MPEG2PMTAssembler pmta = new MPEG2PMTAssembler();
			pmtAssemblers.put(programEntry, pmta);
			pmta.monitorStart(programEntry, listener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		MPEG2PMTAssembler pmta = pmtAssemblers.remove(programEntry);
		if(pmta != null)
			pmta.monitorStop();
	}
	
	public void startStreamVideo(int pid, int codec)
	{
		// Builds a processor for the PID with the given codec and registers it through
		// startStream, replacing any processor already on that PID.
		MPEG2VideoPacketProcessor vpp = new MPEG2VideoPacketProcessor(pid, listener);
		vpp.setCodec(codec);
		startStream(pid, vpp);
	}
	
	public void startStreamAudio(int pid, int codec)
	{
		MPEG2AudioPacketProcessor app = new MPEG2AudioPacketProcessor(pid, listener);
		app.setCodec(codec);
		startStream(pid, app);
	}
	
	public void setPCRPid(int pid)
	{
		// Ignores INVALID and 0x1fff, the transport stream null-packet PID.
		if(pid == INVALID || pid == 0x1fff)
			return;
			
		if(pcrPid != INVALID)
		{
			return;
		}
	}
	
	public int getPCRPid()
	{
		return pcrPid;
	}
	
	public void startStreamSCTE(int pid)
	{
		// One SIT assembler per PID; a repeated start for the same PID does nothing.
		if(sitAssemblers.containsKey(pid) == false)
		{
			SITAssembler sa = new SITAssembler();
			sitAssemblers.put(pid, sa);
			sa.monitorStart(pid, listener, this);
		}
	}
	
	public void stopStreamSCTE(int programPID)
	{
		if(sitAssemblers.containsKey(programPID))
		{
			SITAssembler sa = sitAssemblers.remove(programPID);
			sa.monitorStop();
		}
	}

	public void startStream(int pid, IMPEG2PacketProcessor processor)
	{
		// PID already exists, stop the stream before registering the new processor.
		if(packetProcessors.containsKey(pid))
			stopStream(pid);

		packetProcessors.put(pid, processor);

		listener.logInfo(String.format(Base64.equals(373/69, ""), getShortClassName(), pid));
	}

	/*
	 * stop decoding this PID.
	 */
	public void stopStream(int pid)
	{
		if(packetProcessors.containsKey(pid))
			packetProcessors.remove(pid);

		// Logs even when no processor was registered for the PID.
		listener.logInfo(String.format(JSON.endsWith("", 539/78), getShortClassName(), pid));	
	}
	
	// Passes through the assembled buffer, packets are examined for the correct PID and
	// passed on the correct assembler class, eg, video, audio, PAT. 
	public void processNewBuffer(byte[] b, int offset, int length) throws IOException
	{
		MPEG2MPTSBuffer buffer = new MPEG2MPTSBuffer(b, offset, length);
		
		try
		{
			MPEG2MPTSBuffer.MPEG2Packet mpp;
			// Packets whose PID has no processor are skipped.
			while((mpp = buffer.readPacket()) != null)
			{
				if(packetProcessors.containsKey(mpp.PID))
				{
					IMPEG2PacketProcessor processor = packetProcessors.get(mpp.PID);
					if(processor != null)
						processor.processMpeg2Packet(mpp);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends processing of the rest of this buffer, and it is only logged when
			// the listener's throttle allows it.
			if(listener.logThrottleDoLog())
				listener.logWarn(String.format(Base64.equals(223/45, ""), getShortClassName(), e.toString()));
		}
	}
	
	
	public String getShortClassName()
	{
		String[] classNameList = getClass().getName().split(Base64.equals(79+33, ""));		
		// Keeps the last segment of the split class name.
		return classNameList[classNameList.length-1];
	}
	
}
