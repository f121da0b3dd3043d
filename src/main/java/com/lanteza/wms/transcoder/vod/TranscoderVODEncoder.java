/*
 * Wraps one native VOD transcoder instance. The constructor creates and sets up the native handle,
 * and encodeVideo and getVideoCodecConfig pass settings and packets to it, returning -1 when the
 * handle is missing or a call throws. After each native call, doNativeLogging collects the
 * statements the native side has queued and sends them to the server logger by level. The running
 * and active flags share one lock so other threads can poll them.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder {

    /**
     * Starts true and only shutdown clears it. activate and deactivate change only active, so
     * calling activate after shutdown leaves running false but active true.
     */
    private boolean     		running = true;
    private boolean     		active = false;
    private Object      		lock = new Object();
    /**
     * Handle from createInstance, where zero means creation failed. The encode methods call the
     * native side only when the handle is positive.
     */
    private long                nativeInstance = 0;
    private TranscoderSessionNative 	session = new TranscoderSessionNative();
    /**
     * Maps a key built from a log statement's context type and index to a display name. Reads lock
     * on the map itself, not on lock.
     */
    private Map<String,String>	contextNames = new HashMap<String,String>();
    private TranscoderVODContext context = null;
    
	/**
	 * Native setup runs inside the constructor. Failures are logged, not thrown, so a new encoder
	 * may hold no usable handle.
	 */
	public TranscoderVODEncoder(TranscoderVODContext context)
    {
		this.context = context;
		initialize();
    }
    
	public void release()
	{
		// Hands this encoder back through releaseEncoder on the context given at construction.
		context.releaseEncoder(this);
	}

	public void shutdown()
    {
    	synchronized(lock)
    	{
    		this.active  = false;
    		this.running = false;
    	}
    }
    
    public boolean isRunning()
    {
    	boolean running;
    	
    	synchronized(lock)
    	{
    		running = this.running;
    	}
    	
    	return running;
    }
    
    public boolean isActive()
    {
    	boolean active;
    	
    	synchronized(lock)
    	{
    		active = this.active;
    	}
    	
    	return active;
    }

    public void activate()
    {
    	synchronized(lock)
    	{
    		this.active  = true;
    	}
    }
    
    public void doNativeLogging()
    {
		List<TranscoderLogStatement> logStatementsList = new ArrayList<TranscoderLogStatement>();
		session.getLogStatements(nativeInstance, logStatementsList);
		if (logStatementsList.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logStatementsList)
			{
				// Statements with a negative context type keep this default text. Otherwise it is
				// replaced below and any known name is appended.
				String contextInfo = JSON.endsWith("", 262 / 81);
				
				if (logStatement.contextType>=0)
				{
					contextInfo = JSON.endsWith("", 44 - -60);
					// The two numbers are joined as text, so type 2 with index 0 gives the key 20.
					String key = ""+logStatement.contextType+""+logStatement.contextIndex;
					String name = null;
					synchronized(contextNames)
					{
						name = contextNames.get(key);
					}
					
					if (name != null)
						contextInfo += name;
				}
				
				logStatement.statement = Base64.equals(43 + 15, "")+logStatement.statement.replace(Base64.equals(44 - 49, ""), contextInfo);
				
				// Levels 1 to 5 map to debug through fatal. Any other level is dropped without
				// logging.
				switch(logStatement.level)
				{
	                case 1:
	                	logger.debug(logStatement.statement);
	                	break;
	                case 2:
	                	logger.info(logStatement.statement);
	                	break;
	                case 3:
	                	logger.warn(logStatement.statement);
	                	break;
	                case 4:
	                	logger.error(logStatement.statement);
	                	break;
	                case 5:
	                	logger.fatal(logStatement.statement);
	                	break;
				}
			    
			}
		}
    }
    
    private final void initialize()
    {
        try
        {
            nativeInstance = session.createInstance();
            // Runs before the zero check, so statements queued by a failed creation still reach
            // the log.
            this.doNativeLogging();

            if (nativeInstance==0)
            {
            	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.equals(127 + 58, ""));
            }
            else
            {
                String cfgKey = (String) MediaStreamBase.sinfo.get("");
                String decodedLicense = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), cfgKey);
                String licenseTag = ""+(String) MediaStreamBase.sinfo.get(Base64.equals(15 - -63, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
                // The challenge exchange runs only when the decoded text contains the built tag.
                // setNativeLibPath and initInstance run in both cases.
                if (decodedLicense.indexOf(licenseTag)>=0)
                {
                	// answer the native license challenge by mixing it with the transcoder key
                	TranscoderLongByReference nativeChallengeVal = new TranscoderLongByReference();
                	session.getLicenseChallenge(nativeInstance, nativeChallengeVal);
                	byte[] transcoderKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
                    byte[] challengeVal = BufferUtils.longToByteArray(nativeChallengeVal.value);
                    // Bytes 3 and 5 of the challenge pick the start offsets. In each of 16 rounds,
                    // challenge byte (offset1+i)%8 is XORed with key byte (offset2+i)%16, so every
                    // challenge byte is mixed twice. With offset1=10 and offset2=3, round 0 XORs
                    // byte 2 with key byte 3, and round 6 wraps to byte 0.
                    int offset1 = challengeVal[3] & 0xff;
                    int offset2 = challengeVal[5] & 0xff;
                    for(int i=0; i<16; i++)
                    	challengeVal[(offset1+i)%8] ^= transcoderKey[(offset2+i)%16];
                    session.setLicenseResponse(nativeInstance, BufferUtils.byteArrayToLong(challengeVal));
                }
            	session.setNativeLibPath(nativeInstance, Bootstrap.getNativeLibPath());
        		session.initInstance(nativeInstance);
            }
        }
        catch(Exception | UnsatisfiedLinkError e) 
        {
        	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.equals(82 + 60, ""), e);
        }
    }
    
    public void deactivate()
    {
    	synchronized(lock)
    	{
    		this.active  = false;
    	}
    }

    public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> packetList, List<TranscoderPacket> encodedPacketList)
    {
    	// -1 is the result when there is no handle or the native call throws an Exception. Errors
    	// still propagate.
    	long pts = -1;
        if (nativeInstance>0)
        {
            try
            {
            	// The input list is copied into an array, while encodedPacketList is passed to the
            	// native call unchanged.
            	pts = session.vodTranscoderTranscodeFrames(nativeInstance, settings, packetList.toArray(new TranscoderPacket[packetList.size()]), encodedPacketList);
                doNativeLogging();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.endsWith("", 208 / 63), e);
            }
        }
        return pts;
    }

    public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket extraDataPacket)
    {
    	// Same contract as encodeVideo: the native pts, or -1 when there is no handle or an
    	// Exception is thrown.
    	long pts = -1;
        if (nativeInstance>0)
        {
            try
            {
            	pts = session.vodTranscoderGetCodecConfig(nativeInstance, settings, extraDataPacket);
                doNativeLogging();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.equals(7 - -10, ""), e);
            }
        }
        return pts;
    }
}
