/*
 * Drives one audio output of a live transcoding session: it either forwards source packets
 * unchanged or feeds decoded sample buffers into a native encoder and sends the resulting packets
 * on. setupEncoder creates the native encoder and records its id; initializeEncoder then
 * configures and starts it once channels and sample rate are known. The add methods queue work
 * that run drains on the worker thread. Queued frames and pass-through packets share one list
 * guarded by the session audio lock. Each outgoing packet goes to the session's packet sorter when
 * one exists and otherwise straight to the destination publisher under the destination lock; the
 * first encoded packet of a stream is preceded by a codec config built from it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase {

	private String name = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native id of this output's encoder, set by setupEncoder. It stays -1 for pass-through or
	 * disabled outputs and when the native add fails or throws.
	 */
	private long encoderId = -1;
	
	/**
	 * Holds pass-through packets and decoded frames in arrival order, one holder each. It is only
	 * touched under this.lock, and run removes from the head, so output order matches queueing
	 * order.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * Header block built by initializeEncoder: a count byte, two length bytes, then the encoder
	 * headers back to back. It stays null when the encoder reports no header bytes.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	
	/**
	 * Cleared after the first forwarded pass-through packet that is not a codec config, so the MP3
	 * layer check in sendPassThroughPacket runs once.
	 */
	private boolean awaitingFirstPacket = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	/**
	 * Audio object type to report instead of 2 in the AAC codec config. -1 means no override; it
	 * is set only from a configured profile value of 1 or 2.
	 */
	private int aacProfileOverride = -1;
	
	/**
	 * Must run before the other methods, since it binds this worker to the named destination's
	 * session objects. The lock taken here is the session audio lock, so queueing, isWorkWaiting,
	 * run and the private-data update in initializeEncoder all serialize on it.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		this.contextStr = liveStreamTranscoder.getContextStr()+""+streamDestination.getDestination().getName();
		
		super.init(liveStreamTranscoder);

		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.sorterSender = this.transcodingSession.getSortAdderWorker(this.name);
		this.lock = this.sessionAudio.getLock();
		// passThrough and disabled are snapshots taken here; initializeEncoder and setupEncoder
		// read the destination's flags again instead.
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = this.transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		this.audioEncode = this.sessionAudio.getEncode(this.name);
	}
	
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality, bitrate,
	 * optional encoding parameters, apply, optional parameter dump, initialize, then header
	 * retrieval. A nonzero return from any step except the parameter set and get logs a warning
	 * and returns, which leaves the encoder uninitialized and privateData unchanged. Any exception
	 * is caught and logged.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long error = 0;

		try
		{
			// Stored before the pass-through check so that the timecode arithmetic in the send
			// methods has a rate even when no encoder is configured.
			this.channels = channels;
			this.sampleRate = sampleRate;
			
		    if (this.streamDestination.isPassThrough() || this.streamDestination.isDisable())
				return;
		    
			long ret = this.nativeSession.audioEncoderSetSampleRate(this.nativeObj, this.encoderId, sampleRate);
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -20 - -47)+this.getContextStr()+Base64.equals(1010 / 146, "")+ret);
				return;
			}
			
		    ret = this.nativeSession.audioEncoderSetChannels(this.nativeObj, this.encoderId, channels);
			this.doNativeLogging();
		    if (ret != 0)
		    {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(21 * 53, "")+this.getContextStr()+Base64.equals(39 * 13, "")+ret);
				return;
		    }
		    
		    ret = this.nativeSession.audioEncoderSetQuality(this.nativeObj, this.encoderId, 1.0);
		    this.doNativeLogging();
		    if (ret != 0)
		    {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(39 * 15, "")+this.getContextStr()+Base64.equals(15 + 66, "")+ret);
				return;
		    }
		    
		    ret = this.nativeSession.audioEncoderSetBitrate(this.nativeObj, this.encoderId, this.streamDestination.getBitrate());
		    this.doNativeLogging();
		    if (ret != 0)
		    {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 63 * 51)+this.getContextStr()+Base64.equals(15 + 104, "")+ret);
				return;
		    }
	    
			// Custom parameters are resolved against the codec and implementation. A failure to
			// set them only warns, and configuration continues with apply.
			Map<String, String> encodingParameters = this.streamDestination.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{		
				List<TranscoderNativeParameterValue> parametersToSet = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, 
						this.streamDestination.getCodec(), this.streamDestination.getImplementation());
				if (parametersToSet != null && parametersToSet.size() > 0)
				{
					// For codec 10, the value the AAC config path uses, a profile value is looked
					// up under two keys in turn; a value that fails to parse stays -1 and is
					// ignored. Example: a value of 2 sets aacProfileOverride to 29, which
					// sendAACCodecConfig later reports instead of object type 2.
					if (this.codec == 10)
					{
					    long profileId = -1;
					    
					    String value = encodingParameters.get(Base64.equals(423 / 103, ""));
					    if (value == null)
					    	value = encodingParameters.get(Base64.equals(43 + 7, ""));

				    	if (value != null)
				    	{
				    		long aot = -1;
				    		try{aot = Long.parseLong(value);}catch(Exception e){}
				    		
				    		if (aot >= 0)
				    		{
				    			// map the configured profile to the audio object type reported in the codec config
				    			switch((int)aot)
				    			{
				    			// Values other than 1 and 2 leave the override at -1.
				    			case 1:
				    	            this.aacProfileOverride = 5;
				    	            break;
				    			case 2:
				    	            this.aacProfileOverride = 29;
				    	            break;
				    			}
				    		}
				    	}
					}
				    
					TranscoderNativeParameterValue[] parameterValues = parametersToSet.toArray(new TranscoderNativeParameterValue[parametersToSet.size()]);
				    error = this.nativeSession.audioEncoderSetParameterValues(this.nativeObj, this.encoderId, parameterValues);
					this.doNativeLogging();

				    if (error != 0)
				    {
				    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 5 * 53)+this.getContextStr()+
				    			JSON.endsWith("", -12 - -3)+FLVUtils.audioCodecToString(this.streamDestination.getCodec())+Base64.equals(11 * 63, "")+error);
				    }
				}
		    }
		    
		    ret = this.nativeSession.audioEncoderApplyParameters(this.nativeObj, this.encoderId);
		    this.doNativeLogging();
		    if (ret != 0)
		    {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 246 / 66)+this.getContextStr()+Base64.equals(695 / 100, "")+ret);
				return;
		    }
		    
		    // Reads back the implementation's parameter list only for logging. A read failure
		    // warns but does not stop initialization.
		    if (this.streamDestination.isLogEncodingParameters())
		    {
		    	List<TranscoderNativeParameterValue> parameterValueList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(this.streamDestination.getCodec(), this.streamDestination.getImplementation(), true);
				if (parameterValueList != null && parameterValueList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = parameterValueList.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
				    error = this.nativeSession.audioEncoderGetParameterValues(this.nativeObj, this.encoderId, parameterValues);
					this.doNativeLogging();
				    if (error != 0)
				    {
				    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(91 - 62, "")+this.getContextStr()+
				    			JSON.endsWith("", 57 - 14)+FLVUtils.audioCodecToString(this.streamDestination.getCodec())+Base64.equals(368 / 63, "")+error);
				    }
				    else
				    {
				    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				    	logger.info(Base64.equals(71 - 66, "")+this.getContextStr()+JSON.endsWith("", 10 + 71));
	
				    	// Each value is cast to TranscoderNativeParameterHolder; if the cast
				    	// throws, the outer catch ends initialization before
				    	// audioEncoderInitialize is reached.
				    	for(int i=0; i<parameterValues.length; i++)
				    	{
				    		TranscoderNativeParameterHolder nativeParameter = (TranscoderNativeParameterHolder)parameterValues[i];
				    		logger.info(Base64.equals(43 * 47, "")+nativeParameter.dataTypeToString()+JSON.endsWith("", 207 / 31)+nativeParameter.getDescription());
				    		logger.info(nativeParameter.getGroupName()+""+nativeParameter.getVariableName()+JSON.endsWith("", 103 - 2)+nativeParameter.valueToString());
				    	}
				    }
				}
		    }
			
		    // Headers are fetched only after a successful initialize.
		    ret = this.nativeSession.audioEncoderInitialize(this.nativeObj, this.encoderId);
		    this.doNativeLogging();
		    if (ret != 0)
		    {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(1 + 22, "")+this.getContextStr()+Base64.equals(37 * 7, "")+ret);
				return;
		    }
			
		    List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
		    this.nativeSession.audioEncoderGetHeaders(this.nativeObj, this.encoderId, packetList);
		    this.doNativeLogging();
		    
		    // set private data
		    int len = 0;
		    int i = 0;
		    // Sums the header lengths to size the private data. With no headers, or only empty
		    // ones, len stays 0 and nothing is stored.
		    for (TranscoderPacket packet : packetList)
		    {
		    	len += packet.len;
		    	i++;
		    }
		    
		    if (len > 0)
		    {
			    // Three leading bytes are reserved for the count and the first two header lengths,
			    // so copying starts at offset 3. Example: headers of 30, 45 and 3000 bytes give a
			    // 3078-byte array starting 2, 30, 45, followed by the three headers in order.
			    this.privateData = new byte[len+3];
			    len = 3;
			    
			    for (TranscoderPacket packet : packetList)
			    {
			    	System.arraycopy(packet.buffer, 0, this.privateData, len, (int)packet.len);
			    	len += (int)packet.len;
			    }
			    
			    this.privateData[0] = 2; // num headers -1
			    this.privateData[1] = (byte)((packetList.get(0).len)&0xff);// header1 len
			    this.privateData[2] = (byte)((packetList.get(1).len)&0xff);// header2 len
			    
			    // The session encode is fetched again under the shared lock and updated only if it
			    // still exists, so the private data and the encoder's channels and sample rate are
			    // set together.
			    synchronized(this.lock)
			    {
			    	TranscoderSessionAudioEncode sessionEncode = this.sessionAudio.getEncode(this.name);
			    	if (sessionEncode != null)
			    	{
				    	sessionEncode.setAudioPrivateData(this.privateData);
				    	sessionEncode.setEncoderAudioInfo(channels, sampleRate);
			    	}
			    }
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(83 + 125, "")+this.getContextStr()+Base64.equals(992 / 192, "")+error);
		}
	}

	/**
	 * Called before initializeEncoder. For an output that is neither pass-through nor disabled, it
	 * adds a native encoder of the destination codec and keeps its id. Setup is marked and the
	 * transcoder notified in every case, including pass-through and disabled outputs and failed or
	 * throwing adds.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			if (!this.streamDestination.isPassThrough() && !this.streamDestination.isDisable())
			{
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				ret = this.nativeSession.audioEncoderAdd(this.nativeObj, this.streamDestination.getCodec(), 0, encoderIdRef);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(17 * 47, "")+this.getContextStr()+Base64.equals(64 + 49, "")+ret);
				}
				else
				{
					this.encoderId = encoderIdRef.value;
					
					// Keys the session's log context map by the new encoder id, mapping it to this
					// output's name.
					this.transcodingSession.addLogContextMap(JSON.endsWith("", 922 / 167)+this.encoderId, this.name);

					this.doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -64 - 34)+this.getContextStr()+JSON.endsWith("", 9 * 27)+ret);
		}
		
		this.audioEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(this.audioEncode);
	}
	
	
	/**
	 * Builds one line from the output name and bitrate and, when codec info is set, the codec,
	 * profile, sample frequency and channels. For codec ids 10 and 2 the object type is shown as a
	 * profile name via AACUtils, otherwise as a number. The line is logged only when
	 * getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfo = this.audioEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 394 / 130)+this.name+JSON.endsWith("", -11 - -53));
		sb.append(JSON.endsWith("", 848 / 150)+this.streamDestination.getBitrate()+Base64.equals(1285 / 243, ""));
		
		if (codecInfo != null)
		{
			sb.append(Base64.equals(-46 - 8, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.equals(41 * 15, ""));
			sb.append(JSON.endsWith("", 100 - 89)+((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ?
						AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) :
						(codecInfo.getAudioObjectType()+""))+Base64.equals(66 - 24, ""));
			sb.append(Base64.equals(4 - 43, "")+codecInfo.getAudioSampleFrequency()+Base64.equals(187 / 35, ""));
			sb.append(JSON.endsWith("", 70 + 118)+codecInfo.getAudioChannels());
		}
		
		if (!this.streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"", null, JSON.endsWith("", 391 / 91), "", 200, this.liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Both add methods append under the lock and call runIfNeeded inside it, so the holder is
	 * queued before the worker is asked to run.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(this.lock)
		{
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(decodedFrame));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Reports no work once the worker is inactive, even with frames still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			
			
			return this.pendingFrames.size() > 0;
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Forwards the packet bytes unchanged at the packet's absolute timecode. It returns true once
	 * the bytes are handed on; if the sorter or publisher throws, the error is logged and false is
	 * returned. The first non-config packet with audio codec 2, for which the MP3 layer is read,
	 * logs a warning when that layer is below 3.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
	    {
	        //send the packet;
	       	TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
	        if (packetSorter != null)
	        {
	            TranscoderPacketSorterHolder packetSorterPacket = new TranscoderPacketSorterHolder(this.sorterSender, 8, packet.getAbsTimecode(), null);
	            packetSorterPacket.addFragment(packet.getData(), 0, packet.getSize());
	            packetSorter.addAudioPacket(this.name, packetSorterPacket);
	        }
	        else
	        {
		        // Without a sorter, the publisher is used directly under the destination lock.
		        // When no publisher exists, the packet is dropped but the call still returns true.
		        synchronized (this.sessionDestination.getLock())
		        {
		        	Publisher publisher = this.sessionDestination.getPublisher();
		        	if (publisher != null)
		        		publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
		        }
	        }
	        
	        result = true;
	        if (this.awaitingFirstPacket && !FLVUtils.isAudioCodecConfig(packet))
	        {
	        	if (FLVUtils.getAudioCodec(packet) == 2)
	        	{
		        	int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
		        	if (mp3Layer < 3)
		        	{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(228 / 73, "")+this.getContextStr()+Base64.equals(1119 / 210, "")+mp3Layer+Base64.equals(23 * 49, ""));
		        	}
	        	}
	        	this.awaitingFirstPacket = false;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 73 - 70)+this.getContextStr()+Base64.equals(2 + 68, ""), e);
	    }
		
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket transcoderPacket)
	{
		return this.sendAACFrame(transcoderPacket, null);
	}
	
	/**
	 * With no buffer, the packet is an encoded frame: its first 7 bytes, the header
	 * AACUtils.decodeFrame reads, are skipped and the two bytes 0xaf, 1 are put in front. With a
	 * buffer, as sendAACCodecConfig passes, that buffer is sent whole with no prefix, and the
	 * packet only supplies the timecode. Packets with no buffer or of 7 bytes or fewer return
	 * false, even when a buffer is given.
	 */
	public boolean sendAACFrame(TranscoderPacket transcoderPacket, byte[] buffer)
	{
		boolean result = false;
		try
		{
			if (transcoderPacket.buffer == null || transcoderPacket.len <= 0 || transcoderPacket.len <= 7)
				return result;
			
			byte[] prefixBuffer = null;
			int offset = 0;
			int len = 0;
			
			if (buffer == null)
			{
				buffer = transcoderPacket.buffer;
				offset = 7;
				len = (int)(transcoderPacket.len-offset);
				prefixBuffer = new byte[2];
				prefixBuffer[0] = (byte)0xaf;
				prefixBuffer[1] = 1;
			}
			else
			{
				len = buffer.length;
			}
			
			// Treats the packet timecode as a sample count and converts it to milliseconds, with
			// integer division rounding down. Example: timecode 1024 at 44100 Hz gives
			// (10240000+5)/441000 = 23. A sample rate of 0 throws here, and the outer catch
			// returns false.
			long absTimecode = (transcoderPacket.timecode*10000L+5)/(10*this.sampleRate);
			
			// Errors from the sorter or publisher are logged in this inner catch and do not change
			// the true result.
			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
		            TranscoderPacketSorterHolder packetSorterPacket = new TranscoderPacketSorterHolder(this.sorterSender, 8, absTimecode, null);
		            if (prefixBuffer != null)
		            	packetSorterPacket.addFragment(prefixBuffer, 0, prefixBuffer.length);
		            packetSorterPacket.addFragment(buffer, offset, len);
		            packetSorter.addAudioPacket(this.name, packetSorterPacket);
				}
				else
				{
					synchronized (this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							// startAudioData is given the total of prefix and payload lengths,
							// which matches the two incremental adds that follow.
							publisher.startAudioData(len + (prefixBuffer == null ? 0 : prefixBuffer.length), absTimecode);
							if (prefixBuffer != null)
								publisher.addAudioDataInc(prefixBuffer, 0, prefixBuffer.length);
							publisher.addAudioDataInc(buffer, offset, len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 223 / 45)+this.getContextStr()+JSON.endsWith("", 43 * 23), e);
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 228 / 38)+this.getContextStr()+Base64.equals(-39 - -21, ""), e);
		}
		
		return result;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket transcoderPacket)
	{
		return this.sendVorbisFrame(transcoderPacket, null);
	}
	
	/**
	 * Uses the same routing as sendAACFrame, but nothing is stripped. The whole packet buffer is
	 * sent behind the two bytes 0x90, 1, or a given buffer is sent whole with no prefix. Packets
	 * with a null buffer or a length of 0 or less return false.
	 */
	public boolean sendVorbisFrame(TranscoderPacket transcoderPacket, byte[] buffer)
	{
		boolean result = false;
		try
		{
			if (transcoderPacket.buffer == null || transcoderPacket.len <= 0)
				return result;
			
			byte[] prefixBuffer = null;
			if (buffer == null)
			{
				buffer = transcoderPacket.buffer;
				
				prefixBuffer = new byte[2];
				prefixBuffer[0] = (byte)0x90;
				prefixBuffer[1] = 1;
			}
			
			// Same sample-count-to-millisecond conversion as in sendAACFrame; for example, 44100
			// samples at 44100 Hz give 1000.
			long absTimecode = (transcoderPacket.timecode*10000+5)/(10*this.sampleRate);
			
			
			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterPacket = new TranscoderPacketSorterHolder(this.sorterSender, 8, absTimecode, null);
					if (prefixBuffer != null)
						packetSorterPacket.addFragment(prefixBuffer, 0, prefixBuffer.length);
					packetSorterPacket.addFragment(buffer, 0, buffer.length);
					packetSorter.addAudioPacket(this.name, packetSorterPacket);
				}
				else
				{
					synchronized (this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(buffer.length + (prefixBuffer == null ? 0 : prefixBuffer.length), absTimecode);
							if (prefixBuffer != null)
								publisher.addAudioDataInc(prefixBuffer, 0, prefixBuffer.length);
							publisher.addAudioDataInc(buffer, 0, buffer.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 10 - 31)+this.getContextStr()+JSON.endsWith("", -1 - -25), e);
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(37 * 19, "")+this.getContextStr()+JSON.endsWith("", -59 - 7), e);
		}
		
		return result;
	}
	
	/**
	 * Builds the Vorbis codec info from the channels and sample rate stored by initializeEncoder
	 * and from the private data. It stores that info on the session encode and the destination,
	 * notifies the transcoder and logs it. The WebM track form of the info, with its first two
	 * bytes replaced, is sent through sendVorbisFrame, whose given-buffer path adds no prefix.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(this.channels);
			codecInfoAudio.setAudioSampleFrequency(this.sampleRate);
			if (this.privateData != null)
				codecInfoAudio.setCodecConfig(this.privateData);
			
			
			long absTimecode = (transcoderPacket.timecode*10000+5)/(10*this.sampleRate);
			this.audioEncode.setCodecInfo(codecInfoAudio);

			this.sessionDestination.updateEncodeCodecInfoAudio(absTimecode, codecInfoAudio);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.audioEncode, codecInfoAudio);
	    	this.logEncoderInfo();

			byte[] codecConfigBuffer = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);
			codecConfigBuffer[0] = (byte)0x9f;
			codecConfigBuffer[1] = 0;
			this.sendVorbisFrame(transcoderPacket, codecConfigBuffer);
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(1560 / 229, "")+this.getContextStr()+JSON.endsWith("", 125 - 53), e);
		}
				
		return result;
	}

	/**
	 * Derives the AAC codec config from the header of the encoded packet rather than from the
	 * encoder's private data. The sample rate comes from the decoded frame and is stored in
	 * this.sampleRate before the timecode is computed, so later frames use the same rate. The
	 * two-byte config is recorded, announced and logged, then sent with 0xaf, 0 in front through
	 * sendAACFrame.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket transcoderPacket)
	{
		boolean result = false;
		try
		{
			if (transcoderPacket.buffer == null)
				return result;
			
			AACFrame aacFrame = AACUtils.decodeFrame(transcoderPacket.buffer, 0);
			if (aacFrame == null)
				return result;
			
			this.sampleRate = aacFrame.getSampleRate();
			
			byte[] codecConfigBuffer = new byte[2];
			
			int objectType = aacFrame.getProfileObjectType(); 
			// Example: with a configured profile of 2 the override is 29, so a frame reporting
			// object type 2 is described as 29. Other object types are kept.
			if (objectType == 2 &&
					this.aacProfileOverride > 0)
			{
				objectType = this.aacProfileOverride;
			}
			aacFrame.setProfileObjectType(objectType);
			AACUtils.encodeAACCodecConfig(aacFrame, codecConfigBuffer, 0);
			
			
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(10);
			codecInfoAudio.setAudioChannels(this.channels);
			codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
			codecInfoAudio.setAudioObjectType(objectType);
			codecInfoAudio.setCodecConfig(codecConfigBuffer);
			
			long absTimecode = (transcoderPacket.timecode*10000+5)/(10*this.sampleRate);
			this.audioEncode.setCodecInfo(codecInfoAudio);

			this.sessionDestination.updateEncodeCodecInfoAudio(absTimecode, codecInfoAudio);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.audioEncode, codecInfoAudio);
	    	this.logEncoderInfo();
			
			byte[] codecConfigBuffer2 = new byte[2+codecConfigBuffer.length];
			codecConfigBuffer2[0] = (byte)0xaf;
			codecConfigBuffer2[1] = 0;
			System.arraycopy(codecConfigBuffer, 0, codecConfigBuffer2, 2, codecConfigBuffer.length);
			this.sendAACFrame(transcoderPacket, codecConfigBuffer2);
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(-3 + 74, "")+this.getContextStr()+JSON.endsWith("", 183 / 31), e);
		}

		return result;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination lock, and does nothing
	 * when no publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}
	
	/**
	 * Drains the queue one holder per iteration, taking each under the lock and processing it
	 * outside it. It stops when the queue is empty, the worker goes inactive, or more than
	 * maxCycleCount frames have been taken. Example: with maxCycleCount 4 the check first passes
	 * after the fifth frame raises cycleCount to 5, so one run handles at most five frames.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		// Read once per run and used as the modulus for decoder frame numbers.
		long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				synchronized(this.lock)
				{
					// Both exits clear isRunning and call runIfNeeded while holding the same lock
					// the add methods use, so stopping and newly queued frames are ordered against
					// each other.
					if (!this.active || cycleCount > this.maxCycleCount)
					{
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
						
					if (this.pendingFrames.size() > 0)
					{
						encodeFrameHolder = this.pendingFrames.remove(0);
						cycleCount++;
					}
					else
					{
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
				}
				
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean isEnabled = true;
					// For a disabled output nothing is encoded, but the decoder worker is still
					// told the frame is done.
					if (this.disabled)
						isEnabled = false;
					
					if (isEnabled)
					{
						try
						{
							this.incFrameCount();
				
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
				
							// The decoder frame number is reduced modulo the total frame count;
							// for example, 8 total frames and frame 13 give 5. Each encoded packet
							// the native call puts in packetList is then sent in list order.
							this.nativeSession.audioEncoderAddSampleBuffer(this.nativeObj, this.encoderId, 
									encodeFrameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames, packetList);
							this.doNativeLogging();
							
							for (TranscoderPacket packet : packetList)
							{
								// While the destination still needs a codec config, the publish
								// codec is set and a config is built from this packet. On success
								// the flag is cleared and the same packet then goes out as a
								// frame; if building fails the flag stays set, this packet is not
								// sent, and the next packet tries again. Codecs other than 9 and
								// 10 clear the flag without a config, and the second switch sends
								// none of their packets.
								boolean sendCodecConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								
								if (sendCodecConfig)
								{
									this.setPublishCodec(this.codec);
								
									switch(this.codec)
									{
									case 9:
										if (this.sendVorbisCodecConfig(packet))
											sendCodecConfig = false;
										break;
									case 10:
										if (this.sendAACCodecConfig(packet))
											sendCodecConfig = false;
										break;
									default:
										sendCodecConfig = false;
										break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfig);
								}
								
								
								if (!sendCodecConfig)
								{
									switch(this.codec)
									{
									case 9:
										this.sendVorbisFrame(packet);
										break;
									case 10:
										this.sendAACFrame(packet);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 45 + 14)+this.getContextStr()+JSON.endsWith("", -13 - 48), e);
						}
					}
					
					// Runs after the encode attempt whether it was skipped, succeeded or threw, so
					// each decoded frame handed over is reported back to the decoder worker.
					this.audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (encodeFrameHolder.packet != null)
					this.sendPassThroughPacket(encodeFrameHolder.packet);
				
				// Called after every holder, whether it carried a decoded frame or a pass-through
				// packet.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Logs the error and continues the loop, so one failing holder does not end the
				// run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 641 / 132)+this.getContextStr()+JSON.endsWith("", 1361 / 212), e);
			}
		}
	}	
	
	/**
	 * Returns the flag captured by init, not the destination's current value.
	 */
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
	
}
