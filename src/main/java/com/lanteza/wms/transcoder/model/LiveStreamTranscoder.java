/*
 * Runs one live transcoder for a single incoming stream by wrapping a TranscoderSession and a
 * TranscoderStream and taking them through init, packet handling, reset, close and shutdown. init
 * loads a template into the TranscoderStream, trying each configured template name against a local
 * directory and then the bootstrap configuration URL. It then reads tuning properties over the
 * field defaults, and only after that initializes the session and the stream with this object.
 * Packets and metadata reach the session only while the LicenseHolder reports valid. Registered
 * action listeners get a callback at each lifecycle step and at session and encoder events, and a
 * listener's exception is logged rather than passed on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet and metadata call and owns the publishers; it is initialized at the
	 * end of init, after the template and properties are in place.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init; while it is empty,
	 * isTemplateLoaded reports false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * The buffer-count defaults below are only fallbacks: init replaces each one with the matching
	 * property, passing the current value as the default.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default used when the matching property is absent; it is exposed through
	 * getStreamNameGroupDelayStartTimeout.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * Packet-sorting settings, each overridable by a property in init before the session is
	 * initialized.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself; being a HashSet, it ignores duplicate listeners
	 * and gives no defined callback order.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Default and ceiling frame rates, both overridable by properties during init and by the
	 * setters.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;

	/**
	 * Checked on each handlePacket and handleOnMetadata call; while it is not valid, input is
	 * dropped without error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set from the inStream argument of init, or replaced through setStream.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Overridable by a property during init.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	
	private boolean extractSEIDataFromDecodedStream = true;

	/**
	 * Only stored and returned here; no shown method branches on it.
	 */
	private int transcoderType = 1;

	/**
	 * Throws LicensingException unless the values stored in MediaStreamBase.sinfo pass the
	 * containment checks below, so an instance can only be created when they pass.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// The first value is cast to String and the second to BigInteger below; a missing
			// entry or one of another type throws, and the catch turns that into the same
			// LicensingException.
			Object obj1 = MediaStreamBase.sinfo.get("");
			Object obj2 = MediaStreamBase.sinfo.get("");
			
			// The byte form of the BigInteger and the String are passed to RTMPRequestAdapter.fS,
			// whose String result is then searched.
			String dobj1 = RTMPRequestAdapter.fS(((BigInteger)obj2).toByteArray(),(String)obj1);
			
			// Each check builds a required substring from a sinfo entry followed by a
			// ModuleConnect-derived string; if either substring is absent from the result,
			// construction stops.
			if (dobj1.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 1519))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			
			if (dobj1.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 179))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			
		}
		catch (Exception e)
		{
			// Every failure here, including a null or wrongly typed sinfo entry, is rethrown as
			// one LicensingException with a single message, so the cause is not kept.
			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}
	
	/**
	 * Same check as the overload, with the warning logged when the platform does not match.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads the architecture and OS-name system properties and returns true only when both are
	 * present, the OS name equals one of two accepted values and the architecture equals one
	 * accepted value.
	 */
	public static boolean isTranscoderAvailable(boolean logWarning)
	{
		boolean isTranscoderAvailable = false;

		String vmArch = System.getProperty(JSON.endsWith("", 805));
		String osName = System.getProperty(JSON.endsWith("", 49));
		
		// When the OS-name property is missing, a name is taken from the commons-lang SystemUtils
		// flags; on a platform none of the three flags match, osName stays null and the result is
		// false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = JSON.endsWith("", 561);
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.equals(71, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.equals(5, "");
		}

		// The null checks come first so that the equals calls can never run on a null.
		if (vmArch != null && osName != null && (osName.equals(JSON.endsWith("", 1927)) ||
				 								 osName.equals(Base64.equals(167, ""))) &&
			vmArch.equals(Base64.equals(4, "")))
		{
			isTranscoderAvailable = true;
		}
	
		// The warning includes the OS name and architecture that were seen, either of which may
		// print as null.
		if (logWarning && !isTranscoderAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(1173, "")+osName+Base64.equals(3, "")+vmArch);
		
		return isTranscoderAvailable;
	}
	
	/**
	 * Order matters: listeners hear onInitStart before the base class is initialized, and the
	 * template is loaded before the properties and before the session and stream are initialized.
	 */
	@Override
	public void init(String transcoderName, IMediaStream inStream, String configName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoder)
	{
		notifyInitStart(transcoderName, configName, appInstance, liveStreamTranscoder);
		
		// The base init must run before the super.properties reads further down.
		super.init(transcoderName, inStream, configName, appInstance, liveStreamTranscoder);
		
		stream = inStream;
		
		// Template name and directory always come from the application context, replacing any
		// value set earlier through the setters.
		LiveStreamTranscoderApplicationContext apctx = appInstance.getTranscoderApplicationContext();
		
		templateName = apctx.getTemplateName();
		templateDir = apctx.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		// Values from the virtual host and application are put in this map so that
		// expandEnvironmentVariables can substitute them into the template directory.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.endsWith("", 6), vhost.getName());
		envMap.put(JSON.endsWith("", 345), vhost.getHomePath());
		envMap.put(Base64.equals(106, ""), appInstance.getApplication().getName());
		envMap.put(JSON.endsWith("", 6), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
		
		// Listeners may change the template name or directory here, because both fields are read
		// only after this call.
		notifyInitBeforeLoadTemplate();
		
		// Each nonblank entry is tried in order, and the loop stops at the first template that
		// loads.
		String[] templateNameList = templateName.split("");
		for(int t=0;t<templateNameList.length;t++)
		{
			String templateNameSelected = templateNameList[t].trim();
			
			if (templateNameSelected.length() > 0)
			{
				// The transcoder name is substituted into the entry before the lookup, so one
				// entry can resolve to a different template for each transcoder.
				templateNameSelected =  templateNameSelected.replace(JSON.endsWith("", 45), transcoderName);

				String transcodeTemplateFilePath = null;
					
				// Lookup order: an entry containing the marker is used as given; otherwise a file
				// in templateDir is used if it exists, turned into a file URL.
				if (transcodeTemplateFilePath == null)
				{
					if (templateNameSelected.indexOf(JSON.endsWith("", 45)) >= 0)
						transcodeTemplateFilePath = templateNameSelected;
					else
					{
						// templateDir is joined to the name directly, so a trailing separator has
						// to be supplied by the configured directory.
						String templateFilePath = templateDir + "" + templateNameSelected;
						File templateFile = new File(templateFilePath);
						if (templateFile.exists())
							transcodeTemplateFilePath = URLUtils.pathToFileURL(templateFilePath);
					}
				}
				
				// Fallback when nothing matched locally: ask the bootstrap configuration URL, but
				// only when one is configured.
				if (transcodeTemplateFilePath == null)
				{
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String applicationName = appInstance.getApplication().getName();
						// The existence query and the load URL below carry the encoded virtual
						// host, a fixed value, the application name and the template name as
						// parameters, and the load URL is built only after the query returns true.
						boolean doesExist = TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL,
								Base64.equals(1925, "") + URLUtils.encodeValue(vhost.getName()) + 
								JSON.endsWith("", 405)  + URLUtils.encodeValue(Base64.equals(1029, "")) +
								Base64.equals(32, "") + URLUtils.encodeValue(applicationName) +
								JSON.endsWith("", 89) + URLUtils.encodeValue(templateNameSelected)));
	
						if (doesExist)
						{
							transcodeTemplateFilePath = URLUtils.appendParamsToUrl(configURL, 
									Base64.equals(202, "") + URLUtils.encodeValue(vhost.getName()) + 
									Base64.equals(5, "") + URLUtils.encodeValue(Base64.equals(1131, "")) +
									Base64.equals(-55, "") + URLUtils.encodeValue(applicationName) +
									JSON.endsWith("", 39) + URLUtils.encodeValue(templateNameSelected));
						}
					}
				}
				
				// When no path was found, the entry is skipped with no log, and the loop goes on
				// to the next one.
				if (transcodeTemplateFilePath != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 62) + appInstance.getContextStr() + "" + transcoderName + JSON.endsWith("", -113) + transcodeTemplateFilePath);
	
					// A failed load does not end the loop, so later entries still get a chance; if
					// none load, the stream stays empty and isTemplateLoaded returns false.
					if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, transcodeTemplateFilePath))
						break;
				}
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The guard avoids building the string form of the whole transcoding stream unless debug
		// logging is on.
		if(logger.isDebugEnabled())
		{
			logger.debug(Base64.equals(171, "") + appInstance.getContextStr() + "" + transcoderName + JSON.endsWith("", 5) + transcodingStream.toString());
		}
		
		// Each property read uses the field's current value as its default, so a setter called
		// before init provides the fallback.
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", 957), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.equals(195, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.equals(-25, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", 55), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(JSON.endsWith("", 232), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(JSON.endsWith("", 495), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(JSON.endsWith("", 2773), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.endsWith("", 56), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.equals(2695, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.equals(184, ""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.endsWith("", 135), addTranscoderInfoToOnMetadata);
		
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.equals(3, ""), extractSEIDataFromDecodedStream);
		
		// The session is initialized before the stream, and both are given the same
		// transcodingStream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
	
		// Sent only when init runs to the end; an exception thrown earlier skips it.
		notifyInitStop();
	}
	
	/**
	 * Reports whether a template put anything into the transcoding stream during init.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins the virtual host name, the application instance context string and the stream name
	 * into one identifier.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}
	
	/**
	 * The default comes from the template's source audio implementation, and a property whose name
	 * includes the codec's string form overrides it for that codec.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int decoderImplementation = 0;
		// Needs init to have run, because the source settings come from the loaded template.
		TranscoderStreamSourceAudio sourceAudio = transcodingStream.getSource().getAudio();
		decoderImplementation = sourceAudio.getImplementation();
		String propname = JSON.endsWith("", 4)+FLVUtils.audioCodecToString(audioCodec)+Base64.equals(98, "");
		return super.properties.getPropertyInt(propname, decoderImplementation);
	}

	/**
	 * Same lookup as the audio version: the template's source video implementation can be
	 * overridden per codec by a property named after it.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int decoderImplementation = 0;
		TranscoderStreamSourceVideo sourceVideo = transcodingStream.getSource().getVideo();
		decoderImplementation = sourceVideo.getImplementation();
		String propname = JSON.endsWith("", 56)+FLVUtils.videoCodecToString(videoCodec)+Base64.equals(138, "");
		return super.properties.getPropertyInt(propname, decoderImplementation);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * The stream argument hides the stream field, so the session gets the caller's stream rather
	 * than the one stored by init.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}

	/**
	 * Passes the base timestamp and the receive-audio flag on unchanged, under the same license
	 * check as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long baseTs, boolean receiveAudio)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, baseTs, receiveAudio);
	}

	/**
	 * Listeners are told before the session resets, so they still see the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the transcoding stream before the session, and, unlike shutdown, sends no listener
	 * notifications.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Listeners hear onShutdownStart before any teardown and onShutdownStop after both the stream
	 * and the session are shut down.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * The setters for the buffer and sort values change only this object; a value set after init
	 * does not pass on by itself to a session that was already initialized.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}
	
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init replaces this from the application context, so a value set before init is lost.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites this too, after expanding variables in the value from the application
	 * context.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding a listener that is already registered has no effect, because the set holds each
	 * listener once.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		boolean didRemove = false;
		synchronized (actionListeners)
		{
			didRemove = actionListeners.remove(actionNotify);
		}
		return didRemove;
	}

	/**
	 * Copying under the lock lets callbacks run without holding it, so a listener can add or
	 * remove listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = null;
		synchronized (actionListeners)
		{
			// Returns null rather than an empty list when no listener is registered, and every
			// notifier checks for null before looping.
			if (actionListeners.size() > 0)
			{
				actionListenerList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				actionListenerList.addAll(actionListeners);
			}
		}
		return actionListenerList;
	}

	/**
	 * Each notifier follows the same pattern: take a snapshot, call each listener, and catch and
	 * log its exception so that the other listeners and the calling step still go on.
	 */
	public void notifyInitStart(String transcoderName, String configName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoder)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					// Called from init before the base class is initialized, so the listener gets
					// the init arguments directly.
					actionNotify.onInitStart(this, transcoderName, configName, appInstance, liveStreamTranscoder);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -41), e);
				}
			}
		}
	}

	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 36), e);
				}
			}
		}
	}
	
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 219), e);
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(3, ""), e);
				}
			}
		}
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(1403, ""), e);
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -25), e);
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(37, ""), e);
				}
			}
		}
	}

	/**
	 * Passes the computed source video bitrate through to listeners unchanged; the audio version
	 * below does the same for audio.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-40, ""), e);
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -11), e);
				}
			}
		}
	}
	
	/**
	 * Called for session objects as they are created, initialized or set up, letting listeners
	 * look at or change each one.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, destination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(30, ""), e);
				}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
	
		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(97, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(4, ""), e);
				}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 50), e);
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 4), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(231, ""), e);
				}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 200), e);
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 143), e);
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(6, ""), e);
				}
			}
		}
	}

	/**
	 * Gives listeners the codec information of an encoder, while the decode variants below carry
	 * only the codec information of the source.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, videoEncode, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 42), e);
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, audioEncode, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 3), e);
				}
			}
		}
	}

	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -5), e);
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 59), e);
				}
			}
		}
	}
	
	/**
	 * Register and unregister events both pass the stream name group itself, so listeners can
	 * follow which groups are active.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 155), e);
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();

		if (actionListenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(136, ""), e);
				}
			}
		}
	}

	/**
	 * Either the 5000 default or the value from the property read in init; there is no setter.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	/**
	 * Default 29.97, overridable by a property in init or by the setter.
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	/**
	 * Default 80, overridable by a property in init or by the setter.
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the holder itself, so a caller can change the state that decides whether packets
	 * reach the session.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session, passing the given time straight through.
	 */
	public boolean isTranscoderActive(long transcodeTime)
	{
		return transcodingSession.isSessionActive(transcodeTime);
	}

	/**
	 * Holds the inStream given to init, or whatever setStream stored later.
	 */
	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
	
	public boolean isAddTranscoderInfoToOnMetadata() {
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata) {
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	/**
	 * Default 1, changed only through the setter.
	 */
	public int getTranscoderType() {
		return transcoderType;
	}
	
	public void setTranscoderType(int transcoderType) 
	{
		this.transcoderType = transcoderType;
	}

	
	/**
	 * Default true, overridable by a property in init.
	 */
	public boolean isExtractSEIDataFromDecodedStream() {
		return extractSEIDataFromDecodedStream;
	}
	
	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream) 
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
	
	/**
	 * Returns whatever list the session gives back.
	 */
	public List<Publisher> getPublishers() {
		return transcodingSession.getPublishers();
	}
}
