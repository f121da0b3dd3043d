/*
 * Decodes one live stream's incoming audio packets into numbered frame slots and hands each
 * decoded frame to the session's audio encoder workers. Producers call handlePacket,
 * markEncoderFrameDone and incDecoderCurrentFrame, which change the shared TranscoderSessionAudio
 * under its lock and then call runIfNeeded. run pops queued packets under the lock and decodes
 * each one in processPacket outside it. processPacket first derives codec info from a config
 * packet or from the first frames, then performs setup in order: initDecoder, setupEncoder on
 * every encoder, a first-frame decode, initializeEncoder and allocateDecoderBuffers. Only after
 * that does it decode frames into slot decoderNextFrame modulo the decoder's total frames. init
 * must be called first, because sessionAudio and lock are null until it runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * decoderSetupPending is cleared after initDecoder has run, and encoderSetupPending after
	 * setupEncoder has been called on every encoder. decodingEnabled is set false only when an MP3
	 * layer-3 stream has an unsupported sample rate, and once false it blocks all later frame
	 * decoding.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	private boolean decodingEnabled = true;
	
	// MP3 layer of the source; used as the decoder implementation for MP3
	private int decoderImplementation = 3;
	/**
	 * Stays -1 until an MP3 header has been parsed, and only the MP3 branch of initDecoder reads
	 * it.
	 */
	private int sampleRate = -1;
	
	/**
	 * The lock taken here is the one owned by sessionAudio, so every synchronized block in this
	 * worker serialises with other users of that session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceAudio streamSource) {
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Runs two native steps, and the second runs only when the first returns 0. A nonzero return
	 * is logged and not thrown, so setup carries on with whatever buffers exist. The maximum frame
	 * size is 2048 for codecs 1, 2, 7, 8 and 11, and 1024 for codec 10 and any other id. It is
	 * called only after the first frame has been decoded, with the channels and rate the decoder
	 * reported.
	 */
	private final void allocateDecoderBuffers(int codecId,int channels,int sampleRate) {
		try {
			long ret;
			
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj,sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			
			if (ret != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -18 - 42)+getContextStr()+JSON.endsWith("", 843 / 173) + ret);
			}
			else
			{

				long maxFrameSize = 1024;
				switch(codecId)
				{
					case 1:
						maxFrameSize = 2048;
						break;
					case 2:
						maxFrameSize = 2048;
						break;
					case 7:
					case 8:
						maxFrameSize = 2048;
						break;
					case 10:
						maxFrameSize = 1024;
						break;
					case 11:
						maxFrameSize = 2048;
						break;
				}
				
				ret = nativeSession.audioDecoderBuffersAllocate(nativeObj,maxFrameSize,channels,sampleRate);
				doNativeLogging();
				
				if (ret != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(91 + 39, "")+getContextStr()+Base64.equals(17 * 21, "") + ret);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.equals(1178 / 202, "")+getContextStr()+Base64.equals(13 * 21, ""), e);					
		}
	}

	/**
	 * Only 32000, 44100 and 48000 return true. For example, 22050 returns false, and initDecoder
	 * then disables decoding of a layer-3 MP3 source.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		boolean ret = false;
		switch(sampleRate)
		{
			case 32000:
			case 44100:
			case 48000:
				ret = true;
				break;
		}
		
		return ret;
	}
	
	/**
	 * For MP3 the configured implementation is replaced by the parsed layer, so the layer and
	 * sampleRate from processPacket must be stored before this call. The native calls create,
	 * applyParameters and initialize are chained, and each runs only if the previous one returned
	 * 0. The caller still clears decoderSetupPending after any of them fails. On success it logs
	 * the source codec info and tells streamSource to stop its own logging.
	 */
	private final void initDecoder(int codecId) {
		try {
			long ret;
			
			int impl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			if (codecId == 2)	// MP3
			{
				impl = decoderImplementation;
				if (decoderImplementation == 3 && !isSupportedSampleRate(sampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 328 / 87)+getContextStr()+Base64.equals(-53 - -27, "") + sampleRate + Base64.equals(-52 - -61, ""));
					decodingEnabled = false;
					return;
					
				}	
			}

			ret = nativeSession.audioDecoderCreate(nativeObj,codecId,impl);
			doNativeLogging();
			
			if (ret != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -33 - -32)+getContextStr()+JSON.endsWith("", 24 + 30) + ret);
			}
			else
			{
				ret = nativeSession.audioDecoderApplyParameters(nativeObj);
				doNativeLogging();
				
				if (ret != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 213 / 32)+getContextStr()+Base64.equals(25 * 9, "") + ret);
				}
				else
				{
					ret = nativeSession.audioDecoderInitialize(nativeObj);
					doNativeLogging();
					
					if (ret != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(57 * 11, "")+getContextStr()+JSON.endsWith("", 17 * 61) + ret);
					}
					else
					{
						MediaCodecInfoAudio srcCodecInfo = sessionAudio.getCodecInfo();
						StringBuffer strBuff = new StringBuffer();

						if (srcCodecInfo != null)
						{
							strBuff.append(JSON.endsWith("", 608 / 103) + FLVUtils.audioCodecToString(srcCodecInfo.getCodecId()) + JSON.endsWith("", 1116 / 162));

							int objType = srcCodecInfo.getAudioObjectType();

							// Codecs 10 and 2 show the object type as an AAC profile string, and
							// every other codec shows the raw number.
							if (srcCodecInfo.getCodecId() == 10 || srcCodecInfo.getCodecId() == 2)
								strBuff.append(Base64.equals(-2 - -61, "") + AACUtils.profileObjectTypeToString(srcCodecInfo.getAudioObjectType()) + JSON.endsWith("", 53 * 17));
							else
								strBuff.append(Base64.equals(-2 - -61, "") + objType + JSON.endsWith("", 53 * 17));
							strBuff.append(JSON.endsWith("", 379 / 69) + srcCodecInfo.getAudioSampleFrequency() + Base64.equals(1112 / 249, ""));
							strBuff.append(Base64.equals(620 / 170, "") + srcCodecInfo.getAudioChannels());		
						}

						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(strBuff.toString(), null, JSON.endsWith("", 1446 / 253), "", 200, liveStreamTranscoder.getStreamName());
						streamSource.setLogStop(true);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", 43 + 96)+getContextStr()+JSON.endsWith("", 25 * 37), e);					
		}
	}

	/**
	 * Returns false as soon as the worker is inactive, whatever is still queued in the session.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
		}
		
		return false;
	}

	/**
	 * Queues the packet and asks the base class whether to schedule run, both under the session
	 * lock so that this cannot interleave with run's exit decision.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * An encoder reports a finished frame, and the worker is re-checked because a free decoder
	 * slot may now exist.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides what to do under the lock and then decodes outside it, so callers of
	 * handlePacket are not blocked during native decoding.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		long decoderNextFrame = -1L;
		
		while(true)
		{
			try
			{
				boolean exit = false;
				boolean processPacket = true;
				AMFPacket packet = null;
				
				synchronized(lock)
				{
					// The loop exits when the worker is inactive, when too many packets have been
					// processed, when there is no free frame slot (getDecoderNextFrame is
					// negative) or when the queue is empty. For example, with maxCycleCount 10 the
					// loop returns after 11 processed packets.
					if (!active || cycleCount > maxCycleCount)
						exit = true;
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0L)
							exit = true;
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								packet = packetHolder.packet;
								// When the decoder filter equals 255, only codec config packets
								// and null holders get through. Any other packet is popped and
								// dropped without counting toward cycleCount.
								if (packet == null || (FLVUtils.isAudioCodecConfig(packet) || sessionAudio.getDecoderFilter() != 255))
									processPacket = true;
								else
									processPacket = false;
								
								if (processPacket)
									cycleCount++;
							}
							else
								exit = true;
						}
					}
					// isRunning is cleared and runIfNeeded is called while still holding the lock,
					// so a packet queued after the last pop can start a new run.
					if (exit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (processPacket)
					processPacket(packet,decoderNextFrame);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", -29 - -19)+getContextStr()+JSON.endsWith("", 58 + 117), e);
			}			
		}
	}
	
	/**
	 * Only Speex (codec 11) is checked, and every other codec is accepted as it is.
	 */
	private final boolean isValidPacket(int codecId,byte[] data,int offset,int dataLength,long ts)
	{
		boolean ret = true;
		
		switch(codecId)
		{
			case 11:	// Speex
				ret = SpeexUtils.validatePacket(data,offset,dataLength);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Counts packets rejected by isValidPacket. A warning is logged when the count before
	 * increment is a multiple of 250, that is on the 1st, 251st, 501st rejected packet and so on.
	 */
	private long skippedFrames = 0L;
	
	private final void processPacket(AMFPacket packet,long decoderNextFrame)
	{
		try
		{
			long ret;
			
			// The decoded frames form a ring of decoderTotalFrames slots. For example, frame 1027
			// with 1024 slots is decoded into slot 3.
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> encoderStates = transcodingSession.getAudioEncoderWorkers();
			
			// false when every encoder is pass-through; the packet is then not decoded
			boolean validPacket = true;
			
			// Packets that are null or not of type 8 (audio) are skipped entirely.
			if (packet != null && packet.getType() == 8)
			{
				// Each audio packet is copied to the pass-through encoders before any decoding,
				// and cnt counts the encoders that need decoded frames. When cnt is 0 the frame is
				// counted as sent and completed at once, and validPacket stops decoding. The codec
				// info below is still parsed and published.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int cnt = 0;
					Iterator<TranscoderWorkerAudioEncoder> it = encoderStates.iterator();
					while(it.hasNext())
					{
						TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
						if (workerAudioEncoder.isPassThrough())
							workerAudioEncoder.addPassThroughPacket(packet);
						else
							cnt++;
					}
					
					if (cnt == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							validPacket = false;
						}
					}
				}
				
				boolean isConfig = FLVUtils.isAudioCodecConfig(packet);

				byte[] data = packet.getData();
				int dataLength = packet.getSize();

				// Packets of 2 bytes or fewer carry no payload and are ignored.
				if (dataLength > 2)
				{
					long timecode = packet.getAbsTimecode();
					// Byte 0 holds the audio tag header. AAC adds a packet-type byte, so its
					// payload starts at offset 2 and every other codec's payload starts at offset
					// 1.
					int codecId = FLVUtils.getAudioCodec(data[0]);

					int dataOffset = 1;
					if (codecId == 10)	// AAC
						dataOffset++;

					boolean doInit = false;

					// Every config packet requests setup, even when the AAC config cannot be
					// parsed or the codec is not AAC.
					if (isConfig)
					{
						if (codecId == 10)	// AAC
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(data, dataOffset);

							if (frame != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-dataOffset];
								System.arraycopy(data, dataOffset, codecConfig, 0, codecConfig.length);

								MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
								audioCodecInfo.setAudioChannels(frame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);
								sessionAudio.setCodecInfo(audioCodecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

							}
						}
						doInit = true;
					}
					else
					{
						// Non-config packets are inspected only until both setup flags are
						// cleared. Codec 10 has no branch here, so AAC setup waits for a config
						// packet.
						if (decoderSetupPending || encoderSetupPending)
						{
							switch (codecId)
							{
								case 1:	// AC3
								{
									// A packet shorter than 9 bytes is skipped without setup, and
									// the next packet tries again.
									if(packet.getSize() < 9)
										break;
									
									int offset = 1;
									
									AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), offset, packet.getSize()-offset);
									
									if (frame != null)
									{
										MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
										audioCodecInfo.setCodecId(1);
										audioCodecInfo.setAudioObjectType(0);
										audioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
										audioCodecInfo.setAudioChannels(frame.getChannels());
										audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());

										audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
										
										sessionAudio.setCodecInfo(audioCodecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
										doInit = true;
									}
								}
								break;

								case 2:	// MP3
								{
									// A failed MP3 header sync leaves doInit false, so setup is
									// retried on a later packet.
									if (packet.getSize() < (dataOffset+4))
										break;

									MP3HeaderData frameHeaderData = new MP3HeaderData();
									byte[] frameHeader = new byte[4];
									System.arraycopy(packet.getData(), dataOffset, frameHeader, 0, frameHeader.length);

									int frameHeaderInt = MP3BufferedDecoder.syncHeader((byte) 0x00, frameHeader, frameHeaderData);

									if(frameHeaderInt == 0)
										break;

									MP3BufferedDecoder.decodeHeader(frameHeaderInt, 0, frameHeaderData);

									// channel mode 3 is single channel
									int channels = 2;
									// Only mode 3 yields one channel, and modes 0 to 2 all yield
									// two.
									switch (frameHeaderData.h_mode) {
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}

									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(frameHeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameHeaderData));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameHeaderData));
									// The parsed layer and frequency are stored for initDecoder,
									// which is reached later in this same call.
									decoderImplementation = frameHeaderData.h_layer;
									sampleRate = MP3BufferedDecoder.frequency(frameHeaderData);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									doInit = true;
								}
								break;

								case 7:
								case 8:
								{
									// The rate is taken from the RTP audio track's timescale when
									// the stream, its RTP stream and its audio track all exist,
									// and otherwise it defaults to 8000 Hz. The stream is always
									// mono with 1024 samples per frame.
									long sr = 8000;
									int ch = 1;
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack rtpTrack = rtpStream.getAudioTrack();
												if (rtpTrack != null)
												{
													sr = rtpTrack.getTimescale();
												}
											}
										}
									}

									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(codecId);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(1024);
									audioCodecInfo.setAudioChannels(ch);
									audioCodecInfo.setAudioSampleFrequency((int) sr);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									doInit = true;
								}
								break;

								// Speex is not parsed, and fixed values are used: 16000 Hz, mono,
								// 320 samples per frame and object type 1.
								case 11:	// Speex
								{
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(11);
									audioCodecInfo.setAudioObjectType(1);
									audioCodecInfo.setAudioSamplesPerFrame(320);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									doInit = true;
								}
								break;
							}
						}
					}

					if (validPacket)
					{
						if (doInit)
						{
							ret = 0L;
							// The native decoder is created only if at least one encoder exists.
							// If feeding the codec config fails, the method returns with
							// decoderSetupPending still true, so the next setup packet retries.
							if (sessionAudio.getEncoderCount() > 0 && decoderSetupPending)
							{
								initDecoder(codecId);
								if (isConfig)
								{
									ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,data,dataOffset,dataLength-dataOffset);
									doNativeLogging();
									if (ret != 0L)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(23 * 37, "")+getContextStr()+Base64.equals(29 * 23, "") + ret);
										return;
									}
								}
								decoderSetupPending = false;

							}

							// Encoders are set up once, even when there are no encoders and the
							// decoder was not created.
							if (encoderSetupPending)
							{
								Iterator<TranscoderWorkerAudioEncoder> it = encoderStates.iterator();
								while(it.hasNext())
								{
									TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
									workerAudioEncoder.setupEncoder();
								}
								encoderSetupPending = false;
							}
						}

						// Config packets are never decoded as frames.
						if (!isConfig)
						{
							if (!decoderSetupPending && !encoderSetupPending)
							{
								if (decodingEnabled && sessionAudio.getEncoderCount() > 0)
								{
									// The native decoder must decode a first frame before its
									// output format is known. Until that happens, every packet
									// goes through this handshake.
									boolean init = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0L;
									doNativeLogging();

									// first packet
									if (!init)
									{
										if (codecId == 7 || codecId == 8)
										{
											// Codecs 7 and 8 get a built 9-byte buffer in place of
											// a real first frame: the byte 1, then the 4-byte
											// sample rate, then the 4-byte channel count. For
											// example, with timescale 8000 the buffer is 1 + 4 + 4
											// = 9 bytes holding 8000 and 1.
											byte[] firstFrame = new byte[9];

											{
												long sr = 8000;
												int ch = 1;
												int pos = 0;

												String streamName = liveStreamTranscoder.getStreamName();
												if (streamName != null)
												{
													IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
													if (stream != null)
													{
														RTPStream rtpStream = stream.getRTPStream();
														if (rtpStream != null)
														{
															RTPTrack rtpTrack = rtpStream.getAudioTrack();
															if (rtpTrack != null)
															{
																sr = rtpTrack.getTimescale();
															}
														}
													}
												}

												firstFrame[pos++] = 1;
												BufferUtils.intToByteArray((int) sr, firstFrame, pos, 4);
												pos += 4;
												BufferUtils.intToByteArray(ch, firstFrame, pos, 4);
											}

											ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrame, 0L, firstFrame.length);
										}
										else
											ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, dataOffset, dataLength-dataOffset);

										doNativeLogging();
										if (ret != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 70 + 101)+getContextStr()+JSON.endsWith("", 33 - -58) + ret);
											return;
										}

										// If the decoder still reports no first frame, this packet
										// produces no output and the next packet retries the
										// handshake.
										init = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0L;
										if (!init)
											return;

										// The rate and channels reported by the decoder, not the
										// parsed ones, are used to initialise every encoder.
										// Buffers are allocated after that, and the values are
										// then published to the session. The same packet is then
										// decoded below.
										TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
										doNativeLogging();
										int decodedSampleRate = (int) sampleRateRef.value;

										TranscoderLongByReference channelsRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
										doNativeLogging();
										int decodedChannels = (int) channelsRef.value;

										Iterator<TranscoderWorkerAudioEncoder> it = encoderStates.iterator();
										while(it.hasNext())
										{
											TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
											workerAudioEncoder.initializeEncoder(decodedChannels,decodedSampleRate);
										}

										allocateDecoderBuffers(codecId,decodedChannels,decodedSampleRate);

										sessionAudio.setDecoderAudioInfo(decodedChannels, decodedSampleRate);
									}

									if (init)
									{
										boolean processFrame = false;

										ret = 0L;
										// A rejected packet leaves ret at 0, so the code below
										// still treats it as a decoded frame.
										if (isValidPacket(codecId,data, dataOffset, dataLength-dataOffset,timecode))
											ret = nativeSession.audioDecoderDecodeFrame(nativeObj, data, dataOffset, dataLength-dataOffset, timecode, (decoderNextFrame % decoderTotalFrames));
										else
										{
											if ((skippedFrames % 250L) == 0L)
											{													
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 35 * 47) + getContextStr() + FLVUtils.audioCodecToString(codecId) + JSON.endsWith("", 45 * 5) +(skippedFrames + 1));
											}
											skippedFrames += 1;
										}
										
										doNativeLogging();
										if (ret != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-18 - -59, "")+getContextStr()+JSON.endsWith("", 548 / 83) + ret);
										}
										else
										{
											processFrame = true;
										}

										// Under the lock, the frame is counted as sent and one
										// TranscoderDecodedFrame carrying the frame number is
										// queued to each non-pass-through encoder. The session
										// then records how many encoders must handle that frame.
										// No counter is added when all encoders are pass-through.
										if (processFrame)
										{
											synchronized(lock)
											{
												sessionAudio.incDecoderSentFrames();
												int cnt = 0;
												Iterator<TranscoderWorkerAudioEncoder> it = encoderStates.iterator();
												while(it.hasNext())
												{
													TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
													if (workerAudioEncoder.isPassThrough())
														continue;
													cnt++;
													TranscoderDecodedFrame encodeFrame = new TranscoderDecodedFrame();
													encodeFrame.decoderNextFrame = decoderNextFrame;
													workerAudioEncoder.addEncoderFrame(encodeFrame);
												}
												if (cnt > 0)
												{
													sessionAudio.addEncoderFrameCounter(decoderNextFrame,cnt);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			
		}
		catch (Exception e) {
			// Any exception drops the current packet, and setup flags already cleared stay
			// cleared.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 832 / 243)+getContextStr()+Base64.equals(775 / 138, ""), e);					
		}	
	}
}
