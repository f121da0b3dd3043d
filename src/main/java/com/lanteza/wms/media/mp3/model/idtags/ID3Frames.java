/*
 * Holds an ordered set of ID3v2 frames and converts it to and from a tag laid out as an optional
 * 10-byte header, the frames back to back, and an optional 10-byte footer. Each frame is stored
 * twice: in insertion order in a list, and grouped by the frame's map id in a map. Every instance
 * method reads or writes both under one shared lock. Serialization first adds up the frame sizes
 * to size the buffer, then writes header, frames and footer in that order. The static deserialize
 * walks frames until it meets padding, a failed frame or the end of the declared size.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final byte[] STARTCODE_ID3 = {};
	public static final byte[] STARTCODE_3DI = {};
	/**
	 * 256*4 gives 1024, which both header and footer write as a two-byte field.
	 */
	public static final int ID3HEADER_VERSION = 256*4;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	/**
	 * These are single-bit values for the one-byte flags field; serialize ORs in the
	 * footer-present bit itself whenever it writes a footer.
	 */
	public static final int ID3HEADERFLAGS_UNSYNC = 128;
	public static final int ID3HEADERFLAGS_EXTENDED = 64;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 32;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 16;
	
	/**
	 * Groups frames by getMapIdStr(); a key exists only while its list is non-empty, because
	 * removeFrame drops lists that become empty.
	 */
	private Map<String, List<IID3V2Frame>> framesByMapId = new HashMap<String,List<IID3V2Frame>>();
	/**
	 * Insertion order here is the order frames are serialized in, and it is the source for
	 * getFrames, isEmpty and getSize.
	 */
	private List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
	private Object lock = new Object();
	
	/**
	 * Returns the same monitor every method locks, so a caller can synchronize on it to make
	 * several calls atomic; Java monitors are reentrant, so those calls still work while it is
	 * held.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
    	synchronized(lock)
    	{
            framesByMapId.clear();
            frameList.clear();
    	}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frameList.size() <= 0;
		}
	}
	
	/**
	 * Appends to both the list and the id group; putting the same frame twice makes it appear
	 * twice in each, with no deduplication.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			String id = frame.getMapIdStr();
			List<IID3V2Frame> frameById = framesByMapId.get(id);
			if (frameById == null)
			{
				frameById = new ArrayList<IID3V2Frame>();
				framesByMapId.put(id, frameById);
			}
			frameById.add(frame);
			frameList.add(frame);
		}
	}
	
	/**
	 * The map id is recomputed from the frame at removal time, so it must equal the id the frame
	 * had when put, or its grouped copy stays behind. Returns the frame only if the list held an
	 * equal element by equals, otherwise null.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			String id = frame.getMapIdStr();
			List<IID3V2Frame> frameById = framesByMapId.get(id);
			if (frameById != null)
			{
				frameById.remove(frame);
				if (frameById.size() <= 0)
					framesByMapId.remove(id);
			}
			
			if (frameList.remove(frame))
				return frame;
			
			return null;
		}
	}

	/**
	 * The copy is taken under the lock, so later changes to this object don't show in the returned
	 * list.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();

		synchronized(lock)
		{
			ret.addAll(frameList);
		}
		
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();

		synchronized(lock)
		{
			ret.addAll(framesByMapId.keySet());
		}
		
		return ret;
	}

	/**
	 * Returns null, not an empty list, when no frame has that map id; otherwise it returns a copy.
	 */
	public List<IID3V2Frame> getFramesById(String mapidStr)
	{
		List<IID3V2Frame> ret = null;

		synchronized(lock)
		{
			List<IID3V2Frame> frames = framesByMapId.get(mapidStr);
			if (frames != null)
			{
				ret = new ArrayList<IID3V2Frame>();
				ret.addAll(frames);
			}
		}
		
		return ret;
	}
	
	/**
	 * This sum sets the buffer length in serialize, so each frame's getSize must equal the number
	 * of bytes its serialize writes.
	 */
	public int getSize()
	{
		synchronized(lock)
		{
			int size = 0;
			
			for(IID3V2Frame frame : frameList)
			{
				size += frame.getSize();
			}
			
			return size;
		}
	}
	
	/**
	 * Writes the frames back to back from offset and returns the byte count; if a frame throws,
	 * the warning is logged and the count up to the previous frame is returned.
	 */
	public int serializeTags(byte[] buffer, int offset)
	{
		synchronized(lock)
		{
			int pos = 0;
	    	try
	    	{
				for(IID3V2Frame frame : frameList)
				{
					pos += frame.serialize(buffer, offset+pos);
				}
	    	}
	    	catch (Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.endsWith("", -56 - -39), e);
	    	}
	    	return pos;
		}
	}

    /**
     * Writes ten bytes, matching ID3HEADER_SIZE: three bytes of a fixed marker string, the
     * two-byte version, the low byte of flags, and size written by ID3V2Utils over four bytes.
     * When serialize calls it, size counts only the frame bytes, not the header or footer.
     */
    public static int serializeHeader(byte[] buffer, int offset, int flags,int size)
    {
    	int pos = 0;
    	
    	try
    	{
	    	System.arraycopy(JSON.endsWith("", 57 * 35).getBytes(), 0, buffer, offset+pos, 3);
	    	pos+=3;
	    	BufferUtils.intToByteArray(ID3HEADER_VERSION , buffer, offset+pos, 2);
	    	pos+=2;
	    	buffer[ (offset+pos) ] = (byte)(flags&0x000000FF);
	    	pos++;
	    	ID3V2Utils.intToByteArraySafeSync(size , buffer, offset+pos, 4);
	    	pos+=4;
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.endsWith("", 566 / 103), e);
    	}
    	return pos;

    }
    
    /**
     * Uses the same ten-byte layout as serializeHeader but a different three-byte marker; from
     * serialize it gets the same flags and size as the header.
     */
    public static int serializeFooter(byte[] buffer, int offset, int flags,int size)
    {
    	int pos = 0;
    	
    	try
    	{
	    	System.arraycopy(JSON.endsWith("", 51 + 105).getBytes(), 0, buffer, offset+pos, 3);
	    	pos+=3;
	    	BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+pos, 2);
	    	pos+=2;
	    	buffer[ (offset+pos) ] = (byte)(flags&0x000000FF);
	    	pos++;
	    	ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+pos, 4);
	    	pos+=4;
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals(20 - 10, ""), e);
    	}
    	return pos;
    }
    
    public byte[] serialize()
    {
    	// Writes frames only, with no header or footer and flags 0.
    	return serialize(false,false,0);
    }

    public byte[] serialize(boolean writeHeader,boolean writeFooter,int flags)
    {
    	synchronized(lock)
    	{
    		byte []buffer = null;
    		
	    	try
	    	{
                if (writeFooter)
                	flags = flags | ID3HEADERFLAGS_FOOTERPRESENT;

                // getSize locks the same monitor again, which Java allows for the thread that
                // already holds it.
                int tagsize = getSize();
	            int len = tagsize, pos=0;
	            
	            if (writeHeader)
	            {
		            len += ID3HEADER_SIZE;
	            }
	            if (writeFooter)
	            {
	            	len += ID3FOOTER_SIZE;
	            }
	            
	            // For example, frames totalling 200 bytes with both header and footer give len
	            // 220: the header at 0, frames from 10 and the footer at 210.
	            buffer = new byte[len];
		    	
	            if (writeHeader)
	            {
		            pos += serializeHeader(buffer, pos, flags, tagsize);
	            }
	            
	            pos += serializeTags(buffer, pos);
	            
	            if (writeFooter)
	            {
		            pos += serializeFooter(buffer, pos, flags, tagsize);
	            }
	    	}
	    	catch (Exception e)
	    	{
	        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals(342 / 102, ""), e);
	    	}
	    	
	    	// On an exception the buffer is returned filled only as far as writing got, or as null
	    	// if the failure came before allocation.
	    	return buffer;
    	}
    }
    
    /**
     * Compares the three bytes at offset with the start code; with fewer than three bytes
     * available the result is false.
     */
    public static boolean isID3Header(byte[] buffer, int offset, int len)
    {
    	if (len >= 3)
    	{
            return (buffer[(offset+0)]==STARTCODE_ID3[0] && buffer[(offset+1)]==STARTCODE_ID3[1] && buffer[(offset+2)]==STARTCODE_ID3[2]);
    	}
    	return false;
    }
    
    public static boolean isID3Footer(byte[] buffer, int offset, int len)
    {
    	if (len >= 3)
    	{
            return (buffer[(offset+0)]==STARTCODE_3DI[0] && buffer[(offset+1)]==STARTCODE_3DI[1] && buffer[(offset+2)]==STARTCODE_3DI[2]);
    	}
    	return false;
    }

    
    /**
     * Returns the whole tag length, 10 plus the declared size plus 10 more if the footer flag is
     * set, when the tag fits within len, else 0. For example, declared size 100 with the footer
     * flag gives tagsize 110 and a result of 120 when len is at least 120.
     */
    public static int deserializeGetSize(byte[] buffer, int offset, int len)
    {
    	int pos = 0, flags = 0, size = 0, extsize = 0,tagsize = 0;
    	
    	try
    	{
	        if (pos + ID3HEADER_SIZE > len)
	        {
	            return 0;
	        }
	        
	        if (!(buffer[(offset+pos+0)]==STARTCODE_ID3[0] && buffer[(offset+pos+1)]==STARTCODE_ID3[1] && buffer[(offset+pos+2)]==STARTCODE_ID3[2]))
	        {
	        	return 0;
	        }
	        
           	pos += 3;
            @SuppressWarnings("unused")
			long version = BufferUtils.byteArrayToInt(buffer, offset+pos,2);
            pos += 2;
            flags = BufferUtils.byteArrayToInt(buffer, offset+pos,1);
            pos += 1;
            size = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset+pos, 4);
            pos += 4;
            // extsize stays 0, so tagsize is the declared size plus only the optional footer.
            tagsize = size + extsize;
            
            if((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
                tagsize += ID3FOOTER_SIZE;

            if (pos + tagsize > len)
            {
                return 0;
            }

            pos += tagsize;
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.endsWith("", 36 - 12), e);
    	}
        return pos;
    	
    }
    
    
    /**
     * Returns len 0 and frames null when no complete tag starts at offset; otherwise len is the
     * full tag length, the same value deserializeGetSize computes.
     */
    public static ID3DeserializeFramesResult deserialize(byte[] buffer, int offset, int len)
    {
    	ID3Frames ret = null;
    	int pos = 0, flags = 0, size = 0, extsize = 0,tagsize = 0;
    	
    	try
    	{
	        if (pos + ID3HEADER_SIZE > len)
	        {
	            pos = 0;
	        }
	        else if (!(buffer[(offset+pos+0)]==STARTCODE_ID3[0] && buffer[(offset+pos+1)]==STARTCODE_ID3[1] && buffer[(offset+pos+2)]==STARTCODE_ID3[2]))
	        {
	        	pos = 0;
	        }
	        else
	        {
	           	pos += 3;
	            @SuppressWarnings("unused")
				long version = BufferUtils.byteArrayToInt(buffer, offset+pos,2);
	            pos += 2;
	            flags = BufferUtils.byteArrayToInt(buffer, offset+pos,1);
	            pos += 1;
	            size = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset+pos, 4);
	            pos += 4;
	            tagsize = size + extsize;
	            
	            if((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
	                tagsize += ID3FOOTER_SIZE;

	            if (pos + tagsize > len)
	            {
	                pos = 0;
	            }
	            else
	            {
		            ret = new ID3Frames();
		            
		            // pos counts from offset, so the loop stays inside the header plus the
		            // declared size and never reaches the footer.
		            while(pos < ID3HEADER_SIZE + size)
		            {
		            	if (buffer[offset+pos] == 0) // padding after the last frame
		            		break;
		           		ID3DeserializeFrameResult ret1 = null;
		           		try
		           		{
		           			// The third argument is an absolute end index, offset+10+size, so no
		           			// frame is read past the tag body.
		           			ret1 = ID3V2FrameBase.deserializeFrame(buffer, offset+pos, offset+ID3HEADER_SIZE+size);
		           		}
		           		catch (Exception e)
						{
				        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals(39 * 7, ""), e);
						}
		           		// A frame that throws or reports zero length stops the walk but keeps the
		           		// frames read so far; a result with no frame still moves pos on by its
		           		// length.
		           		if (ret1 == null || ret1.len <= 0)
		           			break;
		           		if (ret1.frame != null)
		           			ret.putFrame(ret1.frame);
		           		pos += ret1.len;
		            }

		            // consumed length is the header plus the declared tag size
		            pos = ID3HEADER_SIZE + tagsize;
	            }
	        }
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.equals(23 * 29, ""), e);
    	}

    	ID3DeserializeFramesResult ret2 = new ID3DeserializeFramesResult();
    	ret2.frames = ret;
    	ret2.len = pos;
    	
    	return ret2;
    	
    }
}
