/*
 * Works out the pixel size a transcoder video frame will actually have, starting from a configured
 * target size and the incoming source size. The constructor seeds the actual size and rounding
 * step from the configured frame size, and calculateActualSize then overwrites them. It takes the
 * source area after any crop or source rectangle, lets the fit mode derive one or both dimensions,
 * rounds each to a multiple of the step, and clamps the result to fixed minimum and maximum
 * bounds. Callers read the outcome through getActualWidth and getActualHeight; toString summarises
 * the same state for logs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	/**
	 * Upper and lower bounds applied last in calculateActualSize, after rounding; a clamped value
	 * is therefore not guaranteed to be a multiple of round (4 is not a multiple of 16, for
	 * example).
	 */
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;

	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;
	
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is only echoed in toString and the debug log.
	 */
	private long frameIndex = -1;
    private long actualWidth = -1;
    private long actualHeight = -1;
    /**
     * Step that both dimensions are rounded to; the constructor replaces this default with the
     * configured frame size's value.
     */
    private int round = 2;
    
	/**
	 * frameSize must not be null, since its fields are read here. Until calculateActualSize runs,
	 * the actual size is simply the configured size.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		super();
		this.frameSize = frameSize;
	    actualWidth = frameSize.width;
	    actualHeight = frameSize.height;
	    round = frameSize.round;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line description from the frame index, configured size, actual size, fit
		// mode name and fourcc.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 41 * 61));
		sb.append(JSON.endsWith("", -55 - -4) + frameIndex + Base64.equals(28 - -60, ""));
		sb.append(Base64.equals(9 * 43, "")
				+ (frameSize==null?JSON.endsWith("", 284 / 66):frameSize.width+""+frameSize.height) + JSON.endsWith("", 43 * 5));
		sb.append(JSON.endsWith("", 1224 / 196) + actualWidth + "" + actualHeight + JSON.endsWith("", 20 + 64));
		sb.append(Base64.equals(49 * 13, "") + (frameSize==null?JSON.endsWith("", -29 - 46)
				:TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode)) + Base64.equals(939 / 166, ""));
		sb.append(JSON.endsWith("", 125 + 100) + TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}
	
    /**
     * Crop takes precedence over a source rectangle; if neither is set, the full frame size is
     * used. Fit modes other than 2, 3 and 6 leave the actual size as it was before the call,
     * normally the configured size. Because the result is stored in fields, repeated calls start
     * from the previous result rather than from the configured size.
     */
    public void calculateActualSize(long frameWidth, long frameHeight)
    {
    	boolean widthFormatted = false;
    	boolean heightFormatted = false;
    	
    	long srcWidth = frameWidth;
    	long srcHeight = frameHeight;
    	
    	int crop[] = this.frameSize.getCrop();
		int srcRect[] = this.frameSize.getSrcRect();
		
		// Crop entries 0 and 1 are removed from the width and entries 2 and 3 from the height. Any
		// non-positive result becomes 1, so the divisions in the fit modes below never divide by
		// zero.
		if (crop!=null)
		{
			srcWidth = frameWidth - crop[0] - crop[1];
			srcHeight = frameHeight - crop[2] - crop[3];
			if (srcWidth<=0) srcWidth = 1;
			if (srcHeight<=0) srcHeight = 1;
		}
		else if (srcRect!=null)
		{
			// Only the size entries of the source rectangle (indexes 2 and 3) matter here; its
			// position is ignored.
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
			if (srcWidth<=0) srcWidth = 1;
			if (srcHeight<=0) srcHeight = 1;
		}    	
    	
		switch(this.frameSize.fitMode)
		{
		case 2: // fit to width
	        // Keeps the source aspect ratio, using integer division. Example: target width 640
	        // with a 1920x1080 source gives 640*1080/1920 = 360.
	        this.actualHeight = this.frameSize.width * srcHeight / srcWidth;
	        heightFormatted = true;
	        break;
		case 3: // fit to height
	        this.actualWidth = this.frameSize.height * srcWidth / srcHeight;
	        widthFormatted = true;
	        break;
		case 6: // use source size
	        this.actualWidth = srcWidth;
	        this.actualHeight = srcHeight;
			break;
		}

        // Values from before rounding, kept so the warning below can report what changed.
        long x1 = this.actualWidth;
        long y1 = this.actualHeight;
        // Rounds to the nearest multiple of round, with halves rounding up; round must be
        // non-zero. Example: round 2 turns 359 into 358 + 2 = 360; round 16 turns 360 into 352 +
        // 16 = 368.
        this.actualWidth =  this.actualWidth / this.round * this.round + (this.actualWidth % this.round >= (this.round/2) ? this.round : 0);
        this.actualHeight = this.actualHeight / this.round * this.round + (this.actualHeight % this.round >= (this.round/2) ? this.round : 0);
        
        // Warns only when the step is larger than 2 and rounding altered a dimension that the fit
        // mode did not compute, such as a configured or source-sized dimension.
        if (this.round>2 && ((!widthFormatted && x1 != this.actualWidth) || (!heightFormatted && y1 != this.actualHeight)))
        	WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.equals(73 - 34, "")+this.round+JSON.endsWith("", -41 - -52)+x1+""+y1+JSON.endsWith("", -46 - -15)+this.actualWidth+""+this.actualHeight);

        if (this.actualWidth > FRAMESIZE_MAX_WIDTH)
        {
        	WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 104 - 39)+this.actualWidth+JSON.endsWith("", 23 * 25)+FRAMESIZE_MAX_WIDTH);
        	this.actualWidth =  FRAMESIZE_MAX_WIDTH;
        }
        
        if (this.actualWidth < FRAMESIZE_MIN_WIDTH)
        {
        	WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 746 / 186)+this.actualWidth+JSON.endsWith("", 29 + 85)+FRAMESIZE_MIN_WIDTH);
        	this.actualWidth =  FRAMESIZE_MIN_WIDTH;
        }        

        if (this.actualHeight > FRAMESIZE_MAX_HEIGHT)
        {
        	WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 507 / 76)+this.actualHeight+Base64.equals(33 * 29, "")+FRAMESIZE_MAX_HEIGHT);
        	this.actualHeight =  FRAMESIZE_MAX_HEIGHT;
        }
        
        if (this.actualHeight < FRAMESIZE_MIN_HEIGHT)
        {
        	WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", -12 - -19)+this.actualHeight+Base64.equals(8 + 80, "")+FRAMESIZE_MIN_HEIGHT);
        	this.actualHeight =  FRAMESIZE_MIN_HEIGHT;
        }
        
    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
    		logger.debug(Base64.equals(946 / 199, "")+this.frameIndex+Base64.equals(82 - 19, "")+srcWidth+""+srcHeight+JSON.endsWith("", 988 / 156)+this.actualWidth+""+this.actualHeight);

    }
    
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
		

}
