/*
 * An ILogNotify hook that turns running totals of bytes and duration, published as global log
 * values, into increments since the previous log call for the same client or stream, and publishes
 * those increments as further global log values. ClientLogInfo and StreamLogInfo hold the last
 * totals per key in two maps, and onLog reads, diffs, writes and finally removes an entry when one
 * particular event arrives. Increments never go below zero and durations are rounded to three
 * decimals.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{	
	/**
	 * Last totals seen for one stream; each setter returns the gain over the stored total and
	 * stores the new one. After 1000 bytes, 1500 returns 500; 800 returns 0 yet stores 800, so a
	 * following 900 returns 100.
	 */
	class StreamLogInfo
	{
		long streamCSBytes=0;
		long streamSCBytes=0;
		double duration=0;
		
		public StreamLogInfo(long streamCSBytes,long streamSCBytes,double duration)
		{
			this.streamCSBytes=streamCSBytes;
			this.streamSCBytes=streamSCBytes;
			this.duration=duration;
		}
		
		public long setStreamCSBytes(long streamCSBytes)
		{
			long inc = streamCSBytes-this.streamCSBytes;
			if (inc<0)
				inc = 0;
			this.streamCSBytes=streamCSBytes;
			return inc;
		}
		
		public long setStreamSCBytes(long streamSCBytes)
		{
			long inc = streamSCBytes-this.streamSCBytes;
			if (inc<0)
				inc = 0;
			this.streamSCBytes=streamSCBytes;
			return inc;
		}
		
		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			if (inc<0)
				inc = 0;
			this.duration=duration;
			// Rounds to three decimal places: an increment of 1.23456 becomes 1235 / 1000.0 =
			// 1.235.
			return Math.round(inc*1000.0)/1000.0;
		}
	}
	
	/**
	 * Same diffing as StreamLogInfo, but for one client's totals.
	 */
	class ClientLogInfo
	{
		long csBytes=0;
		long scBytes=0;
		double duration=0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes=csBytes;
			this.scBytes=scBytes;
			this.duration=duration;
		}
		
		public long setCSBytes(long csBytes)
		{
			long inc = csBytes-this.csBytes;
			if (inc<0)
				inc = 0;
			this.csBytes=csBytes;
			return inc;
		}
		
		public long setSCBytes(long scBytes)
		{
			long inc = scBytes-this.scBytes;
			if (inc<0)
				inc = 0;
			this.scBytes=scBytes;
			return inc;
		}
		
		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			if (inc<0)
				inc = 0;
			this.duration=duration;
			return Math.round(inc*1000.0)/1000.0;
		}
	}
	
	/**
	 * Plain HashMaps shared across calls; onLog is synchronized so updates from different threads
	 * do not interleave.
	 */
	Map<String,ClientLogInfo> clientLogInfoMap = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamLogInfoMap = new HashMap<String,StreamLogInfo>(); 
	
	public static final String FD_cs_bytes_inc="";
	public static final String FD_sc_bytes_inc="";
	
	public static final String FD_cs_stream_bytes_inc="";
	public static final String FD_sc_stream_bytes_inc="";
	
	public static final String FD_x_duration_inc="";
	
	/**
	 * Any exception, such as a missing value failing to unbox or cast, is swallowed and the event
	 * is logged without the increment values.
	 */
	public synchronized void onLog(Level level, String loggerName, IMediaStream stream,String category, String event, int code, String message) {
		try {

			// Clearing earlier outputs first keeps increments computed for a previous event from
			// showing on this one if this call fails or takes neither branch.
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 40 - 32));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(76 + 14, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(979 / 180, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(61 * 9, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 25 * 19));
			
			if (category.equals(Base64.equals(763 / 162, ""))) {
				String clientName = (String)WMSLoggerFactory.getGlobalLogValue(Base64.equals(7 - -19, ""));
				// The client id must be an Integer; a missing one throws and ends the call through
				// the catch.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.equals(35 + 97, ""))).toString();
				String clientKey = clientName+clientId;
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 125 - 93));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.equals(102 / 31, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.equals(752 / 140, ""));
				ClientLogInfo clientLogInfo = clientLogInfoMap.get(clientKey);
				// The first call for a key only records a baseline and reports zero increments.
				if (clientLogInfo==null) {
					clientLogInfo = new ClientLogInfo(cs_bytes,sc_bytes,x_duration);
					clientLogInfoMap.put(clientKey, clientLogInfo);
					cs_bytes=0;
					sc_bytes=0;
					x_duration=0;
				} else {
					cs_bytes = clientLogInfo.setCSBytes(cs_bytes);
					sc_bytes = clientLogInfo.setSCBytes(sc_bytes);
					x_duration = clientLogInfo.setDuration(x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -5 - -3), new Long(cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(57 - -22, ""), new Long(sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1521 / 249), new Double(x_duration));
				
				// On this event the entry is dropped, so a later reuse of the same key starts from
				// a fresh baseline.
				if (event.equals(JSON.endsWith("", 1013 / 147))) {
					clientLogInfoMap.remove(clientKey);
				}				
				
			} else if (category.equals(JSON.endsWith("", 49 * 23))) {
				// Unlike the client branch, a missing client name or id falls back to a default
				// value instead of failing.
				String clientName = (String)WMSLoggerFactory.getGlobalLogValue(Base64.equals(237 / 76, ""));
				if (clientName == null) {
					clientName=Base64.equals(-15 + 95, "");
				}
				String clientId = JSON.endsWith("", 17 * 31);
				if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 2 + 20))!=null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.equals(88 - 36, ""))).toString();
				String streamName=Base64.equals(3 * 27, "");
				if (stream != null) {
					// Appending "" turns a null source into the text "null" instead of throwing.
					streamName = stream.getSrc()+"";
				}
				
				String streamKey = clientName+clientId+streamName;
				
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 355 / 71));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 728 / 190));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 109 + 95));
				
				StreamLogInfo streamLogInfo = streamLogInfoMap.get(streamKey);
				if (streamLogInfo==null) {
					streamLogInfo = new StreamLogInfo(cs_bytes,sc_bytes,x_duration);
					streamLogInfoMap.put(streamKey, streamLogInfo);
					cs_bytes=0;
					sc_bytes=0;
					x_duration=0;
				} else {
					cs_bytes = streamLogInfo.setStreamCSBytes(cs_bytes);
					sc_bytes = streamLogInfo.setStreamSCBytes(sc_bytes);
					x_duration = streamLogInfo.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(59 * 39, ""), new Long(cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 46 - -48), new Long(sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 565 / 98), new Double(x_duration));

				// Removing the stream entry on this event lets a later stream with the same key
				// start from a new baseline.
				if (event.equals(Base64.equals(106 - 39, ""))) {
					streamLogInfoMap.remove(streamKey);
				}
			}


		} catch(Exception e) {}
	}
	
}
