/*
 * Pulls a live audio stream from an HTTP-style source URL and republishes it as a clientless
 * server stream. Network bytes arrive in onData, pass through a ShoutCastDecoder, and come back as
 * MP3 or AAC frames and metadata maps through the inner FrameReceiver, which turns frame sample
 * counts into millisecond timecodes and writes audio and data packets into the stream. Metadata
 * packets are also kept in memory so MetaDataProvider can hand the header packet and the most
 * recent in-band metadata to players that join later. Connects and reconnects run on the virtual
 * host's thread pool through Reconnector. A watchdog detects stalls from the sequence number of
 * the newest play packet and forces a reconnect. Two monitors guard the shared state: the
 * inherited lock for stream and connection state, and stateLock for the reconnect and watchdog
 * flags; stateLock is only ever taken innermost.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * init must run before any data flows, because it creates and publishes the stream that every
 * frame callback writes into. Callbacks that find getStream() null simply drop their input, so
 * once closeStream has cleared the stream, nothing more is published.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private final static Class LOG_CLASS = ShoutCastReceiver.class;
    
    public final static int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
    public final static int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
    
    public final static String DEFAULT_CHARACTERENCODING = "";
    public final static boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

    /**
     * Keeps the low 40 bits of the wall clock, roughly 34.8 years of milliseconds. This leaves
     * headroom for tc * frequency in the first-frame sample count: 1.1e12 * 48000 is about 5.3e16,
     * well inside a long.
     */
    public static final long SYSTEMCLOCK_TIMECODEMASK = 0xFFFFFFFFFFL;
    
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL sourceUrl = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Set only by resolveSource and cleared by closeStream; sessionClosed and resetConnection
	 * schedule a reconnect only while it is true.
	 */
	private boolean urlResolved = false;
	/**
	 * Guarded by stateLock. While true, scheduleReconnect queues nothing more and doWatchdog skips
	 * its check, so at most one Reconnector task is pending at a time.
	 */
	private boolean reconnectPending = false;
	/**
	 * Guarded by stateLock. doWatchdog sets it for the duration of a check so that a Reconnector
	 * wakes, sees it and sleeps again instead of connecting mid-check.
	 */
	private boolean watchdogSuspended = false;
	private Object stateLock = new Object();
	/**
	 * Read without taking lock in MetaDataProvider, which is why it is an AtomicReference rather
	 * than a plain field.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
    /**
     * AMF packets in ascending absolute timecode order, guarded by lock; MetaDataProvider relies
     * on that order when it scans from the front.
     */
    private LinkedList metaDataPackets = new LinkedList();
    private String characterEncoding = Base64.equals(996 / 210, "");
    /**
     * Values above 1 make onFrameMP3 merge that many MP3 frames into one audio packet through
     * PacketBuffer; 1 writes each frame on its own.
     */
    private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
    private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT; // Not used for AAC
    private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
    private boolean sendOnMetaDataEvents = true;
    private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
    private boolean icyMetaData = true;
    
    /**
     * Runs on the virtual host's thread pool and retries until a session opens or the source is no
     * longer usable. Every return clears reconnectPending so a later scheduleReconnect can queue a
     * fresh task.
     */
    class Reconnector implements Runnable {
        private ShoutCastReceiver receiver = null;
        public Reconnector(ShoutCastReceiver receiver) {
            this.receiver = receiver;
        }
        public void run() {
        	try
			{
	        	
				// Dropping the frame receiver here means the first frame after the reconnect takes
				// the firstFrame path and restarts timecodes. That matches the stream timecode
				// reset on the next line.
				resetStream();
				resetStreamTimecodes();
	        	
	        	synchronized(lock) {
		            setStreamRunning(false);
	        	}
	        	
		        while(true) {
		            long time = System.currentTimeMillis();
		            int reconnectDelay = getReconnectDelay(time);
		            // Never waits less than 100 ms between attempts, even when the configured
		            // delay is 0 or negative.
		            reconnectDelay = Math.max(reconnectDelay, 100);
		            WMSLoggerFactory.getLogger(null).debug(Base64.equals(101 + 88, "") + reconnectDelay);
		            if (reconnectDelay > 0){
		                Thread.sleep(reconnectDelay);
		            }
		            
		            synchronized(stateLock) {
		                // During a watchdog check the loop goes back to sleep rather than exiting,
		                // so the attempt is postponed, not dropped.
		                if (watchdogSuspended) {
		                    continue;
		                }
		            }
		            
		            MediaCasterStreamItem mediaCasterStreamItem = getMediaCasterStreamItem();
		            boolean isValid = mediaCasterStreamItem.isValid();
		            
		            long now = System.currentTimeMillis();
		            setConnectLastAttempt(now);
		            resetStreamTimeout();
		            
		            synchronized(lock) {
			            // With the source closed or unresolved, or the stream item no longer
			            // valid, the task ends for good; it clears reconnectPending under
			            // stateLock so that lock ordering stays lock then stateLock.
			            if (sourceUrl == null || !urlResolved || !isValid) {
			            	synchronized(stateLock) {
			            		reconnectPending = false;
			            	}
			                return;
			            }
			            
		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
		                IoSession session = openConnection();
		                if (session != null) {
		                    setConnectLastSuccess(now);
		                    addSession(session);
		                    synchronized(stateLock) {
		                    	reconnectPending = false;
		                    }
		                    ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
		                    return;
		                }
		                
		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
		            }
		            
		        }	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.LOG_CLASS).error(String.format(Base64.equals(24 + 8, ""), Base64.equals(53 - 17, ""), ShoutCastReceiver.this.getContextStr(), e.toString()), e);
			}
        }
    }
	
    /**
     * Supplies the cached metadata to a player starting at timecode reqTC: first the header
     * packet, then the newest in-band metadata packet whose absolute timecode is not after reqTC.
     */
    class MetaDataProvider implements IMediaStreamMetaDataProvider {
        public void onStreamStart(List packets, long reqTC) {
            AMFPacket headerPacket = (AMFPacket)headerMetaDataPacket.get();
            if (headerPacket != null) {
                packets.add(headerPacket);
            }
            synchronized(lock) {
                long metaDatTC = -1;
                AMFPacket metaDataPacket = null;
                
                // Because the list is ascending, the scan stops at the first packet newer than
                // reqTC. For packets at 0, 50000, 650000 and 710000 with reqTC 700000, it picks
                // the one at 650000.
                for(Object p : metaDataPackets) {
                    AMFPacket amf = (AMFPacket)p;
                    long diff = reqTC - amf.getAbsTimecode();
                    if (diff >= 0) {
                        metaDataPacket = amf;
                        metaDatTC = amf.getAbsTimecode();
                    }
                    else {
                        break;
                    }
                }
                if (metaDataPacket != null) {
                    packets.add(metaDataPacket);
                    // Prunes from the front every packet more than 600000 ms older than reqTC,
                    // except the one just chosen. Continuing the example, 0 and 50000 are removed,
                    // and the scan stops at 650000.
                    Iterator p = metaDataPackets.iterator();
                    while(p.hasNext()) {
                        AMFPacket amf = (AMFPacket)p.next();
                        long diff = reqTC - amf.getAbsTimecode();
                        if (amf.getAbsTimecode() != metaDatTC && diff > 600000) {
                            p.remove();
                        }
                        else {
                            break;
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Remembers the MP3 format (frequency, samples per frame, channels) of the frames last added
     * to the group buffer, so a format change can flush the group before mixing frames. In the
     * shown code only the MP3 fields are ever set.
     */
    class PacketInfo {
        int mp3frequency = -1;
        int mp3samplesPerFrame = -1;
        int mp3channels = -1;
        
        int aacfrequency = -1;
        int aacsamplesPerFrame = -1;
        int aacchannels = -1;
        
        /**
         * False until the first grouped MP3 frame has been recorded; the format comparison is
         * skipped before that.
         */
        public boolean isSet() {
            return mp3frequency != -1 || aacfrequency != -1;
        }

        public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels) {
            return aacfrequency == frequency && aacsamplesPerFrame == samplesPerFrame && aacchannels == channels;
        }

        public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels) {
            return mp3frequency == frequency && mp3samplesPerFrame == samplesPerFrame && mp3channels == channels;
        }
        
        public int getMP3frequency() {
            return mp3frequency;
        }
        public void setMP3frequency(int mp3frequency) {
            this.mp3frequency = mp3frequency;
        }
        public int getMP3samplesPerFrame() {
            return mp3samplesPerFrame;
        }
        public void setMP3samplesPerFrame(int mp3samplesPerFrame) {
            this.mp3samplesPerFrame = mp3samplesPerFrame;
        }
        public int getMP3channels() {
            return mp3channels;
        }
        public void setMP3channels(int mp3channels) {
            this.mp3channels = mp3channels;
        }
        public int getAACfrequency() {
            return aacfrequency;
        }
        public void setAACfrequency(int aacfrequency) {
            this.aacfrequency = aacfrequency;
        }
        public int getAACsamplesPerFrame() {
            return aacsamplesPerFrame;
        }
        public void setAACsamplesPerFrame(int aacsamplesPerFrame) {
            this.aacsamplesPerFrame = aacsamplesPerFrame;
        }
        public int getAACchannels() {
            return aacchannels;
        }
        public void setAACchannels(int aacchannels) {
            this.aacchannels = aacchannels;
        }
    }
    
    /**
     * Collects the bodies of several MP3 frames and writes them as one audio packet, with a single
     * shared prefix passed to flush. timecode holds the first frame's timecode for the current
     * group, and lastFlushedTimecode holds the previous group's.
     */
    class PacketBuffer {
        byte[] buffer = null;
        int bufferLength = 0;
        
        int packetCount = 0;
        long timecodeBase = 0;
        
        int groupCount = 0;
        long timecode = -1;
        long lastFlushedTimecode = -1;
        

        public PacketBuffer(int groupCount) {
            this.groupCount = groupCount;
        }

        /**
         * The first flush writes an absolute timecode of 0. Each later flush writes the delta from
         * the previous group's start; for example, groups starting at 26 and 130 give a delta of
         * 104. Counters reset even when there was nothing to write.
         */
        public void flush(IMediaStream stream, byte[] header) {
            if (buffer != null && bufferLength > 0) {
                if (lastFlushedTimecode < 0) {
                    stream.setAudioTC(0, true);
                }
                else {
                    stream.setAudioTC(timecode - lastFlushedTimecode, false);
                }
                lastFlushedTimecode = timecode;
                timecode = -1;
                    
                stream.setAudioSize(header.length+bufferLength);
                stream.startAudioPacket();
                stream.addAudioData(header, 0, header.length);
        
                stream.addAudioData(buffer, 0, bufferLength);
            }
            bufferLength = 0;
            packetCount = 0;
        }

        public void setTimecode(long timecode) {
            // Only the first frame of a group sets the timecode, because the packet carries the
            // start time of its first frame.
            if (this.timecode < 0) {
                this.timecode = timecode;
            }
        }

        public void setSize(int length) {
            // reserve enough space for 2x number of frames.
            if (buffer == null) {
                // Multiplication binds before the shift, so the size is max(length, 512) *
                // groupCount * 2. For a 417-byte frame and a group count of 4, that is 512 * 4 * 2
                // = 4096 bytes.
                buffer = new byte[Math.max(length, 512)*groupCount<<1];
            }
        }

        public void inc() {
            packetCount++;
        }

        public void add(byte[] data, int offset, int length) {
            if (buffer == null) {
                buffer = new byte[Math.max(length, 512)*groupCount<<1];
            }
            // a later frame of a variable bitrate stream can be larger than the first one the buffer was sized from
            if (bufferLength + length > buffer.length) {
                // Grows to twice the size needed, so for 4000 bytes held plus 417 more the new
                // array is 8834 bytes. Only the bytes already held are copied.
                byte[] newBuffer = new byte[(bufferLength + length)<<1];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                buffer = newBuffer;
            }
            System.arraycopy(data, offset, buffer, bufferLength, length);
            bufferLength += length ;
        }
    }
    
	/**
	 * Receives decoded frames and metadata from the decoder and publishes them into the current
	 * stream, holding lock for each write. A new instance is created whenever resetStream has
	 * cleared the old one, which restarts firstFrame and the sample counters.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver {

		boolean firstFrame = true;
		long baseTime = 0;
		long sampleCount = 0;
		/**
		 * Absolute millisecond timecode of the last frame written. It is derived from the total
		 * sample count rather than summed from rounded per-frame durations, so rounding never
		 * accumulates.
		 */
		long timecode = 0;
		
        int unusedCounter = 0;
        
        int mp3Frequency = -1;
        int mp3SamplesPerFrame = -1;
        int mp3Channels = -1;
        long mp3StartTimecode = 0;
        
        int aacFrequency = -1;
        int aacSamplesPerFrame = -1;
        int aacChannels = -1;
        long aacStartTimecode = 0;

        PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

        public FrameReceiver() {
        }
        
		/**
		 * Integer division truncates; for example, 1152 samples at 44100 Hz gives 1152000 / 44100
		 * = 26 ms.
		 */
		private final long toMillis(long count, int rate) {
			return count*1000/rate;
		}
		
    	/**
    	 * Converts a metadata map into an AMF data packet of type 18 whose body is the type name
    	 * followed by a mixed array. Four particular keys have their values parsed as integers and
    	 * stored as numbers, with 0 when parsing fails; every other value is stored as a string.
    	 */
    	private final AMFPacket buildMetaPacket(Map map, String type, int timecode) {
    		AMFDataList list = new AMFDataList();
            AMFDataMixedArray array = new AMFDataMixedArray();
            WMSLogger logger = null;
            if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled()) {
            	logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
            }
            if (logger != null) {
            	logger.debug(JSON.endsWith("", 25 - 43)); 
            }
            for(Object t : map.keySet()) {
                String key = (String)t;
                String value = (String)map.get(key);
                if (logger != null) {
                	logger.debug(Base64.equals(25 * 19, "")+key+JSON.endsWith("", -24 - -16)+value); 
                }
                if (key.equals(JSON.endsWith("", 96 - 92))) {
                    int bitrate = 0;
                    try {
                        bitrate = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    array.put(key, new AMFDataItem((double)bitrate));
                }
                else if (key.equals(JSON.endsWith("", 13 * 63))) {
                    int pub = 0;
                    try {
                        pub = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    array.put(key, new AMFDataItem((double)pub));
                }
                else if (key.equals(JSON.endsWith("", 712 / 183))) {
                    int port = 0;
                    try {
                        port = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    array.put(key, new AMFDataItem((double)port));
                }
                else if (key.equals(JSON.endsWith("", 29 * 43))) {
                    int icecast3 = 0;
                    try {
                        icecast3 = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    array.put(key, new AMFDataItem((double)icecast3));
                }
                else {
                    array.put(key, new AMFDataItem(value));
                }
            }
            list.add(new AMFDataItem(type));
            list.add(array);
            
            byte[] data = list.serialize();
            int size = data.length;
            AMFPacket packet = new AMFPacket(18, timecode, size);
            packet.addData(data, 0, size);
    		return packet;
    	}

        /**
         * Listeners are called before lock is taken, and their failures are only logged, so a
         * faulty listener cannot stop the packet from reaching the stream.
         */
        public void onMetaData(Map<String, String> metaData) {
            
            try {
                notifyMetaDataMetaData(metaData);
            } catch(Exception e) {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.LOG_CLASS).error(String.format(Base64.equals(1078 / 253, ""), JSON.endsWith("", 298 / 53), ShoutCastReceiver.this.getContextStr(), e.toString()), e);
            }

            synchronized(lock) {
                IMediaStream stream = getStream();
                if (sendOnMetaDataEvents && stream != null) {
                    // This copy is stamped with the current absolute timecode and cached for
                    // MetaDataProvider; a second packet with a different type name is then written
                    // in-band for players already connected.
                    AMFPacket packet = buildMetaPacket(metaData, Base64.equals(37 * 33, ""), stream.getSrc());
                    packet.setAbsTimecode(timecode);
                    metaDataPackets.add(packet);

                    
                    packet = buildMetaPacket(metaData, JSON.endsWith("", 835 / 143), stream.getSrc());
                    
                    AMFDataList list = new AMFDataList(packet.getData());
                    
                    // Type 18 marks the data packet as AMF script data, the same type
                    // buildMetaPacket puts on its packets.
                    stream.setDataType(18);
                    stream.setDataTC(timecode, true);
                    stream.setDataSize(packet.getSize());
                    stream.startDataPacket();
                    stream.addDataData(packet.getData(), 0, packet.getSize());
                }
            }
        }
		public void onHeaderData(Map<String, String> metaData) {

            try {
                notifyMetaDataHeaderData(metaData);
            } catch(Exception e) {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.LOG_CLASS).error(String.format(JSON.endsWith("", 27 - 1), Base64.equals(-57 - -21, ""), ShoutCastReceiver.this.getContextStr(), e.toString()), e);
            }

			synchronized(lock) {
				IMediaStream stream = getStream();

		        if (sendOnMetaDataEvents && stream != null) {
		        	// Replaces any earlier header packet; MetaDataProvider puts it first in the
		        	// packet list for each new player.
		        	headerMetaDataPacket.set(buildMetaPacket(metaData, Base64.equals(55 * 35, ""), stream.getSrc()));
		        }
			}
		}
		
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset) {
			synchronized(lock) {
				
				IMediaStream stream = getStream();
				if (stream != null) {
					// The codec configuration packet is written with an absolute timecode of 0.
					stream.setAudioTC(0, true);
					
					int sampleRate = frame.getRateIndex();
					int channels = frame.getChannelIndex();
					
			        byte[] config = new byte[4];
			        config[0] = (byte)0xAF;
			        config[1] = (byte)0x00;
			        
			        // this is Advanced Audio Codec (AAC) sequence header [0xAF][0x00][BB][BB]
			        AACUtils.encodeAACCodecConfig(frame, config, 2);
			        
			        stream.setAudioSize(config.length);
			        stream.startAudioPacket();
			        stream.addAudioData(config, 0, config.length);
				}
			}
		}

		public void onFrameAAC(AACFrame frame, byte[] data, long offset) {
			synchronized(lock) {
				IMediaStream stream = getStream();

				if (stream != null) {
			        int samplesPerFrame = frame.getSampleCount();
			        int frequency = frame.getSampleRate();
			        int channels = frame.getChannels();
			        
			        // The first frame only records the format and notifies listeners; the change
			        // check that follows is then false for that same frame.
			        if (this.aacFrequency == -1) {
			        	this.aacFrequency = frequency;
			        	this.aacChannels = channels;
			        	this.aacSamplesPerFrame = samplesPerFrame;
			            notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
			        }
			        
			        // A format change restarts the sample count from the current timecode, so
			        // later timecodes are computed with the new sample rate from that point on.
			        if (this.aacFrequency != frequency || this.aacSamplesPerFrame != samplesPerFrame || this.aacChannels != channels) {
			        	this.aacFrequency = frequency;
			        	this.aacSamplesPerFrame = samplesPerFrame;
			        	this.aacChannels = channels;
			            notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
			        	
			            this.aacStartTimecode = timecode;
			            this.sampleCount = 0;
			        }
			        
			        long tc = 0;
			        
					// The first frame starts at 0, or at the masked wall clock in system-clock
					// mode. In that mode sampleCount is preset to match tc, so the next frames
					// continue from tc.
					if(firstFrame) {
		                if (setTimecodesBasedOnSystemClock) {
                            long systemTS = System.currentTimeMillis();
                            tc = systemTS & SYSTEMCLOCK_TIMECODEMASK;
                        }
						sampleCount = tc * this.aacFrequency / 1000;
						timecode = tc;
					}
					else {
						sampleCount += samplesPerFrame;
						// tc is the delta from the last written timecode to the one implied by the
						// total samples. At 1152 samples per frame and 44100 Hz the deltas run 26,
						// 26, 26 and so on, with an occasional 27 (for example, 208 to 235), which
						// keeps the sum exact.
						tc = this.aacStartTimecode + toMillis(sampleCount, frequency) - timecode;
						timecode += tc;
					}
					
					// Only the first frame carries an absolute timecode; every later frame carries
					// a delta.
					stream.setAudioTC(tc, firstFrame);

				    byte[] header = new byte[2];
				    header[0] = (byte)0xAF;
				    // A second byte of 1 marks a raw AAC frame, where the sequence header uses 0.
				    header[1] = 1;
							
					stream.setAudioSize(header.length + frame.getSize() - 7); // strip off the ADTS frame header
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					
					stream.addAudioData(data, (int)(offset+7), frame.getSize() - 7); // strip off the ADTS frame header
					
					firstFrame = false;
				}
			}
		}
		
		/**
		 * data2 is written ahead of data1 and data3. In grouped mode data2 serves as the shared
		 * prefix passed to flush, and only data1 and data3 are buffered.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data1, byte[] data2, byte[] data3) {
			synchronized(lock) {
			    // a change of frequency, frame size or channels restarts the sample count
			    if (this.mp3Frequency == -1) {
			    	this.mp3Frequency = frequency;
			    	this.mp3SamplesPerFrame = samplesPerFrame;
			    	this.mp3Channels = channels;
		            notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
			    }
			    
			    if (this.mp3Frequency != frequency || this.mp3SamplesPerFrame != samplesPerFrame || this.mp3Channels != channels) {
			    	this.mp3Frequency = frequency;
			    	this.mp3SamplesPerFrame = samplesPerFrame;
			    	this.mp3Channels = channels;
		            notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
			    	
			        this.mp3StartTimecode = timecode;
			        this.sampleCount = 0;
			    }
				
				IMediaStream stream = getStream();
				if (stream != null) {
				    
			        long tc = 0;
					if(firstFrame) {
		                if (setTimecodesBasedOnSystemClock) {
                            long systemTS = System.currentTimeMillis();
                            tc = systemTS & SYSTEMCLOCK_TIMECODEMASK;
                        }
						// This uses the stored mp3Frequency rather than the frequency argument; on
						// the first frame the two are the same, since the block above has just set
						// it.
						sampleCount = tc * this.mp3Frequency / 1000;
						timecode = tc;
					}
					else {
						sampleCount += samplesPerFrame;
						tc = this.mp3StartTimecode + toMillis(sampleCount, frequency) - timecode;
						timecode += tc;
					}
					
					if (mp3GroupCount > 1) {
                        if (packetBuffer == null) {
    					    packetBuffer = new PacketBuffer(mp3GroupCount);
                        }
                        
                        // A format change flushes the frames already buffered before a frame with
                        // the new format is added. This uses this frame's data2 as their prefix.
                        if (packetInfo.isSet() && !packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels)) {
                            packetBuffer.flush(stream, data2);
                        }

                        packetBuffer.setTimecode(timecode);
                        packetBuffer.setSize(data1.length + data3.length);
                        packetBuffer.add(data1, 0, data1.length);
                        packetBuffer.add(data3, 0, data3.length);
                        packetBuffer.inc();
                        
                        // In grouped mode the per-frame tc is not written; timecodes reach the
                        // stream only through PacketBuffer.flush as group deltas.
                        if (packetBuffer.packetCount >= mp3GroupCount) {
                            packetBuffer.flush(stream, data2);
    					}
                        
                        packetInfo.setMP3channels(this.mp3Channels);
                        packetInfo.setMP3frequency(this.mp3Frequency);
                        packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
					}
					else {

						stream.setAudioTC(tc, firstFrame);

                        stream.setAudioSize(data1.length + data2.length + data3.length);
                        stream.startAudioPacket();
						stream.addAudioData(data2, 0, data2.length);
						stream.addAudioData(data1, 0, data1.length);
						stream.addAudioData(data3, 0, data3.length);
					}
					
					firstFrame = false;
			    }
			}
		}
		
		/**
		 * The stream reference is read before lock is taken, so a stream cleared at the same
		 * moment may still be trimmed once.
		 */
		public void onTrim() {
			IMediaStream stream = getStream();
			if (stream != null) {
				synchronized(lock) {
					stream.trim();
				}
			}
		}
		
	}
	
	public ShoutCastReceiver() {
		super();
		// The ShoutCastSessionHandler receives this object in both of its argument positions.
		this.mediaCasterType = 2;

		this.sessionHandler = new ShoutCastSessionHandler(this, this);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 23 * 11));
	}

	/**
	 * Settings come from the media caster properties first. resolveSource may then override them
	 * from an alias given as JSON.
	 */
	public void init(MediaCasterStreamItem msci, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String idString, String idExt) {
		super.init(msci, mediaCaster, appInstance, idString, idExt);	

		ShoutCastStreamContext context = new ShoutCastStreamContext();
		context.loadSettings(getProperties());
		applySettings(context);
		
        icyMetaData = getProperties().getPropertyBoolean(JSON.endsWith("", 875 / 165), icyMetaData);

        MediaStreamMap streams = appInstance.getStreams();
		// The stream gets the next free index and has no client connection behind it; it is opened
		// and put into publishing state without recording.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCaster.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.endsWith("", -50 - 4), "", 200, null);
		String streamName = mediaCaster.idStringToName(idString);
    			
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		
		stream.setName(idString);
		stream.setExt(idExt);
		stream.setQueryStr("");
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(stream);			
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 7 * 33), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(512 / 84, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(47 * 5, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(47 * 45, ""), "", 200, idString);

		stream.notifyActionPublish(idString, isRecord, isAppend);			

		// The stream must be set before resolveSource, because scheduleReconnect reaches the
		// thread pool through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 34 + 71)+mp3GroupCount);
		resolveSource(streamName);
	}
	
	/**
	 * Each get falls back to the current value, so settings missing from the context leave fields
	 * as they are. Applying several contexts in turn therefore layers them.
	 */
	private final void applySettings(ShoutCastStreamContext context) {
	    setCharacterEncoding(context.characterEncoding.get(getCharacterEncoding()));
	    mp3GroupCount = context.mp3GroupCount.get(mp3GroupCount);
	    aacGroupCount = context.aacGroupCount.get(aacGroupCount);
        setTimecodesBasedOnSystemClock = context.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);

	    setStreamTimeout(context.streamTimeout.get(streamTimeout));
	    setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));
	}

	private final IoSession openConnection() {
		synchronized(lock) {
            ShoutCastURL url;
            if (sourceUrl == null) {
                return null;
            }
            else {
                // A redirect target takes priority over the configured source until closeStream
                // clears it.
                url = this.redirectUrl == null ? sourceUrl : this.redirectUrl;
            }
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", -15 - 29) + url.toLogString());
			
			// Cached metadata is cleared so that players joining after the reconnect do not
			// receive packets from the earlier connection.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setICYMetadata(this.icyMetaData);
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());

			// Dropping the decoder makes the next onData build a fresh one for the new connection.
			// The frame receiver is kept unless resetStream cleared it.
			decoder = null;

			// milliseconds to seconds, rounded, at least 1
			int connectionTimeout = Math.max(1, (int) Math.round(getMediaCasterDef().getConnectionTimeout() / 1000.0));
			
			IoSession session = null;
			try {
				session = mediaCasterConnection.connect(sessionHandler, url.getIp(), url.getPort(), connectionTimeout);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.endsWith("", 37 * 35), JSON.endsWith("", 11 * 41), contextStr,e.toString()),e);
			}
			// Null means the connect threw or the source was cleared, and Reconnector treats that
			// as a failed attempt.
			return session;
		}
	}

	/**
	 * Returns null when the text is not a valid URI or has no host, for example for a relative
	 * string. A missing port becomes 80, and the query is kept separately from the path.
	 */
	private final ShoutCastURL parseUrl(String aUrl) {
		String host = null;
		int port = -1;
		String path = null;
        String query = null;
		String authority = null;
		try {
			URI uri = new URI(aUrl);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
            query = uri.getQuery();
			String uriAuthority = uri.getAuthority();
			if (uriAuthority != null) {
				int idx = uriAuthority.indexOf("");
				if (idx >= 0) {
					authority = uriAuthority.substring(0, idx);
				}
			}
		}
		catch (Exception e){
			host = null;
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.endsWith("", 28 + 82), Base64.equals(3 * 5, ""), contextStr,aUrl,e.toString()),e);
		}
		
		if(port == -1) {
			port = 80;
		}
		if(path == null) {
			path = "";
		} else if(path.length() == 0) {
			path = "";
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals(34 + 30, "") + aUrl + Base64.equals(-26 - 58, "") + host + Base64.equals(110 + 53, "") + port + Base64.equals(-59 - -24, "") + path);
		
		ShoutCastURL url = null;
		if (host != null) {
	        url = new ShoutCastURL(host, port, path, authority);
	        if (query != null) {
	            url.setQuery(query);
	        }
		}
		return url;
	}

	/**
	 * The flag is set under stateLock, but the task is handed to the pool outside it. Concurrent
	 * callers therefore queue at most one Reconnector.
	 */
	private final void scheduleReconnect() {
		boolean shouldSchedule = false;
		
		synchronized(stateLock) {
		    if (reconnectPending) {
		    	return;
		    }
		    
		    reconnectPending = true;
		    shouldSchedule = true;
		}
		
		if (shouldSchedule) {
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Resolves the stream name through the application's alias lookup. The result may be JSON
	 * carrying a URI and extra settings, and it becomes sourceUrl. It returns true only when a
	 * source URL was parsed and a reconnect scheduled.
	 */
	private final boolean resolveSource(String streamName) {
		boolean result = false;

		String aliasUrl = null;
		
		synchronized(lock) {
			String oldStreamName = streamName;
			aliasUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			if (aliasUrl != null && aliasUrl.trim().startsWith("")) {
	    		try {
	    			String alias = aliasUrl;
	    			JSON jsonStreamName = new JSON(aliasUrl);
	    			aliasUrl = ShoutCastStreamContext.getURI(jsonStreamName);
	    			if (aliasUrl == null) {
	    				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.endsWith("", -36 - 47), JSON.endsWith("", 252 / 82), contextStr, alias));
	    			}
	    			else {
    					// Settings from the alias are applied after those from init, so they win.
    					ShoutCastStreamContext context = new ShoutCastStreamContext();
    					context.loadSettings(jsonStreamName);
    					applySettings(context);
	    			}
	    		} 
	    		catch (Exception e) {
	    			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.equals(36 - 33, ""), Base64.equals(624 / 133, ""), contextStr,e.toString()),e);
	    			aliasUrl = null;
	    		}
			}
			
			if (aliasUrl != null) {
			    // On a parse failure sourceUrl becomes null and urlResolved false, so later
			    // session closes do not schedule reconnects.
			    sourceUrl = parseUrl(aliasUrl); // set sourceURL to null if there is a parse error
			    if (sourceUrl != null) {

			        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals(-18 - -27, "")+sourceUrl.toLogString());

			        urlResolved = true;
			        result = true;
					scheduleReconnect(); // before calling scheduleReconnect we need to set sourceURL and urlResolved
			    }
			    else {
			        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 49 * 29));
			        urlResolved = false;
			    }
			}
			else {
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(JSON.endsWith("", 46 + 119)+oldStreamName);
				// Without an alias URL, urlResolved is true but sourceUrl is unchanged. A later
				// Reconnector run therefore returns at once if no source was set.
				urlResolved = true;
			}
		}
		return result;
	}
	
	private final void closeStream() {
		synchronized(lock) {
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals(42 - 7, "") + sourceUrl);
			
			// don't reconnect
			sourceUrl = null;
			redirectUrl = null;
			urlResolved = false;
	        setStreamRunning(false);
			
			IoSession session = getLastSession();
			if (session != null) {
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals(7 * 27, ""));
				session.close();
			}
		
			// avoid double close
			IMediaStream stream = getStream();
			if (stream != null)
			{					
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream index is captured before the stream is closed, so it can be removed
				// from the stream map afterwards.
				int streamSrc = getStream().getSrc();

				try 
				{
					IApplicationInstance applicationInstance = getAppInstance();
					if (applicationInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(72 - 22, ""), applicationInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(-88 + 114, ""), applicationInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(-39 - 8, ""), applicationInstance.getName());
					}					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(33 * 47, ""), "", 200, stream.getName());

					stream.close();
					
					stream.publish();
					stream.stopPublishing();
		
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());	
				}				
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.endsWith("", 26 + 36), Base64.equals(85 + 46, ""), contextStr,e.toString()),e);
				}
	
				streams.removeStream(streamSrc);		
				// Clearing the stream makes every frame and metadata callback ignore further
				// input.
				setStream(null);
			}
		}
	}

	public void onData(ByteBuffer data) {

		synchronized(lock) {
			
			// Decoder and frame receiver are built on demand here, so they always exist before the
			// first bytes are decoded after a connect or reset.
			if (decoder == null) {
				if (frameReceiver == null) { // cleared by resetStream()
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			int length = data.limit();

			byte[] byteArr = null;
			try {
				// array() throws for buffers not backed by a heap array; the fallback then copies
				// limit() bytes out of the buffer.
				byteArr = data.array();
			}
			catch (Exception e) {
			}

			if (byteArr == null) {
				byteArr = new byte[data.limit()];
				data.get(byteArr);
			}
			decoder.addData(byteArr, 0, length);

			IMediaStream stream = getStream();
			if (stream != null) {
				// Each call counts as one incoming message of length bytes, both for the stream
				// and for the application instance.
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
			}

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null) {
				appInstance.getIOPerformanceCounter().incrementMessagesIn(length, 1);
			}
		}
	}

	public void sessionOpened(IoSession session) {
	}

	public void resetStreamTimecodes() {
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.endsWith("", 61 * 11));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else {
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.endsWith("", 7 * 43));
			}
		}
	}
	
	/**
	 * Called from Reconnector before each reconnect cycle. It also clears the watchdog's stall
	 * tracking, so the first check afterwards starts fresh.
	 */
	public void resetStream() {
		if(decoder != null) {
			decoder.reset();
		}
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void sessionClosed(IoSession session) {
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.equals(648 / 119, ""));

		synchronized(lock) {
			// Only the close of the current session triggers a reconnect; closes of sessions
			// already replaced or removed are ignored.
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.equals(21 * 49, "")+isCurrentSession+JSON.endsWith("", 250 / 64)+urlResolved);
            if(isCurrentSession) {
    			if(urlResolved) {
    				scheduleReconnect();
    			}
            }
		}
	}

	public void shutdown(boolean manuallyStopped) {
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.equals(349 / 66, "") + sourceUrl);
		
		closeStream();
	}

    public void registerPlayer(IMediaStreamPlay player) {
            
    }

    public void unregisterPlayer(IMediaStreamPlay player) {
        
    }

    /**
     * Closes the current session and schedules a reconnect when the source is resolved. The
     * watchdog reaches this through forceReset while holding lock, which is fine because Java
     * monitors are reentrant.
     */
    public void resetConnection() {
		synchronized(lock) {
            setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", -27 - -18)+session);
			if (session != null) {
				removeSession(session);
				session.close();
			}
			if (urlResolved) {
				scheduleReconnect();
			}
		}
	}

	public void forceReset() {
		resetConnection();
	}

	public void doRedirect(String location) {
        synchronized(lock) {
    		// The redirect takes effect on the next openConnection. If the location cannot be
    		// parsed, redirectUrl becomes null and the source URL is used again.
    		redirectUrl = parseUrl(location);
        }
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", -22 - 2)+redirectUrl);
	}
	
    /**
     * Skips the check entirely while a reconnect is pending. The suspension flag is cleared after
     * the check even if it threw, because the exception is caught.
     */
    public boolean doWatchdog() {
        boolean result = false;
        synchronized(stateLock) {
            if (reconnectPending) {
                return result;
            }
            else {
            	watchdogSuspended = true;
            }
        }
        
        try {
            result = doWatchdogInternal();
        } catch(Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.endsWith("", -50 - -11), Base64.equals(788 / 189, ""), contextStr,e.toString()),e);
        }
        
        synchronized(stateLock) {
        	watchdogSuspended = false;
        }
        
        return result;
    }	

	/**
	 * flags records why the check ended: 1 when the timeout is disabled, 2 with no session, 4 with
	 * no stream, 100 when new packets arrived and 101 when none did.
	 */
	public boolean doWatchdogInternal() {
	    if (validateMediaCaster()) {
            long now = System.currentTimeMillis();
            boolean reset = false;
            boolean reconnectPending = false;
            // timeout reason code passed to setStreamTimeoutReason
            int flags = 0;
            if (streamTimeout <= 0) {
                flags = 1;
            }
            else {
        	    synchronized(lock) {
                    if (getLastSession() == null) {
                        flags = 2;
                    }
                    else {
			    	    IMediaStream stream = getStream();
			    	    if (stream == null) {
			    	        flags = 4;
			    	    }
				        else {
	                        flags = 100;
				            List playPackets = stream.getPlayPackets();
				            long seq = -1;
				            boolean isEmpty = false;
				            if (playPackets.size() == 0) {
				                isEmpty = true;
				            }
				            else {
				                AMFPacket packet = (AMFPacket)playPackets.get(playPackets.size()-1);
				                seq = packet.getSeq();
				                // Progress is measured by the sequence number of the newest play
				                // packet. An unchanged number counts the same as an empty list.
				                if (seq != streamLastSeq) {
				                    streamLastSeq = seq;
				                }
				                else {
				                    isEmpty = true;
				                }
				            }
				            if (isEmpty) {
				            	flags = 101;
				                if (streamMissingTime == -1) {
				                    streamMissingTime = now;
				                }
				                else {
				                    // The stall must last strictly longer than streamTimeout. With
				                    // a timeout of 12000 and a stall first seen at 1000, a check
				                    // at 13000 does nothing and one at 13500 resets.
				                    if (now - streamMissingTime > streamTimeout) {
				                        reset = true;
				                    }
				                }
				            }
				            else {
                                streamMissingTime = -1;
				            }
	
				            if (reset) {
	                    	    setStreamRunning(false);
                                resetStreamTimeout();
                                // The connection is dropped and reconnected only when
                                // resetMediaCaster returns true; otherwise only the running state
                                // and timeout are reset.
                                if (resetMediaCaster()) {
                                    setStreamTimeoutLastReset(now);
                                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 208 / 52) + sourceUrl + Base64.equals(39 + 84, ""));
				                    forceReset();
				                }
				            }
				            else {
				                if (!isEmpty) {
	                        		setStreamRunning(true);
				                }
				            }
				        }
                    }
                }
            }
	                
            setStreamTimeoutReason(flags);
            setStreamTimeoutLastTime(now);
        }
        return reconnectPending;
	}

    // properties
    
    public String getCharacterEncoding() {
        return characterEncoding;
    }
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    // listeners
    public void addMetaDataListener(IShoutCastMetaDataNotify listener) {
        synchronized(metaDataListeners) {
            metaDataListeners.add(listener);
        }
    }

    public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener) {
        synchronized(metaDataListeners) {
            return metaDataListeners.remove(listener);
        }
    }

    public void notifyMetaDataHeaderData(Map<String, String> metaData) {
        // Each notify method copies the listener set under its monitor and calls the listeners
        // outside it. A listener can then add or remove listeners during its callback, and no lock
        // is held while it runs.
        List listeners = new ArrayList();
        synchronized(metaDataListeners) {
            listeners.addAll(metaDataListeners);
        }
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
            listener.onHeaderData(this, metaData);
        }
    }

    public void notifyMetaDataMetaData(Map<String, String> metaData) {
        List listeners = new ArrayList();
        synchronized(metaDataListeners) {
            listeners.addAll(metaDataListeners);
        }
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
            listener.onMetaData(this, metaData);
        }
    }

    public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame) {
        List listeners = new ArrayList();
        synchronized(metaDataListeners) {
            listeners.addAll(metaDataListeners);
        }
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
            listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
        }
    }

    public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame) {
        List listeners = new ArrayList();
        synchronized(metaDataListeners) {
            listeners.addAll(metaDataListeners);
        }
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
            listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
        }
    }

    public boolean isSendOnMetaDataEvents() {
        return sendOnMetaDataEvents;
    }
    public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
        this.sendOnMetaDataEvents = sendOnMetaDataEvents;
    }

    /**
     * Packets added here join the cache MetaDataProvider scans. They need absolute timecodes no
     * earlier than those already present to keep the list ascending.
     */
    public void addPacketToMetaDataPackets(AMFPacket packet) {
        synchronized(lock) {
            metaDataPackets.add(packet);
        }
    }

    public void setHeaderMetaDataPacket(AMFPacket packet) {
        synchronized(lock) {
            headerMetaDataPacket.set(packet);
        }
    }
    public boolean isSetTimecodesBasedOnSystemClock()
    {
        return setTimecodesBasedOnSystemClock;
    }
    /**
     * Read only when a frame receiver handles its first frame, so a change takes effect after the
     * next reconnect or reset.
     */
    public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock )
    {
        this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
    }
}
