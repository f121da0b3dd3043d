/*
 * Counts connections against a license type in the same way as ConnectionCounterSimple, but each
 * count-changing call first checks a caller-supplied license byte array. That check compares the
 * array with a lazily built reference copy and ends the process on a mismatch. After the check,
 * each path XORs the caller's array in place with a key from MediaStreamBase.sinfo, then records
 * the event under the instance lock. Registered ILicenseNotify listeners are then told about the
 * event outside that lock. acceptConnection, rejectConnection and disconnect first ask the
 * LicenseHolder whether the event counts; incrementAccept, incrementReject and decrement skip that
 * step.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set only in the constructor and returned by getLicenseType. It plays no part in counting.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by the reject reason. Its length of 2 allows only reasons 0 and 1; any other reason
	 * throws in recordReject.
	 */
	private long[] rejectCountByReason = new long[2];
	
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];
	
	/**
	 * When null, validateNewConnection allows every connection. It is set through the synchronized
	 * setter.
	 */
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	/**
	 * The reference bytes that verifyLicense compares against. They are built once, on first use,
	 * under the write lock of licenseLock.
	 */
	private byte[] licenseBytes = null;
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}
	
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
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		licenseValidator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] licenseBytes)
	{
		// With no validator installed, every new connection is allowed.
		if(licenseValidator == null)
			return true;

		return licenseValidator.validateLicense(this, licenseHolder, licenseBytes);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] licenseBytes)
	{
		// If the holder refuses the connection, nothing is counted and no listener is called. The
		// caller's array is still XORed in place, so it ends up changed in the same way as on the
		// counted path.
		if(!licenseHolder.grabConnection(true))
		{
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 19 * 15))).toByteArray();
			for(int i=0;i<licenseBytes.length;i++)
				licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);
			return;
		}
		
		incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), licenseBytes);
	}
	
	/**
	 * The check is done twice. The first check skips the lock once the copy exists. The second,
	 * under the write lock, stops two threads from both building it. Any exception while building
	 * is swallowed, and the write lock is still released in finally.
	 */
	private final void verifyLicense(byte[] licenseBytes)
	{
		if(this.licenseBytes == null)
		{
			licenseLock.writeLock().lock();
			try
			{
				if(this.licenseBytes == null)
				{
					// The bytes are copied from ModuleConnect.lc and then XORed with key offset
					// 11. The original array is left unchanged.
					this.licenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, this.licenseBytes, 0, ModuleConnect.lc.length);
					byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", -66 - -54))).toByteArray();
					for(int i=0;i<this.licenseBytes.length;i++)
						this.licenseBytes[i] = (byte) (this.licenseBytes[i] ^ key[(i+11)%key.length]);
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				licenseLock.writeLock().unlock();
			}
		}
		
		licenseLock.readLock().lock();
		try
		{
			// Compares the first ModuleConnect.lc.length bytes. A single differing byte logs both
			// values and calls System.exit(1). Exceptions thrown in the loop are caught and
			// ignored.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if(licenseBytes[i] != this.licenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(788 / 163,"") + licenseBytes[i] + "" + this.licenseBytes[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e){}
		finally
		{
			licenseLock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp, byte[] licenseBytes)
	{
		// The check must run before the XOR below, because the XOR changes the caller's bytes in
		// place. Applying XOR again with the same key and offset restores them; for example, 0x05
		// ^ 0x03 gives 0x06, and 0x06 ^ 0x03 gives 0x05 again.
		this.verifyLicense(licenseBytes);
		
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(43 + 8, ""))).toByteArray();
		for(int i=0;i<licenseBytes.length;i++)
			licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);
		recordAccept(licenseHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		// Counters change under this instance's lock. Listeners are called after the lock is
		// released, so their callbacks never hold the counter monitor while they run.
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;
			
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAccept(licenseHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int rejectReason, byte[] licenseBytes)
	{
		// A refused reject leaves the counters and listeners untouched, but the caller's bytes are
		// still XORed.
		if(!licenseHolder.grabConnection(false))
		{
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 45 * 63))).toByteArray();
			for(int i=0;i<licenseBytes.length;i++)
				licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);
			return;
		}
		incrementReject(licenseHolder, rejectReason, new Date(), System.currentTimeMillis(), licenseBytes);
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date rejectTime, long rejectStamp, byte[] licenseBytes)
	{
		// The check runs first and the XOR second, as in incrementAccept.
		this.verifyLicense(licenseBytes);
		
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 701 / 114))).toByteArray();
		for(int i=0;i<licenseBytes.length;i++)
			licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);
		recordReject(licenseHolder, reason, rejectTime, rejectStamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date rejectTime, long rejectStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = rejectTime;
			this.lastConnectRejectedStamp = rejectStamp;
			
			// If reason is outside 0 or 1, the exception is thrown after the overall last-reject
			// time and stamp are already set, but before any counter rises.
			lastConnectRejectedByReasonTime[reason] = rejectTime;
			lastConnectRejectedByReasonStamp[reason] = rejectStamp;
			rejectCountByReason[reason]++;

			total++;
			totalRejected++;
		}
		
		notifyReject(licenseHolder, reason, rejectTime, rejectStamp);
	}
	
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] licenseBytes)
	{
		this.verifyLicense(licenseBytes);
		
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 61 * 55))).toByteArray();
		for(int i=0;i<licenseBytes.length;i++)
			licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);
		// releaseConnection returns a pair. ret[0] decides whether the disconnect is recorded at
		// all, and ret[1] becomes useConnectionCounter, which decides whether current falls.
		boolean[] ret = licenseHolder.releaseConnection();
		
		if(ret[0])
		{
			// The time and stamp are taken here, only when the disconnect is recorded.
			Date lastDisconnectTime = new Date();
			long lastDisconnectStamp = System.currentTimeMillis();
			
			recordDisconnect(licenseHolder, ret[1], lastDisconnectTime, lastDisconnectStamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean useConnectionCounter, Date lastDisconnectTime, long lastDisconnectStamp, byte[] licenseBytes)
	{
		// Unlike disconnect, this path skips the holder. The caller supplies the flag and both
		// times directly.
		this.verifyLicense(licenseBytes);
		
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 23 * 13))).toByteArray();
		for(int i=0;i<licenseBytes.length;i++)
			licenseBytes[i] = (byte) (licenseBytes[i] ^ key[(i+8)%key.length]);

		recordDisconnect(licenseHolder, useConnectionCounter, lastDisconnectTime, lastDisconnectStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean useConnectionCounter, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			
			// When the flag is false, only the last-disconnect time and stamp change. Listeners
			// are still notified either way.
			if(useConnectionCounter)
				current--;
		}		
		
		notifyDisconnect(licenseHolder, useConnectionCounter, lastDisconnectTime, lastDisconnectStamp);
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
		// A null Date returns a fixed string from a helper. Otherwise a helper supplies the
		// pattern, used with the SystemUtils default time zone and locale.
		if(date == null)
			return Base64.equals(534 / 153, "");
		return FastDateFormat.getInstance(JSON.endsWith("", 1345 / 204), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A stamp of 0 means no event. Otherwise the milliseconds elapsed since the stamp are
		// passed on; for example, now minus a stamp from 2000 ms ago gives 2000.
		if(stamp == 0)
			return Base64.equals(-41 - -53,"");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
	
	/**
	 * Not synchronized, because licenseType is assigned only in the constructor.
	 */
	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify inotify)
	{
		// The list is an ArrayList, so adding the same listener twice makes it receive each event
		// twice.
		synchronized(licenseListeners)
		{
			licenseListeners.add(inotify);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify inotify)
	{
		synchronized(licenseListeners)
		{
			// ArrayList.remove takes out only the first matching entry, so a listener added twice
			// stays registered once.
			licenseListeners.remove(inotify);
		}
	}
	
	private final void notifyAccept(LicenseHolder licenseHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			// The listeners are copied under the list's lock and called from the copy. A callback
			// can then add or remove listeners without causing ConcurrentModificationException and
			// without blocking other registrations.
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify inotify : list)
		{
			inotify.onAcceptLicense(this, licenseHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
		}
	}

	private final void notifyReject(LicenseHolder licenseHolder, int rejectReason, Date rejectTime, long rejectStamp)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			// A snapshot is taken for the same reason as in notifyAccept. A listener that throws
			// stops the listeners after it from being called.
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify inotify : list)
		{
			inotify.onRejectLicense(this, licenseHolder, rejectReason, rejectTime, rejectStamp);
		}
	}
	
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean useConnectionCounter, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			// A snapshot is taken for the same reason as in notifyAccept. The flag passed on is
			// the value used for current.
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify inotify : list)
		{
			inotify.onDisconnect(this, licenseHolder, useConnectionCounter, lastDisconnectTime, lastDisconnectStamp);
		}
	}
}
