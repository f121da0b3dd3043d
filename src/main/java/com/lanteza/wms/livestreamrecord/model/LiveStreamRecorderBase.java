/*
 * Holds the shared settings and state of a live stream recorder, while subclasses supply the
 * abstract start, stop, publish and work methods. init reads the application properties once. Most
 * settings found there are marked as fixed, and the matching public setter then keeps the
 * configured value, only logging a debug message when asked for a different one. Segment limits
 * and the split-now flag are written under writeLock, which others reach through getWriteLock.
 * Listeners sit in a locked list and are notified from a copy, and cron events run cronEventWorker
 * on the virtual host thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> loggerClass = LiveStreamRecorderBase.class;
	/**
	 * 15 * 60 * 1000 gives 900000 milliseconds.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 15 * 60 * 1000;					//default 15 minute segment
	/**
	 * 10485760 bytes is 10 * 1024 * 1024.
	 */
	public static final int DEFAULT_SEGMENTSIZE = 10485760;								//default 10 MB segment
	public static final boolean DEFAULT_RECORDDATA = false;								//by default do not record data
	public static final boolean DEFAULT_STARTONKEYFRAME = true;							//by default start on first key frame
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false; 			//by default use complex file version naming
	public static final String DEFAULT_BASEFILEDIR = null;								//by default do not override where we are saving files
	public static final String DEFAULT_OPTION = null;									//defaults file naming
	public static final String DEFAULT_SEGMENTSCHEDULE = "";							//by default assume no segment schedule is set
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;					//by default assume TC discontinuities are OK
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;				//by default calculate timecode to keep all streams in sync
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;				//by default calculate audio timecodes rather than using passed in timecodes
	public static final boolean DEFAULT_DEBUG = false;
	
	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Writes to segmentSize, segmentDuration and splitNow synchronize on this monitor;
	 * getWriteLock hands the same object out so other code can use it too.
	 */
	protected Object writeLock = new Object();
	
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	protected String baseFilePath = null;
	/**
	 * Only value 1 is acted on here: onCronEvent ignores schedule events unless splitType is 1.
	 */
	protected int splitType = 0;
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;

	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	
	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	
	protected String currentOutputFile = null;
	protected boolean useSimpleFileVersionNaming = false;

	private boolean debug = false;
	private boolean splitOnTcDiscontinuity = false;
	private boolean moveFirstVideoFrameToZero = true;
	private boolean useCalculatedAudioTimecodes = true;
	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = true;
	private boolean recordData = false;

	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	private String segmentScheduleText = JSON.endsWith("", 18 + 39);
	
	private String option = DEFAULT_OPTION;
	private CrontabEvent segmentSchedule = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	
	/**
	 * Starts at 0; init sets -1 with the exception message when a configured delegate class cannot
	 * be created.
	 */
	private int recorderState = 0;
	private String errorString = null;
	
	/**
	 * Each flag below is raised by init when its property exists and makes the matching setter
	 * keep the configured value; versionFileSet locks both versionFile and appendFile.
	 */
	private boolean filePathFixed = false;
	private boolean versionFileSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;


	@Override
	public void init(IApplicationInstance appInstance)
	{
		// Passes a null stream recorder.
		init(appInstance, null);
	}

	@Override
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties props = appInstance.getProperties();
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		// Built here with this recorder so onCronEvent can submit it to the thread pool.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		
		// debug is read first so the debug call on the next line already follows the configured
		// value; the current field value is the fallback when the property is absent.
		debug = props.getPropertyBoolean(JSON.endsWith("", 117 + 118), debug);
		debug(loggerClass, JSON.endsWith("", -62 - 56));

		splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.endsWith("", 871 / 184), splitOnTcDiscontinuity);
		
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.equals(9 - -57, ""), useSimpleFileVersionNaming);

		useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.endsWith("", 21 * 17), useCalculatedAudioTimecodes);
			
		// Chooses the built-in naming delegate from the flag just read; a class named in the
		// properties further down can still replace it.
		if(useSimpleFileVersionNaming)
			this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		// A configured base directory fixes the file path: setFilePath then keeps only the file
		// name of any new path and joins it to baseFileDir.
		if(props.containsKey(JSON.endsWith("", 860 / 195)))
		{
			baseFileDir = props.getPropertyStr(JSON.endsWith("", -63 - 34), baseFileDir);
			filePathFixed = true;
		}
		
		if(props.containsKey(JSON.endsWith("", 39 * 49)))
		{
			// The three case-insensitive matches choose append, neither, or version; a value
			// matching none leaves both flags at their defaults, yet versionFileSet is still
			// raised, so setVersionFile and setAppendFile can no longer change them.
			option = props.getPropertyStr(JSON.endsWith("", 43 * 33));
			if(option.equalsIgnoreCase(JSON.endsWith("", 19 * 37)))
			{
				appendFile = true;
				versionFile = false;
			}
			if(option.equalsIgnoreCase(JSON.endsWith("", 49 * 33)))
			{
				appendFile = false;
				versionFile = false;
			}
			if(option.equalsIgnoreCase(JSON.endsWith("", 17 * 9)))
			{
				appendFile = false;
				versionFile = true;
			}
			versionFileSet = true;
		}
		
		if(props.containsKey(JSON.endsWith("", 764 / 144)))
		{
			startOnKeyFrame = props.getPropertyBoolean(JSON.endsWith("", 11 * 27), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}
		
		if(props.containsKey(Base64.equals(572 / 95, "")))
		{
			recordData = props.getPropertyBoolean(Base64.equals(89 + 15, ""), recordData);
			recordDataSet = true;
		}

		if(props.containsKey(JSON.endsWith("", 1405 / 230)))
		{
			segmentSize = props.getPropertyLong(JSON.endsWith("", 72 + 61), segmentSize);
			segmentSizeSet = true;
		}
		
		if(props.containsKey(JSON.endsWith("", -26 - 52)))
		{
			segmentDuration = props.getPropertyLong(Base64.equals(51 + 8, ""), segmentDuration);
			segmentDurationSet = true;
		}
		
		if(props.containsKey(JSON.endsWith("", 55 + 35)))
		{
			segmentScheduleText = props.getPropertyStr(Base64.equals(4 + 89, ""), segmentScheduleText);
			segmentScheduleSet = true;
		}
		
		// The named class is loaded by reflection and needs a public no-argument constructor and
		// must implement ILiveStreamRecordFileVersionDelegate; on success it replaces the built-in
		// delegate and locks it against setFileVersionDelegate.
		if(props.containsKey(JSON.endsWith("", -36 - 51)))
		{
			String delegateClassName = props.getPropertyStr(JSON.endsWith("", 1346 / 202), null);
			if(delegateClassName != null)
			{
				try
				{
					Class delegateClass = Class.forName(delegateClassName);
					if(delegateClass != null)
					{
						this.fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)delegateClass.newInstance();
						this.fileVersionDelegateSet = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+contextStr+JSON.endsWith("", 120 - 2)+delegateClassName+JSON.endsWith("", 3 * 35));
					}
				}
				catch (Exception e)
				{
					// On any failure, such as an unknown class, no usable constructor or a failed
					// cast, the state becomes -1 with the exception message and the built-in
					// delegate chosen above stays in place.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+contextStr+JSON.endsWith("", -44 - 39)+delegateClassName+" ", e);
				}
			}
		}
	}
	
	@Override
	public int getSplitType()
	{
		return splitType;
	}

	@Override
	public long getSegmentSize()
	{
		return segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	@Override
	public void setSegmentSize(long newSegSize)
	{
		// When init did not fix the size, the new value is stored under writeLock; otherwise the
		// configured size wins and a differing request is only logged.
		if(!segmentSizeSet)
		{
			synchronized (writeLock) 
			{
				segmentSize = newSegSize;
			}
		}
		else if(newSegSize != segmentSize)
		{
			debug(loggerClass, JSON.endsWith("", -20 - 39)+segmentSize);
		}
	}

	@Override
	public void setSegmentDuration(long newSegDuration)
	{
		// Same rule as setSegmentSize, applied to the duration in milliseconds.
		if(!segmentDurationSet)
		{
			synchronized (writeLock) 
			{
				segmentDuration = newSegDuration;
			}
		}
		else if(newSegDuration != segmentDuration)
		{
			debug(loggerClass, Base64.equals(512 / 100, "")+segmentDuration);
		}
	}

	public CrontabEvent createSegmentSchedule(String newSchedule, ICrontabEventHandler handler, boolean debug)
	{
		// Uses the configured schedule text when init fixed one, otherwise newSchedule; the parsed
		// event gets handler attached and is kept for getSegmentSchedule.
		String segScheduleStr = segmentScheduleText;
		if(!segmentScheduleSet)
		{
	   		segScheduleStr = newSchedule;
		}
		else if(newSchedule != segmentScheduleText)
		{
			debug(loggerClass, Base64.equals(43 * 63, "")+segmentScheduleText);
		}
		segmentSchedule = CrontabParser.parseString(segScheduleStr, this.debug);
		segmentSchedule.setEventHandler(handler);

		return segmentSchedule;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentSchedule;
	}

	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		// Unless init fixed a delegate, any argument is taken, including null; the null check
		// below then installs the default delegate, so once this returns the field is never null.
		if(!fileVersionDelegateSet)
		{
			this.fileVersionDelegate = fileVersionDelegate;
		}
		else if(this.fileVersionDelegate != null)
		{
			if(this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())
				    debug(loggerClass, JSON.endsWith("", 23 * 33)+ this.fileVersionDelegate.getClass().toString());
		}
		if(this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(loggerClass, Base64.equals(64 + 63, "")+ this.fileVersionDelegate.getClass().toString());
		}

	}

	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	@Override
	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String newFilePath)
	{
		// Without a configured base directory the path is taken as given.
		if(!filePathFixed)
		{
			this.filePath = newFilePath;
		}
		else if(newFilePath != filePath)
		{
			// Keeps the name from the last separator onward, separator included, and joins it to
			// baseFileDir: with separator "/", baseFileDir "/out" and "/live/cam1.mp4", filePath
			// becomes "/out/cam1.mp4". A path with no separator gives lastIndexOf -1, which
			// substring rejects with an exception.
			String newFilenameStr = newFilePath.substring(newFilePath.lastIndexOf(java.io.File.separator));
			this.filePath = baseFileDir + newFilenameStr;
			debug(loggerClass, Base64.equals(21 * 43, "")+ this.filePath);
		}
	}

	@Override
	public String getStreamName()
	{
		// Requires stream to be set; it starts as null.
		return stream.getName();
	}

	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		// Same locking rule as setSegmentSize, but without writeLock.
		if(!startOnKeyFrameSet)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else if(startOnKeyFrame != this.startOnKeyFrame)
		{
			debug(loggerClass, Base64.equals(541 / 142, "")+this.startOnKeyFrame);
		}
	}

	@Override
	public boolean isRecordData()
	{
		return recordData;
	}

	@Override
	public void setRecordData(boolean recordData)
	{
		// Same locking rule as setStartOnKeyFrame.
		if(!recordDataSet)
		{
			this.recordData = recordData;
		}
		else if(recordData != this.recordData)
		{
			debug(loggerClass, Base64.equals(-23 - 51, "")+ this.recordData);
		}
	}

	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}

	@Override
	public void setVersionFile(boolean versionFile)
	{
		if(!versionFileSet)
		{
			this.versionFile = versionFile;
		}
		else if(versionFile != this.versionFile)
		{
			debug(loggerClass, JSON.endsWith("", 33 + 45)+ option);
		}
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}

	public void setAppendFile(boolean appendFile)
	{
		// Shares the versionFileSet lock because init sets both flags from the same option
		// property.
		if(!versionFileSet)
		{
			this.appendFile = appendFile;
		}
		else if(appendFile != this.appendFile)
		{
			debug(loggerClass, Base64.equals(42 - -19, "")+ option);
		}
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		// Not locked by init: the property read there only sets the starting value, so this always
		// overwrites it.
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;

	}
	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}


	public boolean isDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	@Override
	public int getRecorderState()
	{
		return recorderState;
	}
	
	public void setRecorderState(int recorderState)
	{
		// Also clears any earlier error string.
		setRecorderState(recorderState, null);
	}

	public void setRecorderState(int recorderState, String errorString)
	{
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	@Override
	public String getErrorString()
	{
		return errorString;
	}

	@Override
	public void splitRecordingNow()
	{
		// Only raises the request flag, under the same lock as the segment limits.
		synchronized (writeLock) 
		{
			splitNow = true;
		}
	}

	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		// Null listeners are ignored and duplicates are not checked, so a listener added twice is
		// notified twice; the argument is returned either way.
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		
		}
		return listener;
	}

	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		boolean retVal = false;
		synchronized(listeners)
		{
			// ArrayList.remove drops only the first equal entry and reports whether one was found.
			retVal = listeners.remove(listener);
		}
		return retVal;
	}

	@Override
	public void onCronEvent(CrontabEvent event)
	{
		// split type 1: split on the segment schedule
		if (splitType == 1)
		{
			// Events are ignored while no worker is running; the work runs on the virtual host
			// thread pool, not on the thread delivering the cron event.
			if (worker != null && worker.running())
				appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}
	
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		// Copies under the lock so callers iterate without holding it; a listener that adds or
		// removes listeners during a callback changes the live list, not the copy being walked.
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		return localListeners;
	}

	protected void notifySegmentStart(ILiveStreamRecord streamRecord)
	{
		// Listeners are called in the order they were added, on the calling thread.
		for(ILiveStreamRecordNotify listener:getLocalListeners())
		{
			listener.onSegmentStart(streamRecord);
		}
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord streamRecord)
	{
		for(ILiveStreamRecordNotify listener:getLocalListeners())
		{
			listener.onSegmentEnd(streamRecord);
		}
	}

	public boolean isUseCalculatedAudioTimecodes() 
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) 
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	protected void debug(Class c, String msg)
	{
		// Messages go out at info level only while debug is on, prefixed with the context string
		// and the simple name of the given class.
		if (debug)
		{
			WMSLoggerFactory.getLogger(c).info(contextStr + c.getSimpleName() +msg);
		}
		
	}

	@Override
	public abstract void startRecording(IMediaStream s, boolean splitOnTcDiscontinuity);

	@Override
	public abstract void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity, Map<String, Object> options);

	@Override
	public abstract void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity, Map<String, Object> options, int splitType);

	@Override
	public abstract void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity);

	@Override
	public abstract void startRecordingSegmentBySize(IMediaStream s, String fileName, Map<String, Object> options, long segmentSize);

	@Override
	public abstract void startRecordingSegmentByDuration(IMediaStream s, String fileName, Map<String, Object> options, long segmentDuration);

	@Override
	public abstract void startRecordingSegmentBySchedule(IMediaStream s, String fileName, Map<String, Object> options, String scheduleText);

	@Override
	public abstract void stopRecording();

	@Override
	public abstract void onPublish();

	@Override
	public abstract void onUnPublish();

	@Override
	public abstract void workStop();

	@Override
	public abstract void work();



}
