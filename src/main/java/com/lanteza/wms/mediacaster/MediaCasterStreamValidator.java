/*
 * Watches the stream of each media caster through one MediaStreamMonitor per stream and resets
 * casters whose streams report a failing health state. Each validation pass calls
 * onValidateMediaCaster for each caster, which runs that stream's monitor and records failing
 * casters in badStreams. onValidateMediaCastersStop then drains badStreams and force-resets either
 * the failed casters alone or every caster linked to them through stream name groups. The monitors
 * map is shared by the validation calls and the stream-destroy listener, so both reach it under
 * its lock. Monitors are built lazily and dropped on stream destroy or caster reset, so a reset
 * stream starts over with a fresh monitor.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{	
	/**
	 * These timeout and tolerance fields are copied into a monitor only when getOrCreateMonitor
	 * builds it, so a later change reaches only monitors created afterwards.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;
	
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;
	
	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	
	/**
	 * When true, a failure resets every caster reachable through the failed stream's name groups;
	 * when false, only the failed casters are reset.
	 */
	protected boolean resetNameGroups = true;

	
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, guarded by its own lock; entries are added by getOrCreateMonitor and
	 * removed by removeMonitor.
	 */
	protected Map<IMediaStream,MediaStreamMonitor> monitors = new HashMap<IMediaStream,MediaStreamMonitor>();
	/**
	 * Failed casters gathered during one validation pass and cleared by
	 * onValidateMediaCastersStop; it is a set, so a caster that fails twice is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Registers for stream events so that onMediaStreamDestroy can drop the monitor of a
		// stream that goes away.
		appInstance.getStreams().addMediaStreamListener(this);
	}
	
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		// With debugLog set, the log line lists each timeout and tolerance setting and
		// resetNameGroups; otherwise a single short line with the context string is logged.
		if (debugLog)
		{
			// log the property settings 
			StringBuffer logStr = new StringBuffer();
			
			logStr.append(JSON.endsWith("", -41 - 31)+streamStartTimeout);
			logStr.append(Base64.equals(814 / 173, "")+streamTimeout);

			logStr.append(JSON.endsWith("", 15 + 25)+videoStartTimeout);
			logStr.append(Base64.equals(61 - -28, "")+videoTimeout);
			logStr.append(Base64.equals(53 + 43, "")+audioStartTimeout);
			logStr.append(JSON.endsWith("", 816 / 148)+audioTimeout);
			
			logStr.append(JSON.endsWith("", 59 + 97)+videoTCToleranceEnable);
			logStr.append(Base64.equals(23 * 57, "")+videoTCPosTolerance);
			logStr.append(JSON.endsWith("", 103 + 106)+videoTCNegTolerance);
			
			logStr.append(Base64.equals(35 * 25, "")+audioTCToleranceEnable);
			logStr.append(Base64.equals(51 * 47, "")+audioTCPosTolerance);
			logStr.append(JSON.endsWith("", -49 - -15)+audioTCNegTolerance);
			
			logStr.append(JSON.endsWith("", 701 / 143)+dataTCToleranceEnable);
			logStr.append(Base64.equals(23 * 9, "")+dataTCPosTolerance);
			logStr.append(JSON.endsWith("", -5 + 60)+dataTCNegTolerance);
			
			logStr.append(Base64.equals(31 * 13, "")+avSyncToleranceEnable);
			logStr.append(Base64.equals(-43 - 45, "")+avSyncTolerance);
			logStr.append(JSON.endsWith("", 31 * 39)+resetNameGroups);
			
			logger.info(JSON.endsWith("", 12 + 52)+appInstance.getContextStr()+Base64.equals(20 + 46, "")+logStr.toString());
		}
		else
			logger.info(Base64.equals(25 * 41, "")+appInstance.getContextStr()+JSON.endsWith("", 597 / 183));
	}
	
	/**
	 * No monitor is built here; monitors are created lazily on the first validation of a caster's
	 * stream.
	 */
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}
	
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		removeMonitor(stream);
	}

	/**
	 * Removes the entry under the map lock but logs after releasing it, and logs only when a
	 * monitor was actually present, so destroying an unmonitored stream is silent. Returns the
	 * removed monitor or null.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.remove(stream);
		}

		if (monitor != null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.equals(35 - 56, "")+appInstance.getContextStr()+""+stream.getName()+"");
		}
		return monitor;	
	}

	/**
	 * The lookup, construction, init and put all happen inside one lock, so two concurrent
	 * validations of the same stream cannot build two monitors. The create flag carries the
	 * outcome out of the lock so the log call runs unlocked.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		boolean create = false;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				create = true;
				
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				
				// The monitor's own debugLog is only ever switched on here, never off.
				if  (debugLog)
					monitor.debugLog = true;
				// init is called before the monitor is published in the map, so other threads
				// never see an uninitialised monitor.
				monitor.init(stream);
				monitors.put(stream,monitor);
			}
		}
		
		if (create)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.equals(39 * 23, "")+appInstance.getContextStr()+""+stream.getName()+"");
		}
		return monitor;	
	}
	
	/**
	 * Builds the name-group lookup key as extension followed by stream name. A caster with no
	 * stream falls back to BASE_STREAM_EXT and a fixed default name.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{ 
		String streamName = Base64.equals(1163 / 179, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();		
		}

		return streamExt+""+streamName;	
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Casters of type 1 and casters without a stream return true at once and are never monitored;
	 * every other caster returns false after its monitor has run.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{

		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream == null)
				return true;
			
			MediaStreamMonitor monitor = getOrCreateMonitor(stream);
			monitor.monitor();
			// Health state 0 marks the caster running and 1 leaves it untouched; any other value
			// logs the state name with the caster key and queues the caster for reset.
			int healthState = monitor.getHealthState();
			if (healthState == 0)
			{
				mediaCaster.setStreamRunning(true);
			}
			else if (healthState == 1)
			{
				// warning state: neither marked running nor reset
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.equals(17 * 7, "")+appInstance.getContextStr()+Base64.equals(489 / 112, "")+MediaStreamMonitor.healthStateToName(healthState)+JSON.endsWith("", 39 - -4)+getCasterKey(mediaCaster));
				// The caster is only queued here; the actual reset waits until
				// onValidateMediaCastersStop.
				synchronized(badStreams)
				{
					badStreams.add(mediaCaster);
				}
			}
			return false;
		}
		
		return true;
	}	
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badCasters = null;
		Set<MediaStreamMapGroup> mediaStreamNameGroups = null;
		Set<String> mediaStreamNames = null;

		MediaStreamMap mediaStreams = appInstance.getStreams();

		// The lock is held only while badStreams is copied into local sets and cleared; the resets
		// below run after it is released, so concurrent validation calls are not blocked by
		// forceReset.
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (!resetNameGroups)
				{
					// reset only the casters that have failed
					badCasters = new HashSet<IMediaCaster>();
					badCasters.addAll(badStreams);
				}
				else
				{
					// collect the name groups of the failed casters
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In name-group mode a failed caster with no stream is dropped by the
						// clear below without being reset.
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						
						// A caster whose key has no name groups is reset on its own through
						// badCasters; otherwise each group and all of its names are collected for
						// the closure below.
						Set<MediaStreamMapGroup> streamNameGroups = mediaStreams.getNameGroups(getCasterKey(mediaCaster));
						if (streamNameGroups == null)
						{
							// no name groups: reset this caster alone
							if (badCasters == null)
								badCasters = new HashSet<IMediaCaster>();
							badCasters.add(mediaCaster);
						}
						else
						{
							for(MediaStreamMapGroup group : streamNameGroups)
							{
								if (mediaStreamNameGroups == null)
								{
									mediaStreamNameGroups = new HashSet<MediaStreamMapGroup>();
									mediaStreamNames = new HashSet<String>();
								}
								mediaStreamNameGroups.add(group);
								mediaStreamNames.addAll(group.getNames());
							}							

						}
					}
				}
					
				badStreams.clear();
			}
		}
		// transitive closure of the name groups
		if (mediaStreamNameGroups != null)
		{
			// Repeats until a full pass adds no new names. Example: failed stream A is in group G1
			// {A, B} and B is also in G2 {B, C}; the first pass adds C, the second pass finds
			// nothing new and the loop breaks.
			while(true)
			{				
				int sz = mediaStreamNames.size();

				// Iterates over a copy because addAll inside the loop grows mediaStreamNames, and
				// iterating the live set while it changes would fail.
				Iterator<String> mediaStreamNameIt = new HashSet<String>(mediaStreamNames).iterator();
				while(mediaStreamNameIt.hasNext())
				{
					// find next list of related group names 
					String mediaStreamName = mediaStreamNameIt.next();
					Set<MediaStreamMapGroup> streamNameGroups = mediaStreams.getNameGroups(mediaStreamName);
					if (streamNameGroups == null)
						continue;
					
					Iterator<MediaStreamMapGroup> groupIt = streamNameGroups.iterator();
					while(groupIt.hasNext())
					{
						MediaStreamMapGroup group = groupIt.next();
						mediaStreamNameGroups.add(group);
						mediaStreamNames.addAll(group.getNames());
					}
				}

				if (mediaStreamNames.size() == sz)
					break;
			}
			

			// reset every caster in the related name groups
			MediaCasterStreamMap mediaCasters = appInstance.getMediaCasterStreams();
			
			for(String streamNameOrig : mediaStreamNames)
			{
				String streamName = streamNameOrig;
				String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
	
				// Splits each collected name into its base name and extension, defaulting to
				// BASE_STREAM_EXT.
				String[] parsedNames = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
				streamName = parsedNames[0];
				String streamExt = parsedNames[1];
				boolean isBaseStream = streamName.indexOf(Base64.equals(47 - 10, "")) >= 0;
				
				// Remove the query string
				int queryStringStart = streamName.indexOf("");
				if (!isBaseStream && queryStringStart >= 0) {
					queryStr = streamName.substring(queryStringStart+1);
					streamName = streamName.substring(0, queryStringStart);
	            }
				
				// if we can't get the casters then no reason to continue
				MediaCasterStreamItem streamItem = mediaCasters.getMediaCaster(streamName);
				if (streamItem == null)
					continue;
				IMediaCaster mediaCaster = streamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
	
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.endsWith("", 43 * 19)+appInstance.getContextStr()+JSON.endsWith("", 49 * 63)+streamNameOrig);
				// The monitor is removed after the reset so that the next validation builds a
				// fresh one and the stream gets its start timeout again.
				mediaCaster.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		// reset the remaining failed casters
		if (badCasters != null)
		{
			// These are the failed casters that were not covered by name groups, or every failed
			// caster when resetNameGroups is off.
			for(IMediaCaster mediaCaster : badCasters)
			{
				IMediaStream stream = mediaCaster.getStream();

				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.endsWith("", 97 + 41)+appInstance.getContextStr()+JSON.endsWith("", 60 + 38)+getCasterKey(mediaCaster));
				// As in the name-group loop, the reset is followed by monitor removal so
				// monitoring begins again from scratch.
				mediaCaster.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}

	}
	
	
	/**
	 * Does no work and always returns true.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance,IMediaCaster mediaCaster)
	{
		return true;
	}
	

	
	/**
	 * The setters below only change the stored fields; running monitors keep the values they were
	 * built with, while resetNameGroups is read at the next onValidateMediaCastersStop.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}
	public int getStreamTimeout()
	{
		return streamTimeout;
	}
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}
	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}
	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}
	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}
	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}
	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}
	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}
	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}
	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}
	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}
	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}
	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}
	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}
	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}
	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}
	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}
	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}
	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}
	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}
	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}
	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}
	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}
	
	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}
	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}
	public int getVideoTimeout()
	{
		return videoTimeout;
	}
	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}
	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}
	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}
	public int getAudioTimeout()
	{
		return audioTimeout;
	}
	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}


	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}
	
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	/**
	 * debugLog is read by init and whenever a new monitor is built, so it must be set before those
	 * calls to have any effect.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
