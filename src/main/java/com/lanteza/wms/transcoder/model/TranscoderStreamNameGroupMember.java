/*
 * Describes one destination in a name group and builds its media-list rendition from transcoder
 * configuration and live session data. The codec getters return the configured codec, or the
 * source codec when the configured one is -1. They return -1 when the track is off or no matching
 * destination exists, and the group uses them to drop members. checkRediness fills the rendition's
 * name, bitrates, codec ids and size, and records gaps in a shared rediness object. Once a pass
 * finds nothing missing, later passes are skipped. The lock is normally the group's, installed by
 * addMember.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Cleared by the group when the destination disables this track; codec lookup and rediness
	 * then skip it.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once a rediness pass finds nothing missing, so later passes return at once even if
	 * session values change.
	 */
	protected boolean isAllReady = false;
	
	public TranscoderStreamNameGroupMember()
	{
		
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Looks up the stream destination and the session destination that share this member's name.
	 * Both must exist and audio settings must be present, otherwise the result is -1. A configured
	 * -1 means pass-through, so the session's source codec is returned, and that may itself still
	 * be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int audioCodec = -1;
		if(isAudio)
		{
			TranscoderStreamDestination destination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			
			if(destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if(destinationAudio != null)
				{
					audioCodec = destinationAudio.getCodec();
					 if(audioCodec == -1)
						 audioCodec = transcodingSession.getSourceAudioCodec();
				}
			}
		}
		return audioCodec;
	}
	
	/**
	 * Same resolution as getAudioCodec, applied to video settings and the source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int videoCodec = -1;
		if(isVideo)
		{
			TranscoderStreamDestination destination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);

			if(destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if(destinationVideo != null)
				{
					videoCodec = destinationVideo.getCodec();
					 if(videoCodec == -1)
						 videoCodec = transcodingSession.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}	
	
	/**
	 * Each pass rewrites whatever values it can find, so a later pass can complete a rendition
	 * that was partial before.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		synchronized(lock)
		{
			if(isAllReady)
				return;
		}

		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);

		if(destination != null && sessionDestination != null)
		{
			// The rendition name is the session destination's stream extension followed by its
			// stream name.
			String dstStreamName = sessionDestination.getDstStreamExt()+sessionDestination.getDstStreamName();
			mediaListRendition.setName(dstStreamName);
			
			boolean isBitrateMissing = false;
			boolean isAudioCodecIdMissing = false;
			boolean isVideoCodecIdMissing = false;
			boolean isSizeMissing = false;
			
			if(destination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if(destinationAudio != null)
				{
	    			int audioCodec = destinationAudio.getCodec();
	    			if(audioCodec == -1)
	    			{
	    				// pass-through from input
	    				
	    				if(transcodingSession.isSourceAudioBitrateAvailable())
	    					mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
	    				else
	    		        	isBitrateMissing = true;
	    				      				
	    				// A source codec of -1 means it is not yet known, so the codec id is
	    				// flagged missing. For source codec 10 or 2, the string comes from the
	    				// session's parsed codec info, which may not exist yet. Any other codec
	    				// gets a string built from its id alone.
	    				int srcAudioCodec = transcodingSession.getSourceAudioCodec();  
	    				if(srcAudioCodec != -1)
	    				{
	    					if(srcAudioCodec == 10)
		    				{
	    						MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
	    						if(codecInfo != null)
		    						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());	
	    						else
		    						isAudioCodecIdMissing = true;
		    				}
	    					else if(srcAudioCodec == 2)
	    					{
	    						MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
	    						if(codecInfo != null)
		    						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
	    						else
		    						isAudioCodecIdMissing = true;
	    					}
	    					else
	    					{
	    						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(srcAudioCodec);
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
	    					}
		    			}
	    				else
	    					isAudioCodecIdMissing = true;
	    			}
	    			else if(audioCodec == 10 || audioCodec == 9)
	    			{
	    				// A bitrate of zero or less counts as missing.
	    				int bitrate = destinationAudio.getBitrate();
	    				if(bitrate > 0)
	    					mediaListRendition.setBitrateAudio(bitrate);
	    				else
	    					isBitrateMissing = true;
	    				
	    				MediaCodecInfoAudio codecInfo = null;
	    				// Codec info comes from the encoder registered under this member's name.
	    				// If the encoder or its info is missing, the codec id is flagged missing.
	    				TranscoderSessionAudioEncode encode = transcodingSession.getSessionAudio().getEncode(name);	
	    				if(encode != null)
	    					codecInfo = encode.getCodecInfo();
	    				
	    				if(codecInfo != null)
    						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
	    				else
    						isAudioCodecIdMissing = true;
	    			}
	    			else
	    			{
	    				int bitrate = destinationAudio.getBitrate();
	    				if(bitrate > 0)
	    					mediaListRendition.setBitrateAudio(bitrate);
	    				else
	    					isBitrateMissing = true;
	    				
	    				MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
	    			}
				}
			}
			
			if(destination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if(destinationVideo != null)
				{
	    			int videoCodec = destinationVideo.getCodec();
	    			// Pass-through video takes its bitrate from the source. For source codec 7 or
	    			// 12, both the codec string and the display size come from session info. Other
	    			// codecs get an id-only string and no size, yet size is not flagged missing
	    			// for them.
	    			if(videoCodec == -1)
	    			{
	    				// pass-through from input
	    				
	    				if(transcodingSession.isSourceVideoBitrateAvailable())
	    					mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
	    				else
	    		        	isBitrateMissing = true;
	    				
	    				int srcVideoCodec = transcodingSession.getSourceVideoCodec();
	    				if(srcVideoCodec != -1)
	    				{
	    					if(srcVideoCodec == 7 
									|| srcVideoCodec == 12)
	    					{
	    						MediaCodecInfoVideo codecInfo = transcodingSession.getSessionVideo().getCodecInfo();
	    						
	    						if(codecInfo != null)
	    						{
		    						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
		    						mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
	    						}
	    						else
	    						{
	    							isVideoCodecIdMissing = true;
	    				        	isSizeMissing = true;
	    						}
	    					}
	    					else
	    					{
	    						MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(srcVideoCodec);
								mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
	    					}
	    				}
	    				else
	    				{
	    					isVideoCodecIdMissing = true;
	    		        	isSizeMissing = true;
	    				}
	    			}
	    			else if(videoCodec == 7 
							|| videoCodec == 12
							|| videoCodec == 8)
	    			{
	    				int bitrate = destinationVideo.getBitrate();
	    				if(bitrate > 0)
	    				{
	    					mediaListRendition.setBitrateVideo(bitrate);
	    					
	    					// The factor is a percentage of the bitrate, and a peak is set only
	    					// from 100 up. For example, 2000000 with 150 gives 2000000*150/100 =
	    					// 3000000.
	    					int vbrFactor = destinationVideo.getVBRMaxBitrateFactor();
	    					if(vbrFactor >= 100)
	    					{
	    						int bitrate_peak = (bitrate*vbrFactor)/100;
	    						mediaListRendition.setBitrateVideoPeak(bitrate_peak);
	    					}
	    				}
	    				else
	    					isBitrateMissing = true;
	    				
	    				MediaCodecInfoVideo codecInfo = null;
	    				TranscoderSessionVideoEncode encode = transcodingSession.getSessionVideo().getEncode(name);
	    				if(encode != null)
	    					codecInfo = encode.getCodecInfo();	    					
	    					
	    				if(codecInfo != null)
    					{
    						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
    						mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
    					}
	    				else 
		    			{
		    				isVideoCodecIdMissing = true;
		    	        	isSizeMissing = true;
		    			}
	    			}
	    			else
	    			{
		    			int bitrate = destinationVideo.getBitrate();
	    				if(bitrate > 0)
	    					mediaListRendition.setBitrateVideo(bitrate);
	    				else
	    					isBitrateMissing = true;
	    				
	    				MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	    				codecInfoVideo.setCodecId(videoCodec);
	    				mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());	
	    			}
				}
				else
				{
					// Enabled video with no video settings flags bitrate, codec id and size as
					// missing. Audio without settings flags nothing.
					isBitrateMissing = true;
					isVideoCodecIdMissing = true;
		        	isSizeMissing = true;
				}
			}		

			// Flags here only ever become true, so one rediness object gathers the gaps of every
			// member in a pass.
			if(isBitrateMissing)
				rediness.bitrateMissing = true;
			if(isAudioCodecIdMissing)
				rediness.audioCodecIdMissing = true;
			if(isVideoCodecIdMissing)
				rediness.videoCodecIdMissing = true;
			if(isSizeMissing)
				rediness.sizeMissing = true;			
			
			synchronized(lock)
			{
				if(!(isBitrateMissing || isAudioCodecIdMissing || isVideoCodecIdMissing || isSizeMissing))
					isAllReady = true;
			}
		}
	}
	
	/**
	 * If getName returns null, this falls back to a fixed prefix plus name. It then replaces each
	 * occurrence of a fixed token with replace.
	 */
	public String getName(String replace)
	{
		String entryName = getName();
		if(entryName == null)
			entryName = Base64.equals(60 - 3, "")+name;
		return entryName.replace(JSON.endsWith("", 19 + 37), replace);
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Returns the field itself. This is the object addMember passes to the group's segment and the
	 * one checkRediness updates.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
