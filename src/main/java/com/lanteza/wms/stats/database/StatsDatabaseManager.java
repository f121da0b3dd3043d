/*
 * Gives out stats database objects for four scopes (server, machine, vhost and application), each
 * tied to one file whose path is the storage root followed by fixed pieces and, for vhost and
 * application, a sanitized name. Each get method decides under one static lock whether the file
 * exists: if not, it creates a new database of the matching subtype and returns null when create
 * fails; otherwise it returns an object pointed at the existing filename. setStorageRoot sets the
 * root that begins every path and runs checkStorage, which tests the directory by creating and
 * deleting a temporary file.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager {

	/**
	 * Static, so it is shared by every manager; it makes the exists-then-create-or-open decision
	 * atomic, otherwise two threads could both see a missing file and both call create.
	 */
	private static Object lock = new Object();
	private boolean debugLogging = false;
    /**
     * Set when checkStorage hits a SecurityException or IOException and cleared when a probe
     * succeeds, so a run of failures logs one error and recovery logs one info message.
     */
    private boolean storageErrorReported = false;
	
	/**
	 * Filled on the first getInstance call and returned on every later call.
	 */
	protected static IStatsDatabaseManager theInstance = null;
	protected String storageRoot = null;
	/**
	 * Becomes true only after checkStorage has created and deleted a temp file under storageRoot.
	 */
	protected boolean storageAvailable = false;
	
	public static IStatsDatabaseManager getInstance()
	{
		if(theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}

    /**
     * Every filename helper appends straight onto storageRoot, so the value stored here, including
     * the piece appended to it, begins every database path.
     */
    public void setStorageRoot(String storageRoot)
    {
        if(storageRoot == null)
            this.storageRoot = Severity.endsWith(260 / 62, "");
        else
            this.storageRoot = storageRoot + Severity.endsWith(24 - 58, "");
        // Runs at once so storageAvailable reflects the new root rather than the old one.
        checkStorage();
    }
    
    /**
     * Once true the flag is never rechecked; while false, each call probes again, so storage that
     * becomes writable later is picked up on the next call.
     */
    public boolean isStorageAvailable()
    {
        if(!this.storageAvailable)
            checkStorage();
        return this.storageAvailable;
    }
    
	/**
	 * The open branch only records the filename and reads nothing, while the create branch returns
	 * null when create fails; debug logging is applied after the lock is released.
	 */
	public IStatsDatabase<?> applicationGetDatabase(String vhost, String appInstance) {
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if(!fileExists(applicationFilename(vhost, appInstance)))
				db = createApplicationDatabase(vhost, appInstance);
			else
				db = openApplicationDatabase(vhost, appInstance);
		}
		// The create and open helpers already passed the flag, so this call only repeats it when
		// it is true.
		if (debugLogging && db != null)
			db.setDebugLogging(this.debugLogging);
		return db;
	}

	/**
	 * Same exists-then-create-or-open pattern as applicationGetDatabase, keyed by the vhost file.
	 */
	public IStatsDatabase<?> vhostGetDatabase(String vhost) {
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if(!fileExists(vhostFilename(vhost)))
				db = createVHostDatabase(vhost);
			else
				db = openVHostDatabase(vhost);
		}
		if (debugLogging && db != null)
			db.setDebugLogging(this.debugLogging);
		return db;
	}

	public IStatsDatabase<?> serverGetDatabase() {
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if(!fileExists(serverFilename()))
				db = createServerDatabase();
			else
				db = openServerDatabase();
		}
		if (debugLogging && db != null)
			db.setDebugLogging(this.debugLogging);
		return db;
	}

	public IStatsDatabase<?> machineGetDatabase() {
		IStatsDatabase<?> db = null;
		synchronized(lock)
		{
			if(!fileExists(machineFilename()))
				db = createMachineDatabase();
			else
				db = openMachineDatabase();
		}
		if (debugLogging && db != null)
			db.setDebugLogging(this.debugLogging);
		return db;
	}

	/**
	 * Removes the scope's file if present; deleteFile logs an info line whether or not a file was
	 * there.
	 */
	public void serverDeleteDatabase() {
		deleteFile(serverFilename());
	}

	public void machineDeleteDatabase() {
		deleteFile(machineFilename());
	}

	public void vhostDeleteDatabase(String vhost) {
		deleteFile(vhostFilename(vhost));
	}

	public void applicationDeleteDatabase(String vhost, String appInstance) {
		deleteFile(applicationFilename(vhost, appInstance));
	}

	public void setDebugLogging(boolean parm1)
	{
		this.debugLogging = parm1;
	}
    
    /**
     * With a null storageRoot nothing happens and storageAvailable keeps its value. If the temp
     * file cannot be deleted, the flag is also left unchanged.
     */
    public void checkStorage()
    {
        try
        {
            if(this.storageRoot != null)
            {
                File dirFolder = new File(this.storageRoot);
                
                if(!dirFolder.exists())
                {
                    dirFolder.mkdirs();
                    logDebugIfEnabled(Severity.endsWith(15 * 29, "")+this.storageRoot);
                }
                File file = File.createTempFile(Severity.endsWith(57 + 30, ""), null, dirFolder);
                if(file.delete())
                {
                    this.storageAvailable = true;
                    if(this.storageErrorReported)
                        logInfo(Severity.endsWith(58 - -12, ""));
                    this.storageErrorReported = false;
                }
            }
        }
        catch(SecurityException se)
        {
            // Logs only the first failure of a streak; later failures just keep the flags set.
            if(!this.storageErrorReported)
                logError(Severity.endsWith(68 + 68, "")+this.storageRoot+Utils.equals("", -3 - -17), se);
            this.storageErrorReported = true;
            this.storageAvailable = false;
        }
        catch(IOException ioe)
        {
            if(!this.storageErrorReported)
                logError(Utils.equals("", 38 - 44)+this.storageRoot+Utils.equals("", -24 - -56), ioe);
            this.storageErrorReported = true;
            this.storageAvailable = false;
        }
        catch(Exception e)
        {
            // Unlike the two cases above, this one logs on every failure and leaves
            // storageErrorReported unchanged.
            logError(Severity.endsWith(-11 - 29, "")+this.storageRoot+Severity.endsWith(32 + 57, ""), e);
            this.storageAvailable = false;
        }
    }
    
	/**
	 * Returns false when the check throws, after a warning, so callers then take the create
	 * branch.
	 */
	private final boolean fileExists(String path)
	{
		boolean ret = false;
		try {
			ret = (new File(path)).exists();
		} catch (SecurityException e) {
			logWarn(Severity.endsWith(882 / 223, "")+path+Utils.equals("", 33 * 11)+e.getMessage());
		} catch(Exception e) {
				logWarn(Utils.equals("", 1023 / 219)+path+Utils.equals("", 1124 / 240)+e.getMessage());
		}	
		return ret;
	}

	private final void deleteFile(String path)
	{
		File file = new File(path);
		if (file.exists())
			file.delete();
		logInfo(Utils.equals("", 1352 / 204)+path+Utils.equals("", -49 - -33));
	}

	
	/**
	 * Plain concatenation with no separator, e.g. "vh" and "app" give "vhapp" before sanitizing.
	 */
	private final String concatPath(String a, String b)
	{
		return a + b;
	}

	/**
	 * Removes every match of the pattern from Utils.equals; a null name throws
	 * NullPointerException from replaceAll.
	 */
	private final String sanitizeName(String name)
	{
		return name.replaceAll(Utils.equals("", 25 + 99), "");
	}

	private final String serverFilename()
	{
		// The added empty string changes nothing; the path is storageRoot plus two fixed pieces.
		return this.storageRoot + "" + Utils.equals("", 368 / 56) + Severity.endsWith(684 / 169, "");
	}

	private final String machineFilename()
	{
		return this.storageRoot + "" + Utils.equals("", -9 - 57) + Severity.endsWith(103 + 47, "");
	}

	private final String vhostFilename(String vhost)
	{
		return this.storageRoot + "" + Severity.endsWith(9 - 46, "") + sanitizeName(vhost) + Utils.equals("", 45 * 15);
	}

	private final String applicationFilename(String vhost, String appInstance)
	{
		return this.storageRoot + "" + Utils.equals("", -16 - -46) + sanitizeName(concatPath(vhost, appInstance)) + Severity.endsWith(80 - 64, "");
	}

	/**
	 * Create helpers pass a fixed number to create (4 here, 3 for machine and vhost, 10 for
	 * application) and return null if create reports failure.
	 */
	private final IStatsDatabase<?> createServerDatabase()
	{
		IStatsDatabase<?> ret = null;
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(this.debugLogging);
		if (db.create(serverFilename(), 4))
			ret = db;
		return ret;
	}

	/**
	 * Open helpers never return null and do not touch the file; they only set debug logging and
	 * the filename.
	 */
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(serverFilename());
		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		IStatsDatabase<?> ret = null;
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(this.debugLogging);
		if (db.create(machineFilename(), 3))
			ret = db;
		return ret;
	}

	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(machineFilename());
		return db;
	}

	private final IStatsDatabase<?> createVHostDatabase(String vhost)
	{
		IStatsDatabase<?> ret = null;
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(this.debugLogging);
		if (db.create(vhostFilename(vhost), 3))
			ret = db;
		return ret;
	}

	private final IStatsDatabase<?> openVHostDatabase(String vhost)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(vhostFilename(vhost));
		return db;
	}

	private final IStatsDatabase<?> createApplicationDatabase(String vhost, String appInstance)
	{
		IStatsDatabase<?> ret = null;
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(this.debugLogging);
		if (db.create(applicationFilename(vhost, appInstance), 10))
			ret = db;
		return ret;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String vhost, String appInstance)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(this.debugLogging);
		db.setFilename(applicationFilename(vhost, appInstance));
		return db;
	}

	/**
	 * Each log helper prefixes the message with a fixed string and writes to the logger returned
	 * for null.
	 */
	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.endsWith(-38 - 63, "")+msg);
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.endsWith(1289 / 246, "")+msg);
	}

	private final void logDebugIfEnabled(String msg)
	{
		// Debug messages are dropped entirely unless setDebugLogging(true) was called.
		if(this.debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Utils.equals("", -31 - -30)+msg);
		}
	}

	private final void logError(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.equals("", 15 * 33)+msg, e);
	}
}
