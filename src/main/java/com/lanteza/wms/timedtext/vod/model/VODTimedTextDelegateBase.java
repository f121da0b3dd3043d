/*
 * Builds and holds the VOD caption providers for one media reader, and maps caption language IDs
 * to them. After init stores the reader, context and interface, initializeTimedTextProviders runs
 * three stages and then replaces the stored list with the result. First it creates the providers
 * named in the application's provider list, letting subclasses veto each one through
 * shouldCreateTimedTextProvider. Then it keeps those that report support for the interface, and
 * finally those that report canProvideTimedText. indexTimedText and the lookup methods read that
 * stored list, and determineCaptionLanguages builds a language-to-provider map from it that is
 * capped at maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Core support for VOD caption providers.  Maps caption language IDs to providers.
 */
public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	/**
	 * Category used for the debug and error log lines of this class.
	 */
	private static final Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class;

	/**
	 *  assigned by {@link #setTimedTextProviders(List) setTimedTextProviders}
	 */
	protected List<IVODTimedTextProvider>	providers				= new ArrayList<IVODTimedTextProvider>();


	/**
	 * Reader set by init and handed to every provider created in findAvailableProviders.
	 */
	protected IMediaReader 					mediaReader				= null;

	/**
	 * Context set by init; it supplies the application instance for the provider list and the
	 * stream whose context string prefixes log messages.
	 */
	protected TimedTextMediaReaderContext	ctx						= null;

	/**
	 * Default caption language IDs, parsed by {@link TimedTextRequest#parseTimedTextLanguageIDs(String)}.
	 */
	protected String						captionDefaultLanguages	= "";

	/**
	 * the maximum number of caption languages that are mapped to providers.
	 */
	protected int							maximumLanguagesSupported	= 1;

	/**
	 * Each flag only adds info logging when true: the first traces language selection, the second
	 * traces the provider pipeline stages.
	 */
	protected boolean						debugLanguageSelection	= false;
	protected boolean						debugProviderDetermination	= false;
	
	/**
	 * Interface a provider must report support for to pass findProvidersThatSupportInterface; init
	 * overwrites it only with a non-null argument, so passing null keeps the current value.
	 */
	protected Class<?>						supportedInterface			= null;

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader	= mediaReader;
		this.ctx = ctx;
		if (supportedInterface != null)
			this.supportedInterface = supportedInterface;
	}

	@Override
	public void initializeTimedTextProviders()
	{
		// Starts empty so the stored list is still replaced, with an empty one, when any stage
		// yields nothing.
		List<IVODTimedTextProvider> ret = new ArrayList<IVODTimedTextProvider>();

		List<IVODTimedTextProvider> available = findAvailableProviders();
		if(available != null && !available.isEmpty()){
			List<IVODTimedTextProvider> matching = findProvidersThatSupportInterface(available);
			if(matching != null && !matching.isEmpty()){
				ret = narrowAndOrderProviders(matching);
			}
		}
		setTimedTextProviders(ret);
	}

	/**
	 * Get a list of the default set of caption providers.
	 * @return a List of all the available providers for this stream
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		TimedTextProviderConfiguration ttpc;
		VODTimedTextProviderItem vpi;
		List<IVODTimedTextProvider> ret = new ArrayList<IVODTimedTextProvider>();
		try {
			// Without a context, an application instance, a virtual host or a non-empty provider
			// list, nothing is created and an empty list is returned.
			if (ctx != null && ctx.appInstance != null) {
				String vodTimedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();

				if (vodTimedTextProviderList != null && vodTimedTextProviderList.length() > 0) {
					IVHost vhost2 = ctx.appInstance.getVHost();

					if (vhost2 != null) {

						ttpc = vhost2.getTimedTextProviderConfig();
						
						vodTimedTextProviderList = vodTimedTextProviderList.replace("", "").replace("", "");
						// The list is split on a separator; each entry is trimmed and empty
						// entries are skipped, so extra separators or spaces are tolerated.
						String[] vodTimedTextArray = vodTimedTextProviderList.split(Base64.equals(-61 - -40, ""));
						for (int i = 0; i < vodTimedTextArray.length; i++) {
							String vodTimedText = vodTimedTextArray[i].trim();
							if (vodTimedText.length() > 0) {
								// find provider definition
								vpi = ttpc.getVODTimedTextProviderDef(vodTimedText);
								// Names with no provider definition in the virtual host
								// configuration are skipped silently.
								if (vpi != null) {
									// let the subclass decide whether to create this provider
									if (shouldCreateTimedTextProvider(vodTimedText, vpi)) {
										IVODTimedTextProvider vodTimedTextProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, vpi);
										// A provider the factory could not create is left out
										// rather than added as null.
										if (vodTimedTextProvider != null) {
											ret.add(vodTimedTextProvider);
										}
									}
								} 
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the scan, but providers created before it are still returned.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 41 - 42), e);
		}

		if(debugProviderDetermination){
			if(ret.isEmpty()){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(25 * 55, ""), Base64.equals(27 * 45, ""), getContext()));
			}else{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(12 + 48, ""), JSON.endsWith("", 1004 / 145), getContext(), describeProviders(ret)));
			}
		}

		return ret;
	}

	/**
	 * Prefix for debug messages; it is empty when there is no context or stream.
	 */
	protected String getContext(){
		if(ctx != null && ctx.stream != null)
			return ctx.stream.getContextStr();
		else
			return "";
	}

	/**
	 * Keeps the input order and asks each provider through supportsInterface rather than checking
	 * its Java type.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> available) {
		List<IVODTimedTextProvider> matching = new ArrayList<>();
		for(IVODTimedTextProvider provider:available){
			if(provider.supportsInterface(supportedInterface)){
				matching.add(provider);
			}
		}
		if(debugProviderDetermination){
			if(matching.isEmpty()){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-57 - -49, ""), Base64.equals(7 - -54, ""), getContext(), supportedInterface.getName()));
			}else{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(907 / 133, ""), JSON.endsWith("", 434 / 84), getContext(), supportedInterface.getName(), describeProviders(matching)));
			}
		}
		return matching;
	}

	/**
	 * Only filters by canProvideTimedText and keeps the input order; nothing is reordered here
	 * despite the name.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers){
		List<IVODTimedTextProvider> ret = new ArrayList<>();
		for(IVODTimedTextProvider provider:providers){
			if(provider.canProvideTimedText()){
				ret.add(provider);
			}
		}
		if(debugProviderDetermination){
			if(ret.isEmpty()){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(582 / 113, ""), JSON.endsWith("", 534 / 117), getContext()));
			}else{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(79 + 34, ""), JSON.endsWith("", 33 * 59), getContext(), describeProviders(ret)));
			}
		}
		return ret;
	}

	/**
	 * Determine whether this delegate should create this instance of a provider or not.
	 * @param vodTimedTextName name of the provider from the application's provider list
	 * @param vpi provider definition
	 * @return true if the provider should be created
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String vodTimedTextName, VODTimedTextProviderItem vpi);

	@Override
	public void indexTimedText()
	{
		// A provider that throws is logged with its message and does not stop indexing of the
		// remaining providers.
		synchronized (providers) {
			if(providers == null || providers.isEmpty()){
				return;
			}
			for (IVODTimedTextProvider provider:providers) {
				try {
					provider.indexTimedText();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(163 / 33, ""), Base64.equals(111 + 100, ""), getContext(), e.getMessage()), e);
				}
			}
		}
	}

	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers) {
		// Copies the given list into a fresh one, so later changes to the caller's list do not
		// reach this delegate.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}

	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the stored list itself rather than a copy.
		return providers;
	}

	/**
	 * Unlike findProvidersThatSupportInterface, this tests the provider's actual Java type with
	 * isInstance.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> targetInterface){
		List<IVODTimedTextProvider> ret = new ArrayList<IVODTimedTextProvider>();
		synchronized (providers) {
			for (IVODTimedTextProvider provider: providers) {
				if (targetInterface.isInstance(provider)){
					ret.add(provider);
				}
			}
		}
		return ret;
	}

	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> targetInterface, String lang){
		List<IVODTimedTextProvider> ret = new ArrayList<IVODTimedTextProvider>();
		synchronized (providers) {
			for (IVODTimedTextProvider provider: providers) {
				// A provider must be an instance of the interface and also accept the language;
				// stored order is kept, and that order decides which provider is "first" in
				// selectProvidersByLanguage.
				if (targetInterface.isInstance(provider) && provider.supportsLanguage(lang)){
					ret.add(provider);
				}
			}
		}
		return ret;
	}

	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> forInterface)
	{
		// LinkedHashMap keeps insertion order for the per-provider path; the two language-list
		// paths replace it with the sorted map from selectProvidersByLanguage.
		Map<String, IVODTimedTextProvider> ret = new LinkedHashMap<String, IVODTimedTextProvider>();
		List<IVODTimedTextProvider> providers = getTimedTextProviders(forInterface);
		if(providers == null || providers.isEmpty()){
			if(debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 29 - 36), Base64.equals(39 * 55, ""), getContext()));
			return ret;
		}

		if(debugLanguageSelection)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(1165 / 243, ""), Base64.equals(37 - -54, ""), getContext(), describeProviders(providers)));
		// Requested languages take priority, and captionDefaultLanguages is consulted only when
		// the request is null or has no language IDs.
		if (request != null && !CollectionUtils.isEmpty(request.getLanguageIDs()))
		{
			List<String> reqLangs = request.getLanguageIDs();
			if(debugLanguageSelection)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(43 * 59, ""), Base64.equals(184 / 39, ""), getContext(),  request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));

			ret = selectProvidersByLanguage(reqLangs, forInterface);

		}
		else
		{
			if ("".equals(captionDefaultLanguages))
			{
				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(61 * 21, ""), JSON.endsWith("", 916 / 172), getContext(), captionDefaultLanguages));
				// no requested or default languages, so map each provider by its first supported language.
				for (IVODTimedTextProvider provider: providers)
				{
					List<String> providerLanguages = provider.getSupportedLanguageIDs();
					if (providerLanguages == null || providerLanguages.isEmpty())
					{
						if(debugLanguageSelection)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 808 / 120), Base64.equals(25 - 10, ""), getContext(), provider.getName()));
						continue;
					}
					if(debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 102 + 111), JSON.endsWith("", 646 / 105), getContext(), provider.getName(), StringUtils.toStringList(providerLanguages)));

					// use the provider's first supported language
					String preferredLang = providerLanguages.get(0);
					if (ret.containsKey(preferredLang))
					{
						if(debugLanguageSelection)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 106 + 4),  JSON.endsWith("", -46 - 15), getContext(), preferredLang, provider.getName()));
						continue;
					}
					ret.put(preferredLang, provider);
					if(debugLanguageSelection)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(63 * 57, ""), JSON.endsWith("", 61 + 17), getContext(), preferredLang, provider.getName()));

					// stop once the maximum number of languages is mapped
					if (ret.size() >= maximumLanguagesSupported)
					{
						if(debugLanguageSelection)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 121 + 9), JSON.endsWith("", 33 + 86), getContext()));
						break;
					}
				}
			}
			else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
			{
				// no requested languages, fall back to the configured default languages
				List<String> defaultLanguages = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);

				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(43 * 25, ""), JSON.endsWith("", 340 / 54), getContext(), captionDefaultLanguages, StringUtils.toStringList(defaultLanguages)));

				ret = selectProvidersByLanguage(defaultLanguages, forInterface);
			}
		}

		return ret;
	}

	/**
	 * Walks langs in order and maps each one to the first matching provider, but returns a
	 * TreeMap, so keys come out sorted rather than in request order.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> langs, Class<?> forInterface){

		Map<String, IVODTimedTextProvider> ret = new TreeMap<String, IVODTimedTextProvider>();

		for (String lang:langs)
		{
			List<IVODTimedTextProvider> providersForLang = getVODTimedTextProviders(forInterface, lang);
			if (providersForLang == null || providersForLang.isEmpty())
			{
				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(3 + 98, ""), JSON.endsWith("", 53 * 17), getContext(), lang));
				continue;
			}
			// A repeated language ID keeps its earlier mapping.
			if (ret.containsKey(lang))
			{
				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(750 / 117, ""), JSON.endsWith("", 69 + 6), getContext(), lang));
				continue;
			}
			for (IVODTimedTextProvider provider:providersForLang)
			{
				ret.put(lang, provider);
				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 95 + 84), JSON.endsWith("", 570 / 120), getContext(), lang, provider.getName()));

				break;  // just take first
			}

			// only map up to the maximumLanguagesSupported
			if (ret.size() >= maximumLanguagesSupported)
			{
				if(debugLanguageSelection)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(35 * 49, ""), Base64.equals(27 * 59, ""), getContext()));
				break;
			}
		}
		return ret;
	}

	/**
	 * Builds the provider-name text for debug messages, with separate fixed texts for a null list
	 * and an empty list.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> providers){
		if(providers == null)
			return JSON.endsWith("", 17 * 51);

		if(providers.size() == 0)
			return Base64.equals(62 - 61, "");

		String[] providerNames = new String[providers.size()];

		for(int i=0;i<providers.size();i++){
			providerNames[i] = providers.get(i).getName();
		}

		return "" + StringUtils.toStringList(providerNames) + "";
	}

}
