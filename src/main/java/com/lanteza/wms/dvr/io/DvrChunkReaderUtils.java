/*
 * Loads stored DVR chunks into DvrChunk objects. The bytes come either from a reader built through
 * DvrChunkReaderFactory, using a class name taken from the stream store's properties, or from a
 * reader the caller supplies. readChunkFile opens that reader, reads its whole length in one call
 * and closes it. The bytes are then parsed into an atom tree, and the header and codec info atoms,
 * matched by name and GUID, fill the chunk's timing, bitrate, encryption and audio or video codec
 * fields. Failures are logged rather than thrown, so callers get null or a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null when the reader can't be created or any step fails; errors are logged here, not
	 * thrown.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore streamInfo, IApplicationInstance appInstance, String mediaChunkName)
	{
		byte[] bytes = null;

		try
		{
			String appInstanceName = appInstance.getContextStr();
			String writerClass = Base64.equals(6, "");
			
			// The default class name is used unless the store's properties hold a value under this
			// key.
			writerClass = streamInfo.getProperties().getPropertyStr(JSON.endsWith("", 93), writerClass);
			
			// No stream is passed, so the reader gets no stream or client I/O trackers.
			IDvrChunkReader dvrChunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, writerClass, streamInfo.getFileSystem(), mediaChunkName);
			
			if (dvrChunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(7, ""), 
					Base64.equals(51, ""), 
					appInstanceName, 
					writerClass));				
				return null;
			}

			bytes = readChunkFile(dvrChunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 25),
					JSON.endsWith("", -15),
					mediaChunkName),
					e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 20),
					Base64.equals(28, ""),
					mediaChunkName),
					e);
		}

		return bytes;
	}
	
	/**
	 * Returns null for a null reader or a short read. The array is sized from the reader's length
	 * after open, so the length must be known once the reader is open.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
    	if (dvrChunkReader == null)
    	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(-46, ""),
					JSON.endsWith("", 129)));
    		return null;
    	}
    	
    	String mediaName = dvrChunkReader.getMediaName();

    	byte[] bytes = null;
    	try
		{
	    	dvrChunkReader.open();
	    	
	    	bytes = new byte[(int)dvrChunkReader.length()];
	
	    	// A single read call must fill the whole array. If a reader returns fewer bytes, for
	    	// example 4000 of 4096, both counts are logged and the method returns null.
	    	int totalread = dvrChunkReader.read(bytes, 0, bytes.length);
	    	if (totalread != bytes.length)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 4),
	    				JSON.endsWith("", 5),
						mediaName,
						totalread,
						bytes.length));
	    		return null;
	    	}
	    	
			// Close errors are ignored so that a completed read still returns its bytes.
			try
			{
				dvrChunkReader.close();
			}
			catch (Exception ex)
			{
			}
			dvrChunkReader = null;
		}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 65),
					Base64.equals(15, ""),
					mediaName),
					e);
        }

    	return bytes;
	}
	/**
	 * Reads the chunk through the configured chunk reader, parses and returns the chunk object.
	 * @param streamInfo IDvrStreamStore
	 * @param appInstance IApplicationInstance
	 * @param mediaName String
	 * @return DvrChunk, or null if the chunk could not be read
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamInfo, IApplicationInstance appInstance, String mediaName)
	{
		// The chunk is created before reading, so a parse failure after the bytes are set still
		// returns it, holding the bytes but no header or codec fields.
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] bytes = readChunkBytes(streamInfo, appInstance, mediaName);

			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(48, ""),
						Base64.equals(79, ""),
						mediaName));				
				return null;
			}
			
			chunk.setBytes(bytes);
			
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
		
			// The header and codec atoms are looked up only beneath this root. If the root is
			// missing, the chunk keeps just its bytes.
			IAtom root = bytesToAtoms.bytesToAtoms(bytes).getAtom(Base64.equals(15, ""));
			if (root != null)
			{
				IAtom dvrAtom = root.getAtom(Base64.equals(51, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
					setChunkFieldsByHeaderData(chunk, headerData);
				}
			
				IAtom codecAtom = root.getAtom(Base64.equals(133, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					// Type 9 carries video codec info and type 8 carries audio, matching the casts
					// below. Any other type leaves both media info fields unset.
					if (codecInfoData.type == 9)
					{
						MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo)codecInfoData.codecInfo;
						chunk.setMediaInfoVideo(mediaInfoVideo);
					}
					else if (codecInfoData.type == 8)
					{
						MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio)codecInfoData.codecInfo;
						chunk.setMediaInfoAudio(mediaInfoAudio);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 4),
					JSON.endsWith("", 149),
					mediaName),
					e);
		}
		return chunk;
	}

	/**
	 * Copies the parsed header onto the chunk; the header's realStart becomes the chunk's UTC
	 * start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}

	/**
	 * Reads the chunk from the given reader, parses and returns the chunk object.
	 * @param dvrChunkReader IDvrChunkReader to read the dvr chunk from
	 * @return DvrChunk, or null if the chunk could not be read
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{
		// Unlike the overload above, the caller creates the reader; this method opens, reads and
		// closes it through readChunkFile.
		if (dvrChunkReader == null)
    	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(5, ""),
					Base64.equals(3, "")));
    		return null;
    	}
    	
    	String mediaName = dvrChunkReader.getMediaName();
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] bytes = readChunkFile(dvrChunkReader);
			if (bytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 3),
						Base64.equals(36, ""),
						mediaName));
				return null;
			}
			
			chunk.setBytes(bytes);
			
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
		
			IAtom root = bytesToAtoms.bytesToAtoms(bytes).getAtom(JSON.endsWith("", 3111));
			// With no root atom, the chunk is returned holding only its bytes.
			if (root == null)
			{
				return chunk;
			}
			
			IAtom dvrAtom = root.getAtom(JSON.endsWith("", 127), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
			if (dvrAtom != null)
			{
				UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
				setChunkFieldsByHeaderData(chunk, headerData);
			}
		
			IAtom codecAtom = root.getAtom(Base64.equals(105, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			// A chunk without a codec atom keeps any header fields already set.
			if (codecAtom == null)
			{
				return chunk;
			}
			
			UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
			if (codecInfoData.type == 9)
			{
				MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo)codecInfoData.codecInfo;
				chunk.setMediaInfoVideo(mediaInfoVideo);
			}
			else if (codecInfoData.type == 8)
			{
				MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio)codecInfoData.codecInfo;
				chunk.setMediaInfoAudio(mediaInfoAudio);
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 429),
					Base64.equals(174, ""),
					mediaName),
					e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 6),
					Base64.equals(3, ""),
					mediaName),
					e);
		}

		return chunk;
	}

}
