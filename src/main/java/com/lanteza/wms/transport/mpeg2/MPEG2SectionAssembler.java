package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// assembles the PSI sections (PAT, PMT, SCTE-35 ...) carried on one PID from its transport packets. Once
// headerLengthMin bytes of a section are in, each listener says (headerNotify) whether it wants the section;
// complete sections go to those listeners (sectionNotify(section, false)); a section cut short by a
// continuity error or a new section start goes to them with flush = true.
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new CopyOnWriteArrayList<IMPEG2SectionListener>();

	private int headerLengthMin = 3;
	private boolean adaptationHeaders = false;
	private MPEG2Section section = null;
	private List<IMPEG2SectionListener> sectionListeners = null;
	private int lastContinuityCounter = -1;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		// Three bytes, table_id plus the 12 bit section_length, are the least needed to know a
		// section's size.
		this.headerLengthMin = Math.max(3, headerLengthMin);
	}

	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
		this.adaptationHeaders = enable;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		boolean payloadPresent = (packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) != 0;

		boolean continuityError = false;
		boolean duplicate = false;
		if (payloadPresent && packet.continuityCounter >= 0)
		{
			// The 4 bit counter wraps from 15 to 0. A repeat of the last value marks a duplicate
			// packet: its adaptation field is still read, but its payload is dropped.
			if (lastContinuityCounter >= 0 && packet.continuityCounter != ((lastContinuityCounter + 1) & 0x0F) && packet.continuityCounter != lastContinuityCounter)
				continuityError = true;
			duplicate = packet.continuityCounter == lastContinuityCounter;
			lastContinuityCounter = packet.continuityCounter;
		}

		// The adaptation field is consumed first so that payloadAvailable then counts only section
		// bytes.
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeaders)
			{
				AdaptationField adaptationField = packet.adaptationFieldRead();
				if (adaptationField != null)
				{
					for (IMPEG2SectionListener listener : listeners)
						listener.adaptationHeader(adaptationField);
				}
			}
			else
			{
				int len = packet.payloadRead();
				if (len > 0)
					packet.payloadSkip(len);
			}
		}

		if (!payloadPresent || packet.payloadAvailable() <= 0 || duplicate)
			return;

		if (continuityError)
			flush();

		int available = packet.payloadAvailable();
		byte[] data = new byte[available];
		packet.payloadRead(data, 0, available);

		int pos = 0;
		if (packet.PUSI)
		{
			// The pointer field gives the bytes that finish the previous section. For example,
			// pointer 10 means data[1..10] is that tail and a new section starts at data[11].
			int pointer = data[pos++] & 0xFF;
			int tailLen = Math.min(pointer, data.length - pos);
			if (section != null && tailLen > 0)
				append(data, pos, tailLen);
			pos += tailLen;

			// a section still open when a new one starts was cut short
			if (section != null)
				flush();

			while (pos < data.length)
			{
				// stuffing bytes end the sections of a packet
				if ((data[pos] & 0xFF) == 0xFF)
					break;
				section = new MPEG2Section();
				sectionListeners = null;
				int used = append(data, pos, data.length - pos);
				if (used <= 0)
					break;
				pos += used;
				// An open section has used up the packet and continues in the next one; a closed
				// one may be followed by another in the same packet.
				if (section != null)
					break;
			}
		}
		else if (section != null)
			append(data, pos, data.length - pos);
	}

	// writes bytes into the open section; returns the bytes it took. A complete section is delivered and closed.
	private int append(byte[] data, int offset, int len) throws IOException
	{
		byte[] chunk = new byte[len];
		System.arraycopy(data, offset, chunk, 0, len);

		int used = 0;
		while (used < len && section != null)
		{
			// section.write may take fewer bytes than offered, so the rest is offered again from
			// the first byte not taken.
			byte[] rest = chunk;
			if (used > 0)
			{
				rest = new byte[len - used];
				System.arraycopy(chunk, used, rest, 0, rest.length);
			}
			int n = section.write(rest);
			if (n <= 0)
				break;
			used += n;

			if (sectionListeners == null && section.bytesWritten() >= headerLengthMin)
			{
				sectionListeners = new ArrayList<IMPEG2SectionListener>();
				for (IMPEG2SectionListener listener : listeners)
				{
					if (listener.headerNotify(section))
						sectionListeners.add(listener);
				}
			}

			int sectionLength = section.getSectionLength();
			// section_length counts the bytes after its own field, so a whole section is
			// sectionLength + 3 bytes; for example, 0x00D gives 16.
			if (sectionLength >= 0 && section.bytesWritten() >= sectionLength + 3)
			{
				// A section that completes before headerLengthMin bytes still asks the listeners
				// before it is delivered.
				if (sectionListeners == null)
				{
					sectionListeners = new ArrayList<IMPEG2SectionListener>();
					for (IMPEG2SectionListener listener : listeners)
					{
						if (listener.headerNotify(section))
							sectionListeners.add(listener);
					}
				}
				MPEG2Section complete = section;
				List<IMPEG2SectionListener> targets = sectionListeners;
				// The open section is cleared before notifying, so delivery happens with no
				// section open.
				section = null;
				sectionListeners = null;
				for (IMPEG2SectionListener listener : targets)
					listener.sectionNotify(complete, false);
			}
		}
		return used;
	}

	private void flush()
	{
		MPEG2Section incomplete = section;
		List<IMPEG2SectionListener> targets = sectionListeners;
		section = null;
		sectionListeners = null;
		// A section cut short before any listener was asked is dropped without notice.
		if (incomplete != null && targets != null)
		{
			for (IMPEG2SectionListener listener : targets)
				listener.sectionNotify(incomplete, true);
		}
	}
}
