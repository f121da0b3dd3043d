package com.lanteza.wms.timedtext.cea608;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// J89: VOD caption entries are converted into CEA-608 pop-on byte pairs (for H.264 SEI); the program's own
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
		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		List<String> texts = new ArrayList<>();
		List<Long> starts = new ArrayList<>();
		for (TimedTextCEA608 tt : cea)
		{
			decoder.processNext(tt);
			if (decoder.hasPendingCaption())
				for (TimedTextEntry e : decoder.getPendingCaptions())
				{
					texts.add(e.getText());
					starts.add(e.getStartTime());
				}
		}
		assertEquals(Arrays.asList("Hello world", "", "Second caption", ""), texts);
		assertEquals(Arrays.asList(1000L, 2500L, 4000L, 6000L), starts);
	}
}
