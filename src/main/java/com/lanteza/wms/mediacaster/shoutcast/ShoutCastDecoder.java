/*
 * Turns a ShoutCast-style byte stream into audio frames and metadata events for an
 * IShoutCastFrameReceiver. addData first gathers bytes until a blank-line terminator ends the
 * HTTP-style response header, which sets the audio format and the metadata interval. After that it
 * alternates between runs of metaInterval media bytes and length-prefixed metadata blocks. Media
 * bytes are appended to one growing buffer (aacBuffer, bufferedLength, readPosition);
 * processMp3Data or processAacData scan it for frames, deliver them and shift unread bytes to the
 * front. Parsing state is changed under lock, so reset and addData do not interleave, and repeated
 * decode failures make addData queue a ForceReset on the host's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * processMp3Data treats a computed frame size above this as a sync error and restarts the
	 * first-frame search.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;		// largest accepted MP3 frame in bytes
	/**
	 * Applies to both formats; until this many bytes are buffered, the process methods only append
	 * and return true.
	 */
	public static final int SYNCBLOCKSIZE = 10240;		// bytes buffered before searching for the first frame
	
	/**
	 * handleHttpHeader picks one of these two values from the content type and defaults to MP3.
	 */
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * Shared by readHttpHeader and readBlock: true once the current header or metadata block is
	 * fully read. addData clears it after each run of metaInterval media bytes so the next
	 * metadata block is read.
	 */
	private boolean blockComplete= false;
	
	/**
	 * Header bytes seen so far without a terminator; readHttpHeader puts them in front of the next
	 * chunk.
	 */
	private byte[] pendingHeader= null;
	/**
	 * The finished header, without its four-byte terminator.
	 */
	private byte[] headerBytes= null;

	/**
	 * Holds unparsed media bytes for both formats. Valid data spans 0 to bufferedLength, and
	 * readPosition marks the next byte not yet consumed.
	 */
	private byte[] aacBuffer = null;
	private long bufferedLength = 0;
	private long readPosition = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Four-byte sliding window that processMp3Data fills from the buffer and tests for an MP3
	 * frame header.
	 */
	private byte[] syncBuffer= new byte[4];
	private Object lock= new Object();
	/**
	 * While true, processing waits for SYNCBLOCKSIZE bytes and then searches for the first frame.
	 * Both decoders set it again after a decode error.
	 */
	private boolean firstChunkPending = true;
	/**
	 * parseHeaders clears and refills this map and returns it, so handleHttpHeader's map is this
	 * same object. processMp3Data reads it later for a bitrate hint.
	 */
	private Map<String,String> headers= new HashMap<String,String>();

	/**
	 * Number of media bytes between metadata blocks, taken from the header; 0 means the stream
	 * carries no metadata blocks.
	 */
	private int metaInterval= 0;
	/**
	 * Media bytes consumed in the current run; it returns to 0 when it reaches metaInterval.
	 */
	private int metaBytesRead= 0;
	
	private boolean readingHttpHeader= true;
	
	private int soundFormat= SOUNDFORMAT_MP3;

	/**
	 * Makes onCodecConfigAAC fire once, just before the first AAC frame is delivered.
	 */
	private boolean codecConfigPending = true;
	
	/**
	 * -1 means no warning has been reported yet.
	 */
	private long lastWarningTime = -1L;
	/**
	 * Counts frame decode failures. Once it exceeds 5, each further failure makes the process
	 * method return false, and addData then queues a ForceReset.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Returns true on the first call and then only when more than 5000 ms have passed since the
	 * last true result, which records now. For example, true at 1000, false at 5500 (4500
	 * elapsed), true at 6001.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean sendWarning = false;
		
		// send a warning if it has been more than 5 seconds since the last warning
		if (lastWarningTime == -1)
		{
			sendWarning = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			sendWarning = true;
			lastWarningTime = now;		
		}
		
		return sendWarning;
	}
	
	/**
	 * Clears block, header and media-buffer state and returns to MP3 with codec config pending.
	 * Holding lock keeps it from running in the middle of addData.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockComplete= false;
			
			headerBytes= null;
			pendingHeader= null;

			aacBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			// A fresh header object keeps decoded fields from the previous stream from carrying
			// over.
			mp3Header = new MP3HeaderData();
			
		}
	}
	
	/**
	 * Run on the host's handler thread pool, outside lock. Exceptions from receiver.forceReset are
	 * swallowed so they stay inside the task.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{
			}
		}
	};
	
	/**
	 * Each loop pass either consumes header or metadata bytes, or a run of media bytes, until done
	 * reaches dataLength. For example, with metaInterval 8192 and a fresh 10000-byte chunk, 8192
	 * bytes go to the decoder and blockComplete is cleared. The next pass reads a metadata length
	 * byte and block, and the rest starts a new media run.
	 */
	public void addData(byte[] data, int startOffset, int dataLength)
	{
		int wmbFormat = 0;

		synchronized(lock)
		{
			try
			{
				// Count of bytes of this chunk consumed so far; each branch adds what it used.
				int done= 0;

				// we have to process the data in a loop as it might span multiple blocks/frames
				do
				{
					// is this block uncompleted
					if (!blockComplete)
					{
						// have we already read the header information
						if (readingHttpHeader)
						{
							// The return value counts only bytes taken from this chunk, not bytes
							// carried over in pendingHeader.
							done+= readHttpHeader(data, startOffset+done, dataLength-done);
							// if done then process the http header
							if (blockComplete)
							{
								handleHttpHeader(headerBytes);
								// blockComplete stays true here, so the bytes after the header
								// fall through to the media branch in the same pass.
								readingHttpHeader= false;
								// reset the header variables to process metdata
								resetHeaderState();
							}
						}
						else
						{
							// read the metadata
							done+= readBlock(data, startOffset+done, dataLength-done);
							// if done then handle it
							if (blockComplete)
							{
								parseMetaData(headerBytes);
								// prepare for the next metadata block
								resetBlock();
							}
						}
					}
					
					// If we are done processing the metadata then work on the media data
					if (done < dataLength)
					{
						// metaiInterval of 0 means that there is no metadata
						if (metaInterval > 0)
						{
							// process media data up to the next metadata block
							int bytesToProcess= dataLength-done;
							// set so we don't try to read past the block of media data
							if (bytesToProcess >= metaInterval - metaBytesRead)
								bytesToProcess= metaInterval - metaBytesRead;
							if (bytesToProcess > 0)
							{
								boolean result = true;
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										result = processMp3Data(data, startOffset+done, bytesToProcess);
										break;
									case SOUNDFORMAT_AAC:
										result = processAacData(data, startOffset+done, bytesToProcess);
										break;
								}
								if (!result)
								{
									// Only recorded here; the warning and the reset are done after
									// lock is released.
									wmbFormat = 1;
								}
									
								// Counted as consumed even when decoding failed, because the bytes
								// were already copied into the media buffer.
								done+= bytesToProcess;
								metaBytesRead+= bytesToProcess;
							}
							// Are we at the end of this media block?
							if (metaBytesRead == metaInterval)
							{
								// time to start process metadata again
								blockComplete= false;
								// reset metadata offset
								metaBytesRead= 0;
							}
						}
						else
						{
							// there is no metadata, process media data for the rest of the block
							boolean result = true;
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									result = processMp3Data(data, startOffset+done, dataLength-done);
									break;
								case SOUNDFORMAT_AAC:
									result = processAacData(data, startOffset+done, dataLength-done);
									break;
							}
							if (!result)
							{
								wmbFormat = 1;
							}
								
							// With no metadata, the whole rest of the chunk is media.
							done+= dataLength-done;
						}
					}
				}
				while(done != dataLength);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 13*39), e);
			}
		}
		
		// The reset runs on a pool thread, so it happens after this call returns and not under
		// this decoder's lock.
		if (wmbFormat != 0)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals(15-(-43), "")+receiver.getStream().getName()+JSON.endsWith("", -33-(-62)));
			}
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());			
		}

		
	}
	
	/**
	 * -1 means the length byte of the current metadata block has not been read yet.
	 */
	private int blockLength= -1;
	private byte[] blockData= null;
	private int blockPosition= 0;
	
	private final void resetBlock()
	{
		blockLength= -1;
		blockData= null;
		blockPosition= 0;
	}
	
	/**
	 * The first byte gives the block length in 16-byte units; for example, 0x03 gives 3<<4 = 48
	 * bytes, and 0 gives an empty block that completes at once. A block split across chunks
	 * accumulates through blockPosition. The return value includes the length byte.
	 */
	private final int readBlock(byte[] data, int startOffset, int dataLength)
	{
		int done= 0;
		// check to see if we haven't read the metadata length
		if (blockLength == -1)
		{
			// Masking with 0xff keeps the byte unsigned, so lengths range from 0 to 255*16 = 4080.
			blockLength= 0xff & data[startOffset];
			blockLength<<= 4;
			// setup a byte array to capture the metadata
			blockData= new byte[blockLength];
			blockPosition= 0;
			done++;
			startOffset++;
			dataLength--;
		}
		// read the metadata 
		
		int bytesToProcess= dataLength;
		
		// don't read past the end of the metadata
		if (bytesToProcess > blockLength - blockPosition)
			bytesToProcess= blockLength-blockPosition;
		
		// Copies only up to the block end, so any media bytes that follow stay for addData.
		if (bytesToProcess > 0)
		{
			System.arraycopy(data, startOffset, blockData, blockPosition, bytesToProcess);
			blockPosition+= bytesToProcess;
			done+= bytesToProcess;
		}
		
		// indicate that we are done
		if (blockPosition == blockLength)
			blockComplete= true;
		
		return done;
	}
	
	/**
	 * Decodes blockData with the receiver's character encoding, splits it into entries and
	 * collects name/value pairs. It calls onMetaData only when at least one pair was found.
	 * Decoding errors are logged and the block is dropped.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (blockData != null && blockData.length > 0)
		{
			try
			{
				Map<String,String> map= new HashMap<String,String>();
				String metaData= new String(blockData, receiver.getCharacterEncoding());
				String[] splits= metaData.split(Base64.equals(21+69, ""));
				for(int i= 0; i < splits.length; i++)
				{
					String s= splits[i].trim();
					if (s.length() > 0)
					{
						int pos= s.indexOf("");
						if (pos > 0)
						{
							String name= s.substring(0, pos);
							String value= s.substring(pos+1);
							// A value wrapped in single quotes (char 39) loses them, so 'Song'
							// becomes Song. Values shorter than two characters are kept as they
							// are.
							if (value.length() >= 2 && value.charAt(0) == (char) 39 && value.charAt(value.length()-1) == (char) 39)
								value= value.substring(1, value.length()-1);
							map.put(name, value);
						}
					}
				}
				
				if (map.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(map);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals(718/142, ""), e);
			}
		}
	}
	
	private final void resetHeaderState()
	{
		headerBytes= null;
		metaBytesRead= 0;
	}
	
	/**
	 * Joins any pendingHeader bytes with this chunk and scans for a CRLFCRLF, LFLFLFLF or CRCRCRCR
	 * terminator. For example, with 10 pending bytes and a terminator at combined index 30,
	 * headerBytes gets 30 bytes and the method returns 30+4-10 = 24. If no terminator is found in
	 * combined data of at least 4 bytes, everything is kept as pending and the whole chunk counts
	 * as consumed.
	 */
	private final int readHttpHeader(byte[] data, int startOffset, int dataLength)
	{
		int offset=0;
		int headerLength=0;
		
		byte[] headerData= null;
		
		if (pendingHeader != null)
		{
			offset= pendingHeader.length;
			headerData= new byte[pendingHeader.length+dataLength];
			System.arraycopy(pendingHeader, 0, headerData, 0, pendingHeader.length);
			System.arraycopy(data, startOffset, headerData, pendingHeader.length, dataLength);
			pendingHeader= null;
		}
		else
		{
			headerData= new byte[dataLength];
			System.arraycopy(data, startOffset, headerData, 0, dataLength);
		}
		
		int done= 0;
		
		// Stopping at length-4 keeps done+3 inside the array.
		while(done <= (headerData.length-4))
		{
			if (
					(headerData[done] == (byte)13 && (headerData[done+1] == (byte)10 && headerData[done+2] == (byte)13 && headerData[done+3] == (byte)10))
					||
					(headerData[done] == (byte)10 && (headerData[done+1] == (byte)10 && headerData[done+2] == (byte)10 && headerData[done+3] == (byte)10))
					||
					(headerData[done] == (byte)13 && (headerData[done+1] == (byte)13 && headerData[done+2] == (byte)13 && headerData[done+3] == (byte)13))
				)
			{
				blockComplete= true;
				break;
			}
			
			done++;
		}
		
		if (!blockComplete)
		{
			pendingHeader= headerData;
			done--;
		}
		else
		{
			pendingHeader= null;
			headerLength= done;
			headerBytes = new byte[headerLength];
			System.arraycopy(headerData, 0, headerBytes, 0, headerLength);
		}
		
		return done+4-offset;
	}

	/**
	 * Sets soundFormat (AAC when the content type matches the checked prefix, otherwise MP3) and
	 * metaInterval from the parsed header. It then looks at the status line and service status to
	 * redirect through receiver.doRedirect, pass the map to onHeaderData, or only log.
	 */
	private final void handleHttpHeader(byte[] data)
	{
		Map<String,String> map= parseHeaders(data);
		
		String httpStatus= map.get(Base64.equals(-18-(-63), ""));
		String serviceStatus= map.get(JSON.endsWith("", 16+26));
		
		// headers is the same map that parseHeaders returned, so this lookup reads the current
		// header.
		String contentType= headers.get(Base64.equals(26+40, ""));

		// ************************** check content type
		// default to MP3
		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null)
		{
			if (contentType.toLowerCase().startsWith(Base64.equals(45*15, "")))
			{
				soundFormat = SOUNDFORMAT_AAC;
			}
		}

		// ************************** meta interval
		// by default there is no meta data 
		metaInterval = 0;
		String value= map.get(Base64.equals(71-25, ""));
		if (value != null)
		{
			try
			{
				// An unparsable value leaves metaInterval at 0, so the stream is treated as having
				// no metadata.
				metaInterval= Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}
		}
		
		// Without both status values, no redirect or onHeaderData call happens.
		if (httpStatus != null && serviceStatus != null)
		{
			if (httpStatus.toLowerCase().startsWith(Base64.equals(45-16, "")))
			{
				if (serviceStatus.equals(JSON.endsWith("", 127+50)))
				{
					value= map.get(Base64.equals(5*33, ""));
					if (value != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.endsWith("", -56-(-46))+receiver.getStream().getName()+JSON.endsWith("", -59-(-87))+value);
						// A redirect is made only when the header supplies a target value.
						receiver.doRedirect(value);
					}
				}
				else if (serviceStatus.equals(Base64.equals(21*11, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.equals(30-5, "")+receiver.getStream().getName()+JSON.endsWith("", 23*23));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(map);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals(12+74, "")+receiver.getStream().getName()+JSON.endsWith("", 906/245)+serviceStatus);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.equals(1202/201, "")+receiver.getStream().getName()+Base64.equals(3*25, "")+map.get(JSON.endsWith("", 45-(-23))));
				if (serviceStatus.startsWith(""))
				{
					if (frameReceiver != null)
						frameReceiver.onHeaderData(map);
				}
			}
		}
	}
	
	/**
	 * Clears and refills the shared headers map. The first line is the status line, stored whole
	 * and split on spaces into three parts. Every later line that splits into exactly two parts is
	 * stored under its lower-cased name. If decoding fails, the map stays empty.
	 */
	private final Map<String,String> parseHeaders(byte[] data)
	{
		headers.clear();
		
		String[] lines= null;
		try
		{
			// Carriage returns become newlines so every break style separates lines; the empty
			// lines this produces are skipped below.
			lines= new String(data, receiver.getCharacterEncoding()).replace(Base64.equals(111+92, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 53*25), e);
		}
		if (lines != null)
		{
			for(int i= 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
				{
					// do nothing
				}
				else if (i == 0)
				{
					try
					{
						// A status line with fewer than three space-separated parts throws here,
						// and the entries put before the throw stay in the map.
						String[] parts= lines[i].split(" ");
						headers.put(Base64.equals(43-(-48), ""), lines[i]);
						headers.put(Base64.equals(94-93, ""), parts[0]);
						headers.put(JSON.endsWith("", 43*47), parts[1]);
						headers.put(JSON.endsWith("", 115-56), parts[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals(11-(-47), ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts= lines[i].split(Base64.equals(-66-33, ""));
						if (parts.length != 2)
							parts= lines[i].split("");
						if (parts.length == 2)
						{
							// Names are lower-cased so later lookups do not depend on case; values
							// are stored untrimmed.
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 941/135), e);
					}
				}
			}
		}

		return headers;
	}
	
	/**
	 * Callers must make sure length does not exceed getAvailableBytes; readPosition moves past the
	 * copied bytes.
	 */
	private final void copyBufferedData(byte[] buffer, int offset, int length)
	{
		System.arraycopy(aacBuffer, (int)readPosition, buffer, offset, length);
		readPosition += length;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long position)
	{
		readPosition = position;
	}
	
	private final long getAvailableBytes()
	{
		return bufferedLength - readPosition;
	}
	
	/**
	 * Takes channels from h_mode (3 gives mono, 0 to 2 give stereo) and builds a one-byte
	 * descriptor plus the four sync-header bytes in big-endian order. For stereo at 44100 Hz the
	 * descriptor is 0x22+1 = 0x23, then |0x0c = 0x2F. readPosition is just past the header here,
	 * so frameData holds the frameSize bytes after it.
	 */
	private final void emitMp3Frame(MP3HeaderData header, int sync, int frameSize)
	{
		int channels = 0;
		int frequency = MP3BufferedDecoder.frequency(header);
		int samples = MP3BufferedDecoder.samples_per_frame(header);
		
		switch (header.h_mode)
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
		
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[1];

		// Adding channels-1 sets the low bit for stereo only.
		header2[0] = (byte)0x22;
		header2[0] += (byte)(channels-1);
		if (frequency > 22050)
			header2[0] |= 0x0c;		// 44 kHz
		else if (frequency > 11025)
			header2[0] |= 0x08;		// 22 kHz
		else if (frequency > 8000)
			header2[0] |= 0x04;		// 11 kHz
		// else default to 8 kHz

		header1[3] = (byte)(0xff & sync);
		header1[2] = (byte)(0xff & (sync >> 8));
		header1[1] = (byte)(0xff & (sync >> 16));
		header1[0] = (byte)(0xff & (sync >> 24));

		byte[] frameData = new byte[frameSize];
		copyBufferedData(frameData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samples, channels, header1, header2, frameData);


	}

	/**
	 * Appends the chunk, finds the first frame once enough bytes are buffered, then delivers whole
	 * frames while at least a header's worth of bytes remains. An undecodable frame restarts the
	 * first-frame search, and past 5 failures the method returns false. Exceptions are logged at
	 * most every five seconds and the method returns true.
	 */
	private final boolean processAacData(byte[] data, int startOffset, int dataLength)
	{
		boolean result = true;
		
		try
		{
			if (aacBuffer == null)
				aacBuffer = new byte[dataLength];
			
			// The buffer grows only to the exact size needed, so a larger total reallocates and
			// copies again.
			int needLength = (int)(bufferedLength + dataLength);
			
			if (aacBuffer.length < needLength)
			{
				byte[] newBuffer = new byte[needLength];
				System.arraycopy(aacBuffer, 0, newBuffer, 0, (int)bufferedLength);
				aacBuffer = newBuffer;
			}

			System.arraycopy(data, startOffset, aacBuffer, (int)bufferedLength, dataLength);

			bufferedLength += dataLength;
	
			if (firstChunkPending)
			{
				// wait until SYNCBLOCKSIZE bytes are buffered before locating the first frame
				if (bufferedLength < SYNCBLOCKSIZE)
					return result;
				
				long confPos = AACUtils.decodeFirstChunkAACP(aacBuffer, 0, bufferedLength);
				setReadPosition(confPos);
				firstChunkPending = false;
			}

			int frames = 0;
		
			while (true)
			{

				long availableBytes = getAvailableBytes();
				if (availableBytes < 7)		// not enough data for a frame header
					break;

				AACFrame frame = AACUtils.decodeFrame(aacBuffer, getReadPosition());
				
				
				if (frame == null)
				{
					firstChunkPending = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 51*29)+receiver.getStream().getName()+Base64.equals(51+125, ""));
						}
						result = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals(43*3, "")+receiver.getStream().getName()+JSON.endsWith("", 22-13));
						}
					}
					break;
				}
				
				else if (availableBytes-frame.getSize() < 0)
				{
					// The frame is incomplete. readPosition stays at its start, so it is decoded
					// again once more data arrives.
					break;
				}
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, aacBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, aacBuffer, getReadPosition());
				
				setReadPosition(getReadPosition() + frame.getSize());
				frames++;
			}
			
			// onTrim is sent only when at least one frame was delivered in this call.
			if (frames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}			

			// trim the buffer back
			System.arraycopy(aacBuffer, (int)readPosition, aacBuffer, 0, (int)(bufferedLength - readPosition));
			// Moves the unread tail to the front; for example, with 5000 buffered and readPosition
			// 4200, 800 bytes move to index 0, bufferedLength becomes 800 and readPosition becomes
			// 0.
			bufferedLength = bufferedLength - readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals(23*23, "")+startOffset+JSON.endsWith("", 59*31)+dataLength+JSON.endsWith("", 701/184), e);
			}
		}
		
		return result;
	}

	/**
	 * Buffers the chunk the same way as processAacData, then slides a four-byte window through the
	 * buffer looking for MP3 headers. A sane and complete frame is delivered and the window jumps
	 * to the four bytes after it; otherwise the window moves one byte. An out-of-range frame
	 * counts as an error, and past 5 errors the method returns false.
	 */
	private final boolean processMp3Data(byte[] data, int startOffset, int dataLength)
	{
		int frames = 0;
		boolean result = true;
		
		int sync;
		int frameSize;
		int minBitrate;
		
		try
		{
			if (aacBuffer == null)
				aacBuffer = new byte[dataLength];
			
			int needLength = (int)(bufferedLength + dataLength);
			
			if (aacBuffer.length < needLength)
			{
				byte[] newBuffer = new byte[needLength];
				System.arraycopy(aacBuffer, 0, newBuffer, 0, (int)bufferedLength);
				aacBuffer = newBuffer;
			}

			System.arraycopy(data, startOffset, aacBuffer, (int)bufferedLength, dataLength);

			bufferedLength += dataLength;
	
			if (firstChunkPending)
			{
				// wait until SYNCBLOCKSIZE bytes are buffered before locating the first frame
				if (bufferedLength < SYNCBLOCKSIZE)
					return result;
				
				minBitrate = -1;
				// Bitrate hint from the parsed header, passed as the minimum bitrate for the
				// first-frame search; it stays -1 when absent or unparsable.
				String bitRateString = headers.get(JSON.endsWith("", 25-40));
				if (bitRateString != null)
				{
					try
					{
						minBitrate = Integer.parseInt(bitRateString);
					}
					catch(Exception e)
					{
						minBitrate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.endsWith("", -20-45)+bitRateString);
					}
					
				}
				
				int confPos = MP3Utils.decodeFirstChunkMP3(aacBuffer, 0, bufferedLength, minBitrate);
				// A negative result starts scanning at the beginning of the buffer.
				if (confPos < 0)
					confPos = 0;
				
				setReadPosition(confPos);
				firstChunkPending = false;

	        }

			long availableBytes = getAvailableBytes();
			
			// With fewer than 4 bytes, they stay buffered for the next call.
			if (availableBytes >= 4)
			{
				copyBufferedData(syncBuffer, 0, 4);
				availableBytes -= 4;
		
				while (true)
				{
					sync= MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
					if (sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header);
						frameSize= MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int _framesamples = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int _instantBitrate = mp3Header.bitrate_instant();
			
						// Rejects implausible headers; for example, a computed frameSize of 3000
						// exceeds LARGEST_FRAMESIZE and is treated as an error.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || _instantBitrate <= 0 || _framesamples <= 0)
						{
							firstChunkPending = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals(59+70, "")+receiver.getStream().getName()+Base64.equals(47-27, ""));
								}
								result = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.equals(112+21, "")+receiver.getStream().getName()+JSON.endsWith("", 729/156));
								}
							}
							break;
						}
						else if (frameSize+4 > availableBytes)
						{
							// Rewinds over the header so the next call tests it again.
							setReadPosition(getReadPosition()-4);
							break;
						}
						
						emitMp3Frame(mp3Header, sync, frameSize);
						frames++;
						// Fills window slots 1 to 3 with the bytes right after the frame. With the
						// shift and one-byte read below, the window then holds the next four
						// bytes, and availableBytes drops by frameSize+4 in total.
						copyBufferedData(syncBuffer, 1, 3);
						availableBytes -= (frameSize + 3);
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 336/92)+receiver.getStream().getName()+JSON.endsWith("", -272-(-241)));
						}
					}
			
					if (availableBytes == 0)
						break;
					
					// Slides the window one byte when no frame was emitted, or finishes the jump
					// to the bytes after an emitted frame.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyBufferedData(syncBuffer, 3, 1);
					availableBytes -= 1;
				}
			}
			
			if (frames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}			

			// trim the buffer back
			System.arraycopy(aacBuffer, (int)readPosition, aacBuffer, 0, (int)(bufferedLength - readPosition));
			// As in processAacData, unread bytes move to the front so the buffer only holds
			// unconsumed data between calls.
			bufferedLength = bufferedLength - readPosition;
			readPosition = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.equals(21*7, "")+startOffset+JSON.endsWith("", 211/49)+dataLength+Base64.equals(63*57, ""), e);
			}
		}
		
		return result;
	}
}
