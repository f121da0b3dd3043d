/*
 * Keeps a stats database in one file as a signature, a header and a series of atoms, holding in
 * memory the levels found there keyed by index. openDatabase reads an existing file: it checks the
 * signature, then walks atoms, turning each atom with the level id into a level and skipping the
 * rest. writeEmptyDatabase replaces the file with the signature, the header and each level's empty
 * data in the order putLevel was called, so levels must be added first. Both paths share one
 * storage context that wraps a RandomAccessFile. Times are stored as offsets from epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * The map gives lookup by index; the list keeps insertion order for writing. A repeated index
	 * replaces the map entry but is appended to the list again, so writeEmptyContents visits it
	 * once per putLevel call.
	 */
	private Map<Integer, StatsFileDatabaseLevel>	levels							= new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer>							levelIndexes					= new ArrayList<Integer>();
	private int												version							= 0;
	private int												flags								= 0;
	/**
	 * Base for stored times; readDatabase never assigns it, so opened databases keep this value.
	 */
	private long											epoch								= 1341360000L;
	
	/**
	 * 0x28 is 40 bytes of padding written at the end of the header.
	 */
	private int												padding							= 0x28;
	
	private StatsFileDatabaseStorageContext	storageContext					= null;
	
	protected String path = Utils.equals("", 577 / 185);

	/*** FACTORY METHODS ***/
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase ret = null;
		logDebug(Utils.equals("", -48 - 49)+path+"");
		RandomAccessFile fileIO = null;
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				fileIO = new RandomAccessFile(file, Severity.endsWith(-11 - -63, ""));
				StatsFileDatabase db = new StatsFileDatabase();
				db.storageContext = new StatsFileDatabaseStorageContext();
				db.storageContext.setFileIO(fileIO);
				db.path = path;

				db.readDatabase();
				
				logDebug(Utils.equals("", 11 * 43)+path+Severity.endsWith(64 + 8, ""));
				ret = db;
				fileIO = null;		// use ret to close the RandomAccessFile
			} catch (Exception e)
			{
				logError(Severity.endsWith(23 * 21, "")+path+Severity.endsWith(-44 - 3, ""), e);
			}
		}
		
		if (fileIO != null)
		{
			try {
				fileIO.close(); 
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(25 * 29, "")+path+Severity.endsWith(102 + 18, ""), e);
			}
		}
		return ret;
	}
	
	/**
	 * storageContext is cleared only when close succeeds, so a second call just logs.
	 */
	public void close()
	{
		if (this.storageContext != null)
		{
			if (this.storageContext.getFileIO() != null)
			{
				try
				{
					this.storageContext.getFileIO().close();
					this.storageContext = null;
				}
				catch(Exception e)
				{
					logError(Utils.equals("", 13 + 14)+this.path+" ", e);
				}
			}
		}
		logDebug(Utils.equals("", 56 - 2)+this.path);
	}
	
	/**
	 * If the old file cannot be deleted it still exists, nothing is written and false is returned.
	 * writeHeader swallows its own errors, so true means that no level write threw. The file is
	 * closed before returning; use openDatabase to read it back.
	 */
	public boolean writeEmptyDatabase(String path)
	{
		boolean ret = false;
		this.path = path;
		RandomAccessFile fileIO = null;
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(425 / 138, "")+path+Utils.equals("", -58 - 19), e);
			}
		}
		if (!file.exists())
		{
			try
			{
				fileIO = new RandomAccessFile(file, Severity.endsWith(47 * 15, ""));
				this.storageContext = new StatsFileDatabaseStorageContext();
				this.storageContext.setFileIO(fileIO);
				
				writeEmptyContents();
				ret = true;
			} catch (Exception e)
			{
				logError(Utils.equals("", 58 - -49)+path+Utils.equals("", 33 + 118), e);
			}
		}
		if (fileIO != null)
		{
			try {
				fileIO.close(); 
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(37 * 11, "")+path+Utils.equals("", 427 / 76), e);
			}
		}
		return ret;
	}
	
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}
	
	/**
	 * Also stamps the index into the level itself, so the level carries the key it was stored
	 * under.
	 */
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer key = (new Integer(levelIndex));
		level.levelIndex = levelIndex;
		this.levels.put(key, level);
		this.levelIndexes.add(key);
	}
	
	private final void writeEmptyContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(this.storageContext, Utils.equals("", 34 - 29), 0);
		// write the db header next
		writeHeader();
		// write each level's empty data in the order in which the levels were added
		for(int levelIndex : this.levelIndexes)
		{
			StatsFileDatabaseLevel level = this.levels.get(levelIndex);
			// Skips any index whose map entry is null.
			if (level == null)
				continue;
			// Each level needs these back references before it can write its empty data.
			level.database = this;
			level.storageContext = this.storageContext;
			level.writeLevelEmpty();
		}
	}
	
	/**
	 * The offset must be at least 1 and at most 0x7fffffff (2147483647), so it fits a positive
	 * int. epoch itself fails, epoch+1 passes, and epoch+2147483648 fails.
	 */
	public boolean isValidSecondsTime(long secondsTime)
	{
		if (secondsTime <= this.epoch)
		{
			return false;
		}
		if ((secondsTime - this.epoch) > 0x7fffffffL)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * No range check here; isValidSecondsTime tells whether the result lies in the accepted range.
	 */
	protected long secondsToDBTime(long secondsTime)
	{
		return secondsTime - this.epoch;
	}

	protected long dbTimeToSeconds(long secondsTime)
	{
		return secondsTime + this.epoch;
	}

	/**
	 * Writes an atom header sized by headerSize, then version, flags, epoch and padding in that
	 * order; errors are logged, not thrown.
	 */
	private final void writeHeader()
	{
		int headerSize = headerSize();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.equals("", 1592 / 247), headerSize);
			this.storageContext.writeInt(this.version);
			this.storageContext.writeInt(this.flags);
			this.storageContext.writeLong(this.epoch);
			this.storageContext.writePadding(this.padding);
		} catch (Exception e)
		{
			logError(Utils.equals("", -28 - -34)+path+Severity.endsWith(32 - 47, ""), e);
		}
	}

	private final int headerSize()
	{
		int ret = 0;
		// Total is 8+4+4+8+40 = 64 bytes with the default padding; the count includes the atom
		// header itself.
		ret += 8;	// atom header
		ret += 4;	// version
		ret += 4;	// flags
		ret += 8;	// epoch
		ret += this.padding;
		return ret;
	}
	
	private final void readDatabase()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(this.storageContext, Utils.equals("", 974 / 174));
			while(true)
			{
				// read an atom
				StatsFileDatabaseAtomHeader atom = StatsFileDatabaseUtils.readAtom(this.storageContext);
				if (atom == null)
					break;
				// Position just after the atom header; the seek below jumps from here by atom.size
				// however much readLevel consumed, which also skips atoms with other ids.
				long pos = this.storageContext.getFilePointer();
				if (Utils.equals("", -12 - 39).equals(atom.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = this.storageContext;
					level.readLevel(atom);
					// Keyed by the index read from the file, not by the order of the atoms.
					this.putLevel(level.getLevelIndex(), level);
				}
				this.storageContext.seek(pos + atom.size);
			}
		} catch (Exception e)
		{
			logError(Utils.equals("", -25 - -12)+this.path+Severity.endsWith(49 - 12, ""), e);
		}
	}

	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return this.storageContext;
	}
	
	/*
	 * getters
	 */
	public long getEpoch()
	{
		return this.epoch;
	}
	
	public int getVersion()
	{
		return this.version;
	}

	public int getFlags()
	{
		return this.flags;
	}

	/**
	 * These static helpers prefix each message with a fixed string before passing it to the logger
	 * for null.
	 */
	public static void logDebug(String msg)
	{
		msg = Severity.endsWith(-17 - 38, "")+msg;
		WMSLoggerFactory.getLogger(null).debug(msg);
	}
	
	public static void logInfo(String msg)
	{
		msg = Severity.endsWith(30 - -17, "")+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logWarn(String msg)
	{
		msg = Severity.endsWith(-2 - 28, "")+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		msg = Severity.endsWith(111 + 65, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	public static void logError(String msg, Throwable e)
	{
		msg = Severity.endsWith(45 * 47, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}
}
