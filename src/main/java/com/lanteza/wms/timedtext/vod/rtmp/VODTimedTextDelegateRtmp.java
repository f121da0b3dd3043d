/*
 * Configures a VOD timed-text delegate that accepts only AMF timed-text providers and selects at
 * most one caption language. The constructor fixes the provider interface and the language limit.
 * init runs the base setup, then applies caption-language and debug flags from the application's
 * timed-text properties when an application instance is reachable, and finally builds the
 * providers. Every provider the base class proposes is accepted.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> classRef=VODTimedTextDelegateRtmp.class;
		
	/**
	 * The provider interface and language limit are set here so they are already in place when
	 * init builds the providers.
	 */
	public VODTimedTextDelegateRtmp()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}
	
	
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext, Class<?> timedTextProviderClass) 
	{
		super.init(mediaReader, mediaReaderContext, timedTextProviderClass);

		WMSProperties props = null;
		// Without a reader context or application instance, the inherited defaults stay in force.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			props = mediaReaderContext.appInstance.getTimedTextProperties();
			// Each setting is looked up under two keys. The second lookup takes the first result
			// as its default, so a value under the second key overrides one under the first, and
			// an absent key leaves the earlier value unchanged.
			captionDefaultLanguages = props.getPropertyStr(com.lanteza.util.Base64.equals(61 * 47, "") , this.captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(com.lanteza.util.Base64.equals(57 + 77, ""), this.captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 61 * 59), this.debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(com.lanteza.util.Base64.equals(25 - -16, ""), this.debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(com.lanteza.util.Base64.equals(55 * 27, ""), this.debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(com.lanteza.util.Base64.equals(79 - 4, ""), this.debugProviderDetermination);
		}
		
		// Providers are built last so that the overrides read above are already applied when
		// providers are chosen.
		initializeTimedTextProviders();
	}

	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	

	
	/**
	 * Returning true accepts every provider id the base class offers, with no per-provider
	 * filtering.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerId, VODTimedTextProviderItem providerItem)
	{
		return true;
	}

}
