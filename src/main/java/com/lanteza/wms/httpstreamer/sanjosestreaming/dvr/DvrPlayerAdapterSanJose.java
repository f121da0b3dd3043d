/*
 * Converts recorded DVR content into a fragmented HTTP streaming form. It builds the binary
 * bootstrap box that lists fragment timings, assembles one media chunk from the video, audio and
 * data chunks of a manifest entry, and writes text manifests for single-stream and multi-bitrate
 * playlists. The playlist paths fetch manifest entries through the base class getEntries, shift
 * them with the alignment helpers and then serialise them. The chunk path turns DVR chunks into
 * AMF packets, sorts them by time, wraps each one as a holder, optionally encrypts it and appends
 * it to the chunk. The instance shares its encryptor and a sequence counter across calls, while
 * property-driven settings come from a context object built fresh on each call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * When non-null, every holder that passes through encryptAndAddHolder is encrypted before it
	 * is appended to the chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written into each bootstrap box and post-incremented, so successive boxes built by the same
	 * instance carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;
	   
	private static final Class<DvrPlayerAdapterSanJose> loggerClass=DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * Resolves the debug flag in three layers: the base class value, then an application property,
	 * then a DVR property of the application instance when one exists. Each lookup uses the
	 * previous result as its default, so a property that is missing leaves the earlier decision in
	 * place.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx) {
		boolean debug = super.isDebug(appCtx);
		if (appCtx != null) {
			debug = appCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 19*45), debug);
			if (appCtx.getAppInstance() != null)
				debug = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.equals(-49 - 32, ""), debug);
		}
		return debug;
	}	

	/**
	 * Wraps a packet holder's RTMP-style block in a TS holder and sends it on for encryption and
	 * appending. Audio (type 8) and video (type 9) holders flagged as codec config are dropped
	 * here. The config holders built by generateVideoConfigHolder and generateAudioConfigHolder
	 * pass false for that flag, so they are kept, while config packets taken from the stream
	 * itself are skipped.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk newChunk, SanJosePacketHolder packetHolder) {
		SanJoseTSHolder tsHolder = null;
		if (packetHolder.getType() == 8) {
			if (packetHolder.isCodecConfig())
				return;
			// holderToRTMPBlock may return null, in which case nothing is added for this packet.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null) {
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				// The holder's data length, not the block length, is what addHolderToChunk later
				// adds to the chunk's data size.
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddHolder(newChunk, tsHolder);				
			}
		} 
		else if (packetHolder.getType() == 9) {
			if (packetHolder.isCodecConfig())
				return;
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null) {
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
	     		if (packetHolder.getType() == 9) {
		    			// The key-frame flag is carried over so that addHolderToChunk can count
		    			// video key frames.
		    			tsHolder.setKey(packetHolder.isKey());
	    		}	    		
				encryptAndAddHolder(newChunk, tsHolder);				
			}
		} 
		else {
			// Other packet types, such as the type 18 data packets, get no config filtering and
			// are framed as they are.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null) {
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddHolder(newChunk, tsHolder);				
			}	
		}
			 
	}
	
	/**
	 * A null holder is ignored. Otherwise the holder's block is replaced in place with the
	 * encrypted bytes before the holder reaches addHolderToChunk, so the chunk only ever stores
	 * the final form.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk newChunk, SanJoseTSHolder tsHolder) {		
		if (tsHolder == null)
			return;
		
		if (encryptor != null) {
			// Encrypting blocks; the block is kept unencrypted if encryption yields nothing
			byte[] block = tsHolder.getBlock();
			int bstart = tsHolder.getOffset();
			int blen = tsHolder.getLen();
			byte[] tmpBuffer = encryptor.encryptChunk(block, bstart, blen, true);
			if (tmpBuffer != null) {
				tsHolder.setBlock(tmpBuffer);
				// The offset and length are reset because the encrypted result is a new array that
				// starts at 0, and its length may differ from the plaintext span.
				tsHolder.setOffset(0);
				tsHolder.setLen(tmpBuffer.length);
			}
		}
		this.addHolderToChunk(newChunk, tsHolder);
	}		
	
	/**
	 * Updates the chunk's per-type counters and appends the holder's byte span. With a null chunk
	 * the packet is discarded without any error. Video key frames are counted in addition to the
	 * plain video count.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk newChunk, SanJoseTSHolder packet) {
		if (newChunk != null) {
			byte[] block = packet.getBlock();
	 		switch(packet.getType()) {
	 			case 8:
	 				newChunk.incAudioCount();
	 				break;
	 			case 9:
	 				newChunk.incVideoCount();
	 				if (packet.isKey())
	 					newChunk.incVideoKeyCount();
	 				break;
	 			default:
	 				break;
	 		}
	     	// Add block to this chunk
	     	newChunk.addBlock(block, packet.getOffset(), packet.getLen());	
	     	// The data size grows by the holder's dataLen, which can differ from the block length
	     	// written by the line above.
	     	newChunk.incDataSize(packet.getDataLen());
		}
	}
	
	class ABSTData {
    		byte[] bytes = null;
    		long startTime = -1; 
    		long endTime = -1;
    }	
    
    
    /*******************************
	 * DvrStreamManager methods
	 *******************************/
	
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment alignment) {
		// Builds the bootstrap for one rendition of a multi-bitrate set. Entries are fetched with
		// the request converted to the manifest's DVR time scale, passing false as the third
		// getEntries argument where getPlaylistAbst passes true. The alignment is handed on so
		// that buildAbst can shift the entries. Returns null for a missing store, a missing
		// manifest, no entries or any exception.
		try {
			if (dvrStreamStore == null)
				return null;
			
			if (alignment != null) {
				alignment.get(dvrStreamStore.getStreamName());
			}				
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			
			if (dvrManifest == null)
				return null;

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), false);
			if (dvrEntries != null && !dvrEntries.isEmpty())
				return buildAbst(appCtx, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, alignment);
			
			return null;
		}
		catch (Exception e) {
			// The store is non-null in this handler because the null case returns before any call
			// that can throw.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(935 / 182, ""), JSON.endsWith("", 61*35), dvrStreamStore.getContextStr()), e);
		}	
		return null;
	}

	/**
	 * Single-stream counterpart of getMultiBitratePlaylistAbst: it uses the same time-scale
	 * conversion, passes true to getEntries and gives buildAbst no alignment. It returns null in
	 * the same cases.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
    {
        try
        {
            if (dvrStreamStore == null)
                return null;

            IDvrManifest dvrManifest = dvrStreamStore.getManifest();

            if (dvrManifest == null)
                return null;

            List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), true);
            if (dvrEntries != null && !dvrEntries.isEmpty())
                return buildAbst(appCtx, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, null);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(82 + 122, ""), Base64.equals(52 - 19, ""), dvrStreamStore.getContextStr()), e);
        }

        return null;
    }

    /**
     * Serialises the shifted entries into one bootstrap box made of a header, server, quality and
     * DRM fields, one segment run table and one fragment run table. A size pass first computes the
     * total so the buffer is allocated once. Each box size is written as a four-byte placeholder
     * and patched with writeAtomSize after the box contents. Returns null on empty input, on no
     * shifted entries or on any exception.
     */
    private final byte[] buildAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, String streamName, 
    		    						DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment alignment) 
	{
		boolean debug = isDebug(appCtx);			
		
		if (CollectionUtils.isEmpty(dvrEntries) || dvrStreamStore == null)
    			return null;
    		
		DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);
		// ctx.dvrBufferSize is written below as the box's ticks per second, and scale converts
		// millisecond entry times into those ticks. For example, a value of 1000 gives a scale of
		// 1.0, while 90000 gives 90, which turns 2000 ms into 180000 ticks.
		double scale = 1.0*ctx.dvrBufferSize/1000.0;
		
		// Applying time shift alignment to the entries
		List<DvrMbrShiftedEntry> outEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, dvrEntries, dvrPlaylistRequest, alignment);			
		// When shifting leaves nothing, the details are logged only if the debug switch for empty
		// shifted entries is on, and no box is produced.
		if (CollectionUtils.isEmpty(outEntries)) {
			if (isMbrDebugOnEmptyShiftedEntries(appCtx)) {
				logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, dvrPlaylistRequest, alignment);
			}
			return null;
		}
		
		int outEntrySize = outEntries.size();
		// The box is marked live only when both the request and the store are live.
		boolean isLive = dvrPlaylistRequest.isLiveRequest();
		if (dvrStreamStore != null)
			isLive = isLive && dvrStreamStore.isLive();
		
		SanJoseRandomAccessBuffer out = null;	
		
		long startFragID = -1;
		long endFragID = -1;
		
		try {
			
			byte[] temp = null;
			
			String name = streamName;
			String streamQuality = Base64.equals(873 / 233, "");
			String streamTitle = "";
			String drmID = "";
			String contentID = "";
			String segmentName = "";
			
			// The number of segment run entries. Each one costs 8 bytes in the size pass because
			// the loop below writes two 4-byte fields per entry.
			int bitrateArrSize = 1;	
			
			int totalBytes = 0;

			// outEntries is known to be non-empty here, so both the first and last lookups are in
			// range.
			DvrMbrShiftedEntry firstEntry = outEntries.get(0);
			DvrMbrShiftedEntry lastEntry = outEntries.get(outEntrySize-1);
			
			if (debug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(157 / 33, ""), dvrStreamStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(82 + 10, ""), dvrStreamStore.getContextStr(), lastEntry));
			}
			
			// Compute the buffer size needed for the abst box
			accumulateByteHeaders: {
				// fixed-size header fields
				totalBytes += 8;	
				// The header addends match the writes below: 8 bytes for size and type, 4 for the
				// version byte plus three flag bytes, 4 for the sequence number, 1 for the flags
				// byte, 4 for the time scale, and 8 each for the current time and the zero field.
				totalBytes += 4;	
				totalBytes += 4;	
				totalBytes++;	
				totalBytes += 4;			
				totalBytes += 8;	
				totalBytes += 8;	
				totalBytes += SanJoseUtilities.getABSTStringLength(name);
				totalBytes++;
				totalBytes++;
				totalBytes++;
				totalBytes += SanJoseUtilities.getABSTStringLength(streamQuality) + SanJoseUtilities.getABSTStringLength(drmID) + SanJoseUtilities.getABSTStringLength(contentID);
				// segment run table box
				totalBytes++;	
				totalBytes += 8;	
				totalBytes += 4;
				totalBytes++;
				totalBytes += SanJoseUtilities.getABSTStringLength(segmentName);
				totalBytes += 4;
				totalBytes += (bitrateArrSize << 3);			
				// fragment run table box
				totalBytes++;	
				totalBytes += 8;	
				totalBytes += 4;
				totalBytes += 4;
				totalBytes++;
				totalBytes += SanJoseUtilities.getABSTStringLength(streamTitle);
				totalBytes += 4;	
				// one 16-byte record per fragment entry
				totalBytes += (outEntrySize << 4);	
			}	
			// Each fragment record is 4 bytes of id, 8 of start time and 4 of duration, hence 16
			// per entry. outEntrySize is an upper bound on the record count because
			// buildFragmentEntries emits at most one record per entry.
			out = new SanJoseRandomAccessBuffer(totalBytes);
					
			// Scratch arrays that are reused for every fixed-width field. Partial writes take only
			// their leading bytes.
			byte[] b4 = new byte[4];
			byte[] b8 = new byte[8];
			
			// START of abst header: size
			long sizePtrAbst = out.getFilePointer();
			out.write(b4);		
			// END of abst header: size
			// START of abst header: box type
			out.write(Base64.equals(109 + 11, "").getBytes());		
			// END of abst header: box type
			// START of abst header: version
			BufferUtils.longToByteArray(1, b4, 0, 1);
			out.write(b4, 0, 1);			
			// END of abst header: version
			// START of abst header three flags
			BufferUtils.longToByteArray(0, b4, 0, 3);
			out.write(b4, 0, 3);						
			// END of abst header: three flags
			// START of abst header: sequence num
			BufferUtils.intToByteArray(sequenceNumber++, b4, 0, 4);
			out.write(b4);						
			// END of abst header: sequence num
			// START of abst header: flags
			int isLiveBootstrap = 0;
			boolean hasFragText = true;
			// isLiveBootstrap is 0, so the flags reduce to 0x20 for live plus 0x01 for fragment
			// text. A live request therefore gives 0x21 (33) and a non-live one gives 0x01.
			int flags = (isLiveBootstrap << 6) + ((isLive? 0x20:0x00) | (hasFragText? 0x01:0x00)); 
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 32 - -14), dvrStreamStore.getContextStr(), isLiveBootstrap, isLive, hasFragText, flags));
			// Only one byte of the flag value is written.
			BufferUtils.intToByteArray(flags, b4, 0, 1);
			out.write(b4, 0, 1);			
			// END of abst header: flags
			BufferUtils.longToByteArray(ctx.dvrBufferSize, b8, 0, 4);
			out.write(b8, 0, 4);
					
			// The current media time is the last entry's start converted to ticks. For example, a
			// start of 120000 ms with scale 1.0 gives 120000.
			long timescale_millisec = Math.round(scale * lastEntry.start);
			BufferUtils.longToByteArray(timescale_millisec, b8, 0, 8);
			out.write(b8);
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(47 * 43, ""), dvrStreamStore.getContextStr(), timescale_millisec));
			
			// Eight zero bytes fill the following 8-byte field.
			BufferUtils.longToByteArray(0L, b8, 0, 8);
			out.write(b8);
			
			// START of abst header: server list
			temp = name.getBytes();
			out.write(temp);
			out.write(0x0);
			out.write(0x1);
			out.write(0x0);
			out.write(0x1);
			
			// END of abst header: server list
			// START of quality list
			temp = streamQuality.getBytes();
			out.write(temp);
			out.write(0x0);
			// END of quality list
			// START of drm header
			temp = drmID.getBytes();
			out.write(temp);				    	
			out.write(0x0);   
			
			temp = contentID.getBytes();
			out.write(temp);
			out.write(0x0); 
			// END of drm header
			out.write(0x1);
			// START header of box: size
			long sizePtrSegBox = out.getFilePointer();
			out.write(b4);		
			// END header of box: size
			// START header of box: name 
			out.write(JSON.endsWith("", 852 / 170).getBytes());
			// END header of box: name
			// START of segment box: version
			BufferUtils.longToByteArray(1, b4, 0, 1);
			out.write(b4, 0, 1);			
			// END of segment box: version
			// START of segment box: flags
			long flags1 = hasFragText? 0x01L:0x00L; 
			BufferUtils.longToByteArray(flags1, b4, 0, 3);
			out.write(b4, 0, 3);						
			// END of segment box: flags
			out.write(0x01);
			
			temp = segmentName.getBytes();
			out.write(temp);
			out.write(0x0);
			
			// The segment entry count is written in 4 bytes, followed by that many 8-byte entries.
			BufferUtils.longToByteArray(bitrateArrSize, b4, 0, 4);
			out.write(b4);
			// Segment numbers start at 1, and each segment claims outEntrySize fragments. With 25
			// shifted entries and one segment, the loop writes the pair (1, 25).
			int tempCounter = 1;
			for (int i = 0; i < bitrateArrSize; i++) {
				
	            if (debug) {
	            		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(1428 / 235, ""), dvrStreamStore.getContextStr(), i, tempCounter, outEntrySize));
	            }
	            
	            BufferUtils.longToByteArray(tempCounter, b4, 0, 4);
				out.write(b4);			
				BufferUtils.longToByteArray(outEntrySize, b4, 0, 4);
				out.write(b4);
				
				tempCounter++;
			}
			// update the segment box size
			out.writeAtomSize(sizePtrSegBox);
			
			// The byte value 1 written before the fragment run table box is counted in the size
			// pass as well.
			out.write(0x01);
			
			// START of frag table run: box size
			long sizePtrFragTableBox = out.getFilePointer();
			out.write(b4);		
			// END of frag table run: box size
			// START of frag table run: box name
			out.write(Base64.equals(25 + 112, "").getBytes());		
			// END of frag table run: box name											 
			// START of frag table run: version
			BufferUtils.longToByteArray(1, b4, 0, 1);
			out.write(b4, 0, 1);			
			// END of frag table run: version
			// START of frag table run: flags
			long flags2 = hasFragText? 0x01L:0x00L; 
			BufferUtils.longToByteArray(flags2, b4, 0, 3);
			out.write(b4, 0, 3);					
			// END of frag table run: flags
			
			BufferUtils.intToByteArray(ctx.dvrBufferSize, b4, 0, 4);
			out.write(b4);	
										
			out.write(0x01);
			
			temp = streamTitle.getBytes();
			out.write(temp);
			out.write(0x0);
			
			// Consecutive entries whose durations stay within ctx.dvrMaxSegments of their run's
			// first duration collapse into one record, so the table can be shorter than the entry
			// list.
			FragmentEntries fes = buildFragmentEntries(outEntries, ctx.dvrMaxSegments);
			BufferUtils.longToByteArray(fes.entries.size(), b4, 0, 4);
			out.write(b4);
			
			for (FragmentEntry fe : fes.entries) {
	            // The record id is the first fragment number of the run.
	            BufferUtils.longToByteArray(fe.id, b4, 0, 4);
				out.write(b4);
						
				// Start and duration are converted to ticks, and the duration is narrowed to int
				// for its 4-byte field. With scale 90, a start of 4000 ms and a duration of 2000
				// ms become 360000 and 180000.
				long calculatedDuration = Math.round(scale * fe.startTime);				
				int calculatedTotalDuration = (int)Math.round(scale * fe.duration);

				if (debug) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(969 / 141, ""), 
										dvrStreamStore.getContextStr(), fe.id, 
										fe.startTime, calculatedDuration, 
										fe.duration, calculatedTotalDuration));						
				}
				
				BufferUtils.longToByteArray(calculatedDuration, b8, 0, 8);
				out.write(b8);
				BufferUtils.intToByteArray(calculatedTotalDuration, b4, 0, 4);
				out.write(b4);								
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(67 + 20, ""), dvrStreamStore.getContextStr(), fes.totalDuration));
			
			// update the frag table and abst box sizes
			out.writeAtomSize(sizePtrFragTableBox);
			out.writeAtomSize(sizePtrAbst);
			out.close();
		}
		catch (Exception e) {
			// Any failure while writing is logged with the stream name, and no partial box is
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(294 / 96, ""), Base64.equals(13 * 55, ""), streamName), e);
			return null;			
		}

		if (out != null) {
			ABSTData abstData = new ABSTData();
			abstData.bytes = out.toArray();
			abstData.startTime = startFragID; 
			abstData.endTime = endFragID;
		}
		
		// Returns the serialised bytes of the whole box.
		return out.toArray();
	}	
	
	/**
	 * Run-length compresses the entry durations. A new record starts only when a duration differs
	 * by more than chunkThreshold from the duration that opened the current run, not from the
	 * previous entry. With a threshold of 100 and durations 2000, 2050, 2200 and 2000, records
	 * open at the 1st, 3rd and 4th entries. totalDuration sums every entry, merged or not.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int chunkThreshold) {
		FragmentEntries out = new FragmentEntries();
		long totalFragmentDurationInMs = 0;
		long firstFragmentDuration = -1;
		for (DvrMbrShiftedEntry entry : entries) {
			long duration = entry.stop - entry.start;
			totalFragmentDurationInMs += duration;
			// a new run starts only when the duration differs from the last run by more than the threshold
			if (firstFragmentDuration == -1 || Math.abs(duration-firstFragmentDuration) > chunkThreshold) {
				long startTime = entry.start;							
				// The id is entry.index plus one, and the start and duration stay in milliseconds
				// until buildAbst scales them.
				FragmentEntry fes = new FragmentEntry(entry.index+1, startTime, duration);
				out.entries.add(fes);	
				firstFragmentDuration = duration;				
			}
		}
		out.totalDuration = totalFragmentDurationInMs;
		return out;
	}	
	
	/**
	 * Result of buildFragmentEntries: the run records in entry order and the summed millisecond
	 * duration of all entries.
	 */
	protected class FragmentEntries {
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString() {
			return String.format(JSON.endsWith("", 84 - 29), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One fragment run: its first fragment number, its start time and the duration shared by the
	 * run, in milliseconds.
	 */
	protected class FragmentEntry {
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration) {
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
        			
        @Override
        public String toString() {
        		return String.format(Base64.equals(36 - 26, ""), id, startTime, duration);
        }		
	}	
   
    /**
     * Assembles one chunk for fragment id. The chunk starts with a header block, then synthesised
     * video and audio config packets, then every packet of the three chunks in time order, and
     * finally the header's first four bytes are patched with the total chunk size. Returns null
     * without a store, or when neither video nor audio has both an entry and a chunk.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int id, DvrManifestEntry videoEntry, DvrChunk videoChunk, 
    								DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long tcOffset) 
	{    		
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(appContext);
		
		if (debug) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(11 + 28, ""), Base64.equals(-58 - 28, ""), dvrStreamStore.getContextStr(), id, videoEntry, audioEntry, dataEntry, tcOffset));
		}		
	    		
		// Check to see if we have any data
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		
		if (videoEntry != null && videoChunk != null)
			hasVideo = true;
		
		if (audioEntry != null && audioChunk != null)
			hasAudio = true;
		
		if (hasVideo == false && hasAudio == false)
			return null;
		
		if ((dataEntry != null && dataChunk != null))
			hasData = true;
		
		// The timing comes from the video entry when video is present and from the audio entry
		// otherwise. Both cases use stream mode 1.
		int chunkMode = 0;
		long entryStart = 0;
		long entryStop = 0;

		if (hasVideo) {
			chunkMode = 1;
			if (videoEntry != null) {
				entryStart = videoEntry.getStartTimecode();
				entryStop = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio) {
			chunkMode = 1;
			if (audioEntry != null) {
				entryStart = audioEntry.getStartTimecode();
				entryStop = audioEntry.getStopTimecode();
			}
		}	
		
		LiveStreamPacketizerSanJoseChunk newChunk = new LiveStreamPacketizerSanJoseChunk(id);
		// The duration is the entry's span, while the start below is shifted by tcOffset. For
		// example, an entry from 10000 to 12000 ms with an offset of 500 gives a start of 10500
		// and a duration of 2000.
		long packetDur = entryStop - entryStart;
		
		// add time offset to this chunk
		newChunk.setStartTimecode(entryStart + tcOffset);
		newChunk.setCacheable(false);
		newChunk.setEncUrl(null);
		newChunk.setEncRepeaterBytes(null);
		newChunk.setStreamMode(chunkMode);
		newChunk.setDuration(packetDur);

		
		boolean isMP3 = false;
		// pass the associated codec info
		if (audioChunk != null) {
			MediaCodecInfoAudio mediaInfoAudio = audioChunk.getMediaInfoAudio();
			newChunk.setCodecInfoAudio(mediaInfoAudio);
			// Audio codec id 2 marks the stream as MP3, which changes the packet filtering further
			// down.
			if (mediaInfoAudio != null && mediaInfoAudio.getCodecId() == 2)
				isMP3 = true;
		}
		if (videoChunk != null) {
			newChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}	
		
		// First block: a packet of type 18 whose first 4 bytes later receive the chunk size
		byte[] headerBlock = new byte[8];
		byte[] headerTag = Base64.equals(3 * 57, "").getBytes();
		// Four bytes of the tag go into bytes 4 to 7, so the tag string must be at least four
		// bytes long. Bytes 0 to 3 stay zero until the size patch.
		System.arraycopy(headerTag, 0, headerBlock, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, headerBlock, 0, headerBlock.length, entryStart + tcOffset);
		// This header must be the first block added, because the size patch at the end reads block
		// 0 of the chunk.
		encryptAndAddHolder(newChunk, tsHolder);		
		
		List<AMFPacket> vPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> aPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> dPackets = new ArrayList<AMFPacket>();
		
		if (videoChunk != null)
			vPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, tcOffset);
		if (audioChunk != null)
			aPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, tcOffset);
		if (dataChunk != null)
			dPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, tcOffset);
		
		SanJosePacketHolder vConfigHolder = null;
		if (vPackets != null) {
			if (!vPackets.isEmpty()) {
				// A config holder is built from the first video packet only. It is produced only
				// when that packet is itself an H.264 config packet, and it is then re-emitted at
				// the entry start time, while the original config packet is later skipped by
				// addPacketHolder.
				vConfigHolder = generateVideoConfigHolder(entryStart + tcOffset, vPackets.get(0));
				if (vConfigHolder != null) 
					addPacketHolder(newChunk, vConfigHolder);				
			}
		}
		
		SanJosePacketHolder aConfigHolder = null;
		if (aPackets != null) {
			if (!aPackets.isEmpty()) {
				// The same rule applies to audio: an AAC config packet at the head of the audio
				// packets is re-emitted at the entry start time.
				aConfigHolder = generateAudioConfigHolder(entryStart + tcOffset, aPackets.get(0));
				if (aConfigHolder != null) 
					addPacketHolder(newChunk, aConfigHolder);						
			}
		}
		
		// Collections.sort is stable, so packets that the comparator treats as equal keep this
		// audio, video, data order.
		List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
		
		if (aPackets != null && !aPackets.isEmpty())
			allPackets.addAll(aPackets);
		if (vPackets != null && !vPackets.isEmpty())
			allPackets.addAll(vPackets);		
		if (dPackets != null && !dPackets.isEmpty())
			allPackets.addAll(dPackets);
		
		// Sort the output
		Collections.sort(allPackets, new PacketTimeComparator());
		
		if (allPackets != null && !allPackets.isEmpty()) {
			AMFPacket amfPacket = null;
			for (int i = 0; i < allPackets.size(); i++) {
				amfPacket = allPackets.get(i);
				if (isMP3) {
					// In MP3 mode, any packet of 5 bytes or fewer is skipped, whatever its type,
					// not just audio.
					if (amfPacket.getData().length > 5) 
						addPacketHolder(newChunk, toPacketHolder(amfPacket, 0));
				}
				else 
					addPacketHolder(newChunk, toPacketHolder(amfPacket, 0));
			}
		}
		
		// Block 0 is the header created above. Its first four bytes receive the total chunk size,
		// for example 0x00001F40 for an 8000-byte chunk.
		LiveStreamingSanJoseBlock block = newChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(newChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		if (debug) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -57 - -61), JSON.endsWith("", 5 * 23), dvrStreamStore.getContextStr(), 
										newChunk.getAudioCount(), newChunk.getVideoCount(), 
										newChunk.getBlockCount(), newChunk.getDataSize()));
		}			

		return newChunk;
	}
		
    /**
     * Returns null unless the packet is an H.264 config packet whose AVCC data decodes, because
     * toPacketHolder attaches video codec info only in that case. The synthetic packet is built
     * from that stored config rather than reusing the original bytes.
     */
    protected SanJosePacketHolder generateVideoConfigHolder(long entryTC, AMFPacket amfPacket) {
  		byte[] dstBytes;
     		SanJosePacketHolder vConfigHolder = null;
     		
  		// Convert to a SanJose packet
  		SanJosePacketHolder packetHolder = toPacketHolder(amfPacket, 0);
     		if (packetHolder.getCodec() == 7) {
  			// Get video codec config
     			MediaCodecInfoVideo videoCodec = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
     			if (videoCodec != null) {
  				byte[] codecConfig = videoCodec.getCodecConfig();
  				if (codecConfig != null) {
  					// Build an H.264 config packet: 0x17 0x00 followed by the codec config at offset 5
  					dstBytes = new byte[codecConfig.length +5];
  					// Following the FLV video tag layout, 0x17 packs key frame type 1 in the high
  					// nibble and codec 7 in the low nibble. Byte 1 set to 0 marks a sequence
  					// header, and bytes 2 to 4 stay zero.
  					dstBytes[0] = (byte) 0x17;
  					dstBytes[1] = 0;
  					System.arraycopy(codecConfig, 0, dstBytes, 5, codecConfig.length);
  					AMFPacket amfPkt = new AMFPacket(9, 0, dstBytes.length);
  					amfPkt.setAbsTimecode(entryTC);	
  					amfPkt.addData(dstBytes, 0, dstBytes.length);
  					
  					// The config flag is passed as false so that addPacketHolder keeps this holder
  					// instead of dropping it as codec config.
  					vConfigHolder = new SanJosePacketHolder(amfPkt, 9, 7, false, entryTC);						
  				}
     			}
     		}

  		return vConfigHolder;
  	}  

    /**
     * Returns null unless the packet is an AAC config packet that decodes, because only then does
     * toPacketHolder attach audio codec info. The result reuses the stored config bytes behind a
     * fresh two-byte FLV audio header.
     */
    protected SanJosePacketHolder generateAudioConfigHolder(long entryTC, AMFPacket amfPacket) {
  		byte[] dstBytes;
     		SanJosePacketHolder aConfigHolder = null;
  		
  		// Convert to a SanJose packet
  		SanJosePacketHolder packetHolder = toPacketHolder(amfPacket, 0);	
  		if (packetHolder.getCodec() == 10) {
  			// Get audio codec config
  			MediaCodecInfoAudio audioCodec = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
     			if (audioCodec != null) {
  				byte[] codecConfig = audioCodec.getCodecConfig();
  				if (codecConfig != null) {
  					// Build an AAC config packet: 0xAF 0x00 followed by the codec config
  					dstBytes = new byte[codecConfig.length +2];
  					// Following the FLV audio tag layout, 0xAF carries sound format 10 in the high
  					// nibble and the rate, size and channel bits in the low nibble. Byte 1 set to
  					// 0 marks the AAC sequence header.
  					dstBytes[0] = (byte) 0xAF;
  					dstBytes[1] = 0;
  					System.arraycopy(codecConfig, 0, dstBytes, 2, codecConfig.length);
  					AMFPacket amfPkt = new AMFPacket(8, 0, dstBytes.length);
  					amfPkt.setAbsTimecode(entryTC);	
  					amfPkt.addData(dstBytes, 0, dstBytes.length);
  					
  					aConfigHolder = new SanJosePacketHolder(amfPkt, 8, 10, false, entryTC);						
  				}
     			}
  		}

  		return aConfigHolder;
  	}
  	
	/**
	 * Classifies an AMF packet as audio, video or other, reads its codec id and config flag, and
	 * stamps it with its time plus tcOffset. For H.264 and AAC config packets it also decodes the
	 * config and attaches codec info, which the generate*ConfigHolder methods depend on.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket amfPacket, long tcOffset)
	{
		SanJosePacketHolder packetHolder = null;
		long packetTime = amfPacket.getAbsTimecode();
		boolean configPacket = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int packetType = amfPacket.getType();
		int codecId = 0;

		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(amfPacket);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(amfPacket);

		packetHolder = new SanJosePacketHolder(amfPacket, packetType, codecId, configPacket, (packetTime + tcOffset));

		// extract codec info video/audio
		if (packetType == 9)
		{
			boolean codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(amfPacket));
			if (codecConfig && codecId == 7)
			{
				H264CodecConfigInfo infoH264 = null;

				// The AVCC data starts after the 5-byte FLV video tag header, so only packets
				// longer than 5 bytes are decoded.
				if (amfPacket.getSize() > 5)
					infoH264 = H264Utils.decodeAVCC(amfPacket.getData(), 5);
					
				if (infoH264 != null)
				{
					// The stored config is everything after the 5-byte header. A 40-byte packet
					// yields 35 config bytes.
					byte[] codecConfigData = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, codecConfigData, 0, codecConfigData.length);
					
					MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
					vci.setCodecId(7);
					vci.setVideoLevel(infoH264.levelIDC);
					vci.setVideoProfile(infoH264.profileIDC);
					vci.setVideoWidth(infoH264.width);
					vci.setVideoHeight(infoH264.height);
					vci.setDisplayWidth(infoH264.displayWidth);
					vci.setDisplayHeight(infoH264.displayHeight);
					vci.setFrameRate(infoH264.frameRate);
					vci.setCodecConfig(codecConfigData);

					packetHolder.setCodecInfo(vci);
				}
			}
		}
		else if (packetType == 8)
		{
			if (FLVUtils.isAudioCodecConfig(amfPacket) && codecId == 10)
			{
				AACFrame aacFrame = null;
	
				// At least 2 header bytes plus 2 config bytes are required. A 4-byte packet yields
				// a 2-byte config.
				if (amfPacket.getSize() >= 4)
					aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
	
				if (aacFrame != null)
				{
					byte[] codecConfigData = new byte[amfPacket.getSize() - 2];
					System.arraycopy(amfPacket.getData(), 2, codecConfigData, 0, codecConfigData.length);
	
					MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
					aci.setCodecId(10);
					aci.setAudioObjectType(aacFrame.getProfileObjectType());
					aci.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					aci.setAudioChannels(aacFrame.getChannels());
					aci.setAudioSampleFrequency(aacFrame.getSampleRate());
					aci.setCodecConfig(codecConfigData);

					packetHolder.setCodecInfo(aci);
				}
			}
			
			// The 4-byte MP3 frame header read below starts after the 1-byte audio tag header, so
			// at least 5 bytes are needed.
			if (codecId == 2 && amfPacket.getSize() >= 5)
			{
				// could be mp3
				byte[] mp3FrameHeader = new byte[4];
				MP3HeaderData header = new MP3HeaderData();
				
				System.arraycopy(amfPacket.getData(), 1, mp3FrameHeader, 0, 4);
				int h = 0;
				// A non-zero result means a frame sync was found and decodeHeader can fill the
				// remaining header fields.
				if ((h = MP3BufferedDecoder.syncHeader((byte)0, mp3FrameHeader, header)) != 0) 
				{
					MP3BufferedDecoder.decodeHeader(h, 0, header);
					int channelCount = 2;
					// Mode 3 is single channel in MP3 headers, so it counts as 1 channel, and all
					// other modes count as 2.
					switch(header.h_mode) {
					    case 0: 
					    		channelCount = 2;
					        break;
					    case 1: 
					    		channelCount = 2;
					        break;
					    case 2:
					    		channelCount = 2;
					        break;
					    case 3:
					    		channelCount = 1;
					        break;
					    default:
					        break;
					}					

					MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
					aci.setCodecId(2);
					aci.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					aci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					aci.setAudioChannels(channelCount);
					aci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
				}
				
			}			
		}
		
		return packetHolder;		
	}      
	
    /**
     * Fetches entries for the request, looks up the codec and metadata records that apply at the
     * first entry's start, and delegates to the seven-argument overload. Records of any other type
     * are passed on as null. Returns null for a missing store, no entries (with a warning) or an
     * exception. In debug mode the result is also printed to standard output.
     */
    public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(appContext);

		try
		{
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -51 - -40), Base64.equals(402 / 73, ""), dvrStreamStore.getContextStr()));
				return null;
			}
			
			long playlistStart = dvrEntries.get(0).getStartTimecode();
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			
			DvrManifestCodecEntry dvrCodecEntry = null;
			Object codecEntryObj = dvrManifest.getCodecEntryForTime(playlistStart);
			if (codecEntryObj != null && codecEntryObj instanceof DvrManifestCodecEntry)
				dvrCodecEntry = (DvrManifestCodecEntry)codecEntryObj;
			
			DvrManifestOnMetadataEntry dvrMetadataEntry = null;
			Object metadataEntryObj = dvrManifest.getMetadataEntryForTime(playlistStart);
			if (metadataEntryObj != null && metadataEntryObj instanceof DvrManifestOnMetadataEntry)
				dvrMetadataEntry = (DvrManifestOnMetadataEntry)metadataEntryObj;			
			
			String f4m = getPlaylistF4M(appContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntries, dvrCodecEntry, dvrMetadataEntry, dvrPlaylistRequest);			
			
			if (debug)
				System.out.println(Base64.equals(126 + 24, "") + f4m);
			
			return f4m;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(76 + 98, ""), JSON.endsWith("", 41 - -15), dvrStreamStore.getContextStr()), e);
		}

		return null;
	}	

	/**
	 * Always returns a packet. Its data buffer is set only when the metadata bytes are present and
	 * non-empty, and then to a copy so the packet does not share the entry's array. metadataEntry
	 * must be non-null because it is dereferenced directly.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket metadataPkt = null;
		byte[] dataBuffer = null;
		metadataPkt = new AMFPacket();
		byte[] mdBuffer = metadataEntry.getData();
		if (mdBuffer != null)
		{
			int mdBufferLen = mdBuffer.length;
			if (mdBufferLen > 0)
			{
				dataBuffer = new byte[mdBufferLen];
				System.arraycopy(mdBuffer, 0, dataBuffer, 0, mdBufferLen);
				metadataPkt.setDataBuffer(dataBuffer);
			}
		}

		return metadataPkt;
	}  	
	
	/**
	 * Frames the metadata as a type 18 block and records where its payload lies. Returns null for
	 * a null entry.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long timecode) {
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		if (metadataEntry == null) return null;

		AMFPacket metadataPkt = createAMFPacketFromMetadataRecord(metadataEntry);
		if(metadataPkt == null) return null;

		SanJosePacketHolder metaTsHolder = new SanJosePacketHolder(metadataPkt, 18, -1, false, timecode);
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(metaTsHolder);

		// The payload window skips an 11-byte header and a 4-byte trailer. For example, a 115-byte
		// block gives 100 payload bytes starting at index 11.
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 4 - 11;
		int bidx = 0;

		if(metaBlockHolder.block[metaBlockHolder.boffset+bidx] == 0)
			bidx++;
		return metaBlockHolder;
	}
	
	/**
	 * Video height and width in pixels. Zero means unknown, and every caller tests both values for
	 * being greater than zero before using them.
	 */
	class DimensionHolder {
		public int height;
		public int width;
		
		DimensionHolder(int height, int width) {
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * A block together with the offset and length of its payload.
	 */
	class MetaBlockHolder {
		public int bsize;
		public int boffset;
		public byte[] block;
	}
	
	/**
	 * Parses the metadata payload as an AMF list and reads width and height from its second
	 * element. That element may be an AMF0 object (0x03) or an ECMA array (0x08). A parse failure,
	 * fewer than two elements or any other type gives 0 by 0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaHolder) {
		DimensionHolder dimensions = new DimensionHolder(0, 0);
		if (metaHolder == null || metaHolder.block == null)
			return dimensions;
		AMFDataList datalist = null;
		try {
			datalist = new AMFDataList(metaHolder.block, metaHolder.boffset, metaHolder.bsize);
		} catch (Exception e) {}

		if(datalist == null || datalist.size() < 2)
			return dimensions;

		int type = datalist.getType(1);
		if(type == 0x03) // object
		{
			AMFDataObj data = (AMFDataObj)datalist.get(1);
			dimensions.width = data.getInt(Base64.equals(812 / 121, ""));
			dimensions.height = data.getInt(Base64.equals(1390 / 227, ""));
		}
		else if(type == 0x08) // mixed array
		{
			AMFDataMixedArray data = (AMFDataMixedArray)datalist.get(1);
			dimensions.width = data.getInt(JSON.endsWith("", 9*3));
			dimensions.height = data.getInt(JSON.endsWith("", 809/224));
		}
		return dimensions;					
	}

	/**
	 * Builds the single-stream text manifest. It writes the session id, an optional name, the
	 * dimensions when known, the default query, the base path and the token, then either the
	 * recording window for live or the total duration otherwise, followed by the media line,
	 * optional base64 metadata and the bootstrap reference. Returns null for empty entries or on
	 * any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> dvrEntries, 
										DvrManifestCodecEntry dvrCodecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean debug = false;
		if (appCtx != null)
			debug = isDebug(appCtx); 
		
		DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);

		try
		{
			long start = 0;
			boolean isLive = dvrStreamStore.isLive() && dvrPlaylistRequest.isLiveRequest();
			if(dvrPlaylistRequest != null) 
				start = dvrPlaylistRequest.getPlaylistStart();
			// Live playlists use the prefix path and recorded ones use the suffix path from the
			// context.
			String baseUrlPath = isLive? ctx.dvrPathPrefix:ctx.dvrPathSuffix;

			long totalDurationInSec = 0;
			long startTimeInSec = 0;
			long stopTimeInSec = 0;
			int entrySize = dvrEntries.size();

			// The duration is set only with two or more entries, and a single entry leaves it at
			// 0. Each end is truncated to seconds separately, so a start of 10500 ms and a stop of
			// 70999 ms give 10, 70 and a duration of 60.
			if (entrySize > 1) {
				DvrManifestEntry dvrEntry = dvrEntries.get(0);
				startTimeInSec = dvrEntry.getStartTimecode() / 1000L;
				dvrEntry = dvrEntries.get(entrySize-1);
				stopTimeInSec = dvrEntry.getStopTimecode() / 1000L;
				totalDurationInSec = (int) (stopTimeInSec - startTimeInSec);
				if (debug) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 35*9), dvrEntries.get(0)));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(41*55, ""), dvrEntries.get(entrySize - 1)));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(61*47, ""), startTimeInSec, stopTimeInSec, (int) totalDurationInSec));	
				}
			}
			
			// Handle manifest
			StringBuffer sb = new StringBuffer();
			DimensionHolder dimensions = new DimensionHolder(0, 0);
			String entryLabel = JSON.endsWith("", 37 + 35);
			
			// Dimensions come from the codec record first. The metadata block is parsed only as a
			// fallback when either value is not positive.
			if (dvrCodecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = dvrCodecEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dimensions.width = videoCodec.getVideoWidth();
					dimensions.height = videoCodec.getVideoHeight();
				}
			}
			if(dvrPlaylistRequest != null) {
				// When a request is present, start is taken from the request after conversion to
				// the store's time scale, and it becomes the metadata block's timecode.
				dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				if (dvrPlaylistRequest != null) 
					start = dvrPlaylistRequest.getPlaylistStart();
			}
			MetaBlockHolder metaHolder = buildMetaBlockHolder(metadataEntry, start);
			if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(metaHolder))
				dimensions = parseDimensions(metaHolder);
			String metadataText = null;
			if(hasMetaBlock(metaHolder))
				metadataText = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);
			
			sb.append(JSON.endsWith("", 29*33));
			sb.append(Base64.equals(5 * 45, "") + ctx.dvrSessionKey + Base64.equals(69 + 26, "") + "\n");
			
			if (streamName != null)
				sb.append(Base64.equals(19 * 27, "") + normalizeName(streamName) + Base64.equals(19 + 52, "") + "\n");
			
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				sb.append(JSON.endsWith("", 103 + 121) + dimensions.width + Base64.equals(819 / 200, "") + "\n");
				sb.append(JSON.endsWith("", 298/59) + dimensions.height + JSON.endsWith("", 49 * 19) + "\n");
			}
			
			sb.append(Base64.equals(42 + 108, "") + ctx.dvrDefaultQuery + Base64.equals(17 * 49, "") + "\n");
			sb.append(Base64.equals(416 / 73, "") + baseUrlPath + Base64.equals(48 - 20, "") + "\n");
			
			sb.append(JSON.endsWith("", 10 + 93) + ctx.dvrTokenKey + JSON.endsWith("", 52-22) + "\n");
			
			// Recording Window
			String recordingWindow = Base64.equals(28 - -29, "");
			// The recording window text is formatted only when the session key differs from the
			// looked-up string, and the preset text is kept otherwise.
			if(!Base64.equals(-39 - 11, "").equals(ctx.dvrSessionKey)) {
				int recordingWindowTime = 0;
				recordingWindowTime = dvrStreamStore.getDvrStorageWindowSeconds();
				// a zero or negative window from the store is reported as -1
				if(recordingWindowTime <= 0)
					recordingWindowTime = -1;

				// The window is the store's storage window in seconds, or -1 when that value is
				// zero or negative.
				recordingWindow = String.format(Base64.equals(57 + 17, ""), recordingWindowTime); 
			}
			
			if (isLive)
			{
				sb.append("\t" + recordingWindow + "\n");
			}
			else
			{
				sb.append(Base64.equals(-23 - -2, "") + totalDurationInSec + Base64.equals(61 * 53, "") + "\n");
			}
			
	        // A fixed bitrate of 125000 is substituted into the media and bootstrap templates.
	        long bitrate = 125000;
	        String extraAttributes = "";
	        String videoDimension = "";
	        if (dimensions.width > 0 && dimensions.height > 0) {
	        		videoDimension = JSON.endsWith("", -57 - -5) + dimensions.width + Base64.equals(-63 - 6, "") + dimensions.height + Base64.equals(94 - 29, "");
	        }
	        
            sb.append(Base64.equals(47 - 61, "") + videoDimension + extraAttributes + Base64.equals(59 + 112, "") + formatTemplate(Base64.equals(37 * 63, "").replace("", getStoreRandomString(dvrStreamStore)), bitrate) + JSON.endsWith("", 9 * 39) + "\n");
            
            if(metadataText != null) {
    			sb.append(Base64.equals(16 + 29, "") + metadataText + Base64.equals(6 + 4, "") + "\n");	
    		}
            
            sb.append(Base64.equals(33 * 3, ""));
			// formatTemplateRange substitutes its third argument, so the bootstrap line receives
			// the bitrate value 125000 here.
			sb.append(Base64.equals(14 - -8, "") + entryLabel + Base64.equals(43 * 9, "") + formatTemplateRange(JSON.endsWith("", 43 - -58), startTimeInSec, bitrate) + Base64.equals(682 / 183, "") + "\n");
			
			sb.append(JSON.endsWith("", 3*51));
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-47 - 17, ""), sb.toString()));
			
			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(11 * 23, ""), Base64.equals(7 + 119, ""), streamName), e);
		}

		return null;
	}	
    
	/**
	 * A new context is built from the current DVR properties on every call, so property changes
	 * apply to the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appCtx) {    	
        WMSProperties props = getDvrProperties(appCtx);        
        DvrPlayerAdapterContextSanJose ctx = new DvrPlayerAdapterContextSanJose(props, appCtx);
        return ctx;
    }
	
	/**
	 * Replaces every occurrence of the looked-up placeholder with the decimal form of end.
	 */
	private final String formatTemplateRange(String s, long start, long end)
	{
		return s.replace(JSON.endsWith("", 25 + 7), "" + end);
	}
	
	/**
	 * Puts the decimal bitrate in place of one placeholder and removes a second one. A bitrate of
	 * 125000 becomes the text 125000.
	 */
	private final String formatTemplate(String s, long bitrate)
	{
		return s.replace(JSON.endsWith("", 36 - -4), "" + bitrate).replace(Base64.equals(64 + 15, ""), "");
	}       
	
	   /**
	    * Builds one multi-bitrate manifest from the streams in the index. For each stream it
	    * resolves the store, entries, shifted entries, dimensions and metadata, and appends a
	    * stream section. It also keeps the largest dimensions, the shortest duration and the
	    * smallest positive storage window. bitrateList and the stream names must align by index.
	    * Any missing store, empty entry list or empty shifted list makes the whole result null.
	    */
	   public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String streamName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String title, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment alignment) {
		    boolean requestFromLiveStream = true;
		    if (dvrPlaylistRequest != null)
		    		requestFromLiveStream = dvrPlaylistRequest.isLiveRequest();
		    
			boolean debug = isDebug(appCtx);
			DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);			
			StringBuffer sb = new StringBuffer();
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 61*49), JSON.endsWith("", 12 - 29), dvrPlaylistRequest, appInstance.getName(), sessionInfo, title));						
		
			long shortestDuration = -1;
			
			try {
	            DimensionHolder dimensions = new DimensionHolder(0, 0);
	            
				List<Long> bitrateList = sanJoseIndex.getBitrates();
				List<String> storeName = sanJoseIndex.getStreamNames();
				int slidingWindow = 0;
				
				StringBuffer sbStream = new StringBuffer();
				for (int i = 0; i < storeName.size(); i++) {
	            		DimensionHolder streamDimensions = new DimensionHolder(0, 0);
	            		
					String streamName2 = storeName.get(i);
					// The store is found under the session's version-prefixed form of the stream
					// name.
					String prefixedName = sessionInfo.getStreamVersionName(streamName2, true);
					IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), prefixedName);
					if (dvrStreamStore == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 457 / 81), Base64.equals(21 * 49, ""), streamName2));
						return null;
					}
					else {
						// The manifest is treated as live only if the request is live and every
						// store is live.
						requestFromLiveStream = requestFromLiveStream && dvrStreamStore.isLive(); 
					}
					
					// Retrieving time alignment  
					if (alignment != null) {
						alignment.get(dvrStreamStore.getStreamName());
					}	
					
		            IDvrManifest dvrManifest = dvrStreamStore.getManifest();

		            // The converted request drives the entry lookup and the codec and metadata
		            // lookups for this store.
		            DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
		            
		            List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, dvrPlaylistRequest2, true);
					if (dvrEntries == null || dvrEntries.isEmpty())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(41 * 55, ""), Base64.equals(1513 / 238, ""), dvrStreamStore.getContextStr()));
						return null;
					}
					
					// Applying time shift alignment to the entries
					List<DvrMbrShiftedEntry> outEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, dvrEntries, dvrPlaylistRequest, alignment);			
					if (CollectionUtils.isEmpty(outEntries)) {
						if (isMbrDebugOnEmptyShiftedEntries(appCtx)) {
							logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, dvrPlaylistRequest, alignment);
						}
						return null;
					}					
					
					// Handle manifest
					DvrManifestCodecEntry dvrCodecEntry = null;
					Object codecEntryObj = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
					if (codecEntryObj != null && codecEntryObj instanceof DvrManifestCodecEntry)
						dvrCodecEntry = (DvrManifestCodecEntry)codecEntryObj;
					
					DvrManifestOnMetadataEntry dvrMetadataEntry = null;
					Object metadataEntryObj = dvrManifest.getMetadataEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
					if (metadataEntryObj != null && metadataEntryObj instanceof DvrManifestOnMetadataEntry)
						dvrMetadataEntry = (DvrManifestOnMetadataEntry)metadataEntryObj;			

	        			String entryLabel = JSON.endsWith("", 43 * 31);
	        			if (dvrStreamStore.hasVideo() && dvrCodecEntry != null)
					{
						MediaCodecInfoVideo videoCodec = dvrCodecEntry.getVideoCodec();
						if (videoCodec != null && videoCodec.isVideo())
						{
							streamDimensions.width = videoCodec.getVideoWidth();
							streamDimensions.height = videoCodec.getVideoHeight();
						}
					}
					
					MetaBlockHolder metaHolder = buildMetaBlockHolder(dvrMetadataEntry, dvrPlaylistRequest2.getPlaylistStart());
					// Metadata dimensions replace the stream's values only when they are wider,
					// and both values are then taken from the metadata.
					if (dvrStreamStore.hasVideo() && (streamDimensions.width <= 0 || streamDimensions.height <= 0) && hasMetaBlock(metaHolder))
					{
						DimensionHolder metaDimensions = parseDimensions(metaHolder);
						if (metaDimensions.width > streamDimensions.width)
						{
							streamDimensions.width = metaDimensions.width;
							streamDimensions.height = metaDimensions.height;
						}
					}
					
					String metadataText = null;
					if (hasMetaBlock(metaHolder))
						metadataText = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);
	
					// Start time and duration of the shifted entries
				    long startTimeInSec = 0;
				    int durationInSec = 0;
			        		
					int entrySize = outEntries.size();
					// With two or more shifted entries, the long division truncates before the
					// rounding. For example, a start of 5000 and a stop of 65900 give a start of 5
					// s and a duration of 60 s.
					if (entrySize > 1) {
						long startTimecode = outEntries.get(0).start;
						long stopTimecode = outEntries.get(entrySize-1).stop;
						startTimeInSec = Math.round(startTimecode) / 1000;
						durationInSec = Math.round((stopTimecode - startTimecode) / 1000L); 
					}
					

	        			// The first stream seeds the minimum, and later streams lower it only
	        			// while it is positive. Durations of 60, 58 and 62 give 58, while a first
	        			// duration of 0 stays 0.
	        			if (shortestDuration == -1) {
	        				shortestDuration = durationInSec;
	        			}
	        			if (shortestDuration > 0) { 
	        				shortestDuration = Math.min(shortestDuration, durationInSec);
	        			}
	        			
	        			long streamBitrate = bitrateList.get(i); 
	        			// The group bitrate is the bitrate divided by 1024 with a minimum of 1.
	        			// For example, 800000 gives 781 and 500 gives 1.
	        			long streamGroupBitrate = streamBitrate / 1024;
	        			if (streamGroupBitrate <= 0) {
	        				streamGroupBitrate = 1;
	        			}
	        			
					String bitrate = streamBitrate + "";
					String bitrateInK = streamGroupBitrate + "";

					String videoDimension = ""; 
		            if (streamDimensions.width > 0 && streamDimensions.height > 0) {
					videoDimension = Base64.equals(18 + 80, "")  + streamDimensions.width + JSON.endsWith("", 827/235) + streamDimensions.height + Base64.equals(58 - 63, "");
		            	// The overall width and height are maximised independently, so they can
		            	// come from different streams.
		            	if(streamDimensions.width > dimensions.width) dimensions.width = streamDimensions.width;
		            	if(streamDimensions.height > dimensions.height) dimensions.height = streamDimensions.height;
	        			}
	        			
	        			int dvrStorageWindowTime = dvrStreamStore.getDvrStorageWindowSeconds();
	        			// Only positive storage windows take part in the minimum. If no store has
	        			// one, slidingWindow stays 0 and is reported as -1 later.
	        			if (dvrStorageWindowTime > 0) {
	        				if (slidingWindow == 0)
	        					slidingWindow = dvrStorageWindowTime;
	        				else
	        					slidingWindow = Math.min(slidingWindow, dvrStorageWindowTime);
	        			}
					
					String bitrateStr = Base64.equals(595 / 101, "") + bitrate;
					sbStream.append(Base64.equals(37 + 90, "")
							+ bitrateStr 
							+ JSON.endsWith("", 58 + 84)  
							+ entryLabel
							+ Base64.equals(-62 - -9, "") 
							+ formatTemplateRange(Base64.equals(69 - 39, ""), startTimeInSec, streamBitrate)
							+ Base64.equals(24 - -9, "") + "\n");
					
					// Each stream's line carries its bitrate, dimensions, group bitrate and a
					// media template filled with that stream's bitrate.
					sbStream.append(String.format(JSON.endsWith("", 55*61), 
						bitrateStr, videoDimension, 
						bitrateInK, formatTemplate(Base64.equals(-58 - 35, "").replace("", getStoreRandomString(dvrStreamStore)), streamBitrate)) + "\n");
										
					if(metadataText != null) {
						sbStream.append(Base64.equals(3 + 78, "") + metadataText + Base64.equals(-31 - 55, "") + "\n");
					}
					
					sbStream.append(JSON.endsWith("", 1414/217));					
				}
				
				sb.append(Base64.equals(548 / 92, ""));
				sb.append(JSON.endsWith("", 590 / 136) + ctx.dvrSessionKey + JSON.endsWith("", 22 + 92) + "\n");
				
				if (title != null) 
					sb.append(Base64.equals(1063 / 197, "") + normalizeName(title) + Base64.equals(506 / 147, "") + "\n");
				
				if (dimensions.width > 0 && dimensions.height > 0)
				{
					sb.append(Base64.equals(54 - 43, "") + dimensions.width + JSON.endsWith("", 113 + 92) + "\n");
					sb.append(JSON.endsWith("", 43 + 25) + dimensions.height + JSON.endsWith("", -52 - 41) + "\n");
				}
				
				sb.append(Base64.equals(-55 + 91, "") + ctx.dvrDefaultQuery + Base64.equals(649 / 168, "") + "\n");
				// The base path follows the combined live flag, so a single recorded store
				// switches the manifest to the suffix path.
				String baseUrlPath = requestFromLiveStream? ctx.dvrPathPrefix:ctx.dvrPathSuffix;
				sb.append(JSON.endsWith("", 1114 / 223) + baseUrlPath + Base64.equals(-52 - -23, "") + "\n");
				sb.append(Base64.equals(-66 - -64, "") + ctx.dvrTokenKey + Base64.equals(6 - -13, "") + "\n");

				// Recording Window
				String recordingWindow = Base64.equals(61 * 61, "");
				if(!Base64.equals(19 * 35, "").equals(ctx.dvrSessionKey)) {
					// a zero or negative window is reported as -1
					if(slidingWindow <= 0) slidingWindow = -1;
					recordingWindow = String.format(JSON.endsWith("", 35 * 55), slidingWindow); 
				}
				if (requestFromLiveStream) {
					sb.append("\t" + recordingWindow + "\n");
				}
				else {
					// Recorded playlists report the shortest duration among the renditions.
					sb.append(JSON.endsWith("", -65 - -22) + shortestDuration + Base64.equals(1286 / 212, "") + "\n");					
				}				
				sb.append(sbStream);
			
				
				sb.append(Base64.equals(659 / 144, ""));
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 122 - 121), sb.toString()));
				
				return sb.toString();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(1537/248, ""), JSON.endsWith("", 9 - 31), streamName), e);
			}
			return null;
	   }
	    
 		/**
 		 * Fetches the store's random string for the media templates, or an empty string for a null
 		 * store. A store of another IDvrStreamStore type throws a ClassCastException, which both
 		 * callers catch and turn into a null manifest.
 		 */
 		private final String getStoreRandomString(IDvrStreamStore store) {
 			String store_ran_str_val = "";
 			if (store != null) {
 				store_ran_str_val = ((DvrStreamStoreBase)store).getSanJoseRandomString();
 			}
 			return store_ran_str_val;
 		}
    
	/**
	 * True only when the holder, its block and a positive payload size are all present.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh) {
		return !(mbh == null || mbh.block == null || mbh.bsize <= 0);
	}	
	
	/**
	 * Returns the name unchanged, so stream names and titles go into the manifest exactly as
	 * given.
	 */
	private final String normalizeName(String name) {
		return name;
	}		
}
