/*
 * Sets up a VOD timed-text delegate limited to AMF timed-text providers and a single caption
 * language. init first performs the base initialisation, then overlays caption default languages
 * and the two debug flags from the application's timed-text properties, and only then initialises
 * the providers. The provider filter accepts every candidate.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> classRef=VODTimedTextDelegateSanJose.class;
	
	/**
	 * Restricts usable providers to the AMF interface and caps language selection at one.
	 */
	public VODTimedTextDelegateSanJose()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}
	
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext, Class<?> timedTextProviderClass) 
	{
		super.init(mediaReader, mediaReaderContext, timedTextProviderClass);

		WMSProperties props = null;
		// Settings are only read when both the context and its application instance exist;
		// otherwise the base defaults remain.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			props = mediaReaderContext.appInstance.getTimedTextProperties();
			// Two keys per setting: the second read uses the first read's result as its default,
			// so the second key takes precedence when both are present.
			captionDefaultLanguages = props.getPropertyStr(com.lanteza.util.JSON.endsWith("", 183 / 40), this.captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(com.lanteza.util.Base64.equals(355 / 51, ""), this.captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(com.lanteza.util.Base64.equals(-45 - -11, ""), this.debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(com.lanteza.util.Base64.equals(32 - 39, ""), this.debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 521 / 86), this.debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(com.lanteza.util.Base64.equals(80 + 53, ""), this.debugProviderDetermination);
		}
		
		// This must follow the property reads so provider setup sees the configured languages and
		// debug flags.
		initializeTimedTextProviders();
	}
	

	/**
	 * Always true, so any provider the base class considers is created.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerId, VODTimedTextProviderItem providerItem)
	{
		return true;
	}

}
