package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The VOD transcoder encoders of a VHost: a pool handed out with acquireEncoder and given back with
 * releaseEncoder; the VHost watchdog shuts down encoders that stayed idle longer than the idle
 * timeout, and the VHost shuts them all down when it stops.
 */
public class TranscoderVODContext
{
	/**
	 * Time in milliseconds a pooled encoder may stay idle before the watchdog shuts it down.
	 */
	public static final long DEFAULT_ENCODER_IDLE_TIMEOUT = 60000;

	private IVHost vhost = null;
	private Object lock = new Object();
	/**
	 * encoders holds every encoder that is handed out or pooled. idleEncoders is the pooled
	 * subset, keyed to the time each was given back.
	 */
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
	private Map<TranscoderVODEncoder, Long> idleEncoders = new HashMap<TranscoderVODEncoder, Long>();
	private long encoderIdleTimeout = DEFAULT_ENCODER_IDLE_TIMEOUT;
	private boolean shutdown = false;

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/** an idle encoder from the pool or a new one, activated; null once the context is shut down */
	public TranscoderVODEncoder acquireEncoder()
	{
		synchronized (lock)
		{
			if (shutdown)
				return null;

			// Each idle entry is removed as it is examined. One that has stopped running is also
			// dropped from encoders, and the search goes on. Which idle encoder is reused follows
			// HashMap order.
			Iterator<TranscoderVODEncoder> iter = idleEncoders.keySet().iterator();
			while (iter.hasNext())
			{
				TranscoderVODEncoder encoder = iter.next();
				iter.remove();
				if (encoder.isRunning())
				{
					encoder.activate();
					return encoder;
				}
				encoders.remove(encoder);
			}

			TranscoderVODEncoder encoder = new TranscoderVODEncoder(this);
			encoder.activate();
			encoders.add(encoder);
			return encoder;
		}
	}

	/** called by TranscoderVODEncoder.release: the encoder goes back to the pool */
	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		if (encoder == null)
			return;

		// An encoder the context no longer tracks, for example after expiry or shutdown, or one
		// that has stopped running, is shut down instead of pooled.
		encoder.deactivate();
		synchronized (lock)
		{
			if (shutdown || !encoders.contains(encoder) || !encoder.isRunning())
			{
				encoders.remove(encoder);
				encoder.shutdown();
				return;
			}
			idleEncoders.put(encoder, Long.valueOf(System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		List<TranscoderVODEncoder> expired = new ArrayList<TranscoderVODEncoder>();
		long now = System.currentTimeMillis();
		synchronized (lock)
		{
			Iterator<Map.Entry<TranscoderVODEncoder, Long>> iter = idleEncoders.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<TranscoderVODEncoder, Long> entry = iter.next();
				// For example, an encoder released at 10000 ms and checked at 70000 ms is 60000 ms
				// idle, which reaches the default timeout, so it expires.
				if (now - entry.getValue().longValue() >= encoderIdleTimeout || !entry.getKey().isRunning())
				{
					iter.remove();
					encoders.remove(entry.getKey());
					expired.add(entry.getKey());
				}
			}
		}

		// Expired encoders are shut down after the context lock is released. encoder.shutdown
		// takes only the encoder's own lock.
		for (TranscoderVODEncoder encoder : expired)
			encoder.shutdown();

		if (expired.size() > 0)
			WMSLoggerFactory.getLogger(TranscoderVODContext.class).debug("TranscoderVODContext.doWatchdog: idle encoders shut down: " + expired.size());
	}

	public void shutdown()
	{
		List<TranscoderVODEncoder> allEncoders = null;
		synchronized (lock)
		{
			// From here on, acquireEncoder returns null and releaseEncoder shuts down any encoder
			// handed back.
			shutdown = true;
			allEncoders = new ArrayList<TranscoderVODEncoder>(encoders);
			encoders.clear();
			idleEncoders.clear();
		}

		for (TranscoderVODEncoder encoder : allEncoders)
			encoder.shutdown();
	}
}
