/*
 * Holds the video-specific codec description on top of the base codec info: coded and display
 * dimensions, profile, level and frame rate. It converts that description to and from a fixed
 * binary layout, a readable summary and a codecs string. serialize and deserialize call the base
 * class first, then walk the same six 4-byte integers and one 8-byte double in the same order, so
 * getSerializeSize, serialize and deserialize must change together. parseCodecStr fills codecId,
 * profile and level from a text codec description, and toCodecsStr goes the other way, using the
 * stored codec config when it can decode it.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * Coded frame size in pixels; getFrameWidth and getFrameHeight report these, not the display
	 * size.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	/**
	 * Display size, kept apart from the coded size and serialized right after it.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	/**
	 * Profile and level as integer IDC values; 0 means unset, and toCodecsStr treats any value at
	 * or below 0 as unknown.
	 */
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Frames per second; stays 0.0 until set, and deserialize restores it only from version 2 data
	 * onward.
	 */
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		this.type = 9;
	}
	
	/**
	 * Copies the base fields through super.deepCopy, then every video field; all are primitives,
	 * so the two objects share no state afterwards.
	 */
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		super.deepCopy(mediaCodecInfoVideo);
		
		this.videoWidth = mediaCodecInfoVideo.videoWidth;
		this.videoHeight = mediaCodecInfoVideo.videoHeight;
		this.displayWidth = mediaCodecInfoVideo.displayWidth;
		this.displayHeight = mediaCodecInfoVideo.displayHeight;
		this.videoProfile = mediaCodecInfoVideo.videoProfile;
		this.videoLevel = mediaCodecInfoVideo.videoLevel;
		this.frameRate = mediaCodecInfoVideo.frameRate;
	}
	
	/**
	 * Requires the base state and all seven video fields to match; frameRate is compared with ==,
	 * so two NaN rates do not count as equal.
	 */
	public boolean equals(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		return super.equals(mediaCodecInfoVideo) &&
			this.videoWidth == mediaCodecInfoVideo.videoWidth &&
			this.videoHeight == mediaCodecInfoVideo.videoHeight &&
			this.displayWidth == mediaCodecInfoVideo.displayWidth &&
			this.displayHeight == mediaCodecInfoVideo.displayHeight &&
			this.videoProfile == mediaCodecInfoVideo.videoProfile &&
			this.videoLevel == mediaCodecInfoVideo.videoLevel &&
			this.frameRate == mediaCodecInfoVideo.frameRate;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		
		// The double is folded in as its raw bit pattern, high 32 bits first and then the low 32
		// bits, which the int cast keeps.
		long longFrameRate = Double.doubleToLongBits(frameRate);
		result = prime * result + (int)(longFrameRate>>>32);
		result = prime * result + (int)(longFrameRate & (-1L));

		return result;
	}

	/**
	 * @return the videoWidth
	 */
	public int getVideoWidth()
	{
		return videoWidth;
	}

	/**
	 * @param videoWidth the videoWidth to set
	 */
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	/**
	 * @return the videoHeight
	 */
	public int getVideoHeight()
	{
		return videoHeight;
	}

	/**
	 * @param videoHeight the videoHeight to set
	 */
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	/**
	 * @return the videoProfile
	 */
	public int getVideoProfile()
	{
		return videoProfile;
	}

	/**
	 * @param videoProfile the videoProfile to set
	 */
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	/**
	 * @return the videoLevel
	 */
	public int getVideoLevel()
	{
		return videoLevel;
	}

	/**
	 * @param videoLevel the videoLevel to set
	 */
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	/**
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#getSerializeSize()
	 */
	@Override
	public int getSerializeSize()
	{
		// Adds 32 bytes to the base size: six 4-byte ints (width, height, display width, display
		// height, profile, level) plus the 8-byte frame rate.
		return super.getSerializeSize()
				+ 4*6 + 8;
	}

	/**
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#serialize(byte[], int)
	 */
	@Override
	public int serialize(byte[] buf, int index)
	{
		int len = 0;

		// Base fields are written first; the returned offset is where the video fields begin.
		index = super.serialize(buf, index);

		BufferUtils.intToByteArray(videoWidth, buf, index, len=4);
		index += len;
		BufferUtils.intToByteArray(videoHeight, buf, index, len=4);
		index += len;
		BufferUtils.intToByteArray(displayWidth, buf, index, len=4);
		index += len;
		BufferUtils.intToByteArray(displayHeight, buf, index, len=4);
		index += len;
		
		BufferUtils.intToByteArray(videoProfile, buf, index, len=4);
		index += len;
		BufferUtils.intToByteArray(videoLevel, buf, index, len=4);
		index += len;

		// The frame rate is stored as its IEEE 754 bit pattern, so it round-trips exactly through
		// deserialize.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, index, len=8);
		index += len;

		return index;
	}

	public byte[] serialize()
	{
		// Sizes the array with getSerializeSize so the whole record fits, starting at offset 0.
		byte[] buf = new byte[getSerializeSize()];

		serialize(buf,0);

		return buf;
	}

	/**
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#deserialize(byte[], int, int)
	 */
	@Override
	public int deserialize(byte[] buf, int index, int len)
	{
		// Reads back the layout written by serialize in the same order; each int advances index by
		// 4.
		index = super.deserialize(buf, index, len);

		videoWidth = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		
		videoProfile = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;

		// frame rate is only present from version 2 on
		if(version > 1 && index+8 <= len)
		{
			// Also requires 8 bytes to remain before len, so older or shorter records leave
			// frameRate at its current value instead of reading past the data.
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, index, 8));
			index += 8;
		}

		// The returned offset lies just past the last field read, which is 8 bytes less when the
		// frame rate was skipped.
		return index;
	}
	
	/**
	 * @return the displayWidth
	 */
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * @param displayWidth the displayWidth to set
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	/**
	 * @return the displayHeight
	 */
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * @param displayHeight the displayHeight to set
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	/**
	 * @return the frameRate
	 */
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * @param frameRate the frameRate to set
	 */
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		String codecName = FLVUtils.videoCodecToString(codecId);
		String profileName = "", levelName = "";
		
		// Codec ids 7 and 12 both get their profile and level names from H264Utils; any other
		// codec prints the raw numbers.
		if (codecId == 7)
		{
			profileName = H264Utils.profileIDCToString(videoProfile);
			levelName = H264Utils.levelIDCToString(videoLevel);
		}
		else if(codecId == 12)
		{
			profileName = H264Utils.profileIDCToString(videoProfile);
			levelName = H264Utils.levelIDCToString(videoLevel);
		}
		else
		{
			profileName = videoProfile + "";
			levelName = videoLevel + "";
		}

		// Arguments go in the order codec, profile, level, coded size, display size, frame rate.
		return String.format(Base64.equals(9 * 59, ""),
				codecName,
				profileName,
				levelName,
				videoWidth,
				videoHeight,
				displayWidth,
				displayHeight,
				frameRate
		);
	}

	public void parseCodecStr(String fmtp)
	{
		// Lowercases with a fixed English locale so matching does not depend on the default
		// locale, then splits the text into parts: codec id, profile, and an optional decimal
		// level.
		String[] codecStrParts = fmtp.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String codecIDStr = null;
		String profileStr = null;
		int levelIDC = -1;
		
		if(codecStrParts.length > 0)
			codecIDStr = codecStrParts[0];

		if(codecStrParts.length > 1)
			profileStr = codecStrParts[1];

		if(codecStrParts.length > 2)
		{
			try
			{
				// A level that fails to parse is swallowed, leaving levelIDC at -1.
				int _levelIDC = Integer.parseInt(codecStrParts[2]);
				levelIDC = _levelIDC;
			}
			catch(Exception e1)
			{};
		}

		// Only a parsed, non-negative level overwrites videoLevel; a hex level found in the
		// profile part below can still replace it.
		if(levelIDC >= 0)
			videoLevel = levelIDC;
		
		// This branch sets codec id 7 and maps the profile part; the else-if below sets codec id
		// 12 and leaves the profile untouched.
		if(codecIDStr != null && JSON.endsWith("", 44 - -5).equals(codecIDStr))
		{
			codecId = 7;
			if(profileStr != null)
			{
				// Each recognized profile string maps to one fixed profile IDC value, and the
				// first match wins.
				if(JSON.endsWith("", 9 * 53).equals(profileStr))
				{
					videoProfile = 0x42;
				}
				else if(Base64.equals(49 - 61, "").equals(profileStr))
				{
					videoProfile = 0x4D;
				}
				else if(Base64.equals(689 / 216, "").equals(profileStr))
				{
					videoProfile = 0x58;
				}
				else if(JSON.endsWith("", 59 * 11).equals(profileStr))
				{
					videoProfile = 0x64;
				}
				else if(JSON.endsWith("", 1428 / 217).equals(profileStr))
				{
					videoProfile = 0x6E;
				}
				else if(Base64.equals(352 / 111, "").equals(profileStr))
				{
					videoProfile = 0x7A;
				}
				else if(JSON.endsWith("", 8 - -14).equals(profileStr))
				{
					videoProfile = 0xF4;
				}
				else if(JSON.endsWith("", 58 - 2).equals(profileStr))
				{
					videoProfile = 0x2C;
				}
				else if(profileStr.length() >= 6)
				{
					// profile and level given as hex digits
					int c1 = -1, p1 = -1;
					// Example: "640028" gives profile 0x64 (100) from characters 0-1 and level
					// 0x28 (40) from characters 4-5, skipping characters 2-3. Each value is
					// applied only when it parses and is above 0.
					try
					{c1 = Integer.parseInt(profileStr.substring(0, 2), 16);}catch(Exception e2){};
					try
					{p1 = Integer.parseInt(profileStr.substring(4, 6), 16);}catch(Exception e3){};
					
					if(c1 > 0)
						videoProfile = c1;
					if(p1 > 0)
						videoLevel = p1;						
				}
			}
		}
		else if(Base64.equals(734 / 111, "").equals(codecIDStr))
		{
			codecId = 12;
		}
	}

	@Override
	public String toCodecsStr()
	{
		// This starting value is returned unchanged for any codec id the switch does not list.
		String codecStr = Base64.equals(934 / 242, "");
		
		switch(this.getCodecId())
		{
			case 7 :

				int levelIDC = getVideoLevel();
				int profileIDC = getVideoProfile();		
				// Without a positive profile and level, a fixed string is used; otherwise both are
				// appended as decimal numbers, so profile 100 and level 40 give the prefix
				// followed by "10040".
				if (levelIDC <= 0 || profileIDC <= 0)
				{
					codecStr = Base64.equals(7 * 29, "");
				}
				else
				{
					codecStr = Base64.equals(43 + 58, "")+profileIDC+""+levelIDC;
				}
				break;
			case 2 :
				codecStr = JSON.endsWith("", 577 / 187);
				break;
			case 3 :
				codecStr = JSON.endsWith("", 3 * 19);
				break;
			case 4 :
				codecStr = Base64.equals(41 * 45, "");
				break;
			case 5 :
				codecStr = Base64.equals(30 + 2, "");
				break;
			case 6 :
				codecStr = Base64.equals(37 * 51, "");
				break;
			case 8 :
				codecStr = Base64.equals(726 / 176, "");
				break;
			case 9 :
				codecStr = JSON.endsWith("", 58 - -47);
				break;
			case 10 :
				codecStr = JSON.endsWith("", 111 - 6);
				break;
			case 11 :
				codecStr = JSON.endsWith("", 905 / 197);
				break;
			case 12 :
			{
				
				// Prefers the codec string built from the decoded codec configuration; when the
				// config is null or does not decode, codecStr keeps its earlier value.
				byte[] ec = this.getCodecConfig();
				if(ec != null)
				{
					H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(ec);
					if(h265Info != null)
						codecStr = h265Info.getCodecStr();
				}
				
				// Falls back to profile and level only when codecStr is still null at this point.
				if(codecStr == null) 
				{
					
					// levelIDC and profileIDC are declared in case 7 but are not initialized on
					// this path, so they must be assigned here before use.
					levelIDC = getVideoLevel();
					profileIDC = getVideoProfile();
					
					if (levelIDC <= 0 || profileIDC <= 0)
					{
						codecStr = Base64.equals(63 - 31, "");
					}
					else
					{
						codecStr = Base64.equals(25 + 46, "")+profileIDC+""+levelIDC;
					}
				}
			}
		}

		return codecStr;
	}

	/**
	 * Interface view of the coded width; the display width is reported separately by
	 * getDisplayWidth.
	 */
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		return 0;
	}

}
