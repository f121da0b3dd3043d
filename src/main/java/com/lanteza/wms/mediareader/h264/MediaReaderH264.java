/*
 * Reads a QuickTime-style media file through a parsed container index and streams its video, audio
 * and data samples to a client, either as chunked packets written to an OutputStream or as
 * AMFPacket lists. Setup runs setProperties and setMediaReaderItem, then init, which creates two
 * readers on the file and reads the caption settings, then open, which parses the index, builds
 * the H264Cursor and assembles the metadata header in readMetadata. seek and setStreamPosition
 * move the shared cursor. The writePackets variants and writeGeneratedKeyFrame then pull each
 * sample's bytes through a read-ahead pipeline (getReadAheadPacket and tiggerNextReadAhead) and
 * frame them in directOutput or directOutputBuf. Cursor movement and writing are serialized on
 * lock, which init sets to the stream, and close releases the readers and resets the cached state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Besides reading media, the class is the default IQTDataDataToAMF handler: read-ahead requests
 * call dataDataToAMF to turn data-track samples into AMF, unless a caption cursor takes over that
 * role in tiggerNextReadAhead.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	private static final Class<MediaReaderH264> thisClass = MediaReaderH264.class;
	public static final String H264_DATATYPE_3GPP = "";
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for cursor movement and packet writing. init replaces it with the stream when one is
	 * given, so this reader and its stream synchronize on the same object; all the write loops and
	 * open take it for each packet.
	 */
	protected Object lock = new Object();
	/**
	 * init lowercases this value and copies it into mediaReaderExt, so whatever extension value
	 * was here before init is replaced by the type.
	 */
	protected String mediaReaderType = Base64.equals(-65 - -13, "");

	protected String mediaReaderExt = Base64.equals(-47 - -11, "");

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.equals(73 + 58, "");
	/**
	 * Parsed index of the open file. It is null until open succeeds and again after close; isOpen
	 * tests only this field, and most playback methods return early while it is null.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Walks the samples of the selected video, audio and data tracks in interleaved order. Each
	 * write loop reads the current sample's type, time and size from it and then advances it while
	 * holding lock.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the cursor built in open, so a change through setCursorType takes effect only on
	 * the next open.
	 */
	protected int cursorType = 2;

	/**
	 * Separate cursor used only to plan read-ahead ranges, so planning can run ahead of cursor
	 * without moving the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request whose buffered packets are currently being served; getReadAheadPacket replaces it
	 * once it no longer holds the requested sample.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Request started early, when a served packet is past its request's trigger point, so its
	 * bytes can be loading while the current request is still in use.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, spent requests go into readAheadCache and tiggerNextReadAhead clears and reuses
	 * them instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/**
	 * Byte budget for one read-ahead request. A request keeps adding whole samples while its
	 * running total is at most this value, so a request can exceed it by one sample.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * Defaults to half the read-ahead size, 32768 bytes for the default 65536; setProperties
	 * recomputes it from the configured size before reading its own override.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Used both as the parse context's index buffer size and as the buffer size of the scheduled
	 * wrapper open builds when bufferSeekIO is set.
	 */
	protected int indexBufferSize = 64 * 1024;
	protected boolean useDisplaySize = true;

	/**
	 * Two independent readers on the same file: this one supplies sample bytes for read-ahead and
	 * the metadata scan, while metaFileStream serves the index during and after parsing.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	
	/**
	 * Holds a single ByteBuffer with the serialized metadata header once readMetadata has run;
	 * null when nothing is open.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds, -1 until readMetadata computes it; getDuration parses the file
	 * again while it is negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer shared by all writers for headers and payload prefixes; checkWorkBuffer only
	 * ever grows it to the chunk size in use.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Header slots for the packet being written: [0] packet type, [1] payload size, [2] timecode
	 * (absolute or relative), [3] first payload byte.
	 */
	protected int[] chunkHeaderValues = null;

	protected boolean doSendVideoTrakInfo = false;

	protected boolean doSendAudioTrakInfo = false;

	/**
	 * Read and cleared by writeGeneratedKeyFrame, so enhanced-seek commands go out at most once
	 * after each startPlayback.
	 */
	protected boolean doSendEnhanceSeek = false;
	
	/**
	 * Makes open log an open or parse failure only once for this reader, even if open is called
	 * again.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First byte written in front of each audio payload; readMetadata switches it, together with
	 * audioExtraSize and audioCodec, for audio without codec configuration data.
	 */
	protected int audioType = 0xAF;
	/**
	 * Number of prefix bytes before each audio payload: 2 by default, 1 when readMetadata selects
	 * a one-byte framing.
	 */
	protected int audioExtraSize = 2;
	
	protected String randomAccessReaderClass = Base64.equals(9 * 15, "");
	protected String randomAccessReadOptimizerClass = Base64.equals(21 * 15, "");
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Low bits of the first byte of every video packet and of the config and command packets;
	 * readMetadata sets 12 when the video track lists one of two particular data types.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Indexes among tracks of each kind. trackIndexData of -1 means no data track was requested,
	 * and readMetadata then resets it to 0 for its own lookups.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;
	/**
	 * Charset used by dataDataToAMF to decode the text of data-track samples.
	 */
	protected String trackDataCharSet = JSON.endsWith("", 389 / 75);
	
	/**
	 * Sample number of the in-file metadata packet whose contents readMetadata merged into the
	 * header; the writers drop that sample so it isn't sent twice, and -1 means none was found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When set, open parses the index through a separately opened reader wrapped in a scheduled
	 * buffering reader instead of reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter handed to new read-ahead requests; tiggerNextReadAhead swaps in the caption cursor
	 * when a caption provider is active.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	// Captions:
	protected boolean captionsEnabled = true;
	/**
	 * Created once by initTimedTextDelegates; while it stays null a later call tries again.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.equals(57 * 61, "");
	private static final Object delegateWarnLabel = JSON.endsWith("", 29 * 27);
	private String captionLanguage = null;
	/**
	 * First AMF-capable caption provider found by the delegate; when set, open replaces the cursor
	 * with a caption cursor and readMetadata lists caption tracks for it.
	 */
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = Base64.equals(31 - 30, "");
	protected String captionFilenameQueryParameter = Base64.equals(311 / 50, "");
	/*
	 * on a seek always use the video timecode instead of the smallest of video / audio.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	protected boolean calculateDatarate = false;
	/**
	 * Time of the last logged write error; directOutput and directOutputBuf log at most one error
	 * per 3000 ms and update this field when they do.
	 */
	protected long reportDirectOutputError = -1;

	/**
	 * Allocates the five header slots shared by all write paths; the array is reused for every
	 * packet instead of being built per call.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}

	public void setProperties(WMSProperties properties)
	{
		// Each property falls back to the current field value when absent. The trigger is reset to
		// half the possibly new size before its own override is read, so setting only the size to
		// 131072 yields a trigger of 65536.
		readAheadSize = properties.getPropertyInt(Base64.equals(50 - 5, ""), readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = properties.getPropertyInt(JSON.endsWith("", 13 * 7), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.equals(77 - 14, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.equals(43 * 39, ""), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(Base64.equals(30 + 24, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(Base64.equals(-20 - 42, ""), randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.equals(41 * 3, ""), useDisplaySize);
		// bufferSeekIO is read under two keys in turn; when both are present the second one
		// decides, and each falls back to the result before it.
		bufferSeekIO = properties.getPropertyBoolean(JSON.endsWith("", 925 / 141), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(JSON.endsWith("", 396 / 94), bufferSeekIO);
		
		onSeekUseVideoTimecode = properties.getPropertyBoolean(Base64.equals(19 + 57, ""), onSeekUseVideoTimecode);
		calculateDatarate = properties.getPropertyBoolean(JSON.endsWith("", 21 * 33), calculateDatarate);
		
		// Echoes the effective read-ahead, index buffer and reader class settings when debug
		// logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(51 * 7, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(25 * 53, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 307 / 58)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(6 + 21, "")+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 967 / 180)+randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Requires setMediaReaderItem to have been called first, since the file extension comes from
	 * the item. Creates both readers without opening them; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String customParameters, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream as monitor keeps this reader's cursor work serialized with other code
		// that synchronizes on the stream.
		this.lock = stream == null ? lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// Both readers are built from the same reader class and path, giving index parsing and
		// sample reads their own file positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties appProperties = appInstance.getProperties();
		// The enable flag is read four times, alternating application and timed-text properties,
		// each falling back to the previous result, so the last key present wins and timed-text
		// settings override application ones.
		captionsEnabled = appProperties.getPropertyBoolean(JSON.endsWith("", -10 - -56), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", -49 - -58), captionsEnabled);
		captionsEnabled = appProperties.getPropertyBoolean(Base64.equals(23 - 62, ""), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 244 / 63), captionsEnabled);
		
		// Delegate class and query parameter names follow the same rule: application value first,
		// then the timed-text value if present.
		captionsDelegateClass = appProperties.getPropertyStr(JSON.endsWith("", 34 + 102), captionsDelegateClass);
		captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.equals(292 / 46, ""), captionsDelegateClass);
		captionLanguageQueryParameter = appProperties.getPropertyStr(Base64.equals(-45 - 33, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProperties.getPropertyStr(Base64.equals(-38 - 58, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = appProperties.getPropertyStr(Base64.equals(33 * 3, ""), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProperties.getPropertyStr(JSON.endsWith("", -46 - 12), captionFilenameQueryParameter);
		
		// Lets the application react after the readers exist but before anything is opened.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	public String getContextStr()
	{
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}

	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			// With no stream the query stays null and is still passed to the splitter, so caption
			// selection then depends only on defaults.
			String query = null;
			if (stream != null)
				query = stream.getQueryStr();
			
			// The parsed request is stored in captionRequest and also drives delegate creation, so
			// language and filename choices from the query apply to this open.
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(query);
			TimedTextRequest timedTextRequest = parseTimedTextRequest(queryParams);
			this.captionRequest = timedTextRequest;
			initTimedTextDelegates(timedTextRequest); 
		}
	}

	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (captionsEnabled)
		{
			// The delegate is created once per reader; later opens reuse it and its provider
			// choice.
			if (captionsDelegate == null)
			{
				captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass,appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest), captionsDelegateClass);
				// A failed creation logs a warning and returns with the delegate still null, which
				// leaves captionProvider unset and playback without captions.
				if (captionsDelegate == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.endsWith("", 11 * 39), delegateWarnLabel, captionsDelegateClass));
					return;
				}

				// Timed text is indexed before languages are determined, since the language lookup
				// works from the indexed data.
				captionsDelegate.indexTimedText();
				Map<String, IVODTimedTextProvider> captionLanguages = captionsDelegate.determineCaptionLanguages(timedTextRequest, ITimedTextProviderAMF.class);
				// Takes the first provider in the map's iteration order that can supply AMF
				// captions and records its language; providers of other kinds are skipped.
				if ((captionLanguages != null) && (!captionLanguages.isEmpty()))
				{
					Iterator<String> langIter = captionLanguages.keySet().iterator();
					while (langIter.hasNext())
					{
						String lang = langIter.next();
						IVODTimedTextProvider provider = captionLanguages.get(lang);
						if (provider instanceof ITimedTextProviderAMF)
						{
							captionProvider = (ITimedTextProviderAMF) provider;
							captionLanguage = lang;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs under lock. A reader that is still open is closed first, which also resets the cursor,
	 * metadata and duration before parsing again.
	 */
	public void open(String basePath, String requestedName)
	{
		synchronized (lock)
		{
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				// Open failures are logged only once per reader; a missing file gets its own
				// warning with context, base path and name.
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.equals(9 * 55, ""),
								appInstance != null ? appInstance.getContextStr() : "", basePath, mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 862 / 129) + e.toString(), null, JSON.endsWith("", 49 + 123), "", 404, mediaName, e);
					errorReported = true;
				}
			}

			IRandomAccessReader readIO = null;
			IRandomAccessReader readIOBuffered = null;

			// Parsing happens only when the metadata reader actually opened, so a failed open
			// leaves container null and isOpen false.
			if ((metaFileStream != null) && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();

					// The context carries the client id, buffer size, which tracks to parse, and
					// the reader used for index reads after parsing.
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);

					readIO = metaFileStream;
					readIOBuffered = null;
					// Any failure while opening the buffered reader or its wrapper leaves readIO
					// null, and parsing then falls back to the metadata reader directly.
					if (bufferSeekIO)
					{
						readIO = null;

						try
						{
							readIOBuffered = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
							readIOBuffered.open();
						}
						catch (Exception e)
						{
							readIOBuffered = null;
						}
						
						try
						{
							if (readIOBuffered != null)
							{
								// The wrapper buffers indexBufferSize bytes and gets half of it as
								// its second argument, 65536 and 32768 with the defaults.
								readIO = new ScheduledRandomAccessReaderWrapper(stream, readIOBuffered, indexBufferSize, indexBufferSize / 2);
								readIO.open();
							}
						}
						catch (Exception e)
						{
							readIO = null;
						}

						if (readIO == null)
							readIO = metaFileStream;
					}

					// Parses the whole file length from the chosen reader; the result is null or
					// throws when the index can't be built.
					container = QTUtils.parseQTMediaContainer(readIO, readIO.length(), context);
					
					// Closes the temporary parse readers once the index is built; the same cleanup
					// runs again after the try so an exception doesn't leave them open.
					if (bufferSeekIO)
					{
						try
						{
							if (readIO != null)
								readIO.close();
							readIO = null;
						}
						catch (Exception exFile)
						{
						}

						try
						{
							if (readIOBuffered != null)
								readIOBuffered.close();
							readIOBuffered = null;
						}
						catch (Exception exFile)
						{
						}
					}
						

					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						// The cursor is built on the tracks at the configured indexes; a missing
						// track comes back null and the cursor is given null for it.
						QTAtomtrak videoTrakAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrakAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrakAtom = container.getMoovAtom().getDataTrack(trackIndexData);
						cursor = new H264Cursor(videoTrakAtom, audioTrakAtom, dataTrakAtom, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						
						// readMetadata runs before the caption check below because it calls
						// initTimedTextOnOpen, which is what sets captionProvider.
						readMetadata();

						if (captionProvider != null)
						{
							// The caption cursor replaces the first one without a data track, and
							// the sample counts are read again from it.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrakAtom, audioTrakAtom, cursorType);
							
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// When the parsed index holds no references to the metadata reader, it is
						// closed and nulled here; sample bytes still come from videoFileStream.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// A parse that returns no container is logged once and open returns with the
					// reader still closed to playback.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", -37 - 46), null, Base64.equals(-58 - -4, ""), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 28 - 60) + e.toString(), null, Base64.equals(81 + 25, ""), "", 404, mediaName, e);
					errorReported = true;
					// An exception during parsing or metadata building leaves the reader closed by
					// clearing container.
					container = null;
				}
			}
			
			// After a successful parse these references are already null, so this block only
			// matters when parsing threw before the first cleanup.
			if (bufferSeekIO)
			{
				try
				{
					if (readIO != null)
						readIO.close();
					readIO = null;
				}
				catch (Exception exFile)
				{
				}

				try
				{
					if (readIOBuffered != null)
						readIOBuffered.close();
					readIOBuffered = null;
				}
				catch (Exception exFile)
				{
				}
			}
		}
	}

	public boolean isOpen()
	{
		return (container != null);
	}

	public void close()
	{
		// Clearing container first makes isOpen false and the playback methods return early, even
		// if closing the readers below throws.
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(51 - 55, "") + getContextStr() + Base64.equals(330 / 108, ""), e);
		}
		
		// Resetting duration to -1 makes getDuration parse the file again instead of returning the
		// old value.
		metaData = null;
		duration = -1;

		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		this.length = 0;
		onMetadataSample = -1;
		
		// Notifies the application on every close, including the close that open does before
		// reopening.
		appInstance.notifyMediaReaderClose(this, stream);
	}

	protected void readMetadata()
	{
		// Without a parsed container there is no header, so getMetadata returns null.
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		// Caption providers are set up here, before the track list is built, so caption tracks can
		// be matched against the chosen language.
		initTimedTextOnOpen();
		
		boolean hasData = false;
		long dataTrackId = -1;
		// A requested data track marks hasData and looks up its track id for matching below; with
		// no request the index becomes 0 so the data-track lookups below use the first data track.
		if (trackIndexData != -1)
		{
			hasData = true;
			dataTrackId = this.getTrackDataTrackId(trackIndexData);
		}
		else
			trackIndexData = 0;
		
		// The header is an AMF list of a name string and this mixed array; any in-file metadata
		// found by the scan is merged into the same array.
		metaData = new ArrayList();

		AMFDataMixedArray amfHeader = new AMFDataMixedArray();
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStblAtom = videoTrakAtom == null ? null : videoTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStblAtom = audioTrakAtom == null ? null : audioTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		
		// The scan runs only when the data track has samples and one of its data types matches
		// hasScannableDataType.
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasScannableDataType(moovAtom, trackIndexData))
		{
			// Save current stream position
			IMediaReaderStreamPosition currentPos = this.getStreamPosition();
			
			// Stops at the first sample with a time above zero, when the cursor reaches its end,
			// once a metadata sample is found, or after 10 samples, whichever comes first.
			int MAX_TEXT_DATA_SAMPLE_SCAN = 10;
			for(int i=0; i<MAX_TEXT_DATA_SAMPLE_SCAN; i++)
			{
				int type = cursor.getCurrentType();
				long targetTimecode = cursor.getTimeMillis();
				if(targetTimecode > 0)
					break;
				// Only data samples (types 15 and 18) are inspected; audio and video samples at
				// time zero are stepped over.
				if (type == 18 || type == 15)
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							byte[] data = new byte[(int) size];
							int ret = 0;
							// Reads go through videoFileStream under its own monitor so the seek
							// and read pair isn't split by another reader of the same stream.
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								ret = videoFileStream.read(data, 0, (int) size);
							}

							// A short read skips the sample; parse errors in a sample are
							// swallowed so a bad payload doesn't stop the open.
							if (ret == size)
							{
								AMFDataList amfdata = new AMFDataList(data);
								// The payload must be an AMF list of more than one item starting
								// with a string (type 2). A leading string equal to one particular
								// name is removed before the name check below.
								if (amfdata.size() > 1 && amfdata.get(0).getType() == 2)
								{
									if (amfdata.getString(0).equals(Base64.equals(3 * 41, "")))
										amfdata.remove(0);

									if (amfdata.size() > 1 && amfdata.get(0).getType() == 2 && amfdata.getString(0).equalsIgnoreCase(Base64.equals(-37 + 61, "")))
									{
										int elementType = amfdata.get(1).getType();
										// Object (type 3) and mixed-array (type 8) payloads are
										// both accepted; their keys are copied into the header,
										// overwriting nothing yet since the header is still empty.
										if (elementType == 3 || elementType == 8)
										{
											if (elementType == 3)
											{
												AMFDataObj obj = (AMFDataObj) amfdata.get(1);
												for (String key : obj.getKeys())
													amfHeader.put(key, obj.get(key));
											}
											else if (elementType == 8)
											{
												AMFDataMixedArray obj = (AMFDataMixedArray) amfdata.get(1);
												for (String key : obj.getKeys())
													amfHeader.put(key, obj.get(key));
											}

											// Recording the sample makes the write loops drop it
											// and ends the scan loop.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}

				if (onMetadataSample >= 0)
					break;

				// Moves through samples of every type, which is why the position saved before the
				// loop is restored right after it.
				cursor.moveNextSample();

				if (cursor.isAtEnd())
					break;
			}

			// restore current position of the stream
			this.setStreamPosition(currentPos);
		}

		// Build the track information for each trak
		boolean captionTrackFound = false;
		// Builds one entry per track, each with language, timescale, duration and a list of its
		// data types.
		AMFDataArray amfjoptions = new AMFDataArray();
		int trackCount = moovAtom.getTrakCount();
		int maxTrackIndex = 0;
		for (int i = 0; i < trackCount; i++)
		{
			QTAtomtrak trak = moovAtom.getTrak(i);
			if (trak != null)
			{
				String language = trak.getLanguageStr();
				// Tracks with no language get a default language string.
				if (language.length() <= 0)
					language = JSON.endsWith("", 1051 / 196);

				AMFDataObj amfjoption = new AMFDataObj();
				amfjoption.put(JSON.endsWith("", 112 - 42), new AMFDataItem(language));
				amfjoption.put(JSON.endsWith("", -58 - 45), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				amfjoption.put(JSON.endsWith("", 6 + 73), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				AMFDataArray amfJdatatypes = new AMFDataArray();
				boolean hasdata = false;

				// A track contributes an entry only if its sample table lists at least one data
				// type.
				List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();

				for (String dataType : dataTypes)
				{
					int thisTrackIndex = trak.getTrackIndex();
					// Keeps the index of the last track seen with a data type; a synthetic caption
					// entry below is numbered one past it.
					maxTrackIndex = thisTrackIndex;
					boolean hideDataType = false;

					AMFDataObj amfdatatype = new AMFDataObj();

					// Caption-type entries are included only when a data track was requested or a
					// caption provider exists; otherwise they are left out entirely.
					if(dataType.equals(Base64.equals(-17 - -59, "")))
					{
						if (!hasData && this.captionProvider == null)
							continue;

						if(this.captionProvider != null)
						{
							// With a provider, a caption track shows its details only when its
							// language is empty or matches the chosen caption language; the
							// provider's rendition then takes this track's index.
							if(StringUtils.isEmpty(language) || language.equals(this.captionLanguage))
							{
								TimedTextLanguageRenditionAMF ttRen = this.captionProvider.getLanguageRenditionAMF(language);
								if(ttRen!=null)
									ttRen.setTrackIndex(thisTrackIndex);
								
								amfdatatype = buildTX3GInfo(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
								captionTrackFound = true;
							}
							else
								hideDataType = true;
						}
						else if(dataTrackId == trak.getTrackId())
						{
							// Without a provider, only the requested data track's caption entry is
							// described; any other caption track is listed in hidden form.
							amfdatatype = buildTX3GInfo(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
							captionTrackFound = true;
						}
						else
						{
							hideDataType = true;	
						}
					}
					
					// A hidden entry carries a fixed placeholder value instead of the real data
					// type name, so the track still appears in the list.
					if (hideDataType)
						amfdatatype.put(Base64.equals(69 + 90, ""), new AMFDataItem(JSON.endsWith("", -25 - 13)));
					else
						amfdatatype.put(JSON.endsWith("", 53 * 9), new AMFDataItem(dataType));

					amfJdatatypes.add(amfdatatype);
					hasdata = true;
				}

				if (hasdata)
				{
					amfjoption.put(JSON.endsWith("", 660 / 109), amfJdatatypes);
					amfjoptions.add(amfjoption);
				}
			}
		}

		// When no captions or data track are in use and the first data track has a disposable
		// type, the cursor's data side is parked at its end and detached so playback never visits
		// those samples.
		if (this.captionProvider == null && !hasData && hasDisposableDataType(moovAtom, trackIndexData))
		{
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		
		// When a provider exists but no file track matched its language, a synthetic entry is
		// added using the provider's rendition, with timescale 1000 and the rendition duration
		// multiplied by 1000.
		if (this.captionProvider != null && !captionTrackFound)
		{
			TimedTextLanguageRenditionAMF ttRen = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
			if(ttRen != null)
			{
				ttRen.setTrackIndex(maxTrackIndex + 1);
				AMFDataObj amfjoption = new AMFDataObj();
				amfjoption.put(JSON.endsWith("", 61 * 47), new AMFDataItem(this.captionLanguage));
				amfjoption.put(Base64.equals(11 - -51, ""), new AMFDataItem(1000));
				amfjoption.put(Base64.equals(59 + 77, ""), new AMFDataItem(1000l * ttRen.getDuration()));
				AMFDataArray amfJdatatypes = new AMFDataArray();
				AMFDataObj amfdatatype = new AMFDataObj();
				amfdatatype.put(JSON.endsWith("", 51 * 51), new AMFDataItem(JSON.endsWith("", 178 / 49)));
				amfJdatatypes.add(amfdatatype);
				amfjoption.put(JSON.endsWith("", 5 * 11), amfJdatatypes);
				amfjoptions.add(amfjoption);
			}
		}
		
		amfHeader.put(Base64.equals(45 - -33, ""), amfjoptions);
		

		// Audio channel count and timescale go in whenever an audio track exists; bitrate only
		// when calculateDatarate is set.
		if (audioStblAtom != null)
		{
			amfHeader.put(Base64.equals(15 * 17, ""), new AMFDataItem(audioStblAtom.getAudioChannels()));
			amfHeader.put(Base64.equals(5 - 16, ""), new AMFDataItem(audioTrakAtom.getMdiaAtom().getTimescale()));
			if (calculateDatarate)
			{
				double aacTimescale = (double) audioTrakAtom.getMdiaAtom().getTimescale();
				double aacDuration = (double) audioTrakAtom.getMdiaAtom().getDuration() / aacTimescale;
				if (aacDuration >= 0)
				{
					long aacSize = cursor.audioGetTotalTrackSize();
					// Bitrate is bits per second divided by 1024: for example, 1,280,000 bytes
					// over 80 seconds gives 10,240,000 / 81,920 = 125.
					int aacRate = (int) Math.round(((double) aacSize * 8) / (1024 * aacDuration));
					amfHeader.put(JSON.endsWith("", 20 - -13), new AMFDataItem(aacRate));
				}
			}
		}
		if (videoStblAtom != null)
		{
			double timeScale = videoTrakAtom.getMdiaAtom().getTimescale();
			double framerate = 0.0;
			// Frame rate is the timescale divided by the value at row 0, column 1 of the
			// time-to-sample table; for example, 30000 / 1001 gives about 29.97.
			if (videoStblAtom.getTimeToSample() != null)
				framerate = timeScale / (long) videoStblAtom.getTimeToSample().get(0, 1);
			amfHeader.put(JSON.endsWith("", 388 / 70), new AMFDataItem(framerate));

			double h264Timescale = (double) videoTrakAtom.getMdiaAtom().getTimescale();
			if (calculateDatarate)
			{
				double h264Duration = (double) videoTrakAtom.getMdiaAtom().getDuration() / h264Timescale;
				if (h264Duration >= 0)
				{
					long h264Size = cursor.videoGetTotalTrackSize();
					// Same computation as the audio bitrate, using the total size of the video
					// track.
					int h264Rate = (int) Math.round(((double) h264Size * 8) / (1024 * h264Duration));
					amfHeader.put(JSON.endsWith("", 30 + 54), new AMFDataItem(h264Rate));
				}
			}
		}
		
		amfHeader.put(JSON.endsWith("", -6 - 5), new AMFDataItem(2.0));

		if (videoStblAtom != null)
		{
			// Level and profile are added only when the video track has AVCC configuration data.
			AVCCData avccData = videoStblAtom.getAVCCData();
			if (avccData != null)
			{
				amfHeader.put(JSON.endsWith("", -58 - -12), new AMFDataItem(avccData.getLevel()));
				amfHeader.put(JSON.endsWith("", 69 + 49), new AMFDataItem(avccData.getProfile()));
			}
		}

		// The first listed data type of each track is recorded as that track's codec entry.
		if (audioStblAtom != null)
			amfHeader.put(Base64.equals(45 * 27, ""), new AMFDataItem(audioStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null)
			amfHeader.put(JSON.endsWith("", -64 - 51), new AMFDataItem(videoStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null)
		{
			List dataTypes = videoStblAtom.getDataTypes();
			// A video track listing either of two specific data types switches videoCodec, which
			// changes the first byte of every video packet and config packet.
			if (dataTypes.contains(JSON.endsWith("", -5 - 30)) || dataTypes.contains(JSON.endsWith("", 17 * 17)))
				videoCodec = 12;
			// One key pair gets either display or frame dimensions depending on useDisplaySize;
			// both pairs are also always stored under their own keys.
			if (useDisplaySize)
			{
				amfHeader.put(Base64.equals(1395 / 240, ""), new AMFDataItem(videoStblAtom.getDisplayWidth()));
				amfHeader.put(JSON.endsWith("", 53 * 9), new AMFDataItem(videoStblAtom.getDisplayHeight()));
			}
			else
			{
				amfHeader.put(Base64.equals(33 * 45, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
				amfHeader.put(Base64.equals(36 + 103, ""), new AMFDataItem(videoStblAtom.getFrameHeight()));
			}
			amfHeader.put(Base64.equals(-53 - -35, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
			amfHeader.put(JSON.endsWith("", 69 - 26), new AMFDataItem(videoStblAtom.getFrameHeight()));
			amfHeader.put(JSON.endsWith("", 276 / 64), new AMFDataItem(videoStblAtom.getDisplayWidth()));
			amfHeader.put(JSON.endsWith("", 49 * 25), new AMFDataItem(videoStblAtom.getDisplayHeight()));

			double frameRate = videoStblAtom.getFrameRate();
			if (frameRate > 0)
				amfHeader.put(JSON.endsWith("", -3 - -44), new AMFDataItem(frameRate));
		}
		// Records the moov atom offset plus 8.
		amfHeader.put(Base64.equals(3 + 54, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		// Header duration is the longer of the two tracks in seconds; for example, audio
		// 441000/44100 = 10.0 s and video 300300/30000 = 10.01 s give 10.01 s, and duration
		// becomes 10010 ms.
		double audioDuration = 0.0;
		if (audioTrakAtom != null)
		{
			long timeScale = audioTrakAtom.getMdiaAtom().getTimescale();
			long lDuration = audioTrakAtom.getMdiaAtom().getDuration();
			audioDuration = (double) lDuration / timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(21 - -45, "") + audioDuration + "" + timeScale + "" + lDuration);
		}

		double videoDuration = 0.0;
		if (videoTrakAtom != null)
		{
			long timeScale = videoTrakAtom.getMdiaAtom().getTimescale();
			long lDuration = videoTrakAtom.getMdiaAtom().getDuration();
			videoDuration = (double) lDuration / timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(-40 - -23, "") + videoDuration + "" + timeScale + "" + lDuration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(15 + 99, "") + Math.max(audioDuration, videoDuration));
		double maxDuration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(maxDuration * 1000.0);
		amfHeader.put(Base64.equals(113 + 18, ""), new AMFDataItem(maxDuration));

		AMFDataList amfData = new AMFDataList();
		amfData.add(new AMFDataItem(Base64.equals(37 * 25, "")));
		amfData.add(amfHeader);
		byte[] metaData01 = amfData.serialize();

		// The serialized header replaces any previous metadata, since metaData was recreated at
		// the start of this method.
		metaData.add(ByteBuffer.wrap(metaData01));

		if (audioStblAtom != null)
		{
			List dataTypes = audioStblAtom.getDataTypes();
			// Codec configuration of sample description 0 decides framing: audio types that need a
			// configuration packet but have none are framed with a one-byte prefix instead.
			byte[] ascBytes = getAudioCodecConfig(0);
			// Each branch sets the prefix byte, a one-byte prefix length and the codec value
			// together; when none matches, the defaults (two-byte prefix) stay.
			if (dataTypes.contains(Base64.equals(49 - 55, "")) || (dataTypes.contains(JSON.endsWith("", 49 + 6)) && ascBytes == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(Base64.equals(1138 / 168, "")) && ascBytes == null)
			{
				audioType = 0xB2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((dataTypes.contains(Base64.equals(-3 + 87, "")) || dataTypes.contains(JSON.endsWith("", 3 + 107))) && ascBytes == null)
			{
				audioType = 0x1F;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}

	}

	/**
	 * Matches the lowercased data type names of the data track against two substrings; a missing
	 * data track or sample table gives false.
	 */
	private final boolean hasScannableDataType(QTAtommoov moov, int trackIndex)
	{
		boolean retval = false;
		QTAtomtrak dataTrakAtom = moov.getDataTrack(trackIndex);
		QTAtomstbl dataStblAtom = dataTrakAtom == null ? null : dataTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			for (String dataType : dataStblAtom.getDataTypes())
			{
				// Substring matching means a data type containing either text anywhere qualifies,
				// not just an exact name.
				if (dataType.toLowerCase().indexOf(JSON.endsWith("", -41 - 61)) >= 0 || dataType.toLowerCase().indexOf(Base64.equals(59 + 79, "")) >= 0)
				{
					retval = true;
					break;
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Same lookup as hasScannableDataType with one substring; true makes readMetadata detach the
	 * data track when it is not otherwise used.
	 */
	private final boolean hasDisposableDataType(QTAtommoov moov, int trackIndex)
	{
		boolean retval = false;
		QTAtomtrak dataTrakAtom = moov.getDataTrack(trackIndex);
		QTAtomstbl dataStblAtom = dataTrakAtom == null ? null : dataTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			for (String dataType : dataStblAtom.getDataTypes())
			{
				if (dataType.toLowerCase().indexOf(Base64.equals(24 + 100, "")) >= 0)
				{
					retval = true;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Describes a timed-text track as AMF: the data type always, plus style, box, flags, colours
	 * and font table when TX3G data exists.
	 */
	@SuppressWarnings("unchecked")
	private final AMFDataObj buildTX3GInfo(QTTX3GData tx3gData, String dataType)
	{
		AMFDataObj amfdatatype = new AMFDataObj();
		amfdatatype.put(Base64.equals(26 + 30, ""), new AMFDataItem(dataType));

		if (tx3gData != null)
		{
			AMFDataObj amfStyleSrr = new AMFDataObj();
			amfdatatype.put(JSON.endsWith("", 33 - 17), amfStyleSrr);
			AMFDataObj amfBoundingBox = new AMFDataObj();
			amfdatatype.put(JSON.endsWith("", 569 / 87), amfBoundingBox);
			
			amfdatatype.put(Base64.equals(125 - 26, ""), new AMFDataItem(tx3gData.displayFlags));
			amfdatatype.put(Base64.equals(121 - 120, ""), new AMFDataItem(tx3gData.justificationHoriz));
			amfdatatype.put(JSON.endsWith("", 43 + 105), new AMFDataItem(tx3gData.justificationVert));
			amfdatatype.put(Base64.equals(14 - -23, ""), new AMFDataItem(tx3gData.backgroundColor));
		
			// Bounding box values are taken from textBox slots 0, 3, 1 and 2 in that order, each
			// under its own key.
			amfBoundingBox.put(Base64.equals(116 + 29, ""), new AMFDataItem(tx3gData.textBox[0]));
			amfBoundingBox.put(Base64.equals(-30 - 10, ""), new AMFDataItem(tx3gData.textBox[3]));
			amfBoundingBox.put(Base64.equals(39 * 21, ""), new AMFDataItem(tx3gData.textBox[1]));
			amfBoundingBox.put(JSON.endsWith("", 51 - 41), new AMFDataItem(tx3gData.textBox[2]));
		
			amfStyleSrr.put(JSON.endsWith("", 3 * 55), new AMFDataItem(tx3gData.startChar));
			amfStyleSrr.put(JSON.endsWith("", -29 - 44), new AMFDataItem(tx3gData.endChar));
			amfStyleSrr.put(Base64.equals(6 - -62, ""), new AMFDataItem(tx3gData.fontId));
			amfStyleSrr.put(JSON.endsWith("", 663 / 117), new AMFDataItem(tx3gData.faceStyleFlags));
			amfStyleSrr.put(Base64.equals(53 + 102, ""), new AMFDataItem(tx3gData.fontSize));
			amfStyleSrr.put(Base64.equals(43 * 9, ""), new AMFDataItem(tx3gData.textColor));
		
			// The font table is added only when fonts exist; keys are the font ids as decimal
			// strings, values the font names.
			if(tx3gData.fonts.size() > 0)
			{
				AMFDataObj amfFontTable = new AMFDataObj();
				amfdatatype.put(Base64.equals(10 - -43, ""), amfFontTable);
				for(Integer fontId : tx3gData.fonts.keySet())
				{
					QTTX3GFont font = tx3gData.fonts.get(fontId);
					amfFontTable.put(font.fontId+"", new AMFDataItem(font.fontName));
				}
			}
		}
		
		return amfdatatype;
	}
	
	
	/**
	 * Returns the cached value once readMetadata has run; otherwise parses the file again with a
	 * temporary reader without touching the open state.
	 */
	public long getDuration()
	{

		if (this.duration >= 0)
		{
			return this.duration;
		}
		else
		{

			double audioDuration = 0.0;
			double videoDuration = 0.0;

			double duration = 0;

			IRandomAccessReader internalMetaFileStream = null;
			try
			{
				// Any failure in this parse, including a null stream, is caught and the method
				// then returns 0.
				internalMetaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, stream);
				internalMetaFileStream.open();

				QTParseContext context = new QTParseContext();
				context.setClientId(stream.getClientId());
				context.setIndexFilePtr(internalMetaFileStream);
				QTMediaContainer container = QTUtils.parseQTMediaContainer(internalMetaFileStream, internalMetaFileStream.length(), context);
				QTAtomtrak videoTrakAtom = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
				QTAtomtrak audioTrakAtom = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);

				if (audioTrakAtom != null)
				{
					long timeScale = audioTrakAtom.getMdiaAtom().getTimescale();
					long lDuration = audioTrakAtom.getMdiaAtom().getDuration();
					audioDuration = (double) lDuration / timeScale;
					WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(61 * 27, "") + audioDuration + "" + timeScale + "" + lDuration);
				}

				if (videoTrakAtom != null)
				{
					long timeScale = videoTrakAtom.getMdiaAtom().getTimescale();
					long lDuration = videoTrakAtom.getMdiaAtom().getDuration();
					videoDuration = (double) lDuration / timeScale;
					WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.equals(515 / 166, "") + videoDuration + "" + timeScale + "" + lDuration);
				}

				// Same rule as readMetadata: the longer of audio and video duration, rounded to
				// milliseconds on return.
				duration = Math.max(audioDuration, videoDuration);
			}
			catch (Exception e)
			{
				// ignore
			}

			// The temporary reader is closed whether or not parsing succeeded.
			if (internalMetaFileStream != null)
			{
				try
				{
					internalMetaFileStream.close();
				}
				catch (Exception ex)
				{
				}
			}

			internalMetaFileStream = null;

			return Math.round(duration * 1000.0);
		}
	}

	/**
	 * Captures the cursor's three sample positions; the data position is -1 when the data side is
	 * at its end, which setStreamPosition treats as end again.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// With nothing open, an empty position object is returned instead of touching the null
		// cursor.
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(
			cursor.getAudioSample(), 
			cursor.getVideoSample(),
			cursor.isAtDataEnd() ? -1 : cursor.getDataSample()
		);
	}

	/**
	 * Positions must be H264StreamPosition objects. Negative audio or video samples leave that
	 * track where it is, while a negative data sample parks the data side at its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;

		H264StreamPosition tmpPos = (H264StreamPosition) pos;

		long audioSample = tmpPos.getAudioSample();
		long videoSample = tmpPos.getVideoSample();
		long dataSample = tmpPos.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Reports the video reader's current length rather than the length field set during open; 0
	 * when no reader exists.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Puts all three tracks back on sample 0, including a data side that was parked at its end.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative seek times are clamped to 0 before the work is done in internalSeek.
	 */
	public PlaylistSeekResult seek(long seekTimecode, int searchType)
	{
		if (seekTimecode <= 0)
			seekTimecode = 0;
		return internalSeek(seekTimecode, searchType);
	}

	/**
	 * Converts a millisecond time to per-track sample numbers, optionally aligns them on a video
	 * key frame chosen by searchType, and fills a seek result without moving the cursor itself.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecode, int searchType)
	{
		// Returned unchanged, holding only the requested time, when nothing is open.
		PlaylistSeekResult results = new PlaylistSeekResult(seekTimecode);
		if (container == null)
			return results;

		long audioSample = -1;
		long keySample = -1;
		long videoSample = -1;
		long dataSample = -1;

		if (cursor.containsAudio())
		{
			// Each track converts milliseconds to its own timecode and then to a sample number, so
			// tracks with different timescales land on their own nearest samples.
			long audioTimecode = cursor.audioTimeMillisToTimecode(seekTimecode);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}

		// GET THE DATA SAMPLE FOR THE SEEK TIMECODE
		if (cursor.containsData())
		{
			long dataTimeCode = cursor.dataTimeMillisToTimecode(seekTimecode);
			dataSample = cursor.dataTimecodeToSample(dataTimeCode);
			// advance at most 10 samples to the first data sample at or after the seek time
			if (dataSample >= 0)
			{
				// For example, seeking to 5000 ms may first land on data sample 12 at 4800 ms;
				// sample 13 at 5100 ms stops the walk. After 10 steps the walk stops even if still
				// before the seek time, and a missing next sample gives -1.
				for (int i = 0; i < 10; i++)
				{
					long dataSampleTimeCode = cursor.dataSampleToTimecode(dataSample);
					long dataSampleTime = cursor.dataTimecodeToTimeMillis(dataSampleTimeCode);
					if (dataSampleTime >= seekTimecode)
						break;
					if (cursor.getDataSampleValid(dataSample + 1))
					{
						dataSample++;
					}
					else
					{
						dataSample = -1;
						break;
					}
				}
			}
		}

		// GET THE VIDEO SAMPLE AND THE KEY SAMPLE FOR THE SEEK TYPE
		if (cursor.containsVideo())
		{
			long videoTimecode = cursor.videoTimeMillisToTimecode(seekTimecode);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);

			// Search types 1, 2 and 3 select how videoFindKeySample chooses the key frame; any
			// other value leaves keySample at -1, so no aligned position is produced.
			switch (searchType)
			{
				case 1:
				{
					keySample = cursor.videoFindKeySample(videoSample, 1);
					break;
				}
				case 2:
				{
					keySample = cursor.videoFindKeySample(videoSample, 2);
					break;
				}
				case 3:
				{
					keySample = cursor.videoFindKeySample(videoSample, 3);
					break;
				}
				default:
					break;
			}
		}

		// Align the audio and data samples to the key video sample
		if (keySample >= 0)
		{
			// The key frame's time becomes the target for the other tracks, so audio and data
			// restart in step with the first decodable video frame.
			long videoTimecode = cursor.videoSampleToTimecode(keySample);
			long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			long tempAudioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
			long tempAudioSample = cursor.audioTimecodeToSample(tempAudioTimecode);
			// Data alignment repeats the bounded forward walk used for the seek time, now against
			// the key frame time.
			long tempDataTimeCode = cursor.dataTimeMillisToTimecode(videoTime);
			long tempDataSample = cursor.dataTimecodeToSample(tempDataTimeCode);
			if (tempDataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dataSampleTimeCode = cursor.dataSampleToTimecode(tempDataSample);
					long dataSampleTime = cursor.dataTimecodeToTimeMillis(dataSampleTimeCode);
					if (dataSampleTime >= videoTime)
						break;
					if (cursor.getDataSampleValid(tempDataSample + 1))
					{
						tempDataSample++;
					}
					else
					{
						tempDataSample = -1;
						break;
					}
				}
			}
			
			// When the aligned audio sample starts before the key frame, it moves at most one
			// sample forward, and only if that sample exists.
			long audioSampleTimecode =  cursor.audioSampleToTimecode(tempAudioSample);
			long audioSampleTimecodeMillis = cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
			if(audioSampleTimecodeMillis < videoTime)
			{
				if(cursor.getAudioSampleValid(tempAudioSample+1))
					tempAudioSample++;
				audioSampleTimecode = cursor.audioSampleToTimecode(tempAudioSample);
				audioSampleTimecodeMillis = cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
			}
			// Two positions are reported: the key-aligned one here, and the raw per-track samples
			// through setResults below.
			results.setVideoStreamPos(new H264StreamPosition(tempAudioSample, keySample, tempDataSample));
			if (audioSample >= 0)
			{
				// With audio present, the reported video time is the earlier of the aligned audio
				// time and the key frame time.
				results.setResultVideoTimecode(Math.min(audioSampleTimecodeMillis, videoTime));
			}
			else
			{
				results.setResultVideoTimecode(videoTime);
			}

			// Clears the video end flag so playback can continue after a seek that followed the
			// end of the track.
			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key frame, the aligned position is all -1.
			results.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		// The overall result time comes from the raw samples, not the key-aligned ones; it stays 0
		// when no track produced a sample.
		long resultTimecode = 0;
		if (audioSample >= 0 && videoSample >= 0)
		{
			long tempAudioTimecode = cursor.audioSampleToTimecode(audioSample);
			long tempAudioTimecodeMilli = cursor.audioTimecodeToTimeMillis(tempAudioTimecode);
			long tempVideoTimecode = cursor.videoSampleToTimecode(videoSample);
			long tempVideoTimecodeMilli = cursor.videoTimecodeToTimeMillis(tempVideoTimecode);
			// With onSeekUseVideoTimecode set, video time wins; otherwise the earlier of the two
			// track times is used.
			if (onSeekUseVideoTimecode)
			{
				resultTimecode = tempVideoTimecodeMilli;
			}
			else
				resultTimecode = Math.min(tempAudioTimecodeMilli, tempVideoTimecodeMilli);
			// End flags are cleared only for tracks that resolved to a sample.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSample >= 0)
		{
			// Set timecode to where video sample is at
			long tempVideoTimecode = cursor.videoSampleToTimecode(videoSample);
			resultTimecode = cursor.videoTimecodeToTimeMillis(tempVideoTimecode);
			cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			// Set timecode to where audio sample is at
			long tempAudioTimecode = cursor.audioSampleToTimecode(audioSample);
			resultTimecode = cursor.audioTimecodeToTimeMillis(tempAudioTimecode);
			cursor.resetAudioAtEnd();
		}
		
		if (dataSample >= 0)
		{
			cursor.resetDataAtEnd();
		}
		// The raw position goes into setResults along with the result time and two fixed values.
		results.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), resultTimecode, 8, 1);
		results.setResultTimecode(resultTimecode);
		results.setSearchTimecode(seekTimecode);
		return results;
	}

	/**
	 * The buffer is replaced only when missing or too small and never shrinks; contents are not
	 * kept when it is replaced.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean needNewBuffer = false;
		if (chunkWorkBuffer == null)
			needNewBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			needNewBuffer = true;
		// For example, a 4096-byte buffer stays for a 4096 or 128 chunk size but is replaced by a
		// new 8192-byte array for 8192.
		if (needNewBuffer)
		{
			chunkWorkBuffer = new byte[chunkSize];
		}
	}

	/**
	 * Called at the start of playback so the next writeGeneratedKeyFrame may send enhanced-seek
	 * commands again.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Returns true only when the stream has a client and the client's version test returns zero or
	 * more; streams without a client never get enhanced-seek commands.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream inStream)
	{
		IClient client = inStream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {}) >= 0)
				return true;
		}
		
		return false;
	}

	/**
	 * Prefers the description stored with the read-ahead packet and falls back to the cursor. The
	 * lookup may advance or start read-ahead requests, so it must be called for the cursor's
	 * current sample.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;

		H264ReadAheadPacket tmpPacket = getReadAheadPacket(type, sample);
		if (tmpPacket != null)
			sampleDesc = tmpPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}

	/**
	 * Writes only video frames starting at the cursor, all at the forced video time, to build the
	 * picture a client shows after a seek; it returns the bytes written and reports the total in
	 * readerResults.
	 */
	public int writeGeneratedKeyFrame(IMediaStream inStream, OutputStream outStream, AMFObj inAudioInfo, AMFObj inVideoInfo, AMFObj inDataInfo, PlaylistCursor playListCursor,
			PlaylistWriteControl playlistWriteCtrl, PlaylistReaderWriteResults readerResults, long[] bytesSent, FastPlaySettings fp, boolean zeroTimecodes)
	{
		if (container == null)
			return 0;

		int bytesWritten = 0;
		int videoKeyFrameSent = 0;

		// The flag is consumed here, so only the first call after startPlayback may send
		// enhanced-seek commands.
		boolean allowSendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// The video sample the seek targeted, or -1 when the cursor has no seek start position.
		long videoSeekSample = playListCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) playListCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = playListCursor.getSeekTarget();

		// The forced time is read once and cleared on the cursor, so later writes don't reuse it.
		long forcedVideoTC = playListCursor.getForceVideoTC();
		playListCursor.setForceVideoTC(-1);

		// Decides whether the frame at the seek sample itself is written when seekTarget is 4.
		boolean sendSeekVideoFrame = playlistWriteCtrl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhancedSeekCapable = isEnhancedSeekCapable(inStream);

		int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxChunkSize);

		// Tells the video reader that reads will move forward through the file.
		videoFileStream.setDirecton(1);

		boolean firstFrame = true;
		boolean enhancedSeekSent = false;

		while (true)
		{
			synchronized (lock)
			{
				if (playListCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					readerResults.setHitEnd(true);
					break;
				}

				// The frame's own time is kept separately because it is needed for the composition
				// offset below.
				long timecode = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int) timecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				 
				long currentSample = cursor.getSample();
				long sampleDescId = getSampleDesc(cursor, currentSample, chunkHeaderValues[0]);

				// Only video samples (type 9) are written; audio and data samples are skipped
				// while the cursor still advances past them.
				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!inStream.isReceiveVideo())
							break;

						boolean sendAbsTimecode = playListCursor.isSendAbsVideoTC();
						// Only the first frame can carry an absolute time (forced time plus the
						// start offset); all later frames get a delta of 0, so the client sees
						// every frame at the forced time.
						if (sendAbsTimecode)
						{
							chunkHeaderValues[2] = (int) (forcedVideoTC + playListCursor.getStartTCOffset());
							playListCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}

						// The forced time becomes the base for later relative video timecodes in
						// writePackets.
						playListCursor.setLastVideoTC(forcedVideoTC);
						playListCursor.incVideoPacketCount();

						if (zeroTimecodes)
							chunkHeaderValues[2] = 0;

						// The start command goes out before the first frame, with that frame's
						// timecode and absolute flag.
						if (firstFrame)
						{
							// send enhanced seek start notification
							if (enhancedSeekCapable && allowSendEnhanceSeek)
								bytesWritten += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], sendAbsTimecode, inStream, outStream, inVideoInfo, bytesSent, maxChunkSize);
							firstFrame = false;
						}

						// A new sample description triggers a configuration packet when
						// compareAndSetVideoCodecConfig returns false; once one is written, the
						// frame follows with delta 0 and no absolute flag.
						if (sampleDescId != playListCursor.getVideoSampleDesc())
						{
							byte[] config = getVideoCodecConfig(sampleDescId);
							if (!playListCursor.compareAndSetVideoCodecConfig(config))
							{
								if (sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, inStream, outStream, inVideoInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent,
										zeroTimecodes, config) > 0)
								{
									sendAbsTimecode = false;
									chunkHeaderValues[2] = 0;
								}
							}
							playListCursor.setVideoSampleDesc(sampleDescId);
						}

						// The composition offset adds the frame time minus the forced time. For
						// example, forced 8000 ms and a frame at 7600 ms with a 80 ms ctts offset
						// give 80 - 400 = -320, sent as the 24-bit value FF FE C0.
						int bytes = directOutput(chunkHeaderValues, currentSample, sendAbsTimecode, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, cursor, false, timecode - forcedVideoTC);
						bytesWritten += bytes; 
						readerResults.incVideoPackets();
						readerResults.setLastTC(forcedVideoTC);
						
						bytesSent[2] += bytes;
						bytesSent[3]++;
						videoKeyFrameSent++;
						break;
					}
					default:
					{
						break;
					}
				}

				cursor.moveNextSample();
				// For seek targets other than 4, the call ends after one video frame has been
				// written.
				if (seekTarget != 4)
				{
					if (videoKeyFrameSent > 0)
						break;
				}
				else
				{
					// For seek target 4, frames are written from the key frame up to the seek
					// sample: with sendSeekVideoFrame the seek frame is included and the loop
					// stops once past it, otherwise it stops on reaching it.
					long tmpVideoSample = cursor.getVideoSample();
					if (sendSeekVideoFrame)
					{
						// The seek command is sent once, just before the frame at the seek sample,
						// and only after at least one frame went out.
						if (tmpVideoSample == videoSeekSample && !firstFrame && enhancedSeekCapable && allowSendEnhanceSeek && !enhancedSeekSent)
						{
							// send enhanced seek notification
							bytesWritten += writeEnhancedCmd(
									0x50 | videoCodec, 
									1,	// enhance seek command
									0,	// timecode 
									false,
									inStream, outStream, inVideoInfo, bytesSent, maxChunkSize);
							enhancedSeekSent = true;
						}

						if (tmpVideoSample > videoSeekSample)
							break;
					}
					else
					{
						if (tmpVideoSample >= videoSeekSample)
							break;
					}
				}
			}
		}

		// When the loop ended before the seek sample's command was sent, the command goes out
		// after the last frame instead.
		if (!firstFrame && enhancedSeekCapable && allowSendEnhanceSeek && !enhancedSeekSent)
		{
			// send enhanced seek notification
			bytesWritten += writeEnhancedCmd(
					0x50 | videoCodec, 
					1,	// enhance seek command
					0,	// timecode 
					false,
					inStream, outStream, inVideoInfo, bytesSent, maxChunkSize);
		}

		readerResults.setTotalSize(bytesWritten);
		return bytesWritten;
	}

	/**
	 * Builds the first payload byte from the sample type: for video, 0x10 for key frames or 0x20
	 * otherwise, ORed with videoCodec, so codec 7 gives 0x17 or 0x27; audio uses audioType; data
	 * and other types give 0.
	 */
	public byte getFirstByte(H264Cursor mp4Cursor)
	{
		byte firstByte = 0;

		int type = mp4Cursor.getCurrentType();
		switch (type)
		{
			case 8:
				firstByte = (byte) audioType;
				break;
			case 9:
				firstByte = (byte) ((mp4Cursor.isKeyFrame() ? 0x10 : 0x20) | videoCodec);
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
			default:
				break;
		}

		return firstByte;
	}

	/**
	 * Writes a two-byte video packet made of the command byte and the masked second value; a
	 * stream with no client gets nothing and 0 is returned. Errors are logged and the bytes
	 * counted so far are returned.
	 */
	protected int writeEnhancedCmd(int byte0, int byte1, int timecode, boolean isTimecodeAbs, IMediaStream inStream, OutputStream outStream, AMFObj inVideoInfo, long[] bytesSent, int maxChunkSize)
	{
		int bytesWritten = 0;

		IClient thisClient = inStream.getClient();
		if (thisClient == null)
		{
			return 0;
		}

		try
		{
			int[] headerInfo = new int[5];
			headerInfo[1] = 0;
			headerInfo[2] = timecode;
			headerInfo[0] = 9;

			byte[] workBuf = new byte[2];
			workBuf[0] = (byte) byte0;
			// Only the low eight bits of byte1 are sent, so 257 goes out as 1.
			workBuf[1] = (byte) (0x0ff & byte1);

			// The packet size goes in slot 1, which directOutputBuf uses as the exact number of
			// bytes to send from workBuf.
			headerInfo[1] = 2;
			int bytes = directOutputBuf(headerInfo, isTimecodeAbs, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, workBuf);
			bytesWritten += bytes;

			bytesSent[2] += bytes;
			bytesSent[3]++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(1113 / 244, "") + getContextStr() + Base64.equals(-59 + 108, ""), e);
		}
		return bytesWritten;
	}

	/**
	 * Only packet type 9 produces output: a five-byte video packet built below. Every other type
	 * returns 0 without writing.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean sendAbsTimecode, IMediaStream inStream, OutputStream outStream, AMFObj inVideoInfo, PlaylistCursor playListCursor,
			PlaylistWriteControl playlistWriteCtrl, PlaylistReaderWriteResults readerResults, long[] bytesSent, boolean zeroTimecode)
	{
		int index;
		int bytesWritten = 0;
		switch (packetType)
		{
			case 9:
			{
				int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(maxChunkSize);

				byte[] workBuf = new byte[5];
				int pPESChunkSize = 0;

				int[] headerInfo = new int[5];
				headerInfo[1] = 0;
				headerInfo[2] = timecode;
				headerInfo[0] = 9;

				index = 0;
				// The five bytes are 0x10 ORed with videoCodec, then 2, then three zero bytes; the
				// count is taken from index so header size matches the bytes built.
				workBuf[index] = (byte) (0x10 | videoCodec);
				index++;

				workBuf[index] = 2;
				index++;
				workBuf[index] = 0x0;
				index++;
				workBuf[index] = 0x0;
				index++;
				workBuf[index] = 0x0;
				index++;

				headerInfo[1] = index;
				 
				pPESChunkSize = directOutputBuf(headerInfo, sendAbsTimecode, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, workBuf);

				bytesWritten += pPESChunkSize;

				bytesSent[2] += pPESChunkSize;
				bytesSent[3]++;
				break;
			}
			default:
				break;
		}
		return bytesWritten;
	}

	/**
	 * Walks moov, track, media, media info and sample table for the selected video track and
	 * returns the configuration bytes of the given sample description; any missing level gives
	 * null. container must not be null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] videoCodecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak textTrack = moov.getVideoTrack(trackIndexVideo);
			if (textTrack != null)
			{
				QTAtommdia mediaAtom = textTrack.getMdiaAtom();
				if (mediaAtom != null)
				{
					QTAtomminf minfAtom = mediaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							// The sample description id is narrowed to int for the lookup.
							IQTCodecData codecData = stblAtom.getCodecSpecificData((int) sampleDesc);
							if (codecData != null)
							{
								videoCodecConfig = codecData.getCodecSpecificBytes();
							}
						}
					}
				}
			}
		}

		return videoCodecConfig;
	}

	/**
	 * Writes the video configuration packet: 0x10 ORed with videoCodec, four zero bytes, then the
	 * configuration bytes. Returns 0 and writes nothing when the configuration is null, so callers
	 * then keep their absolute timecode flag.
	 */
	public int sendVideoTrakData(int timecode, boolean isTimecodeAbs, IMediaStream inStream, OutputStream outStream, AMFObj inVideoInfo, PlaylistCursor playListCursor, PlaylistWriteControl playlistWriteCtrl,
			PlaylistReaderWriteResults readerResults, long[] bytesSent, boolean zeroTimecode, byte[] videoCodecConfig)
	{
		int index;
		int bytesWritten = 0;

		int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxChunkSize);

		byte[] workBuf = new byte[5 + (videoCodecConfig == null ? 0 : videoCodecConfig.length)];
		int pPESChunkSize = 0;

		int[] headerInfo = new int[5];
		headerInfo[1] = 0;
		headerInfo[2] = timecode;
		headerInfo[0] = 9;

		if (videoCodecConfig != null)
		{
			index = 0;
			workBuf[index] = (byte) (0x10 | videoCodec);
			index++;

			workBuf[index] = 0;
			index++;
			workBuf[index] = 0;
			index++;
			workBuf[index] = 0;
			index++;
			workBuf[index] = 0;
			index++;
			System.arraycopy(videoCodecConfig, 0, workBuf, index, videoCodecConfig.length);
			index += videoCodecConfig.length;

			// The packet is always sent with timecode 0 and without an absolute flag, whatever
			// timecode and isTimecodeAbs were passed.
			headerInfo[1] = index;
			headerInfo[2] = 0;
			
			boolean sendAbsTimecode = false;

			for (int i = 0; i < 1; i++)
			{
				pPESChunkSize = directOutputBuf(headerInfo, sendAbsTimecode, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, workBuf);

				bytesWritten += pPESChunkSize;
				bytesSent[2] += pPESChunkSize;
				bytesSent[3]++;
			}
		}
		return bytesWritten;
	}

	/**
	 * Same walk as getVideoCodecConfig for the selected audio track, returning the codec-specific
	 * bytes of the given sample description's ESDS data, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioCodecConfig = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak textTrack = moov.getAudioTrack(trackIndexAudio);
			if (textTrack != null)
			{
				QTAtommdia mediaAtom = textTrack.getMdiaAtom();
				if (mediaAtom != null)
				{
					QTAtomminf minfAtom = mediaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							ESDSData esds1 = stblAtom.getESDSData((int) sampleDesc);
							if (esds1 != null)
							{
								audioCodecConfig = esds1.specData;
							}
						}
					}
				}
			}
		}

		return audioCodecConfig;
	}

	/**
	 * Writes the audio configuration packet: 0xAF, a zero byte, then the configuration bytes, with
	 * the caller's timecode and absolute flag. With null configuration nothing is written and 0
	 * returned.
	 */
	public int sendAudioTrakData(int timecode, boolean isTimecodeAbs, IMediaStream inStream, OutputStream outStream, AMFObj inAudioInfo, PlaylistCursor playListCursor, PlaylistWriteControl playlistWriteCtrl,
			PlaylistReaderWriteResults readerResults, long[] bytesSent, boolean zeroTimecode, byte[] ascBytes)
	{
		int bytesWritten = 0;
		if (ascBytes != null)
		{
			int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(maxChunkSize);

			int[] headerInfo = new int[5];
			headerInfo[1] = 0;
			headerInfo[2] = timecode;
			headerInfo[0] = 8;

			byte[] workBuf = new byte[2 + ascBytes.length];
			workBuf[0] = (byte) 0xAF;
			workBuf[1] = 0x0;

			System.arraycopy(ascBytes, 0, workBuf, 2, ascBytes.length);
			// For example, two configuration bytes give a four-byte payload.
			headerInfo[1] = workBuf.length;

			int bytes = directOutputBuf(headerInfo, isTimecodeAbs, inStream.getSrc(), outStream, inAudioInfo, chunkWorkBuffer, maxChunkSize, workBuf);
			bytesWritten += bytes;
			bytesSent[0] += bytes;
			bytesSent[1]++;
		}
		return bytesWritten;
	}

	/**
	 * Chooses the writer: no fast-play settings or a negative direction use the normal forward
	 * writer, any other direction uses writePacketsFastPlay. Nothing is written while no container
	 * is open.
	 */
	public int writePackets(IMediaStream inStream, OutputStream outStream, AMFObj inAudioInfo, AMFObj inVideoInfo, AMFObj inDataInfo, PlaylistCursor playListCursor, PlaylistWriteControl playlistWriteCtrl,
			PlaylistReaderWriteResults readerResults, long[] bytesSent, FastPlaySettings fp, boolean zeroTimecodes)
	{
		if (container == null)
			return 0;

		if (fp != null)
		{
			if (fp.getDirection() < 0)
				return writePackets(inStream, outStream, inAudioInfo, inVideoInfo, inDataInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent, zeroTimecodes);
			else
				return writePacketsFastPlay(inStream, outStream, inAudioInfo, inVideoInfo, inDataInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent, fp, zeroTimecodes);
		}
		else
			return writePackets(inStream, outStream, inAudioInfo, inVideoInfo, inDataInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent, zeroTimecodes);
	}

	static long lastDirectOutputTime = -1;
	
	/**
	 * Writes audio, video and data samples from the cursor in file order until a time window, an
	 * end or a break is reached. The first packet of each kind may carry an absolute time; later
	 * ones carry the delta to the last packet of the same kind.
	 */
	public int writePackets(IMediaStream inStream, OutputStream outStream, AMFObj inAudioInfo, AMFObj inVideoInfo, AMFObj inDataInfo, PlaylistCursor playListCursor, PlaylistWriteControl playlistWriteCtrl,
			PlaylistReaderWriteResults readerResults, long[] bytesSent, boolean zeroTimecode)
	{
		int bytesWritten = 0;
		int packetsRead = 0;
		boolean videoSent = false;

		long absoluteTimecode;

		// Window rules: 0 means stop after a video frame or after more than 20 packets; a positive
		// value stops before any sample at or past it.
		long maxTimecodeWindow = playlistWriteCtrl.getMaxTC();

		videoFileStream.setDirecton(1);

		int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxChunkSize);

		while (true)
		{
			synchronized (lock)
			{
				if (playListCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					readerResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long currentSample = cursor.getSample();
				long sampleDescId = getSampleDesc(cursor, currentSample, chunkHeaderValues[0]);

				// The int timecode is widened as unsigned, so a value stored as -1 becomes
				// 4294967295 instead of a negative long.
				absoluteTimecode = chunkHeaderValues[2] & 0x0FFFFFFFFL;

				// A sample at or past a positive window ends the call before it is consumed, so
				// the next call starts with it.
				if (maxTimecodeWindow <= 0 || absoluteTimecode < maxTimecodeWindow)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
						{
							// Audio is skipped when the stream doesn't take audio or the write
							// control skips or filters it; the cursor still moves past it.
							if (!inStream.isReceiveAudio() || playlistWriteCtrl.isSkipAudio() || playlistWriteCtrl.isAudioFilter())
								break;
							 
							boolean sendAbsTimecode = playListCursor.isSendAbsAudioTC();
							if (playListCursor.isSendAbsAudioTC())
							{
								// An absolute audio time adds the start offset; if that makes it
								// negative the sample is dropped and the absolute flag stays set
								// for the next audio sample.
								chunkHeaderValues[2] += playListCursor.getStartTCOffset();
								if (chunkHeaderValues[2] < 0)
								{
									break;
								}
								playListCursor.setSendAbsAudioTC(false);
							}
							else
							{
								long lastAudioTC = playListCursor.getLastAudioTC();
								// Deltas wrap through 32 bits: last 1000 and current 1023 give 23,
								// but current 990 gives (int) 4294967286 = -10, and the check
								// below then drops that out-of-order sample.
								chunkHeaderValues[2] = (int) ((absoluteTimecode - lastAudioTC) & 0x0FFFFFFFFL);
							}

							if (chunkHeaderValues[2] >= 0)
							{
								if (zeroTimecode)
									chunkHeaderValues[2] = 0;

								if (sampleDescId != playListCursor.getAudioSampleDesc())
								{
									byte[] ascBytes = getAudioCodecConfig(sampleDescId);
									if (!playListCursor.compareAndSetAudioCodecConfig(ascBytes))
									{
										// A written configuration packet takes the absolute time,
										// so the audio frame itself follows with delta 0.
										if (sendAudioTrakData(chunkHeaderValues[2], sendAbsTimecode, inStream, outStream, inAudioInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent, zeroTimecode, ascBytes) > 0)
										{
											sendAbsTimecode = false;
											chunkHeaderValues[2] = 0;
										}
									}
									playListCursor.setAudioSampleDesc(sampleDescId);
								}

								// The absolute time is stored only for audio that is actually
								// written, so later deltas measure from the last sent audio.
								playListCursor.setLastAudioTC(absoluteTimecode);
								playListCursor.incAudioPacketCount();
								
								int bytes = directOutput(chunkHeaderValues, currentSample, sendAbsTimecode, inStream.getSrc(), outStream, inAudioInfo, chunkWorkBuffer, maxChunkSize, cursor, false);
								bytesWritten += bytes;

								readerResults.incAudioPackets();

								bytesSent[0] += bytes;
								bytesSent[1]++;
							}
							break;
						}
						
						case 9:
						{
							// Without video reception, frames are skipped outright except for
							// codecs 7 and 12, which still go through the steps below with their
							// payload dropped.
							if (!inStream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
								break;
							
							// After a seek or join, frames are skipped until one of type 1, the
							// key frames, clears the wait flag.
							if (playListCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								playListCursor.setWaitForKeyFrame(false);
							}
							
							boolean sendAbsTimecode = playListCursor.isSendAbsVideoTC();
							if (playListCursor.isSendAbsVideoTC())
							{
								long forceVideoTC = playListCursor.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									// A forced time replaces both the chunk time (plus start
									// offset) and the stored absolute time, so the next deltas
									// measure from the forced time.
									chunkHeaderValues[2] = (int) (forceVideoTC + playListCursor.getStartTCOffset());
									absoluteTimecode = forceVideoTC;
								}
								else
								{
									chunkHeaderValues[2] += playListCursor.getStartTCOffset();
								}
								
								if (chunkHeaderValues[2] < 0)
								{
									break;
								}
								playListCursor.setForceVideoTC(-1);
								playListCursor.setSendAbsVideoTC(false);
							}
							else
							{
								// Same 32-bit delta as audio, measured from the last sent video
								// frame.
								long lastVideoTC = playListCursor.getLastVideoTC();
								chunkHeaderValues[2] = (int) ((absoluteTimecode - lastVideoTC) & 0x0FFFFFFFFL);
							}

							// The write control may reject frames by their first byte; rejected
							// frames are counted separately below rather than written.
							boolean allowVideo = playlistWriteCtrl.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && allowVideo)
							{
								if (zeroTimecode)
									chunkHeaderValues[2] = 0;

								if (sampleDescId != playListCursor.getVideoSampleDesc())
								{
									byte[] videoCodecConfig = getVideoCodecConfig(sampleDescId);
									if (!playListCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
									{
										// Unlike the audio branch, the configuration packet's size
										// is added to the returned byte count here.
										int tsize = sendVideoTrakData(chunkHeaderValues[2], sendAbsTimecode, inStream, outStream, inVideoInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent,
												zeroTimecode, videoCodecConfig);
										if (tsize > 0)
										{
											sendAbsTimecode = false;
											chunkHeaderValues[2] = 0;
										}
										bytesWritten += tsize;
									}
									playListCursor.setVideoSampleDesc(sampleDescId);
								}

								playListCursor.setLastVideoTC(absoluteTimecode);
								playListCursor.incVideoPacketCount(); 

								// For codecs 7 and 12 without video reception, the frame is sent
								// with no payload, keeping video timing for the client without the
								// picture data.
								boolean skipVideo = !inStream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
								
								int bytes = directOutput(chunkHeaderValues, currentSample, sendAbsTimecode, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, cursor, skipVideo);
								bytesWritten += bytes;
								readerResults.incVideoPackets();

								// After the last video sample, a second packet with no payload is
								// sent with the same header values.
								if (videoSampleCount > 0 && currentSample == (videoSampleCount - 1))
								{
									// send an empty video packet after the last video frame
									bytesWritten += directOutput(chunkHeaderValues, currentSample, sendAbsTimecode, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, cursor, true);
									readerResults.incVideoPackets();
								}
								
								videoSent = true;
								bytesSent[2] += bytes;
								bytesSent[3]++;
							}
							else
							{
								if (!allowVideo)
								{
									// Counters 6 and 7 collect bytes and frames rejected by the
									// write control; slot 1 holds the size left there by the last
									// write.
									bytesSent[6] += chunkHeaderValues[1];
									bytesSent[7]++;
								}
							}
							break;
						}
						
						case 15:
						case 18:
						{
							// Drop the metadata packet
							if (onMetadataSample >= 0 && currentSample == onMetadataSample)
								break;
							
							// Data samples follow the same absolute-then-delta scheme as audio,
							// tracked by the broadcast timecode, but without the check that drops
							// negative deltas.
							boolean sendAbsTimecode = playListCursor.isSendAbsBroadcastTC();
							if (playListCursor.isSendAbsBroadcastTC())
							{
								chunkHeaderValues[2] += playListCursor.getStartTCOffset();
								if (chunkHeaderValues[2] < 0)
									break;
								playListCursor.setSendAbsBroadcastTC(false);
							}
							else
							{
								long lastBroadcastTC = playListCursor.getLastBroadcastTC();
								chunkHeaderValues[2] = (int) ((absoluteTimecode - lastBroadcastTC) & 0x0FFFFFFFFL);
							}
							
							playListCursor.setLastBroadcastTC(absoluteTimecode);
							playListCursor.incDataPacketCount();

							if (zeroTimecode)
								chunkHeaderValues[2] = 0;
							
							int bytes = directOutput(chunkHeaderValues, currentSample, sendAbsTimecode, inStream.getSrc(), outStream, inDataInfo, chunkWorkBuffer, maxChunkSize, cursor, false);
							bytesWritten += bytes;
							
							bytesSent[4] += bytes;
							bytesSent[5]++;
							break;
						}
						default:
						{
							break;
						}
					}

					// The last time is recorded even for samples that were skipped, so the caller
					// sees how far the cursor got.
					readerResults.setLastTC(absoluteTimecode);

					packetsRead++;
					// The cursor moves past every sample examined here, including skipped and
					// dropped ones.
					cursor.moveNextSample();

					// Stops after this packet when its timecode, possibly replaced by the forced
					// video time, has reached the window; a negative window admits every packet at
					// entry, so this check ends the call after one packet.
					if (maxTimecodeWindow == 0)
					{
						if (videoSent || packetsRead > 20)
						{
							break;
						}
					}
					else if (absoluteTimecode >= maxTimecodeWindow)
					{
						break;
					}
				}
				else
					break;
			}
		}

		readerResults.setTotalSize(bytesWritten);
		return bytesWritten;
	}

	/**
	 * Writes key frames at a faster rate, forward or backward, compressing their time gaps by the
	 * multiplier, and sends data samples with adjusted absolute times; audio is not written.
	 */
	public int writePacketsFastPlay(IMediaStream inStream, OutputStream outStream, AMFObj inAudioInfo, AMFObj inVideoInfo, AMFObj inDataInfo, PlaylistCursor playListCursor,
			PlaylistWriteControl playlistWriteCtrl, PlaylistReaderWriteResults readerResults, long[] bytesSent, FastPlaySettings fp, boolean zeroTimecode)
	{
		int bytesWritten = 0;

		long absoluteTimecode;
		long startTC;
		double mult;
		int direction;

		// startTC is the time fast play began from; the compressed timeline is measured from it.
		mult = fp.getMultiplier();
		direction = fp.getDirection();
		Math.round(((double) 1000) / fp.getFps()); 
		startTC = fp.getStartTC();
		videoFileStream.setDirecton(direction);
		
		// Backward play disables both frame flags on the cursor; forward play updates them per
		// frame below.
		if(direction < 0)
		{
			playListCursor.setVideoCanDFrame(false);
			playListCursor.setVideoCanPFrame(false);
		}

		int maxChunkSize = playListCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxChunkSize);

		boolean videoSent = false;
		long maxTimecodeWindow = playlistWriteCtrl.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (playListCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					readerResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long currentSample = cursor.getSample();
				long sampleDescId = getSampleDesc(cursor, currentSample, chunkHeaderValues[0]);
				
				absoluteTimecode = chunkHeaderValues[2] & 0x0FFFFFFFFL;

				// A sample at or past a positive window ends the call before the sample is
				// consumed.
				if (maxTimecodeWindow > 0 && absoluteTimecode >= maxTimecodeWindow)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						// The frame type from the first byte decides both the key-frame wait and
						// which frames fast play sends.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (playListCursor.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							playListCursor.setWaitForKeyFrame(false);
						}

						boolean send = true;
						
						boolean sendAbsTimecode = playListCursor.isSendAbsVideoTC();
						// This second copy of the absolute flag is what the configuration and
						// frame writes use; a written configuration packet clears it so the frame
						// follows with delta 0.
						boolean waitForKeyFrame = playListCursor.isSendAbsVideoTC();
						if (sendAbsTimecode)
						{
							// The first frame is sent with its absolute time and sets the
							// fast-play base time; it is written whatever its frame type.
							long forceVideoTC = playListCursor.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceVideoTC + playListCursor.getStartTCOffset());
								absoluteTimecode = forceVideoTC;
							}
							else
							{
								chunkHeaderValues[2] += playListCursor.getStartTCOffset();
							}
							
							if (chunkHeaderValues[2] < 0)
							{
								break;
							}
							
							playListCursor.setForceVideoTC(-1);
							playListCursor.setSendAbsVideoTC(false);
							playListCursor.setLastVideoFastTC(absoluteTimecode);
						}
						else
						{
							// Delta is the compressed distance from startTC minus the time already
							// sent. With startTC 10000 and multiplier 4: a key frame at 12000
							// gives 2000 / 4 - 0 = 500, then one at 14000 gives 4000 / 4 - 500 =
							// 500, so frames two seconds apart play half a second apart.
							long lastVideoTC = playListCursor.getLastVideoFastTC() - startTC;
							long chunkDuration = Math.round(Math.abs(startTC - absoluteTimecode) / mult);
							chunkDuration = chunkDuration - lastVideoTC;

							// only key frames are sent during fast play
							send = (frameType == 1);
							if (send)
							{
								chunkHeaderValues[2] = (int) (chunkDuration & 0x0FFFFFFFFL);
								playListCursor.incLastVideoFastTC(chunkDuration);
							}
						}
						
						if (send)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;

							if (sampleDescId != playListCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDescId);
								if (!playListCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
								{
									if (sendVideoTrakData(chunkHeaderValues[2], waitForKeyFrame, inStream, outStream, inVideoInfo, playListCursor, playlistWriteCtrl, readerResults, bytesSent,
										zeroTimecode, videoCodecConfig) > 0)
									{
										waitForKeyFrame = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playListCursor.setVideoSampleDesc(sampleDescId);
							}

							playListCursor.setLastVideoTC(absoluteTimecode);
							playListCursor.incVideoPacketCount();

							int bytes = directOutput(chunkHeaderValues, currentSample, waitForKeyFrame, inStream.getSrc(), outStream, inVideoInfo, chunkWorkBuffer, maxChunkSize, cursor, false);
							bytesWritten += bytes;
							
							videoSent = true;
							bytesSent[2] += bytes;
							bytesSent[3]++;
							readerResults.incVideoPackets();

							// In forward play, sending a frame enables the P-frame flag and a key
							// frame also enables the D-frame flag; a skipped frame clears them the
							// same way.
							boolean isIFrame = (frameType == 1);
							if(direction > 0)
							{
								playListCursor.setVideoCanPFrame(true);
								if(isIFrame)
									playListCursor.setVideoCanDFrame(true);
							}
						}
						else
						{
							if(direction > 0)
							{
								playListCursor.setVideoCanPFrame(false);
								boolean isIFrame = (frameType == 1);
								if(isIFrame)
									playListCursor.setVideoCanDFrame(false);
							}
						}
						
						break;
					}
					
					case 15:
					case 18:
					{
						// Drop the metadata packet
						if (!(onMetadataSample >= 0 && currentSample == onMetadataSample))
						{
							// Data times get the start offset and then the cursor's adjustment for
							// fast play; a negative result drops the sample.
							long fastTC = (((long) chunkHeaderValues[2] & 0x0FFFFFFFFL)) + playListCursor.getStartTCOffset();
							if(fastTC < 0)
								break;
							chunkHeaderValues[2] = (int) (playListCursor.calcTCAdj(fastTC) & 0x0FFFFFFFFL);
							
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;
							
							// Data samples are always sent with an absolute timecode in fast play.
							int bytes = directOutput(chunkHeaderValues, currentSample, true, inStream.getSrc(), outStream, inDataInfo, chunkWorkBuffer, maxChunkSize, cursor, false);
							bytesWritten += bytes;
							playListCursor.setLastBroadcastTC(absoluteTimecode);
							playListCursor.incDataPacketCount();
							bytesSent[4] += bytes;
							bytesSent[5]++;
						}
						break;
					}
					default:
						break;
				}

				readerResults.setLastTC(absoluteTimecode);

				// The cursor moves backward or forward to match the play direction.
				if(direction < 0)
				{
					cursor.movePrevSample();
				}
				else
				{
					cursor.moveNextSample();
				}

				// Continues until a video frame has gone out and, for a nonzero window, the
				// adjusted time has reached the window; a window of 0 ends the call after the
				// first video frame.
				if(!videoSent || (maxTimecodeWindow != 0 && playListCursor.calcTCAdj(absoluteTimecode) < maxTimecodeWindow))
					continue;

				break;
			}
		}

		readerResults.setTotalSize(bytesWritten);
		return bytesWritten;
	}

	/**
	 * Plain overload with no composition offset added.
	 */
	protected int directOutput(int[] chunkHeaderValues, long currentSample, boolean isTimecodeAbs, int src, OutputStream outStream, AMFObj inInfo, byte[] chunkWorkBuffer, int maxChunkSize,
			H264Cursor mp4Cursor, boolean skipData)
	{
		return directOutput(chunkHeaderValues, currentSample, isTimecodeAbs, src, outStream,
				inInfo, chunkWorkBuffer, maxChunkSize, mp4Cursor, skipData, 0);

	}
	
	/**
	 * Writes one media packet from the read-ahead buffer, split into chunks of at most
	 * maxChunkSize bytes, either through a WOWZ session or as chunk headers of its own. Returns
	 * the bytes counted as sent, including headers.
	 */
	protected int directOutput(int[] chunkHeaderValues, long currentSample, boolean isTimecodeAbs, int src, OutputStream outStream,
			AMFObj inInfo, byte[] chunkWorkBuffer, int maxChunkSize, H264Cursor mp4Cursor, boolean skipData, long ctsOffset)
	{
		int index = 0;
		int chunkHeaderSize = 0;
		int bytesSent = 0;

		try
		{
			// The timecode slot is read as unsigned 32-bit, so a negative int becomes a large
			// timecode and takes the extended form below.
			long timecode = chunkHeaderValues[2] & 0x0FFFFFFFFL;
			int packetType = chunkHeaderValues[0];
			int packetSize = 0;

			byte[] readAheadBuffer = null;
			int readAheadOffset = 0;
			// Without a read-ahead packet, the payload size stays 0 and only the prefix bytes are
			// sent.
			H264ReadAheadPacket tmpPacket = getReadAheadPacket(packetType, currentSample);
			if (tmpPacket != null)
			{
				readAheadBuffer = tmpPacket.getBuffer();
				readAheadOffset = tmpPacket.getBufferOffet();
				int readAheadSize = (int) tmpPacket.getSize();

				// a data payload starting with a zero byte is sent as type 15
				if (readAheadSize > 0 && (packetType == 18 || packetType == 15) && readAheadBuffer[readAheadOffset] == 0)
					packetType = 15;

				// The payload size comes from the read-ahead packet, not from the cursor.
				packetSize = readAheadSize;
			}

			// skipData keeps the header and prefix but sends no payload bytes.
			if (skipData)
				packetSize = 0;

			chunkHeaderValues[1] = packetSize;

			// bytes written in front of the payload: first byte, packet type and composition time
			int extraSize = 0;
			if (packetType == 8)
				extraSize = audioExtraSize;
			else if (packetType == 9)
				extraSize = 5;

			// For example, a 10000-byte video payload gives 10005 bytes in total with its
			// five-byte prefix.
			int totalPacketSize = packetSize + extraSize;

			// Protocol 4 outputs go through the stream's WOWZ session; every other protocol uses
			// the chunk header writer below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int config = inInfo.getId();

			// A new output info forces an absolute timecode on this packet even when the caller
			// asked for a relative one; the info is then marked not new.
			boolean lastSendTC = inInfo.isNew();
			boolean newSendAbsTC = lastSendTC | isTimecodeAbs;

			boolean tcExt = false;
			inInfo.setNew(false);
			// The session writes its own header from these fields; the info object records the
			// packet so later packets can compare against it.
			if (protocol == 4)
			{
				WOWZSession mrtmSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);

				WOWZHeader chunkHeader = new WOWZHeader();

				chunkHeader.cid = config;
				chunkHeader.timecode = timecode;
				chunkHeader.isTimecodeAbs = newSendAbsTC;
				chunkHeader.size = totalPacketSize;
				chunkHeader.type = packetType;
				chunkHeader.src = src;
				chunkHeader.updateFlags();

				inInfo.setSize(totalPacketSize);
				inInfo.setType(packetType);
				inInfo.setTimecode(timecode);
				inInfo.setLastSentAbsTimecode(lastSendTC);
				inInfo.setSrc(src);

				bytesSent += mrtmSession.sendStart(outStream);

				bytesSent += mrtmSession.writeHeader(outStream, chunkHeader);

				// The payload is written in pieces of at most maxChunkSize with no headers between
				// pieces.
				if (totalPacketSize > 0)
				{
					boolean firstPass = true;
					int outputSize = 0;
					int roffset = readAheadOffset;

					do
					{
						int chunkSize = maxChunkSize;
						if (chunkSize > (totalPacketSize - outputSize))
							chunkSize = totalPacketSize - outputSize;

						try
						{
							// The prefix is rebuilt on the first piece only: first byte, then 1,
							// then for video a 24-bit composition offset; with a one-byte audio
							// prefix only the first byte is written.
							if (extraSize > 0 && firstPass)
							{
								chunkWorkBuffer[0] = getFirstByte(mp4Cursor);
								chunkWorkBuffer[1] = 1;
								
								// The composition offset is the cursor's ctts value plus
								// ctsOffset, big-endian; for example 40 ms gives 00 00 28.
								if(extraSize >= 5 && mp4Cursor.getCurrentType() == 9)
								{
									int cts = (int) (mp4Cursor.getCTTSMillis() + ctsOffset);
									chunkWorkBuffer[2] = (byte) ((cts >> 16) & 0xff);
									chunkWorkBuffer[3] = (byte) ((cts >> 8) & 0xff);
									chunkWorkBuffer[4] = (byte) (cts & 0xff);
								}
								
								outStream.write(chunkWorkBuffer, 0, extraSize);
							}

							if (readAheadBuffer != null)
							{
								// The first piece holds the prefix, so it takes that many fewer
								// payload bytes; later pieces are all payload.
								int outLen = (firstPass ? chunkSize - extraSize : chunkSize);
								outStream.write(readAheadBuffer, roffset, outLen);
								roffset += outLen;
							}

							firstPass = false;
						}
						catch (Exception e)
						{
							// A failed write is logged at most once per 3000 ms and its bytes are
							// still counted, so the loop always ends at the packet size.
							long chunkTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || ((chunkTime - reportDirectOutputError) >= 3000))
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(119 + 96, "") + getContextStr() + Base64.equals(63 - 19, ""), e);
								reportDirectOutputError = chunkTime;
							}
						}

						// Counts always advance by the full piece size, which is what ends the
						// loop at exactly totalPacketSize.
						bytesSent += chunkSize;
						outputSize += chunkSize;
					}
					while (outputSize != totalPacketSize);
				}

				// The session's end marker is written even for packets with no payload.
				bytesSent += mrtmSession.sendStop(outStream);

			}
			else
			{
				// The header is built in the shared work buffer: id byte, three timecode bytes,
				// three size bytes and a type byte, plus four source bytes when needed.
				byte[] workBuffer = chunkWorkBuffer;

				// Chunk ID
				workBuffer[index] = (byte) (0x0FF & config);
				index++;
				chunkHeaderSize++;

				// Timecodes from 0xFFFFFF up are written as FF FF FF with the full value as four
				// bytes after the header; lower ones are three big-endian bytes, so 70000 is 01 11
				// 70.
				if (timecode >= 0xFFFFFF)
				{
					tcExt = true;
					workBuffer[index++] = (byte) 0xFF;
					workBuffer[index++] = (byte) 0xFF;
					workBuffer[index++] = (byte) 0xFF;
				}
				else
				{
					// Chunk TIME_STAMP
					workBuffer[index] = (byte) (0x0FFL & (timecode >> 16));
					index++;
					workBuffer[index] = (byte) (0x0FFL & (timecode >> 8));
					index++;
					workBuffer[index] = (byte) (0x0FFL & (timecode));
					index++;
				}
				chunkHeaderSize += 3;

				// Chunk PACKET_SIZE
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize >> 16));
				index++;
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize >> 8));
				index++;
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize));
				index++;
				// The size counts prefix and payload, big-endian in three bytes, so 10005 is 00 27
				// 15.
				chunkHeaderSize += 3;

				// Chunk PACKET_TYPE
				workBuffer[index] = (byte) (packetType);
				index++;
				chunkHeaderSize++;

				inInfo.setSize(totalPacketSize);
				inInfo.setType(packetType);
				inInfo.setTimecode(timecode);

				// Chunk SRC is only sent with an absolute timecode or a new source
				if (newSendAbsTC || inInfo.getSrc() != src)
				{
					// The source id is written least significant byte first, so 1 is 01 00 00 00,
					// making the header 12 bytes instead of 8.
					workBuffer[index] = (byte) (0x0FF & (src));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 8));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 16));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 24));
					index++;
					chunkHeaderSize += 4;

					inInfo.setSrc(src);
				}

				// Ids of 64 and up are written in the multi-byte form: id minus 64 in one byte
				// when at most 255, otherwise in two bytes low byte first, after a lead byte. For
				// example 70 gives 40 06 and 400 gives 41 50 01.
				if (config >= 0x40)
				{
					// extended multibyte config
					int baseConfig = config - 0x040;

					int configLen = (baseConfig > 255) ? 3 : 2;

					byte[] concatHeader = new byte[configLen];

					if (chunkHeaderSize < 12)
						concatHeader[0] = (byte) (0x40 + (configLen - 2));

					concatHeader[1] = (byte) (0x0ff & baseConfig);

					if (configLen == 3)
						concatHeader[2] = (byte) (0x0ff & (baseConfig >> 8));

					outStream.write(concatHeader, 0, configLen);
					// The single-byte id at the start of the work buffer is replaced by the
					// multi-byte form, so the rest of the header is written from offset 1.
					outStream.write(workBuffer, 1, chunkHeaderSize - 1);
					bytesSent += (chunkHeaderSize + 1);
				}
				else
				{
					if (chunkHeaderSize < 12)
					{
						// The 8-byte header without source is marked by 0x40 in the top bits of
						// the id byte; the 12-byte header keeps them zero.
						workBuffer[0] |= 0x40;
					}

					outStream.write(workBuffer, 0, chunkHeaderSize);
					bytesSent += chunkHeaderSize;
				}

				if (tcExt)
				{
					// The extended four-byte timecode follows the header directly.
					workBuffer[0] = (byte) (0xFFL & (timecode >> 24));
					workBuffer[1] = (byte) (0xFFL & (timecode >> 16));
					workBuffer[2] = (byte) (0xFFL & (timecode >> 8));
					workBuffer[3] = (byte) (0xFFL & (timecode));
					outStream.write(workBuffer, 0, 4);
					bytesSent += 4;
				}

				boolean firstPass = true;

				if (totalPacketSize > 0)
				{
					int outputSize = 0;
					int roffset = readAheadOffset;

					do
					{
						// Every piece after the first starts with a continuation header, the id
						// with 0xC0 in the top bits, plus the extended timecode again when it was
						// used.
						if (outputSize > 0)
						{
							// Remaining packets header
							if (config >= 0x00040)
							{
								// extended multibyte config
								int baseConfig = config - 0x040;

								int configLen = (baseConfig > 255) ? 3 : 2;

								workBuffer[0] = (byte) (0xC0 + (configLen - 2));
								workBuffer[1] = (byte) (0x0ff & baseConfig);
								if (configLen == 3)
									workBuffer[2] = (byte) (0x0ff & (baseConfig >> 8));

								outStream.write(workBuffer, 0, configLen);
								bytesSent += configLen;
							}
							else
							{
								// Chunk ID
								workBuffer[0] = (byte) (0x0FF & config | 0x0C0);
								outStream.write(workBuffer, 0, 1);
								bytesSent++;
							}

							if (tcExt)
							{
								workBuffer[0] = (byte) (0xFFL & (timecode >> 24));
								workBuffer[1] = (byte) (0xFFL & (timecode >> 16));
								workBuffer[2] = (byte) (0xFFL & (timecode >> 8));
								workBuffer[3] = (byte) (0xFFL & (timecode));
								outStream.write(workBuffer, 0, 4);
								bytesSent += 4;
							}
						}

						// For example, a 10005-byte packet with 4096-byte chunks goes out as 4096,
						// 4096 and 1813 bytes, with continuation headers before the second and
						// third pieces.
						int chunkSize = maxChunkSize;
						if (chunkSize > (totalPacketSize - outputSize))
							chunkSize = totalPacketSize - outputSize;

						try
						{
							if (extraSize > 0 && firstPass)
							{
								chunkWorkBuffer[0] = getFirstByte(mp4Cursor);
								chunkWorkBuffer[1] = 1;
								
								if(extraSize >= 5 && mp4Cursor.getCurrentType() == 9)
								{
									int cts = (int) (mp4Cursor.getCTTSMillis() + ctsOffset);
									chunkWorkBuffer[2] = (byte) ((cts >> 16) & 0xff);
									chunkWorkBuffer[3] = (byte) ((cts >> 8) & 0xff);
									chunkWorkBuffer[4] = (byte) (cts & 0xff);
								}
								
								outStream.write(chunkWorkBuffer, 0, extraSize);
							}

							if (readAheadBuffer != null)
							{
								int outLen = (firstPass ? chunkSize - extraSize : chunkSize);
								outStream.write(readAheadBuffer, roffset, outLen);
								roffset += outLen;
							}

							firstPass = false;
						}
						catch (Exception e)
						{
							long chunkTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || ((chunkTime - reportDirectOutputError) >= 3000))
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(66 - 20, "") + getContextStr() + JSON.endsWith("", 97 - 73), e);
								reportDirectOutputError = chunkTime;
							}
						}

						bytesSent += chunkSize;
						outputSize += chunkSize;
					}
					while (outputSize != totalPacketSize);
				}
			}

		}
		catch (Exception e)
		{
			long chunkTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || ((chunkTime - reportDirectOutputError) >= 3000))
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(55 * 29, "") + getContextStr() + JSON.endsWith("", -32 - 30), e);
				reportDirectOutputError = chunkTime;
			}
		}
		return bytesSent;
	}
	
	/**
	 * Same framing as directOutput but sends a caller-built buffer; the number of bytes to send is
	 * taken from slot 1 of the header values, and bufToSend must hold at least that many.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean isTimecodeAbs, int src, OutputStream outStream, AMFObj inInfo, byte[] chunkWorkBuffer, int maxChunkSize, byte[] bufToSend)
	{
		int index = 0;
		int chunkHeaderSize = 0;
		int bytesSent = 0;

		try
		{
			long timecode = chunkHeaderValues[2] & 0x0FFFFFFFFL;
			// No prefix is added here; callers put any first byte and codec bytes in bufToSend
			// themselves.
			int totalPacketSize = chunkHeaderValues[1];
			int packetType = chunkHeaderValues[0];
			int outputSize = 0;

			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int config = inInfo.getId();

			boolean lastSendTC = inInfo.isNew();
			boolean newSendAbsTC = lastSendTC | isTimecodeAbs;

			boolean tcExt = false;
			inInfo.setNew(false);
			if (protocol == 4)
			{
				WOWZSession mrtmSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				WOWZHeader chunkHeader = new WOWZHeader();

				chunkHeader.cid = config;
				chunkHeader.timecode = timecode;
				chunkHeader.isTimecodeAbs = newSendAbsTC;
				chunkHeader.size = totalPacketSize;
				chunkHeader.type = packetType;
				chunkHeader.src = src;
				chunkHeader.updateFlags();

				inInfo.setSize(totalPacketSize);
				inInfo.setType(packetType);
				inInfo.setTimecode(timecode);
				inInfo.setLastSentAbsTimecode(lastSendTC);
				inInfo.setSrc(src);

				bytesSent += mrtmSession.sendStart(outStream);

				bytesSent += mrtmSession.writeHeader(outStream, chunkHeader);

				if (totalPacketSize > 0)
				{
					// The session path writes the whole buffer at once, without splitting it into
					// chunks.
					outStream.write(bufToSend, 0, totalPacketSize);
					bytesSent += totalPacketSize;
				}

				bytesSent += mrtmSession.sendStop(outStream);

			}
			else
			{
				byte[] workBuffer = chunkWorkBuffer;

				// Chunk ID
				workBuffer[index] = (byte) (0x0FF & config);
				index++;
				chunkHeaderSize++;

				if (timecode >= 0xFFFFFF)
				{
					tcExt = true;
					workBuffer[index++] = (byte) 0xFF;
					workBuffer[index++] = (byte) 0xFF;
					workBuffer[index++] = (byte) 0xFF;
				}
				else
				{
					// Chunk TIME_STAMP
					workBuffer[index] = (byte) (0x0FFL & (timecode >> 16));
					index++;
					workBuffer[index] = (byte) (0x0FFL & (timecode >> 8));
					index++;
					workBuffer[index] = (byte) (0x0FFL & (timecode));
					index++;
				}
				chunkHeaderSize += 3;

				// Chunk PACKET_SIZE
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize >> 16));
				index++;
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize >> 8));
				index++;
				workBuffer[index] = (byte) (0x0FF & (totalPacketSize));
				index++;
				chunkHeaderSize += 3;

				// Chunk PACKET_TYPE
				workBuffer[index] = (byte) (packetType);
				index++;
				chunkHeaderSize++;

				inInfo.setSize(totalPacketSize);
				inInfo.setType(packetType);
				inInfo.setTimecode(timecode);

				// Chunk SRC is only sent with an absolute timecode or a new source
				if (newSendAbsTC || inInfo.getSrc() != src)
				{
					workBuffer[index] = (byte) (0x0FF & (src));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 8));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 16));
					index++;
					workBuffer[index] = (byte) (0x0FF & (src >> 24));
					index++;
					chunkHeaderSize += 4;

					inInfo.setSrc(src);
				}

				if (config >= 0x40)
				{
					// extended multibyte config
					int baseConfig = config - 0x040;

					int configLen = (baseConfig > 255) ? 3 : 2;

					byte[] concatHeader = new byte[configLen];

					if (chunkHeaderSize < 12)
						concatHeader[0] = (byte) (0x40 + (configLen - 2));

					concatHeader[1] = (byte) (0x0ff & baseConfig);

					if (configLen == 3)
						concatHeader[2] = (byte) (0x0ff & (baseConfig >> 8));

					outStream.write(concatHeader, 0, configLen);
					outStream.write(workBuffer, 1, chunkHeaderSize - 1);
					bytesSent += (chunkHeaderSize + 1);
				}
				else
				{
					if (chunkHeaderSize < 12)
					{
						workBuffer[0] |= 0x40;
					}

					outStream.write(workBuffer, 0, chunkHeaderSize);
					bytesSent += chunkHeaderSize;
				}

				if (tcExt)
				{
					workBuffer[0] = (byte) (0xFFL & (timecode >> 24));
					workBuffer[1] = (byte) (0xFFL & (timecode >> 16));
					workBuffer[2] = (byte) (0xFFL & (timecode >> 8));
					workBuffer[3] = (byte) (0xFFL & (timecode));
					outStream.write(workBuffer, 0, 4);
					bytesSent += 4;
				}

				// write the rest of the frame(s)
				if (totalPacketSize > 0)
				{
					// Pieces are taken from bufToSend by their running offset, since there is no
					// separate read-ahead offset here.
					do
					{
						if (outputSize > 0)
						{
							// Remaining packets header
							if (config >= 0x00040)
							{
								// extended multibyte config
								int baseConfig = config - 0x040;

								int configLen = (baseConfig > 255) ? 3 : 2;

								workBuffer[0] = (byte) (0xC0 + (configLen - 2));
								workBuffer[1] = (byte) (0x0ff & baseConfig);
								if (configLen == 3)
									workBuffer[2] = (byte) (0x0ff & (baseConfig >> 8));

								outStream.write(workBuffer, 0, configLen);
								bytesSent += configLen;
							}
							else
							{
								// Chunk ID
								workBuffer[0] = (byte) (0x0FF & config | 0x0C0);
								outStream.write(workBuffer, 0, 1);
								bytesSent++;
							}

							if (tcExt)
							{
								workBuffer[0] = (byte) (0xFFL & (timecode >> 24));
								workBuffer[1] = (byte) (0xFFL & (timecode >> 16));
								workBuffer[2] = (byte) (0xFFL & (timecode >> 8));
								workBuffer[3] = (byte) (0xFFL & (timecode));
								outStream.write(workBuffer, 0, 4);
								bytesSent += 4;
							}
						}

						int chunkSize = maxChunkSize;
						if (chunkSize > (totalPacketSize - outputSize))
							chunkSize = totalPacketSize - outputSize;

						try
						{
							// A failed piece is logged at most once per 3000 ms and still counted,
							// so the loop ends at the packet size.
							outStream.write(bufToSend, outputSize, chunkSize);
						}
						catch (Exception e)
						{
							long chunkTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || ((chunkTime - reportDirectOutputError) >= 3000))
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 13 - -28) + getContextStr() + JSON.endsWith("", 55 - -14), e);
								reportDirectOutputError = chunkTime;
							}
						}

						bytesSent += chunkSize;
						outputSize += chunkSize;
					}
					while (outputSize != totalPacketSize);
				}
			}

		}
		catch (Exception e)
		{
			long chunkTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || ((chunkTime - reportDirectOutputError) >= 3000))
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.equals(966 / 176, "") + getContextStr() + JSON.endsWith("", 23 * 25), e);
				reportDirectOutputError = chunkTime;
			}
		}
		return bytesSent;
	}

	/**
	 * Walks every sample with a new cursor of type 1, separate from the playback cursor, and logs
	 * each sample whose size isn't between 0 and size exclusive, then logs a count.
	 */
	public void debugPackets(int size)
	{
		long timecode;

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		int i = 0;
		QTAtomtrak videoTrakAtom = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak audioTrakAtom = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dataTrakAtom = container.getMoovAtom().getDataTrack(this.trackIndexData);

		H264Cursor cursor = new H264Cursor(videoTrakAtom, audioTrakAtom, dataTrakAtom, 1);
		while (true)
		{

			int fsize = (int) cursor.getSize();
			timecode = cursor.getTimeMillis();
			if (fsize > 0 && fsize < size)
			{
			}
			else
			{
				logger.info(Base64.equals(541 / 134, "") + fsize + "" + size);
			}

			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			i++;
		}
		logger.info(Base64.equals(352 / 52, "") + i);
	}

	/**
	 * Plans the next read-ahead request from the end of the given request, or from the playback
	 * cursor when none is given, and submits it to the virtual host's I/O scheduler. Returns null
	 * when the read-ahead cursor is already at its end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest timeout)
	{
		H264ReadAheadRequest nextRequest = null;

		QTAtomtrak videoTrakAtom = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak audioTrakAtom = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dataTrakAtom = container.getMoovAtom().getDataTrack(this.trackIndexData);
		
		// The planning cursor is created lazily; with a caption provider it is a caption cursor,
		// which also becomes the data-to-AMF converter for later requests.
		if (cursorReadAhead == null)
		{
			if(captionProvider == null)
				cursorReadAhead = new H264Cursor(videoTrakAtom, audioTrakAtom, dataTrakAtom);
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrakAtom, audioTrakAtom);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}
		// Continuing from the given request's end lets a prefetch start exactly where the current
		// request stops.
		if (timeout != null)
			cursorReadAhead.setCurrentPosition(timeout.getCursorPosition());
		else
		{
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}

		if (!cursorReadAhead.isAtEnd())
		{
			// A cached request is cleared and reused, keeping the data track and converter it was
			// first given.
			if (this.readAheadCache.size() > 0)
			{
				nextRequest = this.readAheadCache.remove(0);
				nextRequest.clear();
			}
			else
			{
				nextRequest = new H264ReadAheadRequest();
				nextRequest.setDataTrack(dataTrakAtom);
				nextRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			nextRequest.setFileStream(videoFileStream);
			nextRequest.setReadAheadTrigger(readAheadTrigger);
			long bytesBuffered = 0;
			// Always adds at least one sample. For example, with 10,000-byte samples and a
			// 65536-byte budget, six samples make 60,000 and the loop continues, while the seventh
			// makes 70,000 and stops it.
			do
			{
				long size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				nextRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				bytesBuffered += size;
				cursorReadAhead.moveNextSample();
			}
			while (bytesBuffered <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (nextRequest != null)
			{
				// The end position is stored so the next request can start from it.
				nextRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());

				// The request is handed to the I/O scheduler only when the stream, its stream map,
				// the virtual host and the scheduler all exist.
				if (stream != null)
				{
					MediaStreamMap mediaStreamMap = stream.getStreams();
					if (mediaStreamMap != null)
					{
						IVHost vhost = mediaStreamMap.getVHost();
						if (vhost != null)
						{
							IOScheduler handler = vhost.getIOScheduler();
							if (handler != null)
								handler.executeRaw(nextRequest);
						}
					}
				}
			}
		}
		return nextRequest;
	}

	/**
	 * Finds the buffered packet for a sample, trying the current request, then the prefetched one,
	 * then a new request planned from the playback cursor, waiting for each to finish loading.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sampleID)
	{
		H264ReadAheadPacket readAheadPacket = null;
		synchronized (readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(type, sampleID);
				// A request that lacks the sample is finished; it is cached for reuse when enabled
				// and released otherwise.
				if (readAheadPacket == null)
				{
					// This can be null at the end of the stream
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}

			if (readAheadPacket == null)
			{
				// The prefetched request becomes current, since sequential playback moves into it
				// next.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;

				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(type, sampleID);

					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}

			if (readAheadPacket == null)
			{
				// The last resort plans from the playback cursor, which happens at the start and
				// after a seek moved the cursor outside the buffered ranges.
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(type, sampleID);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}

			// Now we trigger the next cursorReadAhead if needed...
			if (readAheadPacket != null)
			{
				// When the served packet is past its request's trigger point, the next request is
				// planned from the current one's end so it can load before it is needed.
				if (nextReadAhead == null && readAheadPacket.isAfterTrigger)
				{
					nextReadAhead = tiggerNextReadAhead(currReadAhead);
				}
			}
		}
		return readAheadPacket;
	}

	/**
	 * Same sample walk as the stream writer, but it appends AMFPacket objects with absolute
	 * timecodes to the list instead of writing chunks, and it returns when the cursor is missing.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playListCursor, PlaylistWriteControl playlistWriteCtrl, PlaylistReaderWriteResults readerResults, long[] bytesSent,
			FastPlaySettings fp)
	{
		int bytesWritten = 0;
		int packetsAdded = 0;
		boolean videoSent = false;

		long absoluteTimecode;

		long maxTimecodeWindow = playlistWriteCtrl.getMaxTC();

		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				// A closed reader has no cursor, so the loop ends immediately instead of failing.
				if (playListCursor.isBreakLoop() || cursor == null)
					break;

				if (cursor.isAtEnd())
				{
					readerResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				 
				long currentSample = cursor.getSample();
				long sampleDescId = getSampleDesc(cursor, currentSample, chunkHeaderValues[0]);

				absoluteTimecode = chunkHeaderValues[2] & 0x0FFFFFFFFL;

				if (maxTimecodeWindow <= 0 || absoluteTimecode < maxTimecodeWindow)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
						{
							// Uses the reader's own stream rather than a passed-in stream to
							// decide whether audio and video are wanted.
							if (!stream.isReceiveAudio() || playlistWriteCtrl.isSkipAudio() || playlistWriteCtrl.isAudioFilter())
								break;

							playListCursor.setLastAudioTC(absoluteTimecode);
							playListCursor.incAudioPacketCount();
							// Audio configuration packets are added only while audioCodec keeps
							// its default value, and the sample description is recorded only when
							// one was actually added.
							if (audioCodec == 10 && sampleDescId != playListCursor.getAudioSampleDesc())
							{
								byte[] ascBytes = getAudioCodecConfig(sampleDescId);
								if (!playListCursor.compareAndSetAudioCodecConfig(ascBytes))
								{
									AMFPacket ascPacket = createAudioConfigPacket(chunkHeaderValues[2], ascBytes);
									if (ascPacket != null)
									{
										ascPacket.setAbsTimecode(absoluteTimecode);
										packets.add(ascPacket);
										packetsAdded++;
										bytesWritten += ascPacket.getSize();
										bytesSent[0] += ascPacket.getSize();
										bytesSent[1]++;
										playListCursor.setAudioSampleDesc(sampleDescId);
									}
								}
							}
							
							// Returns null when the read-ahead packet is missing or empty, and
							// then nothing is added for this sample.
							AMFPacket tmpPacket = getFramePacket(chunkHeaderValues, currentSample);
							if (tmpPacket != null)
							{
								tmpPacket.setAbsTimecode(absoluteTimecode);
								packets.add(tmpPacket);
								packetsAdded++;
								bytesWritten += tmpPacket.getSize();
								readerResults.incAudioPackets();
								// Any packet after a video frame clears videoSent, so a zero
								// window stops right after a video packet only if it was the last
								// one handled.
								videoSent = false;
								bytesSent[0] += tmpPacket.getSize();
								bytesSent[1]++;
							}
							break;
						}
						
						case 9:
						{
							// Unlike the stream writer, video frames are always skipped when the
							// stream doesn't take video.
							if (!stream.isReceiveVideo())
								break;

							if (playListCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;

								playListCursor.setWaitForKeyFrame(false);
							}
							// Frames rejected by the write control are counted in slots 6 and 7
							// and not added.
							boolean allowVideo = playlistWriteCtrl.testVideoFrame(chunkHeaderValues[3]);
							if (allowVideo)
							{
								if (sampleDescId != playListCursor.getVideoSampleDesc())
								{
									byte[] videoCodecConfig = getVideoCodecConfig(sampleDescId);
									if (!playListCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
									{
										AMFPacket videoConfigPacket = createVideoConfigPacket(chunkHeaderValues[2], videoCodecConfig);
										if (videoConfigPacket != null)
										{
											videoConfigPacket.setAbsTimecode(absoluteTimecode);
											packets.add(videoConfigPacket);
											packetsAdded++;
											bytesWritten += videoConfigPacket.getSize();
											readerResults.incVideoPackets();
											bytesSent[2] += videoConfigPacket.getSize();
											bytesSent[3]++;
											playListCursor.setVideoSampleDesc(sampleDescId);
										}
									}
								}

								playListCursor.setLastVideoTC(absoluteTimecode);
								playListCursor.incVideoPacketCount();
								AMFPacket tmpPacket = getFramePacket(chunkHeaderValues, currentSample);
								if (tmpPacket != null)
								{
									tmpPacket.setAbsTimecode(absoluteTimecode);
									packets.add(tmpPacket);
									packetsAdded++;
									bytesWritten += tmpPacket.getSize();
									readerResults.incVideoPackets();
									bytesSent[2] += tmpPacket.getSize();
									bytesSent[3]++;
									videoSent = true;
								}
							}
							else
							{
								if (!allowVideo)
								{
									bytesSent[6] += chunkHeaderValues[1];
									bytesSent[7]++;
								}
							}
							break;
						}
						case 15:
						case 18:
						{
							// The in-file metadata sample merged into the header is not added
							// again.
							if (onMetadataSample >= 0 && currentSample == onMetadataSample)
								break;
							
							playListCursor.incDataPacketCount();
							AMFPacket tmpPacket = getFramePacket(chunkHeaderValues, currentSample);
							if (tmpPacket != null)
							{
								tmpPacket.setAbsTimecode(absoluteTimecode);
								packets.add(tmpPacket);
								packetsAdded++;
								bytesWritten += tmpPacket.getSize();
								readerResults.incDataPackets();
								videoSent = false;
								bytesSent[4] += tmpPacket.getSize();
								bytesSent[5]++;
							}
							break;
						}
						default:
						{
							break;
						}
					}

					readerResults.setLastTC(absoluteTimecode);

					cursor.moveNextSample();

					// Same window rules as the stream writer: a zero window stops after a video
					// frame or after more than 20 added packets.
					if (maxTimecodeWindow == 0)
					{
						if (videoSent || packetsAdded > 20)
						{
							break;
						}
					}
					else if (absoluteTimecode >= maxTimecodeWindow)
					{
						break;
					}
				}
				else
					break;
			}

		}

		readerResults.setTotalSize(bytesWritten);
		return bytesWritten;
	}

	/**
	 * Builds a video configuration packet: 0x10 ORed with videoCodec, four zero bytes, then the
	 * configuration copied in at offset 5; null configuration gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] videoCodecConfig)
	{
		AMFPacket videoPacket = null;
		if (videoCodecConfig != null)
		{
			videoPacket = new AMFPacket(9, 0, 5 + videoCodecConfig.length);
			byte[] data = videoPacket.getData();
			data[0] = (byte) (0x10 | videoCodec);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			videoPacket.addDataEx(videoCodecConfig, 0, 5, videoCodecConfig.length);
		}
		return videoPacket;
	}

	/**
	 * Builds an audio configuration packet: 0xAF, a zero byte, then the configuration copied in at
	 * offset 2; null configuration gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] ascBytes)
	{
		AMFPacket audioPacket = null;
		if (ascBytes != null)
		{
			audioPacket = new AMFPacket(8, 0, 2 + ascBytes.length);
			byte[] data = audioPacket.getData();
			data[0] = (byte)0xAF;
			data[1] = 0;			
			audioPacket.addDataEx(ascBytes, 0, 2, ascBytes.length);
		}
		return audioPacket;
	}


	/**
	 * Builds one frame packet from the read-ahead buffer: prefix of 5 bytes for video,
	 * audioExtraSize for audio and none for data, followed by the payload. Returns null when there
	 * is no payload, and errors are logged and also give null.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long currentSample)
	{
		AMFPacket packet = null;
		try
		{
			int packetType = chunkHeaderValues[0];
			int readAheadSize = 0;
			H264ReadAheadPacket tmpPacket = getReadAheadPacket(packetType, currentSample);
			if (tmpPacket != null)
				readAheadSize = (int) tmpPacket.getSize();

			if (readAheadSize > 0)
			{
				int extraSize = 5;
				if (packetType == 8)
				{
					extraSize = audioExtraSize;
				}
				else if ((packetType == 18) || (packetType == 15))
				{
					extraSize = 0;
				}

				packet = new AMFPacket(chunkHeaderValues[0], 0, readAheadSize + extraSize);
				byte[] data = packet.getData();
				data[0] = (byte) chunkHeaderValues[3];
				// The second prefix byte is set to 1 only when the prefix is longer than one byte.
				if (extraSize > 1)
					data[1] = 1;
				if (extraSize == 5)
				{
					// The composition offset comes from the playback cursor, so this must be
					// called while the cursor is on currentSample.
					int dts = cursor.getCTTSMillis();
					data[2] = (byte) ((dts >> 16) & 0xff);
					data[3] = (byte) ((dts >> 8) & 0xff);
					data[4] = (byte) (dts & 0xff);
				}

				byte[] readAheadBuffer = null;
				int readAheadOffset = 0;
				if (tmpPacket != null)
				{
					readAheadBuffer = tmpPacket.getBuffer();
					readAheadOffset = tmpPacket.boffset;
				}
				// The payload is copied in after the prefix from the read-ahead buffer's offset.
				packet.addDataEx(readAheadBuffer, readAheadOffset, extraSize, readAheadSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 13 - -44) + getContextStr() + Base64.equals(472 / 125, ""), e);
		}
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * The track counts and languages report 0 or an empty string while no file is open.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getVideoTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getAudioTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getDataTrackCount();
		}
		return trackCount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
		{
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
		{
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}
		return language;
	}

	/**
	 * Track lookups by media info type return -1 or null when nothing is open or the index has no
	 * track.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak dataAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (dataAtom != null)
			{
				trackId = dataAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak audioAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (audioAtom != null)
			{
				trackId = audioAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak dataAtom = null;
		if (container != null)
		{
			dataAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		}
		return dataAtom;
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak audioAtom = null;
		if (container != null)
		{
			audioAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		}
		return audioAtom;
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak videoAtom = null;
		if (container != null)
		{
			videoAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		}
		return videoAtom;
	}

	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak videoAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoAtom != null)
			{
				trackId = videoAtom.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	/**
	 * Returns the track header's width, or -1 when unavailable; the height lookup below works the
	 * same way.
	 */
	public long getTrackVideoWidth(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak videoAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoAtom != null)
			{
				trackId = videoAtom.getTkhdAtom().getTrackWidth();
			}
		}
		return trackId;
	}

	public long getTrackVideoHeight(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak videoAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (videoAtom != null)
			{
				trackId = videoAtom.getTkhdAtom().getTrackHeight();
			}
		}
		return trackId;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet = charSet;
	}

	/**
	 * Converts a data sample into an AMF list for data tracks of type 2: a fixed name string
	 * followed by an object with track index, language and the decoded text. Other tracks, or no
	 * track, give null.
	 */
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] dataSrc, int offset, int len)
	{
		byte[] header = null;

		QTAtomtrak trak = dataTrackAtom;
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();

		AMFDataList amfData = null;
		if (stbl != null && (stbl.getDataTrackType() == 2))
		{
			amfData = new AMFDataList();
			AMFDataObj optionObj = new AMFDataObj();

			amfData.add(new AMFDataItem(JSON.endsWith("", 18 - 20)));
			amfData.add(optionObj);
			 
			String language = trak.getLanguageStr();

			optionObj.put(Base64.equals(6 + 110, ""), new AMFDataItem(""));
			optionObj.put(Base64.equals(49 - 48, ""), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			optionObj.put(Base64.equals(17 - 47, ""), new AMFDataItem(language));
			// The sample begins with a 2-byte length read by BufferUtils. For example, with len 7
			// a length of 5 passes (5 is at most 7 - 2) and five text bytes are decoded; a length
			// of 6 fails and no text entry is added.
			if (len >= 2)
			{
				int chunkLen = 0;
				int headerSize = 2;
				// the sample starts with a 16 bit text length
				chunkLen = BufferUtils.byteArrayToInt(dataSrc, offset, headerSize);
				offset += headerSize;
				if (chunkLen > 0 && chunkLen <= (len - headerSize))
				{
					String text = "";
					try
					{
						// An unknown charset or decoding error yields empty text rather than
						// failing the sample.
						text = new String(dataSrc, offset, chunkLen, trackDataCharSet);
					}
					catch (Exception tex)
					{
						text = "";
					}
										
					optionObj.put(Base64.equals(-29 - 63, ""), new AMFDataItem(text));					
				}
			}
		}
		// serialize(0) produces the bytes a read-ahead request stores in place of the raw sample.
		if (amfData != null)
			header = amfData.serialize(0);

		return header;
	}

	public int getCursorType()
	{
		return this.cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads protection info of the audio track at trackIndex through the metadata reader from
	 * position 0; requires an open container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playreadySDInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if(moov!=null)
		{
			QTAtomtrak audioTrack = moov.getAudioTrack(trackIndex);
			if(audioTrack!=null)
			{
				playreadySDInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, 0L);
			}
		}
		
	
		return playreadySDInfo;
	}
	
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playreadySDInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if(moov!=null)
		{
			QTAtomtrak videoTrack = moov.getVideoTrack(trackIndex);
			if(videoTrack!=null)
			{
				playreadySDInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, 0L);
			}
		}
		
	
		return playreadySDInfo;
	}
	
	/**
	 * Returns the moov atom's protection info, or null when there is none; requires an open
	 * container.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo playreadyInfo = null;
	
		if(container.getMoovAtom()!=null)
		{
			playreadyInfo = container.getMoovAtom().getPlayReadyInfo();
		}
	
		return playreadyInfo;
	}

	/**
	 * Builds a caption request from the stream's query parameters, using the configured parameter
	 * names. A language value is lowercased and parsed; if parsing throws, no language fields are
	 * set.
	 */
	private final TimedTextRequest parseTimedTextRequest(Map<String, String> queryParams)
	{
		TimedTextRequest requestModel = new TimedTextRequest();
		
		String captionsLanguageQueryValue = queryParams.get(this.captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionsLanguageQueryValue))
		{
			captionsLanguageQueryValue = captionsLanguageQueryValue.toLowerCase();

			try
			{
				List parsed = TimedTextRequest.parseTimedTextLanguageIDs(captionsLanguageQueryValue);
				requestModel.setLanguageURLRequestName(this.captionLanguageQueryParameter);
				requestModel.setLanguageRequestStr(captionsLanguageQueryValue);
				requestModel.setLanguageIDs(parsed);
			} catch (Exception e) {
                // suppress
            }
		}
		
		// A non-empty filename parameter is stored with its parameter name; an empty or missing
		// one leaves the request without a filename.
		String filenameQueryParamValue = queryParams.get(this.captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameQueryParamValue))
		{
			requestModel.setFilenameQueryParam(this.captionFilenameQueryParameter);
			requestModel.setFilename(filenameQueryParamValue);
		}
		
		return requestModel;
	}
	
	public MediaReaderEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	public int getVideoCodec()
	{
		return this.videoCodec;
	}

	public int getAudioCodec()
	{
		return this.audioCodec;
	}
}
