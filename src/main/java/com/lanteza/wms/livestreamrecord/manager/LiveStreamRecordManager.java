/*
 * Keeps the live recorders in a two-level map, keyed first by the application instance's context
 * string and then by stream name. Each read and write of that map holds the map's own lock.
 * Lookups return copies, so callers never work on the shared map. Start stops any existing
 * recorder and registers a new StreamRecorder before creating and starting it. Stop removes the
 * entry first and then stops the recorder outside the lock. Removing an instance's last stream
 * also removes that instance's inner map.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream recorders of a virtual host, per application instance and stream name. Started and stopped through
 * the HTTP provider (HTTPLiveStreamRecord) and the REST API.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> logClass = LiveStreamRecordManager.class;

	private VHost vhost = null;
	/**
	 * The outer key comes from appKey and the inner key is the stream name. Guard both levels with
	 * synchronized (recorders).
	 */
	private final Map<String, Map<String, IStreamRecorder>> recorders = new HashMap<String, Map<String, IStreamRecorder>>();

	@Override
	public void init(VHost vhost)
	{
		this.vhost = vhost;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	/**
	 * Callers check for a null appInstance before calling. Two instances with the same context
	 * string share one set of recorders.
	 */
	private static String appKey(IApplicationInstance appInstance)
	{
		return appInstance.getContextStr();
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		if (appInstance == null || streamName == null)
			return null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	@Override
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		// Built from getRecordersMap's copy, so the list is the caller's to change and a null
		// appInstance yields an empty list.
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}

	/**
	 * A copy: callers may add to it.
	 */
	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		Map<String, IStreamRecorder> result = new HashMap<String, IStreamRecorder>();
		if (appInstance == null)
			return result;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders != null)
				result.putAll(appRecorders);
		}
		return result;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recParams)
	{
		if (appInstance == null || streamName == null)
			return;

		// a new start replaces a running recorder of the same stream
		stopRecording(appInstance, streamName);

		// Constructed outside the lock. Only the map insert below needs the lock.
		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, recParams);
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appKey(appInstance), appRecorders);
			}
			// Registered before createRecorder runs, so getRecorder and splitRecording can reach
			// it while it is still being set up.
			appRecorders.put(streamName, recorder);
		}

		try
		{
			recorder.createRecorder();
			// If the stream is not published yet, the recorder stays registered and created but is
			// never started here; only a warning is logged.
			IMediaStream stream = appInstance.getStreams() == null ? null : appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn("LiveStreamRecordManager.startRecording: stream not found: " + appInstance.getContextStr() + "/" + streamName);
		}
		catch (Exception e)
		{
			// The recorder stays in the map after a failure, so a later stopRecording will still
			// find and remove it.
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecordManager.startRecording: " + appInstance.getContextStr() + "/" + streamName, e);
		}
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		// Does nothing when no recorder is registered for the pair, including when either argument
		// is null.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		if (appInstance == null || streamName == null)
			return;
		IStreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders != null)
			{
				recorder = appRecorders.remove(streamName);
				// Removing empty inner maps keeps the outer map from growing with instances that
				// no longer record.
				if (appRecorders.isEmpty())
					recorders.remove(appKey(appInstance));
			}
		}
		// stopRecorder runs after the lock is released, so a slow stop does not block lookups or
		// starts for other streams.
		if (recorder != null)
		{
			try
			{
				recorder.stopRecorder();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecordManager.stopRecording: " + appInstance.getContextStr() + "/" + streamName, e);
			}
		}
	}
}
