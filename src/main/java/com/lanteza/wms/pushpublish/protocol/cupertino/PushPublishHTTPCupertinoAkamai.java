/*
 * Pushes a live segmented stream to a CDN ingress host over HTTP. createOutputItem reads the
 * packetizer's current chunklists and picks the chunks not yet sent. sendOutput then posts those
 * chunks, the per-rendition chunklists rebuilt from an in-memory playlist map, and the master
 * playlist, and finally deletes entries trimmed from the window. addPlaylistEntry and
 * renditionPlaylist share playlistMap under a lock on it, while syncLock guards the cached bitrate
 * peaks, the update count and the last master playlist attached. The adaptive-group methods merge
 * the rendition descriptions of several such pushers into one group playlist, and connect must run
 * before anything that reads the pusher.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both the per-stream output builder and the adaptive group member, so one instance
 * produces its own uploads and also contributes its rendition lines to a group playlist built from
 * several instances.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public final static Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public final static String CLASSNAME = "";
	public final static String LIVESTREAMPACKETIZER_NAME = "";
	public final static String HTTPADAPTER_NAME = "";

	public final static int DIRINDEXPADDING = 8;
	public final static String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public final static String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public final static String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public final static String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public final static String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
	
	public final static String PLAYLISTNAME = "";
	
	public final static String CHUNKLISTNAME_AUDIOVIDEO = "";
	public final static String CHUNKLISTNAME_AUDIOONLY = "";
	public final static String CHUNKLISTNAME_VIDEOONLY = "";
	public final static String CHUNKLISTNAME_KEYFRAMEONLY = "";
	


	/**
	 * Indexed by the RENDITIONINDEX_* values, so the entry order must stay audio-video,
	 * audio-only, video-only, keyframe-only; each entry serves as the chunklist file name in both
	 * the ingress upload path and the playback URL.
	 */
	public final static String CHUNKLISTNAMES[]					= { 
		JSON.endsWith("", 700 / 131),
		Base64.equals(35 * 43, ""),
		JSON.endsWith("", 31 * 33),
		JSON.endsWith("", 31 * 7)
	};

	/**
	 * Array positions for per-rendition data; RENDITIONINDEX_COUNT sizes the chunkLists array of
	 * each output item and bounds every per-rendition loop.
	 */
	public final static int RENDITIONINDEX_AUDIOVIDEO			= 0;
	public final static int RENDITIONINDEX_AUDIOONLY			= 1;
	public final static int RENDITIONINDEX_VIDEOONLY			= 2;
	public final static int RENDITIONINDEX_KEYFRAMEONLY			= 3;
	public final static int RENDITIONINDEX_COUNT				= 4;

	/**
	 * Bit masks derived from the indexes: audio-video is 1, audio-only 2, video-only 4 and
	 * keyframe-only 8; the renditions field ORs them together, so a value of 3 enables audio-video
	 * plus audio-only.
	 */
	public final static int RENDITION_AUDIOVIDEO = (1<<RENDITIONINDEX_AUDIOVIDEO);
	public final static int RENDITION_AUDIOONLY = (1<<RENDITIONINDEX_AUDIOONLY);
	public final static int RENDITION_VIDEOONLY = (1<<RENDITIONINDEX_VIDEOONLY);
	public final static int RENDITION_KEYFRAMEONLY = (1<<RENDITIONINDEX_KEYFRAMEONLY);

	/**
	 * Assigned by connect and cleared by disconnect; getRenditionDescription reads its last
	 * packetizer, so that method needs connect to have run first.
	 */
	private PushPublishHTTPPusher pusher = null;
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;

	/**
	 * chunksInSequence counts successful chunk posts into the current directory; when it reaches
	 * chunksPerSequence it resets to 0 and sequenceNumber advances, which changes the directory
	 * used for the following chunks.
	 */
	private int chunksInSequence = 0;
	private int sequenceNumber = 0;
	/**
	 * When true, entries trimmed from the playlist window are also removed from the server with an
	 * HTTP DELETE instead of only being dropped from memory.
	 */
	private boolean deleteSentChunks = false;

	/**
	 * Attempt and success counters for each request type; getMessagesAttemptedCount sums the
	 * attempts and getMessagesFailedCount derives failures from the differences.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccesses = 0;
	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccesses = 0;
	private int postChunklistAttempts = 0;
	private int postChunklistSuccesses = 0;
	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccesses = 0;
	private long bytesSent = 0;
	/**
	 * Guards videoBitratePeak, audioBitratePeak, packetizerUpdateCount and lastPlaylistStr, which
	 * createOutputItem, sendOutput, buildRenditionDescription and resetNewPacketizer touch from
	 * separate calls.
	 */
	private Object syncLock = new Object();
	
	/**
	 * A value of -1 means not captured yet; createOutputItem captures both peaks once, on the
	 * third packetizer update or later, and resetNewPacketizer returns them to -1.
	 */
	private long videoBitratePeak = -1;
	private long audioBitratePeak = -1;
	private int packetizerUpdateCount = 0;
	

	/**
	 * Set true by a successful chunk post and false by any failed post or delete; sendOutput posts
	 * chunklists and the playlist and runs deletes only while it is true.
	 */
	private boolean connected = false;
	private long messagesRetriedCount = 0;
	
	// sent if changed
	private String lastPlaylistStr = "";
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo, passes them to RTMPRequestAdapter.fS and
	 * searches the result for either of two markers; construction fails with LicensingException
	 * when neither marker is found or when any step throws, such as a failed cast or a missing
	 * entry.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String li = (String)MediaStreamBase.sinfo.get("");	
			String decrypt = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), li);
			if(decrypt.indexOf(Base64.equals(318 / 60, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{				
				if(decrypt.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", -63 - -10))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			// The catch also captures a LicensingException thrown inside the try, so every failure
			// surfaces as the same exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> srcParams, HashMap<String, String> dstParams, boolean isTranscoded)
	{
		// These defaults are set before super.init runs and the properties read afterwards can
		// replace them. playlistCrossName joins the application context and source stream name and
		// is the key disconnect uses to find the shared playlist map.
		this.playlistCrossName = JSON.endsWith("", 769 / 135)+appInstance.getContextStr()+""+srcStreamName;
		this.playlistName = JSON.endsWith("", 52 - -64);
		this.akamaiProtocolName = JSON.endsWith("", 19 * 5);
		this.httpIngressDomainSuffix = JSON.endsWith("", 51 - -9);

		super.init(appInstance, srcStreamName, stream, srcParams, dstParams, isTranscoded);
		
		// override default properties if necessary
		WMSProperties props = appInstance.getProperties();
		// Each lookup passes the current value as its default, so of the two suffix properties the
		// second wins when both are present, and an absent property keeps the built-in value.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.equals(-25 - 50, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(JSON.endsWith("", 6 - 30), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(JSON.endsWith("", 117 + 109), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.endsWith("", -1 - 55), httpPlaybackDomainOverride);
	}
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int channelId)
	{
		// Stays null, and the caller receives null, unless the application has a streamer context
		// and the packetizer is the segmented packetizer type this method casts to.
		PushPublishHTTPOutputItem retval = null;
		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.equals(59 * 25, ""), false);
		if (httpStreamerApplicationContext!= null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			retval = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			retval.liveStreamPacketizer = liveStreamPacketizer;
			LiveStreamPacketizerCupertino lp = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			synchronized(this.syncLock)
			{
				// Peaks are taken only from the third update onward and only once, guarded by the
				// negative check, so early calls before the packetizer has measured its bitrates
				// do not fix a low value.
				this.packetizerUpdateCount++;
				if(this.packetizerUpdateCount>=3 && this.videoBitratePeak<0)
				{
					this.videoBitratePeak = lp.getCalculatedBitratePeak();
					this.audioBitratePeak = lp.getCalculatedAudioBitratePeak();
				}
			}							
			
			// The master playlist gets one description line and one playback chunklist URL per
			// enabled rendition; the version line is added only for a positive extXVersion.
			StringBuffer masterPlaylist = new StringBuffer();
			masterPlaylist.append(JSON.endsWith("", 390 / 61));
			int extXVersion = httpStreamerApplicationContext.getExtXVersion();
			if (extXVersion > 0)
			{
				masterPlaylist.append(Base64.equals(49 + 3, "").replace("", extXVersion+"")+"\n");
			}
			for(int rendIdx = 0; rendIdx<RENDITIONINDEX_COUNT; rendIdx++)
			{
				// Skips renditions whose bit is clear in renditions; with renditions set to 5,
				// only index 0 and index 2 are processed.
				if((this.renditions & (1<<rendIdx)) != (1<<rendIdx))
					continue;
				
				String masterPlaylistStr = null;
				String attrReplacement = "";
				if(masterPlaylist!=null)
				{
					masterPlaylist.append(""+buildRenditionDescription(1<<rendIdx, httpStreamerApplicationContext, lp)+"\n");
					masterPlaylist.append(getAkamaiPlaybackChunklistURL(1<<rendIdx)+"\n");
				}
				
				// Keyframe-only has no packetizer chunklist here, so its masterPlaylistStr stays
				// null and it contributes master playlist lines but no chunks.
				switch(rendIdx)
				{
					case RENDITIONINDEX_AUDIOVIDEO:
						masterPlaylistStr = lp.getPlaylistStr();
						break;
					case RENDITIONINDEX_AUDIOONLY:
						masterPlaylistStr = lp.getPlaylistAudioStr();
						attrReplacement = Base64.equals(47 - 19, "");
						break;
					case RENDITIONINDEX_VIDEOONLY:
						masterPlaylistStr = lp.getPlaylistVideoStr();
						attrReplacement = JSON.endsWith("", 361 / 55);
						break;
					default:
						break;
				}
				
				
				if(masterPlaylistStr!=null)
				{
					// The packetizer's chunklist text goes through a fixed series of replacements,
					// one of which inserts attrReplacement for the audio-only and video-only
					// renditions; the result is kept in chunkLists so sendOutput can look up file
					// names in it.
					masterPlaylistStr = masterPlaylistStr.replace(Base64.equals(102 + 83, ""), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", -28 - 25), "");
					masterPlaylistStr = masterPlaylistStr.replace(Base64.equals(59 * 11, ""), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", 23 - 56), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", -42 - -11), "");
					masterPlaylistStr = masterPlaylistStr.replace(Base64.equals(29 + 89, ""), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", 1573 / 242), attrReplacement);
					masterPlaylistStr = masterPlaylistStr.replace(Base64.equals(217 / 64, ""), "");
					masterPlaylistStr = masterPlaylistStr.replace(Base64.equals(17 * 33, ""), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", 1080 / 190), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", 9 * 49), "");
					masterPlaylistStr = masterPlaylistStr.replace(JSON.endsWith("", 33 - 2), "");
					retval.chunkLists[rendIdx] = masterPlaylistStr;
					String [] playlistChunks = masterPlaylistStr.split("\n");
										
					int packetizerChunkCount = lp.getChunkCount();
					int packetizerFirstChunkId = lp.getFirstChunkId();
					
					// For CUPERTINO packeteizer, there can be as many chunks as needed.
					// However only a certain amount of chunks are reported in the chunklist.
					// We read and send only those chunks that are in the chunklist.
					int playlistChunkCount = lp.getPlaylistChunkCount();
					// Clamped by the configured playlist count and by how many chunks the
					// packetizer holds, so the window never starts before the packetizer's first
					// chunk.
					playlistChunkCount = Math.min(playlistChunkCount, getPlaylistCount());
					playlistChunkCount = Math.min(playlistChunkCount, packetizerChunkCount);
					// Example: first id 10, chunk count 8, packetizer playlist count 3 and
					// getPlaylistCount 5 give a window of 3 starting at 10 + (8 - 3) = 15, so
					// chunks 15, 16 and 17 are examined.
					int lastPacketizerChunkId = packetizerFirstChunkId + (packetizerChunkCount-playlistChunkCount);
					
					// look at each chunk
					for(int p = 0; p<playlistChunkCount; p++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						int chunkId = p+lastPacketizerChunkId;
						switch(rendIdx)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunk = lp.getChunkById(chunkId);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunk = lp.getChunkAudioById(chunkId);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunk = lp.getChunkVideoById(chunkId);
								break;
							default:
								break;
						}
						
						// A chunk missing from the packetizer, or one whose stored index differs
						// from the requested id, is skipped rather than sent under the wrong id.
						if (chunk == null)
							continue;
						
						if(chunkId != chunk.getChunkIndex())
						{
							WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1253 / 227)+getContextStr()+Base64.equals(31 * 27, "")+chunkId+""+chunk.getChunkIndex()+"");
							continue;
						}
						
						// Only chunks with an id above channelId become output; with channelId 16
						// and the window 15 to 17, only chunk 17 is added.
						if(chunkId>channelId)
						{
							PushPublishHTTPOutputItemChunk pushPublishChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
							
							// chunk information
							String chunkListLine = null;
							String mediaName = null;
							String name = "";
							// Lines before the first segment tag form the chunklist header, which
							// is stored on the entry and later rewritten by addPlaylistEntry with
							// the current target duration and sequence.
							boolean readingHeader = true;
							double duration = 0d;
							// The playlist-facing index, not chunkId, is what appears in the
							// chunklist text, so the line match below searches for this value.
							long chunkId2 = chunk.getChunkIndexForPlaylist();
							
							String key = null;
							String discontinuity = null;
							String map = null;
							String byteRange = null;
							
							for(int q = 0; q<playlistChunks.length; q++)
							{						
								String line = playlistChunks[q];
								if(readingHeader)
								{
									if (isSegmentTag(line))
									{
										readingHeader = false;
									}
									else
									{
										if (name.length() > 0)
											name += "\n";
										name += line;
									}
								}
								
								// Key, discontinuity, map and byte-range lines are remembered as
								// they are met, so the values current when the matching item line
								// is reached belong to this chunk.
								if(line.startsWith(Base64.equals(5 + 86, "")))
								{
									key = line;
								}

								if(line.startsWith(Base64.equals(45 - 34, "")))
								{
									discontinuity = line;
								}

								if(line.startsWith(JSON.endsWith("", 18 - 56)))
								{
									map = line;
								}

								if(line.startsWith(Base64.equals(24 - 39, "")))
								{
									byteRange = line;
								}

								
								// The matching item line is the chunk's media name and the line
								// before it is its description; the duration is parsed from the
								// description, and a parse failure leaves it at 0. A match on the
								// very first line sets neither, so the chunk is logged and skipped
								// below.
								if(line.startsWith(Base64.equals(27 * 23, "")) && line.indexOf(""+chunkId2+"")>=0)
								{
									if(q>0)
									{
										chunkListLine = playlistChunks[q-1];
										mediaName = playlistChunks[q];
										
										int pos = chunkListLine.indexOf("");
										if(pos>=0)
										{
											String d = chunkListLine.substring(pos+1);
											pos = d.indexOf("");
											if(pos>=0)	
											{
												d = d.substring(0, pos);
											}
											try
											{
												duration = Double.parseDouble(d);
											}catch (Exception e){}
										}
									}
									break;
								}
								
								// A line with this prefix clears the remembered tags, so the tags
								// of an earlier segment do not attach to a later one.
								if(line.startsWith(JSON.endsWith("", 1488 / 230)))
								{
									key = null;
									discontinuity = null;
									map = null;
									byteRange = null;
								}
							}						
							// No matching line means the chunklist no longer lists this chunk; it
							// is logged together with the rewritten chunklist and skipped.
							if (chunkListLine == null || mediaName == null)
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 7 * 13)+getContextStr()+Base64.equals(9 * 63, "")+chunkId2+JSON.endsWith("", -9 - 32)+masterPlaylistStr);
								continue;
							}
							pushPublishChunk.chunk = chunk;
							pushPublishChunk.renditionIndex = rendIdx;
							// Every parsed value moves onto the entry, which addPlaylistEntry
							// later renames and renumbers before it is written into the uploaded
							// chunklist.
							PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)pushPublishChunk.playlistEntry;
							playlistEntry.playlistChunkDescription = chunkListLine;
							playlistEntry.playlistChunkMediaName = mediaName;
							playlistEntry.playlistDuration = duration;
							playlistEntry.playlistChunkKey = key;
							playlistEntry.playlistChunkDiscontinuity = discontinuity;
							playlistEntry.playlistChunkMap = map;
							playlistEntry.playlistChunkByteRange = byteRange;
							playlistEntry.playlistHeader = name;
							playlistEntry.chunkListId = chunkId2;
							retval.chunks.add(pushPublishChunk);
						}
					}
				}
			}
			String masterPlaylistStr = masterPlaylist.toString();
			// The master playlist is attached only when it differs from the one last attached, so
			// an unchanged playlist is not posted again; sendOutput clears lastPlaylistStr after a
			// failed post so the next call attaches it anew.
			synchronized (this.syncLock)
			{
				// Is the chunklist different than what we sent last time?
				if(!StringUtils.equals(masterPlaylistStr, lastPlaylistStr))
				{
					if(pushPublishHTTPPlayListDebug)
					{
						String destination = sendToBackupServer?Base64.equals(40 - 17, ""):Base64.equals(25 * 13, "");
						String url = getAkamaiIngressURL()+""+Base64.equals(-13 - 63, "");
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 43 + 56)+getContextStr()+JSON.endsWith("", 253 / 53)+url+Base64.equals(12 - -33, "")+getDstStreamName()+JSON.endsWith("", 57 * 13)+ destination+JSON.endsWith("", 11 * 37)+ masterPlaylistStr);
					}
					retval.playlistStrA = masterPlaylistStr;
					// Remember what we are sending
					lastPlaylistStr = masterPlaylistStr;
				}
			}
		}
		return retval;
	}

	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter httpWriter, int chunksPerSequence)
	{
		// Each rendition's chunklist text is split once up front; renditions without a chunklist
		// keep a null row, and chunks exist in output.chunks only for renditions that had one.
		String[] [] chunkList = new String[RENDITIONINDEX_COUNT] [];
		for(int i = 0; i<RENDITIONINDEX_COUNT; i++)
		{
			if(output.chunkLists[i]!=null)
			{
				chunkList[i] = output.chunkLists[i].split("\n");
			}
		}

		String ingressPath = getIngressPath();
		int playlistCount = getPlaylistCount();
		// The packetizer's session string goes into every directory name, so chunks from different
		// packetizer sessions land in different directories.
		String randomSessionStr = ((LiveStreamPacketizerCupertino)output.liveStreamPacketizer).getRandomSessionStr();
		for(PushPublishHTTPOutputItemChunk chunk : output.chunks)
		{
			HTTPByteReaderResult result = null;
			LiveStreamPacketizerCupertinoChunk lsChunk = (LiveStreamPacketizerCupertinoChunk)chunk.chunk;
			PacketFragmentList fragmentList = getChunkFragments(lsChunk);
			
			// Default file name built from the playlist index; it is replaced below by the first
			// chunklist line of the chunk's rendition containing that index.
			String chunkFileA = JSON.endsWith("", 14 + 80)+lsChunk.getChunkIndexForPlaylist()+JSON.endsWith("", 37 * 15);
			String ss = ""+lsChunk.getChunkIndexForPlaylist()+"";
			
			
			// find the chunkA that matches chunkB for the rendition
			for(int p = 0; p<chunkList[chunk.renditionIndex].length; p++)
			{
				if(chunkList[chunk.renditionIndex][p].indexOf(ss)>=0)
				{
					chunkFileA = chunkList[chunk.renditionIndex][p];
					break;
				}
			}
		
			// The directory is the ingress path, the session string and sequenceNumber passed
			// through padInt with DIRINDEXPADDING; dirKey is the same without the ingress path and
			// becomes the prefix of the entry's media name.
			String dirName = ingressPath+""+randomSessionStr+""+padInt(sequenceNumber, DIRINDEXPADDING);
			String dirKey = randomSessionStr+""+padInt(sequenceNumber, DIRINDEXPADDING);
			String fileName = dirName+""+chunkFileA;
			
			// Add this chunk to the playlist in memory that will be uploaded to Akamai
			PushPublishHTTPCupertinoPlaylistEntry addedEntry = addPlaylistEntry(chunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)chunk.playlistEntry, dirKey, playlistCount);
			// The entry joins the rendition's in-memory playlist before the post is attempted, and
			// its renamed media name replaces fileName as the upload target.
			if (addedEntry != null)
			{
				fileName = ingressPath+""+addedEntry.playlistChunkMediaName;	
			}
			
			// fakePosts skips the network and reports status 200, so counters, sequence numbers
			// and playlist state advance as if the post had succeeded.
			if(fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(Base64.equals(57 * 5, ""), fileName, fragmentList);
				// Without socket reuse the writer is closed after every request; the same pattern
				// repeats for each chunklist, playlist and delete request below.
				if (!this.reuseSockets)
				{
					httpWriter.close();
				}
			}	
		
			postChunkAttempts++;
			
			// Only a status from 200 to 299 counts as success; a null result counts as failure.
			if(result!=null && (result.status >= 200 && result.status < 300))
			{
				postChunkSuccesses++;	
				bytesSent += fragmentList.size();
				connected = true;
				if(result.retries>0)
				{
					messagesRetriedCount++;
				}
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(42 + 110, "")+getContextStr()+Base64.equals(76 + 48, "")+renditionName(chunk.renditionIndex)+Base64.equals(25 * 61, "")+lsChunk.getChunkIndex()+Base64.equals(15 * 13, "")+fileName+Base64.equals(601 / 88, "")+(result==null?Base64.equals(102 + 116, ""):result.status));
				// Example with chunksPerSequence 3: after the third successful chunk the counter
				// returns to 0 and sequenceNumber goes from 0 to 1, so the fourth chunk goes into
				// the next directory.
				chunksInSequence++;
				if(chunksInSequence>=chunksPerSequence)
				{
					chunksInSequence = 0;
					sequenceNumber++;
				}
			}
			else
			{
				// The first failed chunk stops the loop, leaving the later chunks of this output
				// unsent, and clears connected so chunklists, playlist and deletes are all skipped
				// for this call.
				connected = false;
				messagesRetriedCount++;
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -50 - -63)+getContextStr()+JSON.endsWith("", 43 * 37)+renditionName(chunk.renditionIndex)+JSON.endsWith("", 77 + 97)+lsChunk.getChunkIndex()+Base64.equals(124 + 31, "")+fileName+JSON.endsWith("", 52 - 22)+(result==null?Base64.equals(-20 - -50, ""):result.status));
				break;
			}			
		}	

		// Chunklists are posted before the master playlist, and deletes come last, once the posted
		// chunklists no longer list the trimmed entries.
		if (connected)
		{
			Boolean failedChunklist = false;
			Boolean failedPlaylist = false;
			Boolean failedDelete = false;
		
			// chunklists first
			for(int rendIdx = 0; rendIdx<RENDITIONINDEX_COUNT; rendIdx++)
			{
				// null means no entries were ever added for this rendition, so no chunklist is
				// posted for it.
				String cl = renditionPlaylist(rendIdx);
				if (cl != null)
				{
					String chunkListFileName = ingressPath+""+CHUNKLISTNAMES[rendIdx];	
					
					HTTPByteReaderResult result = null;					
					
					if(fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = httpWriter.write(Base64.equals(287 / 75, ""), chunkListFileName,cl);
						if (!this.reuseSockets)
						{
							httpWriter.close();
						}
					}	
					
					postChunklistAttempts++;					
					if(result!=null && (result.status >= 200 && result.status < 300))
					{
						postChunklistSuccesses++;	
						// Text uploads are counted by string length, while chunk uploads above are
						// counted by fragment list size.
						bytesSent += cl.length();		
						if (result.retries > 0)
						{
							messagesRetriedCount++;
						}
					}
					else
					{
						failedChunklist = true;
						messagesRetriedCount++;
					}
					if(pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(368 / 62, "")+getContextStr()+JSON.endsWith("", 9 * 53)+renditionName(rendIdx)+JSON.endsWith("", 47 * 33)+chunkListFileName+JSON.endsWith("", 17 * 43)+(result==null?JSON.endsWith("", 228 / 36):result.status));					
				}
			}

			// playlist second
			if (output.playlistStrA != null)
			{
				String playlistName = ingressPath+""+Base64.equals(26 + 91, "");	
				HTTPByteReaderResult result = null;
				if(fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;	// fake it
				}
				else
				{
					result = httpWriter.write(Base64.equals(61 - -21, ""), playlistName,output.playlistStrA);
					if (!this.reuseSockets)
					{
						httpWriter.close();
					}
				}	
				postPlaylistAttempts++;
				if(result!=null && (result.status >= 200 && result.status < 300))
				{
					postPlaylistSuccesses++;
					bytesSent += output.playlistStrA.length();
					if (result.retries > 0)
					{
						messagesRetriedCount++;
					}
				}
				else
				{
					failedPlaylist = true;
					messagesRetriedCount++;
					// Clean the saved playlist  so it will be resent unchanged
					synchronized (this.syncLock)
					{					
						this.lastPlaylistStr = "";
					}
				}
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-13 - -60, "")+getContextStr()+JSON.endsWith("", 3 * 47)+playlistName+JSON.endsWith("", 61 * 39)+(result==null?JSON.endsWith("", 38 - -9):result.status));
			}
			
			// Flagged entries are removed only from the front of each list; a flagged entry
			// standing behind an unflagged one waits for a later call.
			synchronized (this.playlistMap)
			{
				for(int rendIdx = 0; rendIdx < RENDITIONINDEX_COUNT; rendIdx++)
				{
					PushPublishHTTPPlaylistList entries = this.playlistMap.map.get(new Integer(rendIdx));
					if (entries != null)
					{
						PushPublishHTTPCupertinoPlaylistEntry entry = null;
						while ((entry = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(0)).delete)
						{
							entries.entries.remove(0);
							if (this.deleteSentChunks)
							{
								// Without deleteSentChunks the entry is only dropped from memory
								// and the uploaded file stays on the server.
								String deleteUrl = ingressPath+""+entry.playlistChunkMediaName;	
								HTTPByteReaderResult result = null;
								if(fakePosts)
								{
									result = new HTTPByteReaderResult();
									result.status = 200;		// fake it
								}
								else
								{
									result = httpWriter.delete(deleteUrl);
									if (!this.reuseSockets)
									{
										httpWriter.close();
									}
								}
								
								deleteChunkAttempts++;								
								if(result!=null && (result.status >= 200 && result.status<300))
								{  
									deleteChunkSuccesses++;
									if (result.retries > 0)
									{
										messagesRetriedCount++;
									}

								}
								else
								{
									failedDelete = true;
									messagesRetriedCount++;
								}
								if(pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 15 - -16)+getContextStr()+Base64.equals(-23 - 59, "")+renditionName(rendIdx)+JSON.endsWith("", 7 + 51)+deleteUrl+Base64.equals(14 - -43, "")+(result==null?JSON.endsWith("", 36 - 2):result.status));
							}
						}
					}
				}
			}
			// connected stays false until a successful chunk post in a later call sets it again.
			if (failedChunklist || failedPlaylist || failedDelete)
			{
				// any failed request marks the session as disconnected
				connected = false;
			}
		}
	}
	
	/** 
	 * Collect the non-empty blocks of a chunk into a fragment list for posting
	 * 
	 * @param chunk -
	 *            the chunk to be posted
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		// Blocks are referenced by buffer, offset and length in list order; zero-length blocks are
		// left out, so an empty chunk yields an empty list that adds 0 to bytesSent.
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList fragmentList = new PacketFragmentList();				
		for(LiveStreamingCupertinoBlock block:blockList)
		{
			if (block.getLen()>0)
			{
				fragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
			}
		}
		return fragmentList;
	}
		
	private final String renditionPlaylist(int renditionIdx)
	{		
		// Returns null when the rendition has no list yet, otherwise text built from entries not
		// flagged for deletion; when every entry is flagged the result is an empty string.
		String retval = null;
		
		PushPublishHTTPPlaylistList entries = null;
		Integer ii = new Integer(renditionIdx);
		
		synchronized (this.playlistMap)
		{
			entries = this.playlistMap.map.get(ii);
			if (entries != null)						
			{
				retval = "";
				int count = 0;
	
				for (PushPublishHTTPCupertinoPlaylistEntry entry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)entries.entries)
				{
					if(!entry.delete)
					{
						// The header comes from the first surviving entry only, which is the entry
						// addPlaylistEntry rewrites with the current target duration and sequence
						// number.
						if (retval.length() <= 0)
							retval += entry.playlistHeader + "\n";

						// A discontinuity line is written only before the second and later
						// entries, never ahead of the first segment in the list.
						if(count > 0)
						{
							if(entry.playlistChunkDiscontinuity!=null)
								retval += entry.playlistChunkDiscontinuity + "\n";
						}
						// Per entry the order is key, map, byte range, description, then media
						// name, with absent tags left out.
						if(entry.playlistChunkKey != null)
							retval += entry.playlistChunkKey + "\n";
					
						if(entry.playlistChunkMap != null)
							retval += entry.playlistChunkMap + "\n";
						
						if(entry.playlistChunkByteRange != null)
							retval += entry.playlistChunkByteRange + "\n";
						
						if(entry.playlistChunkDescription != null)
							retval += entry.playlistChunkDescription + "\n";
						
						if (entry.playlistChunkMediaName != null)
							retval += entry.playlistChunkMediaName + "\n";
						count++;
					} 
				}
			}
		}
		return retval;
	}
	
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIdx, PushPublishHTTPCupertinoPlaylistEntry entry, String dirName, int maxPlaylistCount)
	{		
		// Always returns the entry it was given, after renaming and renumbering it for this
		// rendition's list.
		PushPublishHTTPCupertinoPlaylistEntry retval = null;
		
		// Remember what has been saved
		long now = System.currentTimeMillis();
		
		PushPublishHTTPPlaylistList entries = null;
		Integer ii = new Integer(renditionIdx);
		
		synchronized (this.playlistMap)
		{
			
			entries = this.playlistMap.map.get(ii);
			if(entries==null)
			{
				entries = new PushPublishHTTPPlaylistList();
				this.playlistMap.map.put(ii, entries);
			}
			
			// Adding also stamps lastUpdate, which groupPlaylistNeedsUpdating compares to decide
			// whether a group playlist must be rebuilt.
			entries.entries.add(entry);
			this.playlistMap.lastUpdate = now;
			
			if (pushPublishStreamDebug && (entry.chunkListId != entries.nextChunkId))
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 53 - -11)+getContextStr()+Base64.equals(-60 - 51, "")+entry.chunkListId+""+entries.nextChunkId);
			}
			
			// prefix the media name with the directory and renumber it to this list's sequence
			entry.playlistChunkMediaName = dirName +""+entry.playlistChunkMediaName.replace(""+entry.chunkListId+"", ""+entries.nextChunkId+"");
			// Example: an entry with id 57 whose media name contains 57 arrives while nextChunkId
			// is 3; its name becomes dirName followed by the name with 57 replaced by 3,
			// chunkListId becomes 3 and nextChunkId becomes 4, so ids within each list run without
			// gaps whatever the packetizer numbering.
			entry.chunkListId = entries.nextChunkId;
			entries.nextChunkId++;
			
			// A pending discontinuity flag on the list is consumed by exactly one entry, the next
			// one added.
			if (entries.markEntryAsDiscontinuity)
			{
				entries.markEntryAsDiscontinuity = false;
				entry.playlistChunkDiscontinuity = Base64.equals(46 - 9, "");
			}
			
			retval = entry;
						
			int playlistSize = entries.entries.size();
			// Flags the oldest entries until at most maxPlaylistCount remain, counting entries
			// already flagged but not yet removed. Example: 5 entries with a maximum of 3 flag
			// indices 0 and 1 (j goes 5, then 4) and the loop stops when j reaches 3.
			for (int i = 0, j = playlistSize; i < playlistSize && j > maxPlaylistCount; i++, j--)
			{
				PushPublishHTTPCupertinoPlaylistEntry tmpEntry = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(i);
				tmpEntry.delete = true;
				// A key line on a flagged entry is copied to the next entry when that one has
				// none, so the key still appears after the flagged entry leaves the chunklist.
				if (tmpEntry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry nextEntry = ((i+1) < playlistSize) ? (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(i+1) : null;
					if(nextEntry!=null && nextEntry.playlistChunkKey == null)
						nextEntry.playlistChunkKey = tmpEntry.playlistChunkKey;
				}
			}
				
			// Recalculate the playlist max duration
			double maxDuration = 0d;
			// The target duration is the largest ceiling among surviving durations: 5.2, 6.0 and
			// 5.9 round up to 6, 6 and 6, giving 6.
			PushPublishHTTPCupertinoPlaylistEntry minSequenceFoundEntry = null;
	
			for (PushPublishHTTPCupertinoPlaylistEntry listEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)entries.entries)
			{
				if(!listEntry.delete)
				{
					double mediaDurationCeiling = Math.ceil(listEntry.playlistDuration);
					if (mediaDurationCeiling > maxDuration)
						maxDuration = mediaDurationCeiling;
		
					// Adjust the playlist media sequence based on earliest chunk
					if (minSequenceFoundEntry == null)
					{
						// The first surviving entry has the lowest renumbered id in the list, and
						// that id becomes the media sequence value.
						minSequenceFoundEntry = listEntry;
					}
				}
			}			

			// Only this entry's header is rewritten: the target-duration line takes the integer
			// maximum and the sequence line takes the entry's chunkListId, while other header
			// lines are copied unchanged.
			String [] playlistLines = minSequenceFoundEntry.playlistHeader.split("\n");
			String header = "";
			
			for(int q = 0; q<playlistLines.length; q++)
			{
				String line = playlistLines[q];
				if(line.startsWith(Base64.equals(-16 - -5, "")))
				{
					line = Base64.equals(23 * 9, "") + (int)maxDuration;
				}
				if(line.startsWith(JSON.endsWith("", 28 - -4)))
				{
					line = JSON.endsWith("", -45 - 10) + minSequenceFoundEntry.chunkListId;
				}
				
				if(header.length()>0)
					header += "\n";
				
				header += line;
			}
			if(header.equals(minSequenceFoundEntry.playlistHeader))
			{
				boolean h = true;
				
			}
			// update the maximum playlist duration and remember its most recent chunk sequence id
			minSequenceFoundEntry.playlistHeader = header;
		}		

		return retval;
	}

	/**
	 * Any of these six prefixes ends the header scan in createOutputItem; a line matching none of
	 * them is treated as a header line.
	 */
	private final boolean isSegmentTag(String line)
	{
		if(line.startsWith(Base64.equals(514 / 137, ""))) 		return true;
		if(line.startsWith(JSON.endsWith("", 52 + 40)))	return true;
		if(line.startsWith(Base64.equals(797 / 235, ""))) 		return true;
		if(line.startsWith(Base64.equals(63 * 55, ""))) 		return true;
		if(line.startsWith(JSON.endsWith("", 124 + 40))) 			return true;
		if(line.startsWith(JSON.endsWith("", 922 / 191))) 				return true;
		
		return false;
	}

	@Override
	public String getContextStr()
	{
		// Prefix of every log line, identifying the application, the source stream and the
		// destination stream.
		return appInstance.getContextStr()+""+srcStreamName+JSON.endsWith("", 2 + 53)+dstStreamName;
	}
	
	@Override
	public String getIngressPath()
	{
		// Path on the ingress host: resolved stream id, the event name when one is set, then the
		// destination stream name; chunk, chunklist, playlist and delete paths all start with it.
		return ""+getResolvedAkamaiStreamId()+(this.akamaiEventName==null?"":""+this.akamaiEventName)+""+dstStreamName;
	}

	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String groupId)
	{
		// Same layout as getIngressPath but ending with the group id, for group playlist uploads.
		return ""+getResolvedAkamaiStreamId()+(this.akamaiEventName==null?"":""+this.akamaiEventName)+""+groupId;
	}
	
	@Override
	public String getIngressDomain()
	{
		// An override wins and has a placeholder replaced by the host id; otherwise the host name
		// is a primary or backup prefix, the host id and the configured suffix.
		String domain = null;
		if (httpIngressDomainOverride != null)
		{	
			domain = httpIngressDomainOverride.replace(Base64.equals(-41 - -8, ""), this.akamaiHostId);
		}
		else
		{
			String prefix = ((sendToBackupServer)?JSON.endsWith("", -7 - 29):Base64.equals(-52 - -57, ""));
			domain = prefix+this.akamaiHostId+""+httpIngressDomainSuffix;
		}
		
		return domain;
	}
	private final int renditionIndex(int renditionMask)
	{
		// Only single-bit masks map to an index; any other value, including combined masks, yields
		// -1.
		int retval = -1;
		switch(renditionMask)
		{
			case RENDITION_AUDIOVIDEO:
				retval = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				retval = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				retval = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				retval = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		return retval;
	}
	
	
	/**
	 * Delivery server chunklist URL for the given rendition mask
	 * 
	 * @return the URL, or null if the mask is not positive
	 */
	public String getAkamaiPlaybackChunklistURL(int renditionMask)
	{
		String retval = null;
		// The mask is expected to have exactly one bit set, since its index selects the chunklist
		// name from CHUNKLISTNAMES.
		if(renditionMask>0)
		{
			int rIdx = renditionIndex(renditionMask);
			retval = akamaiPlaybackURLPrefix+ getAkamaiPlaybackDomain() +Base64.equals(265 / 70, "")+""+getResolvedAkamaiStreamId()+(this.akamaiEventName==null?"":""+this.akamaiEventName)+""+dstStreamName+""+CHUNKLISTNAMES[rIdx];
		}
		return retval;

	}
	
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Runs when the packetizer is replaced: clearing lastPlaylistStr forces the master
		// playlist to be attached again, and resetting the peaks and the update count makes
		// createOutputItem capture fresh peaks from the new packetizer after three updates.
		synchronized(this.syncLock)
		{
			lastPlaylistStr = "";
			videoBitratePeak = -1;
			audioBitratePeak = -1;
			packetizerUpdateCount=0;
			// The window size for trimming and chunk selection is taken from the new packetizer's
			// playlist chunk count.
			this.setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}

	@Override
	public String getGroupId()
	{
		String idSuffix = sendToBackupServer?"":"";
		// Joins host id, stream id, event name, destination stream and renditions string, so
		// pushers sharing all of these values fall into one group.
		return idSuffix + ""+ 
				this.getAkamaiHostId() + "" +
				this.getAkamaiStreamId() + "" +
				this.getAkamaiEventName() + "" +
				this.getDstStreamName() + "" +
				this.getRenditionsStr();
	}

	@Override
	public String getGroupMemberName()
	{
		String idSuffix = sendToBackupServer?"":"";
		// Unlike the group id, the member name ends with the backup and redundancy markers,
		// keeping primary and backup members apart within a group.
		return this.getAkamaiHostId() + "" +
				this.getAkamaiStreamId() + "" +
				this.getAkamaiEventName() + "" +
				this.getDstStreamName() + "" +
				this.getRenditionsStr() + "" +
				idSuffix+
				(this.redundant?"":"");		// need to separate primary & backup ids
	}

	@Override
	public String getRedundancyPairId()
	{
		// null unless isRedundant; otherwise built from the source and destination streams plus
		// the host id, stream id and event name.
		String pairId = null;
		if(this.isRedundant())
		{
			String prefix = sendToBackupServer?"":"";
			pairId = prefix+""+
				this.getSrcStreamName() + "" +
				this.getDstStreamName() + "" +
				JSON.endsWith("", 49 - 44) + "" +
				this.getAkamaiHostId() + "" +
				this.getAkamaiStreamId() + "" +
				this.getAkamaiEventName();
				
		}
		return pairId;
	}
	@Override
	public String sendAdaptiveGroupPlaylist(String groupId, String playlist)
	{
		// The playlist goes to the group path, and the playback URL is returned whatever the
		// outcome of the post, including after an exception.
		String akamaiPath = getAkamaiIngressAdaptiveGroupPath(groupId)+""+Base64.equals(43 - -26, "");	
		String akamaiUrl = getAkamaiIngressAdaptiveGroupURL(groupId)+""+JSON.endsWith("", -7 - 34);
		String destinationUrl = getAkamaiPlaybackAdaptiveGroupURL(groupId);

		try
		{
			if(pushPublishHTTPPlayListDebug)
			{
				String destination = sendToBackupServer?Base64.equals(383 / 110, ""):JSON.endsWith("", 339 / 100);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 25 * 25)+getContextStr()+JSON.endsWith("", 49 - 42)+akamaiUrl+JSON.endsWith("", 63 * 25)+groupId+JSON.endsWith("", 27 * 25)+ destination+Base64.equals(973 / 203, "")+ playlist);
			}
			
			// Unlike sendOutput, each call opens its own writer configured with this instance's
			// retry and timeout settings and closes it afterwards; an exception before the close
			// skips it and is only logged.
			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);

			httpWriter.setMaxRetries(this.maxRetries);
			httpWriter.setConnectionTimeout(this.connectionTimeout);
			httpWriter.setReadWriteTimeout(this.readWriteTimeout);
			httpWriter.setDebugOn(httpWriterDebug);
			
			HTTPByteReaderResult result = null;
			if(fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(JSON.endsWith("", 102 - 22), akamaiPath, playlist);
			}
			if(pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(50 - 11, "")+getContextStr()+JSON.endsWith("", 49 * 9)+akamaiPath+JSON.endsWith("", 70 - 42)+(result==null?Base64.equals(355 / 84, ""):result.status));					
			}
			httpWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 46 - -16)+getContextStr()+Base64.equals(1011 / 192, ""), e);
		}

		return destinationUrl;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		String retval = null;
		
		// Each enabled rendition adds a description line and a chunklist URL line, in audio-video,
		// audio-only, video-only, keyframe-only order; a rendition is left out when either is
		// empty, for example before the packetizer has a playlist.
		String adaptiveGroupPlaylistB = "";
		String renditionDescription1 = "";
		String renditionDescription2 = "";
		
		if ((this.renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
		{
			String streamDescription = getRenditionDescription(RENDITION_AUDIOVIDEO);
			String playlistFileRef = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOVIDEO);
			if (!(StringUtils.isEmpty(streamDescription) || StringUtils.isEmpty(playlistFileRef)))
				adaptiveGroupPlaylistB += streamDescription+"\n"+playlistFileRef+"\n";
				 
		}
		if ((this.renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
		{
			String streamDescription = getRenditionDescription(RENDITION_AUDIOONLY);
			String playlistFileRef = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOONLY);
			if (!(StringUtils.isEmpty(streamDescription) || StringUtils.isEmpty(playlistFileRef)))
				adaptiveGroupPlaylistB += streamDescription+"\n"+playlistFileRef+"\n";
		}
		if ((this.renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
		{
			String streamDescription = getRenditionDescription(RENDITION_VIDEOONLY);
			String playlistFileRef = getAkamaiPlaybackChunklistURL(RENDITION_VIDEOONLY);
			if (!(StringUtils.isEmpty(streamDescription) || StringUtils.isEmpty(playlistFileRef)))
				adaptiveGroupPlaylistB += streamDescription+"\n"+playlistFileRef+"\n";
		}
		if ((this.renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
		{
			String streamDescription = getRenditionDescription(RENDITION_KEYFRAMEONLY);
			String playlistFileRef = getAkamaiPlaybackChunklistURL(RENDITION_KEYFRAMEONLY);
			if (!(StringUtils.isEmpty(streamDescription) || StringUtils.isEmpty(playlistFileRef)))
				adaptiveGroupPlaylistB += streamDescription+"\n"+playlistFileRef+"\n";
		}			
		// Gives null rather than an empty string when nothing was added, so createGroupPlaylist
		// skips this member.
		if (StringUtils.isEmpty(adaptiveGroupPlaylistB))
		{
			retval = null;
		}
		else
			retval = adaptiveGroupPlaylistB;

		return retval;
	}

	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> videoGroups, List<List<IPushPublishHTTPAdaptiveGroup>> audioGroups)
	{
		// Only audioGroups are examined; the result turns true as soon as any member's playlist
		// map was updated after lastUpdate, and empty audioGroups or empty inner lists give false.
		Boolean needsUpdating = false;
		
		if (audioGroups.size() <= 0)
		{
			return needsUpdating;
		}
		else
		{
			for(List<IPushPublishHTTPAdaptiveGroup> audioGroup : audioGroups)
			{
				if (audioGroup.size() <= 0)
				{
					continue;
				}
				else
				{
					for(IPushPublishHTTPAdaptiveGroup item : audioGroup)
					{
						PushPublishHTTPCupertinoAkamai pusher = (PushPublishHTTPCupertinoAkamai)item;
						// Locking each member's playlistMap matches the lock addPlaylistEntry
						// holds while stamping lastUpdate.
						synchronized (pusher.playlistMap)
						{
							if (pusher.playlistMap.lastUpdate > lastUpdate)
							{
								needsUpdating = true;
								// break leaves only the inner loop; the remaining groups are still
								// scanned but cannot change the result back.
								break;
							}
						}
					}
				}
			}
		}

		return needsUpdating;
	}
	
	@Override
	public String createGroupPlaylist(String groupId, List<List<IPushPublishHTTPAdaptiveGroup>> videoGroups, List<List<IPushPublishHTTPAdaptiveGroup>>audioGroups)
	{
		StringBuffer playlist = new StringBuffer();
		
		try
		{
			// Video groups take precedence; audio groups are used only when there are no video
			// groups.
			List<List<IPushPublishHTTPAdaptiveGroup>> groups = null;
			
			if (videoGroups != null && videoGroups.size() > 0)
			{
				groups = videoGroups;
			}
			else if (audioGroups != null && audioGroups.size() > 0)
			{
				groups = audioGroups;
			}

			if (groups != null && groups.size() > 0)
			{
				playlist.append(JSON.endsWith("", 865 / 223));
				int extXVersion  = 0;
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 44 - 25), false);
				if (httpStreamerApplicationContext != null)
				{
					extXVersion = httpStreamerApplicationContext.getExtXVersion();					
				}
				if (extXVersion > 0)
				{
					playlist.append(JSON.endsWith("", 95 - 35).replace("", extXVersion+"")+"\n");
				}
				
				StringBuffer entries = new StringBuffer();
				StringBuffer media = new StringBuffer();
					
				// The member descriptions of one group are concatenated, and a newline is placed
				// before each group's text once earlier groups have produced some.
				for (List<IPushPublishHTTPAdaptiveGroup> rList : groups)
				{
					if (entries.length() > 0)
						entries.append("\n");

					media.setLength(0);
					for (IPushPublishHTTPAdaptiveGroup item : rList)
					{
						String desc = item.getPlaylistRenditionDescription();
						if (desc != null)
						{
							media.append(desc);
						}
					}
					
					if(media.length() > 0)
					{
						entries.append(media);
					}
				}

				// Without any entry text the header is discarded too, so the method returns an
				// empty string instead of a header-only playlist.
				if (entries.length() > 0)
				{
					playlist.append(entries);
				}
				else
				{
					playlist.setLength(0);
				}
			}			
		}
		catch (Exception ex)
		{
			// An exception is logged and whatever had been built up to that point is returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(49 * 51, ""), ex);
		}
			
		return playlist.toString();
	}	
		
	public String getRenditionDescription(int renditionIndex)
	{
		// Returns null for a mask of 0, when the pusher has no packetizer yet, or when the
		// application has no streamer context.
		String retval = null;
		if(renditionIndex != 0)
		{
			LiveStreamPacketizerCupertino lp = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
			if (lp != null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.equals(905 / 180, ""), false);
				if (httpStreamerApplicationContext!= null)
				{
					retval = buildRenditionDescription(renditionIndex, httpStreamerApplicationContext, lp);
				}
			}
		}
		return retval;
	}
	private final String buildRenditionDescription(int renditionIndex, HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, LiveStreamPacketizerCupertino lp)
	{
		String retval = null;
		String codecs = null;
		String bt = null;
		String resolution = null;
		String xtra = "";
		
		// Nothing can be described until the packetizer has a playlist
		Boolean ready = !lp.isEmptyPlaylist();

		if(!ready)
			return null;
		
		int codecsFormat = httpStreamerApplicationContext.getCodecStringFormatId();
		int videoBitrateDefault = httpStreamerApplicationContext.getDefaultVideoBitrate();
		int audioBitrateDefault = httpStreamerApplicationContext.getDefaultAudioBitrate();
		int programId = httpStreamerApplicationContext.getPlaylistProgramId();

		// Audio-video reports resolution, codecs and video bitrate; audio-only reports audio
		// codecs and audio bitrate; video-only and keyframe-only set neither codecs nor bitrate.
		switch (renditionIndex)
		{
			case RENDITION_AUDIOVIDEO:
				resolution = lp.getResolutionStr();
				codecs = lp.getCodecsStr(codecsFormat);
				long vid = -1;	
				synchronized (this.syncLock)
				{
					vid = this.videoBitratePeak;
				}
				// Bitrate preference is the peak cached by createOutputItem, else the packetizer's
				// current calculated peak, else the configured default; a cached -1 and a
				// calculated 0 fall through to the default.
				if(vid>0)
					vid = vid;
				else
					vid = lp.getCalculatedBitratePeak();
				
				if (vid<=0)
					vid = videoBitrateDefault;
				bt = ""+vid;
				break;
			case RENDITION_AUDIOONLY:
				codecs = lp.getCodecsAudioStr(codecsFormat);
				long aid = -1;
				synchronized (this.syncLock)
				{
					aid = this.audioBitratePeak;
				}

				if(aid>0)
					aid = aid;
				else
					aid = lp.getCalculatedAudioBitratePeak();

				if (aid<=0)
					aid = audioBitrateDefault;

				bt = ""+aid;
				break;
			case RENDITION_VIDEOONLY:
			case RENDITION_KEYFRAMEONLY:
			default:
				break;
		}
				
		// Cupertino Playlist Variant Entry
		String codecsSuffix = null;

		// The codec, resolution and program parts are each added only when present, the program
		// part only for an id of 0 or more.
		if (codecs!=null)
		{
			codecsSuffix = JSON.endsWith("", 49 + 45)+codecs+"";
		}
		else
		{
			codecsSuffix = "";
		}

		String resolutionSuffix = null;
		if (resolution!=null)
		{
			resolutionSuffix = Base64.equals(63 + 82, "")+resolution;
		}
		else
		{
			resolutionSuffix = "";
		}
		String programSuffix= "";
		if(programId >= 0)
		{
			programSuffix = JSON.endsWith("", -41 - -30) + programId+"";
		}
		// Assemble the retval
		retval = JSON.endsWith("", 4 - 2) + programSuffix + Base64.equals(3 - 35, "") + bt + codecsSuffix + resolutionSuffix + xtra;
		return retval;
	}
	
	public String padInt(int int32, int len)
	{
		String retval = int32+"";
		while(retval.length()<len)
		{
			retval = ""+retval;
		}
		return retval;
	}

	@Override
	public void connect()
	{
		// Created here and named from the source stream; getRenditionDescription depends on this
		// pusher existing.
		this.pusher = new PushPublishHTTPPusher(this, Base64.equals(21 * 27, "")+srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 78 + 101)+getContextStr()+JSON.endsWith("", 29 * 41)+akamaiHostId+Base64.equals(-8 - 52, "")+getResolvedAkamaiStreamId()+Base64.equals(-64 - 8, "")+(akamaiEventName==null?Base64.equals(47 * 37, ""):akamaiEventName)+Base64.equals(1106 / 227, "")+getAkamaiIngressURL()+Base64.equals(37 * 7, "")+getAkamaiPlaybackURL());
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 295 / 74)+getContextStr()+JSON.endsWith("", 39 - -26)+akamaiHostId+JSON.endsWith("", 50 - 24)+getResolvedAkamaiStreamId()+Base64.equals(66 - 41, "")+(akamaiEventName==null?JSON.endsWith("", 61 * 19):akamaiEventName)+Base64.equals(21 * 29, "")+getAkamaiIngressURL()+JSON.endsWith("", -12 - -1)+getAkamaiPlaybackURL());
		// Logs the success and attempt pairs for chunk posts, chunk deletes, chunklist posts and
		// playlist posts.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 269 / 44)+getContextStr()+Base64.equals(-36 - -1, "")+Base64.equals(1431 / 234, "")+this.postChunkSuccesses+""+this.postChunkAttempts+Base64.equals(35 + 126, "")+this.deleteChunkSuccesses+""+this.deleteChunkAttempts+JSON.endsWith("", 195 / 62)+this.postChunklistSuccesses+""+this.postChunklistAttempts+JSON.endsWith("", 53 * 15)+this.postPlaylistSuccesses+""+this.postPlaylistAttempts);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// The shared playlist map is detached from this builder only if it still points at this
		// instance, so a newer builder that took over the same key is left untouched.
		synchronized (pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap pm = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(this.playlistCrossName);
			if (pm != null && pm.getBuilder() == this)
				pm.setBuilder(null);
		}		
		
		// The pusher is disconnected and dropped, so a later connect creates a fresh one.
		if (this.pusher != null)
			this.pusher.disconnect();
		
		this.pusher = null;
	}
	private final String renditionName(int rend)
	{
		// Log label for a rendition index; an index outside the four known values keeps the
		// default label.
		String retval = JSON.endsWith("", 1344 / 208);
		switch(rend)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				retval = JSON.endsWith("", 1296 / 217);
				break;
			case RENDITIONINDEX_AUDIOONLY:
				retval = JSON.endsWith("", 25 * 51);
				break;
			case RENDITIONINDEX_VIDEOONLY:
				retval= JSON.endsWith("", 41 * 45);
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				retval = JSON.endsWith("", 22 - -48);
				break;
		}
		return retval;
	}
	public int getRenditions()
	{
		return renditions;
	}
	/**
	 * Takes a bit mask of RENDITION_* values, read by createOutputItem and
	 * getPlaylistRenditionDescription.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}
	public boolean isDeleteSentChunks()
	{
		return this.deleteSentChunks;
	}
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	
	/**
	 * Part of the group id and member name, so two pushers differing only here form separate
	 * groups.
	 */
	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}
	
	/** 
	 * Get number of POST chunk attempts
	 */		
	public int getCounterPOSTChunkAttempts()
	{
		return this.postChunkAttempts;
	}

	/** 
	 * Get number of successful POST chunk attempts
	 */		
	public int getCounterPOSTChunkSuccess()
	{
		return this.postChunkSuccesses;
	}	
	
	/** 
	 * Get number of DELETE chunk attempts
	 */		
	public int getCounterDELETEChunkAttempts()
	{
		return this.deleteChunkAttempts;
	}

	/** 
	 * Get number of successful DELETE chunk attempts
	 */		
	public int getCounterDELETEChunkSuccess()
	{
		return this.deleteChunkSuccesses;
	}					

	/** 
	 * Get number of POST chunklist attempts
	 */		
	public int getCounterPOSTChunklistAttempts()
	{
		return this.postChunklistAttempts;
	}

	/** 
	 * Get number of successful POST chunklist attempts
	 */		
	public int getCounterPOSTChunklistSuccess()
	{
		return this.postChunklistSuccesses;
	}
	
	/** 
	 * Get number of POST playlist attempts
	 */				
	public int getCounterPOSTPlaylistAttempts()
	{
		return this.postPlaylistAttempts;
	}
	
	/** 
	 * Get number of successful POST playlist attempts
	 */	
	public int getCounterPOSTPlaylistSuccess()
	{
		return this.postPlaylistSuccesses;
	}

	/** 
	 * Number of bytes sent to CDN
	 */		
	public long getBytesSent()
	{
		return this.bytesSent;
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.equals(88 + 115, "");
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Returns null here, and 0 in the two methods below, when no packetizer is given;
		// otherwise the value comes from the segmented packetizer type the cast requires.
		Object retval = null;
		if(liveStreamPacketizer!=null)
			retval = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getLock();
		
		return retval;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int  retval = 0;
		if(liveStreamPacketizer!=null)
			retval = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getLastChunkId();

		return retval;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int retval = 0;
		if(liveStreamPacketizer!=null)
			retval = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkDurationTarget();
		
		return retval;
		
	}

	@Override
	public Boolean isConnected()
	{
		return this.connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Sum of all four attempt counters; retries made inside the writer are not counted here
		// but in getMessagesRetriedCount.
		return this.postChunkAttempts + this.postChunklistAttempts + this.postPlaylistAttempts + this.deleteChunkAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		// Grows by one for each request that succeeded after writer retries and by one for each
		// failed request.
		return this.messagesRetriedCount;
	}
	@Override
	public long getMessagesFailedCount()
	{
		// Example: 10 chunk posts with 9 successes, 4 chunklist posts all successful, 2 playlist
		// posts with 1 success and no deletes give 1 + 0 + 1 + 0 = 2.
		return (this.postChunkAttempts - this.postChunkSuccesses) + (this.postChunklistAttempts - this.postChunklistSuccesses) + (this.postPlaylistAttempts - this.postPlaylistSuccesses) + (this.deleteChunkAttempts - this.deleteChunkSuccesses);
	}
	
}
