package com.lanteza.wms.mediareader.webm;

// state of a WebM parse: the listener that receives the parsed elements
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		// A null listener is replaced by the base one, so the parser can always call it.
		this.parserListener = parserListener == null ? new WebMReaderParserNotifyBase() : parserListener;
	}
}
