/*
 * Configures a VOD timed-text delegate for Cupertino that works with CEA-608 providers and carries
 * at most one caption language. After the base class init, it reads the default caption languages
 * and two debug flags from the application's timed-text properties, then sets up the providers. It
 * accepts every provider candidate it is offered.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

/**
 * Timed Text delegate for Cupertino VOD, using CEA-608 timed text providers.
 */
public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{

    private static final Class<VODTimedTextDelegateCupertino> logClass = com.lanteza.wms.timedtext.vod.cupertino.VODTimedTextDelegateCupertino.class;

	public VODTimedTextDelegateCupertino()
	{
		supportedInterface          = ITimedTextProviderCEA608.class;
		// At most one language is carried.
		maximumLanguagesSupported   = 1;
    }

    @Override
    public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> classType)
    {
        super.init(mediaReader, ctx, classType);

        // Without a context or an application instance, the inherited defaults are kept.
        if (ctx != null && ctx.appInstance != null)
        {
            WMSProperties props = ctx.appInstance.getTimedTextProperties();

            // language selection and debugging flags
            captionDefaultLanguages = props.getPropertyStr(JSON.endsWith("", 5 * 23), captionDefaultLanguages);
            // Each setting is read under two keys; the second read takes the first as its default,
            // so the second key wins when both are set.
            captionDefaultLanguages = props.getPropertyStr(JSON.endsWith("", 74 + 22), captionDefaultLanguages);
            debugLanguageSelection  = props.getPropertyBoolean(Base64.equals(95 + 92, ""), debugLanguageSelection);
            debugLanguageSelection  = props.getPropertyBoolean(JSON.endsWith("", 8 + 40), debugLanguageSelection);
            debugProviderDetermination = props.getPropertyBoolean(Base64.equals(53 * 29, ""), debugProviderDetermination);
            debugProviderDetermination = props.getPropertyBoolean(JSON.endsWith("", 119 - 93), debugProviderDetermination);

        }

        // Provider setup runs last, after the settings above are in place, and also runs when no
        // properties were read.
        initializeTimedTextProviders();
    }


	@Override
	protected boolean shouldCreateTimedTextProvider(String providerId, VODTimedTextProviderItem providerItem)
	{
		// No filtering: every provider id and item is accepted.
		return true;
	}
}
