/*
 * Puts read-ahead double buffering in front of another reader. The virtual host's IOScheduler
 * fills the next chunk in the background while read and write serve bytes from the current one.
 * The reading thread owns currentBuffer, while prefetchChunk is filled by executeIORequest on a
 * scheduler thread and handed back through readyChunk. locateChunk swaps the two buffers, so no
 * bytes are copied between them. All coordination with the background read goes through
 * ioRequest's monitor and state; open must run before reading, and close waits out a running
 * request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper
implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 65536;
	public static final int DEFAULT_READAHEADTRIGGER = 32768;
	public static final int BUFFERPADDING = 0;

	private long position = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
	private IRandomAccessReader source = null;
	private IMediaStream stream = null;
	
	private long totalLength = 0;

	private IORequest  ioRequest = null;
	private FileChunk  prefetchChunk = null;
	private byte       currentBuffer[] = null;
	private int        currentLength = 0;
	/**
	 * Stays -1 until the first chunk is taken, which makes read and write call locateChunk.
	 */
	private long       currentChunkPos = -1;
	/**
	 * Set once read-ahead has been decided for the current chunk and direction. A chunk change or
	 * direction change clears it, so the next read or write plans again.
	 */
	private boolean    windowPrimed = false;
	private FileChunk  requestChunk = null;
	private FileChunk  readyChunk = null;
	private IOScheduler scheduler = null;
	private boolean    running = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader source, int bufferSize, int readAheadTrigger)
	{
		this.source = source;
		this.stream = stream;
		// The length is captured once: the range checks in read and write use this value, while
		// length() asks the source each time.
		totalLength = source.length();
		
		ioRequest = new IORequest(this);
		
		if(stream != null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		// prefetchChunk and currentBuffer are the two buffers that locateChunk trades back and
		// forth.
		prefetchChunk = new FileChunk(0,this.bufferSize);
		prefetchChunk.allocate();
		currentBuffer = new byte[this.bufferSize];
	}

	public void open()
	throws IOException
	{
		running = true;
		// Waits out any outstanding request before reusing prefetchChunk, then queues the first
		// chunk at position 0.
		awaitChunk(-1);
		prefetchChunk.setPos(0);
		requestChunk = prefetchChunk;
		scheduler.execute(ioRequest);
	}


	public void close()
	{
		boolean done = false;
		synchronized(ioRequest)
		{
			// Unless the request is in state 2, clearing running is enough, because a request that
			// starts later returns at once. In state 2, close waits for the request to complete
			// before clearing running.
			if(ioRequest.getState() != 2)
			{
				running = false;
				done = true;
			}
		}
		if(!done)
		{
			awaitChunk(-1);
			synchronized(ioRequest)
			{
				running = false;
			}
		}
	}

	/**
	 * Fills requestChunk from the source with as many bytes as its buffer holds, starting at the
	 * chunk's position. Only a read that returns bytes publishes the chunk as readyChunk. After an
	 * exception the chunk keeps its old length and is not published.
	 */
	public void executeIORequest()
	{
		if(!running)
			return;

		IRandomAccessReader src = source;
		if(src == null)
			return;

		FileChunk chunk = requestChunk;
		if (chunk != null)
		{
			int rdsize = 0;
			byte buf[] = chunk.getBuffer();
			if(buf != null)
			{
				int bsize = buf.length;
				try{
					src.seek(chunk.getPos());
					rdsize = src.read(buf, 0, bsize);
					chunk.setLength(rdsize);
				}
				catch(Exception e){ WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.equals(417 / 107, ""), e);}
			}
			if(rdsize > 0)
				readyChunk = chunk;
		}
	}

	/**
	 * With chunkPosReq >= 0, a request that is still queued is retargeted and true is returned, so
	 * the caller need not submit again. Otherwise it blocks on ioRequest's monitor while the
	 * request is not in state 0, marking the client as waiting for I/O, and returns false.
	 */
	private final boolean awaitChunk(long chunkPosReq)
	{
		if(chunkPosReq >= 0)
		{
			synchronized(ioRequest)
			{
				// If a request is still queued, just move it to the new position
				if(ioRequest.getState() == 1 && requestChunk != null)
				{
					requestChunk.setPos(chunkPosReq);
					return true;
				}
			}
		}

		try
		{
			synchronized(ioRequest)
			{
				if(ioRequest.getState() != 0)
				{
					Client clnt = null;
					if(stream != null)
						clnt = (Client)stream.getClient();
					if(clnt != null)
					{
						clnt.touch();
						clnt.incWaitingForIOCount();
					}
					try{ ioRequest.wait(); }
					catch(Exception e){ WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.endsWith("", 52 - -1), e);}
					if(clnt != null)
					{
						clnt.touch();
						clnt.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.equals(17 - -55, ""), e);}
		return false;
	}

	/**
	 * Makes the chunk holding readPos current. It first takes any ready chunk. If that misses, it
	 * queues one prefetch and tries once more, logging an error and returning false if the second
	 * chunk also misses.
	 */
	private final boolean locateChunk(long readPos, int readLen)
	{
		FileChunk chunk;

		// Wait for pending I/O and check whether the completed chunk holds
		// the read position. If not, schedule the forward or backward chunk.
		boolean secondTry = false;
		for(;;)
		{
			awaitChunk(-1);
			chunk = readyChunk;
			if(chunk != null)
			{
				long chunkPos = chunk.getPos();
				long chunkLen = chunk.getLength();
				if(readPos < chunkPos || readPos >= chunkPos + chunkLen)
					chunk = null;

				// readyChunk is consumed even when it misses, so a chunk is never offered twice.
				readyChunk = null;
			}
			
			// If we found our chunk break out
			if(chunk != null)
				break;

			// If this is our second try through the loop we have an error
			if(secondTry)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.equals(-70 + 99, "")+source.getMediaName()+JSON.endsWith("", 338 / 66)+readPos+""+readLen);
				return false;
			}

			// Doesn't seem to be an existing chunk that satisfies the read. Set
			// up for active I/O. Determine if we are moving forward or
			// backward and adjust the chunk start position. If we are at the
			// end of the file position the start at the buffer before the
			// end of the file.
			long nxtpos = 0;
			// Example with bufferSize 65536 and currentChunkPos 131072: reading 200000 moves
			// forward to 196608, which covers it. Reading 300000 lies past that next chunk, so the
			// new chunk starts at 300000, and reading 70000 moves back to 65536. Clamping then
			// keeps the chunk inside the file; with totalLength 250000, a start of 196608 becomes
			// 184464.
			if(readPos < currentChunkPos)
			{
				nxtpos = currentChunkPos-bufferSize;
				if(readPos < nxtpos)
					nxtpos = readPos;
			}
			else
			{
				nxtpos = currentChunkPos+bufferSize;
				if(readPos >= nxtpos+bufferSize)
					nxtpos = readPos;
			}

			if(nxtpos < 0)
				nxtpos = 0;
			if(nxtpos + bufferSize > totalLength)
				nxtpos = totalLength - bufferSize;

			prefetchChunk.setPos(nxtpos);
			requestChunk = prefetchChunk;
			scheduler.execute(ioRequest);
			secondTry = true;
		}

		// The ready chunk's buffer becomes current and the old current buffer goes back into the
		// chunk, so the next prefetch fills the buffer just released.
		currentLength   = chunk.getLength();
		currentChunkPos = chunk.getPos();
		byte currentBuf[] = currentBuffer;
		currentBuffer   = chunk.getBuffer();
		// Put our previous buffer back into the chunk
		chunk.setBuffer(currentBuf);
		windowPrimed = false;
		return true;
	}

	public long getFilePointer()
	{
		return position;
	}

	/**
	 * In direction 1, once pos passes readAheadTrigger bytes into the current chunk, it prefetches
	 * the chunk right after it; with the defaults, a chunk at 0 and pos 40000 gives 65536. Any
	 * other direction prefetches the chunk before the current one while pos is within its first
	 * readAheadTrigger bytes. Until that point windowPrimed stays false, so each call checks
	 * again.
	 */
	private final void scheduleReadAhead(long pos)
	{
		long trgp = -1;
		if(direction == 1)
		{
			if(pos > currentChunkPos+readAheadTrigger)
			{
				trgp = currentChunkPos+bufferSize-BUFFERPADDING;
			}
		}
		else
		{
			if(pos < currentChunkPos+readAheadTrigger)
			{
				trgp = currentChunkPos-bufferSize+BUFFERPADDING;
			}
		}
		if(trgp != -1)
		{
			if(trgp < 0)
				trgp = 0;
			if(trgp + bufferSize > totalLength)
				trgp = totalLength - bufferSize;
			if(trgp < 0)
				trgp = 0;

			// After clamping, the target can equal the current chunk, as happens at either end of
			// the file. Then nothing is fetched, but the window still counts as primed.
			if(trgp != currentChunkPos)
			{
				// A queued request is moved to trgp. Otherwise awaitChunk has waited for the
				// running request, and a new one is submitted.
				if(!awaitChunk(trgp))
				{
					prefetchChunk.setPos(trgp);
					requestChunk = prefetchChunk;
					scheduler.execute(ioRequest);
				}
			}
			windowPrimed = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		// A direction change discards the current plan, so read-ahead is recomputed for the new
		// direction from the current position.
		boolean dirChange = this.direction != direction;
		this.direction = direction;
		if(dirChange)
			windowPrimed = false;
		if(!windowPrimed)
			scheduleReadAhead(position);
	}

	public void seek(long pos)
	{
		position = pos;
	}

	/**
	 * Uses the same chunk walk as read, but sends the bytes to outstream. The result sums
	 * outstream's return values and is -1 only if nothing was written and no chunk could be found.
	 */
	public int write(IFasterByteArrayOutputStream outstream, int off, int len, int flags, int options)
	{
		// make sure we are open and in a valid position
		if (source == null || totalLength <= 0 || position >= totalLength)
			return -1;
		else if (len == 0)
			return 0;
		else if (position + len > totalLength)
			len = (int)(totalLength-position);

		if (currentChunkPos < 0)
			awaitChunk(-1);
		
		int totalWritten = 0;
		
		for(;;)
		{
			if (currentChunkPos < 0 || position < currentChunkPos || position + len > currentChunkPos + currentLength)
			{
				if (position < currentChunkPos || position + 1 > currentChunkPos + currentLength)
				{
					// We don't currently have this chunk!
					if(!locateChunk(position, len))
					{
						if(totalWritten == 0)
							totalWritten = -1;
						break;
					}
					continue;
				}

				// We have some, but doesn't contain everything
								
				int writelen = currentLength - (int)(position - currentChunkPos);
				
				totalWritten += outstream.write(currentBuffer, (int)(position - currentChunkPos), writelen, off, flags, options);

				position += writelen;
				len -= writelen;
				off += writelen;
			}
			else
			{
				// Entire request is in the current buffer
				totalWritten += outstream.write(currentBuffer, (int)(position - currentChunkPos), len, off, flags, options);
				position += len;
				off += len;
				break;
			}
		}

		if(!windowPrimed)
			scheduleReadAhead(position);
		
		return totalWritten;
	}

	/**
	 * Copies into buf from the current chunk and spans chunks when the request runs past its end.
	 * A request past the end of file is clamped: totalLength 1000, position 990 and len 50 reads
	 * 10. Returns -1 at or past the end, or when no byte was read because no chunk held position.
	 */
	public int read(byte buf[], int off, int len)
	{
		// make sure we are open and in a valid position
		if (source == null || totalLength <= 0 || position >= totalLength)
			return -1;
		else if (len == 0)
			return 0;
		else if (position + len > totalLength)
			len = (int)(totalLength-position);

		int totl = len;
		int totalRead = 0;
		if(currentChunkPos < 0)
			awaitChunk(-1);
		for(;;)
		{
			if (currentChunkPos < 0 || position < currentChunkPos || position + len > currentChunkPos + currentLength)
			{
				// position + 1 > end means position is at or past the chunk's end. That case, or
				// position before the chunk, needs a new chunk; otherwise the chunk's tail is
				// copied and the loop continues with the rest.
				if (position < currentChunkPos || position + 1 > currentChunkPos + currentLength)
				{
					// We don't currently have this chunk!
					if(!locateChunk(position, len))
					{
						if(totalRead == 0)
							totalRead = -1;
						break;
					}
					continue;
				}

				// We have some, but doesn't contain everything
				int readlen = currentLength - (int)(position - currentChunkPos);
				
				System.arraycopy(currentBuffer, (int)(position - currentChunkPos), buf, off, readlen);

				position += readlen;
				len -= readlen;
				off += readlen;
				totalRead += readlen;
			}
			else
			{
				// Entire request is in the current buffer
				System.arraycopy(currentBuffer, (int)(position - currentChunkPos), buf, off, len);
				position += len;
				off += len;
				totalRead += len;
				break;
			}
		}

		if(!windowPrimed)
			scheduleReadAhead(position);
		return totalRead;
	}

	public boolean exists()
	{
		return source.exists();
	}

	public String getBasePath()
	{
		return source.getBasePath();
	}

	public String getMediaExtension()
	{
		return source.getMediaExtension();
	}

	public String getMediaName()
	{
		return source.getMediaName();
	}

	public String getPath()
	{
		return source.getPath();
	}

	public boolean isOpen()
	{
		return source.isOpen();
	}

	public long length()
	{
		return source.length();
	}

	public long lastModified()
	{
		return source.lastModified();
	}

	/**
	 * Empty; the identifying getters delegate to the wrapped source instead.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
	}
}
