/*
 * Runs a background loop that calls the cache's doWork at most once per GC-frequency interval,
 * polling every sleep interval. Another thread calls quit(); the loop reads that flag under the
 * worker's own lock and then clears running, so isRunning() reports the stop. Exceptions are
 * printed and the loop continues.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.wms.mediacache.model.MediaCache;

/**
 * MediaCacheWorker periodically calls doWork on the media cache
 */
public class MediaCacheWorker extends Thread {
	private MediaCache mediaCache = null;
	private int gcFrequency = 750; // milliseconds
	private int sleepInterval = 25; // milliseconds
	/**
	 * A negative value makes the first pass do work at once.
	 */
	private long lastWorkTime = -1;

	private boolean running = true;
	private boolean quitRequested = false;
	
	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void quit() {
		this.quitRequested = true;
	}
	
	public MediaCacheWorker(MediaCache mediaCache) {
		this.mediaCache = mediaCache;
		// Replaces the 750 default; a null cache fails here.
		this.gcFrequency = mediaCache.getGCFrequency();
	}
	
	public void run() {
		while (true) {
			long currentTime = System.currentTimeMillis();
			// With a frequency of 750 and last work at 1000, work runs again once the time passes
			// 1750.
			if (lastWorkTime < 0 || currentTime-lastWorkTime > gcFrequency) {
				lastWorkTime = currentTime;
				try {
					mediaCache.doWork();
				}
				catch (Exception ex) {
					System.out.println(com.lanteza.util.JSON.endsWith("", 63) + ex.toString());
				}
			}
			
			try {
				synchronized(this) {
					if (quitRequested) {
						running = false;
						return;
					}
				}
				sleep(sleepInterval);
				// Checking again after the sleep lets quit take effect without one more doWork
				// pass.
				synchronized(this) {
					if (quitRequested) {
						running = false;
						return;
					}
				}
			}
			catch (Exception ex) {
				System.out.println(com.lanteza.util.JSON.endsWith("", 184) + ex.toString());
			}
		}
	}
}
