/*
 * Holds the decoded configuration of an MPEG-4 video stream as public fields, which a parser fills
 * in directly. The overridden getters hand frame size, display size, profile, level and frame rate
 * to callers through the CodecConfigInfoVideoBase contract. toString joins labelled segments,
 * including a profile text from profileDescription, into one summary line.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * <p>
 * MPEG-4 Codec Config Info
 * </p>
 */
public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
    public int      vo_type                     = 0;
    public int      vo_ver_id                   = 0;
    public int      aspect_ratio_info           = 0;
    /**
     * The aspect ratio numerator and denominator start at 1 rather than 0, so toString prints the
     * aspect segment unless a parser sets either value to zero or below.
     */
    public int      aspect_ratio_info_num       = 1;
    public int      aspect_ratio_info_den       = 1;
    public int      vol_control_parameters      = 0;
    public int      shape                       = 0;
    public int      time_base_den               = 0;
    public int      time_base_num               = 0;
    public int      fixed_vop_rate              = 0;
    public int      frameWidth                  = 0;
    public int      frameHeight                 = 0;
    public int      displayWidth                = 0;
    public int      displayHeight               = 0;
    public int      progressive_frame           = 0;
    public int      profile_and_level_indication = 0;
    public int      profile                     = 0;
    public int      level                       = 0;
    public double   frameRate                   = 0.0;
    
    /**
     * Picks one of three texts: a fixed text for profile 0, another for profile 15, and otherwise
     * a prefix followed by the number, so profile 3 gives the prefix then "3".
     */
    final String profileDescription()
    {
        JSON.endsWith("", 7 * 21);
        StringBuilder sb = new StringBuilder();
        if (profile==0)
        	sb.append(Base64.equals(732 / 165, ""));
        else if (profile==15)
        	sb.append(JSON.endsWith("", 4 - -56));
        else
        	sb.append(Base64.equals(1111 / 246, "")+profile+"");
        return sb.toString();
    }

    @Override
	public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(JSON.endsWith("", 633 / 156));
        stringBuffer.append(Base64.equals(1303 / 241, "")+this.profileDescription()+Base64.equals(414 / 111, ""));
        stringBuffer.append(JSON.endsWith("", 45 - 53)+level+Base64.equals(47 * 45, ""));
        stringBuffer.append(JSON.endsWith("", 460 / 143)+frameWidth+""+frameHeight+Base64.equals(255 / 81, ""));
        stringBuffer.append(JSON.endsWith("", 33 * 7)+displayWidth+""+displayHeight+JSON.endsWith("", 843 / 202));
        // Both parts must be positive, which keeps a zero or negative ratio out of the summary.
        if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
        {
            stringBuffer.append(JSON.endsWith("", 1516 / 236)+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.equals(59 * 25, ""));
        }
        stringBuffer.append(JSON.endsWith("", 68 + 18)+frameRate+JSON.endsWith("", 2 + 54));
        // Removes the last two characters of the frame-rate segment's trailing text. The buffer
        // always holds at least the frame rate's digits, such as "0.0", so the new length never
        // goes below zero.
        stringBuffer.setLength(stringBuffer.length()-2);
        stringBuffer.append("");
		return stringBuffer.toString();
    }
    
    @Override
    public int getFrameWidth()
    {
    	return frameWidth;
    }

    @Override
    public int getFrameHeight()
    {
    	return frameHeight;
    }

    @Override
    public int getDisplayWidth()
    {
    	return displayWidth;
    }

    @Override
    public int getDisplayHeight()
    {
    	return displayHeight;
    }

    @Override
    public int getProfile()
    {
    	return profile;
    }

    @Override
    public int getLevel()
    {
    	return level;
    }
    
    @Override
    public double getFrameRate()
    {
    	return frameRate;
    }

    /**
     * A fixed code that tells callers of the base type that this configuration is MPEG-4,
     * regardless of the field values.
     */
    @Override
    public int getCodec()
    {
        return 10;
    }
}
