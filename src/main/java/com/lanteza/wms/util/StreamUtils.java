/*
 * Reads the duration and bitrate of stored media through a media reader, writes media messages to
 * an output stream, and loads stream definitions from an XML file into a StreamList. The four
 * stream-info methods pick a reader by extension, initialize it against the application instance's
 * storage path, read its duration in milliseconds and close it; they return 0.0 when no reader is
 * found. directOutput and packetOutput either hand framing to a WOWZ session or build a header
 * themselves: a basic byte carrying the stream id, a 24-bit timecode, a 24-bit length, a type byte
 * and an optional 4-byte source field, followed by the payload cut into outChunkSize pieces. Both
 * change the AMFObj passed in, which carries per-stream state between calls (new flag, last
 * source, last absolute timecode), so calls for one stream have to come in send order.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{	
	/**
	 * Returns the duration in seconds of the file behind an existing stream, using the stream's
	 * own extension and name; a reader reporting 90500 ms yields 90.5.
	 */
	public static double getStreamLength(IMediaStream mediaStream)
	{
		double streamLength = 0.0;
		
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		
		String streamName = mediaStream.getName();
		
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaStream.getExt());
	    	// A null reader means no reader is registered for the extension, and the method
	    	// returns 0.0.
	    	if (mediaReader != null)
	    	{
	    		String _streamDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, mediaStream.getExt(), _streamDirectory, mediaStream.getName()); 
				streamLength = (double) mediaReader.getDuration() / 1000.0;
				mediaReader.close();			
	    	}	
		}
		catch (Exception e)
		{
			// Failures are logged with the application instance and stream name and then
			// swallowed, so callers get a value back rather than an exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals(21+53, "")+appInstance+""+streamName+Base64.equals(13+33, ""), e);
		}
	
		return streamLength;
	}
	
	/**
	 * Returns the average bitrate in bits per second as file size in bytes times 8 divided by
	 * duration in seconds; 1,000,000 bytes over 8000 ms gives 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream mediaStream)
	{
		double streamBitrate = 0.0;
		
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		
		String streamName = mediaStream.getName();
		
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaStream.getExt());
	    	if (mediaReader != null)
	    	{
	    		String _streamDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, mediaStream.getExt(), _streamDirectory, mediaStream.getName()); 
				double duration = (double) mediaReader.getDuration() / 1000.0;
				long fileLength = mediaReader.getLength();
				// A zero duration leaves the bitrate at 0.0 instead of dividing by zero.
				if (duration!=0.0)
					streamBitrate = (double)fileLength * 8.0 / duration;
				mediaReader.close();
	    	}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals(604/130, "")+appInstance+""+streamName+JSON.endsWith("", 407/60), e);
		}
	
		return streamBitrate;
	}
	
	/**
	 * Works like the stream overload, but starts from a raw name that may carry an extension
	 * prefix and a query part, and builds a disconnected stream only so the reader has a stream to
	 * bind to.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double streamLength = 0.0;
    	String sourceStreamExt;
    	String streamQueryStr = "";
    	boolean isMasterMediaName = false;
    	int streamIndex = -1;
    	
    	// decodeStreamExtension yields the bare name in slot 0 and the extension in slot 1,
    	// falling back to the base stream extension.
    	String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
    	streamName = decodedName[0];
    	sourceStreamExt = decodedName[1];
		
    	// Names containing this marker are treated as master media names and keep their whole
    	// text; no query part is split off.
    	if (streamName.indexOf(JSON.endsWith("", 458/95))>=0)
    	{
    		isMasterMediaName = true;
    	}
    	
    	// split off the part after the separator as the query string
    	streamIndex = streamName.indexOf("");
    	if (!isMasterMediaName && streamIndex>=0)
    	{
    		streamQueryStr = streamName.substring(streamIndex+1);
    		streamName = streamName.substring(0, streamIndex);	    	
    	}
    	
		try
		{
	    	// The reader is chosen by the decoded extension, not by anything left in the name.
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), sourceStreamExt);
	    	if (mediaReader != null)
	    	{
	    		MediaStreamMap streams = appInstance.getStreams();
	    		// The disconnected stream is initialized with id 0 and empty properties and exists
	    		// only to be handed to the reader's init.
	    		IMediaStream mediaStream = new MediaStreamDisconnected();
	    		mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(streamName, null, sourceStreamExt, streamQueryStr, 0.0, -1.0, 1); 
	
				String _streamDirectory = appInstance.getStreamStoragePath();
				// The reader receives the name with the query part already removed.
				mediaReader.init(appInstance, mediaStream, sourceStreamExt, _streamDirectory, streamName);
				
				streamLength = (double) mediaReader.getDuration() / 1000.0;
				mediaReader.close();
	    	}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 49*41)+appInstance+""+streamName+JSON.endsWith("", 69+11), e);
		}
		
		return streamLength;
	}
	
	/**
	 * Bitrate counterpart of the name-based length lookup; name decoding, stream setup and the
	 * zero-duration guard match the methods above.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double streamBitrate = 0.0;
    	String sourceStreamExt;
    	String streamQueryStr = "";
    	boolean isMasterMediaName = false;
    	int streamIndex = -1;
    	
    	String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
    	streamName = decodedName[0];
    	sourceStreamExt = decodedName[1];
		
    	if (streamName.indexOf(Base64.equals(50+29, ""))>=0)
    	{
    		isMasterMediaName = true;
    	}
    	
    	// split off the part after the separator as the query string
    	streamIndex = streamName.indexOf("");
    	if (!isMasterMediaName && streamIndex>=0)
    	{
    		streamQueryStr = streamName.substring(streamIndex+1);
    		streamName = streamName.substring(0, streamIndex);	    	
    	}
    	
		try
		{
	    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), sourceStreamExt);
	    	if (mediaReader != null)
	    	{
	    		MediaStreamMap streams = appInstance.getStreams();
	    		IMediaStream mediaStream = new MediaStreamDisconnected();
	    		mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(streamName, null, sourceStreamExt, streamQueryStr, 0.0, -1.0, 1); 
	
				String _streamDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, sourceStreamExt, _streamDirectory, streamName);
				
				double duration = (double) mediaReader.getDuration() / 1000.0;
				long fileLength = mediaReader.getLength();
				if (duration!=0.0)
					streamBitrate = (double)fileLength * 8.0 / duration;
				mediaReader.close();
	    	}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals(116-55, "")+appInstance+""+streamName+Base64.equals(94-78, ""), e);
		}
		return streamBitrate;
	}
	
    /**
     * Writes one prebuilt message from srcData; header holds the type in slot 0, the payload
     * length in slot 1 and the timecode in slot 2. Returns the byte count summed so far, which
     * after a logged exception covers only what was counted before it.
     */
    public static int directOutput(byte[] srcData, int[] header, boolean isFirst, int srcOffset, OutputStream outStream, AMFObj amfObj, byte[] tmpbuff, int outChunkSize) 
    {
    	int totalWrite = 0;
		
		try
		{
			// The mask reads the timecode as unsigned 32-bit, so -1 in the array becomes
			// 4294967295 rather than a negative long.
			long absTimecode = header[2] & 0xffffffffL;
			int length = header[1];
			int type = header[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int streamId = amfObj.getId();
			boolean isNew = amfObj.isNew();

			// A full header with a source field is due on the first call or while the AMFObj is
			// still marked new.
			boolean sendNewHeader = isFirst || isNew;
			boolean extendedTimestamp = false;
			
			// Clearing the flag before writing means the next call for this stream treats it as
			// started, even if this write fails.
			amfObj.setNew(false);
			
			// protocol 4: the WOWZ session frames the packet
			if (protocol == 4) {
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				
				wowzHeader.cid = streamId;
				wowzHeader.timecode = absTimecode;
				// The timecode is flagged as absolute exactly when a full header is due.
				wowzHeader.isTimecodeAbs = sendNewHeader;
				wowzHeader.size = length;
				wowzHeader.type = type;
				wowzHeader.src = srcOffset;
				wowzHeader.updateFlags();
				
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(absTimecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(srcOffset);

				// sendStart, writeHeader and sendStop each return their own byte counts, which are
				// summed with the payload length.
				totalWrite += wowzSession.sendStart(outStream);
				totalWrite += wowzSession.writeHeader(outStream, wowzHeader);
				if (length > 0) {
					outStream.write(srcData, 0, length);
					totalWrite += length;
				}				
				totalWrite += wowzSession.sendStop(outStream);
			}
			else {	    	
		    	// The header is built in tmpbuff; offset ends at 8 without the source field and at
		    	// 12 with it, and that count later selects the header form.
		    	int offset = 0;
		    	
		    	tmpbuff[offset++] = (byte)(0xff&streamId);
		    	// Timecodes of 0xffffff or more do not fit in 24 bits, so the field is filled with
		    	// 0xff bytes and the full value follows the header as four bytes; 20000000
		    	// (0x1312D00) takes this path.
		    	if (absTimecode >= 0xffffff)
		    	{
			    	tmpbuff[offset++] = (byte)0xff;
			    	tmpbuff[offset++] = (byte)0xff;
			    	tmpbuff[offset++] = (byte)0xff;
			    	extendedTimestamp = true;
		    	}
		    	else
		    	{
			    	tmpbuff[offset++] = (byte)(0xff&(absTimecode>>16));
			    	tmpbuff[offset++] = (byte)(0xff&(absTimecode>>8));
			    	tmpbuff[offset++] = (byte)(0xff&absTimecode);
		    	}
		    	// The length is written big-endian over three bytes; 300 becomes 0x00, 0x01, 0x2C.
		    	tmpbuff[offset++] = (byte)(0xff&(length>>16));
		    	tmpbuff[offset++] = (byte)(0xff&(length>>8));
		    	tmpbuff[offset++] = (byte)(0xff&length);
		    	tmpbuff[offset++] = (byte)type;
		    	
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(absTimecode);
		    	
				// The source field is also sent when it differs from the last one recorded on the
				// AMFObj, not only with a new header.
				if (sendNewHeader || amfObj.getSrc()!=srcOffset)
				{
			    	// Unlike the other fields, the source is written low byte first: 1 becomes 01
			    	// 00 00 00.
			    	tmpbuff[offset++] = (byte)(0xff&srcOffset);
			    	tmpbuff[offset++] = (byte)(0xff&(srcOffset>>8));
			    	tmpbuff[offset++] = (byte)(0xff&(srcOffset>>16));
			    	tmpbuff[offset++] = (byte)(0xff&(srcOffset>>24));
			    	
					amfObj.setSrc(srcOffset);
				}
									
				// Ids of 64 and above are written in a two-byte form, a flag byte and then the id
				// minus 64, so id 70 gives 0x40, 0x06; only the low byte of the difference is
				// kept.
				if (streamId>=64)
				{
					byte [] idbuff = new byte[2];
					// The 0x40 bit marks the header form without a source field; with the source
					// field (offset 12) the top bits stay clear.
					if (offset<12)
						idbuff[0] = (byte)0x40;
					idbuff[1] = (byte)((streamId-64)&0xff);
					
					outStream.write(idbuff, 0, 2);
					// tmpbuff[0] is skipped because idbuff replaces it, so one byte is dropped and
					// two are added, hence offset+1.
					outStream.write(tmpbuff, 1, offset-1);
					
					totalWrite += offset+1;
				}
				else
				{
					// For small ids the id sits in the first byte itself, so the flag is ORed into
					// it.
					if (offset<12)
						tmpbuff[0] |= 0x40;
					
					outStream.write(tmpbuff, 0, offset);
					totalWrite += offset;
				}
				
				// The full 32-bit timecode follows the header big-endian whenever the 24-bit field
				// was saturated.
				if (extendedTimestamp)
				{
			    	tmpbuff[0] = (byte)(0xff&(absTimecode>>24));
			    	tmpbuff[1] = (byte)(0xff&(absTimecode>>16));
			    	tmpbuff[2] = (byte)(0xff&(absTimecode>>8));
			    	tmpbuff[3] = (byte)(0xff&absTimecode);
			    	outStream.write(tmpbuff, 0, 4);
			    	totalWrite += 4;
				}

				// The payload goes out in pieces of at most outChunkSize bytes; a length of 300
				// with a chunk size of 128 gives 128, 128 and 44, with a continuation header
				// before the second and third pieces.
				if (length>0)
				{
			    	int rWrite = 0;
			    	int rCount = 0;
			    	
			    	do
			    	{
			    		// Continuation headers carry only the id with both top bits set (0xc0),
			    		// plus the four-byte timecode again when the extended form is in use.
			    		if (rWrite>0)
			    		{
					    	if (streamId>=64)
					    	{
					    		tmpbuff[0] = (byte)0xc0;
					    		tmpbuff[1] = (byte)((streamId-64)&0xff);
					    		outStream.write(tmpbuff, 0, 2);
					    		totalWrite += 2;
					    	}
					    	else
					    	{
					    		tmpbuff[0] = (byte)((0xff&streamId)|0xc0);
					    		outStream.write(tmpbuff, 0, 1);
					    		totalWrite += 1;
					    	}

					    	if (extendedTimestamp)
					    	{
						    	tmpbuff[0] = (byte)(0xff&(absTimecode>>24));
						    	tmpbuff[1] = (byte)(0xff&(absTimecode>>16));
						    	tmpbuff[2] = (byte)(0xff&(absTimecode>>8));
						    	tmpbuff[3] = (byte)(0xff&absTimecode);
						    	outStream.write(tmpbuff, 0, 4);
						    	totalWrite += 4;
					    	}
			    		}
			    		
			    		// outChunkSize must be positive; with zero, writeLength stays 0 and rWrite
			    		// never reaches length.
			    		int writeLength = outChunkSize;
			    		if (writeLength > (length-rWrite))
			    			writeLength = (length-rWrite);
			    		outStream.write(srcData, rWrite, writeLength);
			    		totalWrite += writeLength;
			    		rWrite += writeLength;
			    	} while(rWrite!=length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals(47*51, ""), e);
		}    	    
    	
    	return totalWrite;
    }

    public static int packetOutput(OutputStream outStream, IMediaStream mediaStream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] tmpbuff, int outChunkSize)
    {
    	return packetOutput(outStream, mediaStream, packet, absTimecode, amfObj, tmpbuff, outChunkSize, true);
    }
    
    /**
     * Encodes an AMFPacket, using a timecode delta against the last absolute timecode stored on
     * the AMFObj unless a new header is due; the source field comes from the media stream, not
     * from a parameter.
     */
    public static int packetOutput(OutputStream outStream, IMediaStream mediaStream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] tmpbuff, int outChunkSize, boolean allowByteArrayWriteReference)
    {
		int totalWrite = 0;
		
		try
		{
			byte[] data = packet.getData();
			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int streamId = amfObj.getId();
			int src = mediaStream.getSrc();
			// A packet with null data is sent as a header with length 0 and no payload.
			int length = (data!=null)?data.length:0;
			int type = packet.getType();
			boolean isNew = amfObj.isNew();
			
			IFasterByteArrayWriteReference outStreamWriteRef = null;
	    	// Reference writes are used only when the caller allows them and the stream implements
	    	// the interface; every write below branches on this.
	    	if (allowByteArrayWriteReference && outStream instanceof IFasterByteArrayWriteReference)
	    		outStreamWriteRef = (IFasterByteArrayWriteReference)outStream;	
			
			// A timecode that goes backwards from the last one stored also forces a new header,
			// instead of producing a negative delta.
			if (!isNew)	{
				isNew = (absTimecode < amfObj.getAbsTimecode());
	    	}
			
			// With a stored timecode of 1000, a new value of 1040 yields a delta of 40, while 900
			// is sent as an absolute 900.
			long absoluteTimecode = absTimecode;
			if (isNew)
				absoluteTimecode = absTimecode;
			else
				absoluteTimecode = absTimecode - amfObj.getAbsTimecode();
			
			// The stored value is updated before writing, so the next call computes its delta from
			// this packet.
			amfObj.setAbsTimecodeLong(absTimecode);
			
			boolean sendNewHeader = isNew;
			boolean extendedTimestamp = false;
			
			// 24-bit timecode for the chunk header
			long headerTimecode = 0x00ffffff & absoluteTimecode;
			// Only the low 24 bits are kept, so 0x1000005 becomes 5; a value of exactly 0xffffff
			// is replaced by 0.
			if (headerTimecode == 0x00ffffff)
				headerTimecode = 0;
			
			amfObj.setNew(false);
			
			// protocol 4: the WOWZ session frames the packet
			if (protocol == 4) {
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				
				wowzHeader.cid = streamId;
				wowzHeader.timecode = absoluteTimecode;
				wowzHeader.isTimecodeAbs = sendNewHeader;
				wowzHeader.size = length;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
				amfObj.setSize(length);
				amfObj.setType(type);
				// On a new header the recorded timecode is 0; otherwise it is the delta.
				amfObj.setTimecode(!isNew?absoluteTimecode:0);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				totalWrite += wowzSession.sendStart(outStream);
				totalWrite += wowzSession.writeHeader(outStream, wowzHeader);
				if (length > 0) {
					if (outStreamWriteRef != null)
						outStreamWriteRef.write(data, 0, length, true);
					else
						outStream.write(data, 0, length);
					totalWrite += length;
				}				
				totalWrite += wowzSession.sendStop(outStream);
			}
			else {				
				// The byte layout matches directOutput, but the timecode field takes the masked
				// value.
				int offset = 0;
				tmpbuff[offset++] = (byte)(0xff&streamId);
				if (headerTimecode >= 0xffffff)
				{
					tmpbuff[offset++] = (byte)0xff;
					tmpbuff[offset++] = (byte)0xff;
					tmpbuff[offset++] = (byte)0xff;
					extendedTimestamp = true;
				}
				else
				{
					tmpbuff[offset++] = (byte)(0xff&(headerTimecode>>16));
					tmpbuff[offset++] = (byte)(0xff&(headerTimecode>>8));
					tmpbuff[offset++] = (byte)(0xff&headerTimecode);
				}
				tmpbuff[offset++] = (byte)(0xff&(length>>16));
				tmpbuff[offset++] = (byte)(0xff&(length>>8));
				tmpbuff[offset++] = (byte)(0xff&length);
				tmpbuff[offset++] = (byte)type;
				
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(!isNew?absoluteTimecode:0);
	
				
				// The source is written low byte first and recorded, so an unchanged source is
				// left out of the next header.
				if (sendNewHeader || (amfObj.getSrc()!=src))
				{
					tmpbuff[offset++] = (byte)(0xff&src);
					tmpbuff[offset++] = (byte)(0xff&(src>>8));
					tmpbuff[offset++] = (byte)(0xff&(src>>16));
					tmpbuff[offset++] = (byte)(0xff&(src>>24));
	
					amfObj.setSrc(src);
				}
	
				amfObj.setLastSentAbsTimecode(isNew);
			
				if (streamId>=64)
				{
					byte [] idbuff = null;
					int streamIdNum = streamId-64;
					// An id minus 64 above 255 needs a third byte: id 400 gives 336, sent as 0x41,
					// 0x50, 0x01, where the low bit of the flag byte marks the extra byte.
					int numBytes = ((streamIdNum<=255)?2:3);
					idbuff = new byte[numBytes];
					if (offset<12)
						idbuff[0] = (byte)(0x40+(numBytes-2));
					idbuff[1] = (byte)(0xff&streamIdNum);
					if (numBytes==3)
						idbuff[2] = (byte)(0xff&(streamIdNum>>8));
	
					// Header bytes are copied into fresh arrays before reference writes because
					// tmpbuff is overwritten later in this call; the payload array is passed as it
					// is.
					if (outStreamWriteRef != null)
					{
						outStreamWriteRef.write(idbuff, 0, numBytes, true);
						byte [] newBuff = new byte[offset-1];
						System.arraycopy(tmpbuff, 1, newBuff, 0, offset-1);
						outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
					}
					else
					{
						outStream.write(idbuff, 0, numBytes);
						outStream.write(tmpbuff, 1, offset-1);
					}
					// One tmpbuff byte is replaced by numBytes id bytes, so the count is offset
					// plus numBytes minus one.
					totalWrite += offset + numBytes - 1;
				}
				else
				{
					if (offset<12)
						tmpbuff[0] |= 0x40;
					
					if (outStreamWriteRef != null)
					{
						byte [] newBuff = new byte[offset];
						System.arraycopy(tmpbuff, 0, newBuff, 0, offset);
						outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
					}
					else
					{
						outStream.write(tmpbuff, 0, offset);
					}
					
					totalWrite += offset;
				}
				
				if (extendedTimestamp)
				{
					tmpbuff[0] = (byte)(0xff&(absoluteTimecode>>24));
					tmpbuff[1] = (byte)(0xff&(absoluteTimecode>>16));
					tmpbuff[2] = (byte)(0xff&(absoluteTimecode>>8));
					tmpbuff[3] = (byte)(0xff&absoluteTimecode);
					
					if (outStreamWriteRef != null)
					{
						byte [] newBuff = new byte[4];
						System.arraycopy(tmpbuff, 0, newBuff, 0, 4);
						outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
					}
					else
					{
						outStream.write(tmpbuff, 0, 4);
					}
					
					totalWrite = 4;
				}
	
				if (length > 0)
				{
					// A payload of up to outChunkSize bytes goes out in one write, with no
					// continuation header.
					if (length <= outChunkSize)
					{
						if (outStreamWriteRef != null)
							outStreamWriteRef.write(data, 0, data.length, true);
						else
							outStream.write(data, 0, data.length);
						totalWrite += data.length;
					}
					// split AV packet into chunks
					else
					{
						// Larger payloads loop as in directOutput; continuation headers use 0xc0
						// with the same two- or three-byte id form as the first header.
						int rWrite = 0;
						int rCount = 0;
						
						int dataLength = data.length;
	
						do
						{
							if (rWrite>0)
							{
								if (streamId>=64)
								{
									int streamIdNum = streamId-64;
									int numBytes = ((streamIdNum<=255)?2:3);
									tmpbuff[0] = (byte)(0xc0+(numBytes-2));
									tmpbuff[1] = (byte)(0xff&streamIdNum);
									if (numBytes==3)
										tmpbuff[2] = (byte)(0xff&(streamIdNum>>8));
		
									if (outStreamWriteRef != null)
									{
										byte [] newBuff = new byte[numBytes];
										System.arraycopy(tmpbuff, 0, newBuff, 0, numBytes);
										outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
									}
									else
									{
										outStream.write(tmpbuff, 0, numBytes);
									}
									
									totalWrite += numBytes;
								}
								else
								{
									tmpbuff[0] = (byte)((0xff&streamId)|0xc0);
	
									if (outStreamWriteRef != null)
									{
										byte [] newBuff = new byte[1];
										System.arraycopy(tmpbuff, 0, newBuff, 0, 1);
										outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
									}
									else
									{
										outStream.write(tmpbuff, 0, 1);
									}
									
									totalWrite += 1;
								}
	
								if (extendedTimestamp)
								{
									tmpbuff[0] = (byte)(0xff&(absoluteTimecode>>24));
									tmpbuff[1] = (byte)(0xff&(absoluteTimecode>>16));
									tmpbuff[2] = (byte)(0xff&(absoluteTimecode>>8));
									tmpbuff[3] = (byte)(0xff&absoluteTimecode);
									
									if (outStreamWriteRef != null)
									{
										byte [] newBuff = new byte[4];
										System.arraycopy(tmpbuff, 0, newBuff, 0, 4);
										outStreamWriteRef.write(newBuff, 0, newBuff.length, true);
									}
									else
									{
										outStream.write(tmpbuff, 0, 4);
									}
									
									totalWrite = 4;
								}
							}
							
							// The last piece is the remainder; outChunkSize must be positive for
							// rWrite to reach dataLength.
							int writeLength = outChunkSize;
							if (writeLength > (dataLength-rWrite))
								writeLength = (dataLength-rWrite);
							
							if (outStreamWriteRef != null)
							{
								outStreamWriteRef.write(data, rWrite, writeLength, true);
							}
							else
							{
								outStream.write(data, rWrite, writeLength);
							}
							
							totalWrite += writeLength;
							rWrite += writeLength;
	
						} while(rWrite!=dataLength);	    	
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and the count reached so far is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 55+103), e);
		}
		    	    
		return totalWrite;
	}
	
    /**
     * Parses an XML stream list into StreamItems on streamList; returns true once the document has
     * been parsed and walked, and false when parsing or reading fails.
     */
    public static boolean loadConfigFile(StreamList streamList, String configFile)
    {
    	boolean success = false;    

        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(4+34, "")+configFile);
        
		try 
		{
	     	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	     	// External general and parameter entities are switched off before the builder is
	     	// created, because features apply only to builders made afterwards.
	     	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	     	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			
			// Names with this prefix are read as classpath resources relative to VHost with the
			// prefix stripped; any other name is passed to the parser as a URI string.
			if (configFile.startsWith(Base64.equals(640/111, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(configFile.substring(Base64.equals(233/71, "").length()));
				doc = db.parse(is);
			}
			else
			{
				doc = db.parse(configFile);
			}

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xPath = xpf.newXPath();

			String sitemPath = Base64.equals(15-57, "");
			String propsPath = JSON.endsWith("", 1155/175);
			
			if (doc == null)
				return success;

			Element rootItem = doc.getDocumentElement();
	    	XMLUtils.getVersion(rootItem);
			
			// Both expressions are compiled once; the properties expression is evaluated relative
			// to each item node inside the loop.
			XPathExpression configItemsExpr = xPath.compile(sitemPath);
			XPathExpression propsExpr = xPath.compile(propsPath);

			NodeList itemList = (NodeList) configItemsExpr.evaluate(rootItem, XPathConstants.NODESET);
			// A null item list is logged but still ends with success set to true.
			if (itemList == null) {
				WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 600/193)+configFile+JSON.endsWith("", 11+48)+sitemPath+Base64.equals(853/152, ""));
			}
			else {
				for(int c=0;c<itemList.getLength();c++)
				{
					Node aItem = itemList.item(c);
					Element elem = (Element)aItem;
					Node nameItem = XMLUtils.getNodeByTagName(elem, JSON.endsWith("", 1444/226));
					Node fileNameItem = XMLUtils.getNodeByTagName(elem, Base64.equals(33*41, ""));
					Node mediaCasterItem = XMLUtils.getNodeByTagName(elem, Base64.equals(478/120, ""));
					// Items lacking any of the three child elements are skipped without a log
					// entry.
					if (nameItem!=null && fileNameItem!=null && mediaCasterItem!=null)
					{
						String name = XMLUtils.getNodeValue(nameItem);
						String fileName = XMLUtils.getNodeValue(fileNameItem);
						String mediaCasterType = XMLUtils.getNodeValue(mediaCasterItem);
						// A media caster type equal to this value, ignoring case, is stored as
						// null.
						if (mediaCasterType.compareToIgnoreCase(JSON.endsWith("", 62-52)) == 0)
							mediaCasterType = null;
						StreamItem streamItem = new StreamItem(name, fileName, mediaCasterType);
						// Each item is stored in the list's definitions under its name.
						streamList.getStreamDefs().put(name, streamItem);
						
						// get description
						Element descriptionItem = (Element)XMLUtils.getNodeByTagName(elem, Base64.equals(28+11, ""));
						if (descriptionItem!=null)
							streamItem.setDescription(XMLUtils.getNodeValue(descriptionItem));
						
						// get properties
						WMSProperties props = streamItem.getProperties();
						
						NodeList propsList = (NodeList) propsExpr.evaluate(aItem, XPathConstants.NODESET);
						if (propsList != null)		    		
						{
							// Properties are loaded into the item's own properties object, so they
							// travel with the StreamItem.
							XMLUtils.loadConfigProperies(propsList, props);
						}	

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
					}
				}
			}
			success = true;
		}
    	catch(FileNotFoundException e)
    	{
    		
    	}
		catch (Exception e) 
		{
			// Other errors are logged with the file name; a FileNotFoundException returns false
			// with nothing logged.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals(33*3, "")+configFile+Base64.equals(1-57, ""), e);
		} 
		
		return success;
    }	
}
