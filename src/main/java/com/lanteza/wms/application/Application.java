/*
 * Manages the named application instances of one virtual host: it creates them on demand when
 * looked up, unloads them on shutdown, on explicit removal or after an idle timeout, and sums
 * their I/O and connection statistics. The instance map is guarded by the virtual host's
 * application read/write lock. Reads copy it under the read lock, and every insert or removal
 * happens under the write lock. Each new instance gets connection and license notifiers that pass
 * events into this application's counters and check the byte arrays those counters hand back,
 * ending the process on a mismatch. The running flag, once cleared, stops new instances from being
 * created.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	public static final String APPLICATION_RELATIVEPATH = "";
	
	private String appName = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName in getAppInstance and
	 * shutdownAppInstance. Only touched while holding vHost.getApplicationLock().
	 */
	private Map<String,IApplicationInstance> appInstances = new HashMap<String,IApplicationInstance>();
	
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * One I/O counter per license type, indexed 0..7. updateIOPerformance(int) and
	 * getIoPerformanceCounter(int) index it directly, so a type of 8 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
	/**
	 * Clone of ioCounter kept by the previous addIOPerformance call and passed as the baseline to
	 * addDifference. It is null until the first call.
	 */
	private IOPerformanceCounter lastIoCounter = null;
	private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters indexed by license type, while the I/O and connection arrays hold
	 * eight. The notifiers index this array with counter.getLicenseType() without a bounds check.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * One simple counter per connection type, indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier, so valid types are 0..7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Once false, getAppInstance stops creating instances and getApplicationPath stops creating
	 * the directory. Nothing in this class sets it back to true.
	 */
	private boolean running = true;
	
	static class KeyHolder {static byte[] key = {};}
	public static byte[] getX() {return KeyHolder.key;}
	
    /**
     * One loop fills both eight-slot arrays, so ioCounters and connectionCounters must keep the
     * same length. Each license counter gets its own index as its type and shares the single
     * licenseValidator.
     */
    public Application(String appName, IVHost vhost)
    {
    	this.appName = appName;
    	this.vHost = vhost;
    	for(int i=0;i<this.ioCounters.length;i++)
    	{
    		this.ioCounters[i] = new IOPerformanceCounter();
    		this.connectionCounters[i] = new ConnectionCounterSimple();
    	}
    	for(int i=0;i<this.licenseCounters.length;i++)
    	{
    		this.licenseCounters[i] = new LicenseCounter(i);
    		this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
    	}
    }

    /**
     * Validates a license by XORing the caller's lc array in place with the bytes of a BigInteger
     * read from MediaStreamBase.sinfo, then delegates to the virtual host's license validator. The
     * key index starts at offset 8 and wraps: with a 4-byte key, lc[0] uses key byte (0+8)%4 = 0
     * and lc[5] uses byte 1. vHost must be a VHost, or the cast throws ClassCastException.
     */
    class LicenseValidator implements ILicenseValidator
    {
    	private Application app = null;
    	public LicenseValidator(Application app)
    	{
    		this.app = app;
    	}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc) 
		{
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",21*49));
			byte[] expb = exp.toByteArray();
			
			// Mutates the caller's array, so the caller must not rely on lc keeping its original
			// contents after validation.
			for(int i=0;i<lc.length;i++)
				lc[i] = (byte) (lc[i] ^ expb[(i+8) % expb.length]);

			return ((VHost)this.app.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, lc);
		}
    }

    /**
     * Same pattern as LicenseValidator, applied to connections: lc is XORed in place with key
     * bytes starting at offset 8, then passed to the virtual host's connection validator.
     */
    class ConnectionValidator implements IConnectionValidator
    {
    	private Application app = null;
    	public ConnectionValidator(Application app)
    	{
    		this.app = app;
    	}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc) 
		{
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",903/227));
			byte[] expb = exp.toByteArray();
			
			for(int i=0;i<lc.length;i++)
				lc[i] = (byte) (lc[i] ^ expb[(i+8) % expb.length]);

			return ((VHost)this.app.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, lc);
		}
    }

	
	/**
	 * Receives license events from one instance's license counter and replays them on this
	 * application's counter of the same type. It then checks the byte array that counter returns.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;
			// Works on a copy of ModuleConnect.lc, so the static array stays untouched. The copy
			// is XORed with key bytes starting at offset 11, not 8 as in verifyLicenseBytes.
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals(307/91,""));
			byte[] expb = exp.toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] = (byte) (expectedBytes[i] ^ expb[(i+11) % expb.length]);
		}
		
		// decodes the bytes returned by the counter and exits if they do not match the expected ones
		private final void verifyLicenseBytes(byte[] theBytes) 
		{
			// Applies the offset-8 key to theBytes in place and compares each byte with
			// expectedBytes. The first mismatch logs both bytes and calls System.exit(1). theBytes
			// must be at least ModuleConnect.lc.length long.
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",113-1));
			byte[] expb = exp.toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++) 
			{
				theBytes[i] = (byte) (theBytes[i] ^ expb[(i+8) % expb.length]);
				if (theBytes[i] != expectedBytes[i]) 
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",12+103)+theBytes[i]+""+expectedBytes[i]);
					System.exit(1);							
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter counter,LicenseHolder licenseHolder, Date acceptTime, long threadID)
		{
			// Each event passes a fresh copy of expectedBytes to the counter, so one event's
			// result never affects the next. The check has to run after the counter call, because
			// it reads what the counter left in the array.
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);
			// The application counter is chosen by the event counter's type. A type outside 0..19
			// throws here, before any check runs.
			this.app.licenseCounters[counter.getLicenseType()].incrementAccept(licenseHolder, acceptTime, threadID, theBytes);
			verifyLicenseBytes(theBytes);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter,LicenseHolder licenseHolder, int nThreads, Date rejectTime, long threadId)
		{
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);
			this.app.licenseCounters[counter.getLicenseType()].incrementReject(licenseHolder, nThreads, rejectTime, threadId, theBytes);
			verifyLicenseBytes(theBytes);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean rejected, Date disconnectTime, long threadId)
		{
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);

			this.app.licenseCounters[counter.getLicenseType()].decrement(licenseHolder, rejected, disconnectTime, threadId, theBytes);
			verifyLicenseBytes(theBytes);
		}

	}

    /**
     * Passes each connection event to the application's overall ConnectionCounter and to the
     * simple counter for the holder's connection type. Only the overall counter receives the check
     * bytes that verifyConnectionBytes examines.
     */
    class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals(68+33,""));
			byte[] expb = exp.toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] = (byte) (expectedBytes[i] ^ expb[(i+11) % expb.length]);
		}
		
		// decodes the bytes returned by the counter and exits if they do not match the expected ones
		private final void verifyConnectionBytes(byte[] theBytes) 
		{
			// Same check as verifyLicenseBytes: the offset-8 key is applied in place, and any byte
			// that differs from expectedBytes is logged and ends the process with exit code 1.
			BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals(761/116,""));
			byte[] expb = exp.toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++) 
			{
				theBytes[i] = (byte) (theBytes[i] ^ expb[(i+8) % expb.length]);
				if (theBytes[i] != expectedBytes[i]) 
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",114+86)+theBytes[i]+""+expectedBytes[i]);
					System.exit(1);							
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter,ConnectionHolder connectionHolder, Date acceptTime, long threadID)
		{
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementAccept(connectionHolder, acceptTime, threadID, theBytes);
			// The simple counter is chosen by connectionHolder.getConnectionType(). A type outside
			// 0..7 throws after the overall counter has already been updated.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptTime, threadID);
			verifyConnectionBytes(theBytes);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter,ConnectionHolder connectionHolder, int nThreads, Date rejectTime, long threadId)
		{
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementReject(connectionHolder, nThreads, rejectTime, threadId, theBytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, nThreads, rejectTime, threadId);
			verifyConnectionBytes(theBytes);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejected, Date disconnectTime, long threadId)
		{
			byte[] theBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, theBytes, 0, ModuleConnect.lc.length);

			this.app.connectionCounter.decrement(connectionHolder, rejected, disconnectTime, threadId, theBytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, disconnectTime, threadId);
			verifyConnectionBytes(theBytes);
		}

	}

	/**
	 * running is cleared before taking the lock, so no new instance can appear while the names are
	 * being unloaded. The names are copied first because unloadInstance removes entries from
	 * appInstances, which would break direct iteration over its keySet.
	 */
	@Override
	public void shutdown(boolean fullShutdown)
	{
		List<String> appInstNames = new ArrayList<String>();

		running = false;

		// getAppInstance and unloadInstance take this same write lock again from inside the loop,
		// so the lock must let the holding thread re-enter.
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			for(String key : appInstances.keySet())
			{
				appInstNames.add(new String(key));
			}
			
			for(String appInstName : appInstNames)
			{
				// Since running is already false, this lookup only returns existing instances and
				// never creates one. It yields null if the name is no longer present.
				IApplicationInstance ai = getAppInstance(appInstName);
				// Clearing the logging context before and after each unload keeps one instance's
				// context from leaking into the next instance's log lines.
				VHostUtils.clearLoggingContext();
				if (ai != null)
					unloadInstance(ai, fullShutdown);
				VHostUtils.clearLoggingContext();
			}
			appInstNames.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(15*49,""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
    /**
     * Unlike removeAppInstance, this stops live stream packetizers and disconnects all clients
     * before unloading. A name with no loaded instance is silently ignored.
     */
    @Override
    public void shutdownAppInstance(String instanceName)
    {
    	WMSReadWriteLock lock = vHost.getApplicationLock();
        lock.writeLock().lock();
        try
        {
        	instanceName = ApplicationInstance.fixName(instanceName);
    		ApplicationInstance ai = (ApplicationInstance)appInstances.get(instanceName);
    		
    		if (ai != null)
    		{
    			ai.shutdownLiveStreamPacketizers();
    			ai.disconnectAllClients();
    			unloadInstance(ai, false);
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",64+108),e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Returns 0 if reading the size throws, because the exception is only logged.
     */
    public int getInstanceCount()
    {
    	int ret = 0;
    	WMSReadWriteLock lock = vHost.getApplicationLock();
        lock.readLock().lock();
        try
        {
			ret = appInstances.size();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",33+126),e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return ret;
    }

    @Override
    public List<String> getAppInstanceNames()
    {
    	// Returns a new list, so callers can iterate it while instances are added or removed.
    	List<String> appInstanceList = new ArrayList<String>();
    	WMSReadWriteLock lock = vHost.getApplicationLock();
        lock.readLock().lock();
        try
        {
			appInstanceList.addAll(appInstances.keySet());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",27*61),e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        return appInstanceList;
    }

    @Override
    public void removeAppInstance(IApplicationInstance ai)
    {
        unloadInstance(ai, false);
    }

    /**
     * Order is: add the instance's I/O into the application totals, log, shut the instance down,
     * notify destroy listeners, and only then remove it from the map. If shutdown or a listener
     * throws, the exception is logged and the instance stays in the map.
     */
    private final void unloadInstance(IApplicationInstance ai, boolean fullShutdown)
    {
    	WMSReadWriteLock lock = vHost.getApplicationLock();
        lock.writeLock().lock();
		try
		{
	 		String instanceName = ai.getName();
			((ApplicationInstance)ai).addIOPerformance(this.ioCounter);
			WMSLoggerFactory.getLoggerObj(ai).info(this.getName()+""+instanceName, null, Base64.equals(63*19,""), "", 200, instanceName);
	        ai.shutdown(fullShutdown, true);
	        notifyApplicationInstanceDestroy(ai);
			appInstances.remove(instanceName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",25*31),e);
		}
		finally
		{
	        lock.writeLock().unlock();
		}
    }
    
	/**
	 * Names are copied under the read lock. Each instance is then looked up again under the write
	 * lock, because it may have been unloaded in between. The application write lock is taken
	 * before the instance's clients lock, so that order must be kept elsewhere to avoid deadlock.
	 */
	public void doWatchdog()
	{
		List<String> appInstNames = new ArrayList<String>();
		long timeNow = System.currentTimeMillis();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			appInstNames.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(7*51,""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for(String appInstName : appInstNames)
		{
			IApplicationInstance ai = null;
			
			boolean instRemoved = false;
			VHostUtils.clearLoggingContext();
			
			lock.writeLock().lock();
			try
			{
				ai = appInstances.get(appInstName);
				if (ai != null)
				{
					 WMSReadWriteLock clientsLock = ai.getClientsLockObj();
	                 
	                clientsLock.writeLock().lock();
	                try
	                {
	                	int clientCount = ai.getClientCount();
	                	int totalClientCount = ai.getClientCountTotal();
	                	long clientRemoveTime = ((ApplicationInstance)ai).getClientRemoveTime();
	                	long mediaCasterCount = ai.getMediaCasterStreams().getMediaCasterCount();
	                	long rtpSessionCount = ai.getRTPSessionCount();
	                	long httpStreamSessionCount = ai.getHTTPStreamerSessionCount();
	                	long publisherCount = ai.getPublisherCount();
	                	long lastToucheTime = ai.getLastTouchTime();
	                	int appInstanceTouchTimeout = ai.getApplicationInstanceTouchTimeout();
	                	
	                	// Time since the instance's last client was removed. It is compared
	                	// against the application timeout below.
	                	long removeDuration = timeNow-clientRemoveTime;
	                	long appTimeOut = ai.getApplicationTimeout();
	                	
	                	if(ai.isDebugAppTimeout())
	                		WMSLoggerFactory.getLogger(Application.class).info(JSON.endsWith("",-8 - -44)+ai.getContextStr()+Base64.equals(55*41,"")+Base64.equals(39*39,"")+clientCount+Base64.equals(-16-3,"")+ mediaCasterCount+Base64.equals(9+47,"")+rtpSessionCount+Base64.equals(-28+21,"")+ httpStreamSessionCount+Base64.equals(37-18,"")+publisherCount+Base64.equals(59*7,"")+totalClientCount+Base64.equals(28+17,"")+appTimeOut+JSON.endsWith("",225/56)+clientRemoveTime+JSON.endsWith("",1480/254)+removeDuration+JSON.endsWith("",802/136)+appTimeOut+Base64.equals(950/216,"")+lastToucheTime+Base64.equals(5*25,"")+ (timeNow-lastToucheTime)+JSON.endsWith("",246/60)+appInstanceTouchTimeout+JSON.endsWith("",61*9));
	                	
	                	// Example: timeout 60000, last client removed at 100000, now 170000.
	                	// removeDuration is 70000, which exceeds 60000, so the instance unloads if
	                	// it is otherwise empty, has had at least one client, and its touch time
	                	// is negative or older than the touch timeout. An instance that never had
	                	// a client, or has a timeout of 0, is never unloaded here.
	                	if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0  && httpStreamSessionCount == 0 && publisherCount == 0)
	                	{
	                		if (totalClientCount > 0 && appTimeOut > 0 && clientRemoveTime > 0 && (removeDuration > appTimeOut) && (lastToucheTime<0 || (timeNow-lastToucheTime) > appInstanceTouchTimeout))
	                		{
	                			unloadInstance(ai, false);
	                			instRemoved = true;
	                		}
	                	}
	                }
	                catch(Exception e)
	                {
	                	WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(11 - -64,""),e);
	                }
	                finally
	                {
	                    clientsLock.writeLock().unlock();
	                }
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(485/72,""),e);
			}
			finally
			{
	            lock.writeLock().unlock();
			}
		
			// The instance's own watchdog runs outside both locks, and only for instances that
			// were found and kept.
			if (ai != null && !instRemoved)
				((ApplicationInstance)ai).doWatchdog();			
				
			VHostUtils.clearLoggingContext();
		}
	}
	
    /**
     * Plain string concatenation of the host home path, a fixed separator and the application
     * name. Nothing is checked or created.
     */
    static public String getApplicationPath(IVHost vhost, String strApp)
    {
    	return vhost.getHomePath() + JSON.endsWith("",47-21)+strApp;
    }

    @Override
    public String getApplicationPath()
    {
    	String strPath = getApplicationPath(vHost,appName);
    	
    	try
    	{
	    	File f = new File(strPath);
	    	// Creates only the last directory level, and only while running. The path is returned
	    	// whether or not creation succeeded.
	    	if(isRunning() && !f.exists())
	    		f.mkdir();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",30-17),e);
    	}

    	return strPath;
    }
    
    @Override
    public String getConfigPath()
    {
    	// Per-application config path. If no file exists there, a host-level path is used instead.
    	String path = vHost.getHomePath() + JSON.endsWith("",-4 - -26)+ appName+JSON.endsWith("",459/71);
		File cfg = new File(path);
		if (!cfg.exists())
			path = vHost.getHomePath() + Base64.equals(-11-61,"");
    	return path;
    }

	@Override
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean ret = false;
        WMSReadWriteLock lock = vHost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            // Uses the raw name, whereas getAppInstance first applies ApplicationInstance.fixName.
            // A name that fixName would change can therefore report false for a loaded instance.
            ret = appInstances.containsKey(instanceName);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",6 + 39),e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return ret;
	}
	
	@Override
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Normalizing the name first makes variants of one name map to a single instance.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance applicationInstance = null;
		WMSReadWriteLock lock = vHost.getApplicationLock();
        // Takes the write lock even for a plain lookup, so a check-then-create cannot race another
        // caller creating the same name.
        lock.writeLock().lock();
		try
		{
			applicationInstance = appInstances.get(appInstanceName);
			if (applicationInstance == null && isRunning())
			{
				applicationInstance = new ApplicationInstance(appInstanceName,this);
				// The instance goes into the map before init. If any later setup step throws, the
				// partly set up instance stays registered and is returned.
				appInstances.put(appInstanceName, applicationInstance);
				
				WMSLoggerFactory.initContextLogging(applicationInstance);

		 		// Each new instance gets one connection notifier, plus one license notifier for
		 		// each of the 20 license types.
		 		ConnectionNotifier notifier = new ConnectionNotifier(this);
		        applicationInstance.getConnectionCounter().addConnectionListener(notifier);
		        for(int i=0;i<this.licenseCounters.length;i++)
		        {
			        LicenseNotifier licenseNotifier = new LicenseNotifier(this);
			        ((ApplicationInstance)applicationInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
		        }

		 		((ApplicationInstance)applicationInstance).init();

	 			ModuleFunctions modFunctions = applicationInstance.getModFunctions();
		 		// Module create and start callbacks run before listeners are told of the new
		 		// instance, and before modules receive the load-all notification.
		 		modFunctions.onAppCreate(applicationInstance);
		 		modFunctions.onAppStart(applicationInstance);
		 		notifyApplicationInstanceCreate(applicationInstance);
		        
		        ((ApplicationInstance)applicationInstance).notifyModuleLoadAll();
		        
		        WMSLoggerFactory.getLoggerObj(applicationInstance).info(this.getName()+""+appInstanceName, null, JSON.endsWith("",27-50), "", 200, appInstanceName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(52+34,""),e);
		}
		finally
		{
            lock.writeLock().unlock();
		}

		return applicationInstance;
	}
	
	@Override
	public String getName()
	{
		return appName;
	}
	
	@Override
	public void setName(String avalue)
	{
		appName = avalue;
	}

	@Override
	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

   @Override
   public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
   		synchronized(instanceListeners)
   		{
   			instanceListeners.add(listener);
   		}
	}
	
	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
   		synchronized(instanceListeners)
   		{
   			instanceListeners.remove(listener);
   		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
   		ArrayList<IApplicationInstanceNotify> currentNotifyList = null;
   		synchronized(this.instanceListeners)
   		{
   			// The listener set is copied under its own lock, so callbacks run without holding it
   			// and may add or remove listeners safely.
   			currentNotifyList = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
   		}

   		for(IApplicationInstanceNotify listener : currentNotifyList)
   		{
			listener.onApplicationInstanceCreate(instance);
   		}
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
   		ArrayList<IApplicationInstanceNotify> currentNotifyList = null;
   		synchronized(this.instanceListeners)
   		{
   			currentNotifyList = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
   		}

   		for(IApplicationInstanceNotify listener : currentNotifyList)
   		{
			listener.onApplicationInstanceDestroy(instance);
		}
	}
	
	/**
	 * Adds every current instance's I/O into the shared ioCounter and returns that same object on
	 * every call. The instance list is copied under the read lock, so the additions run without
	 * it.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debugIo = false;
		List<IApplicationInstance> appInsts = null;
		
		WMSReadWriteLock appRLock = vHost.getApplicationLock();
        appRLock.readLock().lock();
        try
        {
        	appInsts = new ArrayList<IApplicationInstance>(appInstances.values());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",1254/216),e);
        }
        finally
        {
            appRLock.readLock().unlock();
        }

		if (appInsts != null)
		{
	        if (debugIo)
	        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",5*59)+ appInsts.size());
	        
			for(IApplicationInstance appInst : appInsts)
			{
				ApplicationInstance ai = (ApplicationInstance)appInst;
		        if (debugIo)
		        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("",867/160)+ai.getName());
				// addIOPerformance decides what is added on each call; this method only walks the
				// instances.
				ai.addIOPerformance(this.ioCounter);
			}
		}
		
		return this.ioCounter;
	}

	public IOPerformanceCounter updateIOPerformance(int licenseCounterType)
	{
		List<IApplicationInstance> appInsts = null;
		
		WMSReadWriteLock appRLock = vHost.getApplicationLock();
        appRLock.readLock().lock();
        try
        {
        	appInsts = new ArrayList<IApplicationInstance>(appInstances.values());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",43*35),e);
        }
        finally
        {
            appRLock.readLock().unlock();
        }
		if (appInsts != null)
		{
			for(IApplicationInstance ai : appInsts)
			{
				((ApplicationInstance)ai).addIOPerformance(licenseCounterType,this.ioCounters[licenseCounterType]);
			}
		}
		
		return this.ioCounters[licenseCounterType];
	}

	/**
	 * Refreshes the totals, clones them, and adds the difference between the clone and the
	 * previous clone into perf. The clone then becomes the next baseline. On the first call the
	 * baseline is null, and addDifference must handle that.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		updateIOPerformance();
		IOPerformanceCounter ioPerf = this.ioCounter.clone();
		perf.addDifference(ioPerf, this.lastIoCounter);
		this.lastIoCounter = ioPerf;
		
		return this.ioCounter;
	}

	/**
	 * Same as the overall version, but keeps a separate baseline for each license type in
	 * lastIoCounters.
	 */
	public IOPerformanceCounter addIOPerformance(int licenseType,IOPerformanceCounter perf)
	{
		updateIOPerformance(licenseType);
		IOPerformanceCounter ioPerf = this.ioCounters[licenseType].clone();
		perf.addDifference(ioPerf, this.lastIoCounters[licenseType]);
		this.lastIoCounters[licenseType] = ioPerf;
		
		return this.ioCounters[licenseType];
	}

	/**
	 * These getters read ioCounter as last refreshed by updateIOPerformance or addIOPerformance.
	 * They do not refresh it themselves.
	 */
	public long getMessagesInCount()
	{
		return this.ioCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return this.ioCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioCounter.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return this.ioCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return this.ioCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return this.ioCounter.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter() 
	{
		return this.connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionCounterType) 
	{
		return this.connectionCounters[connectionCounterType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Converts the timer's milliseconds to seconds before storing it as a global log value;
		// 90500 ms becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",25+8), new Double((double)this.elapsedTimer.getTime()/1000));
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int licenseType)
	{
		return this.ioCounters[licenseType];
	}

	@Override
	public String readAppConfig(String configName)
	{
		// Reads the XML at getConfigPath, including its fallback to the host-level path.
		// configName is not used to choose the file.
		String configPath = getConfigPath();
		return Server.readXMLConfig(configPath);
	}
	
	@Override
	public boolean writeAppConfig(String configName,String configData)
	{
		String configPath = getConfigPath();
		return Server.writeXMLConfig(configPath, configData);
	}

	public LicenseCounter getLicenseCounter(int licenseCounterType)
	{
		// Only the upper bound is checked. A type of 20 or more returns null, but a negative type
		// throws.
		if (licenseCounterType < this.licenseCounters.length)
			return this.licenseCounters[licenseCounterType];
		return null;
	}

	@Override
	public void getProtocolUsage(boolean[] usage)
	{
		// Instances are copied under the read lock and queried after it is released, each writing
		// into the same caller-supplied usage array.
		List<IApplicationInstance> appInstancesInList = new  ArrayList<IApplicationInstance>();

		WMSReadWriteLock appRLock = vHost.getApplicationLock();
        appRLock.readLock().lock();
        try
        {
        	appInstancesInList.addAll(appInstances.values());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(68+98,""),e);
        }
        finally
        {
            appRLock.readLock().unlock();
        }
		
        for(IApplicationInstance appInstance : appInstancesInList)
        {
        	if (appInstance == null)
        		continue;
        	
        	appInstance.getProtocolUsage(usage);
        }
	}
	
	/**
	 * Same effect on running as shutdown, but no instances are unloaded.
	 */
	public void setRunningToFalse()
	{
		this.running = false;
	}
	
	@Override
	public boolean isRunning()
	{
		return this.running;
	}
}
