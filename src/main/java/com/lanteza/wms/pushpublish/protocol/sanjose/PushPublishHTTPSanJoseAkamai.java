/*
 * Drives the HDS push for one source stream. connect creates the pusher and disconnect stops it.
 * createOutputItem gathers the fragments newer than the last one sent, the current bootstrap and
 * the manifest text into one item. sendOutput posts the fragments and the bootstrap under paths
 * built from the ingest path and the media name, and then posts the manifest if it changed. Every
 * outcome goes, under syncLock, into per-kind attempt and success counters, bytesSent and the
 * connected flag, and the statistics getters read these back under the same lock.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * HTTP push of a live HDS (F4F) stream to an HTTP ingest point: each new fragment of the stream's HDS
 * packetizer is sent, followed by the bootstrap and, when it changed, the F4M manifest. The ingest host
 * comes from the Akamai settings or from the ingest domain override (httpIngressDomainOverride). The
 * packetizer name, file names, HTTP verb and settings names are hidden strings, as in the HLS push.
 * The constructor checks the licence.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String MANIFEST_NAME = "";
	public static final String FRAGMENT_NAME_INFIX = "";
	public static final String BOOTSTRAP_EXT = "";

	/** renditionIndex of the output chunk that carries the bootstrap bytes */
	private static final int OUTPUT_BOOTSTRAP = -1;

	/**
	 * Created by connect and set to null by disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;
	private String representationId = null;
	/**
	 * Default packetizer name; init replaces it with the application property
	 * pushPublishHTTPSanJosePacketizerName when that property is present.
	 */
	private String liveStreamPacketizerName = LIVESTREAMPACKETIZER_NAME;
	/**
	 * Guards connected, the counters and bytesSent; getPacketizerLock also hands it out for
	 * packetizers that are not HDS.
	 */
	private Object syncLock = new Object();
	/**
	 * Set true by any successful bootstrap or fragment post, and false by a failed fragment post
	 * and by disconnect; a failed bootstrap or manifest post leaves it unchanged.
	 */
	private boolean connected = false;
	/**
	 * Last manifest text the ingest accepted; an identical manifest is not posted again until
	 * resetNewPacketizer clears this.
	 */
	private String lastManifestStr = null;

	/**
	 * Attempts and successes per kind of post; their differences give getMessagesFailedCount. For
	 * example, 10 fragment attempts with 8 successes plus 2 bootstrap attempts with 2 successes
	 * count 2 failures.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccesses = 0;
	private int postBootstrapAttempts = 0;
	private int postBootstrapSuccesses = 0;
	private int postManifestAttempts = 0;
	private int postManifestSuccesses = 0;
	/**
	 * Counts each post whose result reports at least one retry, whether it finally succeeded or
	 * not.
	 */
	private long messagesRetriedCount = 0;
	/**
	 * Payload of successful posts only: fragment block lengths, bootstrap length and manifest
	 * character count.
	 */
	private long bytesSent = 0;

	/**
	 * Licence check. It reads two values from MediaStreamBase.sinfo, derives a string from them
	 * with RTMPRequestAdapter.fS, and accepts only if that string contains one of two expected
	 * substrings. Otherwise, or on any exception while checking (a missing value or one of the
	 * wrong type, for instance), it throws LicensingException.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		try
		{
			String li = (String)MediaStreamBase.sinfo.get("");
			String decrypt = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), li);
			if (decrypt.indexOf(Base64.equals(318 / 60, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				if (decrypt.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -63 - -10)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> srcParams, HashMap<String, String> dstParams, boolean debugLog)
	{
		// These three fields are set ahead of super.init, so they are already in place during the
		// base initialisation.
		this.playlistCrossName = JSON.endsWith("", 769 / 135)+appInstance.getContextStr()+""+srcStreamName;
		this.playlistName = MANIFEST_NAME;
		this.akamaiProtocolName = JSON.endsWith("", 19 * 5);

		super.init(appInstance, srcStreamName, stream, srcParams, dstParams, debugLog);

		// Properties are read after super.init, so a property present here overrides what the base
		// set; each lookup passes the current value as its fallback.
		WMSProperties props = appInstance.getProperties();
		httpIngressDomainOverride = props.getPropertyStr(JSON.endsWith("", 117 + 109), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.endsWith("", -1 - 55), httpPlaybackDomainOverride);
		liveStreamPacketizerName = props.getPropertyStr("pushPublishHTTPSanJosePacketizerName", liveStreamPacketizerName);
	}

	public String getRepresentationId()
	{
		return representationId;
	}

	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	/**
	 * The name fragments and bootstrap are posted under: the representation id when set, else the
	 * destination stream name.
	 */
	private String getMediaName()
	{
		// An empty representation id counts as unset; if the destination name is also null, the
		// source stream name is used.
		if (representationId != null && representationId.length() > 0)
			return representationId;
		String dst = getDstStreamName();
		return dst == null ? srcStreamName : dst;
	}

	@Override
	public void connect()
	{
		// Each connect builds a new pusher bound to this builder, with a name ending in the source
		// stream name.
		this.pusher = new PushPublishHTTPPusher(this, Base64.equals(21 * 27, "")+srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info("PushPublishHTTPSanJoseAkamai.connect[" + getContextStr() + "]: ingest: http://" + getIngressDomain() + ":" + getIngressPort() + getIngressPath());
	}

	@Override
	public void disconnect()
	{
		// The counters are logged but not reset, so after a later connect they continue from these
		// values.
		WMSLoggerFactory.getLogger(CLASS).info("PushPublishHTTPSanJoseAkamai.disconnect[" + getContextStr() + "]: fragments:" + postChunkSuccesses + "/" + postChunkAttempts + " bootstraps:" + postBootstrapSuccesses + "/" + postBootstrapAttempts + " manifests:" + postManifestSuccesses + "/" + postManifestAttempts);
		if (this.pusher != null)
			this.pusher.disconnect();
		this.pusher = null;
		synchronized (syncLock)
		{
			connected = false;
		}
	}

	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastSentChunkId)
	{
		// Returns null for any other packetizer type, before the playlist is ready, or when the
		// item would hold nothing.
		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose))
			return null;
		LiveStreamPacketizerSanJose lp = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		if (!lp.isPlaylistReady())
			return null;

		// HDS uses no chunk lists, so the item gets an empty array.
		PushPublishHTTPOutputItem item = new PushPublishHTTPOutputItem(new String[0]);
		item.liveStreamPacketizer = liveStreamPacketizer;

		int firstChunkId = lp.getFirstChunkId();
		int lastChunkId = lp.getLastChunkId();
		// Starts after the last chunk sent but never before the oldest chunk the packetizer still
		// holds; with a playlist count set, only that many newest chunks are taken. E.g. first 5,
		// last 20, last sent 8, count 4: start = max(5, 9) = 9, then max(9, 17) = 17, so chunks 17
		// to 20 go out and 9 to 16 are skipped.
		int start = Math.max(firstChunkId, lastSentChunkId + 1);
		int playlistCount = getPlaylistCount();
		if (playlistCount > 0)
			start = Math.max(start, lastChunkId - playlistCount + 1);

		for (int chunkId = start; chunkId <= lastChunkId; chunkId++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = lp.getChunkByIndex(chunkId);
			// Ids the packetizer no longer returns are skipped.
			if (chunk == null)
				continue;
			PushPublishHTTPOutputItemChunk outputChunk = new PushPublishHTTPOutputItemChunk();
			outputChunk.chunk = chunk;
			outputChunk.renditionIndex = 0;
			item.chunks.add(outputChunk);
		}

		// The bootstrap goes after the fragments and is added whenever the packetizer has one, so
		// it is sent again with every item.
		byte[] bootstrap = lp.getABSTFullData();
		if (bootstrap != null)
		{
			PushPublishHTTPOutputItemChunk bootstrapChunk = new PushPublishHTTPOutputItemChunk();
			bootstrapChunk.chunk = bootstrap;
			bootstrapChunk.renditionIndex = OUTPUT_BOOTSTRAP;
			item.chunks.add(bootstrapChunk);
		}

		item.playlistStrA = lp.getPlaylistStr();
		// The bootstrap counts as an entry, so an item with no new fragments is still returned
		// when a bootstrap exists.
		return item.chunks.isEmpty() ? null : item;
	}

	/**
	 * Makes one fragment per block, over the block's buffer, offset and length, in block order.
	 */
	private static PacketFragmentList toFragmentList(LiveStreamPacketizerSanJoseChunk chunk)
	{
		PacketFragmentList list = new PacketFragmentList();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			list.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		return list;
	}

	/**
	 * Sums the fragment lengths; used here only to add to bytesSent.
	 */
	private static long fragmentListSize(PacketFragmentList list)
	{
		long size = 0;
		for (Object o : list.getFragments())
			size += ((PacketFragment)o).getLen();
		return size;
	}

	/**
	 * Success means a 2xx status, and a null result fails. It also bumps messagesRetriedCount once
	 * for any result with retries, which is why every caller holds syncLock around it.
	 */
	private boolean isSuccess(HTTPByteReaderResult result)
	{
		boolean ok = result != null && result.status >= 200 && result.status < 300;
		if (result != null && result.retries > 0)
			messagesRetriedCount++;
		return ok;
	}

	/**
	 * With fakePosts set, nothing is written and a result with status 200 is returned. Otherwise
	 * the writer is closed after each post unless sockets are reused.
	 */
	private HTTPByteReaderResult post(HTTPByteWriter httpWriter, String path, PacketFragmentList fragments)
	{
		if (fakePosts)
		{
			HTTPByteReaderResult result = new HTTPByteReaderResult();
			result.status = 200;
			return result;
		}
		HTTPByteReaderResult result = httpWriter.write(Base64.equals(57 * 5, ""), path, fragments);
		if (!reuseSockets)
			httpWriter.close();
		return result;
	}

	/**
	 * Posts entries in the order createOutputItem added them, so fragments go before the
	 * bootstrap, and the manifest goes last. The HTTP calls run outside syncLock; only the
	 * bookkeeping takes the lock.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter httpWriter, int chunksPerSequence)
	{
		String ingressPath = getIngressPath();
		String mediaName = getMediaName();

		for (PushPublishHTTPOutputItemChunk outputChunk : output.chunks)
		{
			if (outputChunk.renditionIndex == OUTPUT_BOOTSTRAP)
			{
				// A bootstrap entry holds raw bytes, sent as a single fragment.
				byte[] bootstrap = (byte[])outputChunk.chunk;
				PacketFragmentList list = new PacketFragmentList();
				list.addPacketFragment(new PacketFragment(bootstrap, 0, bootstrap.length));
				String path = ingressPath + mediaName + BOOTSTRAP_EXT;
				HTTPByteReaderResult result = post(httpWriter, path, list);
				synchronized (syncLock)
				{
					postBootstrapAttempts++;
					if (isSuccess(result))
					{
						postBootstrapSuccesses++;
						bytesSent += bootstrap.length;
						connected = true;
					}
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info("PushPublishHTTPSanJoseAkamai.sendOutput[" + getContextStr() + "]: bootstrap " + path + " status:" + (result == null ? "none" : result.status));
				continue;
			}

			LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)outputChunk.chunk;
			PacketFragmentList fragments = toFragmentList(chunk);
			// Path is ingest path, media name, infix and then the packetizer's chunk index; for
			// index 17 the path ends in 17.
			String path = ingressPath + mediaName + FRAGMENT_NAME_INFIX + chunk.getChunkIndex();
			HTTPByteReaderResult result = post(httpWriter, path, fragments);
			synchronized (syncLock)
			{
				postChunkAttempts++;
				if (isSuccess(result))
				{
					postChunkSuccesses++;
					bytesSent += fragmentListSize(fragments);
					connected = true;
				}
				else
					connected = false;
			}
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info("PushPublishHTTPSanJoseAkamai.sendOutput[" + getContextStr() + "]: fragment " + path + " status:" + (result == null ? "none" : result.status));
		}

		String manifest = output.playlistStrA;
		// Skipped when null, empty or equal to the last accepted manifest. A failed post leaves
		// lastManifestStr unchanged, so the same text is tried again with the next item.
		if (manifest != null && manifest.length() > 0 && !manifest.equals(lastManifestStr))
		{
			String path = ingressPath + playlistName;
			HTTPByteReaderResult result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				// Written directly as a String rather than through post(), so this branch repeats
				// the fakePosts and socket-reuse handling.
				result = httpWriter.write(Base64.equals(61 - -21, ""), path, manifest);
				if (!reuseSockets)
					httpWriter.close();
			}
			synchronized (syncLock)
			{
				postManifestAttempts++;
				if (isSuccess(result))
				{
					postManifestSuccesses++;
					// Adds the manifest's character count, not its encoded byte count.
					bytesSent += manifest.length();
					lastManifestStr = manifest;
				}
			}
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info("PushPublishHTTPSanJoseAkamai.sendOutput[" + getContextStr() + "]: manifest " + path + " status:" + (result == null ? "none" : result.status));
		}
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Clearing the last manifest makes the next non-empty manifest post even if its text is
		// unchanged.
		synchronized (syncLock)
		{
			lastManifestStr = null;
		}
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return liveStreamPacketizerName;
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// An HDS packetizer's own lock is returned; any other type gets this object's syncLock.
		if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			return ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return syncLock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			return ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		// For a packetizer that is not HDS this returns -1, and getChunkDurationTarget returns 0.
		return -1;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			return ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return 0;
	}

	@Override
	public boolean isDebugLog()
	{
		// Reports pushPublishStreamDebug, the same flag that turns on the per-post logging in
		// sendOutput.
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}

	@Override
	public Boolean isConnected()
	{
		// Reflects only the latest outcome recorded by sendOutput or disconnect, not a live check
		// of the ingest.
		synchronized (syncLock)
		{
			return connected;
		}
	}

	public long getBytesSent()
	{
		synchronized (syncLock)
		{
			return bytesSent;
		}
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		synchronized (syncLock)
		{
			// Sums fragment, bootstrap and manifest attempts.
			return postChunkAttempts + postBootstrapAttempts + postManifestAttempts;
		}
	}

	@Override
	public long getMessagesRetriedCount()
	{
		synchronized (syncLock)
		{
			return messagesRetriedCount;
		}
	}

	@Override
	public long getMessagesFailedCount()
	{
		synchronized (syncLock)
		{
			// Attempts minus successes for each kind; a post that fails counts as failed even if a
			// later post of the same content succeeds.
			return (postChunkAttempts - postChunkSuccesses) + (postBootstrapAttempts - postBootstrapSuccesses) + (postManifestAttempts - postManifestSuccesses);
		}
	}
}
