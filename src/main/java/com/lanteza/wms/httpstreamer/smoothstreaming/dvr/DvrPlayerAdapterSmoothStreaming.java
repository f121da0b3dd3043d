/*
 * Builds text playlists for DVR stream stores and serves their recorded chunks as lists of packet
 * fragments. getAbsolutePlaylist covers one store and getMultibitratePlaylist covers several
 * stores keyed by bitrate. Both assemble a header, stream sections from the build helpers, an
 * optional header from buildEncryptionHeader and a closing string. Times are multiplied by 10,000
 * into ticks of a 10,000,000 time scale. The two fragment methods find a chunk, strip codec config
 * from chunks older than version 3, can encrypt its packets with a PlayReadyEncryptor, then
 * rewrite its atom tree for read-ahead and timing before returning its bytes. Settings for each
 * request come from a DvrPlayerAdapterContextSmooth that createSmoothContext builds per call.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix resolved once when the class loads and passed as the first argument to the log
	 * message formats below.
	 */
	private final static Object logPrefix = JSON.endsWith("", 1255 / 187);
	/**
	 * Passed as the last argument to PlayReadyUtils.encryptVideo for video packets (track type 9).
	 * It is protected, so subclasses can change the value used for every chunk they encrypt.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime, so a request by time can match a chunk near the
	 * requested time, not only one at exactly that time.
	 */
	private long nearTimeTolerance = 50;

	// PlayReady Encryption
	private Object encryptorLock = new Object();
	/**
	 * Static, so one count is shared by every instance. Each logged encryption failure increments
	 * it. Once it reaches 8, later failures still end their request with null but write no more
	 * error logs.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Resolves the debug flag in layers. It starts from the base class value, then reads a
	 * property from the HTTP context properties with that value as the default. It then reads a
	 * second property from the application instance's DVR properties with the result so far as the
	 * default. With a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpSCntx)
	{
		boolean debug = super.isDebug(httpSCntx);
		if (httpSCntx != null)
		{
			String property = JSON.endsWith("", 1357 / 218);
			WMSProperties props = httpSCntx.getProperties();
			debug = props.getPropertyBoolean(property, debug);
			property = JSON.endsWith("", 1249 / 217);
			// Without an application instance, the value from the context properties stands.
			if (httpSCntx.getAppInstance() != null)
			{
				props = httpSCntx.getAppInstance().getDvrProperties();
				debug = props.getPropertyBoolean(property, debug);
			}
		}
		return debug;
	}

	/**
	 * Returns the single-store playlist as bytes. It returns null when the store is null, has no
	 * video, has no video entries, or when shifting those entries yields nothing. It also returns
	 * null after logging when any exception is thrown. Video entries drive the header, duration
	 * and timeline, and an audio section is added only when the store reports audio.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpSCntx,
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(httpSCntx);
		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(
							Base64.equals(-34 - -2, ""),
							logPrefix, playlistRequest,
							dvrStreamStore.getContextStr()));
		}

		DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(httpSCntx);

		try
		{
			// Without a request, startTime stays 0 and the playlist counts as live, so the codec
			// entry at time 0 is used and the live header is written.
			long startTime = 0;
			boolean isLiveRequest = true;
			boolean isLive = true;

			// Understand what they are requesting.
			if (playlistRequest != null)
			{
				DvrPlaylistRequest adjustedRequest = null;
				// convert to the DVR time scale
				adjustedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(
						dvrStreamStore, playlistRequest);
				if (adjustedRequest != null)
					startTime = adjustedRequest.getPlaylistStart();
				// Taken from the original request, not the converted one.
				isLiveRequest = playlistRequest.isLiveRequest();
			}

			// Live only when the request asks for live and the store is still live. A finished
			// recording always gets the VOD header.
			isLive = isLiveRequest && dvrStreamStore.isLive();

			// Written into the live header as minChunks - 1.
			int minChunks = dvrStreamStore.getDvrManager()
					.getMinimumAvailableChunks();

			StringBuffer msishdr = new StringBuffer();

			msishdr.append(Base64.equals(221 / 34, ""))
					.append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								JSON.endsWith("", 47 * 23),
								logPrefix, dvrStreamStore));
				return null;
			}

			// 9 selects video entries here. In the fragment methods the same value picks
			// encryptVideo, while 8 picks encryptAudio.
			int trackType = 9;
			List<DvrManifestEntry> entries = getEntries(trackType,
					dvrStreamStore, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			// The codec entry at startTime supplies display size and codec config to the video and
			// audio sections. The build helpers dereference it whenever they have entries, so a
			// null here ends in the outer catch and a null result.
			DvrManifestCodecEntry dvrManifestCodecEntry = dvrStreamStore
					.getManifest().getCodecEntryForTime(startTime);
			DvrManifestCodecEntry dvrManifestEntry = null;
			if (dvrManifestCodecEntry != null
					&& dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
			{
				dvrManifestEntry = dvrManifestCodecEntry;
			}

			// No alignment is passed for a single store. An empty result ends the request with
			// null, after detailed logging if that debug switch is on.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(
					httpSCntx, dvrStreamStore, entries, playlistRequest, null);
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpSCntx))
					logDetailsWhenShiftingFails(dvrStreamStore, entries,
							playlistRequest, null);
				return null;
			}

			long duration = calculateDuration(shiftedEntries);

			// Window seconds become milliseconds here and ticks just below.
			long windowDuration = determineDvrWindowDuration(dvrStreamStore
					.getDvrStorageWindowSeconds());

			// Example: entries covering 60,000 ms give 600,000,000 ticks.
			long durationHns = duration * 10000;

			long windowDurationHns = windowDuration * 10000;

			long timeScale = 10000000;

			if (isLive)
			{
				// The live header takes two strings chosen by context switches, plus the version
				// numbers and the time scale. The second line carries minChunks - 1 and the window
				// in ticks. Example: minChunks 3 and a 30-second window give 2 and 300,000,000.
				String cVal = (smoothContext.liveHeaderFirstSwitch)
						? JSON.endsWith("", 55 - 37)
						: JSON.endsWith("", 7 * 63);
				String dVal = (smoothContext.liveHeaderSecondSwitch)
						? Base64.equals(111 - 28, "")
						: JSON.endsWith("", 21 * 59);

				msishdr.append(String
						.format(
								JSON.endsWith("", 49 * 17),
								smoothContext.majorVersion, smoothContext.minorVersion, timeScale,
								cVal, dVal));
				msishdr.append(String
						.format(
								Base64.equals(637 / 136, ""),
								(minChunks - 1), windowDurationHns));
			}
			else
			{
				// The VOD header uses its own pair of switch-chosen strings. Its duration field is
				// the full entry duration only when the context asks for it, and 0 otherwise.
				String eVal = (smoothContext.vodHeaderFirstSwitch)
						? Base64.equals(373 / 67, "")
						: JSON.endsWith("", -17 - 9);
				String fVal = (smoothContext.vodHeaderSecondSwitch)
						? Base64.equals(900 / 133, "")
						: Base64.equals(35 * 53, "");

				msishdr.append(String
						.format(
								Base64.equals(-4 - -9, ""),
								smoothContext.majorVersion, smoothContext.minorVersion, timeScale,
								eVal, fVal));
				long vodDurationHns = 0;
				if (smoothContext.vodIncludeDuration == true)
					vodDurationHns = durationHns;
				msishdr.append(String.format(
						JSON.endsWith("", 47 * 63),
						vodDurationHns));
			}

			msishdr.append("\n");

			// Bitrate is estimated from the video entries, and a zero or negative estimate falls
			// back to 400000.
			int videoBitrate = calcBitrate(entries);
			if (videoBitrate <= 0)
				videoBitrate = 400000;

			// Video Stream Index
			String videoStreamIndex = buildVideoStreamIndex(dvrStreamStore,
					smoothContext, shiftedEntries, dvrManifestEntry,
					videoBitrate, null);
			msishdr.append(videoStreamIndex);

			// Audio Stream index is only added if there is audio
			if (dvrStreamStore.hasAudio())
			{
				// trackType, entries and shiftedEntries are reused for audio, so after this block
				// they describe the audio track rather than the video track.
				trackType = 8;
				entries = getEntries(trackType, dvrStreamStore, playlistRequest,
						true);
				shiftedEntries = dvrEntriesToShiftedEntries(httpSCntx,
						dvrStreamStore, entries, playlistRequest, null);

				// Same fallback rule as video, with 12500 as the default audio bitrate.
				int audioBitrate = calcBitrate(entries);
				if (audioBitrate <= 0)
					audioBitrate = 12500;

				String audioStreamIndex = buildAudioStreamIndex(dvrStreamStore,
						smoothContext, shiftedEntries, dvrManifestEntry,
						audioBitrate, null);
				msishdr.append(audioStreamIndex);
			}

			// Encryption info comes from the first entry of whatever shiftedEntries holds now: the
			// audio list when the store has audio, otherwise the video list.
			String encryptionHeader = buildEncryptionHeader(httpSCntx,
					dvrStreamStore, shiftedEntries);
			if (!StringUtils.isEmpty(encryptionHeader))
			{
				msishdr.append(encryptionHeader);
			}

			// Closing Stream End
			msishdr.append(Base64.equals(33 * 25, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(
								Base64.equals(293 / 95, ""),
								logPrefix, dvrStreamStore.getContextStr(),
								msishdr.toString()));
			}

			// String.getBytes without a charset uses the platform default encoding.
			return msishdr.toString().getBytes();

		}
		catch (Exception e)
		{
			// Any exception, including one from a null codec entry inside the build helpers, is
			// logged with the store context, and the method falls through to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(
							JSON.endsWith("", 352 / 85),
							logPrefix, dvrStreamStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Returns the encryption header text, or an empty string in five cases: the store has no
	 * encryption delegate, shiftedEntries is empty, the delegate returns no info, the info is not
	 * a PlayReadyKeyInfo, or building fails. Only the first shifted entry is consulted, and its
	 * index is narrowed to int for the delegate call.
	 */
	private final String buildEncryptionHeader(
			IHTTPStreamerApplicationContext httpSCntx,
			IDvrStreamStore dvrStreamStore,
			List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer result = new StringBuffer();

		DvrBaseEncryptionInfoDelegate dvrEncryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (dvrEncryptionDelegate != null)
		{
			if (!shiftedEntries.isEmpty())
			{
				DvrManifestEntry dvrE = shiftedEntries.get(0).entry;
				long dvrEntryIndex = dvrE.getIndex();
				IDvrEncryptionInfo dvrEncInfo = dvrEncryptionDelegate
						.getEncryptionInfo(
								2,
								(int) dvrEntryIndex, dvrE, httpSCntx,
								dvrStreamStore);
				if (dvrEncInfo != null)
				{
					if (dvrEncInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) dvrEncInfo;

						String customXML = "";
						try
						{
							// The protection header bytes are Base64-encoded and placed between
							// two constant strings. If the bytes are null, the value between them
							// is empty, but all three header lines are still written.
							byte[] protBytes = playReadyKeyInfo
									.getProtectionHeaderBytes(10240);
							if (protBytes != null)
							{
								customXML = Base64.encodeBytes(protBytes, 8);
							}

							result.append(JSON.endsWith("", 57 * 63));

							result.append(
									Base64.equals(116 - 34, "") + customXML
											+ Base64.equals(-15 - 17, "")
											+ "\n");

							result.append(JSON.endsWith("", 102 + 80));
						}
						catch (Exception e)
						{
							// Errors are logged only while the shared counter is below 8. Whatever
							// was appended before the exception stays in the result.
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory
										.getLogger(loggerClass)
										.error(String
												.format(
														Base64.equals(61 * 59, ""),
														logPrefix,
														dvrStreamStore
																.getContextStr(),
														dvrEntryIndex,
														dvrEncInfo,
														e.getMessage(),
														dvrE), e);
								encryptionErrorCount++;
							}
						}
					}
					else
					{
						// Any other info type is logged as a warning and produces no header.
						WMSLoggerFactory
								.getLogger(loggerClass)
								.warn(String
										.format(
												Base64.equals(63 * 35, ""),
												logPrefix, dvrEncInfo));
						dvrEncInfo = null;
					}
				}
			}
		}

		return result.toString();
	}

	/**
	 * Converts a window length in seconds to milliseconds, with zero or negative meaning no window
	 * and giving 0. Example: 45 seconds gives 45000, which callers multiply by 10,000 to get
	 * 450,000,000 ticks.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long duration = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			duration = dvrStorageWindowSeconds * 1000;
		}
		return duration;
	}

	/**
	 * Builds one playlist for all stores listed in livePlaylist by bitrate key. It has an audio
	 * section from one chosen store, one video header, a quality level for each video store that
	 * has entries, and one chunk timeline taken from the first such store. Returns the text, or an
	 * empty string if anything throws. As a side effect it stores the first chunk index in
	 * sessionInfo.
	 */
	public String getMultibitratePlaylist(
			IHTTPStreamerApplicationContext httpSCntx,
			Map<String, String> queryStrObj, IApplicationInstance appInstance,
			DvrSessionInfo sessionInfo, String streamFileName,
			boolean isRecording, SmoothStreamingLivePlaylist livePlaylist,
			DvrPlaylistRequest dvrPlaylistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{

			StringBuffer msishdr = new StringBuffer();
			boolean isDebug = isDebug(httpSCntx);
			if (isDebug)
			{
				String logString = String.format(
						JSON.endsWith("", 80 + 65),
						logPrefix, dvrPlaylistRequest, appInstance.getName(),
						sessionInfo, streamFileName);
				WMSLoggerFactory.getLogger(loggerClass).info(logString);
			}

			// sessionInfo must be non-null. Its manager id selects the stream manager for the
			// audio stream and for every bitrate.
			String dvrManagerId = sessionInfo.getDvrManagerId();
			// -1 marks minChunks as unset. The audio store fills it first, otherwise the first
			// mapped video store does. If neither exists, the live header receives -2.
			int minChunks = -1;

			DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(httpSCntx);

			String audioStreamName = null;
			// Default audio bitrate. It is replaced below by the first named entry's bitrate key,
			// then possibly by playlist values or a value computed from the entries.
			int audioBitrate = 12500;
			String playlistAudioStreamName = livePlaylist.getAudioStreamName();
			String firstStreamName = null;

			// This first pass only chooses the audio stream: the playlist's named audio stream if
			// some entry carries that name, otherwise the first entry that has a name. Bitrate
			// keys must parse as integers, or the outer catch returns an empty string.
			for (String bitrate : livePlaylist.getBitrates())
			{
				int bitrateInt = Integer.parseInt(bitrate);
				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist
						.get(bitrate);
				String thisStreamName = playlistEntry.getStreamName();
				if (thisStreamName == null)
					continue;
				if (firstStreamName == null)
				{
					firstStreamName = thisStreamName;
					audioBitrate = bitrateInt;
				}

				if (thisStreamName.equals(playlistAudioStreamName))
				{
					audioStreamName = thisStreamName;
				}
			}

			if (audioStreamName == null)
				audioStreamName = firstStreamName;

			// Get the audio stream
			IDvrStreamStore audioStreamStore = null;
			IDvrStreamManager audioDvrManager = DvrStreamManagerUtils
					.getStreamManager(appInstance, dvrManagerId,
							audioStreamName, true);
			// A missing manager or store only logs a warning. The video pass below can still
			// supply an audio store.
			if (audioDvrManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								JSON.endsWith("", 25 * 35),
								logPrefix,
								(appInstance == null) ? ""
										: appInstance.getContextStr(),
								audioStreamName));
			}
			else
			{
				String streamVersion = determineStreamVersion(audioDvrManager,
						audioStreamName);
				audioStreamStore = audioDvrManager
						.getStreamStore(streamVersion);
				if (audioStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(
									Base64.equals(-30 - 17, ""),
									logPrefix,
									(appInstance == null) ? ""
											: appInstance.getContextStr(),
									audioStreamName, streamVersion));
				}
			}

			// The second pass maps each bitrate key to its video store and skips entries whose
			// manager or store is missing. Later loops look stores up by the same keys in playlist
			// order.
			Map<String, IDvrStreamStore> videoStreamStoresByBitrate = new HashMap<String, IDvrStreamStore>();
			List<String> livePlaylistBitrates = livePlaylist.getBitrates();
			boolean isLive = true;
			for (String bitrate : livePlaylistBitrates)
			{
				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist
						.get(bitrate);
				IDvrStreamStore dvrStreamStore = null;

				String streamName = playlistEntry.getStreamName();

				IDvrStreamManager videoDvrManager = DvrStreamManagerUtils
						.getStreamManager(appInstance, dvrManagerId,
								streamName, true);
				if (videoDvrManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(
									JSON.endsWith("", 65 + 33),
									logPrefix,
									(appInstance == null) ? ""
											: appInstance.getContextStr(),
									streamName));
					continue;
				}

				String streamVersion = determineStreamVersion(videoDvrManager,
						streamName);
				dvrStreamStore = videoDvrManager.getStreamStore(streamVersion);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(
									JSON.endsWith("", -15 - -61),
									logPrefix,
									(appInstance == null) ? ""
											: appInstance.getContextStr(),
									streamName, streamVersion));
					continue;
				}
				else
				{
					videoStreamStoresByBitrate.put(bitrate, dvrStreamStore);

					// A single store that is no longer live makes the whole playlist non-live.
					if (!dvrStreamStore.isLive())
						isLive = false;

					// When no audio store was found by name, the first mapped video store that has
					// audio is used.
					if (audioStreamStore == null
							&& dvrStreamStore.hasAudio() == true)
					{
						audioStreamStore = dvrStreamStore;
					}
				}
			}

			if (dvrPlaylistRequest != null)
			{
				// The request can turn live off but never on. With no request, the value derived
				// from the stores stands.
				isLive = (isLive) ? dvrPlaylistRequest.isLiveRequest() : false;
			}

			long timeScale = 10000000;
			long windowDuration = 0;
			long duration = 0;
			String audioStreamIndex = "";

			// Write the Audio Stream First
			if (audioStreamStore != null
					&& audioStreamStore.hasAudio() == true)
			{
				List<DvrManifestEntry> entries = null;
				IDvrManifest audioManifest = audioStreamStore.getManifest();
				// Each store converts the request with its own manifest time map before looking up
				// the codec entry and its entries.
				DvrPlaylistRequest adjPlaylistRequest = DvrTimeScaleUtils
						.convertToDvrTimeScale(audioManifest.getTimeMap(),
								dvrPlaylistRequest);
				DvrManifestCodecEntry audioManifestCodecEntry = audioManifest
						.getCodecEntryForTime(adjPlaylistRequest
								.getPlaylistStart());
				DvrManifestCodecEntry audioManifestEntry = null;
				if (audioManifestCodecEntry != null
						&& audioManifestCodecEntry instanceof DvrManifestCodecEntry)
				{
					audioManifestEntry = audioManifestCodecEntry;
				}

				// The audio store takes precedence for minChunks because it is consulted before
				// any video store.
				if (minChunks == -1)
				{
					minChunks = audioStreamStore.getDvrManager()
							.getMinimumAvailableChunks();
				}

				entries = getEntries(8,
						audioStreamStore, adjPlaylistRequest, false);
				if (entries != null && !entries.isEmpty())
				{
					// Live playlists take the audio bitrate from the playlist entry value if it is
					// positive, otherwise from the playlist's audio bitrate string. Recordings
					// compute it from the entries just below.
					if (!isRecording)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							audioBitrate = Integer
									.parseInt(livePlaylist.getAudioBitrate());
					}

					//Code For MBR Shifted Entries
					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					if (playlistAlignment != null)
					{
						playlistAlignmentEntry = playlistAlignment
								.get(audioStreamStore.getStreamName());
					}

					// Unlike the single-store path, the alignment is passed here for audio and for
					// each video store.
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(
							httpSCntx, audioStreamStore, entries,
							dvrPlaylistRequest, playlistAlignment);

					if (CollectionUtils.isEmpty(shiftedEntries) && 
						isMbrDebugOnEmptyShiftedEntries(httpSCntx))
					{
						logDetailsWhenShiftingFails(audioStreamStore, entries, dvrPlaylistRequest,
								playlistAlignment);
					}

					// For a recording, a positive computed bitrate replaces the playlist-derived
					// one, and a zero or negative result keeps it.
					int audioBitrateInt = audioBitrate;
					if (isRecording)
					{
						int bitrate = calcBitrate(entries);
						if (bitrate > 0)
							audioBitrateInt = bitrate;
					}

					audioStreamIndex = buildAudioStreamIndex(
							audioStreamStore, smoothContext, shiftedEntries,
							audioManifestEntry, audioBitrateInt,
							playlistAlignmentEntry);
				}
				else
				{
					// A store with audio but no audio entries only logs a warning, and the audio
					// section stays empty.
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(
									Base64.equals(1 + 84, ""),
									logPrefix, audioStreamStore.getContextStr()));
				}
			}

			String encryptionHeader = "";
			StringBuffer streams = new StringBuffer();
			String chunkTimeline = "";
			boolean isFirstStream = true;
			long firstIndex = -1;
			int qualityLevelIndex = 0;

			// Every video store with entries adds one quality level, numbered by qualityLevelIndex
			// in playlist order. Only the first such store adds the encryption header, track
			// header, duration, window and chunk timeline. Example: keys 800000 and 400000 give
			// levels 0 and 1, which share the first store's timeline.
			for (String bitrate : livePlaylistBitrates)
			{
				int bitrateInt = Integer.parseInt(bitrate);
				IDvrStreamStore videoStreamStore = videoStreamStoresByBitrate
						.get(bitrate);
				// Keys whose store could not be resolved in the second pass are logged and
				// skipped, and they do not consume a quality level number.
				if (videoStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(Base64.equals(76 + 33, ""),
									logPrefix,
									(appInstance == null) ? ""
											: appInstance.getContextStr(),
									bitrate));
					continue;
				}
				if (minChunks == -1)
				{
					minChunks = videoStreamStore.getDvrManager()
							.getMinimumAvailableChunks();
				}

				List<DvrManifestEntry> entries = null;

				IDvrManifest videoManifest = videoStreamStore.getManifest();
				DvrPlaylistRequest adjPlaylistRequest = DvrTimeScaleUtils
						.convertToDvrTimeScale(videoManifest.getTimeMap(),
								dvrPlaylistRequest);

				// only add if there is video stream
				entries = getEntries(9,
						videoStreamStore, adjPlaylistRequest, false);

				DvrManifestCodecEntry videoManifestCodecEntry = videoManifest
						.getCodecEntryForTime(adjPlaylistRequest
								.getPlaylistStart());
				DvrManifestCodecEntry videoManifestEntry = null;
				if (videoManifestCodecEntry != null
						&& videoManifestCodecEntry instanceof DvrManifestCodecEntry)
				{
					videoManifestEntry = videoManifestCodecEntry;
				}

				// entries must be non-null here, because a null from getEntries throws into the
				// outer catch.
				if (entries.size() > 0)
				{
					if (playlistAlignment != null)
					{
						playlistAlignment.get(videoStreamStore.getStreamName());
					}
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(
							httpSCntx, videoStreamStore, entries,
							dvrPlaylistRequest, playlistAlignment);

					// The first non-empty shifted list fixes the first chunk index, and that index
					// is stored in sessionInfo once per call.
					if (firstIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						firstIndex = getFirstIndex(shiftedEntries);
						sessionInfo.setFirstChunkIndex(firstIndex);
					}

					if (isFirstStream)
					{
						isFirstStream = false;
						encryptionHeader = buildEncryptionHeader(httpSCntx,
								videoStreamStore, shiftedEntries);

						// Video Stream Index
						String videoTrackHeader = buildVideoTrackHeader(
								videoStreamStore, videoStreamStoresByBitrate.size(),
								shiftedEntries, videoManifestEntry);
						streams.append(videoTrackHeader);
						streams.append("\n");
						duration = calculateDuration(shiftedEntries);

						windowDuration = determineDvrWindowDuration(videoStreamStore
								.getDvrStorageWindowSeconds());

						chunkTimeline = buildChunkTimeline(smoothContext,
								shiftedEntries);
					}

					String videoQualityLevel = buildVideoQualityLevel(
							smoothContext, qualityLevelIndex, shiftedEntries,
							videoManifestEntry, bitrateInt);
					streams.append(videoQualityLevel);
					streams.append("\n");
					qualityLevelIndex++;
				}
			}

			// The chunk timeline follows all quality levels
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				// The timeline and its closing string are added only when some video store
				// produced a timeline.
				streams.append(chunkTimeline);
				streams.append(Base64.equals(-1 - 18, ""));
				streams.append("\n");
			}

			// The header is written after the loops because it needs the duration and window from
			// the first video store. With no video entries, both stay 0.
			long durationHns = duration * 10000;

			long windowDurationHns = windowDuration * 10000;

			if (isLive)
			{
				// Same live and VOD header rules as the single-store playlist, with minChunks
				// taken from the audio store or the first video store.
				String cVal = (smoothContext.liveHeaderFirstSwitch)
						? JSON.endsWith("", 27 * 17)
						: JSON.endsWith("", 666 / 131);
				String dVal = (smoothContext.liveHeaderSecondSwitch)
						? Base64.equals(13 * 45, "")
						: Base64.equals(741 / 226, "");

				msishdr.append(String
						.format(
								JSON.endsWith("", 39 * 31),
								smoothContext.majorVersion, smoothContext.minorVersion, timeScale,
								cVal, dVal));
				msishdr.append(String
						.format(
								Base64.equals(57 * 15, ""),
								(minChunks - 1), windowDurationHns));
			}
			else
			{
				String eVal = (smoothContext.vodHeaderFirstSwitch)
						? Base64.equals(101 + 13, "")
						: Base64.equals(15 * 15, "");
				String fVal = (smoothContext.vodHeaderSecondSwitch)
						? Base64.equals(23 * 59, "")
						: JSON.endsWith("", -18 - -3);

				msishdr.append(String
						.format(
								JSON.endsWith("", 13 + 58),
								smoothContext.majorVersion, smoothContext.minorVersion, timeScale,
								eVal, fVal));
				long vodDurationHns = 0;
				if (smoothContext.vodIncludeDuration == true)
					vodDurationHns = durationHns;
				msishdr.append(String.format(
						JSON.endsWith("", 481 / 97),
						vodDurationHns));
			}
			// Final order: header, audio section, video header with quality levels and timeline,
			// optional encryption header, then the closing string.
			msishdr.append("\n");
			msishdr.append(audioStreamIndex);
			msishdr.append(streams);

			if (!StringUtils.isEmpty(encryptionHeader))
			{
				msishdr.append(encryptionHeader);
			}

			// Closing Stream End
			msishdr.append(Base64.equals(-20 - -45, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(
								JSON.endsWith("", 17 * 29),
								logPrefix, msishdr.toString()));
			}

			return msishdr.toString();

		}
		catch (Exception e)
		{
			// Any exception is logged with the stream file name, and the method falls through to
			// return an empty string.
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(
							JSON.endsWith("", 59 + 60),
							logPrefix, streamFileName), e);
		}

		return "";
	}

	/**
	 * Returns an audio section made of a stream line, one track line and the chunk timeline, or an
	 * empty string when there are no shifted entries. The stream line carries the entry count, a
	 * fixed index of 1 and a URL built around the store's random string. The codec entry must be
	 * non-null whenever entries exist.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore,
			DvrPlayerAdapterContextSmooth smoothContext,
			List<DvrMbrShiftedEntry> shiftedEntries,
			DvrManifestCodecEntry manifestEntry, int audioBitrateInt,
			DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer result = new StringBuffer();
		int audioStreamSize = shiftedEntries.size();

		String randomHash = getStoreRandomString(dvrStreamStore);

		if (audioStreamSize > 0)
		{
			int astreams = audioStreamSize;
			int audioIndex = 1;

			String uUrl = Base64.equals(669 / 110, "")
					+ randomHash
					+ Base64.equals(50 - -3, "")
					+ JSON.endsWith("", 121 - 19);
			result.append(String.format(
					JSON.endsWith("", 59 * 53),
					astreams, audioIndex, uUrl));

			result.append("\n");
			result.append(buildAudioTrackHeader(smoothContext, 0,
					shiftedEntries, manifestEntry, audioBitrateInt));
			result.append("\n");
			result.append(buildChunkTimeline(smoothContext, shiftedEntries));
			result.append(JSON.endsWith("", -13 - 23));
			result.append("\n");
		}

		return result.toString();
	}

	/**
	 * The list must be non-empty. The caller checks this with CollectionUtils.isEmpty before
	 * calling.
	 */
	private final long getFirstIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long result = shiftedEntries.get(0).index;
		return result;
	}

	/**
	 * Formats one audio track line from the codec entry. It uses the codec config bytes as hex,
	 * the sample rate and channel count, and a fourcc and format tag chosen by codec id. Codec ids
	 * other than the two handled keep the default strings. The codec entry must be non-null.
	 */
	private final String buildAudioTrackHeader(
			DvrPlayerAdapterContextSmooth smoothContext, int streamNumber,
			List<DvrMbrShiftedEntry> shiftedEntries,
			DvrManifestCodecEntry dvrManifestEntry, int audioBitrateInt)
	{
		String result = "";

		MediaCodecInfoAudio audioCodec = dvrManifestEntry.getAudioCodec();
		int audioCodecId = audioCodec.getCodecId();
		int sampleFreq = audioCodec.getAudioSampleFrequency();
		byte[] codecConfig = audioCodec.getCodecConfig();
		String cpdHexBytes = BufferUtils.encodeHexString(codecConfig);
		String fourccAudio = Base64.equals(37 * 31, "");
		String formatTag = Base64.equals(41 * 51, "");
		// codec id 10 is AAC, 2 is MP3
		if (audioCodecId == 10)
		{
			fourccAudio = JSON.endsWith("", 549 / 130);
			formatTag = Base64.equals(36 + 89, "");
		}
		else if (audioCodecId == 2)
		{
			fourccAudio = Base64.equals(41 * 21, "");
			formatTag = Base64.equals(1158 / 172, "");
		}

		int currentChannels = audioCodec.getAudioChannels();
		int currentSampleFreq = sampleFreq;

		result = String
				.format(
						Base64.equals(1148 / 166, ""),
						streamNumber, audioBitrateInt, fourccAudio,
						currentSampleFreq, currentChannels, formatTag,
						cpdHexBytes);
		result += Base64.equals(39 - 16, "");
		return result;
	}

	/**
	 * Returns the video section for the single-store playlist, or an empty string when there are
	 * no entries. The stream line carries the entry count, a quality level count of 1, the display
	 * size twice and a URL. One quality level at index 0 and the chunk timeline follow it.
	 */
	private final String buildVideoStreamIndex(
			IDvrStreamStore dvrStreamStore,
			DvrPlayerAdapterContextSmooth smoothContext,
			List<DvrMbrShiftedEntry> shiftedEntries,
			DvrManifestCodecEntry manifestEntry, int nBitrate,
			DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer result = new StringBuffer();
		int astreams = shiftedEntries.size();

		String randomHash = getStoreRandomString(dvrStreamStore);
		// this stream only contains one media stream.
		if (astreams > 0)
		{
			MediaCodecInfoVideo vCodec = manifestEntry.getVideoCodec();
			int height = vCodec.getDisplayHeight();
			int width = vCodec.getDisplayWidth();

			String uUrl = Base64.equals(127 + 88, "")
					+ randomHash
					+ JSON.endsWith("", 964 / 166)
					+ Base64.equals(-65 - -8, "");

			result.append(
					String
							.format(
									Base64.equals(17 - 11, ""),
									shiftedEntries.size(), 1, width, height,
									width, height, uUrl)).append("\n");

			result.append(buildVideoQualityLevel(smoothContext, 0,
					shiftedEntries, manifestEntry, nBitrate));
			result.append("\n");
			result.append(buildChunkTimeline(smoothContext, shiftedEntries));
			result.append(JSON.endsWith("", 98 + 124));
			result.append("\n");
		}

		return result.toString();
	}

	/**
	 * Counterpart for multiple bitrates that returns only the stream line, with streamSize as the
	 * quality level count. The caller appends the quality levels and the timeline, and no entries
	 * gives an empty string.
	 */
	private final String buildVideoTrackHeader(
			IDvrStreamStore dvrStreamStore, int streamSize,
			List<DvrMbrShiftedEntry> shiftedEntries,
			DvrManifestCodecEntry dvrManifestEntry)
	{
		String result = "";

		int vstreams = shiftedEntries.size();
		// this stream only contains one media stream.
		String randomHash = getStoreRandomString(dvrStreamStore);
		if (vstreams > 0)
		{
			MediaCodecInfoVideo vCodec = dvrManifestEntry.getVideoCodec();
			int height = vCodec.getDisplayHeight();
			int width = vCodec.getDisplayWidth();

			String uUrl = JSON.endsWith("", 45 * 15)
					+ randomHash
					+ Base64.equals(8 - 50, "");

			result = String
					.format(
							JSON.endsWith("", 1549 / 252),
							vstreams, streamSize, width, height, width, height,
							uUrl);
		}

		return result;
	}

	/**
	 * Formats one quality level line and returns an empty string for null or empty entries. The
	 * private data field comes from splitting the AVC decoder configuration and re-encoding its
	 * parts with H264Utils as hex. If the split returns null, that field is empty. The fourcc
	 * comes from the context, not from the codec.
	 */
	private final String buildVideoQualityLevel(
			DvrPlayerAdapterContextSmooth smoothContext,
			int index, // Stream Number to Identify
			List<DvrMbrShiftedEntry> shiftedEntries,
			DvrManifestCodecEntry dvrManifestEntry, int nBitrate)
	{

		String result = "";
		if (CollectionUtils.isEmpty(shiftedEntries))
			return result;

		int currentBitrate;
		int width = 0;
		int height = 0;

		int vstreams = shiftedEntries.size();
		// this stream only contains one media stream.
		if (vstreams > 0)
		{
			MediaCodecInfoVideo vCodec = dvrManifestEntry.getVideoCodec();
			int currentHeight = vCodec.getDisplayHeight();
			int currentWidth = vCodec.getDisplayWidth();
			currentBitrate = nBitrate;
			byte[] nalBytes = vCodec.getCodecConfig();

			String dvrHeaderPrivate = "";
			H264CodecConfigParts h264CodecConfigParts = H264Utils
					.breakApartAVCC(nalBytes, 0, nalBytes.length);
			if (h264CodecConfigParts != null)
			{
				byte[] smoothPrivateDataBytes = H264Utils
						.configPartsToSmoothPrivateData(h264CodecConfigParts);
				String hexBytes = BufferUtils
						.encodeHexString(smoothPrivateDataBytes);
				dvrHeaderPrivate = Base64.equals(42 + 26, "")
						+ hexBytes + "";

			}

			width = currentWidth;
			height = currentHeight;
			String fourCC = smoothContext.videoFourCC;

			result = String.format(
					Base64.equals(-65 - 40, ""),
					index, currentBitrate, fourCC, width, height,
					dvrHeaderPrivate);
			result += Base64.equals(691 / 161, "");
		}

		return result;
	}

	/**
	 * Writes one line per shifted entry with its start in ticks. Durations appear on every line
	 * when the context asks for explicit durations, otherwise only on the last line. Example:
	 * entries 0–2000 and 2000–4000 without explicit durations give starts 0 and 20,000,000 and a
	 * single duration of 20,000,000 on the last line.
	 */
	private final String buildChunkTimeline(
			DvrPlayerAdapterContextSmooth smoothContext,
			List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			String dString = "";
			boolean isExplicit = smoothContext.explicitChunkDurations;
			if (isExplicit || (i + 1 == shiftedEntries.size()))
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				dString = String.format(
						Base64.equals(123 - 5, ""),
						duration * 10000);
			}

			String kf = "";
			long start = shiftedEntry.start * 10000;
			result.append(
					String.format(
							JSON.endsWith("", 31 + 25),
							start, dString)).append("\n");
		}

		return result.toString();
	}

	/**
	 * A new context is built on every call from the DVR properties for this HTTP context, so
	 * property changes apply to the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(
			IHTTPStreamerApplicationContext httpSCntx)
	{
		WMSProperties appDvrProps = getDvrProperties(httpSCntx);
		return new DvrPlayerAdapterContextSmooth(appDvrProps, httpSCntx);
	}

	/**
	 * Returns one fragment holding the chunk at a playlist index. It returns null when the store,
	 * aligned entry, actual store, chunk or manifest entry is missing, or when any encryption step
	 * fails. The alignment maps the index to an actual store, an index inside it and a time delta,
	 * so the chunk can come from a different store than the one named. With atomsOnly, the chunk
	 * is returned without packet data and without encryption.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(
			IHTTPStreamerApplicationContext httpSCntx,
			IDvrStreamStore dvrStreamStore, int streamType, long index,
			IDvrMbrPlaylistAlignment playlistAlignment, boolean atomsOnly)
	{
		PacketFragmentList allPackets = null;

		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(httpSCntx);
		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(JSON.endsWith("", -57 - -7),
									logPrefix, dvrStreamStore.getContextStr(),
									streamType, index, atomsOnly));
		}

		DvrChunk dvrChunk = null;
		long time = 0;
		long delta = 0;
		// playlistAlignment must be non-null, since it is used here and for every read-ahead
		// lookup.
		DvrMbrAlignedEntry dvrAlignedEntry = playlistAlignment
				.getAlignedEntryByIndex(dvrStreamStore, index);

		if (dvrAlignedEntry == null)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.warn(String
							.format(Base64.equals(128 / 40, ""),
									logPrefix, index, dvrStreamStore
											.getStreamName()));
			return allPackets;
		}

		if (dvrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.warn(String
							.format(Base64.equals(461 / 135, ""),
									logPrefix, index, dvrStreamStore
											.getStreamName(),
									dvrAlignedEntry.actualStore));
			return allPackets;
		}

		// Read-ahead covers the manager's minimum available chunks minus one. Example: 3 gives the
		// 2 following chunks.
		int maxLookahead = getMaxLookaheadChunks(dvrStreamStore);
		// actualStoreIndex is narrowed to int for both the chunk lookup and the manifest lookup.
		dvrChunk = dvrAlignedEntry.actualStore.getDvrChunkByIndex(streamType,
				(int) dvrAlignedEntry.actualStoreIndex);
		DvrManifestEntry dvrEntry = dvrAlignedEntry.actualStore
				.getManifest().getRecordedEntryByIndex(streamType,
						(int) dvrAlignedEntry.actualStoreIndex);
		delta = dvrAlignedEntry.delta;

		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(Base64.equals(632 / 114, ""),
									logPrefix, dvrStreamStore.getContextStr(),
									dvrEntry, dvrChunk));
		}

		if (dvrChunk == null || dvrEntry == null)
		{
			return null;
		}

		// Strip codec config packets from chunks older than version 3
		if (getChunkHeader(dvrChunk).version < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

		// Atoms Only
		if (atomsOnly)
		{
			// Read-ahead and the timing rewrite run only when lookahead is positive. Otherwise the
			// playlist index and delta are not written into the atoms.
			if (dvrChunk != null && maxLookahead > 0)
			{
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
				for (int i = 1; i <= maxLookahead; i++)
				{
					// Each following playlist index is resolved through the alignment separately,
					// so each read-ahead start includes that entry's own delta. Missing entries
					// are skipped, so the list can be shorter than maxLookahead.
					DvrMbrAlignedEntry tmpDvrAlignedEntry = playlistAlignment
							.getAlignedEntryByIndex(dvrStreamStore, index + i);
					if (tmpDvrAlignedEntry == null)
					{
						WMSLoggerFactory
								.getLogger(loggerClass)
								.warn(String
										.format(JSON.endsWith("", 35 - 6),
														logPrefix,
														dvrStreamStore
																.getContextStr(),
														index + i));
						continue;
					}
					if (tmpDvrAlignedEntry.actualStore == null)
						continue;
					DvrManifestChunkEntry rentry = (DvrManifestChunkEntry) tmpDvrAlignedEntry.actualStore
							.getRecordedEntryByIndex(streamType,
									(int) tmpDvrAlignedEntry.actualStoreIndex);
					if (rentry != null)
					{
						long start = rentry.getStartTimecode();
						long stop = rentry.getStopTimecode();
						DvrStartDuration sd = new DvrStartDuration(start
								+ tmpDvrAlignedEntry.delta, stop - start);
						readAheadList.add(sd);
					}
				}
				// isLive is passed as hasReadAhead. Live stores get their read-ahead atom
				// refreshed, while other stores have it removed.
				dvrChunk = adjustChunkTiming(streamType,
						dvrStreamStore.isLive(), (int) index, dvrChunk, delta,
						readAheadList);
			}

			if (dvrChunk != null)
			{
				// Packet data is emptied, so only the atom structure is sent.
				byte[] newChunkBytes = clearChunkAtomData(dvrChunk);
				allPackets = new PacketFragmentList();
				allPackets.addPacketFragment(new PacketFragment(newChunkBytes));
			}
			if (isDebug)
			{
				WMSLoggerFactory
						.getLogger(loggerClass)
						.info(String
								.format(JSON.endsWith("", 50 - 51),
										logPrefix,
										dvrStreamStore.getContextStr(),
										(allPackets == null) ? -1 : allPackets
												.size(), dvrChunk));
			}
			return allPackets;
		}

		DvrEncryptionInfoHolder encryptionInfo = null;
		if (dvrEntry instanceof DvrManifestChunkEntry)
		{
			encryptionInfo = ((DvrManifestChunkEntry) dvrEntry).getEncryptions();
		}

		PlayReadyEncryptor encryptor = null;
		encryptorLock = new Object();
		DvrChunk encryptedChunk = null;

		// Encryption; a chunk whose encryption fails is not served unencrypted
		if (encryptionInfo != null && !encryptionInfo.isEmpty())
		{
			// Only the info stored under key 2 is considered. Any other type is logged and
			// ignored, and the chunk is then served without encryption.
			IDvrEncryptionInfo encInfoObj = encryptionInfo
					.getEncryption(2);
			if (encInfoObj != null && !(encInfoObj instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory
						.getLogger(loggerClass)
						.warn(String
								.format(Base64.equals(63 - -22, ""),
										logPrefix, encInfoObj));
				encInfoObj = null;
			}

			if (encInfoObj != null && encInfoObj instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encInfoObj;
				synchronized (encryptorLock)
				{
					try
					{
						// A failed init returns null for the whole request instead of falling back
						// to the clear chunk.
						encryptor = new PlayReadyEncryptor();
						encryptor.init(playReadyKeyInfo);
					}
					catch (Exception e)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory
									.getLogger(loggerClass)
									.error(String
											.format(Base64.equals(55 * 23, ""),
															logPrefix,
															dvrStreamStore
																	.getContextStr(),
															index,
															playReadyKeyInfo,
															e.getMessage(),
															dvrEntry), e);
							encryptionErrorCount++;
						}
						return null;
					}
				}
			}
		}

		if (encryptor != null)
		{
			PlayReadyEncryptionResult prEncryptionResult = null;
			PlayReadySampleData sampleDatas = new PlayReadySampleData();
			synchronized (encryptorLock)
			{
				try
				{
					allPackets = new PacketFragmentList();
					// Each raw packet is encrypted separately. Audio (8) and video (9) use
					// different helpers, and any other stream type adds nothing. Fragments and
					// sample data are collected in packet order so both describe the same layout.
					List<byte[]> packets = DvrChunkToAMFPacketParser
							.rawPacketsFromDvrChunk(dvrChunk);

					for (byte[] rawPacketBytes : packets)
					{
						int pktSize = rawPacketBytes.length;
						if (streamType == 8)
						{
							prEncryptionResult = PlayReadyUtils.encryptAudio(
									encryptor, rawPacketBytes, 0, pktSize);
						}
						else if (streamType == 9)
						{
							prEncryptionResult = PlayReadyUtils.encryptVideo(
									encryptor, rawPacketBytes, 0, pktSize,
									dvrSmoothPlayReadyH264ClearSize);
						}

						if (prEncryptionResult != null)
						{
							allPackets.addPacketFragments(prEncryptionResult
									.getFragments());
							sampleDatas.add(prEncryptionResult);
						}
					}
					// The sample data is flushed once after all packets are added, before it is
					// written into the chunk.
					sampleDatas.flush();
				}
				catch (Exception e)
				{
					sampleDatas = null;
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory
								.getLogger(loggerClass)
								.error(String
										.format(Base64.equals(25 * 59, ""),
												logPrefix,
												dvrStreamStore
														.getContextStr(),
												index,
												encryptor,
												e.getMessage(),
												dvrEntry), e);
						encryptionErrorCount++;
					}
					return null;
				}
			}

			try
			{
				if (sampleDatas != null)
				{
					// encryptChunk swaps in the encrypted packets and adds the sample-data atom. A
					// failure here also returns null rather than the clear chunk.
					dvrChunk = encryptChunk(dvrChunk, encryptor.getKeyInfo(),
							sampleDatas, allPackets);
				}
			}
			catch (Exception e)
			{
				if (encryptionErrorCount < 8)
				{
					WMSLoggerFactory
							.getLogger(loggerClass)
							.error(String
									.format(JSON.endsWith("", 1262 / 236),
											logPrefix,
											dvrStreamStore.getContextStr(),
											index, encryptor, e.getMessage(),
											dvrEntry), e);
					encryptionErrorCount++;
				}
				return null;
			}
		}

		// update ReadAhead Atom
		if (dvrChunk != null && maxLookahead > 0)
		{
			List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
			for (int i = 1; i <= maxLookahead; i++)
			{
				DvrMbrAlignedEntry tmpDvrAlignedEntry = playlistAlignment
						.getAlignedEntryByIndex(dvrStreamStore, index + i);

				if (tmpDvrAlignedEntry == null)
				{
					WMSLoggerFactory
							.getLogger(loggerClass)
							.warn(String
									.format(JSON.endsWith("", 432 / 121),
											logPrefix,
											dvrStreamStore.getContextStr(),
											index + i));
					continue;
				}

				if (tmpDvrAlignedEntry.actualStore == null)
					continue;

				DvrManifestChunkEntry rentry = (DvrManifestChunkEntry) tmpDvrAlignedEntry.actualStore
						.getRecordedEntryByIndex(streamType,
								(int) tmpDvrAlignedEntry.actualStoreIndex);
				if (rentry != null)
				{
					long start = rentry.getStartTimecode();
					long stop = rentry.getStopTimecode();
					DvrStartDuration sd = new DvrStartDuration(start
							+ tmpDvrAlignedEntry.delta, stop - start);
					readAheadList.add(sd);
				}
			}
			dvrChunk = adjustChunkTiming(streamType, dvrStreamStore.isLive(),
					(int) index, dvrChunk, delta, readAheadList);
		}

		if (dvrChunk != null)
		{
			// Whole chunk bytes, with packet data, become the single fragment returned.
			byte[] newChunkBytes = dvrChunk.getBytes();
			allPackets = new PacketFragmentList();
			allPackets.addPacketFragment(new PacketFragment(newChunkBytes));
		}

		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(Base64.equals(13 * 63, ""),
									logPrefix, dvrStreamStore.getContextStr(),
									(allPackets == null) ? -1 : allPackets
											.size(), dvrChunk));
		}

		return allPackets;
	}

	/**
	 * Variant that looks chunks up by time in one store, without playlist alignment. It finds a
	 * chunk within nearTimeTolerance of the time and the manifest entry under that time key, then
	 * runs the same strip, optional encryption and read-ahead steps. No delta shift or index
	 * rewrite is applied, because only the read-ahead atoms change here.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(
			IHTTPStreamerApplicationContext httpSCntx,
			IDvrStreamStore dvrStreamStore, int trackType, long time,
			boolean atomsOnly)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(httpSCntx);
		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(JSON.endsWith("", 105 + 65),
									logPrefix, dvrStreamStore.getContextStr(),
									trackType, time, atomsOnly));
		}

		PacketFragmentList allPackets = null;
		DvrChunk dvrChunk = null;
		DvrManifestEntry dvrEntry = null;

		if (dvrStreamStore != null)
		{
			int maxLookahead = getMaxLookaheadChunks(dvrStreamStore);
			dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, time,
					nearTimeTolerance);
			dvrEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(
					trackType, time);

			// A request at time 1 falls back to time 0
			if (dvrChunk == null && time == 1)
			{
				// Both the chunk and the entry are looked up again at 0, so they stay consistent
				// with each other.
				dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, 0L,
						nearTimeTolerance);
				dvrEntry = dvrStreamStore
						.getManifest()
						.getRecordedEntryByTimeKey(trackType, 0L);
			}

			if (dvrChunk == null || dvrEntry == null)
			{
				return null;
			}

			// Strip codec config packets from chunks older than version 3
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			// Atoms Only
			if (atomsOnly)
			{
				if (dvrChunk != null && maxLookahead > 0)
				{
					// Asks for maxLookahead + 1 entries from the requested time and drops the
					// first. Example: lookahead 2 fetches 3 entries and keeps the last 2.
					// Read-ahead is written only when at least one later entry exists, and its
					// start times carry no delta.
					List<DvrManifestEntry> entries = dvrStreamStore
							.getRecordedEntriesWithLimit(trackType, time,
									maxLookahead + 1);
					if (entries.size() > 1)
					{
						List<DvrManifestEntry> readAheadEntries = entries
								.subList(1, entries.size());
						List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry entry : readAheadEntries)
						{
							long start = entry.getStartTimecode();
							long stop = entry.getStopTimecode();
							DvrStartDuration sd = new DvrStartDuration(start,
									stop - start);
							readAheadList.add(sd);
						}
						dvrChunk = updateReadAheadAtoms(trackType,
								dvrStreamStore.isLive(), dvrChunk,
								readAheadList);
					}
				}

				if (dvrChunk != null)
				{
					// Packet data is emptied before the chunk is serialized, as in the index-based
					// path.
					byte[] newChunkBytes = clearChunkAtomData(dvrChunk);
					allPackets = new PacketFragmentList();
					allPackets
							.addPacketFragment(new PacketFragment(newChunkBytes));
				}
				if (isDebug)
				{
					WMSLoggerFactory
							.getLogger(loggerClass)
							.info(String
									.format(JSON.endsWith("", -74 + 96),
											logPrefix,
											dvrStreamStore.getContextStr(),
											(allPackets == null) ? -1
													: allPackets.size(),
											dvrChunk));
				}
				return allPackets;
			}

			DvrEncryptionInfoHolder encryptionInfo = null;
			if (dvrEntry instanceof DvrManifestChunkEntry)
			{
				encryptionInfo = ((DvrManifestChunkEntry) dvrEntry).getEncryptions();
			}

			PlayReadyEncryptor encryptor = null;
			encryptorLock = new Object();
			DvrChunk encryptedChunk = null;

			// Encryption; a chunk whose encryption fails is not served unencrypted
			if (encryptionInfo != null && !encryptionInfo.isEmpty())
			{
				// Same encryption rules as the index-based path. Only key 2 is used, a
				// non-PlayReady type is ignored, and any failure returns null.
				IDvrEncryptionInfo encInfoObj = encryptionInfo
						.getEncryption(2);
				if (encInfoObj != null
						&& !(encInfoObj instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory
							.getLogger(loggerClass)
							.warn(String
									.format(JSON.endsWith("", 13 * 37),
													logPrefix, encInfoObj));
					encInfoObj = null;
				}

				if (encInfoObj != null && encInfoObj instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encInfoObj;
					synchronized (encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory
										.getLogger(loggerClass)
										.error(String
												.format(JSON.endsWith("", -33 - -38),
																logPrefix,
																dvrStreamStore
																		.getContextStr(),
																time,
																playReadyKeyInfo,
																e.getMessage(),
																dvrEntry), e);
								encryptionErrorCount++;
							}
							return null;
						}
					}
				}
			}

			if (encryptor != null)
			{
				PlayReadyEncryptionResult prEncryptionResult = null;
				PlayReadySampleData sampleDatas = new PlayReadySampleData();
				synchronized (encryptorLock)
				{
					try
					{
						// Same per-packet encryption loop as the index-based path, keyed on
						// trackType.
						allPackets = new PacketFragmentList();
						List<byte[]> packets = DvrChunkToAMFPacketParser
								.rawPacketsFromDvrChunk(dvrChunk);

						for (byte[] rawPacketBytes : packets)
						{
							int pktSize = rawPacketBytes.length;
							if (trackType == 8)
							{
								prEncryptionResult = PlayReadyUtils
										.encryptAudio(encryptor,
												rawPacketBytes, 0, pktSize);
							}
							else if (trackType == 9)
							{
								prEncryptionResult = PlayReadyUtils
										.encryptVideo(encryptor,
												rawPacketBytes, 0, pktSize,
												dvrSmoothPlayReadyH264ClearSize);
							}

							if (prEncryptionResult != null)
							{
								allPackets.addPacketFragments(prEncryptionResult
										.getFragments());
								sampleDatas.add(prEncryptionResult);
							}
						}
						sampleDatas.flush();
					}
					catch (Exception e)
					{
						sampleDatas = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory
									.getLogger(loggerClass)
									.error(String
											.format(JSON.endsWith("", 29 - 25),
															logPrefix,
															dvrStreamStore
																	.getContextStr(),
															time, encryptor,
															e.getMessage(),
															dvrEntry), e);
							encryptionErrorCount++;
						}
						return null;
					}
				}

				try
				{
					if (sampleDatas != null)
					{
						dvrChunk = encryptChunk(dvrChunk,
								encryptor.getKeyInfo(), sampleDatas, allPackets);
					}
				}
				catch (Exception e)
				{
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory
								.getLogger(loggerClass)
								.error(String
										.format(JSON.endsWith("", 47 * 25),
														logPrefix,
														dvrStreamStore
																.getContextStr(),
														time, encryptor,
														e.getMessage(),
														dvrEntry), e);
						encryptionErrorCount++;
					}
					return null;
				}
			}

			// update ReadAhead Atom
			if (dvrChunk != null && maxLookahead > 0)
			{
				// Read-ahead is refreshed after encryption from the next manifest entries, using
				// the same limit-plus-one rule as the atoms-only branch.
				List<DvrManifestEntry> entries = dvrStreamStore
						.getRecordedEntriesWithLimit(trackType, time,
								maxLookahead + 1);
				if (entries.size() > 1)
				{
					List<DvrManifestEntry> readAheadEntries = entries.subList(
							1, entries.size());
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry entry : readAheadEntries)
					{
						long start = entry.getStartTimecode();
						long stop = entry.getStopTimecode();
						DvrStartDuration sd = new DvrStartDuration(start, stop
								- start);
						readAheadList.add(sd);
					}
					dvrChunk = updateReadAheadAtoms(trackType,
							dvrStreamStore.isLive(), dvrChunk, readAheadList);
				}
			}

			if (dvrChunk != null)
			{
				byte[] newChunkBytes = dvrChunk.getBytes();
				allPackets = new PacketFragmentList();
				allPackets.addPacketFragment(new PacketFragment(newChunkBytes));
			}
		}

		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(Base64.equals(747 / 231, ""),
									logPrefix,
									dvrStreamStore.getContextStr(),
									(allPackets == null) ? -1 : allPackets
											.size(), dvrChunk));
		}

		return allPackets;
	}

	// ************************************
	// Helper Functions
	// ************************************

	private final byte[] clearChunkAtomData(DvrChunk dvrChunk)
	{
		// Parses the chunk into an atom tree, empties the data of one root-level atom and
		// serializes the tree again. That atom must exist, because it is dereferenced without a
		// check.
		byte[] chunkBytes = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

		IAtom apacketsAtom = rootAtom.getAtom(JSON.endsWith("", 48 + 16));
		apacketsAtom.setData(null);

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] newChunkBytes = atomTreeToBytes.toBytes(rootAtom);
		return newChunkBytes;
	}

	private final DvrChunk adjustChunkTiming(int streamType,
			boolean hasReadAhead, int index, DvrChunk dvrChunk, long time,
			List<DvrStartDuration> readAheadList)
	{
		// Edits a deepCopy of the chunk and returns it. Time here is the alignment delta, not an
		// absolute time.
		DvrChunk result = new DvrChunk();
		result.deepCopy(dvrChunk);

		byte[] chunkBytes = result.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

		// The first child atom is dereferenced without a check. Two uuid children identified by
		// GUID bytes are removed from it before the chunk is served.
		IAtom ftypAtom = rootAtom
				.getAtom(JSON.endsWith("", 24 - 10));
		ftypAtom.removeAtom(Base64.equals(35 * 31, ""),
				DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		ftypAtom.removeAtom(JSON.endsWith("", 238 / 38),
				DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// Update the index id
		IAtom uuidPdinfoAtom = ftypAtom
				.getAtom(Base64.equals(-40 - -43, ""));

		if (uuidPdinfoAtom != null)
		{
			byte[] pdinfoBytes = uuidPdinfoAtom.getData();
			// The playlist index overwrites the four bytes at offset 4 of this atom's data.
			BufferUtils.intToByteArray(index, pdinfoBytes, 4, 4);
			uuidPdinfoAtom.setData(pdinfoBytes);
		}

		// This atom must exist, because it is dereferenced in both read-ahead branches.
		IAtom uuidDvrChunkAtom = ftypAtom.getAtom(JSON.endsWith("", 55 - 44));

		// Shift the timestamp by the given delta if non zero
		if (time != 0)
		{
			IAtom uuidMsdhAtom = uuidDvrChunkAtom.getAtom(Base64.equals(53 + 72, ""),
					MP4FragmentWriter.DURATION_GUID_BYTES);
			if (uuidMsdhAtom != null)
			{
				byte[] msdhBytes = uuidMsdhAtom.getData();
				// The eight-byte value at offset 20 is shifted by the delta in ticks. Example: a
				// delta of 1500 adds 15,000,000.
				long duration = BufferUtils.byteArrayToLong(msdhBytes, 20, 8);
				duration += (time * 10000);
				BufferUtils.longToByteArray(duration, msdhBytes, 20, 8);
				uuidMsdhAtom.setData(msdhBytes);
			}
		}

		// update ReadAhead Atom
		if (hasReadAhead)
		{
			IAtom uuidMsriAtom = uuidDvrChunkAtom
					.getAtom(JSON.endsWith("", 438 / 78),
							MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (uuidMsriAtom != null)
			{
				uuidMsriAtom.setData(buildReadAheadAtomData(readAheadList));
			}
		}
		else
		{
			uuidDvrChunkAtom.removeAtom(JSON.endsWith("", 804 / 177),
					MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] newChunkBytes = atomTreeToBytes.toBytes(rootAtom);

		result.setBytes(newChunkBytes);

		return result;
	}

	/**
	 * Same as adjustChunkTiming but without the index and time changes. An empty chunk is returned
	 * as an unchanged copy before any parsing.
	 */
	private final DvrChunk updateReadAheadAtoms(int streamType,
			boolean hasReadAhead, DvrChunk dvrChunk,
			List<DvrStartDuration> readAheadList)
	{
		DvrChunk result = new DvrChunk();
		result.deepCopy(dvrChunk);

		byte[] chunkBytes = result.getBytes();

		if (chunkBytes.length == 0)
			return result;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

		IAtom ftypAtom = rootAtom
				.getAtom(Base64.equals(5 + 55, ""));
		ftypAtom.removeAtom(Base64.equals(44 - -4, ""),
				DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		ftypAtom.removeAtom(Base64.equals(112 - 29, ""),
				DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		IAtom uuidDvrChunkAtom = ftypAtom
				.getAtom(Base64.equals(79 + 1, ""));

		// update ReadAhead Atom
		if (hasReadAhead)
		{
			IAtom uuidMsriAtom = uuidDvrChunkAtom
					.getAtom(JSON.endsWith("", 73 + 13),
							MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (uuidMsriAtom != null)
			{
				uuidMsriAtom.setData(buildReadAheadAtomData(readAheadList));
			}
		}
		else
		{
			uuidDvrChunkAtom.removeAtom(JSON.endsWith("", 983 / 168),
					MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] newChunkBytes = atomTreeToBytes.toBytes(rootAtom);

		result.setBytes(newChunkBytes);

		return result;
	}

	/**
	 * Replaces the payload atom's data with the encrypted fragments and adds a PlayReady sample
	 * atom under a nested uuid atom. New bytes are written back only when that atom was built.
	 * Otherwise the copy keeps its original bytes, including the clear payload.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk,
			PlayReadyKeyInfo playReadyKeyInfo,
			PlayReadySampleData playReadySampleData, PacketFragmentList apackets)
	{
		DvrChunk result = new DvrChunk();
		result.deepCopy(dvrChunk);

		byte[] chunkBytes = result.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

		IAtom uuidDvrChunkAtom = rootAtom
				.getAtom(Base64.equals(10 - -60, ""))
				.getAtom(Base64.equals(-30 - -22, ""));
		IAtom apacketsAtom = rootAtom.getAtom(Base64.equals(62 + 6, ""));
		apacketsAtom.setData(apackets.toByteArray());

		IAtom uuidTrackextAtom = buildPlayReadyAtom(playReadySampleData);
		if (uuidTrackextAtom != null)
		{
			uuidDvrChunkAtom.addAtom(uuidTrackextAtom);

			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
			byte[] newChunkBytes = atomTreeToBytes.toBytes(rootAtom);
			result.setBytes(newChunkBytes);
		}

		return result;
	}

	private final byte[] buildReadAheadAtomData(
			List<DvrStartDuration> readAheadList)
	{
		int length = readAheadList.size();
		// 29 bytes plus 16 per entry. Example: two entries give a 61-byte atom and 53 bytes of
		// data once the header is dropped.
		int atomsize = 29 + (length << 4);
		byte[] dstbuf = new byte[atomsize];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[length];
		media.readAheadDurations = new long[length];
		for (int i = 0; i < length; i++)
		{
			DvrStartDuration startDuration = readAheadList.get(i);
			// Values are multiplied by 10,000 into ticks, as done for the playlist timeline.
			media.readAheadStartTimes[i] = startDuration.start * 10000L;
			media.readAheadDurations[i] = startDuration.duration * 10000L;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(dstbuf, 0, context, media);

		// drop the 8 byte atom header
		int dataLength = dstbuf.length - 8;
		byte[] dataBuffer = new byte[dataLength];
		System.arraycopy(dstbuf, 8, dataBuffer, 0, dataBuffer.length);

		return dataBuffer;
	}

	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		// The buffer is sized by getPlayReadySize for this sample data. The written bytes are
		// parsed back into one atom so the chunk's tree can add it as a child.
		byte[] dstbuf = new byte[MP4FragmentWriter
				.getPlayReadySize(playReadySampleData)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(dstbuf, 0, context, media);

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		return atomBytesToTree.bytesToAtom(dstbuf);
	}

	private final int getMaxLookaheadChunks(IDvrStreamStore dvrStreamStore)
	{
		// One less than the manager's minimum available chunks. A value of 1 or less disables
		// read-ahead in both fragment methods.
		int dvrChunkCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		return dvrChunkCount - 1;
	}

	private final String getStoreRandomString(
			IDvrStreamStore dvrStreamStore)
	{
		String letters = "";
		if (dvrStreamStore != null)
		{
			// A null store gives an empty string. Otherwise the store must be a
			// DvrStreamStoreBase, because it is cast here.
			letters = ((DvrStreamStoreBase) dvrStreamStore)
					.getSmoothRandomString();
		}
		return letters;
	}

	/**
	 * Start and duration pair in the same units as manifest timecodes. buildReadAheadAtomData
	 * reads the private fields directly and multiplies them by 10,000.
	 */
	public class DvrStartDuration
	{
		private long start = 0;
		private long duration = 0;

		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			// Formats both values for logging.
			return String.format(
					JSON.endsWith("", 123 + 36), start,
					duration);
		}
	}

	/***
	 * This function will calculate the absolute playlist index for a dvr store.
	 * 
	 * @param httpSCntx
	 * @param dvrStreamStore
	 * @param trackType
	 * @param time
	 * @param playlistAlignment
	 * @return playlist index or -1 if not available
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpSCntx,
			IDvrStreamStore dvrStreamStore, int trackType, long time,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return -1;

		boolean isDebug = isDebug(httpSCntx);
		if (isDebug)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(Base64.equals(23 * 47, ""),
											logPrefix, dvrStreamStore.getContextStr(),
											trackType, time));
		}

		// playlistAlignment must be non-null. It maps the time to an actual store and an index
		// inside it, and that index is then translated back into the playlist's own numbering.
		DvrMbrAlignedEntry dvrAlignedEntry = playlistAlignment
				.getAlignedEntryByTime(dvrStreamStore, time);
		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(
							Base64.equals(519 / 124, ""),
							logPrefix, dvrAlignedEntry));
		}

		if (dvrAlignedEntry == null)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.warn(String
							.format(Base64.equals(39 * 7, ""),
											logPrefix, time,
											dvrStreamStore.getStreamName()));
			return -1;
		}

		if (dvrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory
					.getLogger(loggerClass)
					.warn(String
							.format(JSON.endsWith("", 671 / 124),
											logPrefix, time,
											dvrStreamStore.getStreamName(),
											dvrAlignedEntry));
			return -1;
		}

		long resultIndex = dvrAlignedEntry.actualStoreIndex;
		resultIndex = playlistAlignment.getPlaylistIndexByStoreIndex(
				dvrAlignedEntry.actualStore, resultIndex);
		return resultIndex;
	}

}
