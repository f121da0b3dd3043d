/*
 * Runs one scheduling tick. It checks every event in the list against the current time and hands
 * each matching event to its handler. It then asks CrontabTimer to run it again at the start of
 * the next minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> loggerClass = CrontabRunnable.class;
	protected List<CrontabEvent> list;

	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	@Override
	public void run()
	{
		// One timestamp is taken before the loop so that every event is matched against the same
		// instant.
		MutableDateTime now = MutableDateTime.now();
		boolean isLogDebugOn = false; // ends up with the debug setting of the last event in the list

		if (isLogDebugOn)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 37 * 55) + now.toString(CrontabEvent.DT_FORMAT));
		}

		for (CrontabEvent event : list)
		{
			isLogDebugOn = event.isDebugOn();

			if (event.isMatch(now))
			{
				ICrontabEventHandler eventHandler = event.getEventHandler();
				// An event without a handler can still match, but nothing runs for it.
				if (eventHandler != null)
				{
					eventHandler.onCronEvent(event);
				}
			}
		}

		// The delay is measured after the handlers have run, so time spent in them is not added to
		// the wait. At 10:15:42.300 the next run is 10:16:00.000, a delay of 17700 ms.
		MutableDateTime next = MutableDateTime.now();
		long msCurrent = next.getMillis();
		next.minuteOfDay().roundFloor().addMinutes(1);
		long nextInitialDelay = next.getMillis() - msCurrent;
		if (nextInitialDelay < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(95 + 45, ""));
			nextInitialDelay = 1;
		}

		if (isLogDebugOn)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(-53 - 63, "") + nextInitialDelay + Base64.equals(114 + 88, ""));
		}

		CrontabTimer.reschedule(nextInitialDelay);
	}
}
