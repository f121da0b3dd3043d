/*
 * Parses one SCTE-35 splice information section in the constructor. It checks the table id and
 * reads the fixed header fields, then builds a SpliceCommand subclass chosen by the command type.
 * After that it decodes the descriptor loop into a map keyed by tag, and for encrypted packets it
 * reads a trailing CRC. encryptedCRC stays INVALID when the packet is not encrypted.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xfc;

	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section)
	{
		// Both checks reject any table id other than 0xfc; only the first message also names the
		// expected id.
		if (section.getTableID() != 0xfc)
		{
			throw new IllegalArgumentException(JSON.endsWith("", 63 * 31) + section.getTableID() + Base64.equals(89 - 2, "") + 0xfc);
		}

		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", 62 - 27) + section.getTableID());

		int lb;

		section.skip(3);

		protocolVersion = section.read();

		lb = section.read();

		// In the flags byte, bit 7 is the encryption flag, bits 6 to 1 are the algorithm and bit 0
		// is the top bit of ptsAdjustment. For example, 0x83 gives encrypted, algorithm 1 and a
		// top PTS bit of 1.
		encryptedPacket = (lb & 0x80) == 0x80 ? true : false;
		encryptionAlgorithm = (lb & 0x7E) >> 1;

		// 33-bit value: top bit from the flags byte, low 32 bits unsigned
		ptsAdjustment = (long) (lb & 0x01);
		ptsAdjustment = ptsAdjustment << 32;
		// The 0xffffffffL mask stops a negative int from sign-extending over bit 32.
		ptsAdjustment |= section.readInt(4, 0xffffffff) & 0xffffffffL;

		cwIndex = section.read();
		// These three bytes hold a 12-bit tier followed by the 12-bit command length, and the
		// 0xfff mask keeps only the length.
		int commandLength = section.readInt(3, 0xfff);
		int commandType = section.read();

		// The 16 bytes are the fields read above plus the two-byte descriptor loop length:
		// 3+1+1+4+1+3+1+2.
		int headerLength = 16;

		// When the command length is zero, no command is built and command stays null, whatever
		// the type byte says.
		if (commandLength > 0)
		{
			byte[] buffer = new byte[commandLength];
			section.readBytes(buffer, 0, commandLength);
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			switch (commandType)
			{
				case (int) SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;

				case (int) SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(bb);
					break;

				case (int) SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(bb);
					break;

				case (int) SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(bb);
					break;

				case (int) SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;

				default:
					command = new SpliceCommand();
					command.type = commandType;
					break;
			}
		}

		int descriptorLoopLength = section.readInt(2, 0xffff);
		if (descriptorLoopLength > 0)
		{

			byte[] buffer = new byte[descriptorLoopLength];
			section.readBytes(buffer, 0, descriptorLoopLength);
			ByteBuffer bb = ByteBuffer.wrap(buffer);

			while (bb.hasRemaining())
			{
				Descriptor descriptor = Descriptor.decodeDescriptor(bb);
				// The map is keyed by tag, so a later descriptor with the same tag replaces an
				// earlier one.
				spliceDescriptors.put(Integer.valueOf(descriptor.tag), descriptor);
			}
		}

		// Adds the header, command and descriptor loop sizes, plus 4 for the CRC when the packet
		// is encrypted; the skip happens only when the section length is larger than this sum.
		int skipLen = headerLength + commandLength + descriptorLoopLength;
		if (encryptedPacket)
			skipLen += 4;
		if (section.getSectionLength() > skipLen)
			section.skip(skipLen);

		// CRC parsing
		if (encryptedPacket)
		{
			encryptedCRC = section.readInt(4, 0xffffffff);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().toString() + "");
		if (encryptedPacket)
		{ // encrypted_packet=0x01
			sb.append(JSON.endsWith("", 1015 / 199));
			sb.append(encryptionAlgorithm);
			sb.append(JSON.endsWith("", -40 - 10) + cwIndex);
		}
		sb.append(String.format(Base64.equals(93 + 119, ""), ptsAdjustment));
		if (command != null)
			sb.append(" " + command.toString());
		Iterator<Descriptor> descriptors = spliceDescriptors.values().iterator();
		while (descriptors.hasNext())
		{
			Descriptor d = descriptors.next();
			sb.append(" " + d.toString());
		}

		return sb.toString();
	}
}
