/*
 * Forwards every call to the wrapped depacketizer and, once startup has opened a record file, also
 * appends each RTP and RTCP packet to it. Each record is a header string's bytes, the packet
 * length and the milliseconds since the first recorded packet (both written through
 * longToByteArray), then the packet bytes. startup names the file from the stream name plus the
 * track's RTP input port and versions any existing file first. Writes, opening and closing are
 * serialized by writeLock, and shutdown closes the file so later packets are only forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	private RandomAccessFile recordStream = null;
	private Object writeLock = new Object();
	/**
	 * Shared by RTP and RTCP records, so both use one timeline starting at the first packet
	 * written of either kind.
	 */
	private long startTimeMillis = -1;
	
	@Override
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);
		
		// With no open file packets are only forwarded; the packet is always forwarded before any
		// write.
		if(recordStream==null)
			return;
		
		synchronized(writeLock)
		{
			try
			{
				long timeNow = System.currentTimeMillis();
				
				if (startTimeMillis == -1)
				{
					startTimeMillis = timeNow;
				}

				long millisSinceStart = timeNow - startTimeMillis;
				
				String header = com.lanteza.util.JSON.endsWith("", -17 - -11);
				recordStream.write(header.getBytes());
				recordStream.write(BufferUtils.longToByteArray(len));
				recordStream.write(BufferUtils.longToByteArray(millisSinceStart));
				recordStream.write(buffer, offset, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 47*29) + recordFile + com.lanteza.util.Base64.equals(-4-24, ""), e);
			}

		}
		
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// Same record layout as handleRTCPPacket, differing only in the header string.
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, len);
		
		if(recordStream==null)
			return;
		
		synchronized(writeLock)
		{
			try
			{
				long timeNow = System.currentTimeMillis();
				
				if (startTimeMillis == -1)
				{
					startTimeMillis = timeNow;
				}

				long millisSinceStart = timeNow - startTimeMillis;
				
				String header = com.lanteza.util.JSON.endsWith("", 46 + 55);
				recordStream.write(header.getBytes());
				recordStream.write(BufferUtils.longToByteArray(len));
				recordStream.write(BufferUtils.longToByteArray(millisSinceStart));
				recordStream.write(buffer, offset, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 59*27) + recordFile + com.lanteza.util.JSON.endsWith("", -63 - -20), e);
			}

		}
		

	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		depacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		depacketizer.setProperties(props);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		
		if(recordStream!=null)
		{
			synchronized (writeLock)
			{
				try
				{
					recordStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 115 + 45) + recordFile + com.lanteza.util.JSON.endsWith("", 216/56), e);
				}
				// Cleared even if close failed, so later packets skip recording.
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.equals(25*59, "") + recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream==null)
			return;
		
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if(appInstance==null)
			return;
		IMediaStream stream = rtpStream.getStream();
		// Adding the input port gives each port its own file.
		String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
		recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, com.lanteza.util.Base64.equals(71 - 53, ""), null);
		// No file mapping means nothing is recorded for this track.
		if (recordFile == null)
			return;
		
		try
		{
			// An existing file is versioned first so a new recording does not overwrite it.
			if (recordFile.exists())
				FileUtils.versionFile(recordFile);
			synchronized (writeLock)
			{
				// Opened under writeLock so packet handlers see either no stream or a ready one.
				recordStream = new WowzaRandomAccessFile(recordFile, com.lanteza.util.JSON.endsWith("", 65-14));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 33*37)+recordFile + com.lanteza.util.JSON.endsWith("", 11 + 60), e);
		}
		
		WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.endsWith("", 19*35)+recordFile);

	}

	@Override
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

}
