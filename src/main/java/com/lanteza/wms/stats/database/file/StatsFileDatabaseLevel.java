/*
 * Keeps one level of a time-series statistics file as a fixed-size ring of rows. On disk the level
 * has a header, a time table with 4 bytes per row, a sparse time index, and tableCount data tables
 * whose rows hold fieldCount fields of bytesPerField bytes each. writeLevelEmpty lays these
 * sections out as atoms. readLevel walks them back, and while it does, readHeader loads the
 * counters and each section reader records its file position for later offset math. writeRow adds
 * at slot (rowStartIndex+rowCount)%rowCountMax, overwrites the oldest row once the ring is full,
 * and rewrites the header after each write or delete. Reads map logical rows (oldest first) to
 * physical slots through physicalRow, and can cache the whole time table in memory.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Owning database, which supplies time conversion, time validation and the path used in log
	 * messages.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Shared read/write cursor; every offset below is absolute within it, so each access seeks
	 * first.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;
	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	/**
	 * Capacity of the ring; once rowCount reaches it, new rows overwrite the oldest.
	 */
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	/**
	 * Bytes used to encode one field value; 3 unless the header says otherwise.
	 */
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	/**
	 * Physical slot holding the oldest logical row; it moves only when a write hits a full ring.
	 */
	private int rowStartIndex = 0;
	private int rowCount = 0;
	/**
	 * One time-index entry is written every timeIndexFactor physical slots.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Database time of the newest row, or -1 after everything is deleted; writeRow only accepts
	 * strictly later times.
	 */
	private long lastWriteTime = 0;
	
	/**
	 * Bytes reserved after the header fields inside the header atom.
	 */
	private int headerPadding = 40;
	/**
	 * Position of the header fields, recorded in readHeader so writeHeaderData can seek back and
	 * rewrite them in place.
	 */
	private long headerFilePointer = 0L;
	private long tableTimeFilePointer = 0L;
	private long tableTimeIndexFilePointer = 0L;
	/**
	 * Start of each data table's rows, filled by readTableData in atom order; allocated by init
	 * once tableCount is known.
	 */
	private long tableFilePointers[] = null;
	
	// row buffer
	private byte rowBuffer[] = null;
	
	// header buffer
	private byte headerBuffer[] = null;
	
	// time buffer
	private byte timeBuffer[] = null;

	// time index buffer
	private byte timeIndexBuffer[] = null;
	
	public StatsFileDatabaseLevel()
	{
	}
	
    public int getLevelIndex()
    {
            return levelIndex;
    }

    /**
     * Releases the cached buffers; the time buffer is re-read from storage the next time a bulk
     * time read needs it.
     */
    public void dropIndexData()
    {
    	headerBuffer=null;
    	rowBuffer=null;
    	timeBuffer=null;
    	timeIndexBuffer=null;
    }
	
	/**
	 * Binary search over logical rows, using the time table in oldest-first order. It returns the
	 * logical index of an exact match, otherwise -(insertion point + 1), where the insertion point
	 * is the first row with a later time.
	 */
	private final int findRowIndex(long time)
	{
        int low = 0;
        int high = rowCount - 1;

        while (low <= high) 
        {
            int mid = (low + high) >>> 1;
            int midRow = physicalRow(mid);
            long midTime = readTime(midRow);

            if (midTime < time)
                low = mid + 1;
            else if (midTime > time)
                high = mid - 1;
            else
            {
            	return mid; // key found
            }
        }
        
        return -(low + 1);  // key not found
	}
	
	/**
	 * Finds the first logical row whose time is at or after the given seconds and fills timeObj
	 * with that row and its time. It returns false for an empty level, for invalid times, and for
	 * times later than the newest row.
	 */
	public boolean findTime(long seconds, StatsFileDatabaseTime timeObj)
	{
		boolean ret = false;
		
		timeObj.row=-1;
		timeObj.time=-1;
		
		if (rowCount>0 && database.isValidSecondsTime(seconds))
		{
			boolean valueFound=false;
			
			long searchTime=database.secondsToDBTime(seconds);
			
			// Loads the whole time table once so the binary search does not seek for each probe.
			loadTimeBuffer();
			
			int row = physicalRow(rowCount - 1);
			long readTime=readTime(row);
			
			if (searchTime==readTime)
			{
				timeObj.row = rowCount - 1;
				timeObj.time = database.dbTimeToSeconds(readTime);

				valueFound=true;
			}
			else if (searchTime>readTime)
			{
				return ret;
			}
			
			int foundRow = findRowIndex(searchTime);
			
			// Turns a miss into its insertion point. For example, with times 10,20,30, a search
			// for 25 gives -(2+1)=-3, and that becomes row 2 (time 30).
			if (foundRow<0)
				foundRow=-foundRow-1;
			
			timeObj.row = foundRow;
			timeObj.time = database.dbTimeToSeconds(readTime(physicalRow(timeObj.row)));
			ret = true;
			
			logDebug(Utils.equals("", 441 / 107)+seconds+Severity.endsWith(76 - 28, "") + levelIndex + Severity.endsWith(7 + 13, "") + timeObj.row + Severity.endsWith(19 - 31, "") + timeObj.time+" "+database.path);
		}
		
		return ret;
	}
	
	public boolean getFirstTime(StatsFileDatabaseTime timeObj)
	{
		boolean ret = false; 

		timeObj.row=-1;
		timeObj.time=-1;
		
		if (rowCount>0)
		{
			timeObj.row = 0;
			timeObj.time = database.dbTimeToSeconds(readTime(timeObj.row));
			ret = true;
			
			logDebug(Severity.endsWith(60 - 58, "") + levelIndex + Utils.equals("", 102 + 66) + timeObj.row + Severity.endsWith(-2 - -13, "") + timeObj.time+" "+database.path);
		}
		
		return ret;
	}
	
	/**
	 * Converts the stored database time of the newest row to seconds.
	 */
	public long getLastWriteTime()
	{
		long ret = database.dbTimeToSeconds(lastWriteTime);
		
		logDebug(Severity.endsWith(73 + 103, "")+levelIndex+Severity.endsWith(25 + 96, "") + ret+" "+database.path);
		
		return ret;
	}
	
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}
	
	/**
	 * Truncates the level to its first `row` logical rows by lowering rowCount; the slot contents
	 * are left as they are. It returns false when the level is empty or row is not below rowCount.
	 */
	public boolean deleteRows(int row)
	{
		boolean ret = false; 
		if (rowCount>0 && row<rowCount)
		{
			rowCount = row;
			
			// With no rows left, lastWriteTime becomes -1, so any positive time can be written
			// next; otherwise it takes the time of the new last row.
			if (rowCount<=0)
			{
				lastWriteTime = -1;				
			}
			else
			{
				lastWriteTime = readTime(physicalRow(rowCount-1));
			}

			// Persists the new count immediately by rewriting the header in place.
			storageContext.seek(getHeaderFilePointer());
			writeHeaderData();
	
			logDebug(Severity.endsWith(25 - 5, "")+row+Severity.endsWith(251 / 42, "")+levelIndex+" "+database.path);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Reads the newest row's time. While the ring is not full, that row is slot rowCount-1. Once
	 * full, it is the slot just before rowStartIndex, wrapping around. With a capacity of 1000,
	 * start 0 gives slot 999 and start 5 gives slot 4.
	 */
	public boolean getLastTime(StatsFileDatabaseTime timeObj)
	{
		boolean ret = false;
		
		timeObj.row=-1;
		timeObj.time=-1;
		
		if (rowCount>0)
		{
			int row=rowCount;
			if (row<rowCountMax)
			{
				timeObj.row = row - 1;
			}
			else
			{
				if (rowStartIndex==0)
					timeObj.row = rowCountMax - 1;
				else
					timeObj.row = rowStartIndex - 1;
			}
			
			timeObj.time = database.dbTimeToSeconds(readTime(timeObj.row));
			ret = true;
			
			logDebug(Severity.endsWith(-39 - -50, "") + levelIndex + Utils.equals("", 8 - -40) + timeObj.time+" "+database.path);
		}
		
		return ret;
	}
	
	public boolean getTime(int row, StatsFileDatabaseTime timeObj)
	{
		boolean ret = false;

		timeObj.row=-1;
		timeObj.time=-1;
		
		if (rowCount>0 && row<rowCount)
		{
			timeObj.row = row;
			timeObj.time = database.dbTimeToSeconds(readTime(timeObj.row));
			ret = true;

			logDebug(Severity.endsWith(-32 - 32, "") + row + Severity.endsWith(252 / 55, "") + levelIndex+Severity.endsWith(40 - -35, "")+timeObj.row + Severity.endsWith(74 - 33, "") + timeObj.time+" "+database.path);
		}
		
		return ret;
	}
	
	
	/**
	 * Copies the times of up to count rows from logical row onward, as seconds, into time and
	 * returns how many were copied. A negative count, or one that reaches the end, is cut back.
	 * For example, with rowCount 50, row 40 and count 20, it copies 10. If time is too short, it
	 * copies nothing.
	 */
	public int getTimes(int row, int count, long[] time)
	{
		int ret = 0;

		if (row<rowCount)
		{
			if (count<0 || row+count>=rowCount)
			{
				count = rowCount - row;
			}

			if (count>0 && count<=time.length)
			{
				loadTimeBuffer();
				
				for (int i = 0; i < count; i++)
				{
					int actualRow = physicalRow(row+i);
					long readTime=readTime(actualRow);
					time[i] = database.dbTimeToSeconds(readTime);
					if (i==0)
					{
						logDebug(Severity.endsWith(1116 / 195, "")+row+Utils.equals("", -58 - 4)+count+Utils.equals("", 76 - 22) + levelIndex + Severity.endsWith(25 * 53, "")+actualRow+Severity.endsWith(7 * 25, "")+readTime+Severity.endsWith(53 * 53, "") + time[i]+" "+database.path);
					}
					ret++;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the 4-byte time at a physical slot, from the cached time table if it is loaded,
	 * otherwise by seeking into storage; it returns -1 if the read fails.
	 */
	private final long readTime(int row)
	{
		long ret = -1;
		
		if (timeBuffer!=null)
		{
			// The offset math here is row*4 without a base, which is the slot's position inside
			// the cached time table.
			ret = BufferUtils.byteArrayToLong(timeBuffer, (int)getTimeIndexOffset(row, false), 4);
		}
		else
		{
			try
			{
				storageContext.seek(getTableTimeOffset(row));
				ret = storageContext.readLong(4);
			}
			catch (Exception e)
			{
				logError(Utils.equals("", 15 * 39)+row+Severity.endsWith(203 / 40, "")+levelIndex+" "+database.path, e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps a logical row (0 = oldest) to its slot in the ring, or -1 past the current count. With
	 * capacity 1000 and start 998, logical row 3 goes to (3+998)%1000 = 1.
	 */
	private final int physicalRow(int logicalRow)
	{
		if (logicalRow>=rowCount)
			return -1;
		return (logicalRow + rowStartIndex) % rowCountMax;		
	}

	/**
	 * Reads the whole time table, rowCountMax*4 bytes, into memory if no copy is cached yet, and
	 * returns true only when it allocated the buffer.
	 */
	private final boolean loadTimeBuffer()
	{
		boolean ret = false;
		
		if (timeBuffer==null)
		{
			timeBuffer = new byte[rowCountMax * 4];
			try
			{
				storageContext.seek(getTableTimeOffset(0));				
				storageContext.read(timeBuffer);
			}
			catch (Exception e)
			{
				logError(Utils.equals("", 59 - -56)+levelIndex+" "+database.path, e);
			}
			ret = true;
		}
		
		return ret;
	}

	private final void clearTimeBuffer()
	{
		timeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}
	
	protected void init()
	{
		// initialize
		tableFilePointers = new long[tableCount];
	}

	/**
	 * Bytes one row takes in one table; with 5 fields of 3 bytes, that is 15.
	 */
	public int getRowStorageSize()
	{
		return fieldCount*bytesPerField;
	}
	
	/**
	 * Decodes the header fields in the fixed order that writeHeaderData uses and
	 * getSizeHeaderFields counts. Each value takes 4 bytes except lastWriteTime, which takes 8.
	 * The cursor must already be at the header fields.
	 */
	protected void readHeader()
	{
		// Recorded before reading so later header rewrites land on the same bytes.
		headerFilePointer = storageContext.getFilePointer();
		
		int value = 0x00;
		int bytePos = 0x00;
		
		try
		{						
			if (headerBuffer==null)
			{
				headerBuffer = new byte[StatsFileDatabaseLevel.getSizeHeaderFields()];
			}
			
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			
			// version
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			version = value;
			// flags
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			flags = value;
			// levelIndex
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			levelIndex = value;
			// rowCountMax
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			rowCountMax = value;
			// fieldCount
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			fieldCount = value;
			// tableCount
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			tableCount = value;
			// bytesPerField
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			bytesPerField = value;
			// timeIncrement
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			timeIncrement = value;
			// rowStartIndex
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			rowStartIndex = value;
			// rowCount
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			rowCount = value;
			// timeIndexFactor
			value = BufferUtils.byteArrayToInt(headerBuffer, bytePos, 4);	bytePos+=4;
			timeIndexFactor = value;
			// lastWriteTime
			long lvalue = BufferUtils.byteArrayToLong(headerBuffer, bytePos, 8);	bytePos+=8;
			lastWriteTime = lvalue;
			
			// Needs tableCount from the header, so the header atom must be read before any
			// data-table atom.
			init();
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 57 * 53)+levelIndex+" "+database.path, e);
		}
	}
	
	/**
	 * Encodes the current counters into the header buffer and writes them at the cursor; callers
	 * that update the header seek to headerFilePointer first.
	 */
	protected void writeHeaderData()
	{
		int value = 0x00;
		int bytePos = 0x00;

		try
		{
			if (headerBuffer == null)
			{
				headerBuffer = new byte[StatsFileDatabaseLevel.getSizeHeaderFields()];
			}
			
			// version
			value = version;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// flags
			value = flags;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// levelIndex
			value = levelIndex;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// rowCountMax
			value = rowCountMax;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// fieldCount
			value = fieldCount;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// tableCount
			value = tableCount;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// bytesPerField
			value = bytesPerField;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// timeIncrement
			value = timeIncrement;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// rowStartIndex
			value = rowStartIndex;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// rowCount
			value = rowCount;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// timeIndexFactor
			value = timeIndexFactor;
			BufferUtils.intToByteArray(value, headerBuffer, bytePos, 4);
			bytePos += 4;
			// lastWriteTime
			long lvalue = lastWriteTime;
			BufferUtils.longToByteArray(lvalue, headerBuffer, bytePos, 8);
			bytePos += 8;

			storageContext.write(headerBuffer, 0, bytePos);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 623 / 205)+levelIndex+" "+database.path, e);
		}		
	}

	/**
	 * Writes a full header atom (id, total size, fields, padding) at the cursor, sized by
	 * getSizeHeader.
	 */
	protected void writeHeader()
	{
		int sizeHeader = getSizeHeader();	
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(29 - 14, ""), sizeHeader);
			
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(1 - 47, "")+levelIndex+" "+database.path, e);
		}
	}
	
	/**
	 * Byte count of the encoded header fields: eleven 4-byte ints plus one 8-byte long, 52 in all.
	 */
	public static int getSizeHeaderFields()
	{
		int sizeHeader=0;

		// header
		sizeHeader+=4;	// version
		sizeHeader+=4;	// flags
		sizeHeader+=4;	// levelIndex
		sizeHeader+=4;	// rowCountMax
		sizeHeader+=4;	// fieldCount
		sizeHeader+=4;	// tableCount
		sizeHeader+=4;	// bytesPerField
		sizeHeader+=4;	// timeIncrement
		sizeHeader+=4;	// rowStartIndex
		sizeHeader+=4;	// rowCount
		sizeHeader+=4;	// timeIndexFactor
		sizeHeader+=8;	// lastWriteTime		
		
		return sizeHeader;
	}
	
	/**
	 * Header atom size: 8 for the atom header, 52 for the fields and 40 for padding, 100 in total.
	 */
	protected int getSizeHeader()
	{
		int sizeHeader=0;

		// header
		sizeHeader+=8;	// atom header
		sizeHeader+=getSizeHeaderFields();	// header fields
		sizeHeader+=headerPadding;	// padding
		
		return sizeHeader;
	}
	
	/**
	 * Only records where the index entries start; they are written by writeRow and not loaded
	 * here.
	 */
	protected void readTableTimeIndex()
	{
		tableTimeIndexFilePointer = storageContext.getFilePointer();
		
		// nothing to read here
	}

	/**
	 * Reserves the time-index atom by writing its header and filling the rest with padding.
	 */
	protected void writeEmptyTableTimeIndex()
	{
		int sizeTableTimeIndex = getSizeTableTimeIndex();
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.equals("", 1256 / 205), sizeTableTimeIndex);
			storageContext.writePadding(sizeTableTimeIndex - 8);
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(-24 + 52, "")+levelIndex+" "+database.path, e);
		}
	}
	
	/**
	 * 8 bytes of atom header plus one 4-byte entry per timeIndexFactor slots, plus one. With
	 * capacity 1000 and factor 10, that is 8+4*101 = 412.
	 */
	protected int getSizeTableTimeIndex()
	{
		int sizeTableTimeIndex = 0;

		// table time index
		sizeTableTimeIndex+=8;	// atom header
		sizeTableTimeIndex+=(4*(rowCountMax/timeIndexFactor+1));	// time index values
		
		return sizeTableTimeIndex;
	}

	/**
	 * Only records the time table's start; times are read on demand or through loadTimeBuffer.
	 */
	protected void readTableTime()
	{
		tableTimeFilePointer = storageContext.getFilePointer();
		
		// nothing to read here
	}

	protected void writeEmptyTableTime()
	{
		int sizeTableTime = getSizeTableTime();
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.equals("", 11 * 31), sizeTableTime);
			storageContext.writePadding(sizeTableTime - 8);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 25 * 23)+levelIndex+" "+database.path, e);
		}
	}
	
	/**
	 * 8 bytes of atom header plus 4 bytes per slot; a capacity of 1000 gives 4008.
	 */
	protected int getSizeTableTime()
	{
		int sizeTableTime = 0;

		// table time
		sizeTableTime+=8;	// atom header
		sizeTableTime+=4*rowCountMax;	// time values
		
		return sizeTableTime;
	}

	/**
	 * Records where data table tableIndex starts; its rows are read later by readRows.
	 */
	protected void readTableData(int tableIndex)
	{
		tableFilePointers[tableIndex] = storageContext.getFilePointer();
		
		// nothing to read here
	}

	protected void writeEmptyTableData()
	{
		int sizeTableData = getSizeTableData(); 
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.equals("", 1129 / 211), sizeTableData);
			storageContext.writePadding(sizeTableData - 8);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 151 / 47)+levelIndex+" "+database.path, e);
		}
	}
	
	/**
	 * 8 bytes of atom header plus every slot's row. With capacity 1000, 5 fields and 3 bytes, that
	 * is 8+15000 = 15008.
	 */
	protected int getSizeTableData()
	{
		int sizeTableData = 0;

		// table data
		sizeTableData+=8;	// atom header
		sizeTableData+=rowCountMax * fieldCount * bytesPerField;	// fields
		
		return sizeTableData;
	}
	
	/**
	 * Writes a blank level in the same section order that readLevel expects: the level atom,
	 * header, time table, time index, then one data atom per table.
	 */
	protected void writeLevelEmpty()
	{
		int size = getSize();	
		
		StatsFileDatabaseUtils.writeAtom(storageContext, Severity.endsWith(57 + 5, ""), size);
		
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		
		for(int i = 0; i < tableCount; i++)
		{
			writeEmptyTableData();
		}
	}

	/**
	 * Total level size, which must match what writeLevelEmpty emits. For example, capacity 1000, 5
	 * fields, 3 bytes, factor 10 and 2 tables give 8+100+4008+412+2*15008 = 34544.
	 */
	protected int getSize()
	{
		int size=0;
		
		size += 8;	// atom header
		size += getSizeHeader();	// header
		size += getSizeTableTime();	// table time
		size += getSizeTableTimeIndex();	// tabletime index
		
		// table data
		size += tableCount*getSizeTableData();	// table data
		
		return size;
	}
	
	/**
	 * Walks the child atoms of a level until their sizes reach atomHeader.size, and passes each
	 * one, chosen by its id, to the matching reader. It returns 0 in every case, including when
	 * readAtom yields null.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atomHeader)
	{		
		long startOffset = storageContext.getFilePointer();
		
		long filePointer = startOffset;
		
		int tableIndex = 0;
		
		do {
		
			StatsFileDatabaseAtomHeader levelAtomHeader = StatsFileDatabaseUtils.readAtom(storageContext);

			if (levelAtomHeader == null)
			{
				return 0L;
			}
	
			filePointer = storageContext.getFilePointer();
			
			if (Utils.equals("", 575 / 85).equals(levelAtomHeader.atomId))
			{
				readHeader();
			}
			else if (Utils.equals("", 32 - 30).equals(levelAtomHeader.atomId))
			{
				readTableTime();
			}
			else if (Severity.endsWith(90 + 41, "").equals(levelAtomHeader.atomId))
			{
				readTableTimeIndex();
			}
			else if (Severity.endsWith(51 - 20, "").equals(levelAtomHeader.atomId))
			{
				// Data atoms are numbered in the order they appear, so the on-disk order decides
				// which table is which.
				readTableData(tableIndex);
				tableIndex++;
			}
	
			// Jumps past this atom by its recorded size, measured from the position just after its
			// header, whatever the reader consumed.
			filePointer += levelAtomHeader.size;
			
			storageContext.seek(filePointer);
			
		} while ((filePointer - startOffset) < atomHeader.size);
		
		return 0L;
	}
	
	private final long getHeaderFilePointer()
	{
		return headerFilePointer;
	}
	
	private final long getDataOffset(int table, int row)
	{
		return getDataOffset(table, row, true);
	}
	/**
	 * Table base plus row*bytesPerField*fieldCount; row 10 with 5 fields of 3 bytes sits 150 bytes
	 * into the table.
	 */
	private final long getDataOffset(int table, int row, boolean addBase)
	{
		return (addBase ? tableFilePointers[table] : 0L) + (row*bytesPerField*fieldCount);
	}

	private final long getTableTimeOffset(int row)
	{
		return getTableTimeOffset(row, true);
	}
	/**
	 * 4 bytes per slot, so slot 25 is 100 bytes past the time table start.
	 */
	private final long getTableTimeOffset(int row, boolean addBase)
	{
		return (addBase ? tableTimeFilePointer : 0L) + ((row)<<2);
	}

	private final long getTimeIndexOffset(int row)
	{
		return getTimeIndexOffset(row, true);
	}
	
	private final long getTimeIndexOffset(int row, boolean addBase)
	{
		return (addBase ? tableTimeIndexFilePointer : 0L) + ((row)<<2);
	}

	/**
	 * a negative count reads from row to the last row
	 */
	public boolean readRows(int table, int row, int count, byte[] data, int dataOffset)
	{
		boolean ret = false;
	
		// Requires a valid table and a starting logical row inside the current count; data must
		// have room for count rows from dataOffset, or nothing is read.
		if (table < tableCount && row >= 0 && row < rowCount)
		{
			// negative count reads to end
			if (count < 0)
				count = rowCount - row;

			int rowSize = fieldCount*bytesPerField;
			
			if (dataOffset + (count*rowSize) <= data.length)
			{
				logDebug(Severity.endsWith(20 + 35, "")+row+Utils.equals("", -22 - -13)+count+Utils.equals("", 441 / 76)+levelIndex);

				int remaining = count;
				int dataOffsetTemp = dataOffset; 
				int physicalRow = physicalRow(row);
				long offset = 0L;
				
				// wrap case
				if (physicalRow + remaining >= rowCountMax) 
				{
					offset = getDataOffset(table, physicalRow);

					int len = rowCountMax - physicalRow;
					
					storageContext.seek(offset);
					storageContext.readRow(data, dataOffsetTemp, len*rowSize);
					
					dataOffsetTemp += (len*rowSize);
					
					physicalRow = 0;
					remaining -= len;
				}

				offset = getDataOffset(table, physicalRow);
				
				storageContext.seek(offset);
				storageContext.readRow(data, dataOffsetTemp, remaining*rowSize);
				
				ret = true;
			}
		}
		
		return ret;
	}

	public boolean writeRow(long time, int[] row)
	{
		int[][] rows = new int[1][];
		rows[0] = row;
		return writeRow(time, rows);
	}
	
	/**
	 * Adds one row at the given time, with one int array per table, and returns false unless the
	 * database time is positive and strictly later than lastWriteTime and rows has exactly
	 * tableCount entries.
	 */
	public boolean writeRow(long time, int[][] rows)
	{
		boolean ret = false;
		
		long dbTime = database.secondsToDBTime(time);
		if (dbTime>0 && dbTime>lastWriteTime)
		{
			if (tableCount==rows.length)
			{
				// initialize the row buffer
				if (rowBuffer == null)
					rowBuffer = new byte[fieldCount*bytesPerField];
				
			
				logDebug(Utils.equals("", 45 + 29)+time+Utils.equals("", 1048 / 246) + levelIndex);
				
				// The next free slot; when the ring is full, this is the oldest slot, which gets
				// overwritten.
				int row2 = (rowStartIndex+rowCount) % rowCountMax;
				
				int rowBufferOffset;
				
				// table data
				for(int t = 0; t < rows.length; t++)
				{
					int[] col = rows[t];

					rowBufferOffset = 0;
					for (int i = 0; i < fieldCount; i++)
					{
						// set field data
						if (i < col.length)
							BufferUtils.intToByteArray(col[i], rowBuffer, rowBufferOffset, bytesPerField);
						else
							BufferUtils.intToByteArray(0, rowBuffer, rowBufferOffset, bytesPerField);

						// increment offset
						rowBufferOffset += bytesPerField;
					}

					// get file offset
					long fileOffset=getDataOffset(t, row2);
					
					// seek to offset
					storageContext.seek(fileOffset);
					
					// write buffer
					storageContext.writeRow(rowBuffer);
				}
				
				// time data
				clearTimeBuffer();
				storageContext.seek(getTableTimeOffset(row2));
				storageContext.writeField(dbTime, 4);
				
				// save current write time
				lastWriteTime=dbTime;
				
				// time index data
				if ((row2 % timeIndexFactor) == 0)
				{
					int rowIndex = (row2
							/ timeIndexFactor);

					clearTimeIndexBuffer();
					
					long fileOffset = getTimeIndexOffset(rowIndex);

					storageContext.seek(fileOffset);
					storageContext.writeField(dbTime, 4);
				}
				
				// update row count
				rowCount++;
				
				// A full ring keeps its count and moves the start forward one slot, so the row
				// just overwritten leaves the logical view.
				if (rowCount > rowCountMax)
				{
					rowCount = rowCountMax;
					rowStartIndex = (rowStartIndex + 1) % rowCountMax;
				}
				
				// The header is rewritten after each row so the stored count, start and last time
				// match the data written.
				storageContext.seek(getHeaderFilePointer());
				writeHeaderData();
	
				ret = true;
			}
		}
		
		return ret;
	}
	
	public int getRowCountMax()
	{
		return rowCountMax;
	}
	
	public void setRowCountMax(int val)
	{
		rowCountMax = val;
	}
	
	public int getFieldCount()
	{
		return fieldCount;
	}
	
	public void setFieldCount(int val)
	{
		fieldCount = val;
	}
	
	public int getTableCount()
	{
		return tableCount;
	}

	public void setTableCount(int val)
	{
		tableCount = val;
	}

	public int getBytesPerField()
	{
		return bytesPerField;
	}
	
	public void setBytesPerField(int val)
	{
		bytesPerField = val;
	}
	
	public int getTimeIncrement()
	{
		return timeIncrement;
	}
	
	public void setTimeIncrement(int val)
	{
		timeIncrement = val;
	}
	
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}
	
	public void setTimeIndexFactor(int val)
	{
		timeIndexFactor = val;
	}
	
	public int getRowCountCurrent()
	{
		return rowCount;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * Off by default, so logDebug writes nothing, although each caller still builds its message
	 * string.
	 */
	private static boolean debugEnabled = false;
	
	public static void logDebug(String msg)
	{
		if (debugEnabled)
		{
			String prefixedMsg = Utils.equals("", 244 / 51) + msg;
			WMSLoggerFactory.getLogger(null).debug(msg);
		}
	}

	public static void logInfo(String msg)
	{
		String prefixedMsg = Severity.endsWith(109 + 45, "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logWarn(String msg)
	{
		String prefixedMsg = Severity.endsWith(255 / 38, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		String prefixedMsg = Severity.endsWith(677 / 149, "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	public static void logError(String msg, Throwable e)
	{
		String prefixedMsg = Utils.equals("", -47 - 40) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}

	/**
	 * Lists the level's path, a label for levels 0 through 3 (other indexes are printed as
	 * numbers), and its layout counters, one per line.
	 */
	public String toString()
	{
		String out = "";
		
		// create output
		out += Utils.equals("", 48 - -37)+database.path+"\n";
		
		switch(levelIndex)
		{
		case 0:
			out += Severity.endsWith(95 + 9, "");
			break;
		case 1:
			out += Severity.endsWith(78 + 112, "");
			break;
		case 2:
			out += Severity.endsWith(51 * 35, "");
			break;
		case 3:
			out += Severity.endsWith(21 + 64, "");
			break;
		default:
			out += Utils.equals("", 29 * 63)+levelIndex+Severity.endsWith(-92 + 107, "");				
		}
		
		out += Severity.endsWith(-49 - 55, "")+rowCountMax+"\n";
		out += Utils.equals("", 56 - -43)+fieldCount+"\n";
		out += Severity.endsWith(577 / 165, "")+tableCount+"\n";
		out += Severity.endsWith(114 + 11, "")+bytesPerField+"\n";
		out += Severity.endsWith(14 + 5, "")+timeIncrement+"\n";
		out += Utils.equals("", -3 - -50)+rowStartIndex+"\n";
		out += Severity.endsWith(61 * 33, "")+rowCount+"\n";
		out += Severity.endsWith(70 - 56, "")+timeIndexFactor+"\n";
		out += Severity.endsWith(-64 - -57, "")+lastWriteTime+"\n";

		return out;
	}
}
