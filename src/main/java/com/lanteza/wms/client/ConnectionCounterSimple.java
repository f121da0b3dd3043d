/*
 * Keeps thread-safe counts and last-event times for accepted, rejected and closed connections,
 * with a breakdown of rejects by a reason index. Callers report events through incrementAccept,
 * incrementReject and decrement, and each one passes its own Date and millisecond stamp. Every
 * write and every getter locks on this instance, so readers see a consistent set of values. The
 * String getters turn the stored values into text through formatTime and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * The total rises on every accept and every reject. Only the increment methods change these
	 * three fields, so total always equals totalAccepted plus totalRejected.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by the reject reason. With a length of 2, only reasons 0 and 1 are valid. Any other
	 * value throws ArrayIndexOutOfBoundsException in incrementReject and in the by-reason getters.
	 */
	private long[] rejectCountByReason = new long[2];
	
	/**
	 * Rises on each accept and falls only in decrement when useConnectionCounter is true. Rejects
	 * never touch it.
	 */
	private long current = 0;
	/**
	 * Each event keeps both the caller's Date and its long stamp. A stamp of 0 means no event has
	 * been recorded yet, and formatStamp relies on that.
	 */
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];

	public ConnectionCounterSimple()
	{
		resetCounters();
	}
	
	/**
	 * Sets every per-reason slot to zero or null. The loop bound comes from rejectCountByReason,
	 * so all three per-reason arrays must keep the same length.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		// The time and the three counters change inside one block on this instance, so no
		// synchronized getter can see total raised while totalAccepted is not.
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;
			
			total++;
			totalAccepted++;
			current++;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date rejectTime, long rejectStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = rejectTime;
			this.lastConnectRejectedStamp = rejectStamp;
			
			lastConnectRejectedByReasonTime[reason] = rejectTime;
			lastConnectRejectedByReasonStamp[reason] = rejectStamp;
			rejectCountByReason[reason]++;

			total++;
			totalRejected++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean useConnectionCounter, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			
			// When the flag is false, only the disconnect time and stamp are stored, and current
			// stays as it was.
			if(useConnectionCounter)
				current--;
		}		
	}
	
	public synchronized long getCurrent()
	{  
	   return current;  
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}
	
	/**
	 * index is a reject reason, bounded by the per-reason arrays in the same way as in
	 * incrementReject.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int index)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[index]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int index)
	{
		return lastConnectRejectedByReasonStamp[index];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int index)
	{
		return lastConnectRejectedByReasonTime[index];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int index)
	{
		return formatTime(lastConnectRejectedByReasonTime[index]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date date)
	{
		// A null Date, meaning no event yet, returns a fixed string from a helper. Otherwise the
		// date is formatted with a pattern from a helper call, using the default time zone and
		// locale from SystemUtils.
		if(date == null)
			return JSON.endsWith("mascu", -60 - -63);
		return FastDateFormat.getInstance(Base64.equals(51 - -3, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A stamp of 0 means nothing has been recorded. Otherwise the milliseconds elapsed since
		// the stamp are passed on; for example, a stamp taken 1500 ms ago passes 1500.
		if(stamp == 0)
			return Base64.equals(54 + 69,"59+;-");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
