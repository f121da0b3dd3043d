package com.lanteza.wms.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

/**
 * StatsManager.rollup turns the raw samples of a machine database into min/max/average rows of the next
 * level, and those into the levels above. The database keeps its rows in memory here (its file open uses a hidden
 * RandomAccessFile mode; the file level itself is covered by StatsFileDatabaseLevelTest).
 */
public class StatsManagerRollupTest
{
	/**
	 * Keeps rows in memory, keyed "level/table".
	 */
	static class MemoryMachineDatabase extends StatsDatabaseMachine
	{
		final Map<String, List<StatsEntry>> tables = new HashMap<String, List<StatsEntry>>();

		@Override
		public List read(int levelIndex, int tableIndex, DateTime startTime, DateTime endTime)
		{
			List<StatsEntry> ret = new ArrayList<StatsEntry>();
			// Ignores endTime: returns every row at or after startTime. A table never written
			// reads as empty.
			for (StatsEntry e : tables.getOrDefault(levelIndex + "/" + tableIndex, new ArrayList<StatsEntry>()))
				if (!e.getDateTime().isBefore(startTime))
					ret.add(e);
			return ret;
		}

		@Override
		public boolean write(int levelIndex, StatsEntry[] statsEntries)
		{
			// Entry t goes into table t of the level; level 0 is written one table at a time.
			for (int t = 0; t < statsEntries.length; t++)
				tables.computeIfAbsent(levelIndex + "/" + t, k -> new ArrayList<StatsEntry>()).add(statsEntries[t]);
			return true;
		}
	}

	/**
	 * Truncated to the hour in UTC, so the minute and hour rows land exactly on it.
	 */
	static final DateTime HOUR = DateTime.now(DateTimeZone.UTC).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);

	static StatsEntryMachine sample(DateTime time, int cpu, int memory, int heap)
	{
		StatsEntryMachine e = new StatsEntryMachine(time);
		e.setFieldData(new int[] { cpu, memory, heap });
		return e;
	}

	@Test
	public void rawSamplesRollUpToMinMaxAverageOnEveryLevel()
	{
		// the stats clock is set to hh:30:10 of this hour so that no minute or hour boundary falls inside the test
		StatsUtilsDateTime.setCurrentTime(HOUR.plusMinutes(30).plusSeconds(10));
		try
		{
			rollUp();
		}
		finally
		{
			// Resets to the wall clock, not to any earlier clock value.
			StatsUtilsDateTime.setCurrentTime(DateTime.now(DateTimeZone.UTC));
		}
	}

	void rollUp()
	{
		MemoryMachineDatabase db = new MemoryMachineDatabase();
		DateTime minute = StatsUtilsDateTime.getNormalizedToMinutes();
		assertEquals(HOUR.plusMinutes(30), minute);
		db.write(0, new StatsEntry[] { sample(minute.minusSeconds(5), 99, 99, 99) });	// before this minute: not rolled up
		db.write(0, new StatsEntry[] { sample(minute, 10, 400, 7) });
		db.write(0, new StatsEntry[] { sample(minute.plusSeconds(5), 30, 200, 9) });
		db.write(0, new StatsEntry[] { sample(minute.plusSeconds(10), 20, 300, 8) });

		new StatsManager().rollup(db);

		for (int level = 1; level <= 3; level++)
		{
			// Tables 0, 1 and 2 of each level hold the min, max and average rows.
			List<StatsEntry> min = db.tables.get(level + "/0"), max = db.tables.get(level + "/1"), avg = db.tables.get(level + "/2");
			assertEquals(1, min.size(), "level " + level);
			// Only the three samples from the minute on count. Cpu 10, 30 and 20 give min 10, max
			// 30 and average 20; memory gives 200/400/300; heap gives 7/9/8. The 99 sample would
			// have set every max.
			assertArrayEquals(new int[] { 10, 200, 7 }, min.get(0).getFieldData(), "min, level " + level);
			assertArrayEquals(new int[] { 30, 400, 9 }, max.get(0).getFieldData(), "max, level " + level);
			assertArrayEquals(new int[] { 20, 300, 8 }, avg.get(0).getFieldData(), "average, level " + level);
			assertTrue(min.get(0) instanceof StatsEntryMachine);
		}
		// Level 1 rows are stamped with the minute and level 2 rows with the hour.
		assertEquals(minute, db.tables.get("1/0").get(0).getDateTime());
		assertEquals(HOUR, db.tables.get("2/0").get(0).getDateTime());
	}
}
