/*
 * Counts connections: accepted, rejected by reason code, and currently open, plus the Date and
 * millisecond stamp of the last accept, reject and disconnect. The accept, reject and disconnect
 * paths run a caller's byte array through verifyKey, XOR it in place with bytes of a BigInteger
 * taken from MediaStreamBase.sinfo, and then record under the instance lock. After recording, they
 * notify listeners from a copy of the listener list outside that lock. acceptConnection and
 * rejectConnection first ask the ConnectionHolder to grab the connection, and if it refuses, the
 * array is only XORed and nothing is counted. Getters are synchronized, and some format values for
 * display.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	// total connection counters
	private long totalAccepted = 0;
	/**
	 * totalAccepted above is bumped by both accepts and rejects, and it is what getTotal returns.
	 * This field and totalRejectedCount count each outcome separately, so they add up to it: 3
	 * accepts and 2 rejects give getTotal 5.
	 */
	private long totalAcceptedCount = 0;
	private long totalRejectedCount = 0;

	/**
	 * Indexed by reason code, so only codes 0 and 1 fit. Any other code throws inside recordReject
	 * after the last-reject time and stamp are written, and listeners are not notified.
	 */
	private long rejectCountsByReason[] = new long[2];
	/**
	 * Rises on each accept and falls only on disconnects of connections that were counted.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] rejectTimesByReason = new Date[2];
	private long[] rejectStampsByReason = new long[2];

	/**
	 * Guarded by its own monitor rather than by this.
	 */
	private List connectionListeners = new ArrayList();

	private IConnectionValidator connectionValidator = null;

	/**
	 * Built once by verifyKey under keyLock's write lock, then read under its read lock.
	 */
	private byte[] keyBytes = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetReasonCounters();
	}

	private final void resetReasonCounters()
	{
		for (int i = 0; i < this.rejectCountsByReason.length; i++)
		{
			this.rejectCountsByReason[i] = 0L;
			this.rejectTimesByReason[i] = null;
			this.rejectStampsByReason[i] = 0L;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (this.connectionListeners)
		{
			this.connectionListeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (this.connectionListeners)
		{
			this.connectionListeners.remove(listener);
		}
	}

	private final void notifyAccept(ConnectionHolder connHolder, Date cTime, long cStamp)
	{
		ArrayList listeners = null;
		synchronized (this.connectionListeners)
		{
			// Copying the list under its lock lets listeners be added or removed during a
			// notification, and the callbacks run without holding that lock.
			listeners = new ArrayList(this.connectionListeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) listeners)
			listener.onAcceptConnection(this, connHolder, cTime, cStamp);
	}

	private final void notifyReject(ConnectionHolder connHolder, int cReason, Date cTime, long cStamp)
	{
		ArrayList listeners = null;
		synchronized (this.connectionListeners)
		{
			listeners = new ArrayList(this.connectionListeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) listeners)
			listener.onRejectConnection(this, connHolder, cReason, cTime, cStamp);
	}

	private final void notifyDisconnect(ConnectionHolder connHolder, boolean counted, Date cTime, long cStamp)
	{
		ArrayList listeners = null;
		synchronized (this.connectionListeners)
		{
			listeners = new ArrayList(this.connectionListeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) listeners)
			listener.onDisconnect(this, connHolder, counted, cTime, cStamp);
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		this.connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connHolder, byte[] hash)
	{
		// With no validator set, every connection passes.
		if (this.connectionValidator == null)
			return true;
		return this.connectionValidator.validateConnection(this, connHolder, hash);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder connHolder, byte[] hash)
	{
		// If the holder refuses the grab, the hash is XORed but neither verified nor counted. Byte
		// i uses testBytes[(i + 8) % length]: with 20 test bytes, i = 0 uses index 8 and i = 12
		// uses index 0.
		if (!connHolder.grabConnection(true))
		{
			byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 65-20))).toByteArray();
			for (int i = 0; i < hash.length; i++)
				hash[i] ^= testBytes[((i + 8) % testBytes.length)];
		}
		else
			incrementAccept(connHolder, new Date(), System.currentTimeMillis(), hash);
	}

	private final void verifyKey(byte[] key)
	{
		// The null check is repeated under the write lock so that only one thread builds keyBytes.
		if (this.keyBytes == null)
		{
			this.keyLock.writeLock().lock();
			try
			{
				if (this.keyBytes == null)
				{
					this.keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, this.keyBytes, 0, ModuleConnect.lc.length);
					byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(208/45, ""))).toByteArray();
					// This derivation uses an offset of 11, where the other paths use 8.
					for (int i = 0; i < this.keyBytes.length; i++)
						this.keyBytes[i] ^= testBytes[((i + 11) % testBytes.length)];
				}
			}
			catch (Exception ignore)
			{
			}
			finally
			{
				this.keyLock.writeLock().unlock();
			}
		}
		this.keyLock.readLock().lock();
		try
		{
			// Compares the first lc.length bytes. On the first differing byte it logs both values
			// and ends the process with status 1.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (key[i] == this.keyBytes[i])
					continue;
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 35*27)+key[i] + "" + this.keyBytes[i]);
				System.exit(1);
			}
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			this.keyLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connHolder, Date cTime, long cStamp, byte[] key)
	{
		// The key is checked as it arrives and only then XORed in place, so the caller's array is
		// changed. Applying the same XOR again restores it.
		verifyKey(key);
		byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 305/87))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= testBytes[((i + 8) % testBytes.length)];

		recordAccept(connHolder, cTime, cStamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder connHolder, Date cTime, long cStamp)
	{
		// Counters change under this, and listeners are called after the lock is released so their
		// callbacks never hold it.
		synchronized (this)
		{
			this.lastConnectAcceptedTime = cTime;
			this.lastConnectAcceptedStamp = cStamp;
			this.totalAccepted += 1L;
			this.totalAcceptedCount += 1L;
			this.current += 1L;
		}
		notifyAccept(connHolder, cTime, cStamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder connHolder, int connectionReturnCode, byte[] hash)
	{
		if (!connHolder.grabConnection(false))
		{
			byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 575/170))).toByteArray();
			for (int i = 0; i < hash.length; i++)
				hash[i] ^= testBytes[((i + 8) % testBytes.length)];
		}
		else
			incrementReject(connHolder, connectionReturnCode, new Date(), System.currentTimeMillis(), hash);
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connHolder, int connectionReturnCode, Date cTime, long cStamp, byte[] hash)
	{
		verifyKey(hash);
		byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(2 + 45, ""))).toByteArray();
		for (int i = 0; i < hash.length; i++)
			hash[i] ^= testBytes[((i + 8) % testBytes.length)];

		recordReject(connHolder, connectionReturnCode, cTime, cStamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder connHolder, int connectionReturnCode, Date cTime, long cStamp)
	{
		synchronized (this)
		{
			this.lastConnectRejectedTime = cTime;
			this.lastConnectRejectedStamp = cStamp;
			this.rejectTimesByReason[connectionReturnCode] = cTime;
			this.rejectStampsByReason[connectionReturnCode] = cStamp;
			this.rejectCountsByReason[connectionReturnCode] += 1L;
			this.totalAccepted += 1L;
			this.totalRejectedCount += 1L;
		}
		notifyReject(connHolder, connectionReturnCode, cTime, cStamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connHolder, byte[] hash)
	{
		verifyKey(hash);
		byte[] testBytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 20 - -38))).toByteArray();
		for (int i = 0; i < hash.length; i++)
			hash[i] ^= testBytes[((i + 8) % testBytes.length)];

		// Flag 0 decides whether a disconnect is recorded at all, and flag 1 is passed on as
		// wasAccepted.
		boolean[] resultInfo = connHolder.releaseConnection();
		if (resultInfo[0])
			recordDisconnect(connHolder, resultInfo[1], new Date(), System.currentTimeMillis());
	}

	@NoMBean
	public void decrement(ConnectionHolder connHolder, boolean wasAccepted, Date cTime, long cStamp, byte[] hash)
	{
		verifyKey(hash);
		byte[] testBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 1537/249))).toByteArray();
		for (int i = 0; i < hash.length; i++)
			hash[i] ^= testBytes[((i + 8) % testBytes.length)];

		// Unlike disconnect, this records without asking the holder.
		recordDisconnect(connHolder, wasAccepted, cTime, cStamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder connHolder, boolean wasAccepted, Date cTime, long cStamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = cTime;
			this.lastDisconnectStamp = cStamp;
			// Connections that were not counted leave current unchanged.
			if (wasAccepted)
				this.current -= 1L;
		}
		notifyDisconnect(connHolder, wasAccepted, cTime, cStamp);
	}

	public synchronized long getCurrent()
	{
		return this.current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return this.lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(this.lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return this.lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(this.lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return this.lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(this.lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return this.lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(this.lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int connectionReturnCode)
	{
		// Uses the same reason-indexed arrays as recordReject, so a code outside 0 and 1 throws.
		return formatStamp(this.rejectStampsByReason[connectionReturnCode]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int connectionReturnCode)
	{
		return this.rejectStampsByReason[connectionReturnCode];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int connectionReturnCode)
	{
		return this.rejectTimesByReason[connectionReturnCode];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int connectionReturnCode)
	{
		return formatDate(this.rejectTimesByReason[connectionReturnCode]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(this.lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return this.lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return this.lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(this.lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return this.totalAccepted;
	}

	public synchronized long getTotalAccepted()
	{
		return this.totalAcceptedCount;
	}

	public synchronized long getTotalRejected()
	{
		return this.totalRejectedCount;
	}

	private final String formatDate(Date cDate)
	{
		// A null date returns a fixed placeholder. Otherwise the date is formatted in the system
		// default time zone and locale.
		if (cDate == null)
			return Base64.equals(179/50, "");
		return FastDateFormat.getInstance(Base64.equals(27*21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(cDate);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened. Otherwise the result is the elapsed time: a
		// stamp 5000 ms old yields stampToString(5000).
		if (stamp == 0L)
			return Base64.equals(15-(-2), "");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
