/*
 * Assembles one DVR chunk of MPEG-TS or audio-only data by turning incoming audio and video
 * packets into encoded blocks and appending them to a LiveStreamPacketizerCupertinoChunk. init
 * queues the header block first, and addToChunk then queues one block per packet. replaceHolder
 * keeps the newest block pending and writes the previous one, so a chunk encryptor can be told
 * whether the block it encrypts is the final one. setEncryptor should run before init, because the
 * header is built from the encryptor field. A last call to replaceHolder(null, ...) flushes the
 * final pending block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	private static final Object logPrefix = JSON.endsWith("", 851);

	private DvrPlayerAdapterContextCupertino	playerContext = null;
	private LiveStreamPacketizerCupertinoChunk	chunk = null;
	private CupertinoPacketizerLive	packetizer = new CupertinoPacketizerLive();
	
	private int headerType;
	private int trackId;
	private MediaCodecInfoVideo videoInfo = null;
	private int trackIndex;
	private MediaCodecInfoAudio audioInfo = null;

	private CupertinoTSHolder pendingHolder = null;
	/**
	 * A sample encryptor is handed to the packetizer, while a chunk encryptor is applied to whole
	 * blocks in replaceHolder.
	 */
	private ICupertinoEncryptor encryptor = null;
    
	public void init(LiveStreamPacketizerCupertinoChunk chunk,
						DvrPlayerAdapterContextCupertino playerContext,
						int headerType,
						int trackId,
						MediaCodecInfoVideo videoInfo,
						int trackIndex,
						MediaCodecInfoAudio audioInfo,
						long timecode)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.headerType = headerType;
		this.trackId = trackId;
		this.videoInfo = videoInfo;
		this.trackIndex = trackIndex;
		this.audioInfo = audioInfo;
		
		// queue the chunk header (holder type 18) as the first block
		byte[] header = createChunkHeader(this.playerContext, headerType, trackId, videoInfo, trackIndex, audioInfo, timecode);
		// The header is null for header types other than 1 to 4, and then nothing is queued.
		// Multiplying the timecode by 90 gives the 90 kHz TS clock, so 1000 becomes 90000.
		if (header != null)
			replaceHolder(new CupertinoTSHolder(18, -1 ,header, 0, header.length, timecode, timecode*90L), false);
	}
		
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;

		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}

	/**
	 * Each block that is produced becomes the new pending holder and pushes the previous one into
	 * the chunk. Data packets of type 18 and any other packet types add nothing.
	 */
	public void addToChunk(CupertinoPacketHolder packet, int audioType)
	{
		if (packet != null && packetizer != null)
		{		
			CupertinoTSHolder tsholder = null;
			
			// Audio packet
			if (packet.getType() == 8)
			{
				byte[] audioBlock = null;
				// 2: MP3, 3: AAC, 4: AC3, otherwise TS
				if (audioType == 2)
					audioBlock = packetizer.audioPacketsToMP3(packet.getHolders());
				else if (audioType == 3)
					audioBlock = packetizer.audioPacketsToAAC(packet.getHolders());
				else if (audioType == 4)
					audioBlock = packetizer.audioPacketsToAC3(packet.getHolders());
				else
				{
					List holders = packet.getHolders();
					audioBlock = packetizer.audioPacketsToTS(holders);
				}

				if (audioBlock != null)
				{
					// The holder keeps the source data length apart from the encoded block length,
					// and writeHolder adds it to the chunk's data size.
					tsholder = new CupertinoTSHolder(8, packet.getCodec(), audioBlock, 0, audioBlock.length, packet.getTimecode(), packet.getTimecode90());
					tsholder.setDataLen(packet.getDataLen());
				}
					
				replaceHolder(tsholder, false);
			}
			// Video packet
			else if (packet.getType() == 9)
			{
				if (packet.isCodecConfig())
				{
					// Codec config is only fed to the packetizer for use with later frames. It
					// neither creates a block nor flushes the pending one.
					packetizer.videoCodecConfigIngest(packet.getPacket());
				}
				else
				{ 
					byte[] videoBlock = packetizer.videoPacketToTS(packet);
					
					if (videoBlock != null)
					{
						tsholder = new CupertinoTSHolder(9, packet.getCodec(), videoBlock, 0, videoBlock.length, packet.getTimecode(), packet.getTimecode90());
						tsholder.setDataLen(packet.getDataLen());
						// The key flag is copied so that writeHolder can count key frames.
						tsholder.setKey(packet.isKey());
					}
	
					replaceHolder(tsholder, false);
				}
			}
			else if (packet.getType() == 18)
			{
				// data packets are not written to the chunk
			}
		}
	}

	private final byte[] createChunkHeader(DvrPlayerAdapterContextCupertino playerContext, int headerType, int trackId, MediaCodecInfoVideo videoInfo, int trackIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] headerData = null;
		boolean chunkEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		
		// 1: full TS header, 2/3/4: audio-only ID3 tag header
		if (headerType == 1)
		{
			// Packetizer counters are reset only for a full TS header, and only when the player
			// context asks for it.
			if (playerContext != null && playerContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			headerData = packetizer.getTSHeader(trackId, videoInfo, trackIndex, audioInfo, encryptor);
		}
		else if (headerType == 3 || headerType == 2 || headerType == 4)
			headerData = CupertinoPacketizerLive.getAudioID3TagHeader(timecode * 90L, trackIndex, audioInfo, encryptor);
	
		return headerData;
	}
	
    /**
     * This counter is static, so it is shared by every instance and caps error logging at eight
     * messages in total.
     */
    private static int errorCount = 0;

	/**
	 * Passing null flushes the pending block and leaves nothing pending.
	 */
	final void replaceHolder(CupertinoTSHolder holder, boolean force)
	{
		if (pendingHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] blockData = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int bytesUsed = pendingHolder.getLen();
				byte[] outBlock = null;
				try
				{
					// The last argument is true when no block follows, which tells the encryptor
					// it is finishing the chunk.
					outBlock = encryptor.encryptChunk(blockData, offset, bytesUsed, holder == null);
				}
				catch (Exception e)
				{
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(15, ""), logPrefix, Integer.valueOf(offset), Integer.valueOf(bytesUsed), e.getMessage()), e);
						errorCount++;
					}
				}
				
				if (outBlock != null)
				{
					// The encrypted output is a new array, so the offset restarts at 0 and the
					// length becomes that array's length.
					pendingHolder.setBlock(outBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(outBlock.length);
				}
			}
			
			writeHolder(pendingHolder);
			pendingHolder = null;
		}
		
		pendingHolder = holder;
	}

	/**
	 * Audio and video blocks bump their own counters, while header blocks only add bytes. Nothing
	 * is written if there is no chunk.
	 */
	private final void writeHolder(CupertinoTSHolder holder)
	{
		if (this.chunk == null || holder == null)
			return;
        
		byte[] blockData = holder.getBlock();
		switch (holder.getType())
		{
			case 8:
				this.chunk.incAudioCount();
				break;
			case 9:
				this.chunk.incVideoCount();
				if (holder.isKey())
					this.chunk.incVideoKeyCount();
				break;
			default:
				break;
		}
		
		int offset = holder.getOffset();
		int bytesUsed = holder.getLen();
	    this.chunk.addBlock(blockData, offset, bytesUsed);
	    this.chunk.incDataSize(holder.getDataLen());
	}
	
	/**
	 * The PID setters only forward their values to the packetizer, so they should be called before
	 * headers and packets are built.
	 */
	public void setVideoPID(int v)
	{
		if (packetizer != null)
			packetizer.setVideoPID(v);
	}

	public void setAudioPID(int v)
	{
		if (packetizer != null)
			packetizer.setAudioPID(v);
	}

	public void setDataPID(int v)
	{
		if (packetizer != null)
			packetizer.setDataPID(v);
	}
	
	public void setECMPID(int v)
	{
		if (packetizer != null)
			packetizer.setECMPID(v);
	}

	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}	

}
