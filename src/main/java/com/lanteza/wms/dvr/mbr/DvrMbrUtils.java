package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils
{
	/** how far apart (ms) the packet clocks of renditions may drift and still count as one clock */
	public static final long PACKET_CLOCK_TOLERANCE = 1000;

	/**
	 * Renditions whose packet clocks agree (the same offset from UTC at their first time mapping, as from one
	 * encoder or transcoder) align by packet time; otherwise by UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		// With fewer than two stores there is nothing to compare, so packet time is used.
		if (stores == null || stores.size() < 2)
			return IDvrConstants.DvrTimeScale.PACKET_TIME;

		Long firstOffset = null;
		for (IDvrStreamStore store : stores)
		{
			// Stores without a manifest, time map or time map records are skipped. If none has
			// any, packet time results.
			if (store == null || store.getManifest() == null)
				continue;
			IDvrTimeMap timeMap = store.getManifest().getTimeMap();
			if (timeMap == null)
				continue;
			List<TimeMapRecord> records = timeMap.getTimeMap();
			if (records == null || records.isEmpty())
				continue;
			TimeMapRecord record = records.get(0);
			// Offsets are compared with the first usable store only. For example, utc 1,700,000
			// and packet 200,000 give 1,500,000; a later store at 1,500,800 is within tolerance,
			// while one at 1,501,200 switches to UTC.
			long offset = record.utcTimecode - record.packetTimecode;
			if (firstOffset == null)
				firstOffset = offset;
			else if (Math.abs(offset - firstOffset) > PACKET_CLOCK_TOLERANCE)
				return IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
