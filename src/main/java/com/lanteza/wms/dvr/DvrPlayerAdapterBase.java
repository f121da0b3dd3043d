/*
 * Serves as the abstract base for DVR player adapters, and its methods share the timescale codes 9
 * for video and 8 for audio. It picks which stored stream version to serve and checks whether one
 * or more stores have playable entries for a playlist request. It fetches manifest entries in a
 * store's video or audio timescale and turns them into shifted entries that carry playlist indexes
 * and start/stop times. These follow the store's own indexes or a multi-bitrate alignment's
 * aligner items. Debug flags fall back from field defaults to application-context properties and
 * then to DVR properties, and a DVR property picks the delegate that builds playlist requests.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Shared by every static logging helper when it asks the logger factory for a logger.
	 */
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the missing-manager warning in isPlaylistReady.
	 */
	private static final Object placeholderText = Base64.equals(114+35, "");
	
	/**
	 * Fallback values for the matching is...Debug methods below; each flag is used only when no
	 * property lookup replaces it.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * Resolves the flag in layers: the field default, then the application context property, then
	 * the app instance's DVR property. Each later lookup receives the earlier result as its
	 * default value, and the DVR property is read last so it has the final say.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext apCtx)
	{
		boolean result = debug;
		if (apCtx != null) {
			result = apCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 45*33), result);
			if (apCtx.getAppInstance() != null) {
				result = apCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.equals(27*41, ""), result);
			}
		}
		return result;
	}

	/**
	 * Same layered lookup as isDebug, seeded from debugDvrShifted; when true, the shifting code
	 * logs each step it takes.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext apCtx)
	{
		boolean result = debugDvrShifted;
		if (apCtx != null) {
			result = apCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 34-9), result);
			if (apCtx.getAppInstance() != null) {
				result = apCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.equals(-51+68, ""), result);
			}
		}
		return result;
	}

	/**
	 * Same layered lookup as isDebug, seeded from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext apCtx)
	{
		boolean result = debugOnEmptyDvrShifted;
		if (apCtx != null) {
			result = apCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 51*29), result);
			if (apCtx.getAppInstance() != null) {
				result = apCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.endsWith("", 92+59), result);
			}
		}
		return result;
	}
	
	/**
	 * Same layered lookup as isDebug, seeded from debugDvrDetailsOnRecordDNE; when true, a missing
	 * alternate record also triggers a dump of store and alignment details.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext apCtx)
	{
		boolean result = debugDvrDetailsOnRecordDNE;
		if (apCtx != null) {
			result = apCtx.getProperties().getPropertyBoolean(Base64.equals(17+22, ""), result);
			if (apCtx.getAppInstance() != null) {
				result = apCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.endsWith("", 1171/194), result);
			}
		}
		return result;
	}
	
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		// Stays null when the manager is null or no fallback finds a store.
		String result = null;
		IDvrStreamStore streamStore = null;
		if (dvrStreamManager != null) {
			// A versioned store is looked up only when the name parses to a non-negative version;
			// otherwise the default streaming store is tried first, then the highest versioned
			// store.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1) {
				streamStore = dvrStreamManager.getStreamStore(streamName);
			}

			if (streamStore == null) {
				streamStore = dvrStreamManager.getDefaultStreamingStore();
			}
			if (streamStore == null) {
				streamStore = dvrStreamManager.getHighestVersionedStore();
			}
		
			if (streamStore != null) {
				result = streamStore.getStreamName();
			}
		}
		return result;
	}
	
	
	//-----------------------------------------------------------------------
	// Time range utility methods
	//-----------------------------------------------------------------------

	protected long determineDvrStartTime(long time, IDvrStreamStore dvrStreamStore)
	{
		// A null store leaves the time as given. Video (9) is used unless the store is audio-only
		// (8); a store with neither keeps 9.
		if (dvrStreamStore == null) return time;

		int timeScale = 9; //video

		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio()) {
			timeScale = 8;
		}
		return determineDvrStartTime(timeScale, time, dvrStreamStore);
	}

	protected long determineDvrEndTime(long time, IDvrStreamStore dvrStreamStore)
	{
		// Unlike the start time, the end time is not clamped to the storage window; it is only
		// snapped to the closest start time in the chosen timescale.
		if (dvrStreamStore == null) return time;
		
		int timeScale = 9; //video

		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio()) {
			timeScale = 8;
		}
		return dvrStreamStore.getClosestStartTime(timeScale, time);
	}
	
	protected long determineDvrStartTime(int timeScale, long time, IDvrStreamStore dvrStreamStore)
	{
		// A null store returns the time unsnapped.
		if (dvrStreamStore == null) return time;
		
		int dvrStorageWindowSec = dvrStreamStore.getDvrStorageWindowSeconds();
		// Clamps the requested time to the oldest point still inside the storage window, then
		// snaps it. For example, a current time of 600000 and a 300 s window give 300000, so a
		// request for 120000 becomes 300000. A window of 0 or a missing purge controller skips the
		// clamp.
		if (dvrStorageWindowSec > 0 && dvrStreamStore.getPurgeController() != null) {
			IDvrRecorderPurgeController purgeController = dvrStreamStore.getPurgeController();
			long currentTime = purgeController.getCurrentTime();
			// The 1000L literal makes the multiplication long, so a large window in seconds does
			// not overflow int arithmetic.
			currentTime = currentTime - (dvrStorageWindowSec * 1000L);
			// A window longer than the elapsed time would go negative; for example, current 100000
			// with a 300 s window clamps to 0.
			if (currentTime < 0){
				currentTime = 0;
			}
			if (time < currentTime) {
				time = currentTime;
			}
		}
		return dvrStreamStore.getClosestStartTime(timeScale, time);
	}
	
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		// Not ready when the store is missing or unloaded, has no manager (a warning is logged) or
		// has no manifest.
		if (dvrStreamStore == null || !dvrStreamStore.isLoaded()){
			return false;
		}
		
		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		if (dvrStreamManager == null){
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(39+36, ""), placeholderText, dvrStreamStore));
			return false;
		}

		IDvrManifest chunkManifest = dvrStreamStore.getManifest();
		if (chunkManifest == null){
			return false;
		}
		
		int count = 0;
		// A null request is treated as a default request, so readiness can still be checked
		// without parameters.
		if (playlistRequest == null){
			playlistRequest = new DvrPlaylistRequest();
		}

		/**
		 * Need to operate in dvrTime for these purposes
		 */
		DvrPlaylistRequest dvrTimePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(chunkManifest.getTimeMap(), playlistRequest);
		// A failed conversion also falls back to a default request, keeping the start/end reads
		// below non-null.
		if (dvrTimePlaylistRequest == null) {
			dvrTimePlaylistRequest = new DvrPlaylistRequest();
		}
		
		long startTime = dvrTimePlaylistRequest.getPlaylistStart();
		long endTime = dvrTimePlaylistRequest.getPlaylistEnd();
		
		/**
		 * We're just looking to see we have any records
		 * So just determine if we have a start or end key frame time
		 * To determine this, we're just going to check if the record of the timecode actually exists
		 */
		int timeScale = 8;
		if (dvrStreamStore.hasVideo()) {
			timeScale = 9;
		}
		// Live versus recorded is decided by the original request, while the start and end come
		// from the DVR-time copy. Live counts entries from the start onward; recorded counts
		// entries between start and end.
		if (playlistRequest.isLiveRequest()){
			count = chunkManifest.getNumberLiveEntries(timeScale, startTime);
		}else{
			count = chunkManifest.getNumberRecordedEntries(timeScale, startTime, endTime);
		}
		
		return (count > 0);
	}
	
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreList, DvrPlaylistRequest playlistRequest)
	{
		// A null or empty list is never ready. Otherwise every store must be ready, and the loop
		// stops at the first store that is not.
		if (CollectionUtils.isEmpty(dvrStoreList)) return false;
		
		for (IDvrStreamStore dvrStreamStore : dvrStoreList) {
			if (!this.isPlaylistReady(dvrStreamStore, playlistRequest)) {
				return false;
			}
		}
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Measures from the first entry's start to the last entry's stop, so the list must be in
		// time order. Fewer than two entries give 0, even when a single entry has a length. For
		// example, entries [0,2000] and [2000,4000] give 4000.
		long duration = 0;
		
		if (shiftedEntries != null){
			int count = shiftedEntries.size();
			if (count > 1){
				DvrMbrShiftedEntry lastEntry = shiftedEntries.get(count-1);
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
				duration = lastEntry.stop - firstEntry.start;
			}
		}
		return duration;
	}
	
	@Override
	public int calcBitrate(IDvrStreamStore dvrStore, int timescale, long id)
	{
		// Samples a bounded number of recorded entries (limit 5) starting from the given id and
		// averages their bitrate.
		List<DvrManifestEntry> manifestEntries = dvrStore.getManifest().getRecordedEntriesWithLimit(timescale, id, 5);
		return calcBitrate(manifestEntries);
	}

	public int calcBitrate(List<DvrManifestEntry> manifestEntries)
	{
		long size = 0;
		long duration = 0;

		int bitRate = 0;

		// Only chunk entries count toward size and duration; other entry kinds are skipped. A null
		// or empty list, or a total duration of 0, yields 0.
		if (manifestEntries != null && !manifestEntries.isEmpty()) {
			for (DvrManifestEntry manifestEntry : manifestEntries) {

				if (manifestEntry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkEntry = ((DvrManifestChunkEntry) manifestEntry);
					size += chunkEntry.getDvrArtifact().size;
					duration += chunkEntry.getDuration();
				}
			}
			if (duration > 0) {
				// The 8000 factor turns bytes per millisecond into bits per second, and the
				// product is formed in long before the division. Example: 500000 bytes over 4000
				// ms gives 8000*500000/4000 = 1000000.
				bitRate = (int) (1000 * 8 * size / duration);
			}
		}
		return bitRate;
	}
	
	/*
	 * Retrieve the entries of the store's video, or of its audio when it has no video
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean convertStartEndToKey)
	{
		if (dvrStreamStore == null) return null;
		
		// Video takes precedence when both are present; a store with neither returns null.
		if (dvrStreamStore.hasVideo()){
			return getEntries(9, dvrStreamStore, playlistRequest, convertStartEndToKey);
		}else if (dvrStreamStore.hasAudio()){
			return getEntries(8, dvrStreamStore, playlistRequest, convertStartEndToKey);
		}else{
			return null;
		}
	}	
	
	protected List<DvrManifestEntry> getEntries(int timeScale, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean convertStartEndToKey)
	{
		if (dvrStreamStore == null) return null;
		
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		
		// A null request means all live entries from time 0 in the raw timescale, with no
		// conversion or key-frame expansion.
		if (playlistRequest == null){
			return dvrManifest.getLiveEntries(timeScale, 0);
		}
		
		// live entries only for a live request on a live store
		boolean isLive = true;
		// Live entries are used only when both the request and the store are live. A live request
		// on a finished store, for example, is served from recorded entries.
		if (playlistRequest.isLiveRequest() && dvrStreamStore.isLive()){
			isLive = true;
		}else{
			isLive = false;
		}

		// need to convert to dvr time
		DvrPlaylistRequest dvrTimePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		long entriesStartTime = dvrTimePlaylistRequest.getPlaylistStart();
		//calling this method with a start time and an individual scaleType's time range will return a new start time that
		//guarantees the time range will at least contain a key frame
		if (convertStartEndToKey){
			//return keyFrame start time
			entriesStartTime = dvrManifest.expandStartTime(timeScale, entriesStartTime);
		}

		if (isLive){
			return dvrManifest.getLiveEntries(timeScale, entriesStartTime);
		}else{
			// Without a specified end the recorded range is open-ended from the start. With one,
			// the end is also widened to a key frame boundary when asked.
			if (dvrTimePlaylistRequest.hasSpecifiedEnd()){
				long entriesEndTime = dvrTimePlaylistRequest.getPlaylistEnd();
				if (convertStartEndToKey){
					entriesEndTime = dvrManifest.expandEndTime(timeScale, entriesEndTime);
				}
				return dvrManifest.getRecordedEntries(timeScale, entriesStartTime, entriesEndTime);
			}else{//no specified end time
				return dvrManifest.getRecordedEntries(timeScale, entriesStartTime);
			}
		}
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext apCtx)
	{
		// Always returns a usable properties object: a fresh empty one when the context, app
		// instance or DVR properties are missing, so callers can read keys without null checks.
		WMSProperties result = new WMSProperties();
		if (apCtx == null) return result;
		IApplicationInstance appInstance = apCtx.getAppInstance();
		if (appInstance == null) return result;
		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null) return result;
		return dvrProps;
	}
	
	//-----------------------------------------------------------------------
	// DvrPlaylistRequest methods
	//-----------------------------------------------------------------------

	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext apCtx, IDvrStreamStore dvrStreamStore, Map<String, String> params)
	{
		// Both initial values are replaced. The delegate comes from the factory below, and the
		// request is kept only when the factory returns a delegate; otherwise an empty default
		// request is returned.
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		//Determine the delegate we should use to parse the input parameters into a playlistRequest object as set above
		WMSProperties dvrProperties = getDvrProperties(apCtx);		
		// The delegate class name comes from a DVR property; when that name is empty, a built-in
		// class name is used instead.
		String playlistGeneratorClass = dvrProperties.getPropertyStr(JSON.endsWith("", 17*13), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(playlistGeneratorClass)){
			playlistGeneratorClass = Base64.equals(-79+109, "");
		}
		
		//Create an instance of the delegate
		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistGeneratorClass);
		
		//use the delegate to populate the request from the input params
		if (playlistRequestDelegate != null){
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest(apCtx, dvrStreamStore, params);
		}
		
		return playlistRequest;
	}
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext apCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> params)
	{
		// Same delegate selection as the single-store variant, but the delegate receives the whole
		// store list to build one request.
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		//Determine the delegate we should use to parse the input parameters into a playlistRequest object as set above
		WMSProperties dvrProperties = getDvrProperties(apCtx);		
		String playlistGeneratorClass = dvrProperties.getPropertyStr(Base64.equals(1315/206, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(playlistGeneratorClass)){
			playlistGeneratorClass = Base64.equals(14+41, "");
		}
		
		//Create an instance of the delegate
		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(playlistGeneratorClass);
		
		//use the delegate to populate the request from the input params
		if (playlistRequestDelegate != null){
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest(apCtx, dvrStoreList, params);
		}
		
		return playlistRequest;
	}
	
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		// Returns null when the store or its manager is missing.
		if (dvrStreamStore != null){
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null){
				return dvrManager.getEncryptionDelegate();
			}
		}
		return null;
	}

	//-----------------------------------------------------------------------
	// Api methods
	//-----------------------------------------------------------------------
	/**
	 * Returns the recorded playlist for a store
	 *	- this takes the store being at the same level and all available content is the 'playlist'
	 * @param dvrStreamStore
	 * @return List<DvrMbrShiftedEntry>
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext apCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// The first flag enables step-by-step logging of the shifting, and the second adds store
		// and alignment dumps when an alternate record is missing; output goes to the logger, not
		// the console.
		boolean caller = isMbrShiftDebug(apCtx);
		boolean callee = isDebugDetailsOnRecordDNE(apCtx);
		return dvrEntriesToShiftedEntries(caller, callee, false, dvrStreamStore, dvrEntries, playlistRequest, playlistAlignment);
	}

	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean caller, boolean callee, boolean stdOut, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		
		// A null store gets a fixed context string so log lines can still be formatted.
		String contextStr = dvrStreamStore == null ? Base64.equals(46-2, "") : dvrStreamStore.getContextStr();

		// dvrEntries must not be null; an empty list yields an empty result.
		int numRecords = dvrEntries.size();
		if (numRecords > 0) {
			DvrManifestEntry firstEntry = dvrEntries.get(0);
			// The timescale and the store index range [firstIndex, lastIndex] are taken from the
			// first and last entries, so the list is expected in index order.
			int timeScale = firstEntry.type;
			int firstIndex = firstEntry.getIndex();
			int lastIndex = dvrEntries.get(numRecords-1).getIndex();
			IDvrConstants.DvrTimeScale playlistTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStart = 0;
			// Without a request, PACKET_TIME with start 0 is used, which lets every non-null entry
			// pass the window checks.
			if (playlistRequest != null) {
				playlistTimeScale = playlistRequest.getTimeScale();
				playlistStart = playlistRequest.getPlaylistStart();
			}
			if (playlistAlignment != null) {
				// The alignment's highwater is recalculated before its entry for this stream is
				// read. If it has no entry for this stream name, nothing is added and an empty
				// list is returned.
				playlistAlignment.recalculateHighwater();
				DvrPlaylistAlignmentEntry playlistAltEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
				if (playlistAltEntry != null) {
					List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = playlistAltEntry.getStoreItems();

					// Overloaded method call
					List<DvrMbrShiftedEntry> result = dvrEntriesToShiftedEntries(caller, callee, stdOut, dvrStreamStore, playlistRequest, contextStr+contextStr+""+playlistAlignment.getDebugId(), timeScale, firstIndex, lastIndex, playlistTimeScale, playlistStart, alignerItems);
					return result;
				}
			} else {
				//First, if we're not creating an MBR playlist, then just pretend that the chunk indexes are the shifted indexes
				for (int i=0; i < numRecords; i++) {
					DvrManifestEntry entry = dvrEntries.get(i);
					if (entry != null) {
						long dvrStart = entry.getStartTimecode();
						if (isEntryWithinWindow(playlistTimeScale, playlistStart, entry) && isTimeWithinWindow(playlistTimeScale, playlistStart, dvrStart)) {
							long dvrStop = entry.getStopTimecode();
							long shiftedIndex = entry.getIndex();
							DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, entry, shiftedIndex, dvrStart, dvrStop);
							shiftedEntries.add(dvrShiftedEntry);
						}
					}
				}
			}
		}
		return shiftedEntries;
	}

	/**
	 * Maps store indexes onto playlist indexes using aligner items: each item gives a store index,
	 * a playlist index, a time delta and optionally an alternate entry from another store. Items
	 * are walked from the one covering firstIndex, and records are emitted until lastIndex is
	 * passed.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean caller, boolean callee, boolean stdOut, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, String contextStr, int timeScale, int firstIndex, int lastIndex, IDvrConstants.DvrTimeScale playlistTimeScale, long playlistStart, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		if (caller) {
			String prefix=JSON.endsWith("", 40+80) + contextStr + "";
			logMessage(stdOut, String.format(JSON.endsWith("", 84-66), prefix, playlistStart, playlistTimeScale, playlistRequest));
			logMessage(stdOut, String.format(JSON.endsWith("", -35-25), prefix, firstIndex, lastIndex));
			logAlignerItems(stdOut, prefix, alignerItems);
		}
		// An empty item list produces an empty result.
		int numItems = alignerItems.size();
		if (numItems > 0) {
			int firstItem = 0;
			// Go to the latest AlignerItem with a store record before firstIndex
			if (firstIndex > alignerItems.get(0).storeIndex) {
				for (int i=numItems-1; i>0; i--) {
					if ((alignerItems.get(i).storeIndex >= 0)
							&& (alignerItems.get(i).storeIndex < firstIndex)) {
						firstItem = i;
						break;
					}
				}
			}
			if (caller) {
				logMessage(stdOut, String.format(Base64.equals(719/138, ""), contextStr, firstItem, numItems));
			}
			
			boolean bailOut = false;
			for (int i=firstItem; i<numItems && !bailOut; i++) {
				DvrPlaylistAlignmentEntry.AlignerItem item = alignerItems.get(i);
				// An item with an alternate entry supplies one record from the alternate store.
				// Its start is the item's dvrStart, its stop adds the record's duration, and it
				// sits at the item's playlistIndex.
				if (item.altEntry != null) {
					DvrMbrAlternateEntry altEntry = item.altEntry;
					long dvrStart = item.dvrStart;
					// Are we inside out playlist time window?
					if (isEntryWithinWindow(playlistTimeScale, playlistStart, altEntry.entry) && isTimeWithinWindow(playlistTimeScale, playlistStart, dvrStart)) {
						// Get the entry from its store.
						DvrManifestEntry dvrEntry = altEntry.store.getRecordedEntryByIndex(timeScale, altEntry.entry.getIndex());
						if (dvrEntry != null) {
							long start = dvrStart;
							long stop = start + dvrEntry.getDuration();
							DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(altEntry.store, dvrEntry, item.playlistIndex, start, stop);
							if (caller) {
								logShiftedEntry(stdOut, contextStr+JSON.endsWith("", -57-41), dvrShiftedEntry);
							}
							shiftedEntries.add(dvrShiftedEntry);
						} else {
							// A missing alternate record is always logged, regardless of the debug
							// flags; the extra details are added only when callee is set.
							logMessage(stdOut, String.format(Base64.equals(60-24, ""), contextStr, timeScale, altEntry));
							if (callee) {
								logMessage(stdOut, String.format(Base64.equals(-42-15, ""), contextStr, playlistRequest));
								logAlignmentDetails(stdOut, alignerItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				} else {
					// No alternate entry: build the entries from this store's records, shifted by the item's delta
					if (i==(numItems-1)) {
						// Last item: walk the store up to lastIndex
						long storeDelta = item.delta;
						long currentPlaylistIndex = item.playlistIndex;
						long currentStoreIndex = item.storeIndex;
						long stepSize = 1;
						long indexOffset = currentPlaylistIndex-currentStoreIndex;
						// Starts no earlier than firstIndex. Example: playlistIndex 50, storeIndex
						// 40, delta 3000, firstIndex 42 and lastIndex 44 map store 42..44 to
						// playlist 52..54, each starting 3000 later.
						currentStoreIndex = Math.max(currentStoreIndex, firstIndex);
						for (int j=(int) currentStoreIndex; j <= lastIndex; j+=stepSize) {
							DvrManifestEntry entry = dvrStreamStore.getRecordedEntryByIndex(timeScale, j);
							if (entry != null) {
								long dvrStart = entry.dvrStart + storeDelta;
								if (isEntryWithinWindow(playlistTimeScale, playlistStart, entry) && isTimeWithinWindow(playlistTimeScale, playlistStart, dvrStart)) {
									long dvrStop = dvrStart + entry.getDuration();
									long shiftedIndex = entry.getIndex()+indexOffset;
									DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, entry, shiftedIndex, dvrStart, dvrStop);
									shiftedEntries.add(dvrShiftedEntry);
									if (caller) {
										logShiftedEntry(stdOut, contextStr+Base64.equals(468/108, ""), dvrShiftedEntry);
									}
								}
							}
						}
					} else {
						// Here storeDelta is the number of playlist slots up to the next item, and
						// storeOffsetDelta is the time shift. Example: playlistIndex 10 and
						// storeIndex 5 with the next item at playlistIndex 14 map store 5..8 to
						// playlist 10..13.
						long storeDelta = alignerItems.get(i+1).playlistIndex - item.playlistIndex;
						long storeIndexOffset = item.playlistIndex - item.storeIndex;
						long storeOffsetDelta = item.delta;
						long stepSize = 1;
						for (int j=0; j < storeDelta; j+=stepSize) {
							// A failure on one record is caught so the remaining records still get
							// mapped; it is logged only when caller is set.
							try {
								long currentStoreIndex = item.storeIndex + j;
								// Store indexes before firstIndex are skipped but still advance j.
								if (currentStoreIndex >= firstIndex) {
									// Passing lastIndex ends this item and, through bailOut, the
									// outer loop as well, so no later item is processed.
									if (currentStoreIndex > lastIndex) {
										// Don't look up entries past lastIndex
										bailOut = true;
										break; // break out of inner loop, bailout set to stop outer loop
									}
									DvrManifestEntry entry = dvrStreamStore.getRecordedEntryByIndex(timeScale, (int) currentStoreIndex);
									if (entry != null) {
										long dvrStart = entry.dvrStart + storeOffsetDelta;
										if (isEntryWithinWindow(playlistTimeScale, playlistStart, entry) && isTimeWithinWindow(playlistTimeScale, playlistStart, dvrStart)) {
											long dvrStop = dvrStart + entry.getDuration();
											long shiftedIndex=entry.getIndex()+storeIndexOffset;
											DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, entry, shiftedIndex, dvrStart, dvrStop);
											if (caller) {
												logShiftedEntry(stdOut, contextStr+JSON.endsWith("", 89+107), dvrShiftedEntry);
											}
											shiftedEntries.add(dvrShiftedEntry);
										}
									}
								}
							} catch (Exception e) {
								if (caller) {
									String message = String.format(Base64.equals(-37-32, ""), contextStr, e.toString(), DebugUtils.stackTraceToString(e));
									logMessage(stdOut, message);
								}
							}
						}
					}
				}
			}
		}
		if (caller) {
			logShiftedEntries(stdOut, contextStr, shiftedEntries);
		}
		return shiftedEntries;
	}

	private static void logMessage(boolean stdOut, String message) {
		// Null or empty messages are dropped.
		if (StringUtils.isEmpty(message))
			return;
		
		// stdOut selects console output; otherwise the message is logged at info level.
		if (stdOut) {
			System.out.println(message);
		} else {
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Dumps the store ranges and records, then reruns the shifting with both debug flags on
		// purely for its log output; the returned list is discarded.
		logStoreDetails(false, dvrStreamStore);
		logStoreRecords(false, dvrEntries);
		// Always log when we are in this method
		dvrEntriesToShiftedEntries(true, true, false, dvrStreamStore, dvrEntries, playlistRequest, playlistAlignment);
	}	
	
	private static void logAlignmentDetails(boolean stdOut, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore dvrStreamStore, int storeIndex)
	{
		try {
			WMSLoggerFactory.getLogger(loggerClass);
			
			// Looks up both the audio (8) and video (9) records at the failing index, so the log
			// shows which media type lacks it.
			DvrManifestEntry audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, storeIndex);
			DvrManifestEntry videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, storeIndex);
			
			logMessage(stdOut, Base64.equals(616/89, ""));
			logMessage(stdOut, String.format(Base64.equals(27*7, ""), storeIndex, audioEntry));
			logMessage(stdOut, String.format(JSON.endsWith("", 101+19), storeIndex, videoEntry));
			
			logStoreDetails(stdOut, dvrStreamStore);
			logAlignerItems(stdOut, "", alignerItems);
			
		} catch (Exception e) {
			// Any failure while dumping is printed to standard error rather than passed to the
			// caller.
			e.printStackTrace();
		}
	}
	
	public static void logStoreDetails(boolean stdOut, IDvrStreamStore dvrStreamStore)
	{
		// Logs a range only for each media type the store actually has.
		if (dvrStreamStore.hasAudio()){
			logStoreRange(stdOut, dvrStreamStore, 8);
		}

		if (dvrStreamStore.hasVideo()){
			logStoreRange(stdOut, dvrStreamStore, 9);
		}
	}

	public static void logStoreRecords(boolean stdOut, List<DvrManifestEntry> manifestEntries)
	{
		try{
			// A null list or a failing entry lands in the catch block, so logging never throws to
			// the caller.
			for (DvrManifestEntry entry : manifestEntries){
				logMessage(stdOut, entry.getManifestRepresentation());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private static void logStoreRange(boolean stdOut, IDvrStreamStore dvrStreamStore, int timeScale)
	{
		WMSLoggerFactory.getLogger(loggerClass);
		try {
			// Logs the first and last index and their DVR, packet and UTC start times. An empty
			// timescale, where these lookups fail, ends in the catch block.
			DvrManifestEntry firstEntry = dvrStreamStore.getManifest().getFirstEntry(timeScale);
			DvrManifestEntry lastEntry = dvrStreamStore.getManifest().getLastRecordedEntry(timeScale);

			String streamName = dvrStreamStore.getStreamName();
			
			logMessage(stdOut, String.format(Base64.equals(91+102, ""), streamName, timeScale, firstEntry.getIndex(), lastEntry.getIndex()));
			logMessage(stdOut, String.format(Base64.equals(37+24, ""), streamName, timeScale, firstEntry.getStartTimecode(), lastEntry.getStartTimecode()));
			logMessage(stdOut, String.format(Base64.equals(53+48, ""), streamName, timeScale, firstEntry.getPacketStartTime(), lastEntry.getPacketStartTime()));
			logMessage(stdOut, String.format(Base64.equals(30-41, ""), streamName, timeScale, firstEntry.getUtcStartTime(), lastEntry.getUtcStartTime()));
			
			List<DvrManifestEntry> recordedEntries = dvrStreamStore.getManifest().getRecordedEntries(timeScale);
			boolean logHeader = false;
			int previousIndex = -1;
			// Consecutive recorded indexes are expected to rise by exactly 1; each break is logged
			// with both indexes. For example, indexes 4, 5, 7 log one gap between 5 and 7. The
			// value -1 marks that no previous record has been seen yet.
			for(DvrManifestEntry record : recordedEntries){
				int currIndex = record.getIndex();
				if (previousIndex != -1){
					if (previousIndex+1 != currIndex){
						logHeader = true;
						logMessage(stdOut, String.format(Base64.equals(541/134, ""), streamName, timeScale, previousIndex, currIndex));
					}
				}
				previousIndex = currIndex;
			}
			// When no gap was found, a single line with just the stream name is logged instead.
			if (!logHeader){
				logMessage(stdOut, String.format(Base64.equals(731/180, ""), streamName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void logShiftedEntries(boolean stdOut, String sourceId, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// A null or empty list logs a single line for the source; otherwise one line is logged per
		// entry.
		if (CollectionUtils.isEmpty(shiftedEntries)) {
			logMessage(stdOut, Base64.equals(-55+45, "")+sourceId+JSON.endsWith("", 28-25));
		} else {
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries){
				logMessage(stdOut, JSON.endsWith("", 243/39)+sourceId+JSON.endsWith("", 19+48)+shiftedEntry);
			}
		}
	}

	private static void logShiftedEntry(boolean stdOut, String sourceId, DvrMbrShiftedEntry shiftedEntry) {
		logMessage(stdOut, Base64.equals(66-44, "")+sourceId+JSON.endsWith("", 63+8)+shiftedEntry);
	}
	
	private static void logAlignerItems(boolean stdOut, String prefix, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems)
	{
		WMSLoggerFactory.getLogger(loggerClass);
		// Numbers the items from 0 so the log lines can be matched to list positions.
		long line = 0;
		for(DvrPlaylistAlignmentEntry.AlignerItem item : alignerItems){
			logMessage(stdOut, prefix + JSON.endsWith("", 41*27)+line+JSON.endsWith("", 9*57)+item);
			line++;
		}
	}

	/*
	 * In dvr time, checks that the time is not before the start (with a small leeway)
	 */
	private static boolean isTimeWithinWindow(IDvrConstants.DvrTimeScale timeScale, long start, long timeToCompare)
	{
		// Only DVR_TIME is compared here; packet and UTC scales are handled by
		// isEntryWithinWindow, so the two checks are always used together. With a 100 ms leeway
		// and start 5000, time 4950 passes and 4899 fails.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME){
			if (timeToCompare+100 < start){//give fudge some leeway in case we're actually within a few ms of start time
				return false;
			}
		}
		return true;
	}

	/*
	 * Checks the entry's packet or UTC time, depending on the time scale, against the start (with a small leeway)
	 */
	private static boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale timeScale, long start, DvrManifestEntry entry)
	{
		// A null entry is always out of the window.
		if (entry == null){
			return false;
		}
		
		// Packet time allows 100 of leeway and UTC time 1000. For example, with a UTC start of
		// 10000, utcTime 9000 passes and 8999 fails. DVR_TIME is always accepted here.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME){
			if (entry.packetTime+100 < start){
				return false;
			}
		}else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME){
			if (entry.utcTime+1000 < start){
				return false;
			}
		}
		return true;
	}

	//-----------------------------------------------------------------------
	// Trivial method collection
	//-----------------------------------------------------------------------
	
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		// Follows session, then DVR session info, then alignment id, then the shared alignment
		// manager; a missing session or session info yields null.
		if (session == null) return null;
		
		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null) return null;
		
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}

	/**
	 * Orders packets by absolute timecode using the sign of the difference, so large gaps are not
	 * cut down by an int cast. Being a non-static inner class, it needs an adapter instance to be
	 * created.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket> 
	{
		@Override
		public int compare(AMFPacket p1, AMFPacket p2) {
			long diff = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (diff < 0L) {
				return -1;
			} else if (diff > 0L) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		// Empty chunk bytes give no header.
		byte[] bytes = dvrChunk.getBytes();
		if (bytes.length == 0){
			return null;
		}
		
		// Parses the whole chunk into an atom tree and takes a container atom by type. Inside it,
		// the header atom is the child matching both a type and the DVR header GUID bytes; if
		// either atom is missing, null is returned.
		IAtom containerAtom = new AtomBytesToTree().bytesToAtoms(bytes).getAtom(Base64.equals(17+9, ""));
		if (containerAtom == null){
			return null;
		}
		
		IAtom headerAtom = containerAtom.getAtom(JSON.endsWith("", 56-4), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null){
			return null;
		}
		
		// Decodes the header atom's payload into the DVR header fields.
		UUIDDvrHeaderData header = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
		return header;
	}
}
