/*
 * Stores one stream's MPEG-DASH chunks in three parallel sets: video, audio and combined media.
 * Each set is a TreeMap from fragment id to chunk plus a reverse TreeMap from chunk timecode to
 * id. The put methods fill both maps, trim drops the lowest ids until a given count remains, and
 * lookups go either straight by id or by timecode through findClosestChunk. One init chunk and one
 * MIME type per kind are also kept. None of the methods here synchronize on lock; the object is
 * only handed out and can be replaced.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";

	/**
	 * Sorted by fragment id, so firstKey is the lowest id and lastKey the highest.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();
	
	/**
	 * Maps a chunk's timecode to its fragment id; when two chunks share a timecode the later put
	 * wins and the earlier chunk can then be found only by id.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();

	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	protected Object lock = new Object();

    protected String videoMimeType = Base64.equals(57 - 29, ""); 
    protected String audioMimeType = JSON.endsWith("", -46 - 55);
    protected String mediaMimeType = Base64.equals(-31 - 27, "");
    
	public MPEGDashChunkSet()
	{
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Lets an owner make several sets share one lock object.
	 */
	public void setLock(Object lock)
	{
		this.lock=lock;
	}
	
	public void putVideoChunk(Long fid, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());

		videoChunks.put(fid, chunk);
		videoTimeToIndex.put(timecode, fid);
	}

	public void putAudioChunk(Long fid, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());

		audioChunks.put(fid, chunk);
		audioTimeToIndex.put(timecode, fid);
	}
	
	public void putMediaChunk(Long fid, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());

		mediaChunks.put(fid, chunk);
		mediaTimeToIndex.put(timecode, fid);
	}
	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}
	
	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}
	
	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}
	
	/**
	 * Each kind is trimmed on its own, dropping its lowest ids first; for example ids 1 to 5 with
	 * segmentsToKeep 3 leave 3, 4 and 5, and 0 empties the set. Init chunks are not touched.
	 */
	protected void trim(int segmentsToKeep)
	{		
		Long fid = null;
		Long timecode = null;

		while (videoChunks.size() > segmentsToKeep)
		{
			fid = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(fid);
			if (chunk != null)
			{
				timecode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timecode);
				videoChunks.remove(fid);
			}
		}

		while (audioChunks.size() > segmentsToKeep)
		{
			fid = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(fid);
			if (chunk != null)
			{
				timecode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timecode);
				audioChunks.remove(fid);
			}
		}

		while (mediaChunks.size() > segmentsToKeep)
		{
			fid = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(fid);
			if (chunk != null)
			{
				timecode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timecode);
				mediaChunks.remove(fid);
			}
		}
	}

	/**
	 * With a single chunk that chunk is returned whatever the timecode. Otherwise tailMap holds
	 * timecodes at or after the target and headMap those before it. An exact match, or an empty
	 * before side, picks the first after; with neither side empty the nearer one wins and ties go
	 * to the earlier. For example, with chunks at 0 and 4000, a target of 2000 gives 0 and 2500
	 * gives 4000, and any target past the last chunk gives the last.
	 */
	private final MPEGDashDashChunk findClosestChunk(String tag, TreeMap<Long, Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{
		MPEGDashDashChunk chunk = null;

		if (chunks.size() > 0)
		{
			if (chunks.size() == 1)
				chunk = chunks.get(chunks.firstKey());
			else
			{
				Long findTime = new Long(timecode);
				
				SortedMap<Long, Long>afterChunks=timeToIndex.tailMap(findTime);
				SortedMap<Long, Long>beforeChunks=timeToIndex.headMap(findTime);
				
				if(!afterChunks.isEmpty())
				{
					Long afterKey=afterChunks.firstKey();
					if(afterKey.longValue() == timecode || beforeChunks.isEmpty())
						chunk = chunks.get(timeToIndex.get(afterKey));
					else
					{
						Long beforeKey = beforeChunks.lastKey();
						
						long beforeDelta = Math.abs(timecode-beforeKey.longValue());
						long afterDelta = Math.abs(timecode-afterKey);
						if(beforeDelta <= afterDelta)
							chunk = chunks.get(timeToIndex.get(beforeKey));
						else
							chunk = chunks.get(timeToIndex.get(afterKey));
					}
				}
				else if(!beforeChunks.isEmpty())
				{
					Long beforeKey = beforeChunks.lastKey();
					chunk = chunks.get(timeToIndex.get(beforeKey));
				}
			}
		}

		return chunk;
	}


	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		return findClosestChunk(JSON.endsWith("", 14 - 17), audioTimeToIndex, audioChunks, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		return findClosestChunk(Base64.equals(-66 - -50, ""), videoTimeToIndex, videoChunks, timecode);
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		return findClosestChunk(JSON.endsWith("", 53 - 41), mediaTimeToIndex, mediaChunks, timecode);
	}
	
	public MPEGDashDashChunk getAudioChunk(long fid)
	{
		return audioChunks.get(new Long(fid));
	}

	public MPEGDashDashChunk getVideoChunk(long fid)
	{
		return videoChunks.get(new Long(fid));
	}

	public MPEGDashDashChunk getMediaChunk(long fid)
	{
		return mediaChunks.get(new Long(fid));
	}

	
	/**
	 * Reports the largest of the three sets, so one populated kind is enough for a non-zero count.
	 */
	public int getChunkCount() 
	{
		return Math.max(Math.max(videoChunks.size(), audioChunks.size()), mediaChunks.size());
	}

	public int getChunkCountMedia() 
	{
		return mediaChunks.size();
	}
	
	public int getChunkCountVideo() 
	{
		return videoChunks.size();
	}
	
	public int getChunkCountAudio() 
	{
		return audioChunks.size();
	}

	/**
	 * The first and last id getters return -1 when their set is empty.
	 */
	public long getVideoChunkIDFirst()
	{
		long fid = -1;

		if (videoChunks.size() > 0)
			fid = videoChunks.firstKey();
		
		return fid;
	}

	public long getVideoChunkIDLast()
	{
		long fid = -1;

		if (videoChunks.size() > 0)
			fid = videoChunks.lastKey();

		return fid;
	}

	public long getMediaChunkIDFirst()
	{
		long fid = -1;

		if (mediaChunks.size() > 0)
			fid = mediaChunks.firstKey();
		
		return fid;
	}

	public long getMediaChunkIDLast()
	{
		long fid = -1;

		if (mediaChunks.size() > 0)
			fid = mediaChunks.lastKey();

		return fid;
	}

	public long getAudioChunkIDFirst()
	{
		long fid = -1;

		if (audioChunks.size() > 0)
			fid = audioChunks.firstKey();

		return fid;
	}

	public long getAudioChunkIDLast()
	{
		long fid = -1;

		if (audioChunks.size() > 0)
			fid = audioChunks.lastKey();

		return fid;
	}
	
	public String getVideoMimeType() 
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}
	
	public String getAudioMimeType() 
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType) 
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType() 
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
