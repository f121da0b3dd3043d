/*
 * Holds the transcoding configuration for one stream: a source, named destinations and name
 * groups. The destinations map doubles as its own lock, and every method that reads or changes it
 * synchronizes on it. getDestinationNames and getDestinations return fresh copies, so callers can
 * iterate without holding the lock. The four counting methods walk the destinations and sort each
 * audio or video track into pass-through or real encodes. Name groups are set up through init and
 * released through shutdown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Negative codec sentinels: TranscoderStreamDestination compares a track's getCodec() against
	 * these to report pass-through or disabled tracks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;

	// video implementation options
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	
	// audio implementation options
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each value packs its four-character code with the first character in the lowest byte, e.g.
	 * 0x32315659 holds 'Y','V','1','2' from the low byte up.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564e;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	/**
	 * NEIGHBOUR through POLYPHASE8 are small selector values, and INTERLACED through OUT_ITU709
	 * are distinct powers of two that can be OR'd together. BICUBIC through MITCHELL share bits 20
	 * to 22: MITCHELL equals CATMULL_ROM | NOTCH, and B_SPLINE is zero.
	 */
	public static final long SCALER_MODE_NEIGHBOUR = 0;
	public static final long SCALER_MODE_BILINEAR = 2;
	public static final long SCALER_MODE_POLYPHASE8 = 3;
	public static final long SCALER_MODE_BEST = 1;
	public static final long SCALER_MODE_INTERLACED = 256;
	public static final long SCALER_MODE_HOR_PIN_BEG = 4096;
	public static final long SCALER_MODE_HOR_PIN_END = 8192;
	public static final long SCALER_MODE_VERT_PIN_BEG = 16384;
	public static final long SCALER_MODE_VERT_PIN_END = 32768;
	public static final long SCALER_MODE_INP_ITU601 = 1<<24;
	public static final long SCALER_MODE_INP_ITU709 = 1<<25;
	public static final long SCALER_MODE_OUT_ITU601 = 1<<28;
	public static final long SCALER_MODE_OUT_ITU709 = 1<<29;
	public static final long SCALER_MODE_BICUBIC = 0x00100000;
	public static final long SCALER_MODE_B_SPLINE = 0x00000000;
	public static final long SCALER_MODE_NOTCH = 0x00200000;
	public static final long SCALER_MODE_CATMULL_ROM = 0x00400000;
	public static final long SCALER_MODE_MITCHELL = 0x00600000;	
	
	/**
	 * The source is created eagerly. Destinations are keyed by destination name, and the map
	 * object is also the monitor that guards it.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * For any other transcoder type, nameGroups is left as constructed.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream liveTranscoderStream)
	{
		// name groups are only used by stream transcoders (type 1)
		if (liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder, liveTranscoderStream);
	}

	/**
	 * Looks only at destinations; a configured source or name groups do not make the stream
	 * non-empty.
	 */
	public boolean isEmpty()
	{
		if (destinations.size() <= 0)
			return true;
		return false;
	}

	/**
	 * Does nothing; shutdown is the call that releases the name groups.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio track is not counted at all.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int curEncodeCount = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> dc = destinations.values();
			for (TranscoderStreamDestination dest : dc)
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio != null && audio.isPassThrough())
					curEncodeCount++;
			}
		}
		return curEncodeCount;
	}

	/**
	 * Counts audio that is neither pass-through nor disabled. For example, with destinations
	 * having pass-through, disabled, encoded and absent audio, this returns 1 and
	 * getCountOfPassThroughAudioEncodes also returns 1.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int curEncodeCount = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> dc = destinations.values();
			for (TranscoderStreamDestination dest : dc)
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio != null && audio.isPassThrough() == false &&  audio.isDisable() == false)
					curEncodeCount++;
			}
		}
		return curEncodeCount;
	}

	/**
	 * Same rule as the audio count, applied to video tracks; destinations without video are
	 * skipped.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int curEncodeCount = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> dc = destinations.values();
			for (TranscoderStreamDestination dest : dc)
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video != null && video.isPassThrough())
					curEncodeCount++;
			}
		}
		return curEncodeCount;
	}

	/**
	 * Disabled and pass-through video are both excluded, so these two video counts plus disabled
	 * and missing tracks add up to the number of destinations.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int curEncodeCount = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> dc = destinations.values();
			for (TranscoderStreamDestination dest : dc)
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video != null && video.isPassThrough() == false && video.isDisable() == false)
					curEncodeCount++;
			}
		}
		return curEncodeCount;
	}	

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A destination already stored under the same name is replaced, and the old one is not
	 * returned.
	 */
	public void putDestination(String destinationName, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(destinationName, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String destinationName)
	{
		synchronized(destinations)
		{
			return destinations.get(destinationName);
		}
	}

	/**
	 * Returns the removed destination, or null when no destination has that name.
	 */
	public TranscoderStreamDestination removeDestination(String destinationName)
	{
		synchronized(destinations)
		{
			return destinations.remove(destinationName);
		}
	}

	/**
	 * Returns a snapshot; later puts or removes do not change the returned set, and changing the
	 * set does not affect the stream.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> destinationNames = new HashSet<String>();
		synchronized(destinations)
		{
			destinationNames.addAll(destinations.keySet());
		}
		return destinationNames;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> ret = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			ret.addAll(destinations.values());
		}
		return ret;
	}
	
	/**
	 * Iterates a snapshot from getDestinations, so the map lock is not held while each
	 * destination's toString runs.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.equals(59 * 41, ""));
		sb.append(JSON.endsWith("", 545 / 133) + source.toString() + Base64.equals(498 / 72, "$+("));
		sb.append(Base64.equals(-62 - 10, ""));
		boolean first = true;
		List<TranscoderStreamDestination> dests = getDestinations();
		for(TranscoderStreamDestination dest:dests)
		{
			// The separator goes before every destination except the first, so none trails the
			// last entry.
			if(!first) sb.append(JSON.endsWith("<1", 88 - 40));
			sb.append(dest.toString());
			first = false;
		}

		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
