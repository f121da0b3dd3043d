/*
 * Checks that a packet of Speex audio is well formed by walking its frames bit by bit without
 * decoding any audio. validatePacket wraps the bytes in a bit reader and calls validateFrame
 * repeatedly on it, so each call continues where the last one stopped. validateFrame skips
 * wideband layers, reads a narrowband mode, handles the terminator and in-band codes, and skips
 * frame payloads whose sizes come from the skip tables.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * Utilities for Speex audio
 * </p>
 */
public class SpeexUtils
{
      
    public static final int SPEEX_MODES_NARROWBAND = 0;
    public static final int SPEEX_MODES_WIDEBAND = 1;
    public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
    
    public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
    public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
    public static final int SPEEX_CHANNELS_MONO = 1;
    
    public static final int NB_SUBMODES = 16;
    public static final int NB_SUBMODE_BITS = 4;
    public static final int SB_SUBMODES = 8;
    public static final int SB_SUBMODE_BITS = 3;
    
    /**
     * The number of bits to skip after an in-band code. Its 16 entries cover every value of the
     * 4-bit index.
     */
    public static final int INBAND_SKIP_TABLE[] = {1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64};
    /**
     * Total bits per wideband submode, counting the 1-bit flag and the 3-bit mode. -1 marks a
     * submode that is rejected. The first entry equals those 4 header bits, so submode 0 skips
     * nothing more.
     */
    public static final int WB_SKIP_TABLE[]     = {SB_SUBMODE_BITS + 1, 36, 112, 192, 352, -1, -1, -1};
    /**
     * Total narrowband frame bits per mode, counting a 1-bit flag and 4 mode bits. validateFrame
     * handles 13, 14 and 15 first and rejects other modes above 8, so it never reads the -1
     * entries.
     */
    public static final int NB_SKIP_TABLE[]     = {NB_SUBMODE_BITS + 1, 43, 119, 160, 220, 300, 364, 492, 79, -1, -1, -1, -1, -1, -1, -1};
    
    public static final int VALIDFRAMERESULT_ERROR = -1;
    public static final int VALIDFRAMERESULT_OK = 0;
    public static final int VALIDFRAMERESULT_GOODFRAME = 1;
    public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
    

    public static int validateFrame(IBitReader bitsReader)
    {
      if(bitsReader.remaining()<5)
        return VALIDFRAMERESULT_ERROR;

      int loopCount = 0;
      while (bitsReader.remaining() >= 5) 
      {
        int br1counter = 0;
        int br1modeID = 0, br1skip = 0, br1frameSize = 0;
        
        // The condition consumes one flag bit each time, and a 1 means a wideband layer follows.
        // The skip is the table size minus the 4 bits already read, so mode 1 skips 36-4=32 bits.
        while (bitsReader.remaining() >= 4 && (br1modeID = bitsReader.getInt(1)) != 0) 
        {
          br1modeID = bitsReader.getInt(3);
          br1skip = WB_SKIP_TABLE[br1modeID];
          if (br1skip < 0)
              return VALIDFRAMERESULT_ERROR;
          br1skip -= (SB_SUBMODE_BITS + 1);
          if (bitsReader.remaining()<(br1skip))
              return VALIDFRAMERESULT_ERROR;
          bitsReader.skip(br1skip);
          br1counter++;
          // A third wideband layer in a row makes the frame invalid.
          if(br1counter > 2)
          {
        	  return VALIDFRAMERESULT_ERROR;
          }
          if(bitsReader.remaining()<1 || bitsReader.peekInt(1)==0)
              break;
        }

        // A narrowband frame was already passed in this call, so after its trailing wideband
        // layers the call is complete.
        if(loopCount>0)
          return VALIDFRAMERESULT_GOODFRAME;
        
        if(bitsReader.remaining()<4)
            return VALIDFRAMERESULT_ERROR;
        
        int br1modeID10 = bitsReader.getInt(NB_SUBMODE_BITS);
        // Mode value 15 ends the stream.
        if (br1modeID10 == 15)
        {
          return VALIDFRAMERESULT_ENDSEQUENCE;
        }
        else if(br1modeID10 == 14)
        {
          if(bitsReader.remaining()<4)
              return VALIDFRAMERESULT_ERROR;
          int br1modeID11 = bitsReader.getInt(4);
          br1skip = INBAND_SKIP_TABLE[br1modeID11];
          if(bitsReader.remaining()<br1skip)
              return VALIDFRAMERESULT_ERROR;
          bitsReader.skip(br1skip);
        }
        else if(br1modeID10 == 13)
        {
          if(bitsReader.remaining()<5)
              return VALIDFRAMERESULT_ERROR;
          int br1modeID11 = bitsReader.getInt(5);
          // The 5-bit count is in bytes, so shifting by 3 gives bits. For example, a count of 3
          // skips 24 bits.
          br1skip = br1modeID11<<3;
          if(bitsReader.remaining()<br1skip)
              return VALIDFRAMERESULT_ERROR;
          bitsReader.skip(br1skip);
        } 
        else if (br1modeID10 > 8) 
        {
          return VALIDFRAMERESULT_ERROR;
        }
        else
        {
          int br1modeID20 = br1modeID10;
          br1frameSize = NB_SKIP_TABLE[br1modeID20];
          // Subtracts the 4 mode bits and the 1 flag bit that the table counts. For example, mode
          // 3 gives 160-5=155 bits to skip.
          br1frameSize = br1frameSize - NB_SUBMODE_BITS - 1;
          if(bitsReader.remaining()<br1frameSize)
              return VALIDFRAMERESULT_ERROR;
          bitsReader.skip(br1frameSize);
          loopCount++;
          if(bitsReader.remaining()<1)
        	  return VALIDFRAMERESULT_GOODFRAME;
          // Peeks without consuming. A 0 means no wideband layer follows, so the frame ends here.
          int skipSampleCheck = bitsReader.peekInt(1);
          if(skipSampleCheck==0)
        	  return VALIDFRAMERESULT_GOODFRAME;
        }
      }

      // Reached only after in-band skips leave fewer than 5 bits, which ends the packet without
      // error.
      return VALIDFRAMERESULT_OK;
    }
    
    
    public static boolean validatePacket(byte packetData[], int start, int len)
    {
    	boolean ret = true;
    	try
    	{
	        IBitReader bitsReader = new BitReaderFast(packetData, start, len);
	
	        int framesWithoutError = 0;
	        boolean bSpeexStopDetected = false;
	        
	        while(true)
	        {
	        	// 43 is the smallest narrowband frame size in NB_SKIP_TABLE. Up to 8 leftover bits
	        	// are accepted as padding, and more than 8 mark the packet invalid.
	        	if(bitsReader.remaining()<43)
				{
	        		if(bitsReader.remaining()>8)
						ret = false;
					break;
				}
	        	
	        	int frameValidateResult = validateFrame(bitsReader);
	        	
	        	// One bad frame rejects the whole packet.
	        	if(frameValidateResult==VALIDFRAMERESULT_ERROR)
	        	{
	        		return false;
	        	}
	        	
        		if(frameValidateResult==VALIDFRAMERESULT_ENDSEQUENCE)
        		{
        			bSpeexStopDetected = true;
        		}
        		else if(frameValidateResult==VALIDFRAMERESULT_GOODFRAME)
        		{
        			framesWithoutError++;
        		}
	        }
    	}
        catch (Exception e)
        {
        	// A reader exception is logged, and the method returns whatever `ret` held at that
        	// point.
        	WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.equals(-39 - 4, ""), e);
        }
        return ret;
    }



}
