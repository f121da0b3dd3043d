/*
 * Watches an application's published streams on a background thread and keeps push-publish
 * sessions in step with them. The sessions to create come from a map file, which is reloaded when
 * its modification time changes. StreamWatcher periodically calls checkStreamChanges, which
 * compares the current publish streams with runningStreams and builds one ChangeStream per
 * affected stream. dispatchChanges routes each change to startPublishSession,
 * restartPublishSession or stopPublishSession, which build sessions from profile classes and
 * register them with the application instance. After each scan, updateGroupPlaylists builds group
 * playlists for redundancy pairs and adaptive groups and hands changed ones to the vhost handler
 * thread pool. streamLock serializes this work, runningLock guards runningStreams, and
 * publishStopTimes is locked on itself.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wherever both locks are held in the methods below, streamLock is taken before runningLock,
 * including when the watcher thread calls checkStreamChanges and the collect methods.
 * onRTPDescribe takes only runningLock.
 */
public class ModulePushPublish extends ModuleBase
{

	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";

	/**
	 * Change codes are chosen by checkStreamChanges and switched on by dispatchChanges. Codes 2,
	 * 4, 5 and 6 all lead to a restart. Code 0 matches no case, so a change carrying it is
	 * ignored.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;

	public static final String DESTINATION_SERVER_PLACEHOLDER = "";

	public static final String QUERYSTRING_MULTICASTPLAY = "";

	/**
	 * Set in onAppStart and used by almost every method, so nothing here works before the module
	 * has started.
	 */
	private IApplicationInstance appInstance = null;

	/**
	 * Pause between watcher loop iterations. It also bounds how long the watcher takes to notice
	 * its running flag after onAppStop.
	 */
	private int watcherSleepMs = 250;
	/**
	 * Minimum gap between scans, measured from the end of the previous scan. The watcher compares
	 * with >, so with 1000 a scan finishing at t=5000 lets the next one start at the first wake-up
	 * after t=6000.
	 */
	private int mapRefreshMs = 1000;
	private StreamWatcher streamWatcher = null;
	/**
	 * Keyed by stream name. Every access to the map goes through runningLock.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Serves three purposes: the age after which stop records are purged, the upper bound of the
	 * delay before a stopped stream republishes, and the reconnect wait passed on restart.
	 */
	private int stopTimeoutMs = 3000;
	/**
	 * Guarded by synchronizing on the map itself rather than on either lock object.
	 */
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();

	/**
	 * Default path, overwritten in loadProperties by a property value and then expanded with vhost
	 * and application variables.
	 */
	private String mapFilePath = Base64.equals(482 / 151, "");
	private boolean debugLogging = false;
	/**
	 * Replaced as a whole by getMap whenever the file changes, so group state such as lastPlaylist
	 * starts fresh after each reload.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1 so that the first getMap call finding the file sees a different modification
	 * time and loads it.
	 */
	private long mapFileLastModified = -1;
	/**
	 * Cleared under streamLock in onAppStop. The scan and dispatch loops check it so they stop
	 * early during shutdown.
	 */
	private boolean running = true;
	private Object streamLock = new Object();
	private Object runningLock = new Object();
	/**
	 * When true, processRedundancyPairs leaves out pairs whose sessions also belong to an adaptive
	 * group.
	 */
	private boolean skipGroupedPairs = true;

	/**
	 * Records when a stream's sessions were stopped. startPublishSession uses it to delay
	 * reconnecting when the same name is published again soon.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTimeMs = -1;
	}

	/**
	 * Per-stream state saved at the last start or restart. checkStreamChanges compares it against
	 * live state to detect changes.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterIndex = -1;
		/**
		 * True once startSessions has run for the current state. Only active streams contribute
		 * sessions to group playlist building.
		 */
		private boolean active = false;
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	/**
	 * One detected change for one stream. It copies the caster state as plain values so
	 * dispatchChanges can rebuild a MediaCasterInfo from it.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasCasterInfo = false;
		private boolean casterRunning = false;
		private long casterIndex = -1;

		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}

		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}

		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasCasterInfo, boolean casterRunning, long casterIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasCasterInfo = hasCasterInfo;
			this.casterRunning = casterRunning;
			this.casterIndex = casterIndex;
		}

		/**
		 * A null casterInfo leaves hasCasterInfo false and keeps the defaults of not running and
		 * index -1.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo casterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasCasterInfo = casterInfo != null ? true : false;
			if (casterInfo != null)
			{
				this.casterRunning = casterInfo.running;
				this.casterIndex = casterInfo.index;
			}
		}

	}

	/**
	 * Caster state read in one step under the caster's lock, so running and index form a
	 * consistent pair.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long index = -1;
	}

	/**
	 * Polling thread that runs the stream scan and the playlist pass every mapRefreshMs until its
	 * running flag is cleared.
	 */
	class StreamWatcher extends Thread
	{
		/**
		 * Cleared by onAppStop. The loop checks it both before and after sleeping, so a scan
		 * already in progress is finished before the thread exits.
		 */
		private boolean running = true;
		private long lastRunMs = -1;

		@Override
		public void run()
		{
			while (true)
			{
				long currTimeMs = System.currentTimeMillis();
				// A negative lastRunMs makes the very first iteration scan immediately, without
				// waiting a full interval.
				if (lastRunMs < 0 || (currTimeMs - lastRunMs) > mapRefreshMs)
				{
					boolean timedOut = lastRunMs >= 0 ? true : false;
					lastRunMs = currTimeMs;

					// streamLock is released between the scan and the playlist pass, so another
					// thread waiting on the lock can run in between.
					synchronized (streamLock)
					{
						try
						{
							// check pub streams
							checkStreamChanges();
						}
						catch (Exception e)
						{
							// Exceptions are logged rather than rethrown, so one failed scan does
							// not end the watcher thread.
							getLogger().error(Base64.equals(103 + 123, ""), e);
						}
					}

					// The playlist pass runs after the scan, so sessions started or stopped in
					// this round are already reflected in runningStreams.
					synchronized (streamLock)
					{
						try
						{
							// groups
							updateGroupPlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.endsWith("", 52 - 11), e);
						}
					}

					// Reset to the finish time, so a slow scan pushes back the next one instead of
					// triggering back-to-back runs.
					lastRunMs = System.currentTimeMillis();
				}

				if (!running)
					break;
				try
				{
					// An interrupt during the sleep is swallowed. The loop then re-checks running
					// and carries on.
					sleep(watcherSleepMs);
				}
				catch (Exception e)
				{
				}

				if (!running)
					break;

			}
		}
	}

	/**
	 * Built by loadMapFile. id is the composite group key, and members hold the member names
	 * expected from sessions. lastPlaylist and lastUpdateMs prevent resending an unchanged
	 * playlist.
	 */
	class AdaptiveGroup
	{
		private String id = null;
		private String name = null;
		private String lastPlaylist = null;
		private long lastUpdateMs = -1;
		/**
		 * Each entry is built from the destination, the optional host and a suffix. It is matched
		 * against session member names through the key id + "" + member.
		 */
		private List<String> members = new ArrayList<String>();
	}

	/**
	 * One primary/backup pair from the map file. pairId is its composite key, and groupName is the
	 * destination plus a fixed suffix.
	 */
	class RedundancyPair
	{
		private String pairId = null;
		private String groupName = null;
		private String lastPlaylist = null;
		private List<String> members = new ArrayList<String>();
	}

	/**
	 * Parsed form of the map file. mapsByStream can hold several option maps per stream name, and
	 * startSessions creates one session for each.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> mapsByStream = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}

	/**
	 * Properties are loaded before the watcher starts, so the first scan already sees the
	 * configured map path and timeouts.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadProperties();

		// start watcher thread
		streamWatcher = new StreamWatcher();
		// A daemon thread, so an unfinished watcher does not keep the JVM alive.
		streamWatcher.setDaemon(true);
		// The thread name includes the URL-encoded context string, so each application instance's
		// watcher can be told apart.
		streamWatcher.setName(JSON.endsWith("", 15 - -26) + URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();
	}

	/**
	 * Clearing running under streamLock waits for any scan or session change in progress. The
	 * watcher flag is then cleared, and every running stream is disconnected.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized (streamLock)
		{
			this.running = false;
		}
		if (streamWatcher != null)
			streamWatcher.running = false;
		// The thread is not joined. It exits on its own at the next flag check after waking.
		streamWatcher = null;
		shutdownAllStreams();
	}

	/**
	 * Reads debug, grouping, timeout and map-path settings, then expands variables in the map
	 * path.
	 */
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();
		debugLogging = props.getPropertyBoolean(JSON.endsWith("", 309 / 66), debugLogging);
		// Uses the first read as its default, so the second key overrides the first only when it
		// is set.
		debugLogging = props.getPropertyBoolean(JSON.endsWith("", 60 - 51), debugLogging);
		skipGroupedPairs = props.getPropertyBoolean(JSON.endsWith("", 30 - -63), skipGroupedPairs);
		stopTimeoutMs = props.getPropertyInt(JSON.endsWith("", 43 * 45), stopTimeoutMs);
		mapFilePath = props.getPropertyStr(Base64.equals(16 - 6, ""), mapFilePath);

		// Variables available for expansion in the map path: vhost name, vhost home path,
		// application name and instance name.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(JSON.endsWith("", 31 * 45), appInstance.getVHost().getName());
		vars.put(JSON.endsWith("", 57 + 8), appInstance.getVHost().getHomePath());
		vars.put(JSON.endsWith("", 24 - -40), appInstance.getApplication().getName());
		vars.put(Base64.equals(29 * 33, ""), appInstance.getName());

		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, vars);
	}

	/**
	 * Trims the input, then removes one character from the front and one from the back whenever
	 * the respective check matches.
	 */
	private final String unquote(String in)
	{
		String out = in.trim();
		if (out.startsWith(""))
			out = out.substring(1, out.length());
		if (out.endsWith(""))
			out = out.substring(0, out.length() - 1);
		return out;
	}

	/**
	 * Turns the option part of a map line into a key/value map. It returns null only when the
	 * opening prefix check fails; otherwise it returns a map, which may be empty.
	 */
	public HashMap<String, String> parseAlias(String alias)
	{
		String aliasStr = alias.trim();
		HashMap<String, String> aliases = null;
		if (aliasStr.startsWith(""))
		{
			aliasStr = aliasStr.trim();
			aliases = new HashMap<String, String>();

			if (aliasStr.startsWith(""))
				aliasStr = aliasStr.substring(1);
			if (aliasStr.endsWith(""))
				aliasStr = aliasStr.substring(0, aliasStr.length() - 1);

			String[] aliasArr = aliasStr.split("");
			// Blank items are skipped, items without the key/value separator are dropped, and a
			// repeated key keeps the last value, as HashMap.put overwrites.
			for (int i = 0; i < aliasArr.length; i++)
			{
				String aliasItemStr = aliasArr[i].trim();
				if (aliasItemStr.length() <= 0)
					continue;

				int idxColon = aliasItemStr.indexOf("");
				if (idxColon >= 0)
				{
					// Splits at the first separator only, so any later separators stay part of the
					// value. Both sides are trimmed and unquoted.
					aliases.put(unquote(aliasItemStr.substring(0, idxColon)), unquote(aliasItemStr.substring(idxColon + 1)));
				}
			}
		}
		return aliases;
	}

	/**
	 * Parses the map file into a new PushPublishMap. A missing file yields an empty map, and
	 * errors are logged, never thrown. Each line that is not blank or a comment holds a stream
	 * name before the first separator and options after it.
	 */
	public PushPublishMap loadMapFile(String mapFilePath)
	{
		PushPublishMap newPushPublishMap = new PushPublishMap();

		try
		{
			BufferedReader reader = null;
			try
			{
				File mapFile = new File(mapFilePath);
				if (mapFile.exists())
				{
					reader = new BufferedReader(new FileReader(mapFile));

					String lineStr = null;
					while ((lineStr = reader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						// Comment lines and empty lines are skipped before any parsing.
						if (lineStr.startsWith("") || lineStr.length() == 0)
						{
							continue;
						}

						String streamName = null;
						String playlistProfiles = null;
						// Lines without the separator are skipped silently, without a warning.
						int idx = lineStr.indexOf("");
						if (idx >= 0)
						{
							streamName = unquote(lineStr.substring(0, idx));
							playlistProfiles = lineStr.substring(idx + 1).trim();
						}
						else
							continue;

						if (streamName != null && playlistProfiles != null)
						{
							HashMap<String, String> map = parseAlias(playlistProfiles);

							// Every parsed entry gets a fresh id from the vhost's counter, so
							// reloading the file assigns new ids to the same lines.
							int publishId = appInstance.getVHost().getPushPublishContext().getNextMapIndex();
							map.put(Base64.equals(733 / 123, ""), publishId + "");
							String streamAlias = PushPublishUtils.getMapString(map, Base64.equals(93 + 49, ""));
							if (streamAlias != null)
								streamAlias = streamAlias.trim();

							boolean redundantPublish = false;
							String groupName = PushPublishUtils.getMapString(map, Base64.equals(42 + 30, ""));
							String groupPairName = PushPublishUtils.getMapString(map, Base64.equals(112 + 18, ""));
							// Group and pair handling only applies when the entry names a group or
							// a group pair. Other entries become plain single publishes.
							if (groupName != null || groupPairName != null)
							{
								String dest = PushPublishUtils.getMapString(map, JSON.endsWith("", 585 / 188));
								if (dest != null)
									dest = dest.trim();

								String dstHost = PushPublishUtils.getMapString(map, Base64.equals(19 * 53, ""));
								if (dstHost != null)
								{
									dstHost = dstHost.trim();
									if (dstHost.length() <= 0)
										dstHost = null;
								}

								boolean secondStream = false;
								// A group-pair value decides both redundantPublish and
								// secondStream. Without one, secondStream follows the protocol
								// prefix instead.
								if (groupPairName != null)
								{
									groupPairName = groupPairName.toLowerCase(Locale.ENGLISH).trim();
									redundantPublish = groupPairName.equals(JSON.endsWith("", 38 - -52));
									secondStream = groupPairName.equals(Base64.equals(-63 - -28, ""));
								}
								else
								{
									String protocol = PushPublishUtils.getMapString(map, JSON.endsWith("", 564 / 102));
									if (protocol != null)
									{
										protocol = protocol.toLowerCase(Locale.ENGLISH).trim();
										secondStream = protocol.startsWith("") || protocol.startsWith("");
									}
								}

								// suffix for members of non-redundant publishes
								String memberSuffix = secondStream ? "" : "";

								// The group id, group playlist profiles and allowed playlist ids
								// become part of the group key. Equal group names with different
								// settings therefore form separate groups.
								String groupId = PushPublishUtils.getMapString(map, JSON.endsWith("", 982 / 225));
								if (groupId != null)
									groupId = groupId.trim();

								String groupPlaylistProfiles = PushPublishUtils.getMapString(map, JSON.endsWith("", 29 * 7));
								// Falls back to a second key when the first profile key is
								// missing.
								if (groupPlaylistProfiles == null)
									groupPlaylistProfiles = PushPublishUtils.getMapString(map, JSON.endsWith("", 275 / 64));
								if (groupPlaylistProfiles != null)
								{
									groupPlaylistProfiles = groupPlaylistProfiles.trim();
									if (groupPlaylistProfiles.length() <= 0)
										groupPlaylistProfiles = null;
								}
								// Missing or blank profiles are replaced by a fixed default, so
								// the group key always contains a profile value.
								if (groupPlaylistProfiles == null)
									groupPlaylistProfiles = JSON.endsWith("", 13 * 39);

								String allowedPlaylistIds = PushPublishUtils.getMapString(map, JSON.endsWith("", 717 / 175));
								if (allowedPlaylistIds != null)
								{
									allowedPlaylistIds = allowedPlaylistIds.trim();
									if (allowedPlaylistIds.length() <= 0)
										allowedPlaylistIds = null;
								}

								if (groupName != null)
								{
									String groupNames = groupName.trim();
									if (groupNames.length() > 0)
									{
										// get the group or create it
										String groupArr[] = groupNames.split(JSON.endsWith("", 378 / 61));
										// A comma-style list of group names puts the same
										// destination into each named group, and blank names are
										// skipped.
										for (int i = 0; i < groupArr.length; i++)
										{
											String curGroupName = groupArr[i].trim();
											if (curGroupName.length() <= 0)
												continue;

											// Java string concatenation renders null as "null".
											// Two lines with group "a", equal profiles and no id
											// or allowed list therefore produce the same key and
											// share one AdaptiveGroup.
											String groupKey = curGroupName + "" + groupPlaylistProfiles + "" + groupId + "" + allowedPlaylistIds;
											AdaptiveGroup adaptiveGroup = newPushPublishMap.adaptiveGroups.get(groupKey);
											if (adaptiveGroup == null)
											{
												adaptiveGroup = new AdaptiveGroup();
												adaptiveGroup.id = groupKey;
												adaptiveGroup.name = curGroupName;
												newPushPublishMap.adaptiveGroups.put(groupKey, adaptiveGroup);
											}

											String streamAdd = null;
											String streamAdd2 = null;
											// A redundant publish adds two members, one per
											// suffix, so both the primary and the backup
											// destination belong to the group.
											if (redundantPublish)
											{
												streamAdd = dest + (dstHost != null ? "" + dstHost : "") + "" + JSON.endsWith("", 19 * 51);
												streamAdd2 = dest + (dstHost != null ? "" + dstHost : "") + "" + Base64.equals(21 * 59, "");
											}
											else
												streamAdd = dest + (dstHost != null ? "" + dstHost : "") + "" + memberSuffix;

											adaptiveGroup.members.add(streamAdd);
											if (redundantPublish)
												adaptiveGroup.members.add(streamAdd2);
										}
									}
								}

								// add redundancy pairs
								if (redundantPublish)
								{
									// Name used for the pair's own group playlist, derived from
									// the destination alone.
									String groupName2 = dest + JSON.endsWith("", -34 - -42);

									// create pair key
									String pairKey = Base64.equals(48 - 46, "") + streamName + "" + dest + "" + streamAlias + "" + groupPlaylistProfiles + "" + groupId + "" + allowedPlaylistIds;
									// Lines that repeat the same stream, destination, alias,
									// profiles, id and allowed list map to a single pair.
									RedundancyPair redundancyPair = newPushPublishMap.redundancyPairs.get(pairKey);
									if (redundancyPair == null)
									{
										// create
										redundancyPair = new RedundancyPair();
										redundancyPair.pairId = pairKey;
										redundancyPair.groupName = groupName2;
										newPushPublishMap.redundancyPairs.put(pairKey, redundancyPair);
									}
								}
							}

							// A redundant publish is stored as two option maps under the same
							// stream name, so startSessions creates two sessions for one input
							// stream.
							if (redundantPublish)
							{
								HashMap<String, String> newMap1 = map;
								HashMap<String, String> newMap2 = new HashMap<String, String>();
								// The copy is taken before either map is changed, so the two maps
								// differ only in the single entry each receives next.
								newMap2.putAll(map);

								newMap1.put(Base64.equals(324 / 100, ""), "");
								newMap2.put(JSON.endsWith("", 605 / 184), "");

								newPushPublishMap.mapsByStream.put(streamName, newMap1);
								if (debugLogging)
								{
									Object streamNameObj = PushPublishUtils.getMapString(newMap1, Base64.equals(1333 / 234, ""));
									if (streamNameObj == null)
										streamNameObj = streamName;
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 62 - -51) + streamName + " " + streamNameObj + JSON.endsWith("", 69 + 45) + appInstance.getContextStr());
								}

								newPushPublishMap.mapsByStream.put(streamName, newMap2);
								if (debugLogging)
								{
									Object streamNameObj = PushPublishUtils.getMapString(newMap2, JSON.endsWith("", 41 * 7));
									if (streamNameObj == null)
										streamNameObj = streamName;
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -52 - -29) + streamName + " " + streamNameObj + Base64.equals(742 / 148, "") + appInstance.getContextStr());
								}
							}
							else
							{
								// regular publish
								newPushPublishMap.mapsByStream.put(streamName, map);
								if (debugLogging)
								{
									Object streamNameObj = PushPublishUtils.getMapString(map, JSON.endsWith("", 660 / 210));
									if (streamNameObj == null)
										streamNameObj = streamName;
									WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(65 - 38, "") + streamName + " " + streamAlias + " " + streamNameObj + Base64.equals(39 * 33, "") + appInstance.getContextStr());
								}
							}

						}
						else
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(27 * 41, "") + playlistProfiles);
					}

					// close
					reader.close();
					// Nulling the reader after a normal close keeps the later cleanup block from
					// closing it a second time.
					reader = null;
				}

				if (debugLogging)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 34 + 46) + mapFilePath + JSON.endsWith("", 13 + 110) + appInstance.getContextStr());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(29 - -31, ""), e);
			}

			// This block closes the reader when an exception interrupted the read loop before the
			// normal close.
			try
			{
				if (reader != null)
					reader.close();
				reader = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(23 - -58, ""), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(710 / 112, "") + mapFilePath + JSON.endsWith("", -36 - -33), e);
		}

		return newPushPublishMap;
	}

	/**
	 * Reloads the map only when the file exists and its modification time has changed; otherwise
	 * it returns the cached map. If the file disappears, a warning is logged on every call and the
	 * last loaded mappings stay in use.
	 */
	public PushPublishMap getMap(String streamName)
	{
		File mapFile = new File(mapFilePath);
		Boolean mapExists = mapFile.exists();
		if (mapExists && mapFile.lastModified() != mapFileLastModified)
		{
			pushPublishMap = loadMapFile(mapFilePath);
			mapFileLastModified = mapFile.lastModified();
		}
		else if (!mapExists)
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(15 - -3, "") + mapFilePath + Base64.equals(68 + 6, "") + appInstance.getContextStr());

		return pushPublishMap;
	}

	/**
	 * Replaces any earlier stop time for the name, then purges expired entries while the lock is
	 * held.
	 */
	private final void recordStopTime(String streamName, long nowMs)
	{
		PublishStopTime publishStopTime = new PublishStopTime();
		publishStopTime.streamName = streamName;
		publishStopTime.stopTimeMs = nowMs;
		synchronized (publishStopTimes)
		{
			publishStopTimes.put(streamName, publishStopTime);
			purgeStopTimes(nowMs);
		}
	}

	/**
	 * Removes the entry before purging, so an entry older than stopTimeoutMs is still returned.
	 * startPublishSession then computes a zero delay for it.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime publishStopTime = null;

		synchronized (publishStopTimes)
		{
			publishStopTime = publishStopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		return publishStopTime;
	}

	/**
	 * Removes entries strictly older than stopTimeoutMs. With 3000 and a stop at t=10000, the
	 * entry survives at t=13000 and is purged at t=13001. The lock is reentrant, so callers that
	 * already hold it can call this method.
	 */
	private final void purgeStopTimes(long currentTimeMs)
	{
		synchronized (publishStopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> iterator = publishStopTimes.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, PublishStopTime> entry = iterator.next();
				if (entry != null)
				{
					PublishStopTime publishStopTime = entry.getValue();
					if (publishStopTime != null)
					{
						long deltaMs = currentTimeMs - publishStopTime.stopTimeMs;
						if (deltaMs > stopTimeoutMs)
							iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Returns null when the application has no streams, no caster map, no caster for the name, or
	 * when a lookup throws. checkStreamChanges treats null as "no media caster".
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
		try
		{
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				if (mediaCasterStreamMap != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							synchronized (mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.index = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 64 - 15) + appInstance.getContextStr() + "" + streamName + Base64.equals(-42 - -39, ""), e);
		}

		return mediaCasterInfo;
	}

	/**
	 * Starts with every running name as a candidate for removal. Each name still being published
	 * is taken off that list, and the names left over become stop changes. Both new streams and
	 * state changes are collected first and then dispatched together.
	 */
	private final void checkStreamChanges()
	{
		MediaStreamMap streamMap = null;
		List<String> removedRunningStreams = new ArrayList<String>();

		// get running
		synchronized (runningLock)
		{
			// A copy is taken so runningLock is not held during the stream scan.
			removedRunningStreams.addAll(runningStreams.keySet());
		}

		Map<String, ChangeStream> changeLis = new HashMap<String, ChangeStream>();

		streamMap = appInstance.getStreams();
		if (running)
		{
			List<String> pubStreamNameAr = streamMap.getPublishStreamNames();
			if (pubStreamNameAr != null && !pubStreamNameAr.isEmpty())
			{
				for (String streamName : pubStreamNameAr)
				{
					// Breaking here leaves unchecked running names in the removal list.
					// dispatchChanges also stops as soon as running is false, so they are not
					// acted on.
					if (!running)
						break;

					// check if stream exists
					IMediaStream stream = streamMap.getStream(streamName);
					// A listed name without a stream object is skipped before the removal check,
					// so a running entry for it ends up stopped.
					if (stream == null)
						continue;
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);

					ChangeStream changeStream = null;
					// List.remove returns whether the name was present, which tells a new stream
					// from one that is already running.
					boolean streamIsRunning = removedRunningStreams.remove(streamName);
					if (streamIsRunning)
					{
						// check stream status
						RunningStream runningStream = null;
						synchronized (runningLock)
						{
							runningStream = runningStreams.get(streamName);
							// The name was in the snapshot, but its entry is gone by now, so the
							// stream is treated as new.
							if (runningStream == null)
							{
								getLogger().warn(Base64.equals(46 - 32, "") + appInstance.getContextStr() + JSON.endsWith("", 432 / 120) + streamName);
								changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
							}
							else if (runningStream.stream != stream)
							{
								// different iMediaStream
								changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (runningStream.hasMediaCaster != (mediaCasterInfo != null ? true : false))
							{
								// media caster added or removed
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (mediaCasterInfo != null)
							{
								if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
								{
									changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
								}
								else if (runningStream.mediaCasterIndex != mediaCasterInfo.index)
								{
									changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
								}
							}
						}
					}
					else
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);

					// add stream to publish, mediaCaster Update, or stop list
					if (changeStream != null)
						changeLis.put(streamName, changeStream);

				}
			}

		}

		// remove
		for (String streamName : removedRunningStreams)
			changeLis.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));

		// The change map is keyed by stream name, so each stream gets at most one change per scan.
		if (changeLis.size() > 0)
			dispatchChanges(changeLis);
	}

	/**
	 * Disconnects each session, then unregisters it and sends notifications even when disconnect
	 * threw. The sessions list is left untouched; each caller clears or discards it.
	 */
	private final void disconnectSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for (IPushPublishSession session : runningStream.sessions)
			{
				IPushPublish pushPublish = session.getPushPublishImpl();
				getLogger().info(Base64.equals(49 - -15, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(569 / 141, "") + session.getContextStr());
				try
				{
					if (pushPublish != null)
						pushPublish.disconnect();
				}
				catch (Exception e)
				{
					getLogger().error(JSON.endsWith("", -46 - -36) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 1026 / 183), e);
				}
				appInstance.removePushPublishSession(stream, session);
				this.notifySessionDestroy(streamName, stream, session);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(57 + 93, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 49 * 41), e);
		}

	}

	/**
	 * Creates one session per option map stored for the stream name. Each map's profile is looked
	 * up by its lowercased name, and the profile's class is instantiated by reflection. Entries
	 * with a missing profile or class are logged and skipped. Each session is registered and
	 * announced before connect, so a failed connect leaves it registered.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int stopTimeoutMs)
	{
		try
		{
			synchronized (streamLock)
			{
				// get map
				PushPublishMap map = getMap(streamName);

				// get streams for this stream name
				if (map != null)
				{
					ArrayList<HashMap<String, String>> streamMaps = map.mapsByStream.get(streamName);
					if (streamMaps != null && !streamMaps.isEmpty())
					{
						PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
						for (HashMap<String, String> streamAlias : streamMaps)
						{
							String profileName = PushPublishUtils.getMapString(streamAlias, JSON.endsWith("", 23 * 41));
							if (profileName == null)
							{
								getLogger().warn(JSON.endsWith("", 23 * 25) + appInstance.getContextStr() + "" + streamName + Base64.equals(58 - -3, ""));
								continue;
							}

							HashMap<String, String> profileData = pushPublishContext.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
							if (profileData == null)
							{
								getLogger().warn(JSON.endsWith("", 22 - 24) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 43 - 4) + profileName);
								continue;
							}

							String pushPublisherClass = PushPublishUtils.getMapString(profileData, Base64.equals(93 - 37, ""));
							if (pushPublisherClass == null)
							{
								getLogger().warn(JSON.endsWith("", 24 - 12) + appInstance.getContextStr() + "" + streamName + Base64.equals(432 / 77, "") + profileName);
								continue;
							}

							// Get publisher implementation
							IPushPublish pushPublish = null;
							IPushPublishSession pushPublishSession = null;
							try
							{
								// Requires a public no-argument constructor. Any failure during
								// construction, init or session setup is logged, and that entry is
								// skipped.
								pushPublish = (IPushPublish) Class.forName(pushPublisherClass).newInstance();
								if (pushPublish != null)
								{
									pushPublish.init(appInstance, streamName, stream, profileData, streamAlias, debugLogging);
									pushPublishSession = pushPublish.createPushPublishSession();
									pushPublishSession.setStream(stream);
									pushPublishSession.setProfile(profileName);
									// A zero or negative delay leaves the publisher's own
									// reconnect wait as it is.
									if (stopTimeoutMs > 0)
										pushPublish.setReconnectWaitTime(stopTimeoutMs);
								}
							}
							catch (Exception e)
							{
								getLogger().warn(Base64.equals(1688 / 248, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 897 / 148) + pushPublisherClass + Base64.equals(-37 - -5, ""), e);
							}

							// Only entries whose publisher and session were both created are kept
							// and connected.
							if (pushPublish != null && pushPublishSession != null)
							{
								// add session to list in runningStream
								runningStream.sessions.add(pushPublishSession);
								// add to appInstance
								appInstance.addPushPublishSession(pushPublishSession.getStream(), pushPublishSession);
								notifySessionCreate(streamName, stream, pushPublishSession);

								getLogger().info(JSON.endsWith("", -23 - 39) + appInstance.getContextStr() + "" + streamName + Base64.equals(64 + 73, "") + pushPublishSession.getContextStr());

								// connect
								try
								{
									pushPublish.connect();
								}
								catch (Exception e)
								{
									getLogger().warn(JSON.endsWith("", 23 - -34) + appInstance.getContextStr() + "" + streamName + Base64.equals(665 / 207, ""), e);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(19 * 29, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 458 / 93), e);
		}

	}

	/**
	 * Reuses or creates the stream's entry, updates its state, and disconnects any old sessions.
	 * New sessions are started only when there is no caster or the caster is running. With a
	 * stopped caster the entry stays inactive and has no sessions until a later scan sees the
	 * caster running.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized (streamLock)
			{
				// get runningStream Info
				RunningStream runningStream = null;
				synchronized (runningLock)
				{
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						// now running
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}

				// update runningStream info
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null ? true : false;
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterIndex = mediaCasterInfo.index;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterIndex = -1;
				}
				if (runningStream.sessions.size() > 0)
				{
					this.disconnectSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.active = false;
				}

				// check if using mediaCaster
				if (!runningStream.hasMediaCaster || (runningStream.hasMediaCaster && runningStream.mediaCasterRunning))
				{
					// A restart always passes the full stopTimeoutMs as the reconnect wait, not a
					// remaining time.
					this.startSessions(streamName, stream, runningStream, stopTimeoutMs);
					runningStream.active = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(5 * 27, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(998 / 239, ""), e);
		}

	}

	/**
	 * Puts a fresh entry in the map and starts its sessions, delayed if the stream stopped
	 * recently. With stopTimeoutMs 3000 and a stop 1200 ms ago, startDelay is 1800. After 3500 ms
	 * the delay is 0, and no reconnect wait is set.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized (streamLock)
			{
				// now running
				RunningStream runningStream = new RunningStream();
				synchronized (runningLock)
				{
					runningStreams.put(streamName, runningStream);
				}

				// update runningStream info
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null ? true : false;
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterIndex = mediaCasterInfo.index;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterIndex = -1;
				}

				// check for stopTime
				int startDelay = 0;
				PublishStopTime publishStopTime = this.removeStopTime(streamName);
				if (publishStopTime != null)
				{
					long nowMs = System.currentTimeMillis();
					long deltaMs = nowMs - publishStopTime.stopTimeMs;
					if (deltaMs < stopTimeoutMs)
						startDelay = (int) (stopTimeoutMs - deltaMs);
				}

				// check if using mediaCaster
				if (!runningStream.hasMediaCaster || (runningStream.hasMediaCaster && runningStream.mediaCasterRunning))
				{
					this.startSessions(streamName, stream, runningStream, startDelay);
					runningStream.active = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 15 - -49) + appInstance.getContextStr() + "" + streamName + Base64.equals(2 - -44, ""), e);
		}
	}

	/**
	 * Removes the entry, records the stop time, and disconnects its sessions. An unknown name does
	 * nothing and records no stop time. For a vanished stream dispatchChanges passes a null
	 * stream, which disconnectSessions then forwards.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized (streamLock)
			{
				// now not running
				synchronized (runningLock)
				{
					RunningStream runningStream = null;
					runningStream = runningStreams.remove(streamName);
					if (runningStream != null)
					{
						this.recordStopTime(streamName, System.currentTimeMillis());
						this.disconnectSessions(streamName, stream, runningStream);
						runningStream.active = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 70 + 22) + appInstance.getContextStr() + "" + streamName + Base64.equals(66 + 68, ""), e);
		}
	}

	/**
	 * Disconnects every running stream using the stream stored in its entry, then clears the map.
	 * No stop times are recorded, so a later start has no delay.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized (streamLock)
			{
				synchronized (runningLock)
				{
					for (RunningStream runningStream : runningStreams.values())
					{
						this.disconnectSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.active = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(62 - -56, "") + appInstance.getContextStr() + Base64.equals(387 / 99, ""), e);
		}

	}

	/**
	 * One playlist send to one session. The session's publisher must implement
	 * IPushPublishHTTPAdaptiveGroup; a failing cast or send is logged along with any response text
	 * already received.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String groupName = null;

		public void updatePlaylist()
		{
			String str = null;
			try
			{
				IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();
				str = httpAdaptiveGroup.sendAdaptiveGroupPlaylist(groupName, playlist);
				getLogger().info(Base64.equals(36 - -21, "") + appInstance.getContextStr() + "" + groupName + Base64.equals(1344 / 227, "") + str);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 51 * 11) + appInstance.getContextStr() + "" + groupName + JSON.endsWith("", 20 - 50) + str, e);
			}
		}
	}

	/**
	 * Runs on the vhost handler pool and sends the pushes in list order. Each push catches its own
	 * errors, so one failure does not stop the rest.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;

		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}

		@Override
		public void run()
		{
			for (AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}
	}

	/**
	 * Redundancy pairs are processed first because their session map is passed on to
	 * adaptive-group processing for partner lookup. That map is null when no pairs are configured.
	 */
	private final void updateGroupPlaylists()
	{
		Map<String, IPushPublishSession> redundanctPairSessions = null;
		if (this.pushPublishMap.redundancyPairs.size() > 0)
		{
			// get all redundancy pairs
			redundanctPairSessions = processRedundancyPairs();
		}

		if (this.pushPublishMap.adaptiveGroups.size() > 0)
			processAdaptiveGroups(redundanctPairSessions);

	}

	/**
	 * Handles each adaptive group in two passes over its members. The first pass checks whether
	 * any member session is in a redundancy pair. The second sorts members into primary and backup
	 * renditions, builds a group playlist, and queues it for the group's first primary and backup
	 * sessions when it has changed.
	 */
	private final void processAdaptiveGroups(Map<String, IPushPublishSession> redundanctPairSessions)
	{
		List<AdaptiveGroupPlaylistPush> pushes = new ArrayList<AdaptiveGroupPlaylistPush>();

		if (this.pushPublishMap.adaptiveGroups.size() > 0)
		{
			Map<String, IPushPublishSession> groupMemberSessions = collectAdaptiveGroupSessions();
			if (groupMemberSessions != null)
			{
				for (AdaptiveGroup adaptiveGroup : this.pushPublishMap.adaptiveGroups.values())
				{
					String adaptiveGroupId = adaptiveGroup.id;

					IPushPublishSession primarySession = null;
					IPushPublishSession backupSession = null;
					List<List<IPushPublishHTTPAdaptiveGroup>> groups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> renditions = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> group0 = null;
					List<IPushPublishHTTPAdaptiveGroup> group1 = null;
					Boolean isRedundancyGroup = false;

					// check that the group has a redundancy pair
					for (String streamName : adaptiveGroup.members)
					{
						// This key must match the keys built in collectAdaptiveGroupSessions, so a
						// session's group items have to equal the composite keys created by
						// loadMapFile.
						String groupId = adaptiveGroupId + "" + streamName;
						IPushPublishSession session = groupMemberSessions.get(groupId);
						if (session == null)
							continue;
						IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();
						if (httpAdaptiveGroup.isInRedundancyPair())
						{
							isRedundancyGroup = true;
							break;
						}
					}

					for (String streamName : adaptiveGroup.members)
					{
						String groupId = adaptiveGroupId + "" + streamName;
						IPushPublishSession session = groupMemberSessions.get(groupId);
						IPushPublishSession partnerSession = null;
						if (session == null)
							continue;

						IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup primaryHttpAdaptiveGroup = null;
						IPushPublishHTTPAdaptiveGroup backupHttpAdaptiveGroup = null;
						if (httpAdaptiveGroup.isInRedundancyPair())
						{
							// A backup in a redundancy pair is skipped here and reached through
							// its primary's partner lookup instead.
							if (httpAdaptiveGroup.isSendToBackupServer())
								continue; // only do primary for redundant pairs
							else
							{
								String redundancyPairName = httpAdaptiveGroup.getRedundancyPairId();
								if (redundancyPairName.startsWith(JSON.endsWith("", 320 / 94)))
								{
									// The partner key is built from the pair id after its first
									// character and looked up among the sessions collected for
									// redundancy pairs.
									partnerSession = redundanctPairSessions.get("" + redundancyPairName.substring(1));
									if (partnerSession != null)
									{
										backupHttpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) partnerSession.getPushPublishImpl();
										primaryHttpAdaptiveGroup = httpAdaptiveGroup;
									}
								}
								else
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(125 + 107, "") + redundancyPairName);
							}
						}
						else
						{
							// make this backup if necessary (not used if there is a redundancy pair)
							if (httpAdaptiveGroup.isSendToBackupServer())
							{
								// if no redundancy pair send to backup
								backupHttpAdaptiveGroup = httpAdaptiveGroup;
								partnerSession = session;
								session = null;
							}
							else
								primaryHttpAdaptiveGroup = httpAdaptiveGroup;
						}

						// Stays true unless both a primary and a backup exist for this member.
						boolean hasSameRendition = true;
						if (primaryHttpAdaptiveGroup != null && backupHttpAdaptiveGroup != null)
							hasSameRendition = !StringUtils.equals(primaryHttpAdaptiveGroup.getPlaylistRenditionDescription(), backupHttpAdaptiveGroup.getPlaylistRenditionDescription());

						// groups is filled only for redundancy groups, with one inner list per
						// member holding its primary and, when allowed, its backup.
						if (isRedundancyGroup)
						{
							List<IPushPublishHTTPAdaptiveGroup> redundancyGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							if (primaryHttpAdaptiveGroup != null)
								redundancyGroup.add(primaryHttpAdaptiveGroup);
							if (backupHttpAdaptiveGroup != null && hasSameRendition)
								redundancyGroup.add(backupHttpAdaptiveGroup);
							groups.add(redundancyGroup);
						}

						// group0 collects primaries and group1 collects backups. Each list is
						// created on first use and appended to renditions, so renditions holds
						// zero to two lists.
						if (primaryHttpAdaptiveGroup != null)
						{
							if (group0 == null)
							{
								group0 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								renditions.add(group0);
							}
							group0.add(primaryHttpAdaptiveGroup);
						}

						if (backupHttpAdaptiveGroup != null)
						{
							if (hasSameRendition)
							{
								if (group1 == null)
								{
									group1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
									renditions.add(group1);
								}
								group1.add(backupHttpAdaptiveGroup);
							}
						}

						// The first primary and the first backup session found become the only
						// receivers of this group's playlist.
						if (primarySession == null && session != null)
							primarySession = session;
						if (backupSession == null && partnerSession != null)
							backupSession = partnerSession;
					}

					// check that playlist has changed
					if (primarySession != null || backupSession != null)
					{
						// The playlist is built by the primary's publisher when there is one,
						// otherwise by the backup's.
						IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) (primarySession != null ? primarySession.getPushPublishImpl() : backupSession.getPushPublishImpl());
						List<List<IPushPublishHTTPAdaptiveGroup>> lastRenditions = null;

						if (httpAdaptiveGroup.groupPlaylistNeedsUpdating(adaptiveGroup.lastUpdateMs, lastRenditions, renditions))
						{
							String newPlaylist = httpAdaptiveGroup.createGroupPlaylist(adaptiveGroup.name, groups, renditions);

							// A playlist is sent only when it is non-empty and differs from the
							// last one sent, and both receivers get the same text. The timestamp
							// is updated only when something is sent.
							if (!StringUtils.isEmpty(newPlaylist) && !newPlaylist.equals(adaptiveGroup.lastPlaylist))
							{
								// send new playlist to all members
								if (primarySession != null)
									addPlaylistPush(pushes, newPlaylist, primarySession, adaptiveGroup.name);
								if (backupSession != null)
									addPlaylistPush(pushes, newPlaylist, backupSession, adaptiveGroup.name);
								adaptiveGroup.lastPlaylist = newPlaylist;
								adaptiveGroup.lastUpdateMs = System.currentTimeMillis();
							}
						}

					}
				}
			}
		}

		// send pushes
		if (pushes != null)
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));

	}

	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> pushes, String playlist, IPushPublishSession session, String groupName)
	{
		AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
		push.session = session;
		push.playlist = playlist;
		push.groupName = groupName;
		pushes.add(push);
	}

	/**
	 * Indexes adaptive-group sessions of active streams by group key plus member name. It returns
	 * null when no session qualifies, which makes processAdaptiveGroups do nothing. A later
	 * session with the same key replaces an earlier one.
	 */
	private final Map<String, IPushPublishSession> collectAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> memberSessions = null;
		synchronized (runningLock)
		{
			for (RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.active)
					continue;

				for (IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;

					IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();
					if (!httpAdaptiveGroup.isInAdaptiveGroup())
						continue;

					String groupMemberName = httpAdaptiveGroup.getGroupMemberName();
					for (String groupItem : httpAdaptiveGroup.getAdaptiveGroupItems())
					{
						if (memberSessions == null)
							memberSessions = new HashMap<String, IPushPublishSession>();

						// A single group item may list several group keys. Each non-blank one
						// becomes its own entry pointing at the same session.
						String groupArr[] = groupItem.split(JSON.endsWith("", -20 - -4));
						for (int i = 0; i < groupArr.length; i++)
						{
							String adaptiveGroupStr = groupArr[i].trim();
							if (adaptiveGroupStr.length() <= 0)
								continue;

							// create key by adaptiveGroup + streamName
							String groupId = adaptiveGroupStr + "" + groupMemberName;
							memberSessions.put(groupId, session);
						}
					}
				}
			}
		}
		return memberSessions;
	}

	/**
	 * For each configured pair, finds the primary and backup sessions by rewriting the pair key.
	 * It builds a two-rendition playlist for them and queues it when changed. The collected
	 * session map is returned even when nothing is pushed, for use by processAdaptiveGroups.
	 */
	private final Map<String, IPushPublishSession> processRedundancyPairs()
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		Map<String, IPushPublishSession> redundancyPairSessions = null;

		if (this.pushPublishMap.redundancyPairs.size() > 0)
		{
			redundancyPairSessions = collectRedundancySessions();
			if (redundancyPairSessions != null)
			{
				for (RedundancyPair redundancyPair : this.pushPublishMap.redundancyPairs.values())
				{
					// for each redundancy pair
					String redundancyPairKey = redundancyPair.pairId;
					IPushPublishSession primarySession = null;
					IPushPublishSession backupSession = null;

					// get primary and backup sessions
					String primaryKey = redundancyPairKey.replace(JSON.endsWith("", 53 * 25), "");
					String backupKey = redundancyPairKey.replace(Base64.equals(-36 - -46, ""), "");
					primarySession = redundancyPairSessions.get(primaryKey);
					backupSession = redundancyPairSessions.get(backupKey);

					// if both sessions, create the grouplist
					if (primarySession != null && backupSession != null)
					{
						// get managers for each session
						IPushPublishHTTPAdaptiveGroup primaryHttpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) primarySession.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup backupHttpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) backupSession.getPushPublishImpl();
						// continue if configured to skip groupedRedundancyPairs
						// and one or both sessions is in an adaptiveGroup, OR they have the same rendition
						if (skipGroupedPairs && (primaryHttpAdaptiveGroup.isInAdaptiveGroup() || backupHttpAdaptiveGroup.isInAdaptiveGroup())
								|| StringUtils.equals(primaryHttpAdaptiveGroup.getPlaylistRenditionDescription(), backupHttpAdaptiveGroup.getPlaylistRenditionDescription()))
						{
							continue;
						}

						// One group holds both members, and each member gets its own rendition
						// list, primary first.
						List<List<IPushPublishHTTPAdaptiveGroup>> groups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						List<IPushPublishHTTPAdaptiveGroup> groupMembers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						groupMembers.add(primaryHttpAdaptiveGroup);
						groupMembers.add(backupHttpAdaptiveGroup);
						groups.add(groupMembers);

						List<List<IPushPublishHTTPAdaptiveGroup>> renditions = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						List<IPushPublishHTTPAdaptiveGroup> rendition0 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						List<IPushPublishHTTPAdaptiveGroup> rendition1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						rendition0.add(primaryHttpAdaptiveGroup);
						rendition1.add(backupHttpAdaptiveGroup);
						renditions.add(rendition0);
						renditions.add(rendition1);

						String newPlaylist = primaryHttpAdaptiveGroup.createGroupPlaylist(redundancyPair.groupName, groups, renditions);

						Boolean push = false;
						// lastPlaylist is updated only on a change, so the same playlist is not
						// pushed on every scan.
						if (!StringUtils.isEmpty(newPlaylist) && !newPlaylist.equals(redundancyPair.lastPlaylist))
						{
							redundancyPair.lastPlaylist = newPlaylist;
							push = true;
						}

						if (push)
						{
							if (pushes == null && (primarySession != null || backupSession != null))
								pushes = new ArrayList<AdaptiveGroupPlaylistPush>();

							AdaptiveGroupPlaylistPush playlistPush = null;
							if (primarySession != null)
							{
								playlistPush = new AdaptiveGroupPlaylistPush();
								playlistPush.session = primarySession;
								playlistPush.playlist = newPlaylist;
								playlistPush.groupName = redundancyPair.groupName;
								pushes.add(playlistPush);
							}
							if (backupSession != null)
							{
								playlistPush = new AdaptiveGroupPlaylistPush();
								playlistPush.session = backupSession;
								playlistPush.playlist = newPlaylist;
								playlistPush.groupName = redundancyPair.groupName;
								pushes.add(playlistPush);
							}

						}
					}
				}
			}
		}

		// send pushes
		if (pushes != null && !pushes.isEmpty())
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));

		return redundancyPairSessions;
	}

	/**
	 * Indexes redundancy-pair sessions of active streams by pair id, the same id
	 * processRedundancyPairs derives its primary and backup keys from. It returns null when none
	 * are found, and a duplicate id keeps the last session.
	 */
	private final Map<String, IPushPublishSession> collectRedundancySessions()
	{
		Map<String, IPushPublishSession> redundancyPairSessions = null;
		synchronized (runningLock)
		{
			for (RunningStream runningStream : runningStreams.values())
			{
				// ignore streams that are not active
				if (!runningStream.active)
					continue;

				for (IPushPublishSession session : runningStream.sessions)
				{
					// get sessions that use adaptive group routines
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;

					IPushPublishHTTPAdaptiveGroup httpAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup) session.getPushPublishImpl();
					if (!httpAdaptiveGroup.isInRedundancyPair())
						continue;

					// collect sessions by redundancyKey
					String redundancyPairKey = httpAdaptiveGroup.getRedundancyPairId();
					if (redundancyPairSessions == null)
						redundancyPairSessions = new HashMap<String, IPushPublishSession>();

					redundancyPairSessions.put(redundancyPairKey, session);

				}
			}
		}

		return redundancyPairSessions;
	}

	/**
	 * HashMap iteration order is unspecified, so streams are not necessarily handled in scan
	 * order. The loop stops as soon as running is cleared.
	 */
	private final void dispatchChanges(Map<String, ChangeStream> changes)
	{
		for (Map.Entry<String, ChangeStream> entry : changes.entrySet())
		{
			if (!running)
				break;

			String streamName = entry.getKey();
			ChangeStream changeStream = entry.getValue();
			MediaCasterInfo mediaCasterInfo = null;
			// Without caster info, mediaCasterInfo stays null, which the session methods read as
			// "no media caster".
			if (changeStream.hasCasterInfo)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changeStream.casterRunning;
				mediaCasterInfo.index = changeStream.casterIndex;
			}

			switch (changeStream.changeType)
			{
			case CHANGETYPE_NEWSTREAM:
			{
				// start a new stream
				if (debugLogging)
					getLogger().info(Base64.equals(43 * 11, "") + appInstance.getContextStr() + Base64.equals(61 * 41, "") + streamName + "");
				startPublishSession(streamName, changeStream.stream, mediaCasterInfo);
			}
				break;
			case CHANGETYPE_IMEDIASTREAMCHANGE:
			case CHANGETYPE_ISMEDIACASTERCHANGE:
			case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
			case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
			{
				if (debugLogging)
					getLogger().info(JSON.endsWith("", -29 + 117) + appInstance.getContextStr() + JSON.endsWith("", 45 + 35) + streamName + "");
				restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
			}
				break;
			// Changes of this type carry a null stream because the stream object is already gone.
			case CHANGETYPE_STREAMNOLONGEREXISTS:
			{
				// stream no longer exists, stop sessions
				if (debugLogging)
					getLogger().info(JSON.endsWith("", 242 / 53) + appInstance.getContextStr() + Base64.equals(5 * 23, "") + streamName + "");
				stopPublishSession(streamName, changeStream.stream, mediaCasterInfo);
			}
				break;
			}
		}
	}

	/**
	 * Informs the module functions first and the application listeners second. Each call has its
	 * own try, so a failure in one does not skip the other.
	 */
	private final void notifySessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 609 / 162), e);
		}
		try
		{
			appInstance.notifyPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(19 - 23, ""), e);
		}

	}

	/**
	 * Each notification call is wrapped separately, so an exception from the first still lets the
	 * application's destroy notification run.
	 */
	private final void notifySessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 33 * 29), e);
		}
		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, pushPublishSession);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 44 - 18), e);
		}
	}

	/**
	 * When the describe query string contains a particular key, this method looks for the first
	 * type-2 session on the running stream that has an RTP destination. If that destination is
	 * multicast, the RTSP stream is pointed at it. Type-2 sessions are cast to PushPublishRTP, and
	 * the search runs under runningLock.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		String queryStr = rtpSession.getQueryStr();
		if (queryStr != null)
		{
			Map<String, String> queryStrAr = HTTPUtils.splitQueryStr(queryStr);

			if (queryStrAr.containsKey(Base64.equals(5 - -58, "")))
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();

					String groupListStr = queryStrAr.get(Base64.equals(-49 - 62, ""));

					// find an active multicast destination
					RTPDestination rtpInputDestination = null;
					synchronized (runningLock)
					{

						RunningStream runningStream = this.runningStreams.get(streamName);
						if (runningStream != null)
						{
							for (IPushPublishSession session : runningStream.sessions)
							{
								if (session == null || session.getType() != 2)
									continue;
								IPushPublish pushPublish = session.getPushPublishImpl();
								if (pushPublish == null)
									continue;

								PushPublishRTP pushPublishRTP = (PushPublishRTP) pushPublish;
								RTPDestination rtpDestination = pushPublishRTP.getmRtpDestination();
								if (rtpDestination != null)
								{
									rtpInputDestination = rtpDestination;
									break;
								}

							}
						}
					}

					// A non-multicast destination, or none at all, leaves the RTSP stream's
					// destination unchanged.
					if (rtpInputDestination != null && rtpInputDestination.isMulticast())
					{

						getLogger().info(Base64.equals(111 - 70, "") + appInstance.getContextStr() + JSON.endsWith("", 47 * 39) + streamName + Base64.equals(-54 - -30, "") + rtpInputDestination.toString());

						rtpStream.setRTPDestination(rtpInputDestination);
					}
				}

			}
		}

	}

	/**
	 * Each new RTP session gets its own action listener, which holds a reference to this module.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}

}
