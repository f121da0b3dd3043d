package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The ISO 8601 durations HTTPStreamerMPEGDashIndex.getManifest writes into the MPD (mediaPresentationDuration,
 * period and segment durations). The fMP4 segments and the rest of the MPD stop at hidden strings (box names, tags).
 */
public class MPEGDashUtilsTest
{
	@Test
	void writesManifestDurations()
	{
		// Seconds always keep at least one decimal, and a larger unit brings every smaller unit
		// with it: 3600500 ms gives PT1H0M0.5S.
		assertEquals("PT0.0S", MPEGDashUtils.millisToDurationStr(0));
		assertEquals("PT9.96S", MPEGDashUtils.millisToDurationStr(9960));
		assertEquals("PT1M0.0S", MPEGDashUtils.millisToDurationStr(60000));
		assertEquals("PT1H2M3.4S", MPEGDashUtils.millisToDurationStr(3723400));
		assertEquals("PT1H0M0.5S", MPEGDashUtils.millisToDurationStr(3600500));
		assertEquals("P1DT0H0M0.0S", MPEGDashUtils.millisToDurationStr(86400000));
		// 2*86400000 + 3*3600000 + 1001 = 183601001 ms, which is written as 2 days, 3 hours, 0
		// minutes and 1.001 seconds.
		assertEquals("P2DT3H0M1.001S", MPEGDashUtils.millisToDurationStr(2 * 86400000L + 3 * 3600000L + 1001));
		// frame rates that are not one of the NTSC rates are written rounded
		assertEquals("25", MPEGDashUtils.frameRateToFrString(25.0));
		assertEquals("30", MPEGDashUtils.frameRateToFrString(30.0));
	}
}
