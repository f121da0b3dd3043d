package com.lanteza.wms.livestreamrecord.http;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The record control page writes application, instance and stream names, and its messages, through HTMLEncode. */
public class HTTPLiveStreamRecordTest
{
	@Test
	public void namesAreEscapedForThePage()
	{
		assertEquals("cam &lt;1&gt; &amp; &quot;b&quot;", HTTPLiveStreamRecord.HTMLEncode("cam <1> & \"b\""));
	}
}
