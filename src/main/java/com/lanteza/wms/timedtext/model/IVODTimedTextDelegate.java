/*
 * Contract for managing the VOD timed text providers of one media reader. It is initialized with
 * the reader, its context and a supported interface, then creates, indexes and lists providers by
 * interface and language, including a language-to-provider map for a request.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> forInterface);
	List<IVODTimedTextProvider> getTimedTextProviders();
	List<IVODTimedTextProvider> getTimedTextProviders(Class<?> targetInterface);
	List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> targetInterface, String lang);
	void indexTimedText();
	void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	void initializeTimedTextProviders();
	void setTimedTextProviders(List<IVODTimedTextProvider> providers);
}
