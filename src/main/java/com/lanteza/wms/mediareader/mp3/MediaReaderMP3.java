/*
 * Reads an MP3 file through a read-ahead reader and a javazoom Bitstream, and works out frequency,
 * channels, frame count and duration from the first frame. It collects ID3v2 and ID3v1 tags and
 * attached pictures into serialized AMF metadata, then writes each MP3 frame out as an audio
 * packet. The expected call order is setMediaReaderItem and setProperties, then init (which builds
 * the readers), then open (which parses metadata and builds the one-byte audio packet header),
 * then seek or setStreamPosition, then repeated writePackets calls. Seeking maps a timecode to a
 * byte position in proportion to the audio size and then searches for a frame header with a
 * separate reader. Each writePackets variant advances currentSample by samplesPerFrame for every
 * frame and derives millisecond timecodes from it.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Each instance serves one media file for one stream; the parsed stream properties below stay
 * valid only between open and close.
 */
public class MediaReaderMP3 implements IMediaReader
{
    /**
     * Number of bytes that seek reads at the target position when it searches for the next frame
     * header; near the end of the file seek shrinks it to the bytes that remain.
     */
    public static final int SYNCBLOCKSIZE = 10240;
    // Stream reference stuff
    protected IRandomAccessReader fileStream = null;
    /**
     * Read-ahead wrapper over fileStream that the Bitstream reads from; setStreamPosition seeks
     * this wrapper, not fileStream.
     */
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    /**
     * Null while closed; rewind and both writePackets variants check it and do nothing, or report
     * the end, when it is null.
     */
    protected Bitstream bitstream = null;
    /**
     * Only the first failure after an open is logged as an error, and later failures are
     * suppressed; open resets this flag.
     */
    protected boolean errorReported = false;
    protected IMediaStream stream = null;
    /**
     * Replaced in init by the stream object when one is given, so this reader synchronizes on the
     * same monitor as its stream.
     */
    protected Object lock = new Object(); // sync lock
    protected String mediaReaderType = Base64.equals(2279, "");
    protected String mediaReaderExt = Base64.equals(123, "");
  
    /**
     * Filled for each frame by Header.getSyncHeader with the frame's 4 header bytes, which are
     * written just before the frame body.
     */
    protected byte syncHeader[];
    /**
     * One-byte audio packet header that is prefixed to every frame; readMetadata computes it from
     * frequency, channels and client capability.
     */
    protected byte packetHeader[];
    /**
     * Scratch space for the chunk header built in writePackets; 12 bytes is the largest header
     * written there (1 id byte, 3 timecode bytes, 3 length bytes, 1 type byte and 4 source bytes).
     */
    protected byte workBuffer[];
    
    protected MediaReaderItem mediaReaderItem = null;
    // Stream specific properties
    protected MediaReaderMP3NodeData nodeData = null;
    protected int frequency = 0;
    protected int   bitrate = 0;
    protected int   samplesPerFrame = 0;
    protected long  streamSize = 0;
    protected long  headerOffset = 0;
    protected long  tailOffset = 0;
    protected long  maxFrames = 0;
    /**
     * A value of -1 means not yet computed: getDuration returns the field whenever it is zero or
     * more, and close sets it back to -1.
     */
    protected long duration = -1; // in milliseconds
    protected long length = 0;
    protected int   channels = 0;
    protected int   layers = 3;
    protected List                  metaData = null;
    protected boolean				justID3Tags = false;
    protected boolean               readID3Tags = true;
    protected boolean               readAttachedPictures = true;
    protected String  basePath = "";
    protected String  mediaName = "";
    protected String  mediaExtension = Base64.equals(1045, "");
    protected long currentSample = 0;
    protected boolean bitrateErrorSent = false;
    protected int readAheadSize = 16384;
    /**
     * Defaults to half of readAheadSize, which is 8192 for the default of 16384; setProperties
     * derives it again and then lets a property override it.
     */
    protected int readAheadTrigger = readAheadSize/2;
    protected String				randomAccessReaderClass = JSON.endsWith("", 1505);
    protected IApplicationInstance appInstance = null;
    /**
     * When set, readMetadata and getDuration replace the header's frame-count estimate for non-VBR
     * files with one based on the measured average frame size.
     */
    protected boolean calculateMoreAccurateFrameSize = false;
    /**
     * Number of frame intervals averaged for the frame-size estimate; the loop stops once it has
     * counted one more than this value.
     */
    protected int calculateMoreAccurateFrameWindow = 100;
    protected boolean isVBR = false;
    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;

    protected Header h = null;
    /**
     * Keyed by picture type, so a later APIC-style frame with the same type replaces an earlier
     * one.
     */
    protected Map<Integer,ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * packetHeader starts as '/' and is overwritten in readMetadata when a file is opened.
	 */
	public MediaReaderMP3()
    {
        syncHeader = new byte[4];
        packetHeader = new byte[1];
        workBuffer = new byte[12];
        packetHeader[0] = '/';
    }

    /**
     * Must run before init, because init passes readAheadSize, readAheadTrigger and
     * randomAccessReaderClass to the readers it creates; later changes do not affect readers that
     * already exist.
     */
    public void setProperties(WMSProperties props)
    {
        justID3Tags = props.getPropertyBoolean(JSON.endsWith("", 5), false);
        readID3Tags = props.getPropertyBoolean(Base64.equals(91, ""), readID3Tags);
        readAttachedPictures = props.getPropertyBoolean(JSON.endsWith("", 57), readAttachedPictures);

        readAheadSize = props.getPropertyInt(Base64.equals(42, ""), readAheadSize);
        // The trigger is derived again from the new size before the property lookup, so a
        // configured readAheadSize of 32768 gives a trigger of 16384 unless the trigger is
        // configured as well.
        readAheadTrigger = readAheadSize/2;
        readAheadTrigger = props.getPropertyInt(JSON.endsWith("", 555), readAheadTrigger);
        
        randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 249), randomAccessReaderClass);
        
        calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.equals(1197, ""), calculateMoreAccurateFrameSize); 
        calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.equals(-19, ""), calculateMoreAccurateFrameWindow); 
        
        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 174) + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 6) + readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals(3233, "") + justID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", -46) + readID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", -26) + readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals(31, "") + randomAccessReaderClass);
        }
    }

    /**
     * Must be called before init, which reads the file extension from this item.
     */
    public void setMediaReaderItem(MediaReaderItem mrt)
    {
        mediaReaderItem = mrt;
    }
    /**
     * Builds the underlying reader through RandomAccessReaderFactory and wraps it for read-ahead,
     * but opens nothing; open does the I/O.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
    {
        this.appInstance = appInstance;

        this.stream = stream;
        this.lock = stream!=null ? stream : this.lock;
        // The type string is lower-cased in place, and the extension field is set to the same
        // value.
        mediaReaderType = mediaReaderType.toLowerCase();
        mediaReaderExt = mediaReaderType;

        this.basePath = basePath;
        this.mediaName = mediaName;
        // Throws a NullPointerException here if setMediaReaderItem was not called first.
        mediaExtension = mediaReaderItem.getFileExtension();
       	fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
   		
   		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, stream);
    }

    /**
     * Runs under lock, so it cannot interleave with close, rewind or the per-frame section of
     * writePackets. Any exception, including the one readMetadata throws when no positive duration
     * can be found, is caught here and logged only if no error was reported yet, which leaves the
     * reader open but without usable duration.
     */
    public void open(String baseURI, String path)
    {
        synchronized(lock)
        {
            // Reopening an open reader closes it first, which also resets the parsed stream
            // properties.
            if (fileStream.isOpen())
                close();
            try
            {
           		fileStream.open();
           		// The underlying stream is opened before its read-ahead wrapper, and the Bitstream
           		// is created only after both, because it reads through the wrapper.
           		fileReader.open();
                bitstream = new Bitstream (fileReader);
                // Cleared before metadata parsing so that the first failure during this open is
                // logged.
                errorReported = false;
                appInstance.notifyMediaReaderOpen(this, stream);

                // Metadata is read before the extract-metadata notification so that listeners can
                // see getMetadata and the parsed properties.
                readMetadata();
                appInstance.notifyMediaReaderExtractMetaData(this, stream);
            }
            catch(Exception e)
            {
                if(errorReported == false)
                {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(3, ""), e);
                }
                errorReported = true;
            }
        }
    }

    /**
     * Closes the Bitstream, then the wrapper, then the underlying stream, each in its own try so
     * that a failure in one step does not skip the next. The notification runs after the lock is
     * released and is guarded by the outer catch.
     */
    public void close()
    {
        try
        {
            synchronized(lock)
            {
                if (bitstream != null)
                    bitstream.close();
                bitstream = null;
            										
        		try
        		{
        			if (fileReader != null)
        			{
                		WMSLoggerFactory.getLogger(null).debug(Base64.equals(6, ""));
        				fileReader.close();
        			}
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 28), e);
        		}
        		
        		try
        		{
        			if (fileStream != null)
        			{
                		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -51));
                		fileStream.close();
        			}
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 204), e);
        		}
                // Resetting duration to -1 makes a later getDuration measure the file again
                // instead of returning a stale value.
                frequency = 0;
                samplesPerFrame = 0;
                streamSize = 0;
                maxFrames = 0;
                headerOffset = 0;
                tailOffset = 0;
                duration = -1;
                length = 0;
                bitrate = 0;
                
            }

            appInstance.notifyMediaReaderClose(this, stream);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(1449, ""), e);
        }
    }

    public boolean isOpen()
    {
    	if (fileStream != null)
    		return fileStream.isOpen();
    	return false;
    }

    /**
     * Parses the first frame to get frequency, bitrate, samples per frame, header and tail offsets
     * and the frame count, then optionally refines the frame count and adds a duration metadata
     * entry. It finally rewinds the Bitstream and computes packetHeader. Each stage has its own
     * catch, so later stages still run after an earlier failure, and the method throws only at the
     * end when duration is still not positive.
     */
    protected void readMetadata() throws Exception
    {
        // This has to handle CBR and VBR mp3 formats
        try
        {
        	length = fileStream.length();
        	// Read one frame
            Header h = bitstream.readFrame();
        	if (h != null)
        	{
        		frequency = h.frequency();
        		bitrate = h.bitrate();
        		samplesPerFrame = h.samples_per_frame();

        		headerOffset = bitstream.header_pos();
        		tailOffset = bitstream.tail_size();
        		// Audio size excludes leading and trailing tag data: a 420,000-byte file with
        		// headerOffset 1,000 and tailOffset 1,000 gives streamSize 418,000.
        		streamSize = length - headerOffset - tailOffset;
        		
        		isVBR = h.vbr();
        		maxFrames = h.max_number_of_frames((int)streamSize); 
        		if (frequency > 0)
        			duration = Math.round((double)1000 * samplesPerFrame * maxFrames / frequency);
        		else
        			duration = 0;
        		
        		// Modes 0 to 2 (stereo, joint stereo, dual channel) count as two channels and mode
        		// 3 (single channel) as one; these four values cover every two-bit mode field.
        		switch (h.mode())
                {
            		case 0:
            			channels = 2;
            			break;
            		case 1:
            			channels = 2;
            			break;
            		case 2:
            			channels = 2;
            			break;
            		case 3:
            			channels = 1;
            			break;
        		}
        		
        		layers = h.layer();
        		
        		// ID3 parsing runs before the duration entry is built, and decodeID3V2Tags resets
        		// metaData, so when tags are read the tag entry comes before the duration entry in
        		// the list.
        		if(readID3Tags)
        			decodeID3V2Tags();
        		
        		// Releases the parsed frame so that the next readFrame starts at the following
        		// frame.
        		bitstream.closeFrame();
        		
        	}
        }
        catch(Exception e)
        {
        	if(!errorReported)
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(1121, ""), e);
            errorReported = true;
        }
        
        if (calculateMoreAccurateFrameSize)
        {
        	if (!isVBR)
        	{
        		// for non-VBR files, estimate the frame count from the average size of the first frames
        		try
        		{
                    long lastSamplePos = -1;
                    int  frameSizeTotal = 0;
                    int  frameCountTotal = 0;
                    bitstream.rewind();
                    while(true)
                    {
                        // An interval is counted only once a previous position greater than zero
                        // is known, so the first pass only records a position; an interval that
                        // starts at position 0 is not measured.
                        if (lastSamplePos > 0)
                        {
                            int frameSize = (int)(fileReader.getFilePointer() - lastSamplePos);
                            frameSizeTotal += frameSize;
                            frameCountTotal++;
                            
                            if (frameCountTotal > calculateMoreAccurateFrameWindow) // calc avg frame size using interval of frames 
                            {
                            	break;
                            }
                        }

                        // The distance between successive reader positions around each readFrame
                        // gives the bytes consumed per frame.
                        lastSamplePos = fileReader.getFilePointer();
                        
                        if (bitstream.readFrame() != null)
                        {
                        	bitstream.closeFrame();
                        }
                        else
                        {
                        	break;
                        }
                    }
                    
                    if (frameCountTotal > 0)
                    {
	                    double frameSize = ((double)frameSizeTotal / frameCountTotal);
	                    if (frameSize > 0)
	                    {
	                    	// Example: streamSize 418,000 with an average of 418 bytes per frame
	                    	// gives 1,000 frames, and the duration is then recomputed from that
	                    	// count.
	                    	maxFrames = (int)(Math.round((double)streamSize / frameSize)); 
	                		if (frequency > 0)
	                			duration = Math.round((double)1000 * samplesPerFrame * maxFrames / frequency);
	                    }        
                    }
        		}
        		catch(Exception e)
        		{
                	if(!errorReported)
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(1581, ""), e);
                    errorReported = true;
        		}
        	}
        }
        
        // The duration entry is added only when a positive duration is known; otherwise the method
        // throws further down.
        if (duration > 0)
        {
	        // Load to metaData
	        if (metaData == null)
	        	metaData = new ArrayList();
	        
	        AMFDataObj metaInfo = new AMFDataObj();
	        // The entry stores duration in seconds as a double, so 26,122 ms becomes 26.122.
	        double durationSec = ((double)(duration))/1000;
	        metaInfo.put(Base64.equals(361, ""), new AMFDataItem(durationSec));
	        metaInfo.put(Base64.equals(5, ""), new AMFDataItem(Base64.equals(1, "")));
	        if (frequency > 0)
	        	metaInfo.put(Base64.equals(102, ""), new AMFDataItem(frequency));
	        if (streamSize > 0 && duration > 0)
	        	metaInfo.put(JSON.endsWith("", 52), new AMFDataItem((streamSize*1000/(duration*1024))));
	    	
	    	AMFDataList dataList = new AMFDataList();
	    	dataList.add(new AMFDataItem(JSON.endsWith("", -4)));
            dataList.add(metaInfo);
	    	// Each metadata entry is an AMF list of a name item followed by the data object,
	    	// serialized and wrapped in a ByteBuffer.
	    	byte[] src = dataList.serialize();
	    	metaData.add(ByteBuffer.wrap(src));
        }
        
        // Rewind and build the audio packet header byte

        try
        {
	        bitstream.rewind();
	
	        // Follows the FLV audio tag byte layout: MP3 format in the high nibble, the rate in
	        // bits 2 and 3, and mono or stereo in bit 0. For example, 44,100 Hz stereo gives 34 +
	        // 1 = 0x23, and OR 12 gives 0x2F; 22,050 Hz mono gives 0x22 OR 8 = 0x2A.
	        packetHeader[0] = 34; // set to mp3 type
	        packetHeader[0] += channels-1; // 0x22 mono, 0x23 stereo header byte
	
	        if (frequency >= 32000)
	        	packetHeader[0] |= 12; // 0x22 || 0xC = 0x2E
	        else if (frequency >= 22050)
	        	packetHeader[0] |= 8; // 0x22 || 8 = 0x2A
	        else if (frequency >= 11025)
	        	packetHeader[0] |= 4; // 0x22 || 4 = 0x26
	
	        // For such clients the byte is forced to the 0x2E or 0x2F value whatever the actual
	        // frequency, and the frequency bits chosen above are discarded.
	        if (isConfigDecodeCapable(stream))
	        {
		        packetHeader[0] = 46;
		        if (channels >= 2)
		            packetHeader[0] |= 1; // 0x2E | 1 = 0x2F
	        }
	        
        }
        catch(Exception e)
        {
        	if(!errorReported)
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -100), e);
            errorReported = true;
        }
        
        // The exception is caught by open, so a file without a usable duration leaves metaData
        // without a duration entry, and writePackets then reports the end immediately.
        if (duration <= 0)
        {
        	throw new Exception(Base64.equals(32, "") + this.mediaName);
        }
    }

	/**
	 * True only when the stream has a client and that client's testFlashVersion, called with an
	 * empty array, returns zero or more; without a stream or client the frequency-based header is
	 * kept.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
    		IClient client = stream.getClient();
    		if (client != null)
    		{
    			int flashVerInt = client.testFlashVersion(new int[]{});
    			return (flashVerInt >= 0);
    		}
		}
		return false;
	}
	
	/**
	 * Parses tags with jid3lib through a second reader, so the main Bitstream position is left
	 * alone. Each ID3v2 frame's brief description and each non-empty ID3v1 field is stored in one
	 * AMF object, and picture frames are collected into attachedPictures. Names come from the
	 * virtual host's tag map when it has an entry, and otherwise the raw tag name is used.
	 * Failures are logged, never thrown, and the second reader is closed at the end.
	 */
	@SuppressWarnings("unchecked")
	protected void decodeID3V2Tags()
    {
		// create a new reader for ID3 tag parsing
		IRandomAccessReader fs1 = null;
		try
		{
			// The second reader is created with the same factory arguments as fileStream, so it
			// refers to the same media.
			fs1 = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

			fs1.open();
			
			int keyCnt = 0;
	        AMFDataObj infoObj = new AMFDataObj();
			// jid3lib parses from a java.io.File, so this relies on the reader's getPath naming a
			// local file.
			MP3File mp3asset = new MP3File(new java.io.File(fs1.getPath()), false);
            if(mp3asset != null)
            {
            	// get ID3 -> name map
            	Map tagMap = null;
            	if (stream != null)
            	{
            		// Without a stream there is no virtual host, so an empty map is used and every
            		// value is stored under its raw tag name.
            		tagMap = stream.getStreams().getVHost().getMp3TagMap();
            	}
            	else
            	{
            		tagMap = new HashMap();
            	}
            	
            	if (mp3asset.hasID3v2Tag()) // ID3v2 tag data
            	{
	                Iterator itr = mp3asset.getID3v2Tag().iterator();
	                while (itr.hasNext())
	                {
						// Both names are set before the frame is read so that the log messages in
						// the catch blocks have values even when reading fails early.
						String key = JSON.endsWith("", 6);
						String propName = Base64.equals(114, "");
						
	                	try
	                	{
		                    AbstractID3v2Frame frame = (AbstractID3v2Frame) itr.next();
		                    AbstractMP3FragmentBody body = frame.getBody();
		                    if (body != null)
		                    {
		                    	Map propMap;
		                    	propName = frame.getIdentifier();
		                    	
		                    	// frame id without any suffix, used for lookups
		                    	String frameId = propName;
		                    	// Lookups use only the first four characters of the identifier, so
		                    	// a suffixed identifier such as a five-character duplicate id
		                    	// still finds its tag-map entry; the fallback name below keeps the
		                    	// full identifier.
		                    	if (frameId.length() > 4)
		                    		frameId = frameId.substring(0, 4);
		                    	
			                    key = body.getBriefDescription();
			                    // A frame whose body has no brief description is skipped
			                    // completely, including its picture data.
			                    if (key != null)
			                    {
			                    	if (readAttachedPictures)
			                    	{
			                    		if (frameId.equals(Base64.equals(5, "")))
			                    		{
			                    			int textEncoding = 0;
			                    			// Used when the frame has no picture-type field; the
			                    			// text encoding defaults to 0.
			                    			int pictureType = 0x10;
			                    			String mimeType = null;
			                    			String description = null;
			                    			byte[] pictureData = null;
			                    			
			                    			// Missing or wrongly typed picture fields are ignored
			                    			// here; the picture is stored only if its data could
			                    			// be read.
			                    			try
			                    			{
				                    			Long lval = (Long)body.getObject(Base64.equals(5, ""));
				                    			if (lval != null)
				                    				textEncoding = lval.intValue();
				                    			
				                    			lval = (Long)body.getObject(JSON.endsWith("", 171));
				                    			if (lval != null)
				                    				pictureType = lval.intValue();
				                    			
				                    			mimeType = (String)body.getObject(JSON.endsWith("", 139));
				                    			description = (String)body.getObject(Base64.equals(-26, ""));
				                    			pictureData = (byte[])body.getObject(Base64.equals(1591, ""));
			                    			}
			                    			catch(Exception e)
			                    			{
			                    				
			                    			}
			                    			
			                    			if (pictureData != null)
			                    			{
			                    				ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
			                    				attachedPicture.setTextEncoding(textEncoding);
			                    				attachedPicture.setPictureType(pictureType);
			                    				attachedPicture.setPictureData(pictureData);
				                    			if (mimeType != null)
				                    				attachedPicture.setMimeType(mimeType);
				                    			if (description != null)
				                    				attachedPicture.setDescription(description);
				                    			
			                    				attachedPictures.put(new Integer(pictureType), attachedPicture);
			                    			}
			                    		}
			                    		
			                    	}
			                    	
			                    	// When the map has an entry for this frame id but no AMF name
			                    	// in it, the value falls back to the full identifier, just as
			                    	// when there is no entry at all.
			                    	propMap = (Map)tagMap.get(frameId);
			                    	
			                    	if (propMap != null)
			                    	{
			                    		String amfName = (String)propMap.get(Base64.equals(3, ""));
			                    		if (amfName != null)
			                    			infoObj.put(amfName, new AMFDataItem(key));
			                    		else
			                    			infoObj.put(propName, new AMFDataItem(key));
			                    	}
			                    	else
			                    	{
			                    		infoObj.put(propName, new AMFDataItem(key));
			                    	}
			                    	// Counts stored values; a count of zero means no tag entry is
			                    	// added to metaData.
			                    	keyCnt++;									                        
			                    }
		                    }
	                    }
	                    catch(UnsupportedOperationException e)
	                    {
                    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals(-37, "") + propName + JSON.endsWith("", 289) + key + JSON.endsWith("", 3) + e.toString(), e);
	                    }
	                    catch(Exception e)                    	
					    {
	                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 24) + propName + JSON.endsWith("", 3111) + key + JSON.endsWith("", 1551), e);
	                    }
	                }
	            }
	            
	            if (mp3asset.hasID3v1Tag()) // ID3v1 tag data
	            {
                    AbstractID3v1 id3v1tag = mp3asset.getID3v1Tag();
                    Map propMap;
                    String propName;

                    // Each ID3v1 field has its own try, so a failure on one field does not stop
                    // the others from being read; empty or null fields are skipped.
                    try
                    {
                        if (id3v1tag.getSongTitle() != null && id3v1tag.getSongTitle().length() > 0)
                        {
                    		propName = Base64.equals(7, "");
                    		String songTitle = id3v1tag.getSongTitle();
							propMap = (Map)tagMap.get(propName);
		                    
							// Unlike the ID3v2 path, when a map entry exists the name comes only
							// from that entry, without a fallback to propName.
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(JSON.endsWith("", 361)), new AMFDataItem(songTitle));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(songTitle));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 595) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 4), e);
                    }

                    try
                    {
                        if (id3v1tag.getLeadArtist() != null && id3v1tag.getLeadArtist().length() > 0)
                        {
                    		propName = JSON.endsWith("", 4);
                    		String leadArtist = id3v1tag.getLeadArtist();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(JSON.endsWith("", 4)), new AMFDataItem(leadArtist));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(leadArtist));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", -7) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 114), e);
                    }

                    try
                    {
                        if (id3v1tag.getAlbumTitle() != null && id3v1tag.getAlbumTitle().length() > 0)
                        {
                    		propName = Base64.equals(1925, "");
                    		String albumTitle = id3v1tag.getAlbumTitle();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(Base64.equals(177, "")), new AMFDataItem(albumTitle));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(albumTitle));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 5) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(637, ""), e);
                    }

                    try
                    {
                        if (id3v1tag.getYearReleased() != null && id3v1tag.getYearReleased().length() > 0)
                        {
                    		propName = Base64.equals(713, "");
                    		String yearReleased = id3v1tag.getYearReleased();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(Base64.equals(92, "")), new AMFDataItem(yearReleased));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(yearReleased));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.equals(5, "") + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 3), e);
                    }

                    try
                    {
                        if (id3v1tag.getSongComment() != null && id3v1tag.getSongComment().length() > 0)
                        {
                    		propName = Base64.equals(61, "");
                    		String songComment = id3v1tag.getSongComment();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(JSON.endsWith("", 57)), new AMFDataItem(songComment));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(songComment));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 3) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 5), e);
                    }

                    try
                    {
                        if (id3v1tag.getSongGenre() != null && id3v1tag.getSongGenre().length() > 0)
                        {
                    		propName = JSON.endsWith("", 3);
                    		String songGenre = id3v1tag.getSongGenre();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(JSON.endsWith("", 6)), new AMFDataItem(songGenre));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(songGenre));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 1749) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 189), e);
                    }

                    try
                    {
                        if (id3v1tag.getTrackNumberOnAlbum() != null && id3v1tag.getTrackNumberOnAlbum().length() > 0)
                        {
                    		propName = JSON.endsWith("", 741);
                    		String trackNumberOnAlbum = id3v1tag.getTrackNumberOnAlbum();
							propMap = (Map)tagMap.get(propName);
		                    
							if (propMap != null)
		                    {
		                    	infoObj.put((String)propMap.get(JSON.endsWith("", -15)), new AMFDataItem(trackNumberOnAlbum));
		                    }
		                    else
		                    {
		                    	infoObj.put(propName, new AMFDataItem(trackNumberOnAlbum));
		                    }
		                    keyCnt++;								
                        }
                    }
                    catch(UnsupportedOperationException e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 1961) + e.toString());
                    }
                    catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 68), e);
                    }
	            }
            }

            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            if (!logger.isDebugEnabled())
            	logger = null;

        	// Discards any metadata list from a previous open, so the tag entry, if any, becomes
        	// the first element.
        	metaData = null;
 	        if (keyCnt > 0)
 	        {
		        if (metaData == null)
		        	metaData = new ArrayList();
 	            // The per-key debug dump runs only when debug logging is enabled, since the logger
 	            // was set to null otherwise.
 	            if (logger != null)
	            {
		            for(int i = 0; i < keyCnt; i++)
		            {
		                String key = infoObj.getKey(i);
		                AMFDataItem item = (AMFDataItem)infoObj.get(key);
		                logger.debug(Base64.equals(109, "") + key + "" + item.toString());
	                }
	            }
 	            
		    	AMFDataList dataList = new AMFDataList();
		    	dataList.add(new AMFDataItem(Base64.equals(146, "")));
	            dataList.add(infoObj);
		    	byte[] src = dataList.serialize();
		    	metaData.add(ByteBuffer.wrap(src));
 	        }
		} 
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 86), e);
		}
    	
		// Closed in a separate try so that a parsing failure above does not leave the second
		// reader open.
		try
		{
			if (fs1 != null)
				fs1.close();
		} 
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(-34, ""), e);
		}
    }
   

    /**
     * Returns null when neither tags nor a positive duration produced an entry.
     */
    public List getMetadata()
    {
        return metaData;
    }

    /**
     * Does nothing when the reader is closed; otherwise it rewinds under lock.
     */
    public void rewind()
    {
        if (bitstream == null)
            return;
        synchronized(lock)
        {
            bitstream.rewind();
        }
    }

	/**
	 * Converts a sample count to milliseconds by multiplying first: 44,100 samples at 44,100 Hz
	 * give 1,000 ms. A frequency of 0 makes this long division throw ArithmeticException.
	 */
	protected long sample2TC(long samplePos)
	{
		return (samplePos*1000)/frequency;
	}

	/**
	 * Same conversion on a 90 kHz clock: 44,100 samples at 44,100 Hz give 90,000 ticks.
	 */
	protected long sample290(long samplePos)
	{
		return (samplePos*90000)/frequency;
	}

	/**
	 * Inverse of sample2TC with the same integer truncation: 1,000 ms at 44,100 Hz gives 44,100
	 * samples.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency / 1000);
	}
    
	/**
	 * Called between the slow steps of seek so that the stream's client is touched while the file
	 * is scanned.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient testClient = stream.getClient();
			if (testClient != null)
				testClient.touch();
		}
	}
	
    /**
     * Clamps the timecode to the range from 0 to duration, maps it to a byte position in
     * proportion to streamSize, and reads a block there to find a frame header. The result holds
     * an MP3StreamPosition (file offset and sample count) and the timecode of that sample. When no
     * header is found below 95 percent of the file, or an error occurs, the result falls back to
     * the start of the audio with sample 0. It returns null only when the file does not exist.
     */
    public PlaylistSeekResult seek(long seekTimecode, int streamCursor)
    {
    	PlaylistSeekResult seekResults = null;
    	
        if (seekTimecode <= 0)
        	seekTimecode = 0;
        
        // Try to fast forward the file to the requested timecode.
        if(!fileStream.exists())
        {
        	return null;
        }

        if (duration > 0)
        {
            if (seekTimecode > duration)
            	seekTimecode = duration;

        	// This local variable shadows the field; -1 means no position has been found yet.
        	long headerOffset = -1;
            long samplesToSeek = 0;
            
        	IRandomAccessReader fs2 = null;
        	
            if (seekTimecode <= 0)
            {
            	headerOffset = this.headerOffset;
            	samplesToSeek = 0;
            }
            else
            {
            	// Example: with headerOffset 1,000, streamSize 418,000 and duration 26,122,
            	// seeking to 13,061 ms gives 1,000 + 418,000 × 13,061 / 26,122 = 210,000.
            	long filePos = this.headerOffset + (streamSize * seekTimecode / duration);
            	
                // we want to prevent synchronizing near the end of the file as we may not
                // have an MP3 frame header.
    	    	if (filePos >= this.headerOffset + this.streamSize)
                {
    	    		// At or past the end the position is set to the end of the audio and the
    	    		// sample count to the full frame count, so playback ends there instead of
    	    		// searching for a header that may not exist.
    	    		headerOffset = this.headerOffset + this.streamSize; // seek to end of file and let it finish up based on maxFrames
                	samplesToSeek = maxFrames * samplesPerFrame;
    			}
    	    	else
    	    	{
                    try
                    {
						fs2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
                        
						fs2.open();
    	                long syncblocksize = SYNCBLOCKSIZE;
    	                
    	                // Near the end the search starts one average frame earlier, if that stays
    	                // inside the file, and the block shrinks to the bytes that remain: 418,000
    	                // / 1,000 frames backs up 418 bytes.
    	                if (filePos + syncblocksize > fs2.length())
    	                {
    	                	long bytesPerFrame = maxFrames > 0 ? (streamSize/maxFrames) : 256;
    	                	if (bytesPerFrame > 0 && bytesPerFrame < filePos)
    	                		filePos = filePos - bytesPerFrame;
                    		syncblocksize = fs2.length()-filePos;
                    	}

                        fs2.seek(filePos);
                        byte[] syncSegments = new byte[(int)syncblocksize];
                        
                        touchClient();
        				fs2.read(syncSegments, 0, syncSegments.length);
        				touchClient();
        				
                        // A non-negative result is taken as the offset of a frame header inside
                        // the block, and the bitrate from the first frame is passed to guide the
                        // search.
                        int syncOffset = MP3Utils.decodeFirstChunkMP3(syncSegments, 0, syncSegments.length, bitrate);
                        
                        touchClient();
                        
        				if (syncOffset >= 0)
        				{
            				headerOffset = filePos+syncOffset;
                        	// Example: 1,000 frames × 1,152 samples × 13,061 / 26,122 gives
                        	// 576,000 samples, which sample2TC turns back into 13,061 ms at 44,100
                        	// Hz.
                        	samplesToSeek = maxFrames * samplesPerFrame * seekTimecode / duration;
        				}
        				else
        				{
            				// A failed search above 95 percent of the duration is treated as
            				// reaching the end; at or below that, headerOffset stays -1 and the
            				// fallback below is used.
            				double pctOfFile = seekTimecode*100.0/duration;
                    		if (pctOfFile > 95) // seek to end of file and let it finish up based on maxFrames
                    		{
                        		headerOffset = this.headerOffset + this.streamSize;
                            	samplesToSeek = maxFrames * samplesPerFrame;
                    		}
        				}
        			}
                    catch (Exception e)
                    {}
    	    	}
            }
            
            try
            {
				if (fs2 != null)
					fs2.close();
			}
            catch (Exception e)
            {}
            
    		MP3StreamPosition streamPos = null;
    		if (headerOffset >= 0)
    		{
    			seekResults = new PlaylistSeekResult(0);
    			streamPos = new MP3StreamPosition(headerOffset, samplesToSeek);
    			// 8 matches the packet type that writePackets uses for audio frames.
    			seekResults.setResults(streamPos, sample2TC(samplesToSeek), 8, 0);
    			seekResults.setVideoStreamPos(null);
    		}
        }

        // The local headerOffset is out of scope here, so the fallback uses the field, which is
        // the start of the audio after any leading tag data.
        if (seekResults == null)
        {
			seekResults = new PlaylistSeekResult(0);
			MP3StreamPosition streamPos = new MP3StreamPosition(headerOffset, 0);
			seekResults.setResults(streamPos, 0, 8, 0);
			seekResults.setVideoStreamPos(null);
        }
        return seekResults;
    }

 
    /**
     * Combines the current sample count with the underlying reader's file pointer; on error the
     * returned position keeps whatever was set before the failure.
     */
    public IMediaReaderStreamPosition getStreamPosition()
    {
    	MP3StreamPosition streamPos = new MP3StreamPosition();
        try
        {
        	streamPos.setSample(currentSample);
            if (fileStream != null)
            	streamPos.setFilePos(fileStream.getFilePointer());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(3, ""), e);
        }
    	return streamPos;
    }
    
    /**
     * The argument must be an MP3StreamPosition; the cast is outside the try, so any other type
     * throws ClassCastException to the caller. It moves the read-ahead wrapper to the stored
     * offset and restores currentSample so that later timecodes continue from that sample.
     */
    public void setStreamPosition(IMediaReaderStreamPosition streamPos)
    {
    	MP3StreamPosition mp3StreamPos = (MP3StreamPosition)streamPos;
        try
        {
        	if (fileReader != null)
        		fileReader.seek(mp3StreamPos.getFilePos());
        	currentSample = mp3StreamPos.getSample();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 5), e);
        }
    }
    
	/**
	 * This reader does not rewrite packets and always reports 0 bytes.
	 */
	@Override
	public int rewriteLastPacket(int time, long tc, boolean generatedTC, IMediaStream stream, OutputStream os, AMFObj obj, PlaylistCursor markCursor, long[] statusStats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	
	/**
	 * No action is needed when playback starts.
	 */
	@Override
	public void startPlayback()
	{

	}
	
	/**
	 * Audio-only output has no key frames to generate, so this always writes nothing and returns
	 * 0.
	 */
	@Override
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj obj,AMFObj seekPktObj, AMFObj lastPktObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,long[] statusStats, FastPlaySettings fastPlaySettings, boolean withDataPacket)
	{
		return 0;
	}

	/**
	 * Reads frames one at a time and writes each one to os as an audio message, either through the
	 * session path (protocol type 4) or as chunk headers built by hand. It keeps lastAudioTC and
	 * currentSample in step with the cursor and the results, and stops after one frame when maxTC
	 * is 0 or once lastAudioTC reaches maxTC. It returns the bytes written, which are also added
	 * to statusStats[0], while statusStats[1] counts frames.
	 */
	@Override
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj obj, AMFObj seekPktObj, AMFObj lastPktObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, FastPlaySettings fastPlaySettings, boolean generatedTC)
	{
		int totalSize = 0;

        // In tags-only mode no audio is sent, and the end is reported at once.
        if (justID3Tags)
        {
     		results.setHitEnd(true);
        	return totalSize;       	
        }
		
        if (duration <= 0)
        {
     		results.setHitEnd(true);
        	return totalSize;       	
        }
        
        // The closed check takes the lock, but the frame reads below run outside it.
        synchronized(this.lock)
        {
	        if (bitstream == null)
	        {
	     		results.setHitEnd(true);
	        	return totalSize;       	
	        }
        }

        Header h = null;
    	int packetCount = 0;
    	long maxTC = writeControl.getMaxTC();
        long lastAudioTC = cursor.getLastAudioTC();
        // The sample count is kept in a local variable and copied to currentSample after each
        // frame is accounted for.
        long sample = currentSample;
		try
		{
	        // readFrame returns null at the end of the stream; that case sets hitEnd below.
	        while ((h = bitstream.readFrame()) != null)
	        {
	            synchronized (this.lock)
	            {
	            	// A break requested through the cursor leaves the loop before the current
	            	// frame is written.
	            	if (cursor.isBreakLoop())
	            		break;
	            	
	        		boolean sendAbsTC = cursor.isSendAbsAudioTC();
	                if (bitstream.framesize > 0)
	                {
	                	int protoType = IFasterByteArrayOutputStream.getProtocol(os);
		                int cid = obj.getId();                
		                int src = this.stream.getSrc();
		                long timecode = 0;
		                int headerSize = 5;
		                int packetType = 8;
		                boolean isNew = obj.isNew();
		                // The timecode is sent as absolute for the first message on this AMFObj or
		                // when the cursor asks for it.
		                boolean isTimecodeAbs = isNew;
		                isTimecodeAbs |= sendAbsTC;
		                obj.setNew(false);
		
						// The absolute timecode is the sample time plus the cursor's start offset;
						// a negative result drops this frame without advancing sample, and the
						// request flag is already cleared.
						if (cursor.isSendAbsAudioTC())
						{
		                	cursor.setSendAbsAudioTC(false);
							long tc = sample2TC(sample);
							timecode = tc + cursor.getStartTCOffset();
		                	if (timecode < 0)
		                	{
		                		bitstream.closeFrame();
		                		continue;
		                	}
						}
		                else
		                {
		                	// Relative timecodes are differences against the running total, so
		                	// rounding does not build up: samples 1,152 and 2,304 at 44,100 Hz
		                	// give 26 and 52 ms, so each delta is 26, and lastAudioTC tracks
		                	// sample2TC exactly.
		                	long tc = sample2TC(sample);
		                	timecode = tc - lastAudioTC;
		                }

		                lastAudioTC += timecode;
		                sample += samplesPerFrame;
		                cursor.setLastAudioTC(lastAudioTC);
		                cursor.incAudioPacketCount();
		                cursor.setLastTC(lastAudioTC);
                        currentSample = sample;
		                
		                results.setLastTC(lastAudioTC);
		                results.incAudioPackets();
			            
	                	packetCount++;
	                	
		                // Bookkeeping above still uses the real timecode; only the value written
		                // out becomes 0.
		                if (generatedTC)
		                	timecode = 0;
		                    					
		                if (protoType == 4)
		                {
		                	WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(os);
		                	WOWZHeader wowzHeader = new WOWZHeader();
		                	
		                	wowzHeader.cid = cid;
		                	wowzHeader.timecode = timecode;
		                	wowzHeader.isTimecodeAbs = isTimecodeAbs;
		                	// The message size is the frame body plus 5 bytes: the packet header
		                	// byte and the 4 sync-header bytes.
		                	wowzHeader.size = bitstream.framesize+headerSize;
		                	wowzHeader.type = packetType;
		                	wowzHeader.src = src;
		                	wowzHeader.updateFlags();
		                	
		                	obj.setSize(wowzHeader.size);
		                	obj.setType(wowzHeader.type);
		                	obj.setTimecode(wowzHeader.timecode);
		                	obj.setLastSentAbsTimecode(isNew);
		                	obj.setSrc(wowzHeader.src);
	                		
		                	totalSize += session.sendStart(os);
		                	totalSize += session.writeHeader(os, wowzHeader);
	                		

		                	h.getSyncHeader(syncHeader);
			                os.write(packetHeader, 0, 1);
			                totalSize++;
			                
			                os.write(syncHeader, 0, 4);
			                totalSize+=4;
			                
							statusStats[1]++;
			                
		                	if (bitstream.framesize>0)
		                	{
		                		int writeCount = 0;
		                		int writeBytes = 0;
		                		int datasize = bitstream.framesize;
		                		// The body is written in slices of at most the write control's
		                		// chunk size; a failed write is logged, but writeCount still
		                		// advances, so the loop always ends.
		                		while(true)
		                		{
	                				int dataReadSize = cursor.getWriteControl().getChunkSize();
	                				if (dataReadSize > datasize-writeCount)
	                					dataReadSize = datasize-writeCount;
	                				try
									{
										os.write(bitstream.frame_bytes, writeCount, dataReadSize);
										writeBytes = dataReadSize;
										totalSize += writeBytes;									
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(54, "") + writeCount + "" + dataReadSize + Base64.equals(143, ""), e);
									}
									writeCount += dataReadSize;
		            				if (writeCount == datasize)
		            					break;
		                		}
		                	}	                
		                	
		                	totalSize += session.sendStop(os);
		                }
		                else
		                {
		                	// Builds a chunk header in workBuffer: the channel id byte, a 3-byte
		                	// big-endian timecode, a 3-byte message length and the type byte, plus
		                	// the 4-byte source when needed.
		                	boolean timecodeExt = false;
		                	int headerOffset = 0;
		                    int i;
		                    
		                    workBuffer[0] = (byte)(0xFF & cid); headerOffset++;
		                    
		                    
		                    // Timecodes of 0xFFFFFF (16,777,215) or more are written as three 0xFF
		                    // bytes followed by a 4-byte extended timecode after the header.
		                    if (timecode >= 0xFFFFFF)
		                    {
		                        for (i=0; i<3; i++)
		                            workBuffer[headerOffset+i] = (byte)(0xFF);
		                        timecodeExt = true;
		                    }
		                    else
		                    {
		                        for (i=0; i<3; i++)
		                            workBuffer[headerOffset+i] = (byte)((timecode >> 8*(2-i)) & 0xFF);
		                    }
		                    headerOffset+=3;
		                    
		                    for (i=0; i<3; i++)
		                        workBuffer[headerOffset+i] = (byte)((bitstream.framesize+headerSize >> 8*(2-i)) & 0xFF);
		                    headerOffset+=3;
		                    
		                    workBuffer[headerOffset] = (byte)packetType; headerOffset++;
		
		                    obj.setSize(bitstream.framesize+headerSize);
		                    obj.setType(packetType);
		                    obj.setTimecode(timecode);
		                    
		                    // With the source appended the header is 12 bytes (the full form);
		                    // otherwise it stays at 8 bytes and is flagged with 0x40 below as the
		                    // form without a message stream id.
		                    if (isTimecodeAbs || (obj.getSrc() != src))
		                    {
		                    	// The source id is written least significant byte first, unlike
		                    	// the big-endian timecode and length.
		                    	for (i=0; i<4; i++)
		                    		workBuffer[headerOffset+i] = (byte)((src >> 8*(i)) & 0xFF);
		                    	headerOffset += 4;
		                    	obj.setSrc(src);
		                    }
		                    
		                    
		                    // Channel ids of 64 or more use a two-byte id: a flag byte (0x40 for
		                    // the short header, 0 for the full one) and then cid − 64; the
		                    // original id byte at workBuffer[0] is skipped.
		                    if (cid >= 64)
		                    {
		                        byte headerBytes[] = new byte[2];
		                        if (headerOffset < 12)
		                            headerBytes[0] = (byte)(0x40); // header without message stream id
		                        headerBytes[1] = (byte)((cid-64)&0xFF);
		                        
		                        os.write(headerBytes, 0, 2);                    
		                        os.write(workBuffer, 1, headerOffset-1);
		                        
		                        // Two id bytes plus headerOffset − 1 header bytes give
		                        // headerOffset + 1.
		                        totalSize += headerOffset+1;            
		                    }
		                    else
		                    {
		                        if (headerOffset < 12)
		                            workBuffer[0] |= (byte)(0x40); // header without message stream id
		                        os.write(workBuffer, 0, headerOffset);                    
		                        totalSize += headerOffset;
		                    }
		                    
		                    if (timecodeExt)
		                    {
		                        for (i=0; i<4; i++)
		                            workBuffer[i] = (byte)((timecode >> 8*(3-i)) & 0xFF);
		                        os.write(workBuffer, 0, 4);
		                        totalSize += 4;
		                    }
		                    
		                    // Add packet header byte and sync header
		                    h.getSyncHeader(syncHeader);
		                    os.write(packetHeader, 0, 1);
		                    totalSize++;
		                    
		                    os.write(syncHeader, 0, 4);
		                    totalSize += 4;
		                    
							statusStats[1]++;
		                    // Add MP3 frame data
		                    if (bitstream.framesize > 0)
		                    {
		                    	int dataSize = bitstream.framesize;
		                    	int writeCount = 0;
		                    	// The first chunk already carries the 5 bytes of packet header and
		                    	// sync header, so its body share is the chunk size minus 5.
		                    	int writeSize = 5;
		                    	while(true)
			                    {
		                    		// Every later chunk begins with a continuation header: 0xC0 OR
		                    		// cid, or for cid of 64 and above 0xC0 followed by cid − 64,
		                    		// and it repeats the extended timecode when one is in use.
		                    		if (writeSize == 0)
		                    		{
		                    			if (cid >= 64)
			                    		{
			                    			workBuffer[0] = -64;
			                    			workBuffer[1] = (byte)((cid - 64) & 0x00FF);
			                    			os.write(workBuffer, 0, 2);
			                    			totalSize += 2;
			                    		}
		                    			else
		                    			{
			                    			workBuffer[0] = (byte) ((0x00FF & cid) | 0xC0);
			                    			os.write(workBuffer, 0, 1);
			                    			totalSize += 1;
		                    			}
		                    			
		                    			if (timecodeExt)
		                                {
		                    				workBuffer[0] = (byte)((timecode >> 24) & 0x00FF);
			                    			workBuffer[1] = (byte)((timecode >> 16) & 0x00FF);
			                    			workBuffer[2] = (byte)((timecode >> 8) & 0x00FF);
			                    			workBuffer[3] = (byte) (timecode & 0x00FF);
			                    			
			                    			os.write(workBuffer, 0, 4);
			                    			totalSize += 4;
		                                }
		                    		}
		                    		
		                    		// Example: with a chunk size of 128 and a 417-byte body, the
		                    		// slices are 123, 128, 128 and 38 bytes.
		                    		int dataReadSize = cursor.getWriteControl().getChunkSize()-writeSize;
		                    		if (dataReadSize > dataSize-writeCount)
		                    			dataReadSize = dataSize-writeCount;
		                    		try
									{
			                    		os.write(bitstream.frame_bytes, writeCount, dataReadSize);
		                    			totalSize += dataReadSize;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 4) + writeCount + "" + dataReadSize + Base64.equals(38, ""), e);
									}
		                    		writeCount += dataReadSize;
		            				if (writeCount == dataSize)
		            					break;
		                    		writeSize = 0;
			                    }	                    
		                    }
		                }	                
		                
						bitstream.closeFrame();
						
						// A maxTC of 0 means one frame per call; otherwise frames are written
						// until lastAudioTC reaches maxTC.
						if (maxTC == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= maxTC)
						{
							break;
						}
						continue;
		                
	                }
	                else
	                {
		        		// A frame with no body is logged once per reader, and the loop then ends
		        		// without closing that frame.
		        		if (bitrateErrorSent == false)
		                {
		                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -25) + bitstream.framesize + JSON.endsWith("", 4));
		                    bitrateErrorSent = true;
		                }
	                }
	            }
	        	// Reached only when the frame had no body or a cursor break was requested, because
	        	// written frames continue the loop above.
	        	break;
	        }
	        
	        // A null header means readFrame reached the end of the stream, so the end is reported;
	        // the other ways out of the loop leave hitEnd unchanged.
	        if (h == null)
	        {
	     		results.setHitEnd(true);
	        }
	        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.equals(21, ""), e);
		}
	    
	    results.setTotalSize(totalSize);
	    statusStats[0] += totalSize;
	    return totalSize;
	}
		

	/**
	 * Returns the parsed duration when it is known; otherwise it measures the file with its own
	 * reader and Bitstream, without changing any field. It returns 0 when no frame can be read or
	 * an error occurs, since errors are swallowed.
	 */
	public long getDuration() 
	{
		long newDuration = 0;
		if (duration >= 0)
			return duration;
		
        // This has to handle CBR and VBR mp3 formats
		boolean useVBR = false;
		
		// These locals shadow the fields of the same names, so this measurement never changes the
		// reader's parsed state.
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		
		long duration = 0;
		
		Bitstream bitstream = null;
		IRandomAccessReader fs1 = null;
		
        try
        {
    		fs1 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
    		
    		fs1.open();

    		bitstream = new Bitstream (fs1);
        	// Read one frame
            Header h = bitstream.readFrame();
        	if (h != null)
        	{
        		frequency = h.frequency();
        		samplesPerFrame = h.samples_per_frame();

        		long headerOffset = bitstream.header_pos();
        		long tailOffset = bitstream.tail_size();
        		long length = fs1.length();

        		streamSize = length - headerOffset - tailOffset;
        		
        		useVBR = h.vbr();
        		long maxFrames = h.max_number_of_frames((int)streamSize); 
        		if (frequency > 0)
        			duration = Math.round((double)1000 * samplesPerFrame * maxFrames / frequency);
        		else
        			duration = 0;
        		
        		bitstream.closeFrame();
        	}
        	
			bitstream.close();
			
			fs1.close();
			
			newDuration = duration;
        }
        catch(Exception e)
        {
        }
        
        // Same average-frame-size refinement as in readMetadata, applied to the locally measured
        // values.
        if (calculateMoreAccurateFrameSize)
        {
        	if (!useVBR)
        	{
        		// for non-VBR files, estimate the frame count from the average size of the first frames
        		try
        		{
                    long lastSamplePos = -1;
                    int  frameSizeTotal = 0;
                    int  frameCountTotal = 0;
                    bitstream.rewind();
                    while(true)
                    {
                        if (lastSamplePos > 0)
                        {
                            int frameSize = (int)(fs1.getFilePointer() - lastSamplePos);
                            frameSizeTotal += frameSize;
                            frameCountTotal++;
                            if (frameCountTotal > calculateMoreAccurateFrameWindow) // calc avg frame size using interval of frames 
                            {
                            	break;
                            }
                        }

                        lastSamplePos = fs1.getFilePointer();
                        
                        if (bitstream.readFrame() != null)
                        {
                        	bitstream.closeFrame();
                        }
                        else
                        {
                        	break;
                        }
                    }
                    
                    if (frameCountTotal > 0)
                    {
	                    double frameSize = ((double)frameSizeTotal / frameCountTotal);
	                    if (frameSize > 0)
	                    {
	                    	int maxFrames = (int)(Math.round((double)streamSize / frameSize)); 
	                		if (frequency > 0)
	                			duration = Math.round((double)1000 * samplesPerFrame * maxFrames / frequency);
	                		newDuration = duration;
	                    }        
                    }
        		}
                catch(Exception e)
                {
                }
        	}
        }
        
		try
		{
			if (fs1 != null)
				fs1.close();
		} 
		catch (Exception e)
		{
		}
        
		return newDuration;
	}

	/**
	 * Returns 0 before init, when no reader exists yet.
	 */
	public long getLength() 
	{
		return (fileStream != null ? fileStream.length() : 0);
	}

	/**
	 * Requires init, because fileStream is used without a null check.
	 */
	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * This reader sends no zero-length packets and always returns 0.
	 */
	@Override
	public int sendZeroLengthPacket(int packetType, int headerSize, boolean isTimecodeAbs, IMediaStream stream,OutputStream os, AMFObj amfObj, PlaylistCursor markCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, boolean forceZeroTimecode)
	{
		return 0;
	}

	/**
	 * Same frame loop and timecode bookkeeping as the OutputStream variant, but each frame becomes
	 * an AMFPacket that carries lastAudioTC as its absolute timecode and is appended to
	 * packetList. The return value and statusStats[0] sum the packet sizes.
	 */
	@Override
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl,PlaylistReaderWriteResults results, long[] statusStats, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;

        if (justID3Tags)
        {
     		results.setHitEnd(true);
        	return totalSize;       	
        }
		
        if (duration <= 0)
        {
     		results.setHitEnd(true);
        	return totalSize;       	
        }
        
        synchronized(this.lock)
        {
	        if (bitstream == null)
	        {
	     		results.setHitEnd(true);
	        	return totalSize;       	
	        }
        }

        Header h = null;
    	int packetCount = 0;
    	long maxTC = writeControl.getMaxTC();
        long lastAudioTC = cursor.getLastAudioTC();
        long sample = currentSample;
		try
		{
	        while ((h = bitstream.readFrame()) != null)
	        {
	            synchronized (this.lock)
	            {
	            	if (cursor.isBreakLoop())
	            		break;
	            	
	                if (bitstream.framesize > 0)
	                {
	                	long timecode = 0;
		
						if (cursor.isSendAbsAudioTC())
						{
		                	cursor.setSendAbsAudioTC(false);
							long tc = sample2TC(sample);
							timecode = tc + cursor.getStartTCOffset();
		                	if (timecode < 0)
		                	{
		                		bitstream.closeFrame();
		                		continue;
		                	}
						}
		                else
		                {
		                	long tc = sample2TC(sample);
		                	timecode = tc - lastAudioTC;
		                }

		                lastAudioTC += timecode;
		                sample += samplesPerFrame;
		                cursor.setLastAudioTC(lastAudioTC);
		                cursor.incAudioPacketCount();
		                cursor.setLastTC(lastAudioTC);
                        currentSample = sample;
		                
		                results.setLastTC(lastAudioTC);
		                results.incAudioPackets();
			            
	                	packetCount++;
	                	
                		// createPacket reads the current bitstream frame, so it must run before
                		// closeFrame below.
                		AMFPacket packet = createPacket(h);
                		packet.setAbsTimecode(lastAudioTC);
                		packetList.add(packet);
                		int packetSize = packet.getSize();
            			totalSize += packetSize;
		            	statusStats[1]++;
		                
		                bitstream.closeFrame();
						
						if (maxTC == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= maxTC)
						{
							break;
						}
						continue;
		                
	                }
	                else
	                {
		        		if (bitrateErrorSent == false)
		                {
		                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 5) + bitstream.framesize + Base64.equals(10, ""));
		                    bitrateErrorSent = true;
		                }
	                }
	            }
	        	break;
	        }
	        
	        if (h == null)
	        {
	     		results.setHitEnd(true);
	        }
	        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 58), e);
		}
	    
	    results.setTotalSize(totalSize);
	    statusStats[0] += totalSize;
	    return totalSize;
	}
	
	/**
	 * Builds one audio packet of type 8 sized for the packet header byte, the 4 sync-header bytes
	 * and the frame body; the offsets 1 and 4 + 1 passed to addDataEx follow that layout. If
	 * filling the packet fails, the error is logged and the packet is still returned.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize+4+1); // bump to account for header below

		try
		{
			byte[] amfData = amfPacket.getData();
        	amfData[0] = packetHeader[0]; 
            
        	h.getSyncHeader(syncHeader);
        	
        	amfPacket.addDataEx(syncHeader, 0, 1, 4);
	    	amfPacket.addDataEx(bitstream.frame_bytes, 0, 4+1, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 21), e);
		}
		
		return amfPacket;
	}
}
