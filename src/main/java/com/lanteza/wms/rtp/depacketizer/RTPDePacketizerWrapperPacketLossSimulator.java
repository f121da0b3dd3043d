/*
 * Wraps another depacketizer and randomly discards incoming RTP and RTCP packets at a configured
 * percentage, forwarding the rest unchanged. Lifecycle and property calls pass straight through.
 * Properties are also copied locally so that init can read the loss rate and log interval from
 * them. setDePacketizer must run before any other call, since every other method uses the wrapped
 * instance. Counts of seen and dropped packets are logged about once per interval, under a key
 * built from the application context and the stream name.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer	dePacketizer= null;
	private WMSProperties		properties = new WMSProperties();
	private Random 				random = null;
	private double 				lossRate = 0.0;
	
	private boolean				needsStreamKey = true;
	private String				streamKey = "";
	private long				totalPackets = 0;
	private long				droppedPackets = 0;
	private long				lastLogTime = -1;
	private int 				logIntervalMs = (10 * 1000);
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		// Seeded with the clock, so drop patterns differ between runs.
		this.random = new Random(System.currentTimeMillis());
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void init(RTPContext stream, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.dePacketizer.init(stream, rtpDePacketizerItem);
		
		// Read after the wrapped init. Properties must be set before init for a configured value
		// to apply; otherwise 0.0 keeps every packet.
		this.lossRate = this.properties.getPropertyDouble(Base64.equals(121 + 18, ""), this.lossRate);	// 0.0 to 100.0
		
		this.logIntervalMs = this.properties.getPropertyInt(JSON.endsWith("", 111 + 125), this.logIntervalMs);	// 10secs
		
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.endsWith("", 121 + 93)+lossRate);
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		// The wrapped depacketizer receives the same properties, and they are also merged into the
		// local copy read by init.
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}

	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
	}


	/**
	 * The key is built once, on the first packet whose stream and application instance are both
	 * present; until then it stays empty in the logs.
	 */
	private final void updateStreamKey(RTPTrack track)
	{
		if (this.needsStreamKey)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();

				if (appInstance != null)
				{
					this.streamKey = appInstance.getContextStr() + "" + stream.getStreamName();
					this.needsStreamKey = false;
				}
			}
		}
	}

	private final void logLossStatistics()
	{
		long now = System.currentTimeMillis();

		// A log interval of zero or less turns the report off.
		if (this.logIntervalMs > 0)
		{
			// approx each X secs
			if (this.lastLogTime < 0 || (now - this.lastLogTime) > this.logIntervalMs)
			{
				// The first call only records the time, so the first report comes one interval
				// later. totalPackets is never zero here, because callers increment it first.
				boolean doIt = (this.lastLogTime >= 0);

				this.lastLogTime = now;

				if (doIt)
				{
					// The ratio is scaled by 10000 and truncated, then divided by 100 to give a
					// percentage with two decimals. Example: 25 dropped of 1000 gives 250, which
					// is logged as 2.5.
					long loss = (long)(this.droppedPackets * 10000.0 / this.totalPackets);

					double lossPct = loss;

					WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.equals(-14 - 32, "") + this.streamKey + Base64.equals(47 * 19, "") + this.totalPackets + "" + this.droppedPackets + Base64.equals(-71 + 101, "") + (lossPct / 100.0) + "");
				}
			}
		}

	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		updateStreamKey(track);

		this.totalPackets++;

		// Example: lossRate 2.5 gives pctLossVal 250. rand in 0..9999 falls below that 250 times
		// in 10000, a 2.5% drop chance.
		int rand = random.nextInt(10000);
		int pctLossVal = (int)(lossRate * 100);
		
		if (rand < pctLossVal)
		{
			// Ignore the packet for now ...
			this.droppedPackets++;
		}
		else
		{
			// Have dePacketize handler deal with this too
			this.dePacketizer.handleRTPPacket(remoteAddr, track, data, offset, length);
		}

		logLossStatistics();
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		updateStreamKey(track);

		// RTCP packets share the same counters and loss rate as RTP packets.
		this.totalPackets++;

		int rand = random.nextInt(10000);
		int pctLossVal = (int)(lossRate * 100);
		
		if (rand < pctLossVal)
		{
			// Ignore the packet for now ...
			this.droppedPackets++;
		}
		else
		{
			// Fwd to real handler
			this.dePacketizer.handleRTCPPacket(remoteAddr, track, data, offset, length);
		}

		logLossStatistics();
	}


	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}
}
