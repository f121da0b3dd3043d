package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The one timer of all started crontab events: at each minute boundary a CrontabRunnable checks every event,
 * fires the matching ones and asks for the next run (reschedule). The timer stops when no event is left.
 */
public class CrontabTimer
{
	/**
	 * This list is guarded by the class lock. Each scheduled check gets a copy, so a later add or
	 * remove never changes a check already queued.
	 */
	private static final List<CrontabEvent> events = new ArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static ScheduledFuture<?> future = null;

	/**
	 * Milliseconds to the next wall-clock minute boundary. At 12,345 ms past the minute this gives
	 * 47,655; exactly on a boundary it gives 60,000.
	 */
	private static long delayToNextMinute()
	{
		long now = System.currentTimeMillis();
		long delay = 60000L - (now % 60000L);
		return delay <= 0 ? 1 : delay;
	}

	/**
	 * Created lazily, and only from synchronized methods. Its single thread is a daemon, so a
	 * pending check never keeps the JVM running.
	 */
	private static ScheduledExecutorService getExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, Base64.equals(29 - -30, ""));
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	/**
	 * @return false if the event was added before
	 */
	public static synchronized boolean add(CrontabEvent event)
	{
		// Duplicates are detected with equals(), so an equal event is rejected even if it is a
		// different object.
		if (event == null || events.contains(event))
			return false;
		events.add(event);
		// Kept in CrontabEvent's natural order so each snapshot handed to a check is sorted.
		Collections.sort(events);
		// Only the first event starts the timer. Events added while a check is pending are picked
		// up by the snapshot taken at the next reschedule.
		if (future == null)
			future = getExecutor().schedule(new CrontabRunnable(new ArrayList<CrontabEvent>(events)), delayToNextMinute(), TimeUnit.MILLISECONDS);
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
		if (events.isEmpty() && future != null)
		{
			// cancel(false) lets a check that is already running finish. Its reschedule then finds
			// the list empty and stops the timer.
			future.cancel(false);
			future = null;
		}
	}

	/**
	 * Schedules the next check of the events (called by the check that just ran).
	 */
	public static synchronized void reschedule(long nextInitialDelay)
	{
		// With no events left the timer lapses; the next add starts it again.
		if (events.isEmpty())
		{
			future = null;
			return;
		}
		// A still-pending future means a check is already queued, so a second one is not
		// scheduled.
		if (future != null && future.getDelay(TimeUnit.MILLISECONDS) > 0)
			return;
		// The delay is raised to at least 1 ms, so a zero or negative request runs almost at once.
		future = getExecutor().schedule(new CrontabRunnable(new ArrayList<CrontabEvent>(events)), Math.max(1, nextInitialDelay), TimeUnit.MILLISECONDS);
	}
}
