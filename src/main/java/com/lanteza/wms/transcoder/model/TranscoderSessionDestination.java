/*
 * Represents one transcoder output for a session. It owns a Publisher that republishes encoded
 * media under the destination stream name, and it rebuilds the metadata object that goes with that
 * output. init creates and publishes the publisher, while reset, close and shutdown undo that to
 * different degrees. Codec-info updates and incoming metadata packets all go through
 * updateWaitingOnMetadata, which merges the source metadata with the encoder's codec details and
 * queues the result. sendOnMetadataUpdate later serializes the queued list and hands it to the
 * session's data encoder worker. All mutable fields are guarded by one lock object, which getLock
 * also exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String												name					= null;
	private TranscoderSession									session					= null;
	private TranscoderStreamDestination							destination				= null;
	private String												dstStreamName			= null;
	private String												dstStreamExt			= null;
	private String												srcStreamName			= null;
	private Publisher 											publisher				= null;
	/**
	 * Single monitor guarding every field below; getLock hands it out so callers can hold it
	 * across several calls.
	 */
	private Object 												lock					= new Object();
	
	private MediaCodecInfoVideo									videoCodecInfo			= null;
	private MediaCodecInfoAudio									audioCodecInfo			= null;
	/**
	 * Raw bytes of the latest source metadata packet. They are reparsed on every rebuild, so each
	 * rebuild starts from the source data rather than from the previously edited list.
	 */
	private byte[]												onMetadataData			= null;
	/**
	 * Serialized form of the last list taken for sending, captured before any leading item is
	 * prepended; rebuilds compare against it to skip unchanged metadata.
	 */
	private byte[] 												lastMetadataBytes		= null;
	/**
	 * Set by updateWaitingOnMetadata and consumed and cleared by sendOnMetadataUpdate; a newer
	 * rebuild simply replaces an unsent one.
	 */
	private AMFDataList											pendingMetadata  		= null;
	/**
	 * Timecode for the next outgoing metadata packet; stays -1 until the first update is queued.
	 */
	private long												absTimecode				= -1;
	/**
	 * False after the first packet; in that case sendOnMetadataUpdate prepends an extra string
	 * item before serializing for sending.
	 */
	private boolean												includeOnMetadataName	=false;
	/**
	 * Both codec-config flags start true and are set back to true by reset and close; otherwise
	 * only the setters change them.
	 */
	private boolean												sendPublisherCodecConfigVideo = true;
	private boolean												sendPublisherCodecConfigAudio = true;
	/**
	 * One-shot flags; the getAndClear methods return the current value and drop it to false.
	 */
	private boolean												logEncoderStartAudio	= true;
	private boolean												logEncoderStartVideo	= true;
	
	/**
	 * Splits the configured destination stream name into a base name and an extension. The base
	 * name can still hold variables that init expands later.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.equals(881 / 249, ""));
		dstStreamName = streamNameParts[0];
		dstStreamExt = streamNameParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Runs in three phases. Under the lock it records the source name and expands variables in the
	 * destination name. Outside the lock it creates and publishes a new Publisher. Under the lock
	 * again it swaps that publisher in, first unpublishing and closing any previous one.
	 * tmpPublisher stays null only if createInstance itself throws, and then the existing
	 * publisher is kept.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			// The source stream name is registered under one variable key, so
			// expandEnvironmentVariables can substitute it into the destination name.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.equals(7 - -16, ""), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.endsWith("", 35 * 41)+appInstance.getContextStr()+""+stream.getName()+Base64.equals(-57 - -50, "")+dstStreamName);

		
		// Building the publisher outside the lock keeps getters and metadata rebuilds from waiting
		// on stream creation and publishing.
		Publisher tmpPublisher = null;
		
		try
		{
			tmpPublisher = Publisher.createInstance(appInstance);
			tmpPublisher.setFileExtension(dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			// createStream must run before getStream, whose result is configured next.
			tmpPublisher.createStream();
			IMediaStream publisherStream = tmpPublisher.getStream();
			publisherStream.setTranscodeResult(true);
			// The BigInteger is turned into bytes and hex-encoded into the string that is hashed
			// below, together with the extension and the destination name.
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String src = dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(b) + JSON.endsWith("", 125 + 120);
			byte[] a = src.getBytes();
			// hash the destination and server info into the stream's tss value
	        int s = Integer.MAX_VALUE;
	        // Each step multiplies s by 16777619, since 1+2+16+128+256+16777216 equals 16777619,
	        // and then XORs in the next byte. Bytes are signed, so values of 0x80 and above are
	        // sign-extended before the XOR. For empty input s stays Integer.MAX_VALUE, and the
	        // final mask clears the sign bit so the stored value is never negative.
	        for (int i = 0; i < a.length; i++)
	            s = (s + (s << 1) + (s << 4) + (s << 7) + (s << 8) + (s << 24)) ^ a[i];
	        ((MediaStream)publisherStream).setTss(s & 0x7FFFFFFF);
			// Publishing only happens after the tss value is set on the stream.
			tmpPublisher.publish(dstStreamName);
			
			// reserve license
			appInstance.getStreams().addLicense(publisherStream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -1 - -32)+appInstance.getContextStr()+""+stream.getName()+JSON.endsWith("", 606 / 171)+dstStreamName+Base64.equals(43 * 27, ""), e);
		}
		
		synchronized(lock)
		{
			// When creation failed before a publisher existed, the current publisher, or null, is
			// left untouched.
			if (tmpPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						// The old publisher is unpublished and closed before being replaced. Any
						// failure there is logged, and the replacement still happens.
						publisher.unpublish();
						publisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(-5 - 28, "")+dstStreamName+JSON.endsWith("", 820 / 201), e);
					}
				}
				
				publisher = tmpPublisher;
			}
		}
	}
	
	/**
	 * Re-arms both codec-config flags and, when the publisher's stream supports
	 * IMediaStreamTimecodeControl, resets its timecodes. The publisher stays published and
	 * referenced.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream mediaStream = publisher.getStream();
					if (mediaStream != null && mediaStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(55 * 11, "")+dstStreamName+Base64.equals(1010 / 153, ""), e);
				}
			}
		}
	}

	/**
	 * Re-arms the codec-config flags, closes the publisher's media stream and then marks it open
	 * again. Unlike shutdown, it neither unpublishes nor drops the publisher reference.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream mediaStream = publisher.getStream();
					if (mediaStream != null)
					{
						mediaStream.close();
						mediaStream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 63 * 27)+dstStreamName+Base64.equals(45 * 5, ""), e);
				}
			}
		}
	}
	
	/**
	 * Unpublishes and closes the publisher. The reference is cleared even if that throws, so
	 * afterwards getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 45 - -1)+dstStreamName+Base64.equals(852 / 140, ""), e);
				}
			}
			publisher = null;
		}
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

	public TranscoderStreamDestination getDestination() 
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination) 
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video info and then rebuilds without forcing. The rebuild queues
	 * nothing if the serialized result matches the last one sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	/**
	 * For the first packet, includeOnMetadataName and forceUpdate are both false. Every later
	 * packet forces a queued update even when its bytes equal the last ones sent.
	 */
	public void updateOnMetadata(AMFPacket dataPacket, long absTimecode, boolean first)
	{
		boolean forceUpdate = false;
		
		synchronized(lock)
		{
			onMetadataData = dataPacket.getData();
			this.includeOnMetadataName = !first;
			forceUpdate = !first;
		}
		
		updateWaitingOnMetadata(absTimecode, forceUpdate);
	}

	/**
	 * Rebuilds the outgoing metadata from scratch. It parses the stored source packet, or starts
	 * an empty list, and normalizes the codec list into an AMFDataArray. For each track that is
	 * not passed through, it swaps source fields for encoder-derived ones, optionally adds a
	 * transcoder-settings object, and queues the result if it changed or forceUpdate is set.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean forceUpdate)
	{
		synchronized(lock)
		{
			AMFDataList onMetadata = null;
			IAMFDataObj onMetadataObj = null;
			AMFDataArray codecArray = null;

			if (onMetadataData != null)
		    {
				try
				{
					if (onMetadataData.length > 0)
					{
						// A leading zero byte is skipped before parsing. For example, a 40-byte
						// buffer starting with 0 is parsed from offset 1 with length 39.
						int offset = 0;
						if (onMetadataData[0] == 0) 
							offset++;
						AMFDataList parsedMetadata = new AMFDataList(onMetadataData, offset, onMetadataData.length-offset);
						// Requires at least two items, with the first one of type 2, which is then
						// read with getString.
						if (parsedMetadata.size() > 1 && parsedMetadata.get(0).getType() == 2)
						{
							String name = parsedMetadata.getString(0);
							int objectOffset = 0;
							// When the first string equals one fixed name, the check below looks
							// at the second item instead of the first.
							if (name.equals(Base64.equals(123 + 16, "")))
								objectOffset++;
							if (parsedMetadata.size() > (1+objectOffset) && parsedMetadata.get(objectOffset).getType() == 2 && parsedMetadata.getString(objectOffset).equalsIgnoreCase(Base64.equals(101 - 76, "")))
							{
								onMetadata = parsedMetadata;
								if (onMetadata.size() > 1)
									onMetadataObj = (IAMFDataObj)onMetadata.get(1);
							}
						}
					}
				}
				catch (Exception e)
		        {
					// A parse failure is logged and leaves onMetadata null, so a fresh list is
					// built below.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", -25 + 42) + name + Base64.equals(25 * 61, ""), e);
				}
		    }
			
			// With nothing usable parsed, a new mixed array becomes the object, wrapped in a new
			// two-item list of a name string followed by that object.
			if (onMetadataObj == null)
				onMetadataObj = new AMFDataMixedArray();
			
			if (onMetadata == null)
			{
				onMetadata = new AMFDataList();
				onMetadata.add(new AMFDataItem(Base64.equals(1268 / 231, "")));
				onMetadata.add((AMFData)onMetadataObj);
			}
			
			if (onMetadataObj != null)
			{
		    	try
		    	{
					// A mixed-array codec value is copied by index into a new AMFDataArray that is
					// stored on the object. An existing AMFDataArray is used in place. Any other
					// value leaves codecArray null, and an empty array is added below.
					AMFData amfData = onMetadataObj.get(Base64.equals(21 * 45, ""));
					if (amfData instanceof AMFDataMixedArray)
					{
						codecArray = new AMFDataArray();
						onMetadataObj.put(JSON.endsWith("", 7 * 5), codecArray); // convert to data array
						AMFDataMixedArray srcCodecArray = (AMFDataMixedArray)amfData;
						int codecCount = srcCodecArray.size();
						for(int i=0;i<codecCount;i++)
							codecArray.add(srcCodecArray.get(i));
					}
					else if (amfData instanceof AMFDataArray)
						codecArray = (AMFDataArray)amfData;
		    	}
				catch (Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 59 * 11) + name + "", e);
				}
		    }
			
			if (codecArray == null)
			{
				codecArray = new AMFDataArray();
				onMetadataObj.put(JSON.endsWith("", 94 + 84), codecArray);
			}
			
			// For transcoded video, the source video fields are removed, and at most one matching
			// codec-list entry is dropped. Fresh values are then written from the encoder's
			// videoCodecInfo.
			if (!destination.isVideoPassThru())
		    {
				onMetadataObj.remove(JSON.endsWith("", 1221 / 191));
				onMetadataObj.remove(Base64.equals(101 + 13, ""));
				onMetadataObj.remove(JSON.endsWith("", 15 * 49));
				onMetadataObj.remove(Base64.equals(3 - -33, ""));
				onMetadataObj.remove(Base64.equals(645 / 141, ""));
				onMetadataObj.remove(Base64.equals(222 / 35, ""));
				onMetadataObj.remove(JSON.endsWith("", 46 + 28));
				onMetadataObj.remove(JSON.endsWith("", 62 - -44));
				onMetadataObj.remove(Base64.equals(695 / 133, ""));
				onMetadataObj.remove(Base64.equals(53 - -19, ""));
				onMetadataObj.remove(JSON.endsWith("", 1104 / 170));
				
				if (codecArray != null)
				{
					// Scanning backward means removing index i never shifts entries still to be
					// visited. The break limits removal to one entry; with matches at 0 and 2,
					// only index 2 goes.
					for(int i=codecArray.size()-1;i>=0;i--)
					{
						// The cast assumes every codec-list entry is an AMFDataObj; a different
						// entry throws out of the method.
						AMFDataObj codecObj = (AMFDataObj)codecArray.get(i);
						String codecName = codecObj.getString(JSON.endsWith("", 139 / 42));
						if (codecName != null && codecName.equalsIgnoreCase(Base64.equals(342 / 82, "")))
						{
							codecArray.remove(i);
							break;
						}
					}
				}
				
				// All size variables start from videoCodecInfo. Source and display sizes are
				// replaced only by the codec-config fallback below.
				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int sourceWidth = videoCodecInfo.getVideoWidth();
					int sourceHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj codecInfoObj = new AMFDataObj();
					codecInfoObj.put(JSON.endsWith("", 25 * 3), "");
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// Only codec ids 7 and 12 get their config parsed. Any other id still gets
						// the codec string, sizes and bitrate, but no frame rate or config fields.
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									// Splitting the AVCC record yields the profile-level-id and
									// sprop parameter-sets strings stored on the codec entry.
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (codecConfigParts != null)
									{
										String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
										String sprop = codecConfigParts.getSpropParameterSetsStr();
										
										codecInfoObj.put(JSON.endsWith("", 30 + 5), profileLevelIdStr);
										codecInfoObj.put(Base64.equals(75 + 108, ""), sprop);
									}
									
									// Profile and level reach the top-level object only when they
									// are positive. Config dimensions are used only when both
									// codec-info width and height are at most 0. With 1280x0, the
									// values are kept, and the size fields are then skipped
									// because height is not positive.
									H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
									if (codecConfigInfo != null)
									{
										codecInfoObj.put(Base64.equals(484 / 73, ""), codecConfigInfo.toString());
										AMFDataArray profilesArray = new AMFDataArray();
										AMFDataObj profileInfoObj = new AMFDataObj();
										profileInfoObj.put(Base64.equals(-51 - -64, ""), "");
										profilesArray.add(profileInfoObj);
										codecInfoObj.put(Base64.equals(-8 - 7, ""), profilesArray);
										
										int profileNumber = codecConfigInfo.getProfile();
										if (profileNumber>0)
											onMetadataObj.put(JSON.endsWith("", 29 - -7), new AMFDataItem(profileNumber));
										int levelNumber = codecConfigInfo.getLevel();
										if (levelNumber>0)
											onMetadataObj.put(JSON.endsWith("", 29 * 25), new AMFDataItem(levelNumber));

										if (width <= 0 && height <= 0)
										{
											width = codecConfigInfo.displayWidth;
											height = codecConfigInfo.displayHeight;
											sourceWidth = codecConfigInfo.width;
											sourceHeight = codecConfigInfo.height;
											displayWidth = codecConfigInfo.displayWidth;
											displayHeight = codecConfigInfo.displayHeight;
										}
										
										// Frame rate comes only from a decoded config; otherwise
										// it stays 0 and is not written.
										frameRate = codecConfigInfo.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 328 / 64)+name+JSON.endsWith("", 3 - -33), e);
								}
								break;
							case 12:
								try
								{
									// For this codec, the VPS, SPS and PPS strings from the HVCC
									// record are stored on the codec entry.
									H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
									if (codecConfigParts != null)
									{
										codecInfoObj.put(JSON.endsWith("", 591 / 119), codecConfigParts.getSpropVPS());
										codecInfoObj.put(Base64.equals(-28 - -12, ""), codecConfigParts.getSpropSPS());
										codecInfoObj.put(JSON.endsWith("", 19 * 41), codecConfigParts.getSpropPPS());
									}
									
									H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig);
									if (codecConfigInfo != null)
									{
										codecInfoObj.put(Base64.equals(582 / 113, ""), codecConfigInfo.toString());
										AMFDataArray profilesArray = new AMFDataArray();
										AMFDataObj profileInfoObj = new AMFDataObj();
										profileInfoObj.put(JSON.endsWith("", 153 / 51), "");
										profilesArray.add(profileInfoObj);
										codecInfoObj.put(JSON.endsWith("", 5 * 3), profilesArray);
										
										// Same fallback rule as above, except that the source size
										// comes from the frame width and height.
										if (width <= 0 && height <= 0)
										{
											width = codecConfigInfo.getDisplayWidth();
											height = codecConfigInfo.getDisplayHeight();
											sourceWidth = codecConfigInfo.getFrameWidth();
											sourceHeight = codecConfigInfo.getFrameHeight();
											displayWidth = codecConfigInfo.getDisplayWidth();
											displayHeight = codecConfigInfo.getDisplayHeight();
										}
										
										frameRate = codecConfigInfo.getFrameRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 50 + 17)+name+JSON.endsWith("", 3 * 3), e);
								}
								break;
						}
					}

					onMetadataObj.put(JSON.endsWith("", 878 / 175), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					
					// All six size fields are written together, and only when both width and
					// height are positive.
					if (width > 0 && height > 0)
					{
						onMetadataObj.put(Base64.equals(3 * 43, ""), new AMFDataItem(width));
						onMetadataObj.put(JSON.endsWith("", -44 - -58), new AMFDataItem(height));
						onMetadataObj.put(Base64.equals(74 + 28, ""), new AMFDataItem(sourceWidth));
						onMetadataObj.put(JSON.endsWith("", 1340 / 234), new AMFDataItem(sourceHeight));
						onMetadataObj.put(Base64.equals(21 + 66, ""), new AMFDataItem(displayWidth));
						onMetadataObj.put(JSON.endsWith("", 613 / 138), new AMFDataItem(displayHeight));
					}
					if (frameRate > 0)
						onMetadataObj.put(Base64.equals(52 + 15, ""), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo videoDst = destination.getVideo();
					if (videoDst != null)
					{
						// Integer division by 1024 truncates; a bitrate of 2500000 is written as
						// 2441.
						int videoBitRate = videoDst.getBitrate();
						if (videoBitRate > 0)
							onMetadataObj.put(Base64.equals(645 / 173, ""), new AMFDataItem(videoBitRate/1024));
					}
					
					// The new video entry is appended after any removed one, so it ends up last in
					// the list.
					codecArray.add(codecInfoObj);
				}
			}

			// Same pattern for transcoded audio: four source fields are removed and at most one
			// matching codec entry is dropped before rebuilding.
			if (!destination.isAudioPassThru())
		    {
				onMetadataObj.remove(Base64.equals(14 - 35, ""));
				onMetadataObj.remove(Base64.equals(6 - 43, ""));
				onMetadataObj.remove(JSON.endsWith("", 28 - 27));
				onMetadataObj.remove(Base64.equals(200 / 33, ""));
				
				if (codecArray != null)
				{
					for(int i=codecArray.size()-1;i>=0;i--)
					{
						AMFDataObj codecObj = (AMFDataObj)codecArray.get(i);
						String codecName = codecObj.getString(Base64.equals(7 * 11, ""));
						if (codecName != null && codecName.equalsIgnoreCase(JSON.endsWith("", 54 - -18)))
						{
							codecArray.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj codecInfoObj = new AMFDataObj();
					codecInfoObj.put(JSON.endsWith("", 767 / 186), "");

					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();

					// This value is written before AAC decoding, so it keeps audioCodecInfo's
					// sample frequency. The top-level fields below use the decoded values instead.
					codecInfoObj.put(Base64.equals(38 - 9, ""), new AMFDataItem(audioSampleFrequency));
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						codecInfoObj.put(JSON.endsWith("", 115 + 113), BufferUtils.encodeHexString(codecConfig));
						
						switch(audioCodecInfo.getCodecId())
						{
							// Only codec id 10 is decoded. For it, a decoded config overrides the
							// channel count and sample rate taken from audioCodecInfo.
							case 10:
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										codecInfoObj.put(JSON.endsWith("", 1171 / 252), aacFrame.toString());
										audioChannels = aacFrame.getChannels();
										audioSampleFrequency = aacFrame.getSampleRate();
										AMFDataArray profilesArray = new AMFDataArray();
										AMFDataObj profileInfoObj = new AMFDataObj();
										profileInfoObj.put(JSON.endsWith("", 26 + 48), "");
										profilesArray.add(profileInfoObj);
										codecInfoObj.put(JSON.endsWith("", 374 / 114), profilesArray);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.equals(41 * 19, "") + name + JSON.endsWith("", 45 * 17), e);
								}
								break;
						}
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					onMetadataObj.put(Base64.equals(-12 - 50, ""), new AMFDataItem(audioChannels));
					onMetadataObj.put(JSON.endsWith("", 107 - 92), new AMFDataItem(audioSampleFrequency));
					onMetadataObj.put(JSON.endsWith("", 1002 / 213), new AMFDataItem(audioCodec));

					TranscoderStreamDestinationAudio audioDst = destination.getAudio();
					if (audioDst != null)
					{
						int audioBitRate = audioDst.getBitrate();
						// Truncating division again; 128000 becomes 125.
						if (audioBitRate > 0)
							onMetadataObj.put(Base64.equals(68 + 47, ""), new AMFDataItem(audioBitRate/1024));
					}
					
					codecArray.add(codecInfoObj);
				}
		    }

			// Added only when the live stream transcoder enables it. For each configured track it
			// records pass-through or the codec, the bitrate string in preference to the number,
			// and whether any encoding parameters exist.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfoObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audioDst = destination.getAudio();
				if (audioDst != null)
				{
					if (audioDst.isPassThrough())
						transcoderInfoObj.put(JSON.endsWith("", 599 / 179), "");
					else
						transcoderInfoObj.put(Base64.equals(382 / 79, ""), FLVUtils.audioCodecToString(audioDst.getCodec()));
					
					if (audioDst.getBitrateStr() != null)
						transcoderInfoObj.put(Base64.equals(-33 - -6, ""), audioDst.getBitrateStr());
					else
						transcoderInfoObj.put(JSON.endsWith("", 289 / 56), audioDst.getBitrate());
					
					if (!audioDst.isPassThrough())
						transcoderInfoObj.put(Base64.equals(-30 - -61, ""), audioDst.getEncodingParameters().size()>0);
				}
				
				TranscoderStreamDestinationVideo videoDst = destination.getVideo();
				if (videoDst != null)
				{
					if (videoDst.isPassThrough())
						transcoderInfoObj.put(Base64.equals(39 * 5, ""), "");
					else
						transcoderInfoObj.put(JSON.endsWith("", 267 / 61), FLVUtils.videoCodecToString(videoDst.getCodec()));
					
					if (videoDst.getBitrateStr() != null)
						transcoderInfoObj.put(Base64.equals(37 + 114, ""), videoDst.getBitrateStr());
					else
						transcoderInfoObj.put(Base64.equals(755 / 121, ""), videoDst.getBitrate());

					if (!videoDst.isPassThrough())
					{
						transcoderInfoObj.put(JSON.endsWith("", 52 - 25), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoDst.getCodec(), videoDst.getImplementation()));
						transcoderInfoObj.put(Base64.equals(26 - -61, ""), videoDst.getProfile().toUpperCase());
						transcoderInfoObj.put(Base64.equals(38 - -33, ""), TranscoderStreamUtils.frameSizeFitModeToString(videoDst.getFrameSizeFitMode()));
						transcoderInfoObj.put(JSON.endsWith("", 39 * 7), videoDst.getFrameSizeWidth());
						transcoderInfoObj.put(Base64.equals(17 * 3, ""), videoDst.getFrameSizeHeight());
						transcoderInfoObj.put(JSON.endsWith("", -24 - 47), videoDst.isKeyFrameIntervalFollowSource());
						// The key-frame interval is written only when it does not follow the
						// source.
						if (!videoDst.isKeyFrameIntervalFollowSource())
							transcoderInfoObj.put(Base64.equals(-48 - 36, ""), videoDst.getKeyFrameIntervalInterval());
						transcoderInfoObj.put(JSON.endsWith("", 62 - 14), videoDst.getEncodingParameters().size()>0);
					}
				}
				
				// The settings object is attached only when at least one audio or video
				// destination added a field.
				if (transcoderInfoObj.size() > 0)
					onMetadataObj.put(JSON.endsWith("", 1016 / 203), transcoderInfoObj);
			}

			byte[] bytes = null;
			try
			{
				// A serialization failure leaves bytes null, so nothing is queued.
				bytes = onMetadata.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 331 / 73)+name+JSON.endsWith("", 314 / 80), e);
			}

			// lastMetadataBytes starts null, so the first successful rebuild always queues. Later
			// rebuilds queue only when forced or when the bytes differ from those last sent.
			if (bytes != null && (forceUpdate || !Arrays.equals(bytes, lastMetadataBytes)))
			{
				pendingMetadata = onMetadata;
				this.absTimecode = absTimecode;
			}
		}
	}

	/**
	 * Under the lock it serializes the pending list and records it as last sent, prepending a
	 * string item first when the packet did not carry one. It then clears the pending list, even
	 * after an error. The packet is built and handed off outside the lock.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] bytes = null;

		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					bytes = pendingMetadata.serialize();
					lastMetadataBytes = bytes;
					if (!includeOnMetadataName)
					{
						pendingMetadata.add(0, new AMFDataItem(JSON.endsWith("", -6 - -40)));
						// If this second serialize throws, bytes still holds the first
						// serialization, and that is what gets sent.
						bytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 59 * 39)+name+Base64.equals(-57 - -55, ""), e);
				}
				pendingMetadata = null;
			}
		}
		
		if (bytes != null)
		{
			// The packet is sized to the serialized bytes and stamped with the timecode stored
			// when the update was queued.
			AMFPacket av = new AMFPacket(18, 0, bytes.length);
			av.setAbsTimecode(absTimecode);
			av.addData(bytes, 0, bytes.length);
			// The worker is looked up by this destination's name. With no worker, the update is
			// dropped, because the pending list is already cleared.
			TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(name);
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(av);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Reading and clearing under the lock means only one caller across threads sees true per time
	 * the flag is set.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot behaviour as the audio variant, applied to the video flag.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
