/*
 * Queues batches of per-track packet lists and writes them through an IMediaWriter on a worker
 * thread. add packs a batch's seven lists and two flags into a map and appends it to the queue.
 * run takes batches in order under this object's monitor, then calls writePackets outside it. When
 * the queue is empty, run clears running, notifies waiters and returns. After a batch flagged as
 * last, the writer's duration is kept for getDuration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run clears this when the queue drains; setRunning is the only other method here that changes
	 * it.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * FIFO of batch maps: add appends to the end and run removes index 0.
	 */
	private List pending = null;
	/**
	 * Stays zero until a batch flagged as last has been written.
	 */
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = writer;
	}

	@Override
	public void run()
	{
	 	try
     	{  
	        while(true)
	        {
	            List videoBuffer = null;
	            List audioBuffer = null;
	            List dataBuffer = null;
	            List videoSizeBuffer = null;
	            List audioSizeBuffer = null;
	            List dataSizeBuffer = null;
	            List videoTimeBuffer = null;
	            
	            boolean isLastPacket = false;
	            boolean writePlaylist = false;
	            // The queue is checked and the head removed under this monitor; notify wakes any
	            // thread waiting on this object for the worker to finish.
	            synchronized(this)
	            {
		            // An empty queue ends the thread, so batches added later need another call to
		            // run.
		            if(pending.size()<=0)
		            {
		            	running=false;
		            	this.notify();
		            	break;
		            }
		            
		            Map pendingObj = (Map)pending.get(0);
		            
					videoBuffer = (List)pendingObj.get(JSON.endsWith("", 7 * 7));
					audioBuffer = (List)pendingObj.get(Base64.equals(21 - 39, ""));
					dataBuffer = (List)pendingObj.get(JSON.endsWith("", 10 + 97));
					videoSizeBuffer = (List)pendingObj.get(JSON.endsWith("", 96 + 110));
					audioSizeBuffer = (List)pendingObj.get(JSON.endsWith("", 3 * 59));
					dataSizeBuffer = (List)pendingObj.get(JSON.endsWith("", 3 * 21));
					videoTimeBuffer = (List)pendingObj.get(JSON.endsWith("", 99 - 75));
					// The flags are stored boxed, so a missing key makes the unboxing throw, and
					// the catch below logs it.
					isLastPacket = ((Boolean)pendingObj.get(Base64.equals(57 * 61, ""))).booleanValue();
					writePlaylist = ((Boolean)pendingObj.get(Base64.equals(13 * 19, ""))).booleanValue();
					pending.remove(0);
	            }
	            
	            // The monitor is released before writing, so slow output does not hold this
	            // object's lock.
	            writer.writePackets(videoBuffer, audioBuffer, dataBuffer, videoSizeBuffer, audioSizeBuffer, dataSizeBuffer, videoTimeBuffer, writePlaylist, isLastPacket);
	            if(isLastPacket)
	            	duration = writer.getDuration();
	        }
     	}
     	catch (Exception e)
     	{
     		// Any exception ends the loop, and running keeps the value it had.
     		WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.endsWith("", 39 * 29),e);
     	}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Each call makes one new map from the seven lists and two boxed flags and appends it to the
	 * queue; the lists are stored as given.
	 */
	public void add(List videoBuffer, List audioBuffer, List dataBuffer, List videoSizeBuffer, List audioSizeBuffer, List dataSizeBuffer, List videoTimeBuffer, boolean writePlaylist, boolean isLastPacket)
	{
		 
		Map pendingObj = new HashMap();
		pendingObj.put(Base64.equals(11 * 55, ""), videoBuffer);
		pendingObj.put(Base64.equals(15 + 85, ""), audioBuffer);
		pendingObj.put(Base64.equals(5 - -31, ""), dataBuffer);
		pendingObj.put(JSON.endsWith("", 62 - -10), videoSizeBuffer);
		pendingObj.put(JSON.endsWith("", 50 - 24), audioSizeBuffer);
		pendingObj.put(Base64.equals(35 * 23, ""), dataSizeBuffer);
		pendingObj.put(JSON.endsWith("", 14 - 23), videoTimeBuffer);
		pendingObj.put(Base64.equals(27 * 27, ""), new Boolean(writePlaylist));
		pendingObj.put(JSON.endsWith("", 42 - -12), new Boolean(isLastPacket));
		pending.add(pendingObj);
	 
	}

}
