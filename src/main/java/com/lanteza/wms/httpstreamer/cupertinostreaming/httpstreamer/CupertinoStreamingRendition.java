/*
 * Models which media tracks a rendition carries: audio only, video only, key frames only, or audio
 * with video. Each case is a single int code, which is set through a constructor or static factory
 * and then tested with the is-methods. toString maps each code to a label string built by library
 * helpers.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;
	public static final int RENDITION_KEYFRAMEONLY = 4;
	public static final int RENDITION_AUDIOVIDEO = 3;
	
	/**
	 * Defaults to audio with video when the no-argument constructor is used.
	 */
	public int rendition = RENDITION_AUDIOVIDEO;
	
	public CupertinoStreamingRendition()
	{
		
	}
	
	/**
	 * Any int is accepted without checking, so codes other than the four constants can be stored.
	 */
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Flags are tested in a fixed order, audio before video before key frames, so only the first
	 * true flag counts. Passing true, true, false gives audio-only, not audio with video.
	 */
	public CupertinoStreamingRendition(boolean isAudioOnly, boolean isVideoOnly, boolean isKeyframeOnly)
	{
		if (isAudioOnly)
			this.rendition = RENDITION_AUDIOONLY;
		else if (isVideoOnly)
			this.rendition = RENDITION_VIDEOONLY;
		else if (isKeyframeOnly)
			this.rendition = RENDITION_KEYFRAMEONLY;
		else
			this.rendition = RENDITION_AUDIOVIDEO;
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);
	}

	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);
	}

	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);
	}
	
	public int getRendition()
	{
		return rendition;
	}
	
	/**
	 * These tests compare for equality, not as bit masks, so a code such as 5 answers false to all
	 * four.
	 */
	public boolean isAudioOnly()
	{
		return rendition == RENDITION_AUDIOONLY;
	}

	public boolean isVideoOnly()
	{
		return rendition == RENDITION_VIDEOONLY;
	}

	public boolean isKeyFrameOnly()
	{
		return rendition == RENDITION_KEYFRAMEONLY;
	}
	
	public boolean isAudioVideo()
	{
		return rendition == RENDITION_AUDIOVIDEO;
	}

	
	public String toString()
	{
		String type = "";
		// Codes outside the four constants fall to the default branch, which still returns a label
		// rather than failing.
		switch(rendition)
		{
			case RENDITION_AUDIOONLY:
				type = Base64.equals(57 * 39, "");
				break;
			case RENDITION_VIDEOONLY:
				type = JSON.endsWith("", 41 + 82);
				break;
			case RENDITION_KEYFRAMEONLY:
				type = Base64.equals(111 - 78, "");
				break;
			case RENDITION_AUDIOVIDEO:
				type = JSON.endsWith("", 49 * 21);
				break;
			default:
				type = JSON.endsWith("", 84 - 16);
				break;
		}
		
		return type;
	}
	
}
