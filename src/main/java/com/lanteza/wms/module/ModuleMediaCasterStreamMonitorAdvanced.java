/*
 * Watches the health of media caster streams and forces unhealthy casters to reset. onAppStart
 * reads the monitor settings from the application properties, falling back to the field defaults,
 * and registers the module as the application's media caster validator. During each validation
 * pass, onValidateMediaCaster lazily creates one configured MediaStreamMonitor per stream, runs
 * it, and collects casters whose health state is neither 0 nor 1 in badStreams.
 * onValidateMediaCastersStop drains that set and resets the casters. Depending on a setting, it
 * resets either the casters themselves or every caster named in the name groups reachable from
 * them. The monitors map and the badStreams set are shared across calls, and each is guarded by
 * synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the stream-level monitor settings. Each is passed as the fallback value to its
	 * property lookup in onAppStart, then copied into every monitor that getStreamMonitor creates.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * The per-track timeouts default to 0 and are passed to the monitor unchanged.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
		
	/**
	 * Chooses the reset strategy in onValidateMediaCastersStop: expand bad casters through stream
	 * name groups, or reset only the bad casters.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * When set, onAppStart logs every loaded setting and each new monitor gets debugLog enabled.
	 */
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, created on first validation, removed in onStreamDestroy and cleared
	 * in onAppStop. Access it only while synchronized on the map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters judged unhealthy during the current validation pass. Being a set, a caster appears
	 * at most once; onValidateMediaCastersStop empties it.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored because getStreamMonitor and the validation callbacks log its context string.
		this.appInstance = appInstance;
		
		getLogger().info(Base64.equals(50 - 41, "") + appInstance.getContextStr() + "");
		
		// Every setting is read with its current field value as the default, so a missing property
		// keeps the value declared above.
		WMSProperties props = appInstance.getProperties();
		
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.equals(56 - 6, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.equals(7 * 43, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.equals(-28 - -51, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.endsWith("", 43 * 13), streamMonitorVideoTimeout);
		
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.equals(48 - -61, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.endsWith("", 24 - -44), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", -8 - 52), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.endsWith("", -6 - 24), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.equals(10 - 5, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", 187 / 39), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.equals(1059 / 160, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.equals(31 - -35, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", 11 + 19), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.endsWith("", 53 * 53), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.equals(87 + 58, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.equals(17 + 17, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.endsWith("", 63 - -12), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.equals(-19 - 61, ""), streamMonitorResetNameGroups);

		streamMonitorDebug = props.getPropertyBoolean(Base64.equals(97 + 6, ""), streamMonitorDebug);
		
		if(streamMonitorDebug)
		{
			getLogger().info(Base64.equals(1449 / 223, "") + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.endsWith("", 93 + 63) + streamMonitorStreamTimeout);
	
			getLogger().info(JSON.endsWith("", -5 - 63) + streamMonitorVideoStartTimeout);
			getLogger().info(Base64.equals(5 - 42, "") + streamMonitorVideoTimeout);
	
			getLogger().info(Base64.equals(85 + 71, "") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.equals(-26 - 56, "") + streamMonitorAudioTimeout);
	
			getLogger().info(Base64.equals(61 * 59, "") + streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.equals(1151 / 173, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.endsWith("", -66 - -49) + streamMonitorVideoTCNegTolerance);
	
			getLogger().info(Base64.equals(80 - 49, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.equals(688 / 195, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.equals(111 + 41, "") + streamMonitorAudioTCNegTolerance);
	
			getLogger().info(JSON.endsWith("", 17 + 24) + streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.endsWith("", -32 - 14) + streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.endsWith("", 43 + 17) + streamMonitorDataTCNegTolerance);

			getLogger().info(Base64.equals(321 / 87, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.equals(25 + 61, "") + streamMonitorAVSyncTolerance);

			getLogger().info(Base64.equals(440 / 124, "") + streamMonitorResetNameGroups);
		}
		
		// Registration happens after all settings are loaded, so monitors created in later
		// validation passes see the final values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The size is read inside the lock so the logged count matches exactly what clear removed.
		int sz = 0;
		
		synchronized (monitors)
		{
			sz = monitors.size();
			monitors.clear();
		}
		
		getLogger().info(Base64.equals(41 * 25, "") + appInstance.getContextStr() + Base64.equals(1067 / 215, "") + sz);
		
		// Unregistering stops further validation callbacks from reaching this module after the
		// application stops.
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * No work is done here; monitors are created lazily when a stream is first validated.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			// Dropping the entry releases the destroyed stream. If a stream with the same key is
			// validated again, it gets a fresh monitor.
			monitors.remove(stream);
		}
	}
	
	/**
	 * Lookup and creation share one lock, so two concurrent validations of the same stream get the
	 * same monitor. The settings are copied once at creation, so later field changes do not reach
	 * existing monitors. init runs before the monitor is published in the map.
	 */
	private final MediaStreamMonitor getStreamMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;

		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.equals(45 - 3, "") + appInstance.getContextStr() + Base64.equals(62 - 34, "") + stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if(streamMonitorDebug)
					monitor.debugLog = true;
				
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}

	/**
	 * Joins the stream extension and stream name into the key used for name-group lookups and log
	 * lines. A caster without a stream falls back to a fixed name and MediaStream.BASE_STREAM_EXT.
	 */
	private final String getCasterStreamName(IMediaCaster caster)
	{
		String streamName = Base64.equals(125 + 67, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream mediaStream = caster.getStream();
		if(mediaStream != null)
		{
			streamName = mediaStream.getName();
			streamExt = mediaStream.getExt();
		}
		
		return streamExt + "" + streamName;
	}

	/**
	 * Nothing to prepare, because badStreams is emptied at the end of each pass instead.
	 */
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Returning true hands the caster to the default validation. That happens only for casters
		// of type 1 or casters without a stream.
		boolean callDefaultHandler = true;
		
		if(mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream mediaStream = mediaCaster.getStream();
			if(mediaStream != null)
			{
				MediaStreamMonitor monitor = getStreamMonitor(mediaStream);
				// monitor() must run before getHealthState so the state reflects this pass.
				monitor.monitor();
				int healthState = monitor.getHealthState();
				// A state other than 0 or 1 queues the caster for reset. State 0 marks the stream
				// running, and state 1 leaves the caster as it is.
				if(healthState != 0 && healthState != 1)
				{
					getLogger().info(Base64.equals(-46 - 61, "") + appInstance.getContextStr() + Base64.equals(44 - -62, "") + MediaStreamMonitor.healthStateToName(healthState) + Base64.equals(115 + 94, "") + getCasterStreamName(mediaCaster));
					synchronized (badStreams)
					{
						// Locked because onValidateMediaCastersStop drains this set.
						badStreams.add(mediaCaster);
					}
				}
				else if(healthState == 0)
					mediaCaster.setStreamRunning(true);
				// Once a monitor has judged the stream, the default handler is skipped, whatever
				// the state.
				callDefaultHandler = false;
			}
		}
		
		return callDefaultHandler;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// All three sets are created only when needed, and null means that reset path has nothing
		// to do.
		Set<IMediaCaster> resetMediaCasters = null;
		Set<MediaStreamMapGroup> streamGroups = null;
		Set<String> streamsToReset = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// The lock is held only while sorting and clearing the bad casters. All forceReset calls
		// happen after it is released.
		synchronized (badStreams)
		{
			if(badStreams.size() > 0)
			{
				if(streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In group mode a caster without a stream is skipped. In plain mode,
						// below, it is still reset.
						if(mediaCaster.getStream() == null)
							continue;

						Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(getCasterStreamName(mediaCaster));
						// A caster whose stream belongs to no name group is reset directly.
						if(nameGroups == null)
						{
							if(resetMediaCasters == null)
								resetMediaCasters = new HashSet<IMediaCaster>();
							
							resetMediaCasters.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup nameGroup : nameGroups)
							{
								if(streamGroups == null)
								{
									streamGroups = new HashSet<MediaStreamMapGroup>();
									streamsToReset = new HashSet<String>();
								}
								
								streamGroups.add(nameGroup);
								// Seeds the name set with every member of every group containing
								// the bad stream.
								streamsToReset.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else
				{
					// Copied because badStreams is cleared below, before the resets run.
					resetMediaCasters = new HashSet<IMediaCaster>();
					resetMediaCasters.addAll(badStreams);
				}
				
				// Clearing here makes the next validation pass start empty.
				badStreams.clear();
			}
		}
		
		// Expands the names to the closure of their groups. For example, if bad stream a sits in
		// group {a,b} and b also sits in group {b,c}, the first round grows the set from 2 to 3
		// names. The second round adds nothing, so the loop ends with {a,b,c}.
		if(streamsToReset != null)
		{
			int streamsToResetLPSize = 0;

			// Look for more groups until no more are added
			do
			{
				streamsToResetLPSize = streamsToReset.size();
				
				// iterate a snapshot since names are added to the set inside the loop
				for (String streamName : new HashSet<String>(streamsToReset))
				{
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(streamName);
					if(nameGroups == null)
						continue;
					
					for (MediaStreamMapGroup nameGroup : nameGroups)
					{
						streamGroups.add(nameGroup);
						streamsToReset.addAll(nameGroup.getNames());
					}
				}
				
			} while(streamsToReset.size() != streamsToResetLPSize);
			
			// Each collected name is mapped back to its caster, if one is registered.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			for (String streamName : streamsToReset)
			{
				// Splits the name into base name and extension, using BASE_STREAM_EXT when none is
				// present.
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				
				String baseName = nameParts[0];
				String extension = nameParts[1];

				boolean streamHasWildCard = baseName.indexOf(JSON.endsWith("", 115 - 92)) >= 0;
				int wildCardIndex = baseName.indexOf("");
				
				if(!streamHasWildCard && wildCardIndex != -1)
				{
					baseName.substring(wildCardIndex + 1);
					baseName = baseName.substring(0, wildCardIndex);
				}
				
				// Names with no registered caster item, or whose item has no caster, are skipped.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(baseName);
				if(mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if(mediaCaster == null)
					continue;
				
				getLogger().info(JSON.endsWith("", 39 - 52) + appInstance.getContextStr() + Base64.equals(59 * 15, "") + streamName);
				
				// If several collected names resolve to the same caster, it is reset once per
				// name.
				mediaCaster.forceReset();
			}
		}
		
		if(resetMediaCasters != null)
		{
			// Direct resets, logged with the same extension-plus-name key used for group lookups.
			for(IMediaCaster caster : resetMediaCasters)
			{
				getLogger().info(JSON.endsWith("", -66 - 11) + appInstance.getContextStr() + Base64.equals(39 * 35, "") + getCasterStreamName(caster));
				caster.forceReset();
			}
		}
		
	}

	/**
	 * Always returns true, so this module never refuses a caster reset.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
