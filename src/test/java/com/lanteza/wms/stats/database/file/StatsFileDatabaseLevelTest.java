package com.lanteza.wms.stats.database.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.BufferUtils;

/**
 * A level of the stats file database writes rows (one per sample time) into its ring of rows on disk and
 * reads them back. The file is opened by the test ("rw"): the program's own open passes a hidden RandomAccessFile mode,
 * and its atom ids are hidden, so the level's sections are attached here the way readLevel attaches them.
 */
public class StatsFileDatabaseLevelTest
{
	@TempDir
	Path dir;

	/**
	 * A ring of 4 rows of 2 fields, with one time index entry every 2 rows.
	 */
	static final int ROWS = 4, FIELDS = 2, FACTOR = 2;

	@Test
	public void ringOfRowsWrapsAndReadsBackInTimeOrder() throws Exception
	{
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("machine.db").toFile(), "rw"))
		{
			StatsFileDatabaseStorageContext ctx = new StatsFileDatabaseStorageContext();
			ctx.setFileIO(raf);
			StatsFileDatabase db = new StatsFileDatabase();
			StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
			level.setRowCountMax(ROWS);
			level.setFieldCount(FIELDS);
			level.setTableCount(1);
			level.setTimeIncrement(5);
			level.setTimeIndexFactor(FACTOR);
			db.putLevel(0, level);
			level.database = db;
			level.storageContext = ctx;

			// Section offsets: a 64-byte header, then 4 * 4 = 16 bytes of times (at 64), then 4 *
			// (4/2 + 1) = 12 bytes of index (at 80), so data starts at 92.
			long timeTable = 64, timeIndex = timeTable + 4 * ROWS, data = timeIndex + 4 * (ROWS / FACTOR + 1);
			raf.setLength(data + ROWS * FIELDS * level.getBytesPerField());
			// The header is written and read back, then each section is attached at its offset.
			ctx.seek(0);
			level.writeHeaderData();
			ctx.seek(0);
			level.readHeader();
			ctx.seek(timeTable);
			level.readTableTime();
			ctx.seek(timeIndex);
			level.readTableTimeIndex();
			ctx.seek(data);
			level.readTableData(0);

			long t0 = db.getEpoch() + 1000;
			// Six rows at steps of 5 into a 4-row ring: the rows at t0 and t0 + 5 are overwritten.
			for (int i = 0; i < 6; i++)
				assertTrue(level.writeRow(t0 + 5 * i, new int[] { 100 + i, 70000 + i }));
			assertFalse(level.writeRow(t0, new int[] { 1, 1 }), "a time not after the last write is refused");
			// The level has one table, so two tables' rows are refused.
			assertFalse(level.writeRow(t0 + 100, new int[][] { { 1 }, { 2 } }), "one row per table");

			// only the newest ROWS rows are kept, oldest first
			assertEquals(ROWS, level.getRowCountCurrent());
			long[] times = new long[ROWS];
			assertEquals(ROWS, level.getTimes(0, -1, times));
			assertArrayEquals(new long[] { t0 + 10, t0 + 15, t0 + 20, t0 + 25 }, times);
			byte[] buf = new byte[ROWS * level.getRowStorageSize()];
			assertTrue(level.readRows(0, 0, -1, buf, 0));
			for (int r = 0; r < ROWS; r++)
			{
				// Each row takes 6 bytes, 3 per field, so 70002 fits within the 3-byte maximum of
				// 16777215.
				assertEquals(102 + r, BufferUtils.byteArrayToInt(buf, r * 6, 3));
				assertEquals(70002 + r, BufferUtils.byteArrayToInt(buf, r * 6 + 3, 3));
			}

			StatsFileDatabaseTime found = new StatsFileDatabaseTime();
			// t0 + 17 falls between rows; the next row, t0 + 20, is found, third from the oldest.
			assertTrue(level.findTime(t0 + 17, found));
			assertEquals(2, found.row);
			assertEquals(t0 + 20, found.time);
			assertFalse(level.findTime(t0 + 26, found), "after the last sample");
			assertTrue(level.getLastTime(found));
			assertEquals(t0 + 25, found.time);
			assertEquals(t0 + 25, level.getLastWriteTime());

			// the header on disk holds the ring's state
			StatsFileDatabaseLevel reread = new StatsFileDatabaseLevel();
			reread.database = db;
			reread.storageContext = ctx;
			ctx.seek(0);
			reread.readHeader();
			assertEquals(ROWS, reread.getRowCountCurrent());
			assertEquals(FIELDS, reread.getFieldCount());
			assertEquals(t0 + 25, reread.getLastWriteTime());

			// Drops the newest two rows, so the last write time falls back to t0 + 15.
			assertTrue(level.deleteRows(2));
			assertEquals(2, level.getRowCountCurrent());
			assertEquals(t0 + 15, level.getLastWriteTime());
		}
	}
}
