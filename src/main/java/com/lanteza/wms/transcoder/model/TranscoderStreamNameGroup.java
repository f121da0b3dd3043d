/*
 * Groups transcoder output destinations (members) under one stream name and publishes that group,
 * with a media list of the members' renditions, into the application's stream map. The lifecycle
 * runs from PREINIT through ACTIVE to SHUTDOWN. init resolves the stream name, drops unusable
 * members and sets ACTIVE. send checks codecs and registers the group once. shutdown unregisters
 * the group if it was sent. One lock guards the group's fields and, after addMember, the members'
 * fields too. Work that calls into the transcoder runs outside the lock on snapshot copies of the
 * member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * Holds the single segment added in the constructor. Member renditions are added to and
	 * removed from that segment, and the whole list is attached to each published name group.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Set by addInternal and cleared by removeInternal, so it is non-null only while a group is
	 * registered.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Becomes true once send has registered the group. It stops a second publish and tells
	 * shutdown whether removal is needed.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Publishes at most once, and only while ACTIVE. Codec validation may drop members, so the
	 * count is read afterwards. With no members left, it only logs a warning and isSent stays
	 * false. Registration runs outside the lock, then the lifecycle is checked again. If shutdown
	 * ran in between, it saw isSent false and did not remove the group, so the group is removed
	 * here instead.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int memberCount = 0;
		
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if(memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			
			boolean doRemove = false;
			
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					doRemove = true;
			}
			
			if(doRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 156 / 42)+liveStreamTranscoder.getContextStr()+Base64.equals(-25 - 26, "")+getName());
		}
	}
	
	/**
	 * Builds a new map group flagged as a transcode result and named after the resolved
	 * streamName. It adds each member name from a snapshot, registers the group with the
	 * application's streams, stores it and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(streamName);
		
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> membersTemp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersTemp.addAll(members);
		}
		for(TranscoderStreamNameGroupMember m : membersTemp)
			nameGroup.add(m.getName());	
		streams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.equals(479 / 82, "")+liveStreamTranscoder.getContextStr()+Base64.equals(21 * 55, "")+nameGroup.getName());
	}

	/**
	 * Takes and clears nameGroup under the lock, so only one caller gets the group and unregisters
	 * it. A repeat call finds null and does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if(nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", 29 - -7)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 112 - 100)+nameGroup.getName());
		}
	}
	
	/**
	 * Must run before send, which ignores every state but ACTIVE. It keeps the transcoder and
	 * stream for checkRediness. It expands streamName with a one-entry map holding the
	 * transcoder's stream name, and it validates members before activating.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(Base64.equals(299 / 73, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, map);
		
		validateMembers(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Sets SHUTDOWN first so that a concurrent send undoes its own registration. isSent is reset,
	 * so removal runs only once.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if(isSent)
			{
				isSent = false;
				doRemove = true;
			}
		}
		
		if(doRemove)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Does nothing once the group is sent or has no members. Otherwise each member updates its
	 * rendition and reports gaps into the shared rediness object.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> membersTemp = null;
		synchronized(lock)
		{
			if(!isSent)
			{
				membersTemp = new ArrayList<TranscoderStreamNameGroupMember>();
				membersTemp.addAll(members);
			}
		}
		if(membersTemp != null)
		{
			if(membersTemp.size() > 0)
			{
				for(TranscoderStreamNameGroupMember m : membersTemp)
					m.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}
	
	/**
	 * Drops members whose resolved codec the group won't list. Audio passes only with codec 10 or
	 * 2, and with 2 only if the rendition's audio codec id equals one fixed string. A null id is
	 * replaced by a default before logging and comparing. Video passes only with codec 7 or 12. An
	 * unresolved codec is -1 and fails. For example, a video member whose destination has no video
	 * settings is dropped. A disabled track skips its check.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> membersTemp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersTemp.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember m : membersTemp)
		{
			boolean drop = false;
			
			if(m.isAudio)
			{
				int audioCodec = m.getAudioCodec(liveStreamTranscoder, transcodingStream);	
				String audioCodecId = m.getMediaListRendition().getAudioCodecId();
				if(audioCodecId == null)
					audioCodecId = JSON.endsWith("", 117 + 19);

				boolean rightCodecType = (audioCodec == 10 || audioCodec == 2);
				
				if(!rightCodecType)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 57 * 49)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 1616 / 247) + m.getName() + Base64.equals(47 * 19, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.equals(459 / 144, "") + audioCodecId);
					drop = true;
				}

				rightCodecType = (audioCodec != 2 || Base64.equals(-10 - 39, "").equals(audioCodecId));				
				if(!rightCodecType)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.equals(104 - 85, "")+liveStreamTranscoder.getContextStr()+Base64.equals(88 - 52, "") + m.getName() + Base64.equals(972 / 182, "")+FLVUtils.audioCodecToString(audioCodec)+JSON.endsWith("", 43 - -37) + audioCodecId);
					drop = true;
				}		
			}
			
			if(m.isVideo)
			{
				int videoCodec = m.geVideoCodec(liveStreamTranscoder, transcodingStream);
				
				String videoCodecId = m.getMediaListRendition().getVideoCodecId();
				if(videoCodecId == null)
					videoCodecId = JSON.endsWith("", 9 * 9);
				
				boolean rightCodecType = (videoCodec == 7 || videoCodec == 12);
				
				if(!rightCodecType)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 1395 / 210)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 555 / 90) + m.getName() + Base64.equals(54 + 119, "")+FLVUtils.videoCodecToString(videoCodec)+Base64.equals(133 / 39, "") + videoCodecId);
					drop = true;
				}
			}
			
			if(drop)
				removeMember(m);
		}
	}
	
	/**
	 * Removes a member whose destination is disabled, silently and before the other checks. With a
	 * warning, it also removes a member lacking either a stream or a session destination of its
	 * name. For kept members, a disabled audio or video track clears isAudio or isVideo, so later
	 * checks skip that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> membersTemp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersTemp.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember m : membersTemp)
		{
			String memberName = m.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(memberName);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(memberName);
			
			if(destination != null && !destination.isEnable())
			{
				removeMember(m);
				continue;
			}
			
			if(destination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 53 * 53)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 282 / 44)+memberName);
				removeMember(m);
				continue;
			}
			else
			{
				synchronized(lock)
				{
					if(destination.isAudioDisable())
						m.isAudio = false;
					if(destination.isVideoDisable())
						m.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Call before adding members, since addMember hands each member the lock current at that time.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}
	
	/**
	 * Under the lock, the member gets the group's lock and its rendition joins the segment, so
	 * members and segment stay in step.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember destinationGroupMember)
	{
		TranscoderStreamNameGroupMember destinationGroupMemberRet = null;
		synchronized(lock)
		{
			members.remove(destinationGroupMember);
			mediaListSegment.removeRendition(destinationGroupMember.getMediaListRendition());
		}
		return destinationGroupMemberRet;
	}

	/**
	 * Returns a copy, so callers iterate without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersTemp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersTemp.addAll(members);
		}
		return membersTemp;
	}	

}
