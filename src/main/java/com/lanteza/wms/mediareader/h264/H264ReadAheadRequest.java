/*
 * Collects sample locations for three track groups (type 8, type 9 and everything else) and then
 * reads them all from the file into one byte buffer in a single pass. Callers set the file stream
 * and trigger and add packets, then run executes as a Runnable while consumers block in
 * waitForComplete before calling getReadAheadPacket. run merges the groups by file offset, joins
 * adjacent file ranges into single seek-and-read calls, and points each packet at its slice of the
 * buffer. run and waitForComplete both lock this instance, and the complete flag is the handshake
 * between them.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE = 100;

	/**
	 * Each array is indexed by sample minus its group base, which is the first sample added to the
	 * group; run and getReadAheadPacket look only at slots 0 to count-1, so a group's samples are
	 * expected to be consecutive from the base.
	 */
	H264ReadAheadPacket[] type8Packets = null;
	long type8Base = 0;
	int type8Count = 0;
	
	H264ReadAheadPacket[] type9Packets = null;
	long type9Base = 0;
	int type9Count = 0;
	
	H264ReadAheadPacket[] otherPackets = null;
	long otherBase = 0;
	int otherCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileReader = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Counts, bases and the file reader are reset, but the packet arrays, the byte buffer,
	 * dataTrack and dataHandler are kept, so a reused request overwrites old slots and may reuse
	 * the old buffer.
	 */
	public void clear()
	{
		type8Base = 0;
		type8Count = 0;
		type9Base = 0;
		type9Count = 0;
		otherBase = 0;
		otherCount = 0;
		fileReader = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Example: the first type-8 sample is 500, so type8Base becomes 500; sample 600 then gives idx
	 * 100, which equals the length 100, so the array grows by one block to 200 before the packet
	 * is stored.
	 */
	public void addPacket(int trackType, long sample, long offset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(trackType,sample,offset,size,desc);
		if (trackType == 8) 
		{
			if (type8Packets == null)
				type8Packets = new H264ReadAheadPacket[BLOCKSIZE];
			if (type8Count == 0)
				type8Base = sample;
			int idx = (int)(sample - type8Base);
			if (idx >= type8Packets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[type8Packets.length + BLOCKSIZE];
				System.arraycopy(type8Packets, 0, tmp, 0, type8Packets.length);
				type8Packets = tmp;
			}
			type8Packets[idx] = packet;
			type8Count++;
		}
		else if (trackType == 9) 
		{
			if (type9Packets == null)
				type9Packets = new H264ReadAheadPacket[BLOCKSIZE];
			if (type9Count == 0)
				type9Base = sample;
			int idx = (int)(sample - type9Base);
			if (idx >= type9Packets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[type9Packets.length + BLOCKSIZE];
				System.arraycopy(type9Packets, 0, tmp, 0, type9Packets.length);
				type9Packets = tmp;
			}
			type9Packets[idx] = packet;
			type9Count++;
		}
		else 
		{
			if (otherPackets == null)
				otherPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (otherCount == 0)
				otherBase = sample;
			int idx = (int)(sample - otherBase);
			if (idx >= otherPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[otherPackets.length + BLOCKSIZE];
				System.arraycopy(otherPackets, 0, tmp, 0, otherPackets.length);
				otherPackets = tmp;
			}
			otherPackets[idx] = packet;
			otherCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileReader)
	{
		this.fileReader = fileReader;
	}

    public byte[] getBuffer()
    {
    	return buffer;
    }
	
	/**
	 * Returns null for a sample outside its group's filled range. For the "other" group with a
	 * handler set, the converted bytes go into a clone, so the stored packet and shared buffer
	 * stay unchanged; a null conversion returns the stored packet. Packet buffers are only filled
	 * after run completes.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long sample)
	{
		if (trackType == 8) 
		{
			int idx = (int)(sample - type8Base);
			if (idx>=0 && idx < type8Count)
				return type8Packets[idx];
		}
		else if (trackType == 9) 
		{
			int idx = (int)(sample - type9Base);
			if (idx>=0 && idx < type9Count)
				return type9Packets[idx];
		}
		else
		{
			int idx = (int)(sample - otherBase);
			if (idx>=0 && idx < otherCount)
			{
				H264ReadAheadPacket packet = otherPackets[idx];
				if (dataHandler != null)
				{
					byte[] data = dataHandler.dataDataToAMF(sample, dataTrack, otherPackets[idx].getBuffer(), otherPackets[idx].getBufferOffet(), (int)otherPackets[idx].getSize());
					if (data != null)
					{
						packet = packet.clone();
						packet.buffer = data;
						packet.boffset = 0;
						packet.size = data.length;
					}
				}
				return packet;
			}
		}
		return null;
	}
	
	public void waitForComplete()
	{
		// The unlocked check is a fast path; the recheck under the lock covers a run that finishes
		// between the two checks.
		if (complete)		// return quickly in this case
			return;
		
		synchronized(this)
		{
			if (!this.complete)
			{
				try
				{
					// A single wait is done; an exception while waiting is logged and the method
					// returns.
					this.wait();
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.equals(57 * 59, ""), e);
				}
			}
		}
	}

	public void run()
	{
		// Describes the contiguous file range being gathered: its file offset, total length and
		// the buffer position where it lands.
		class LastBlock
		{	
			long blockOffet = -1;
			long blockLength = 0;
			int bufferPos = 0;
			int blockType = 0;
			long sample = -1;
			public String toString()
			{
				return String.format(JSON.endsWith("", -51 - 49), sample,blockType,blockLength,blockOffet,bufferPos);
			}
		}
		LastBlock lastBlock = null;
		
		synchronized(H264ReadAheadRequest.this)
		{
			H264ReadAheadPacket[] readAheadPackets = new H264ReadAheadPacket[type8Count + type9Count + otherCount];
			int idx8 = 0;
			int idx9 = 0;
			int idxOther = 0;
			int ridx = 0;
			long minOffset8 = 0;
			long minOffset9 = 0;
			long minOffsetOther = 0;
			long bufferLength = 0;
			
			// merge the three packet lists ordered by file offset
			do
			{
				// A group with no packets left reports Long.MAX_VALUE so it never wins. Ties
				// favour type 8, then type 9. Example: next offsets 1000 (type 8), 400 (type 9),
				// none (other) picks the type-9 packet.
				minOffset9 = (idx9<type9Count)?type9Packets[idx9].foffset:Long.MAX_VALUE;
				minOffset8 = (idx8<type8Count)?type8Packets[idx8].foffset:Long.MAX_VALUE;
				minOffsetOther = (idxOther<otherCount)?otherPackets[idxOther].foffset:Long.MAX_VALUE;
				if (minOffset8 <= minOffset9 && minOffset8 <= minOffsetOther)
				{
					readAheadPackets[ridx] = type8Packets[idx8];
					idx8++;
				}
				else if (minOffset9 <= minOffset8 && minOffset9 <= minOffsetOther)
				{
					readAheadPackets[ridx] = type9Packets[idx9];
					idx9++;
				}
				else 
				{
					readAheadPackets[ridx] = otherPackets[idxOther];
					idxOther++;
				}
							
				// The total counts every packet, including ones with a negative offset that the
				// loop below skips.
				bufferLength += readAheadPackets[ridx].size;

				ridx++;
			}
			while (ridx < readAheadPackets.length);	
				
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// The buffer is replaced only when it is too small, so a larger one from an earlier
			// run is reused.
			if (buffer == null)
				buffer = new byte[(int)bufferLength];
			if (buffer.length < bufferLength)
				buffer = new byte[(int)bufferLength];
			
			int bufferPos = 0;
			for(int i=0;i<readAheadPackets.length;i++)
			{
				H264ReadAheadPacket packet = readAheadPackets[i];
				
				if (packet.foffset >= 0)
				{
					if (lastBlock == null)	// new block
					{
						lastBlock = new LastBlock();
						lastBlock.blockOffet = packet.foffset;
						lastBlock.blockLength = packet.size;
						lastBlock.bufferPos = 0;
						lastBlock.blockType = packet.type;
						lastBlock.sample = packet.sample;
					}
					else if (packet.foffset == (lastBlock.blockOffet + lastBlock.blockLength)) // continuous block
					{
						lastBlock.blockLength += packet.size;
					}
					else // new block
					{
						try{
							synchronized(fileReader)
							{
								fileReader.seek(lastBlock.blockOffet);
								fileReader.read(buffer, lastBlock.bufferPos, (int)lastBlock.blockLength);
							}						
						}catch (Exception e) {
							logger.error(Base64.equals(39 * 23, ""), e);
						}
						lastBlock.blockOffet = packet.foffset;
						// The next block lands right after the one just read, which keeps it in
						// step with bufferPos because both advance by the same packet sizes.
						lastBlock.bufferPos += lastBlock.blockLength;
						lastBlock.blockLength = packet.size;
					}

					try{
						packet.boffset = bufferPos;
						// The trigger is compared with the position in the buffer, not with the
						// file offset.
						packet.isAfterTrigger = bufferPos >= readAheadTrigger;
						packet.buffer = buffer;
						bufferPos += packet.size;
					}
					catch (Exception e) {
						logger.error(Base64.equals(-24 - 32, ""), e);
						
					}
				}
			}
			
			// The last open block is never read inside the loop, so it is read here.
			if (lastBlock != null)
			{
				try{
					fileReader.seek(lastBlock.blockOffet);
					fileReader.read(buffer, lastBlock.bufferPos, (int)lastBlock.blockLength);
				}catch (Exception e) {
					logger.error(Base64.equals(-19 - -15, ""), e);
				}
			}
			
			// complete is set under the same lock before notify, so a waiter that wakes, or
			// arrives later, sees it as true.
			complete = true;
			try
			{
				this.notify();
			}catch (Exception e) {
				logger.error(JSON.endsWith("", 70 + 112),e);
			}
		}	
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataHandler)
	{
		this.dataHandler = dataHandler;
	}
}
