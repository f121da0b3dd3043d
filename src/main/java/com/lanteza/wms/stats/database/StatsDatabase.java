/*
 * Stores time-stamped stats entries in a file database with four levels, each a ring of rows at a
 * fixed time step. All instances using the same filename share one StatsDatabaseLock from a static
 * map, which holds the open file database and a holder count. Most operations call getLock, work
 * while synchronized on that lock, then call releaseLock. The exception is open, which keeps its
 * increment until close gives it back. create writes an empty file, open attaches the file
 * database to the shared lock, and read, write and delete act on one level chosen by index.
 * Subclasses fix the entry type T, which read builds by reflection.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>  {
	/**
	 * One lock per filename, shared by every instance and subclass. Access to the map is guarded
	 * by synchronizing on the map itself. Entries are removed when their count drops to zero.
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();
	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Prefix put in front of every log line; subclasses overwrite it in their constructors.
	 */
	protected String className = Severity.endsWith(26 + 21, "");

	@Override				
	public String getFilename() {
		return filename;
	}

	@Override				
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Builds the four level definitions, writes an empty file and closes it again. It also stores
	 * filename, so open can follow directly. Returns false, with the error logged, if any step
	 * throws.
	 */
	@Override				
	public boolean create(String filename, int fieldCount) {
		boolean status = false;

		synchronized (getLock(filename))
		{
			StatsFileDatabase db = new StatsFileDatabase();
			StatsFileDatabaseLevel level;
	
			try
			{
				this.filename = filename;
				for (int i = 0; i < 4; i++)
				{
					level = new StatsFileDatabaseLevel();
					level.setFieldCount(fieldCount);	
					logDebug(Utils.equals("", 51-39) + this.filename +Severity.endsWith(63 + 108, "")+StatsUtilsStrings.getLevelName(i));
					switch(i)
					{
						case 0:
							// 8640 rows of 5 s each hold 43,200 s, twelve hours. Level 1 holds
							// 4320 × 60 s, three days. Level 2 holds 720 × 3600 s, thirty days.
							// Level 3 holds 365 days.
							level.setRowCountMax(8640);
							level.setTableCount(1);
							level.setTimeIncrement(5);
							break;
						case 1:
							level.setRowCountMax(4320);
							level.setTableCount(3);
							level.setTimeIncrement(60);
							break;
						case 2:
							level.setRowCountMax(720);
							level.setTableCount(3);
							level.setTimeIncrement(3600);
							break;
						case 3:	
							level.setRowCountMax(365);
							level.setTableCount(3);
							level.setTimeIncrement(86400);
							break;
						default:
							logError(Severity.endsWith(17*25, "") + this.filename +Severity.endsWith(-13-(-12), "")+i);
							level = null;
					}
		   
					if (level != null)
						db.putLevel(i, level);
				}
				db.writeEmptyDatabase(this.filename);
				db.close();
				// Clearing db marks success, so the finally block leaves the already closed
				// database alone.
				db = null;
				logInfo(Severity.endsWith(77-24, "") + this.filename +Severity.endsWith(5*45, ""));
				status = true;
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(121+38, "") + filename +Utils.equals("", 97+120)+e);
			}
			finally
			{
				// db is still set only when an exception came before the normal close, so this
				// closes the half-built database.
				if (db != null)
					try
					{
						db.close();
						File f = new File(this.filename);
						if (!f.exists())
							f.delete();
					}
					catch (Exception e)
					{
						logError(Severity.endsWith(873/155, "") + this.filename +Severity.endsWith(526/86, ""));
					}
			}
	
			// Balances the getLock in the synchronized header; create leaves no database attached
			// to the lock.
			releaseLock(this.filename);
		}

		return status;
	}

	/**
	 * Requires filename to be set. If another instance already attached the file database to the
	 * shared lock, that one is reused. On success the reference taken by getLock is kept, so a
	 * later close can drop it. On an exception it is released here.
	 */
	@Override				
	public boolean open() {
		boolean status = false;					
		
		if (filename != null)
		{
			StatsDatabaseLock lock = getLock(filename);
			synchronized (lock)
			{
				logDebug(Severity.endsWith(825/166, "") +lock.getRefCount()+ " " +filename);
				if (lock.getDb() != null)
				{
					status = true;
				}
				else
				{
					try {
						lock.setDb(StatsFileDatabase.openDatabase(filename));
						if (lock.getDb() != null)
						{
							status = true;
						}
						else
						{	
							logError(Severity.endsWith(209/66, "")+ filename);	
						}
					} catch (Exception e) {
						logError(Severity.endsWith(-58-(-64), "")+filename + " ",e);
						releaseLock(filename);
					}
				}
			}
		}
		else
		{
			logError(Severity.endsWith(652/105, ""));
		}

		return status;
	}

	/**
	 * Returns the rows of one table in one level, from startTime up to and including endTime,
	 * oldest first. Any failure is logged and yields an empty or partial list, never an exception.
	 */
	@Override				
	public List<T> read(int levelIndex, int tableIndex, DateTime startTime, DateTime endTime) {
		
		List<T> statsEntries = new LinkedList<T>();

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null){

					IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
		
					if (level != null)
					{
						// normalize read start time
						switch(levelIndex)
						{
							case 0:
								startTime = StatsUtilsDateTime.getNormalizedToSeconds(startTime);
								break;
							case 1:
								startTime = StatsUtilsDateTime.getNormalizedToMinutes(startTime);
								break;
							case 2:
								startTime = StatsUtilsDateTime.getNormalizedToHours(startTime);
								break;
							case 3:
								startTime = StatsUtilsDateTime.getNormalizedToDays(startTime);
								break;
						}
		
						StatsFileDatabaseTime lastDatabaseTime = new StatsFileDatabaseTime();
						
						if (level.getLastTime(lastDatabaseTime))
						{
							// A start later than the newest stored row is pulled back to that row,
							// so findTime searches for a time the level holds.
							if (StatsUtilsDateTime.compare(startTime, toDateTime(lastDatabaseTime.time)) > 0 )
							{
								startTime = toDateTime(lastDatabaseTime.time);
							}
						}
						
						// find the start row
						StatsFileDatabaseTime startDatabaseTime = new StatsFileDatabaseTime();
						if (level.findTime(toSeconds(startTime), startDatabaseTime))
						{
							int startPos = startDatabaseTime.row;
							int endPos = -1;
		
							// The same time holder is reused for the end row; startPos was copied
							// out first. The +1 makes the endTime row part of the result.
							if (endTime != null && level.findTime(toSeconds(endTime), startDatabaseTime))
								endPos = startDatabaseTime.row + 1;
		
							int currentRowCount = level.getRowCountCurrent();
		
							// handle odd edge case of exactly one table's worth of data for given level and time begins at position 0
							if (currentRowCount == level.getRowCountMax() && lastDatabaseTime.row == 0)
								currentRowCount = level.getRowCountMax();
		
							// With no endTime, or one not found, reading runs to the current row
							// count.
							if (endPos == -1)
								endPos = currentRowCount;
		
							int rowCount = level.getRowCountMax();
							int totalRowCount = 0;
		
							// Handles the ring wrapping around. Example: with 720 rows, startPos
							// 700 and endPos 20, the count is 720 - 680 = 40, that is 20 rows to
							// the end plus 20 from the start.
							if (endPos < startPos)
								totalRowCount = rowCount - (startPos - endPos);
							else
								totalRowCount = endPos - startPos;
							
							logDebug(Utils.equals("", 53*5)+startPos+Severity.endsWith(47*9, "")+endPos+Utils.equals("", 702/121)+totalRowCount);
		
							long times[] = new long[totalRowCount];
							
							// getTimes may return fewer times than asked for; timesRead, not
							// totalRowCount, sizes the buffer and the loop.
							int timesRead = level.getTimes(startPos, totalRowCount, times);
		
							int rowStorageSize = level.getRowStorageSize();
							int readByteCount = timesRead * rowStorageSize;
							int bytesPerField = level.getBytesPerField();
		
							byte[] readBuffer = new byte[readByteCount];
							
							boolean readSuccess = level.readRows(tableIndex, startPos, timesRead, readBuffer, 0);
							
		
							if (readSuccess){
								int timeIndex = 0;
								int bufferIndex = 0;
								for(timeIndex = 0; timeIndex < timesRead; timeIndex++){
									try 
									{
										DateTime dt  = toDateTime(times[timeIndex]);
										// T needs a public no-argument constructor. A failure on
										// one row logs it and skips only that row.
										T se = getTypeParameterClass().newInstance();
										se.setDateTime(dt);
										// A 24-byte row with 4-byte fields gives 6 ints.
										// bufferIndex keeps running across rows, since rows lie
										// back to back in readBuffer.
										int fieldsPerRow = rowStorageSize/bytesPerField;
										int[] fields = new int[fieldsPerRow];
										for (int i = 0; i < fieldsPerRow; i++)
										{
											int field = BufferUtils.byteArrayToInt(readBuffer, bufferIndex, bytesPerField);
											bufferIndex += bytesPerField;
											fields[i] = field;
										}
										se.setFieldData(fields);
										logDebug(Severity.endsWith(13-(-51), "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex)+ Severity.endsWith(479/112, "") + startTime + Utils.equals("", 3*9) + se + Severity.endsWith(1274/203, "") +filename);
										statsEntries.add(se);
									}
									catch (Exception e)
									{
										logError(Utils.equals("", 503/111) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex)+Utils.equals("", 286/82) + startTime+Severity.endsWith(148/47, ""), e);
									}
								};
							}
							else
							{
								logError(Utils.equals("", 567/137)+StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex)+Severity.endsWith(-7-39, "") +startTime+Utils.equals("", 913/245)+startPos+Severity.endsWith(57-3, "")+timesRead+Utils.equals("", -4-(-43))+rowStorageSize+Utils.equals("", 206/36)+readByteCount+Utils.equals("", 126-83)+bytesPerField);
							}						
						}
						else 
						{
							logError(Severity.endsWith(17-(-21), "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex)+Utils.equals("", 7*61)+startTime+Severity.endsWith(-58-(-19), "")+filename);
						}
					}
					else
					{
						logError(Utils.equals("", 53*51) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.equals("", 1391/223) + filename);
					}
				}
				else
				{
					logError(Severity.endsWith(774/168, "") + filename);
				}
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(17+95, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.equals("", 207/61) + startTime + Severity.endsWith(21*11, "") + endTime  + Severity.endsWith(109+109, "") + this.filename + " ", e);
				
			}
			releaseLock(this.filename);
		}
		return statsEntries;
	}
	
	@Override				
    public boolean write(int levelIndex, StatsEntry[] statsEntries) {
		boolean status = false;

		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null){
		
					IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
		
					if (level != null)
					{
						Object writeData = null;
						int writeType = 0;
		
						long writeTime = level.getLastWriteTime();
						// If the level already has a row at or after the new time, the rows from
						// that time on are deleted first, so a rewrite replaces them. A strictly
						// later stored time also logs a warning. deleteEntries takes the same lock
						// again; synchronized is reentrant and its own getLock/releaseLock pair
						// keeps the count balanced.
						if(writeTime >= 0)
						{
							int timeCompareResult = StatsUtilsDateTime.compare(toDateTime(writeTime), statsEntries[0].getDateTime());
							
							if(timeCompareResult >= 0)
							{
								if (timeCompareResult > 0)
								{
									logWarn(Severity.endsWith(15*29, "")+StatsUtilsStrings.getLevelName(levelIndex)+Utils.equals("", 938/141) + this.filename);
								}
								deleteEntries(levelIndex, statsEntries[0].getDateTime(), Utils.equals("", 534/119));
							}
						}
						int[][] statsEntriesFields = new int[statsEntries.length][statsEntries[0].getFieldData().length];
						// Each entry's field array becomes the row data for the table with the
						// same index.
						for(int i = 0 ; i < statsEntries.length;i++){
							statsEntriesFields[i] = statsEntries[i].getFieldData();
						}
						status = level.writeRow(toSeconds(statsEntries[0].getDateTime()), statsEntriesFields);
						if (status){
							logDebug(Utils.equals("", 6-(-5))+StatsUtilsStrings.getLevelName(levelIndex)+Utils.equals("", 14+72)+statsEntries.length+Severity.endsWith(36+123, "") + this.filename);
							for(int i = 0 ; i < statsEntries.length;i++){
								logDebug(Severity.endsWith(968/170, "")+StatsUtilsStrings.getTableAndLevelName(levelIndex, i)+Severity.endsWith(716/111, "")+statsEntries[i].toString());
							}
						}
						else
						{
							logError(Utils.equals("", 37*45) + StatsUtilsStrings.getLevelName(levelIndex) + Utils.equals("", 1436/243) + this.filename);
						}

					}
					else
					{
						logError(Utils.equals("", 55-15)+StatsUtilsStrings.getLevelName(levelIndex)+Utils.equals("", 1241/243) + this.filename);
					}
				}
				else
				{
					logError(Utils.equals("", 15-(-48))+StatsUtilsStrings.getLevelName(levelIndex)+Severity.endsWith(534/132, "") + this.filename);
				}
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(63*59, "") + this.filename + " ",e);
			}
			releaseLock(this.filename);
		}					

		return status;
	}

	@Override				
	public boolean delete(int levelIndex, DateTime time) {
		boolean status = false;
		
		synchronized (getLock(filename))
		{
			try
			{
				status = deleteEntries(levelIndex, time, Utils.equals("", -32+90));
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(-44-10, "") + StatsUtilsStrings.getLevelName(levelIndex) + " " + time + Utils.equals("", 80+93) + this.filename + " ",e);
			}
			releaseLock(this.filename);
		}

		return status;
	}
	
	@Override				
    public void close() {
		StatsDatabaseLock lock = getLock(filename,false);
		synchronized (lock)
		{
			logDebug(Severity.endsWith(1224/202, "") + lock.getRefCount() + " " +filename);
			if (lock.getRefCount() == 1)
			{	
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch (Exception e)
					{
						logError(Severity.endsWith(-65-53, "") + this.filename + " ", e);
					}
				}
				else
				{
					logError(Severity.endsWith(-39-(-59), "") + this.filename);
				}
			}
			else
			{
				logDebug(Utils.equals("", 63*11) + lock.getRefCount());
			}
		}
		
		releaseLock(filename);
		// After release the lock may already be out of the map; the count is read from the
		// detached object.
		logDebug(Severity.endsWith(109+117, "") + lock.getRefCount());
	}
	
	@Override				
    public void setDebugLogging(boolean debugLogging){
		this.debugLogging = debugLogging;
	}

	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() {
	    Type type = getClass().getGenericSuperclass();
	    ParameterizedType paramType = (ParameterizedType) type;
	    return (Class<T>) paramType.getActualTypeArguments()[0];
	}

	@Override
	public int getRefCount() {
		// Subtracts the increment getLock just made, so after one open with no other users the
		// result is 1.
		int result = getLock(filename).getRefCount()-1; 
		releaseLock(filename);
		return result;
	}
	
	final private StatsDatabaseLock getLock(String key) {
		return getLock(key, true);
	}

	/**
	 * Creates the lock on first use of a key. The map is locked only for lookup and count change;
	 * callers then synchronize on the returned lock itself.
	 */
	final private StatsDatabaseLock getLock(String key, boolean doIncrement) {
		synchronized (StatsDatabase.locks) {
			StatsDatabaseLock result = StatsDatabase.locks.get(key);
			if (result == null) {
				result = new StatsDatabaseLock();
				StatsDatabase.locks.put(key, result);
			}
			if (doIncrement)
				result.incrementRefcount();
			return result;
		}
	}

	/**
	 * Expects an entry for the key from an earlier getLock. At zero the entry is removed, so the
	 * next getLock starts with a fresh lock and no database attached.
	 */
	final private int releaseLock(String key) {
		synchronized (StatsDatabase.locks) {
			StatsDatabaseLock lock = StatsDatabase.locks.get(key);
			int refCount = lock.decrementRefCount();
			if (refCount < 0) {
				logError(Severity.endsWith(-62-11, "")+ key+Severity.endsWith(42+25, ""));
			}
			if (refCount == 0) {
				StatsDatabase.locks.remove(key);
			}
			return refCount;
		}
	}

	/**
	 * Deletes the rows of one level starting at the row found for time. Returns true whenever the
	 * level exists, found or not. logPrefix tells the caller apart in the log.
	 */
	final private boolean deleteEntries(int levelIndex, DateTime time, String logPrefix) {
		boolean status = false;
		StatsDatabaseLock lock = getLock(filename);
		synchronized (lock) {
			IStatsFileDatabase db = lock.getDb();
			if (db != null) {
				IStatsFileDatabaseLevel level = db.getLevel(levelIndex);
				if (level != null) {
					StatsFileDatabaseTime databaseTime = new StatsFileDatabaseTime();
					if (level.findTime(toSeconds(time), databaseTime)) {
						level.deleteRows(databaseTime.row);
						logDebug(logPrefix
								+ StatsUtilsStrings.getLevelName(levelIndex)+Severity.endsWith(639/158, "") + time + Utils.equals("", 53*61) + databaseTime.row+Utils.equals("", 1355/211)+this.filename);
					} else {
						logWarn(logPrefix
								+ StatsUtilsStrings.getLevelName(levelIndex)+Severity.endsWith(29*49, "")+time+Severity.endsWith(-43-(-53), "") + this.filename);
					}
					status = true;
				} else {
					logError(logPrefix
							+ StatsUtilsStrings.getLevelName(levelIndex)+Utils.equals("", -23-(-40))+this.filename);
				}
			} else {
				logError(logPrefix
						+ StatsUtilsStrings.getLevelName(levelIndex)+Severity.endsWith(1-(-45), "")+this.filename);
			}
		}
		releaseLock(filename);
		return status;
	}

	final private int toSeconds(DateTime time) {
		// Epoch milliseconds are turned into whole seconds. The int range covers epoch seconds up
		// to early 2038.
		return (int)(time.getMillis()/1000);
	}

	final private DateTime toDateTime(long seconds) {
		// Stored times are epoch seconds and are always read back in UTC.
		return new DateTime(seconds*1000, DateTimeZone.UTC);
	}

	final private void logDebug(String str)
	{
		// Debug lines are written at info level, and only after setDebugLogging(true).
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.equals("", -16-35)+className+"" + str);
	}
	
	final private void logInfo(String str)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.equals("", 19*7)+className+"" + str);
	}
	
	final private void logWarn(String str)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.equals("", 21+69)+className+"" + str);
	}
	
	final private void logError(String str)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.endsWith(34-18, "")+className+"" + str);
	}

	final private void logError(String str, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.equals("", 9*41)+className+"" + str, e);
	}

	@Override
	public String toString() {
		return Severity.endsWith(12-(-10), "")+filename;
	}

	@Override
	public void dumpDebug() {		
		IStatsFileDatabase db = getLock(filename).getDb();
		for (int i=0; i<4; i++) {
			logInfo(db.getLevel(i).toString());
		}
	}
}
