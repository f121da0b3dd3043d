/*
 * Turns buffered DVR packet holders into DvrChunk objects for audio, video, data and onMetaData
 * tracks. Each create method first unwraps the holder into SmoothStreamingMediaPacket payloads
 * through toMediaPackets and toSmoothPacket. It then fills the chunk's timing, codec, bitrate and
 * encryption fields, builds a fragmented-MP4 header with DvrChunkCreator, and has buildChunkBytes
 * append the packets' payload fragments after that header. Timecodes inside the MP4 header are in
 * 100 ns units, so millisecond values are multiplied by 10000 throughout. The metadata path
 * instead writes a moof holding only a metadata UUID atom, through DvrOnMetadataChunkWriter.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter 
{

	public DvrPacketConverter()
	{
	}
	
	/**
	 * Builds an audio chunk with the same steps as createDvrVideoChunk and createDvrDataChunk,
	 * except that the codec info is stored as MediaCodecInfoAudio; the holder's codec info must be
	 * an audio instance or the cast throws ClassCastException.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder)
	{
		byte[] bytes = null;
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStartMS);
		chunk.setDuration(durationMS);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
		
		// The bitrate comes from the same packet list whose fragments go into the chunk bytes, and
		// it is also written into the chunk header below.
		int bitrate = calculateBitrate(durationMS, packets);
		chunk.setBitrate(bitrate);
		
		// Save the encryption info
		DvrEncryptionInfoHolder eiHolder = new DvrEncryptionInfoHolder();
		// Every encryption entry of the holder is copied into a fresh holder, so the chunk always
		// gets a non-null DvrEncryptionInfoHolder, which is empty when the source holder is null
		// or has no entries.
		DvrEncryptionInfoHolder holderEInfo = holder.getEncryptions();
		if (holderEInfo != null && !CollectionUtils.isEmpty(holderEInfo.getEncrypts()))
		{
			for (IDvrEncryptionInfo ei : holderEInfo.getEncrypts())
			{
				eiHolder.addEncryption(ei);
			}
		}
		chunk.setEncrypts(eiHolder);
		
		// buildChunkBytes requires a non-null header, and createMediaHeader returns null when
		// header writing throws.
		DvrChunkHeader mediaHeader = createMediaHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, holder);
		
		//  Build the byte array;  header first

		bytes = buildChunkBytes(packets, mediaHeader);
		
		// store the chunk bytes
		chunk.setBytes(bytes);
		
		return chunk;
	}

	/**
	 * Concatenates the header fragment and then every payload fragment of each packet, in list
	 * order, into one array. The header ends with an mdat box header sized for these payloads, so
	 * the fragments follow it directly, in the same packet order used to build the header.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader mediaHeader)
	{
		byte[] bytes;
		PacketFragmentList fList = new PacketFragmentList();
		fList.addPacketFragment(mediaHeader.getHeaderData());
		// now add each packet fragment.  Simply reuse the fragments of the original packets.
		for (DvrMediaPacket packet : packets)
		{
			SmoothStreamingMediaPacket smPacket = packet.getSmoothMediaPacket();
			for (IPacketFragment fragment : smPacket.getFragmentList().getFragments())
			{
				fList.addPacketFragment(fragment);
			}
		}
		bytes = fList.toByteArray();
		return bytes;
	}

	/**
	 * Video counterpart of createDvrAudioChunk; the holder's codec info must be a
	 * MediaCodecInfoVideo for the cast to succeed.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder)
	{
		byte[] bytes = null;

		List<DvrMediaPacket> packets = toMediaPackets(holder);

		DvrChunk chunk = new DvrChunk();
		
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		
		chunk.setDvrStart(dvrStartMS);
		chunk.setDuration(durationMS);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo)holder.getCodecInfo());
		
		int bitrate = calculateBitrate(durationMS, packets);
		chunk.setBitrate(bitrate);

		// Save the encryption info
		DvrEncryptionInfoHolder eiHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holderEInfo = holder.getEncryptions();
		if (holderEInfo != null && !CollectionUtils.isEmpty(holderEInfo.getEncrypts()))
		{
			for (IDvrEncryptionInfo ei : holderEInfo.getEncrypts())
			{
				eiHolder.addEncryption(ei);
			}
		}
		chunk.setEncrypts(eiHolder);
		
		DvrChunkHeader mediaHeader = createMediaHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, holder);
		
		//  Build the byte array;  header first
		bytes = buildChunkBytes(packets, mediaHeader);	 
		
		// store the chunk bytes
		chunk.setBytes(bytes);
		
		return chunk;
	}
	
	/**
	 * Writes the moof box and the header of an mdat box for the holder's packets into a byte array
	 * sized up front by DvrChunkCreator.getFragmentSize. Each writer returns the offset after what
	 * it wrote, so the calls must stay in this order to nest traf inside moof and to place mdat
	 * after moof. Any exception is logged and null is returned, including the one from pkts.get(0)
	 * on an empty packet list.
	 */
	private final DvrChunkHeader createMediaHeader(long dvrStartMS, int sequenceNumber, int durationMS, int bitrate, DvrPacketHolder holder)
	{
		DvrChunkHeader mediaHeader = null;
		try
		{	
			// Packets are rebuilt from the holder rather than passed in, so the header describes
			// the same payloads that buildChunkBytes appends from its own list.
			List<DvrMediaPacket> packets = toMediaPackets(holder);
			ArrayList<IMP4MediaPacket> pkts = new ArrayList<IMP4MediaPacket>(packets.size());
			for (DvrMediaPacket packet : packets)
			{
				pkts.add(packet.getSmoothMediaPacket());
			}
			
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4MediaFragment = new MP4FragmentWriterMedia();
			mp4MediaFragment.packets = pkts;

			// Example: a first packet at 5000 ms has timecode 50,000,000; with durationMS 2000 the
			// last timecode is 50,000,000 + 20,000,000 = 70,000,000.
			mp4MediaFragment.lastTimecode = pkts.get(0).getTimecode() + (10000*durationMS);  // set last TS (in 100ns)
			mp4MediaFragment.timescaleAdjust = 1;
			mp4MediaFragment.sequenceNumber = sequenceNumber; 
			// startTimecode and duration come from the DVR timeline, not from packet timecodes,
			// converted from ms to 100 ns units.
			mp4MediaFragment.startTimecode = 10000*dvrStartMS;
			mp4MediaFragment.duration = 10000*durationMS;

			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			int size = DvrChunkCreator.getFragmentSize(mp4MediaFragment, holder, false);
			// The mdat size covers the packet payloads only and is handed to writeStopMDAT, so the
			// box header matches the bytes appended later.
			int mdatSize = DvrChunkCreator.getMediaSize(mp4MediaFragment);

			byte[] bytes = new byte[size];
			int offset = DvrChunkCreator.writeStartMOOF(bytes, 0, context);

			int codec = holder.getCodec();
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(bytes, offset, context, holder, dvrStartMS, durationMS, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(bytes, offset, context, codecInfo, holder.getType(), codec);
			offset = DvrChunkCreator.writeAtomMFHD(bytes, offset, context, mp4MediaFragment);
			offset = DvrChunkCreator.writeStartTRAF(bytes, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(bytes, offset, context, mp4MediaFragment);
			offset = DvrChunkCreator.writeAtomTRUN(bytes, offset, context, mp4MediaFragment);   
			offset = DvrChunkCreator.writeAtomSDTP(bytes, offset, context, mp4MediaFragment);
			offset = DvrChunkCreator.writeAtomUUID(bytes, offset, context, mp4MediaFragment);

			offset = DvrChunkCreator.writeStopTRAF(bytes, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(bytes, offset, context);
			// Only the mdat box header is written here; buildChunkBytes appends its payload.
			offset = DvrChunkCreator.writeStartMDAT(bytes, offset, context);   
			offset = DvrChunkCreator.writeStopMDAT(bytes, offset, context, mdatSize);

			mediaHeader = new DvrChunkHeader();
		    mediaHeader.setHeaderData(new PacketFragment(bytes, 0, size));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("", (55-4) * (10+7)), e);
		}
		
		return mediaHeader;
		
	}
	
	/**
	 * Builds a header made of a moof box that holds only a UUID atom carrying the onMetaData
	 * packet, with the buffer sized by DvrOnMetadataChunkWriter.getFragmentSize. dvrStartMS and
	 * absTimecode are not written into the bytes, and the method returns null after logging if
	 * writing throws.
	 */
	private final DvrChunkHeader createMetadataHeader(long dvrStartMS, long absTimecode, AMFPacket onMetaDataPacket)
	{
		DvrChunkHeader mediaHeader = null;
		try
		{	
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			int size = DvrOnMetadataChunkWriter.getFragmentSize(onMetaDataPacket);
			byte[] bytes = new byte[size];
			int offset = DvrOnMetadataChunkWriter.writeStartMOOF(bytes, 0, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(bytes, offset, context, onMetaDataPacket);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(bytes, offset, context);
			
			mediaHeader = new DvrChunkHeader();
			mediaHeader.setHeaderData(new PacketFragment(bytes, 0, size));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("", -1 - -10), e);
		}
		
		return mediaHeader;
		
	}
	
	/**
	 * A group holder yields one media packet per child holder, in child order, or an empty list
	 * when it has no children; a single holder yields a list of one. Entries can be null wherever
	 * toMediaPacket returns null.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder)
	{
		List<DvrMediaPacket> packets = new ArrayList<DvrMediaPacket>();

		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null && !holders.isEmpty())
			{
				for (DvrPacketHolder h : holders)
				{
					DvrMediaPacket packet = toMediaPacket(h);
					packets.add(packet);
				}
			}
		}
		else
		{
			DvrMediaPacket packet = toMediaPacket(holder);
			packets.add(packet);
		}
		
		return packets;
		
	}
	
	/**
	 * Returns null for a group holder or for a packet type other than audio, video or data;
	 * otherwise it wraps the smooth packet and carries over the holder's 90 kHz timecode.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
	{
		DvrMediaPacket result = null;
		if (!holder.isGroup())
		{
			AMFPacket packet = holder.getPacket();

			SmoothStreamingMediaPacket ss = toSmoothPacket(packet);
			long timecode90 = holder.getPacketTimecode90();

			if (ss != null)
			{
				result = new DvrMediaPacket(ss);

				result.setTimecode90(timecode90);
			}
		}
		return result;
	}

	/**
	 * Maps a packet to a smooth-streaming packet by its FLV tag type: 0x09 is video, 0x08 is audio
	 * and 0x12 is script data, and any other type returns null. The timecode is converted from ms
	 * to 100 ns, so 1500 ms becomes 15,000,000.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket packet)
	{
		SmoothStreamingMediaPacket smPacket = null;
		int packetType = packet.getType();
		int size = packet.getSize();
		long timecode = packet.getAbsTimecode() * 10000;
		byte[] inBuffer = packet.getData();
		// The first byte is read without a length check, so the packet data must be non-empty.
		int firstByte = inBuffer[0] & 0xff;

		if (packetType == 0x09)
		{
			int flvFrameType = FLVUtils.getFrameType(firstByte);
			int flvVideoCodec = FLVUtils.getVideoCodec(firstByte);

			int compositionTime = 0;
			// codec ids 7 and 12 carry a composition time offset
			if ((flvVideoCodec == 7 || flvVideoCodec == 12) && size >= 5)
				compositionTime = FLVUtils.getVideoTimecodeOffset(inBuffer);
			// The composition offset is also scaled from ms to 100 ns; an offset of 40 ms becomes
			// 400,000.
			compositionTime *= 10000;

			int frameType = 0;

			PacketFragmentList fragList = new PacketFragmentList();

			int fragSize = 0;
			// The payload skips five header bytes, so a 105-byte video packet yields a 100-byte
			// fragment starting at offset 5.
			fragSize = size - 5;
			PacketFragment fragV = new PacketFragment(inBuffer, 5, fragSize);

			fragList.addPacketFragment(fragV);

			smPacket = new SmoothStreamingMediaPacket();
			smPacket.setType(packetType);
			smPacket.getFragmentList().addPacketFragments(fragList);

			smPacket.setTimecode(timecode);
			smPacket.setCTTS(compositionTime);
			smPacket.setFrameType(flvFrameType);
		}     
		else if (packetType == 0x08)
		{
			// Audio codec id 10 (AAC in FLV) carries a second header byte, so two bytes are
			// skipped; other codecs skip only the one-byte audio header.
			int prefixSize = (FLVUtils.getAudioCodec(firstByte) == 10) ? 2 : 1;

			smPacket = new SmoothStreamingMediaPacket();
			smPacket.setType(packetType);
			smPacket.setTimecode(timecode);

			PacketFragment fragA = new PacketFragment(inBuffer, prefixSize, size - prefixSize);
			smPacket.getFragmentList().addPacketFragment(fragA);
		}
		else if (packetType == 0x12)
		{
			smPacket = new SmoothStreamingMediaPacket();
			smPacket.setType(packetType);
			smPacket.setTimecode(timecode);
			// Data packets keep their whole body, with no header stripped.
			PacketFragment fragD = new PacketFragment(inBuffer, 0, size);
			smPacket.getFragmentList().addPacketFragment(fragD);
		}		
		
		return smPacket;
	}

	/**
	 * Creates a DvrChunk for the packet holder received.
	 * @param dvrStartMS DVR start timecode
	 * @param sequenceNumber Sequence number of the DVR chunk
	 * @param durationMS Duration of the DVR chunk in milliseconds
	 * @param holder Instance of the DvrPacketHolder from which the DVR chunk will be created
	 * @return A DvrChunk initialized with the data from DvrPacketHolder
	 */
	public DvrChunk createDvrDataChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder)
	{
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		byte[] bytes = null;

		List<DvrMediaPacket> packets = toMediaPackets(holder);
		
		// Unlike the audio and video builders, this one stores no codec info on the chunk.
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStartMS);
		chunk.setDuration(durationMS);
		
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);

		int bitrate = calculateBitrate(durationMS, packets);
		chunk.setBitrate(bitrate);

		// Save the encryption info
		DvrEncryptionInfoHolder eiHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holderEInfo = holder.getEncryptions();
		if (holderEInfo != null && !CollectionUtils.isEmpty(holderEInfo.getEncrypts()))
		{
			for (IDvrEncryptionInfo ei : holderEInfo.getEncrypts())
			{
				eiHolder.addEncryption(ei);
			}
		}
		chunk.setEncrypts(eiHolder);
		
		DvrChunkHeader mediaHeader = createMediaHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, holder);
		
		bytes = buildChunkBytes(packets, mediaHeader);	 
		
		// store the chunk bytes
		chunk.setBytes(bytes);

		return chunk;
		
	}

	/**
	 * Builds a zero-duration chunk whose bytes are only the metadata header. The 90 kHz packet
	 * start is absTimecode*90, so 2000 ms gives 180,000. The header must be non-null, because its
	 * fragment buffer is read directly.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStartMS, long absTimecode, AMFPacket onMetaDataPacket)
	{
		DvrChunk chunk = new DvrChunk();

		chunk.setPacketStart(absTimecode);
		chunk.setPacketStart90(absTimecode*90);
		
		chunk.setDvrStart(dvrStartMS);
		chunk.setDuration(0);
		DvrChunkHeader mediaHeader = createMetadataHeader(dvrStartMS, absTimecode, onMetaDataPacket);
		
		IPacketFragment onMetaDataHeaderFragment = mediaHeader.getHeaderData();
		byte[] buf = onMetaDataHeaderFragment.getBuffer();
		
		chunk.setBytes(buf);
		
		return chunk;
	}

	/**
	 * Returns the bitrate in bits per second as 8 * bytes * 1000 / durationMS; for example 250,000
	 * bytes over 2000 ms gives 8*250,000*1000/2000 = 1,000,000. The product stays in long
	 * arithmetic before the cast to int, and a zero or negative duration yields 0.
	 */
	private final int calculateBitrate(long durationMS, List<DvrMediaPacket> packets)
	{		
		int bitrate = 0;
		long totalPacketDataSize = 0;
		for (DvrMediaPacket pkt : packets) 
			totalPacketDataSize += pkt.getSmoothMediaPacket().getSize();
		if (durationMS > 0)
			bitrate = (int)(8*totalPacketDataSize*1000/durationMS);	
		return bitrate;
	}	
		
}
