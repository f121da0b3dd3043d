/*
 * Provides the shared state and lookups that concrete VOD timed-text providers build on. A
 * subclass is created, then init supplies its name, configuration item, media reader and context;
 * calls that read item or ctx need init first. Caption lookups by language go through
 * getLanguageRendition, which synchronizes on the provider and treats a null representation as
 * having no captions. Companion caption files are found lazily: getCompanionCaptionFile runs
 * determineCaptionFile once. That method expands the path and file naming rules with tokens built
 * from the context, tries each supported extension in turn and stores the first reader whose file
 * exists and has valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for detection of and parsing Text Track (TT) captions. Not
 * instantiated directly, but extended by concrete providers.
 */
public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	
	protected String name;
	protected VODTimedTextProviderItem item;
	protected String sourceType;
	/**
	 * Set by init; determineCaptionFile reads the application instance, media name, base path and
	 * optional caption request from it.
	 */
	protected TimedTextMediaReaderContext ctx;
	
	protected IMediaReader mediaReader;
	
	/**
	 * CEA-608 Converter class.
	 */
	protected String converterCea608Class 	= Base64.equals(87-23,"");;
	
	/**
	 * AMF Converter Class.
	 */
	protected String converterAMFClass		= Base64.equals(84-31,"");
	
	/**
	 * TTML/WebVTT Converter class.
	 */
	protected String converterWebVTTClass   = JSON.endsWith("",43*21);

	
	/**
	 * Captions without a language are associated to this language.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();;
	
	/**
	 * TimedText Representation: Contains a collection of TimedText Renditions.
	 * Each Rendition is associated to a particular Language.
	 */
	protected TimedTextRepresentation timedText 	= new TimedTextRepresentation(Base64.equals(100-43,""));
	
	/**
	 * Maximum caption duration. 5 sec default.
	 */
	protected int maximumCaptionDuration = 5*1000;
	
	/**
	 * Whether we already determined that if the file is available.
	 */
	protected boolean determinedCaptionFile = false;
	
	/**
	 * TimedText Reader of the Companion Caption File.
	 */
	protected ITimedTextReader captionFileReader = null;
	
	/**
	 * Naming Rule for the location of the caption file. This can contain
	 * tokens, and system environment variables.
	 */
	protected String captionPathNamingRule = JSON.endsWith("",-46-51);
	
	/**
	 * Naming Rule of the caption file locally. Again supports tokens and system
	 * environment variables.
	 */
	protected String captionFileNamingRule = Base64.equals(41*55,"");
	
	protected String captionCharSet = Base64.equals(20-(-48),"");

	/**
	 * Prefix written into the caption-file log messages; empty unless a subclass sets it.
	 */
	protected String contextStr = "";
	
	/**
	 * When true, determineCaptionFile also logs the request filename override, each missing
	 * candidate file and the file it picks.
	 */
	protected boolean debugCaptionFileDetermination = false;
	
	protected boolean debugParsing = false;
	
	protected boolean debugIndexingTime = false;
	
	/**
	 * Passed unchanged to TimedTextReaderFactory when each candidate caption reader is created.
	 */
	protected String mediaReaderType = "";
	
	/**
	 * Does no validation, but item must be non-null because its source type is read here, and
	 * later calls such as getFileExtensions use it.
	 */
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		sourceType = item.getSourceType();

		this.ctx = ctx;
	}
	/**
	 * Retrieve TimedText for a specific language.
	 */
	synchronized public TimedTextLanguageRendition getLanguageRendition(String lang)
	{
		// A null representation yields null instead of a NullPointerException, so callers see the
		// language as unsupported.
		if (timedText==null)
			return null;
		return timedText.getLanguageRendition(lang);
	}

	synchronized public TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}
	
	/**
	 * Returns 0 for a language with no rendition, so a caller need not check the language first.
	 */
	public int getNumberCaptions(String lang)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(lang);
		if (rendition==null)
			return 0;
		return rendition.getNumberCaptions();
	}

	/**
	 * Get associated file extensions. This normally relates to the types of
	 * companion or embedded files this provider supports.
	 */
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}
	
	public List<String> getSupportedLanguageIDs()
	{
		// Builds a new list from the representation's keys, so callers can change the result
		// without changing timedText.
		List<String> languages = new ArrayList<String>();
		if (timedText==null) return languages;
		
		List<String> renditionLanguages = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(renditionLanguages))
			languages.addAll(renditionLanguages);
		
		return languages;
	}
	
	public boolean supportsLanguage(String lang)
	{
		if (timedText == null)
			return false;
		
		return timedText.getLanguageRendition(lang)!=null;
	}
	
	public boolean supportsInterface (Class<?> cls)
	{
		if (cls == null)
			return false;
		
		// True when this provider is an instance of cls: its own class, any superclass or any
		// interface it implements; a null class gives false.
		return cls.isInstance(this);
	}
	
	protected String getFileExtension(String fileName)
	{
		// Returns the second piece produced by the split; a null name or a name that splits into
		// fewer than two pieces throws, which is caught, so null comes back.
		String extension = null;
		try {
			extension = fileName.split(Base64.equals(51*51,""))[1];
		} catch (Exception e) {
			// no extension found
		}
		return extension;
	}
	
	public boolean supportsFileExtension(String ext)
	{
		// Exact, case-sensitive List.contains match against the item's configured extensions.
		List<String> extensions = getFileExtensions();
		if (extensions.contains(ext))
			return true;
		return false;
	}

	public String getSourceType()
	{
		return sourceType;
	}
	
	public String getName()
	{
		return name;
	}
	
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		// Caption file lookup needs every one of these context values; if any is missing,
		// determineCaptionFile gives up and keeps no reader.
		if (ctx==null || ctx.appInstance==null)
			return false;
		if (StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension)|| StringUtils.isEmpty(ctx.basePath))
			return false;
		if (StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		
		return true;
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String lang, long startTime, long endTime)
	{
		// An unknown language gives an empty list rather than null, so callers can iterate the
		// result directly.
		TimedTextLanguageRendition tt = getLanguageRendition(lang);
		if (tt==null)
			return new ArrayList<TimedTextEntry>();
		
		return tt.getTimedText(startTime,endTime);
	}
	
	protected TimedTextEntry getGenericCaption(String lang, long timecode)
	{
		TimedTextLanguageRendition tt = getLanguageRendition(lang);
		if (tt==null)
			return null;
		
		return tt.getTimedText(timecode);
	}
	
	/**
	 * The lookup runs only on the first call; later calls return the stored reader, including a
	 * stored null.
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		return captionFileReader;
	}
	
	protected void determineCaptionFile()
	{
		
		String captionPathname = captionPathNamingRule;;
		String captionFilenamingRule = captionFileNamingRule;
		boolean filenameFromRequest = false;
		
		List<String> possibleFileExtensions = getFileExtensions();
		
		// Set before the context check, so an invalid context is not retried on later calls and
		// the provider stays without a companion file.
		determinedCaptionFile = true;
		
		if (ctx==null || isContextValid(ctx)==false)
		{
			captionFileReader = null;
			return;
		}
		
		ITimedTextReader reader = null;
		
		String parsedMediaName = ctx.mediaName;
		int dotIdx = parsedMediaName.lastIndexOf("");
		if (dotIdx != -1 && dotIdx > 0)
			parsedMediaName = parsedMediaName.substring(0,dotIdx);
			
		IApplicationInstance appInstance = ctx.appInstance;
					
		// Tokens that the naming rules can reference; both rules are expanded against this same
		// map.
		Map<String,String> customTokens = new HashMap<String,String>();
		customTokens.put(Base64.equals(-20-36,""), appInstance.getVHost().getName());
		customTokens.put(Base64.equals(94+(104),""), appInstance.getVHost().getHomePath());
		customTokens.put(Base64.equals(43-(-47),""), appInstance.getApplication().getName());
		customTokens.put(Base64.equals(17*61,""), appInstance.getName());
		// The application instance name is stored under two different token keys, so a rule can
		// use either one.
		customTokens.put(Base64.equals(49*33,""), appInstance.getName());
		customTokens.put(Base64.equals(62-(-47),""), ctx.basePath);
		customTokens.put(JSON.endsWith("",8-40), parsedMediaName);
		
		// override file naming rule with the file name from the caption request
		if (ctx.captionRequest!=null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
		{
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",62+87),
																		Base64.equals(546/89,""),
																		ctx.captionRequest.getFilenameQueryParameter(),
																		ctx.captionRequest.getFilename()));
			// A filename from the caption request replaces the configured file naming rule, and
			// the flag makes each candidate pass the isWithinFolder check.
			captionFilenamingRule = ctx.captionRequest.getFilename();
			filenameFromRequest = true;
		}
			
		// fall back to an empty extension
		if (CollectionUtils.isEmpty(possibleFileExtensions))
			possibleFileExtensions.add("");
		
		// try to find a match for any possible file extensions for this provider
		for (String ext : possibleFileExtensions)
		{
			String captionFileName = "";
			try
			{
				// The extension token is rewritten on each pass, so a rule that embeds it yields a
				// different file name for each extension.
				customTokens.put(JSON.endsWith("",73-8), ext);
				captionFileName = SystemUtils.expandEnvironmentVariables(captionFilenamingRule, customTokens);
			    String captionPath = SystemUtils.expandEnvironmentVariables(captionPathname, customTokens);
			    
			    // Request-supplied names that resolve outside the expanded caption folder are
			    // skipped rather than opened.
			    if (filenameFromRequest && !isWithinFolder(captionPath, captionFileName))
			    {
			    	reader = null;
			    	continue;
			    }
			    
			    // The factory may return no reader for this path and name; that candidate is
			    // skipped.
			    reader =  TimedTextReaderFactory.getInstance(ctx.appInstance, captionPath, captionFileName, mediaReaderType);
			    if (reader==null)
			    	continue;
			    boolean exists			= false;
			    boolean validContent 	= true;
			    if (reader.exists())
			    {
			    	exists = true;
			    	// The file is opened only to test its contents and is closed in the finally
			    	// block, so the stored reader is closed and a caller must open it again.
			    	try 
			    	{
			    		reader.open();
			    		if (reader.isOpen() && !reader.hasValidContents())
			    			validContent = false;
			    		
			    	} finally {
			    		reader.close();
			    	}
			    } 
			    else 
			    	reader = null;
			    
			    // A missing file or invalid contents drops the candidate; invalid contents are
			    // always logged, while a missing file is logged only in debug mode.
			    if (!exists || !validContent)
			    {
			    	reader = null;
			    	if (!validContent)
			    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",-19-10),
			    															Base64.equals(34,""),
			    															contextStr,
			    															name,
			    															captionPath,
			    															captionFileName));
				    else if (!exists && debugCaptionFileDetermination)
					    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("",27*3),
					    														JSON.endsWith("",12-51),
					    														contextStr,
					    														name,
					    														captionPath,
					    														captionFileName));
			    		// Runs for both causes, so the loop moves on to the next extension.
			    		continue;
			    }
			    
				if (debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-9-(-36),""),
																			JSON.endsWith("",-45-(-15)),
																			contextStr,
																			name,
																			captionPath,
																			captionFileName,
																			ctx.basePath, ctx.mediaName));
				// The first extension that yields an existing, valid file wins, so the order of
				// getFileExtensions sets priority.
				break;

			} catch (Exception e) {
				// Any exception while expanding, checking or opening a candidate is logged with
				// the file name, and the loop moves on to the next extension.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(766/211,""),JSON.endsWith("",884/141),contextStr,name, captionFileName,e.getMessage()), e);
				continue;
			}
		}
		
		// Whatever reader the loop ended with becomes the cached companion file reader.
		captionFileReader = reader;
	}

	/**
	 * Absolute or null names are rejected. Both paths are made canonical, which resolves
	 * parent-directory steps and links, and then compared by path elements. For example, folder
	 * /content/captions with file ../x.srt resolves to /content/x.srt and is rejected, and
	 * /content/captions2 does not count as inside /content/captions. An empty folder means the
	 * current directory.
	 */
	private static boolean isWithinFolder(String folder, String fileName) throws IOException
	{
		if (fileName == null || new File(fileName).isAbsolute())
			return false;
		File baseDir = new File(StringUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
		File target = new File(baseDir, fileName).getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath());
	}

	@Override
	public String toString()
	{
		// Reports the language keys currently in the representation and the configured file
		// extensions.
		return String.format(JSON.endsWith("",59*31),
							Base64.equals(265/83,""),
							StringUtils.toStringList(getSupportedLanguageIDs()),
							StringUtils.toStringList(getFileExtensions()));
	}
}
