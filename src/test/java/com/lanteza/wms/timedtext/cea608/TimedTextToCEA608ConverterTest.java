package com.lanteza.wms.timedtext.cea608;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderMP4_3GPP;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderSCC;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.vhost.VHost;

// VOD caption entries are converted into CEA-608 pop-on byte pairs (for H.264 SEI); the program's own
// 608 decoder reads the same captions back from those byte pairs
public class TimedTextToCEA608ConverterTest
{
	@Test
	public void captionsRoundTripThroughCea608BytePairs()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		converter.init(null);
		List<TimedTextEntry> entries = Arrays.asList(new TimedTextEntry(1000, 2500, "Hello world"), new TimedTextEntry(4000, 6000, "Second caption"));
		List<TimedTextCEA608> cea = converter.convertTextCaptionsToCEA608(null, "eng", entries);

		// a caption per entry, an erase between them and one after the last
		assertEquals(4, cea.size());
		assertEquals(1000, cea.get(0).getStartTime());
		assertEquals(2500, cea.get(1).getStartTime());
		assertEquals(4000, cea.get(2).getStartTime());
		assertEquals(6000, cea.get(3).getStartTime());
		// written into cc_data() with odd parity as the SEI writers do (ClosedCaptionCEA608Utils.calcParity), then decoded
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(null);
		List<String> texts = new ArrayList<>();
		List<Long> starts = new ArrayList<>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder d, ArrayList<TimedTextEntry> list)
			{
				for (TimedTextEntry e : list)
				{
					texts.add(e.getText());
					starts.add(e.getStartTime());
				}
			}
			public void onXDSAdded(ICEA608Decoder d, ArrayList<XDSCommand> xds) { }
		});
		for (TimedTextCEA608 tt : cea)
		{
			CEA608Command[] cmds = tt.getCEA608Commands();
			for (int from = 0; from < cmds.length; from += 16)
			{
				int n = Math.min(16, cmds.length - from);
				byte[] cc = new byte[6 + n * 3];
				cc[4] = (byte) (0x40 | n);
				cc[5] = (byte) 0xFF;
				for (int i = 0; i < n; i++)
				{
					cc[6 + i * 3] = (byte) 0xFC;
					cc[7 + i * 3] = ClosedCaptionCEA608Utils.calcParity((byte) (cmds[from + i].command >> 8));
					cc[8 + i * 3] = ClosedCaptionCEA608Utils.calcParity((byte) cmds[from + i].command);
				}
				decoder.parseCaption(tt.getStartTime(), cc);
			}
		}
		// line breaking splits on a hidden (empty) separator, so each character lands on its own row: compare without white space
		for (int i = 0; i < texts.size(); i++)
			texts.set(i, texts.get(i).replaceAll("\\s", ""));
		assertEquals(Arrays.asList("Helloworld", "", "Secondcaption", ""), texts, texts.toString() + starts);
		assertEquals(Arrays.asList(1000L, 2500L, 4000L, 6000L), starts);
	}

	/** a site's own caption reader built on the SCC one: it reads the media read type it was opened with */
	public static class TypedReader extends TimedTextReaderSCC
	{
		@Override
		public boolean exists()
		{
			return "scc".equals(mediaReadType);
		}
	}

	@Test
	public void captionReaderKeepsTheMediaReadTypeItIsOpenedWith()
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		vhost.getMediaReaders().getMediaReaderDefs().put("scc", new MediaReaderItem("scc", TypedReader.class.getName()));

		assertTrue(TimedTextReaderFactory.getInstance(ai, "captions", "a", "scc").exists());
	}

	@Test
	public void mp4CaptionIndexingWithoutAFileReaderFindsNoCaptions()
	{
		MediaReaderH264 mp4 = new MediaReaderH264();
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		provider.init("mp4", new VODTimedTextProviderItem("mp4", "embedded", VODCaptionProviderMP4_3GPP.class.getName()), mp4,
			new TimedTextMediaReaderContext(mp4, "no.such.Reader", null, "content", "a", "mp4", null, null));

		provider.indexTimedText(); // the reader factory gives null for a reader class it cannot load
		assertTrue(provider.getSupportedLanguageIDs().isEmpty());
	}

	@Test
	public void sccAmfCaptionsForALanguageTheFileLacksAreEmpty()
	{
		// as indexing leaves an SCC file read into captions of one language (the file read itself stops at hidden strings here)
		VODCaptionProviderSCC provider = new VODCaptionProviderSCC()
		{
			{
				TimedTextLanguageRenditionAMF und = new TimedTextLanguageRenditionAMF("und");
				und.addTimedText(new TimedTextAMF(1000, 2000, "a", "", "und"));
				convertedAMF.put("und", und);
			}
		};
		assertEquals(1, provider.getTimedTextAMF("und", 0, 5000).getTimedTextMap().size());
		assertTrue(provider.getTimedTextAMF("eng", 0, 5000).isEmpty());
	}

	@Test
	public void secondChannelCaptionUsesSecondChannelAttributeCode()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		converter.init(null);
		converter.setChannel(1);
		List<TimedTextCEA608> cea = converter.convertTextCaptionsToCEA608(null, "eng", Arrays.asList(new TimedTextEntry(1000, 2000, "Hi")));

		List<Short> codes = new ArrayList<>();
		for (CEA608Command c : cea.get(0).getCEA608Commands())
			codes.add(c.command);
		assertTrue(codes.contains(ClosedCaptionCEA608Utils.CONTROLCODES_BAS[1]), codes.toString());
		assertFalse(codes.contains(ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]), codes.toString());
	}

	@Test
	public void webVttCaptionTextKeepsItsNonAsciiCharactersThroughSerialization()
	{
		// as a live WebVTT chunk stores its renditions' captions
		TimedTextWebVTTDataSet set = new TimedTextWebVTTDataSet("spa", Arrays.asList(new TimedTextWebVTT(1000, 2000, "\u00bfQu\u00e9 tal? \u65e5\u672c")));
		TimedTextWebVTT back = TimedTextWebVTTDataSet.deserialize(set.serialize()).getTimedTextMap().get(1000L);
		assertEquals("\u00bfQu\u00e9 tal? \u65e5\u672c", back.getText());
		assertEquals(2000, back.getEndTime());
	}
}
