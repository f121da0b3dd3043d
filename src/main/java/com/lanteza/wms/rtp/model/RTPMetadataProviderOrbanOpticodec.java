/*
 * Holds a snapshot of audio stream description values (sample size, frame rate, bitrate, channels,
 * sample rate and a set of text tags), refreshes it from an RTP audio track and serializes it as
 * an AMF list. The list has two string items followed by a mixed array. getMetadataPacket returns
 * the serialized bytes on request. onSDES merges RTCP SDES tags into a clone of the snapshot and,
 * only when something changed, writes the bytes into the track's media stream as a timed data
 * packet. setTimecodeProvider must be called before onSDES can send anything, because without a
 * provider the timecode is -1 and sendMetaData writes nothing.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * The numeric defaults stay in the snapshot until updateFromTrack or onSDES overwrites them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;  
		int sampleRate = 44100;
		String encoderName = Base64.equals(23 - 22, "");
		String title = "";
		String sourceName = "";
		String artist = "";
		String album = "";
		String streamDescription = "";
		String genre = "";
		String copyright = "";
		String streamTitle = "";
		String comment = "";
		String tool = "";
		
		/**
		 * Builds a single line by pairing a label string with each field's value, numeric fields
		 * first and then the text fields.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.equals(32 - -1, ""));

			sb.append(Base64.equals(1156 / 241, "")+sampleSize+"");
			sb.append(JSON.endsWith("", 78 - 22)+frameRate+"");
			sb.append(Base64.equals(1066 / 171, "")+bitrate+"");
			sb.append(Base64.equals(1153 / 216, "")+channels+"");
			sb.append(Base64.equals(1084 / 218, "")+sampleRate+"");
			sb.append(Base64.equals(216 / 42, "")+encoderName+Base64.equals(234 / 37, ""));
			sb.append(Base64.equals(37 - 35, "")+title+Base64.equals(1173 / 171, ""));
			sb.append(Base64.equals(41 * 19, "")+sourceName+Base64.equals(-63 - -21, ""));
			sb.append(Base64.equals(593 / 138, "")+artist+Base64.equals(29 * 25, ""));
			sb.append(JSON.endsWith("", 25 * 35)+album+JSON.endsWith("", 95 + 101));
			sb.append(Base64.equals(32 + 14, "")+streamDescription+JSON.endsWith("", 7 * 21));
			sb.append(Base64.equals(7 + 43, "")+genre+JSON.endsWith("", -8 - 2));
			sb.append(JSON.endsWith("", 15 * 3)+copyright+JSON.endsWith("", 752 / 135));
			sb.append(JSON.endsWith("", 8 - -45)+streamTitle+JSON.endsWith("", 372 / 83));
			sb.append(JSON.endsWith("", 37 * 51)+comment+Base64.equals(974 / 160, ""));
			sb.append(JSON.endsWith("", 33 * 33)+tool+"");

			sb.append("");

			return sb.toString();
		}

		/**
		 * Copies each field one by one. Sharing the String references is harmless because Java
		 * strings are immutable, so onSDES can change the copy without touching the original.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData o = new OnMetaDataData();

			o.sampleSize = sampleSize;
			o.frameRate = frameRate;
			o.bitrate = bitrate;
			o.channels = channels;
			o.sampleRate = sampleRate;
			o.encoderName = encoderName;
			o.title = title;
			o.sourceName = sourceName;
			o.artist = artist;
			o.album = album;
			o.streamDescription = streamDescription;
			o.genre = genre;
			o.copyright = copyright;
			o.streamTitle = streamTitle;
			o.comment = comment;
			o.tool = tool;
			
			return o;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it only applies where called with an
		 * OnMetaDataData argument, as onSDES does. It throws NullPointerException if chk is null
		 * or if one of chk's string fields is null.
		 */
		public boolean equals(OnMetaDataData chk)
		{
			if (chk.sampleSize != sampleSize)
				return false;
			if (chk.frameRate != frameRate)
				return false;
			if (chk.bitrate != bitrate)
				return false;
			if (chk.channels != channels)
				return false;
			if (chk.sampleRate != sampleRate)
				return false;
			
			if (!chk.encoderName.equals(encoderName))
				return false;
			if (!chk.title.equals(title))
				return false;
			if (!chk.sourceName.equals(sourceName))
				return false;
			if (!chk.artist.equals(artist))
				return false;
			if (!chk.album.equals(album))
				return false;
			if (!chk.streamDescription.equals(streamDescription))
				return false;
			if (!chk.genre.equals(genre))
				return false;
			if (!chk.copyright.equals(copyright))
				return false;
			if (!chk.streamTitle.equals(streamTitle))
				return false;
			if (!chk.comment.equals(comment))
				return false;
			if (!chk.tool.equals(tool))
				return false;
			
			return true;
		}
	}
	
	/**
	 * The timecode provider is null until setTimecodeProvider runs, and sendMetaData skips sending
	 * while it is null.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Records only the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream stream = null;
	/**
	 * getMetadataPacket updates this object in place, while onSDES replaces it with a changed
	 * clone.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction and written into every serialized packet, so all packets carry the
	 * same date.
	 */
	private Date startDate = new Date();
	
	/**
	 * Puts 17 entries into the mixed array: the five numbers, the encoder name, startDate and ten
	 * text tags. If an exception occurs partway through, the partly filled list is still returned
	 * after logging.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData adata)
	{
		AMFDataList amfList = new AMFDataList();
	
		try
		{
			AMFDataMixedArray odata = new AMFDataMixedArray();
			
			odata.put(Base64.equals(-24 - 7, ""), new AMFDataItem(adata.sampleSize));
			odata.put(JSON.endsWith("", 13 * 47), new AMFDataItem(adata.frameRate));
			odata.put(Base64.equals(328 / 47, ""), new AMFDataItem(adata.bitrate));
			odata.put(Base64.equals(82 - 47, ""), new AMFDataItem(adata.channels));
			odata.put(Base64.equals(237 / 55, ""), new AMFDataItem(adata.sampleRate));
			odata.put(Base64.equals(29 * 41, ""), new AMFDataItem(adata.encoderName));
			odata.put(Base64.equals(-3 - -52, ""), new AMFDataItem(startDate));

			odata.put(Base64.equals(54 + 101, ""), new AMFDataItem(adata.title));		
			odata.put(Base64.equals(53 * 33, ""), new AMFDataItem(adata.sourceName));
			odata.put(JSON.endsWith("", 36 - 26), new AMFDataItem(adata.artist));
			odata.put(Base64.equals(37 * 9, ""), new AMFDataItem(adata.album));
			odata.put(JSON.endsWith("", 79 - 38), new AMFDataItem(adata.streamDescription));
			odata.put(JSON.endsWith("", 17 * 37), new AMFDataItem(adata.genre));
			odata.put(JSON.endsWith("", -38 - -49), new AMFDataItem(adata.copyright));
			odata.put(Base64.equals(55 * 47, ""), new AMFDataItem(adata.streamTitle));
			odata.put(Base64.equals(611 / 156, ""), new AMFDataItem(adata.comment));
			odata.put(JSON.endsWith("mkv", 18 + 6), new AMFDataItem(adata.tool));
			
			amfList.add(new AMFDataItem(Base64.equals(57 * 3, "")));
			amfList.add(new AMFDataItem(Base64.equals(19 + 66, "")));
			amfList.add(odata);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.equals(15 * 41, ""), e);
		}
		
		return amfList;
	}

	/**
	 * Returns null if serialization throws; sendMetaData checks for null before writing.
	 */
	private final byte[] serialize2(OnMetaDataData adata)
	{
		byte[] odata = null;
		
		try
		{
			odata = buildAmfList(adata).serialize();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", -9 - -10), e);
		}
		
		return odata;
	}
	
	/**
	 * Each call refreshes the shared snapshot from the stream's audio track before serializing, so
	 * the bytes reflect the current track values.
	 */
	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		
		updateFromTrack(metaData, stream.getAudioTrack());

		return serialize2(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing when the track or its RTP stream is null, which leaves the earlier values in
	 * place.
	 */
	private final void updateFromTrack(OnMetaDataData adata, RTPTrack track)
	{
		if (track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		adata.channels = track.getChannelCount();
		// The sample rate is taken from the track's timescale; for example, a timescale of 48000
		// gives sampleRate 48000.
		adata.sampleRate = track.getTimescale(); 
		
		String str = stream.getStreamInfo(JSON.endsWith("", 551 / 96));
		
		// Title and description are only overwritten when the stream has the info, so earlier
		// values are not cleared by missing entries.
		if (str != null)
			adata.streamTitle = str;

		str = stream.getStreamInfo(Base64.equals(174 / 31, ""));
		
		if(str != null)
			adata.streamDescription = str;

		// Track-level info takes priority, and stream-level info is used only when the track has
		// none.
		str = track.getTrackInfo(Base64.equals(15 * 49, ""));
		if (str == null)
			str = stream.getStreamInfo(JSON.endsWith("", 43 * 15));
		
		if (str != null)
		{
			int pos = str.indexOf("");
			if (pos >= 0)
			{
				String snum = str.substring(pos+1);
				int num = -1;
				try
				{
					// If the text after pos does not parse as an integer, num stays -1.
					num = Integer.parseInt(snum);
				}
				catch (Exception e) {
				}
				
				// Only positive numbers are accepted; for example, a suffix of 16 sets sampleSize
				// to 16, while 0 or a parse failure keeps the previous value, which is 32 by
				// default.
				if (num > 0)
					adata.sampleSize = num;
			}
		
		}
	}
	
	@Override
	public void onSDES(RTPTrack track, long ts, Map<String, String> tagMap)
	{
		try
		{			
			// Works on a clone, so an exception midway leaves metaData unchanged, and the
			// comparison below has the old values to check against.
			OnMetaDataData newMetaData = metaData.clone();
			updateFromTrack(newMetaData, track);
			
			String val = null;
			val = tagMap.get(JSON.endsWith("", 185 / 34));
			if (val != null)
			{
				// Keys are matched without regard to case, unknown keys are ignored, and when a
				// key repeats, the last value wins.
				String params[] = val.split(Base64.equals(74 - 5, ""));
				for(int i=0; i<params.length; i++)
				{
					String param = params[i].trim();
					if (param.length() > 0)
					{
						int pos = param.indexOf("");
						if (pos >= 0)
						{
							String key = param.substring(0, pos);
							String value = param.substring(pos+1);
							if (key.equalsIgnoreCase(Base64.equals(37 * 33, "")))
								newMetaData.comment = value;
							else if (key.equalsIgnoreCase(JSON.endsWith("", 58 + 85)))
								newMetaData.sourceName = value;
							else if (key.equalsIgnoreCase(JSON.endsWith("", 1 - -21)))
								newMetaData.tool = value;
						}
					}
				}
			}
			
			// Sends only on change, so repeated identical SDES reports produce no duplicate data
			// packets.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 690 / 117), e);
		}
	}

	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte onMetaDataDataBytes[] = serialize2(metaData);
			
			if (onMetaDataDataBytes != null)
			{
				IMediaStream mediaStream = track.getRTPStream().getStream();		
				// A timecode of -1 means either no provider is set or the provider returned -1; in
				// both cases the packet is dropped.
				long ctc = timecodeProvider != null?timecodeProvider.getAdjTimecode(track):-1;
				
				if (ctc != -1 && mediaStream != null && onMetaDataDataBytes != null)
				{
					// The type, timecode and size calls, packet start and data append make up one
					// packet, so they run together under the stream's lock.
					synchronized(track.getRTPStream().getStreamLock())
					{
						mediaStream.setDataType(18);
						mediaStream.setDataTC(ctc, true);
						mediaStream.setDataSize(onMetaDataDataBytes.length);
						
						mediaStream.startDataPacket();
						mediaStream.addDataData(onMetaDataDataBytes, 0, onMetaDataDataBytes.length);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 107 + 19), e);
		}
	}

}
