package com.lanteza.wms.timedtext.cea608;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.live.model.LiveCaptionProviderOnTextData;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

// CEA-608 byte pairs in cc_data() (as carried by onCaption/SEI) decode into timed caption entries
public class CEA608LiveAMFDecoderTest
{
	/** odd parity in bit 7 */
	private static int p(int b)
	{
		return Integer.bitCount(b & 0x7F) % 2 == 0 ? (b | 0x80) : (b & 0x7F);
	}

	/** cc_data(): 4 leading bytes, header with process flag and count, em_data, then field-1 triples */
	private static byte[] ccData(int... pairs)
	{
		int n = pairs.length / 2;
		byte[] b = new byte[6 + n * 3];
		b[4] = (byte) (0x40 | n);
		b[5] = (byte) 0xFF;
		for (int i = 0; i < n; i++)
		{
			b[6 + i * 3] = (byte) 0xFC;
			b[7 + i * 3] = (byte) p(pairs[i * 2]);
			b[8 + i * 3] = (byte) p(pairs[i * 2 + 1]);
		}
		return b;
	}

	@Test
	public void popOnCaptionIsShownAtEndOfCaptionAndClearedByErase()
	{
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(null);
		List<TimedTextEntry> captions = new ArrayList<>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder d, ArrayList<TimedTextEntry> entries) { captions.addAll(entries); }
			public void onXDSAdded(ICEA608Decoder d, ArrayList<XDSCommand> xds) { }
		});

		// RCL (resume caption loading), "HELLO", EOC (end of caption: show it) at 1000 ms
		decoder.parseCaption(1000, ccData(0x14, 0x20, 0x14, 0x20, 'H', 'E', 'L', 'L', 'O', 0x00, 0x14, 0x2F, 0x14, 0x2F));
		// EDM (erase displayed memory) at 3000 ms ends it
		decoder.parseCaption(3000, ccData(0x14, 0x2C, 0x14, 0x2C));
		decoder.flush(3100);

		// live decoding: the caption when it is shown, then an empty caption when the screen is erased
		StringBuilder sb = new StringBuilder();
		for (TimedTextEntry x : captions)
			sb.append("[" + x.getStartTime() + ":" + x.getText() + "]");
		assertEquals("[1000:HELLO][3000:]", sb.toString());
	}

	@Test
	public void amfCaptionSamplesFollowCaptionsAddedAndRemovedAfterALookup()
	{
		TimedTextLanguageRenditionAMF r = new TimedTextLanguageRenditionAMF("eng");
		r.addTimedText(new TimedTextAMF(1000, 2000, "a", "", "eng"));
		assertEquals(1000, r.sampleToTimecode(0));
		r.addTimedText(new TimedTextAMF(3000, 4000, "b", "", "eng"));
		assertEquals(3000, r.sampleToTimecode(1));
		r.removeTimedText(1000);
		assertEquals(3000, r.sampleToTimecode(0));
		r.clearTimedText();
		assertEquals(-1, r.sampleToTimecode(0));
	}

	@Test
	public void amfCaptionSampleForATimeBeforeTheFirstCaptionIsASampleNumber()
	{
		TimedTextLanguageRenditionAMF r = new TimedTextLanguageRenditionAMF("eng");
		r.addTimedText(new TimedTextAMF(1000, 2000, "a", "", "eng"));
		r.addTimedText(new TimedTextAMF(3000, 4000, "b", "", "eng"));
		assertEquals(0, r.timecodeToSample(1500));
		assertEquals(1, r.timecodeToSample(500)); // falls back to the last caption's sample
	}

	@Test
	public void textDataPacketWhoseSecondItemIsNoObjectIsPassedOver()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData() { { amfIDString = "cc"; } };
		AMFDataList list = new AMFDataList();
		list.add("cc");
		list.add("not an object");
		byte[] b = list.serialize();
		AMFPacket packet = new AMFPacket(0x12, 0, b.length);
		packet.addData(b, 0, b.length);

		assertDoesNotThrow(() -> provider.onIngestDataPacket(packet));
	}
}
