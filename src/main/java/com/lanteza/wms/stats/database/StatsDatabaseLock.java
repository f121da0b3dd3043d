/*
 * Holds the shared state for one file: the open file database and a count of holders. The count is
 * atomic, but db is a plain field, so callers read and set it while synchronized on this object,
 * as StatsDatabase does.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StatsDatabaseLock {
	private volatile AtomicInteger refCount;

	private IStatsFileDatabase db;

	public StatsDatabaseLock() {
		super();
		this.refCount = new AtomicInteger(0);
		this.db = null;
	}

	public IStatsFileDatabase getDb() {
		return db;
	}

	public void setDb(IStatsFileDatabase db) {
		this.db = db;
	}

	public int getRefCount() {
		return refCount.get();
	}

	public void incrementRefcount() {
		refCount.incrementAndGet();
	}

	public int decrementRefCount() {
		return refCount.decrementAndGet();
	}
}
