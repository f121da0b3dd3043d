/*
 * Tracks the health of one media stream by repeatedly looking at its buffer of play packets and
 * reducing what it finds to one of the integer health states. Each call to monitor takes only the
 * packets whose sequence numbers are newer than in the last pass. It checks the step between
 * consecutive audio, video and data timecodes against per-type tolerances, and audio/video drift
 * against a sync tolerance. It then applies startup and inactivity timeouts measured in wall-clock
 * time. Last-seen values and counters carry over between passes until reset, and monitor, the
 * getters and the setters share one lock object.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init when the class logger has debug enabled and never set back to false
	 * there; while true, every monitor pass writes one summary line.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health codes held in healthState; only 0 means healthy, and healthStateToName maps each code
	 * to a label.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards the monitoring state and configuration; getLock hands it out so callers can group
	 * several reads under it.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * A value of -1 means no packet has been processed yet, so the next pass treats the whole
	 * buffer as new.
	 */
	protected long lastSeq = -1;
	/**
	 * Timecodes of the last packet of each type. A value of -1 means none seen, which skips the
	 * step check for the first packet and lets the start timeouts fire.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock time of the monitor pass that last saw a packet of each type, not the packet's
	 * own time.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Time of the last pass that processed new packets, used as the base for the stream inactivity
	 * timeout.
	 */
	protected long lastNewPacketsRT = -1;

	/**
	 * firstMonitorTC is the first pass since reset and is the base for every startup timeout;
	 * lastMonitorTC only feeds the logged interval.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	/**
	 * Running totals until reset. They grow whenever a step is out of range, whether or not the
	 * matching enable flag is set.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * All timeouts are in milliseconds; monitor ignores any timeout that is zero or negative.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;			// 20 sec
	protected int streamMonitorStreamTimeout = 12000;				// 12 sec

	/**
	 * These default to zero, so the per-type start and inactivity checks are off until set.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * The enable flags decide only whether a detected step changes the health state. Detection and
	 * counting always run.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;			// 3 sec
	protected int streamMonitorVideoTCNegTolerance = -500;			// -0.5sec

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;			// 3 sec
	protected int streamMonitorAudioTCNegTolerance = -500;  			// -0.5sec

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;			// 3 sec
	protected int streamMonitorDataTCNegTolerance = -500; 			// -0.5sec

	/**
	 * Compared with the absolute gap between the latest video and audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;				// 1.5 sec

	/**
	 * Stores the stream but leaves the monitoring state untouched.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;		
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream, so later passes find no packets; a started stream then runs into the
	 * stream timeout.
	 */
	public void close()
	{
		this.stream = null;
	}

	/**
	 * Clears sequence, timecode and last-seen times but keeps the counters, healthState and
	 * firstMonitorTC. Used by reset and when the buffer's sequence numbers cannot be matched to
	 * the last pass.
	 */
	final private void resetTimecodeState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;

		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Returns the monitor to the not-started state. The message is logged before the lock is
	 * taken.
	 */
	public void reset()
	{
    	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.endsWith("", 3 * 33)+describeStream()+"");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetTimecodeState();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}    	
	}

	/**
	 * Falls back to fixed text when no stream is attached, so logging still works after close.
	 */
	final private String describeStream()
	{
		return stream==null ? JSON.endsWith("", 51 * 23) : stream.getContextStr();
	}
	
	/**
	 * Meant to be called periodically; each call is one pass over the packets added since the
	 * previous call.
	 */
	public void monitor()
	{
    	try
    	{
    		// One timestamp is used for every comparison and stamp in this pass, so all per-type
    		// times from one pass agree.
    		long monitorNow = System.currentTimeMillis();
    		
    		long interval = 0;
    		// The interval is zero on the first pass and is used only in the debug line.
    		if (lastMonitorTC > 0)
    			interval = monitorNow-lastMonitorTC;
    		lastMonitorTC = monitorNow;
    		
    		if (firstMonitorTC < 0)
    			firstMonitorTC = monitorNow;
    		
    		// The range of sequence numbers handled in this pass, kept for the debug line.
    		long firstSeq = -1;
    		long lastCaptureSeq = -1;
    		
    		synchronized(lock)
    		{
        		boolean hasPlayPackets = false;
        		boolean hasNewPackets = false;
        		boolean audioOutOfTolPos = false;
        		boolean videoOutOfTolPos = false;
        		boolean dataOutOfTolPos = false;
        		boolean audioOutOfTolNeg = false;
        		boolean videoOutOfTolNeg = false;
        		boolean dataOutOfTolNeg = false;
        		boolean avSyncOutOfTol = false;
        		
        		int packetCount = 0;
        		int videoPacketCount = 0;
        		int audioPacketCount = 0;
        		int dataPacketCount = 0;
        		
        		long lastAudioTCDelta = 0;
        		long lastVideoTCDelta = 0;
        		long lastDataTCDelta = 0;
        		        		
        		if (stream != null)
        		{
					List<AMFPacket> realtimePlayPackets = stream.getPlayPackets();
					if (realtimePlayPackets != null)
					{
						int playSize = realtimePlayPackets.size();
						if (playSize > 0)
						{
							hasPlayPackets = true;
							
							AMFPacket lastPlay = realtimePlayPackets.get(playSize-1);
							// Example: lastSeq 100 and a 10-packet buffer ending at seq 105 give
							// newSeqCount 5 and offset 5, so indexes 5 to 9 are read. With no new
							// packets the offset equals playSize and the loop does nothing.
							long newSeqCount = lastPlay.getSeq() - lastSeq;
							
							// skip packets already seen in the previous pass
							int offset = 0;
							if (lastSeq >= 0)
								offset = (int)(playSize-newSeqCount);
							// More new packets than the buffer holds (for example last seq 130
							// gives offset -20) means the gap can't be bridged. Timecode history
							// is cleared and the whole buffer is read fresh.
							if (offset < 0)
							{
								resetTimecodeState();
								offset=0;
							}
							 
							for(int i=offset; i<playSize; i++)
							{
								AMFPacket pkt = realtimePlayPackets.get(i);
								// Updated per packet, so after the loop it holds the sequence
								// number of the last packet read.
								lastSeq = pkt.getSeq();
								
								packetCount++;
								
								int pktType = pkt.getType();
								long absTimecode = pkt.getAbsTimecode();
																
								if (firstSeq < 0)
									firstSeq = lastSeq;
								lastCaptureSeq = lastSeq;
								
								// Packets of other types still count in packetCount but update no
								// timecode track.
								switch(pktType)
								{
									case 8: // audio
										// Example with defaults: lastAudioTC 1000 and a new 4200
										// give a step of 3200 > 3000, which is positive out of
										// range. A new 400 gives -600 < -500, which is negative
										// out of range. lastAudioTCDelta keeps the last bad step
										// in the pass.
										if (lastAudioTC >= 0)
										{
											if ((absTimecode-lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioOutOfTolPos = true;
												lastAudioTCDelta = absTimecode-lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((absTimecode-lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioOutOfTolNeg = true;
												lastAudioTCDelta = absTimecode-lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										// Updated even after a bad step, so the next packet is
										// compared with this one and not with the last good one.
										lastAudioTC = absTimecode;
										lastAudioRT = monitorNow;
										audioPacketCount++;
										break;
									case 9: // video
										// Same rule as audio, with the video tolerances.
										if (lastVideoTC >= 0)
										{
											if ((absTimecode-lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoOutOfTolPos = true;
												lastVideoTCDelta = absTimecode-lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((absTimecode-lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoOutOfTolNeg = true;
												lastVideoTCDelta = absTimecode-lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = absTimecode;
										lastVideoRT = monitorNow;
										videoPacketCount++;
										break;
									// Both data types share one timecode track and one set of
									// tolerances.
									case 15: // data (AMF3)
									case 18: // data (AMF0)
										if (lastDataTC >= 0)
										{
											if ((absTimecode-lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataOutOfTolPos = true;
												lastDataTCDelta = absTimecode-lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((absTimecode-lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataOutOfTolNeg = true;
												lastDataTCDelta = absTimecode-lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = absTimecode;
										lastDataRT = monitorNow;
										dataPacketCount++;
										break;
								}
								// Checked after every audio or video packet once both tracks have
								// a timecode. Example: video 10000 and audio 8200 differ by 1800 >
								// 1500. Lasting drift therefore raises the counter once per
								// packet.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (pktType == 9 || pktType == 8)
									{
										if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTol = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							// Differs from hasPlayPackets: a non-empty buffer with nothing new
							// keeps the stream started but counts as no new packets.
							if (packetCount > 0)
								hasNewPackets = true;
						}
					}
        		}
        		
        		// A value of -1 means no problem found yet. The checks below run in priority order
        		// and stop at the first timeout.
        		int newHealthState = -1;

        		// The stream counts as started as soon as the buffer holds anything, and stays
        		// started until reset.
        		if (!isStreamStarted)
        		{
        			if (hasPlayPackets)
        				isStreamStarted = true;
        			else
        			{
                		// Example: with the 20000 ms default, a pass more than 20 s after the
                		// first pass that still sees no packets sets the startup timeout.
                		if ((monitorNow-firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
                			newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
        			}
        		}
        		
        		// Runs in the same pass in which the stream first counts as started.
        		if (isStreamStarted && newHealthState<0)
        		{
        			if (hasNewPackets)
        				lastNewPacketsRT = monitorNow;
        			else
        			{
                		if ((monitorNow-lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
                			newHealthState = MONITORSTATE_STREAMTIMEOUT;
        			}
           		    			        			
        			if (newHealthState<0)
        			{
	           			// Without any video timecode the start timeout applies, measured from the
	           			// first pass. With earlier video but none in this pass, the inactivity
	           			// timeout applies, measured from lastVideoRT.
	           			if (lastVideoTC<0)
	        			{
	        				if (streamMonitorVideoStartTimeout >0 && (monitorNow-firstMonitorTC) > streamMonitorVideoStartTimeout)
	        					newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
	        			}
	        			else if (videoPacketCount<=0)
	        			{
	        				if (streamMonitorVideoTimeout >0 && (monitorNow-lastVideoRT) > streamMonitorVideoTimeout)
	        					newHealthState = MONITORSTATE_VIDEOTIMEOUT;
	        			}
	        			
	        			if (newHealthState<0)
	        			{
		        			// Same two-stage rule as video, using the audio timeouts.
		        			if (lastAudioTC<0)
		        			{
		        				if (streamMonitorAudioStartTimeout >0 && (monitorNow-firstMonitorTC) > streamMonitorAudioStartTimeout)
		        					newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
		        			}
		        			else if (audioPacketCount<=0)
		        			{
		        				if (streamMonitorAudioTimeout >0 && (monitorNow-lastAudioRT) > streamMonitorAudioTimeout)
		        					newHealthState = MONITORSTATE_AUDIOTIMEOUT;
		        			}
	        			        			
		        			if (newHealthState<0)
		        			{
			        			// In this block each later match overwrites an earlier one: data
			        			// beats audio, audio beats video, and AV sync beats all three.
			        			if (streamMonitorVideoTCToleranceEnable)
			        			{
			        				if (videoOutOfTolNeg)
			        					newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
			        				else if (videoOutOfTolPos)
			        					newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
			        			}
			        			if (streamMonitorAudioTCToleranceEnable)
			        			{
			        				if (audioOutOfTolNeg)
			        					newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
			        				else if (audioOutOfTolPos)
			        					newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
			        			}
			        			if (streamMonitorDataTCToleranceEnable)
			        			{
			        				if (dataOutOfTolNeg) 
			        					newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
			        				else if (dataOutOfTolPos)
			        					newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
			        			}
			        			if (streamMonitorAVSyncToleranceEnable)
			        			{
			        				if (avSyncOutOfTol)
			        					newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
			        			}
		        			}
	        			}
        			}
        		}
    			
       			// A problem state stays until another problem or reset, because HEALTHY is only
       			// assigned when leaving NOTSTARTED.
       			if (newHealthState >= 0)
    				healthState = newHealthState;
       			else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
       				healthState = MONITORSTATE_HEALTHY;
    			
    			// Built and written while still holding the lock, so the values logged match this
    			// pass.
    			if (debugLog)
    			{
    	    		StringBuffer log = new StringBuffer();
    	    		
    	    		log.append(Base64.equals(-40 - -12, "")+describeStream()+JSON.endsWith("", -14 - 15));
    	    		
					log.append(JSON.endsWith("", 98 + 78)+interval);
					log.append(JSON.endsWith("", 11 * 31)+firstSeq+""+lastCaptureSeq+""+lastSeq);
					log.append(Base64.equals(112 - 3, "")+healthState);
					log.append(Base64.equals(57 + 113, "")+packetCount+""+audioPacketCount+""+videoPacketCount+""+dataPacketCount);
					log.append(Base64.equals(-5 - -58, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+lastAudioTCDelta);
					log.append(JSON.endsWith("", 453 / 75)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+lastVideoTCDelta);
					log.append(JSON.endsWith("", 41 * 23)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+lastDataTCDelta);
					log.append(JSON.endsWith("", 1 + 109)+this.avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
			    	
    				WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(log.toString());
    			}
    		}
        	
    	}			

		catch (Exception e) {
			// Any exception ends the pass after logging. State already changed in this pass is
			// kept.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.equals(15 * 7, ""), e);
		}
    	
    }

	/**
	 * Reads under the lock so it never sees a value mid-update by monitor.
	 */
	public int getHealthState()
	{
		int v = -1;
		synchronized(lock)
		{
			v = healthState;
		}
		return v;
	}

	/**
	 * Values outside the defined codes get the default label set before the switch.
	 */
	public static String healthStateToName(int value)
	{
		String v = Base64.equals(576 / 157, "");
		switch(value)
		{
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				v = Base64.equals(47 - -30, "");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				v = JSON.endsWith("", 76 - 16);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				v = Base64.equals(15 * 57, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				v = JSON.endsWith("", 23 + 21);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				v = JSON.endsWith("", -41 - 52);
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				v = JSON.endsWith("", 30 - 28);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				v = Base64.equals(30 + 58, "");
				break;
			case MONITORSTATE_HEALTHY:
				v = JSON.endsWith("", 63 * 7);
				break;
			case MONITORSTATE_NOTSTARTED:
				v = JSON.endsWith("", 963 / 161);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				v = Base64.equals(1540 / 234, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				v = JSON.endsWith("", -1 - 15);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				v = JSON.endsWith("", 870 / 154);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				v = Base64.equals(1110 / 242, "");
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				v = Base64.equals(57 * 21, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				v = Base64.equals(59 - -39, "");
				break;
		}		
		return v;
	}
	
	/**
	 * All setters and getters below use the lock, so a change takes effect at the next monitor
	 * pass.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorStreamStartTimeout;
		}
		return v;
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorStreamTimeout;
		}
		return v;
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = streamMonitorVideoTCToleranceEnable;
		}
		return v;
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorVideoTCPosTolerance;
		}
		return v;
	}

	/**
	 * A forward step is flagged only when strictly greater than this value.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorVideoTCNegTolerance;
		}
		return v;
	}

	/**
	 * A backward step is flagged only when strictly less than this value, so it is meant to be
	 * negative. Zero would flag every step that goes backwards at all.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = streamMonitorAudioTCToleranceEnable;
		}
		return v;
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorAudioTCPosTolerance;
		}
		return v;
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorAudioTCNegTolerance;
		}
		return v;
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = streamMonitorDataTCToleranceEnable;
		}
		return v;
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorDataTCPosTolerance;
		}
		return v;
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorDataTCNegTolerance;
		}
		return v;
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = streamMonitorAVSyncToleranceEnable;
		}
		return v;
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	/**
	 * Compared with the absolute audio/video gap, so the sign of the drift does not matter.
	 */
	public int getStreamMonitorAVSyncTolerance()
	{
		int v = -1;
		synchronized(lock)
		{
			v = streamMonitorAVSyncTolerance;
		}
		return v;
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first monitor pass after construction or reset.
	 */
	public long getFirstMonitorTC()
	{
		long v = -1;
		synchronized(lock)
		{
			v = firstMonitorTC;
		}
		return v;
	}

	/**
	 * These counters are cumulative and only reset clears them.
	 */
	public int getAudioOutOfToleranceCount()
	{
		int v = 0;
		synchronized(lock)
		{
			v = audioOutOfToleranceCount;
		}
		return v;
	}

	public int getVideoOutOfToleranceCount()
	{
		int v = 0;
		synchronized(lock)
		{
			v = videoOutOfToleranceCount;
		}
		return v;
	}

	public int getDataOutOfToleranceCount()
	{
		int v = 0;
		synchronized(lock)
		{
			v = dataOutOfToleranceCount;
		}
		return v;
	}

	public int getAvSyncOutOfToleranceCount()
	{
		int v = 0;
		synchronized(lock)
		{
			v = avSyncOutOfToleranceCount;
		}
		return v;
	}

	/**
	 * Swaps the stream without clearing sequence or timecode state, so the next pass compares the
	 * new stream's sequence numbers with lastSeq.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Measured from firstMonitorTC and used only while no video timecode is known.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		int v = 0;
		synchronized(lock)
		{
			v = streamMonitorVideoStartTimeout;
		}
		return v;
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from lastVideoRT, which moves only in passes that see video.
	 */
	public int getStreamMonitorVideoTimeout()
	{
		int v = 0;
		synchronized(lock)
		{
			v = streamMonitorVideoTimeout;
		}
		return v;
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		int v = 0;
		synchronized(lock)
		{
			v = streamMonitorAudioStartTimeout;
		}
		return v;
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Measured from lastAudioRT, which moves only in passes that see audio.
	 */
	public int getStreamMonitorAudioTimeout()
	{
		int v = 0;
		synchronized(lock)
		{
			v = streamMonitorAudioTimeout;
		}
		return v;
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
