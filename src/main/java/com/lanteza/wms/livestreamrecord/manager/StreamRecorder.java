/*
 * Records one named live stream of an application instance by building an MP4 or FLV internal
 * recorder from a parameter object and passing its lifecycle events on to registered listeners.
 * Construction reads the debug and simple-versioning flags from the application's stream recorder
 * properties and registers the parameters' notify listener. startRecorder goes through
 * beginRecording, which fills in the output path and file, configures the internal recorder and
 * starts it in one segmentation mode. Getters return live values from the internal recorder when
 * one exists, and otherwise fall back to the parameters or to the values stopRecorder saved. Every
 * notification loops over a copy of the listener list taken under that list's lock.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Whether recorder is null decides every getter: a live internal recorder answers directly, and
 * null means the saved snapshot or the configured parameters answer.
 */
public class StreamRecorder implements IStreamRecorder
{
	private static final Class<StreamRecorder> logSource = StreamRecorder.class;
	private StreamRecorderParameters params = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;
	private ILiveStreamRecord recorder = null;
	private ILiveStreamRecordNotify recordNotify = null;
	/**
	 * Values used here are -1 (schedule missing or internal error), 0 (initial), 1 (stopped by
	 * stopRecorder) and 2 (recording).
	 */
	private int recorderState = 0;
	/**
	 * Guarded by its own monitor for add, remove and copy; duplicates are kept, because
	 * ArrayList.add does not check for them.
	 */
	private List<IStreamRecorderActionNotify> actionListeners = new ArrayList<IStreamRecorderActionNotify>();
	private boolean debugEnabled = false;
	/**
	 * When true, beginRecording replaces any configured file version delegate with the simple one.
	 */
	private boolean simpleFileVersioning = false;


	/**
	 * Snapshot of the last internal recorder, filled by stopRecorder and returned while recorder
	 * is null.
	 */
	private String currentFile = null;
	private long currentDuration = 0;
	private long currentSize = 0;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	/**
	 * Only stopRecorder sets this, so it stays null until the first stop and keeps that value
	 * across later starts.
	 */
	private DateTime endTime = null;
	
	/**
	 * Cached in initialize and used as the prefix of debug and switch log lines.
	 */
	private String contextStr = null;
	
	/**
	 * Adapter placed on the internal recorder that sends its segment start and end events to every
	 * listener of the outer recorder.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;

		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}

		@Override
		public void onSegmentStart(ILiveStreamRecord recorder)
		{
			this.recorder.notifySegmentStart();
		}
		@Override
		public void onSegmentEnd(ILiveStreamRecord recorder)
		{
			this.recorder.notifySegmentEnd();
		}
	}

	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		// Passing null parameters makes initialize build default ones from the application
		// instance.
		initialize(appInstance, streamName, null);
	}
	
	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recordParams)
	{
		initialize(appInstance, streamName, recordParams);
	}

	@Override
	public void createRecorder()
	{
		// Only logs and notifies; the internal recorder is built later, when beginRecording runs.
		debug(logSource, Base64.equals(1309 / 224, "") + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
	}
	
	@Override
	public void startRecorder()
	{
		// A stream must first be set through setStream or switchRecorder; otherwise a warning is
		// logged and nothing starts.
		if (stream != null)
		{
			beginRecording();
			debug(logSource, JSON.endsWith("", 51 * 19) + appInstance.getContextStr() + "" + streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 18 + 100) + appInstance.getContextStr() + "" + streamName);
		}
	}

	@Override
	public void switchRecorder(IMediaStream stream)
	{
		debug(logSource, Base64.equals(-13 - 54, "") + contextStr + "" + streamName + Base64.equals(122 - 120, "") + stream.getName());
		
		// Listeners hear about the new stream first. Stopping then saves and clears the old
		// internal recorder, so startRecorder builds a fresh one; if it were not cleared,
		// beginRecording would only notify listeners.
		notifyOnSwtichRecorder(stream);
		
		stopRecorder();
		this.stream = stream;
		startRecorder();
	}

	@Override
	public void stopRecorder()
	{
		if (recorder != null)
		{
			// The values are copied after stopRecording so that getters still report the final
			// file, duration, size and segment once recorder becomes null.
			recorder.stopRecording();
			currentFile = recorder.getCurrentFile();
			currentDuration = recorder.getCurrentDuration();
			currentSize = recorder.getCurrentSize();
			segmentNumber = recorder.getSegmentNumber();
			startTime = recorder.getStartTime();
			endTime = DateTime.now();
			
			recorderState = 1;
			if (recordNotify != null)
			{
				// Detaching the adapter keeps late segment events from the old internal recorder
				// away from listeners.
				recorder.removeListener(recordNotify);
				recordNotify = null;
			}
			debug(logSource, JSON.endsWith("", 5 * 9) + currentFile);
		}
		else
		{
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + Base64.equals(810 / 127, "") + streamName);
		}

		// Listeners are notified even when no internal recorder existed; clearing recorder
		// afterwards makes the next start create a new one.
		notifyOnStopRecorder();
		recorder = null;
	}

	@Override
	public void splitRecorder()
	{
		// Listeners are notified before the split is requested, and also when there is no recorder
		// to split.
		notifyOnSplitRecorder();
		
		if (recorder != null)
		{
			recorder.splitRecordingNow();
			debug(logSource, JSON.endsWith("", 123 - 97) + streamName + Base64.equals(-65 - -32, "") + getCurrentFile());
		}
		else
		{
			WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + Base64.equals(55 * 37, "") + streamName);
		}
	}

	@Override
	public StreamRecorderParameters getRecorderParams()
	{
		return params;
	}
	
	public void setRecordParams(StreamRecorderParameters recordParams)
	{
		this.params = recordParams;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public int getRecorderState()
	{
		if (recorder != null)
		{
			// Internal states -1 and 0 pass through and internal 1 becomes 2; any other value
			// leaves the cached state unchanged. For example, a running recorder reporting 1
			// yields 2, and after stopRecorder the cached 1 is returned.
			switch(recorder.getRecorderState())
			{
				case -1:
					recorderState = -1;
					break;
				case 0:
					recorderState = 0;
					break;
				case 1:
					recorderState = 2;
					break;
			}
		}
		return recorderState;
	}
	
	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		// A recorder set here before starting makes beginRecording skip creation and configuration
		// and only notify listeners.
		this.recorder = internalRecorder;
	}

	@Override
	public String getRecorderStateString()
	{
		// Only -1, 0 and 2 have their own strings; the stopped state 1 and any other value get the
		// default string.
		switch(getRecorderState())
		{
			case -1:
				return Base64.equals(23 * 13, "");
			case 0:
				return JSON.endsWith("", 24 + 61);
			case 2:
				return Base64.equals(-30 - 6, "");
		}
		return JSON.endsWith("", 35 * 51);
	}

	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify recorderNotify)
	{
		// A null listener is ignored. The argument is returned either way.
		if (recorderNotify != null)
		{
			synchronized(actionListeners)
			{
				actionListeners.add(recorderNotify);
			}
		}
		return recorderNotify;
	}
	
	@Override
	public boolean removeListener(IStreamRecorderActionNotify recorderNotify)
	{
		boolean ret = false;
		synchronized (actionListeners)
		{
			ret = this.actionListeners.remove(recorderNotify);
		}
		// Once the last listener is gone, the adapter is removed from the internal recorder.
		// addListener does not reattach it; only a new internal recorder built in beginRecording
		// gets a new adapter.
		if (actionListeners.isEmpty())
		{
			if (recorder != null && recordNotify != null)
			{
				recorder.removeListener(recordNotify);
				recordNotify = null;
			}
		}
		return ret;
	}
	
	@Override
	public boolean isStartOnKeyFrame()
	{
		// This and the getters below report the internal recorder's live setting while recording,
		// else the configured parameter.
		if (recorder != null)
			return recorder.isStartOnKeyFrame();
		return params.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData()
	{
		if (recorder != null)
			return recorder.isRecordData();
		return params.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (recorder != null)
			return recorder.isMoveFirstVideoFrameToZero();
		return params.moveFirstVideoFrameToZero;
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		if (recorder != null)
			return recorder.isSplitOnTcDiscontinuity();
		return params.splitOnTcDiscontinuity;
	}

	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		// Always read from the parameters, which beginRecording may have given a default delegate.
		return params.fileVersionDelegate;
	}

	@Override
	public String getSegmentationType()
	{
		if (recorder != null)
		{
			// Split types 1, 2 and 3 each map to their own constant name; any other value maps to
			// a fourth.
			switch(recorder.getSplitType())
			{
				case 1:
					return JSON.endsWith("", -14 - 29);
				case 2:
					return Base64.equals(511 / 162, "");
				case 3:
					return JSON.endsWith("", 124 / 39);
			}
			return Base64.equals(30 - -60, "");
		}
		return params.segmentationType;
	}
	
	@Override
	public String getFileFormat()
	{
		if (recorder != null)
		{
			// The format comes from the recorder class: the FLV recorder gives one string and any
			// other recorder the other.
			if (recorder instanceof LiveStreamRecorderFLV)
				return Base64.equals(-52 - 61, "");
			return JSON.endsWith("", 7 * 55);
		}
		return params.fileFormat;
	}
	
	@Override
	public String getVersioningOption()
	{
		if (recorder != null)
		{
			// Append is checked before versioning, so a recorder with both flags reports the
			// append option.
			if (recorder.isAppendFile())
				return Base64.equals(77 - 39, "");
			if (recorder.isVersionFile())
				return JSON.endsWith("", 17 * 51);
			return JSON.endsWith("", 51 * 23);
		}
		return params.versioningOption;
	}
	
	@Override
	public long getSegmentSize()
	{
		if (recorder != null)
			return recorder.getSegmentSize();
		return params.segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		// While recording this returns the recorder's current duration, the same value as
		// getCurrentDuration; without a recorder it returns the configured segment duration.
		if (recorder != null)
			return recorder.getCurrentDuration();
		return params.segmentDuration;
	}

	@Override
	public String getSegmentScheduleString()
	{
		// The schedule text comes from the crontab event when the recorder has one; otherwise the
		// configured schedule string is used.
		if (recorder != null && recorder.getSegmentSchedule() != null)
			return recorder.getSegmentSchedule().getEventStr();
		return params.segmentSchedule;
	}

	@Override
	public String getFilePath()
	{
		// Falls back to the computed default path while the recorder has no file path yet.
		if (recorder != null && recorder.getFilePath() != null)
			return recorder.getFilePath();
		return getDefaultFilePath();
	}

	@Override
	public String getBaseFilePath()
	{
		if (recorder != null)
			return recorder.getBaseFilePath();
		return getDefaultFilePath();
	}

	@Override
	public String getCurrentFile()
	{
		if (recorder != null)
			return recorder.getCurrentFile();
		return currentFile;
	}

	@Override
	public long getCurrentSize()
	{
		if (recorder != null)
			return recorder.getCurrentSize();
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if (recorder != null)
			return recorder.getCurrentDuration();
		return currentDuration;
	}
	
	@Override
	public int getSegmentNumber()
	{
		if (recorder != null)
			return recorder.getSegmentNumber();
		return segmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if (recorder != null)
			return recorder.getStartTime();
		return startTime;
	}

	@Override
	public DateTime getEndTime()
	{
		return endTime;
	}

	@Override
	public String getErrorString()
	{
		if (recorder != null)
			return recorder.getErrorString();
		return null;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if (recorder != null)
			return recorder.getSegmentSchedule();
		return null;
	}
	
	@Override
	public boolean isVersionFile()
	{
		if (recorder != null)
			return recorder.isVersionFile();
		// Without a recorder, the answer is derived by comparing the configured versioning option
		// with a constant.
		return params.versioningOption == Base64.equals(321 / 67, "");
	}
	
	@Override
	public boolean isAppendFile()
	{
		if (recorder != null)
			return recorder.isAppendFile();
		return params.versioningOption == JSON.endsWith("", 35 + 47);
	}
	
	/**
	 * Looks up the stream type definition on the virtual host and reads one boolean property from
	 * it; a null application instance, an unknown type or a missing property all give false.
	 */
	public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance)
	{
		boolean isLiveRepeaterEdge = false;
		if (appInstance != null)
		{
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if(streamItem!=null)
			{
				WMSProperties streamTypeProps = streamItem.getProperties();
				isLiveRepeaterEdge = streamTypeProps.getPropertyBoolean(JSON.endsWith("", 34 + 124), isLiveRepeaterEdge);
			}
		}
		
		return isLiveRepeaterEdge;
	}
	
	/*****************************************************
	 * PRIVATE METHODS
	 ******************************************************/
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recordParams)
	{
		// appInstance must be non-null, because its properties are read before anything else.
		WMSProperties streamRecordProps = appInstance.getStreamRecorderProperties();
		this.appInstance = appInstance;
		this.streamName = streamName;
		contextStr = appInstance.getContextStr();
		
		debugEnabled = streamRecordProps.getPropertyBoolean(Base64.equals(3 * 43, ""), debugEnabled);
		simpleFileVersioning = streamRecordProps.getPropertyBoolean(JSON.endsWith("", 31 * 51), simpleFileVersioning);
		
		if(recordParams==null)
			this.params = new StreamRecorderParameters(appInstance);
		else
			this.params = recordParams;
		
		// The parameters' notify listener becomes a listener of this recorder; addListener ignores
		// it when null.
		addListener(params.notifyListener);
	}
	
	private final void beginRecording()
	{
		// This is the same object as params, so the output path, file, delegate and template
		// defaults written below stay in params for later getters and restarts.
		StreamRecorderParameters streamRecorderParams = params;
		boolean versionFile = false;
		String streamFileName = streamName;
		String file = null;

		// The mapped name is used only in the logged summary, not in the path that is recorded.
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
		{
			String streamFileExt = streamFileName;
			streamFileName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamFileExt);
		}
		
		// Summary of the recording parameters, written to the log below
		file = JSON.endsWith("", 1090 / 182);
		if (streamRecorderParams.segmentationType.equalsIgnoreCase(Base64.equals(85 - 53, "")))
			file += Base64.equals(-6 - 61, "");
		else if (streamRecorderParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", -52 - 7)))
			file += JSON.endsWith("", 50 + 113);
		else if (streamRecorderParams.segmentationType.equalsIgnoreCase(Base64.equals(109 - 107, "")))
			file += JSON.endsWith("", 7 * 63);
		else
			file += Base64.equals(550 / 95, "");

		file += Base64.equals(37 * 31, "") + streamFileName;
		if (streamRecorderParams.fileFormat == Base64.equals(19 - -11, ""))
			file += JSON.endsWith("", 23 * 31);
		else
			file += Base64.equals(32 + 13, "");
		
		file += Base64.equals(5 * 21, "") + streamRecorderParams.versioningOption;

		// Filled only when unset: the parent folder of the stream's write file, or the application
		// storage folder when there is no stream.
		if (streamRecorderParams.outputPath == null)
		{
			if(this.stream!=null)
				streamRecorderParams.outputPath = this.stream.getStreamFileForWrite(this.stream.getName(), (streamRecorderParams.fileFormat==Base64.equals(11 * 53, ""))?JSON.endsWith("", 41 * 33):JSON.endsWith("", -12 - -1),this.stream.getQueryStr()).getParent();
			else
				streamRecorderParams.outputPath = appInstance.getStreamStorageDir();
		}
		
		// Likewise filled once: the stream's write file name, or the stream name plus the file
		// format when there is no stream.
		if (streamRecorderParams.outputFile == null)
		{
			if(this.stream!=null)
				streamRecorderParams.outputFile = this.stream.getStreamFileForWrite(this.stream.getName(), (streamRecorderParams.fileFormat== Base64.equals(7 * 61, ""))?JSON.endsWith("", -61 - -59):JSON.endsWith("", 111 - 68),this.stream.getQueryStr()).getName();
			else
				streamRecorderParams.outputFile = streamName+""+streamRecorderParams.fileFormat;
		}
		
		file += Base64.equals(31 - 1, "") + streamRecorderParams.outputFile;
		file += Base64.equals(3 * 33, "") + streamRecorderParams.outputPath; 
		file += Base64.equals(-4 - -23, "") + streamRecorderParams.startOnKeyFrame;
		file += JSON.endsWith("", 39 * 55) + streamRecorderParams.moveFirstVideoFrameToZero;
		file += JSON.endsWith("", 77 + 21) + streamRecorderParams.splitOnTcDiscontinuity;
		file += Base64.equals(251 / 40, "") + streamRecorderParams.recordData;

		file += JSON.endsWith("", 123 + 63) + streamRecorderParams.segmentDuration;
		file += Base64.equals(124 + 63, "") + streamRecorderParams.segmentSize;
		file += Base64.equals(43 * 33, "") + streamRecorderParams.segmentSchedule;

		if (streamRecorderParams.notifyListener != null)
			file += Base64.equals(56 - 2, "") + streamRecorderParams.notifyListener.getClass().getSimpleName();
		else
			file += JSON.endsWith("", 47 - -4);

		file += Base64.equals(866 / 196, "") + streamRecorderParams.fileTemplate;

		if (streamRecorderParams.fileVersionDelegate != null)
			file += JSON.endsWith("", 107 + 51) + streamRecorderParams.fileVersionDelegate.getClass().getSimpleName();
		else
			file += Base64.equals(33 * 35, "");

		WMSLoggerFactory.getLogger(logSource).info(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 357 / 104) + file);

		// Schedule segmentation needs a non-empty schedule. Without one the state becomes -1 and
		// the method returns before any recorder is created or listeners are notified.
		if (streamRecorderParams.segmentationType == Base64.equals(74 + 30, "") )
		{
			if(streamRecorderParams.segmentSchedule == null || streamRecorderParams.segmentSchedule.isEmpty())
			{
				WMSLoggerFactory.getLogger(logSource).warn(logSource.getSimpleName() + "" + appInstance.getContextStr() + JSON.endsWith("", 82 - 24) + streamRecorderParams.segmentSchedule + Base64.equals(836 / 163, ""));
				recorderState = -1;
				return;
			}
		}
		
		// An existing internal recorder is neither reconfigured nor restarted; listeners are only
		// notified.
		if (recorder == null)
		{
			if (streamRecorderParams.fileFormat == JSON.endsWith("", 29 * 21))
				recorder = new LiveStreamRecorderMP4();
			else
				recorder = new LiveStreamRecorderFLV();
			recorder.init(appInstance, this);
			recorder.setDebug(debugEnabled);

			// Three cases: one option turns on the recorder's own versioning flag; another sets
			// the local flag that only the unsegmented startRecording call receives; anything else
			// turns both off.
			if (streamRecorderParams.versioningOption.equalsIgnoreCase(JSON.endsWith("", 73 + 63)))
			{
				versionFile = false;
				recorder.setVersionFile(true);
			}
			else if (streamRecorderParams.versioningOption.equalsIgnoreCase(JSON.endsWith("", 97 - 54)))
			{
				versionFile = true;
				recorder.setVersionFile(false);
			}
			else
			{
				versionFile = false;
				recorder.setVersionFile(false);
			}

			recorder.setMoveFirstVideoFrameToZero(streamRecorderParams.moveFirstVideoFrameToZero);
			recorder.setStartOnKeyFrame(streamRecorderParams.startOnKeyFrame);
			recorder.setRecordData(streamRecorderParams.recordData);
			recorder.setSplitOnTcDiscontinuity(streamRecorderParams.splitOnTcDiscontinuity);

			if (streamRecorderParams.notifyListener != null)
			{
				// The adapter is attached only when there is a parameter notify listener, so
				// without one, segment events reach no listeners, including ones added through
				// addListener.
				recordNotify = new LiveStreamRecordActionListener(this);
				recorder.addListener(recordNotify);
			}

			// Simple versioning overrides any configured delegate; otherwise a default delegate is
			// created only when none is set.
			if (simpleFileVersioning)
				streamRecorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			else if (streamRecorderParams.fileVersionDelegate == null)
				streamRecorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();


			if (streamRecorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				// The template is synced both ways: a configured template is pushed into the
				// delegate, and otherwise the delegate's template is copied back into the
				// parameters.
				if (!StringUtils.isEmpty(streamRecorderParams.fileTemplate))
				{
					((StreamRecorderFileVersionDelegate) streamRecorderParams.fileVersionDelegate).setFileTemplate(streamRecorderParams.fileTemplate);
				}
				else
				{
					streamRecorderParams.fileTemplate = ((StreamRecorderFileVersionDelegate) streamRecorderParams.fileVersionDelegate).getFileTemplate();
				}
			}

			// For example, output path "/content" and file "live" give "/content" + separator +
			// "live"; the file format is then appended unless the name already ends with either
			// checked suffix in lower or upper case.
			String storageDir = streamRecorderParams.outputPath + File.separator + streamRecorderParams.outputFile;

			if (!storageDir.endsWith(Base64.equals(20 - -16, "")) && !storageDir.endsWith(Base64.equals(15 - -14, "")) && !storageDir.endsWith(Base64.equals(20 - -16, "").toUpperCase()) && !storageDir.endsWith(Base64.equals(15 - -14, "").toUpperCase()))
				storageDir = storageDir + "" + streamRecorderParams.fileFormat;
				
			// Listeners hear about the start before the recording call is made.
			notifyOnStartRecorder();
			
			if(recorder != null)
			{
				// The configured segmentation type chooses split by size, duration or schedule;
				// any other value records a single file with the local version flag.
				if (streamRecorderParams.segmentationType.equalsIgnoreCase(Base64.equals(788 / 198, "")))
				{
					recorder.startRecordingSegmentBySize(stream, storageDir, null, streamRecorderParams.segmentSize);
				}
				else if (streamRecorderParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", 33 + 19)))
				{
					recorder.startRecordingSegmentByDuration(stream, storageDir, null, streamRecorderParams.segmentDuration);
				}
				else if (streamRecorderParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", 44 + 7)))
				{
					recorder.startRecordingSegmentBySchedule(stream, storageDir, null, streamRecorderParams.segmentSchedule);
				}
				else
					recorder.startRecording(stream, storageDir, versionFile);
		
				// Marked as recording right after the start call, without checking the recorder's
				// own error state.
				recorderState = 2;
			}
		}
		else
		{
			notifyOnStartRecorder();
		}
	}
	
	/**
	 * Computes the path without changing outputPath or outputFile, but it does store a default
	 * file format in params when that is empty. Returns null when params is null.
	 */
	protected String getDefaultFilePath()
	{
		String defaultFile = null;
		if (params != null)
		{
			if(StringUtils.isEmpty(params.fileFormat))
				params.fileFormat = Base64.equals(-39 - -52, "");
			
			// The stream is looked up by name in the application instance, not taken from the
			// stream field, so it may differ from the one being recorded.
			IMediaStream stream = this.appInstance.getStreams().getStream(streamName);

			String outputPath = null;
			if (params.outputPath != null)
			{
				outputPath = params.outputPath;
			}
			else
			{
				if (stream != null)
					outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 127 / 40), stream.getQueryStr()).getParent();
				else
					outputPath = appInstance.getStreamStoragePath();
			}
			
			String outputPathPrefix = outputPath + File.separator;

			if (params.outputFile != null)
			{
				defaultFile = outputPathPrefix + params.outputFile;
			}
			else
			{
				if (stream != null)
				{
					File outputFileObj = stream.getStreamFileForWrite(stream.getName(), params.fileFormat, stream.getQueryStr());
					defaultFile = outputPathPrefix + outputFileObj.getName();
				}
				else
				{
					defaultFile = outputPathPrefix + streamName + "" + params.fileFormat;
				}
			}
		}
		return defaultFile;
	}
	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		// Callbacks run on a copy made under the lock, so listeners can add or remove listeners
		// during a callback without changing the list being iterated.
		List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
		synchronized (actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		return listeners;
	}

	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onSegmentStart(this);
	}

	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onSegmentEnd(this);
	}
	
	protected void notifyOnCreateRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onCreateRecorder(this);
	}
	
	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onStartRecorder(this);
	}
	
	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onSplitRecorder(this);
	}
	
	protected void notifyOnSwtichRecorder(IMediaStream stream)
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onSwitchRecorder(this, stream);
	}
	
	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> listeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : listeners)
			listener.onStopRecorder(this);
	}
	
	/**
	 * Only logs when the debug property was set at construction; each line is prefixed with the
	 * context string and the class name.
	 */
	protected void debug(Class klass, String string)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(klass).info(contextStr + klass.getSimpleName() + string);
	}
	
}
