package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264SEIMessages
{
	public static final int NALTYPE_SEI = 6;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int i)
	{
		return messages.get(i);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public void removeMessage(int i)
	{
		messages.remove(i);
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	// reads the SEI messages of all SEI NAL units of a frame of length-prefixed NAL units
	public static H264SEIMessages extractSEIMessages(byte[] data, int offset, int len, int nalUnitLength)
	{
		if (data == null || nalUnitLength < 1 || nalUnitLength > 4 || offset < 0 || offset + len > data.length)
			return null;

		H264SEIMessages seiMessages = new H264SEIMessages();
		int pos = offset;
		int end = offset + len;
		int seiUnitID = 0;
		while (pos + nalUnitLength <= end)
		{
			int nalSize = readNALLength(data, pos, nalUnitLength);
			pos += nalUnitLength;
			if (nalSize <= 0 || pos + nalSize > end)
				break;

			if ((data[pos] & 0x1F) == NALTYPE_SEI)
			{
				extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID, data, pos, nalSize);
				seiUnitID++;
			}
			pos += nalSize;
		}
		return seiMessages;
	}

	// packet holds a FLV AVC video tag: 5 header bytes, then length-prefixed NAL units
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		if (data == null || packet.getSize() <= 5 || data[1] != 1)
			return null;
		return extractSEIMessages(data, 5, Math.min(packet.getSize(), data.length) - 5, nalUnitLen);
	}

	// reads the messages of one SEI NAL unit (starting with its NAL header byte) into seiMessages
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 2)
			return;

		byte[] rbsp = H264Utils.nalUnescape(buffer, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length)
		{
			// rbsp_trailing_bits
			if ((rbsp[pos] & 0xFF) == 0x80 && pos == rbsp.length - 1)
				break;

			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;

			if (pos + payloadSize > rbsp.length)
				break;

			byte[] payload = new byte[payloadSize];
			System.arraycopy(rbsp, pos, payload, 0, payloadSize);
			pos += payloadSize;

			H264SEIMessage message = new H264SEIMessage(payloadType, payload, 0, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
		}
	}

	// builds one SEI NAL unit (header byte included, emulation prevention applied) that holds all messages
	public byte[] encodeSEIUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int value = message.getPayloadType();
			while (value >= 255)
			{
				rbsp.write(0xFF);
				value -= 255;
			}
			rbsp.write(value);

			value = message.getPayloadLen();
			while (value >= 255)
			{
				rbsp.write(0xFF);
				value -= 255;
			}
			rbsp.write(value);

			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		rbsp.write(0x80);

		byte[] raw = rbsp.toByteArray();
		ByteArrayOutputStream nal = new ByteArrayOutputStream(raw.length + 8);
		nal.write(NALTYPE_SEI);
		int zeros = 0;
		for (int i = 0; i < raw.length; i++)
		{
			int b = raw[i] & 0xFF;
			if (zeros >= 2 && b <= 0x03)
			{
				nal.write(0x03);
				zeros = 0;
			}
			nal.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return nal.toByteArray();
	}

	// replaces the SEI NAL units of a frame of length-prefixed NAL units with one SEI NAL unit that holds the
	// current messages; it goes before the first slice NAL unit
	public PacketFragmentList injectSEIMessages(byte[] data, int offset, int len, int nalUnitLength)
	{
		PacketFragmentList fragments = new PacketFragmentList();

		byte[] seiUnit = messages.isEmpty() ? null : encodeSEIUnit();
		boolean seiWritten = false;

		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLength <= end)
		{
			int nalSize = readNALLength(data, pos, nalUnitLength);
			if (nalSize <= 0 || pos + nalUnitLength + nalSize > end)
			{
				fragments.addPacketFragment(new PacketFragment(data, pos, end - pos));
				pos = end;
				break;
			}

			int nalType = data[pos + nalUnitLength] & 0x1F;
			if (nalType == NALTYPE_SEI)
			{
				pos += nalUnitLength + nalSize;
				continue;
			}

			if (!seiWritten && seiUnit != null && nalType >= 1 && nalType <= 5)
			{
				addNALUnit(fragments, seiUnit, nalUnitLength);
				seiWritten = true;
			}

			fragments.addPacketFragment(new PacketFragment(data, pos, nalUnitLength + nalSize));
			pos += nalUnitLength + nalSize;
		}

		if (pos < end)
			fragments.addPacketFragment(new PacketFragment(data, pos, end - pos));

		if (!seiWritten && seiUnit != null)
			addNALUnit(fragments, seiUnit, nalUnitLength);

		return fragments;
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = Math.min(packet.getSize(), data == null ? 0 : data.length);
		if (size <= 5)
			return;

		PacketFragmentList fragments = injectSEIMessages(data, 5, size - 5, nalUnitLen);
		byte[] body = fragments.toByteArray();
		byte[] newData = new byte[5 + body.length];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(body, 0, newData, 5, body.length);
		packet.setDataBuffer(newData);
		packet.setSize(newData.length);
		modified = false;
	}

	private static void addNALUnit(PacketFragmentList fragments, byte[] nalUnit, int nalUnitLength)
	{
		byte[] lenBytes = new byte[nalUnitLength];
		int value = nalUnit.length;
		for (int i = nalUnitLength - 1; i >= 0; i--)
		{
			lenBytes[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		fragments.addPacketFragment(new PacketFragment(lenBytes));
		fragments.addPacketFragment(new PacketFragment(nalUnit));
	}

	private static int readNALLength(byte[] data, int pos, int nalUnitLength)
	{
		int value = 0;
		for (int i = 0; i < nalUnitLength; i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}
}
