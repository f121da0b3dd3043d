/*
 * Plays a VOD stream from a playlist. Naming calls edit the Playlist, and every play, pause, seek,
 * buffer and reset call goes to a PlaylistPlayer. That player is built in init around the same
 * Playlist instance, so it sees each edit. init must run first, because playlistPlayer stays null
 * until then. The throttled flag is read once, from the stream properties, during init.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play class of the VOD (file) stream type: keeps the stream's playlist (play with reset appends or
 * replaces items) and plays it through a PlaylistPlayer.
 * Stream property "throttled" (default true) paces sending to the client's buffer time.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	public static final String PROP_THROTTLED = "throttled";

	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = true;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		WMSProperties props = stream.getProperties();
		// With no properties object the default true stays; otherwise the current value is passed
		// as the fallback.
		if (props != null)
			throttled = props.getPropertyBoolean(PROP_THROTTLED, throttled);
		// The player gets the same playlist object held here, so setName and stopName change what
		// it plays.
		this.playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// VOD playback has no live repeater side
	}

	/**
	 * @param transitionType play reset flag: odd values (1, 3) start a new playlist, even values (0, 2) append
	 */
	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// Bit 0 of the flag decides. For 3, 3 & 1 = 1, so the playlist is emptied before the add
		// and the new item plays alone. For 2, 2 & 1 = 0, so the item is appended after the
		// existing ones.
		if ((transitionType & 1) != 0)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, startTime, endTime, transitionType));
	}

	public void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// Switching is left to the player; this method does not change the playlist.
		playlistPlayer.switchName(switchName, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}

	public void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// Only the name is used: every item with that name is removed and the other arguments are
		// ignored.
		playlist.remove(name);
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	public int play(OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats)
	{
		// Passes the parent stream along, so the player writes for the stream this object was
		// initialized with.
		return playlistPlayer.play(parent, outStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, stats);
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public void reset(boolean newPlaylist)
	{
		playlistPlayer.reset(newPlaylist);
	}

	public void resetNoLookup()
	{
		// Same as reset(false).
		playlistPlayer.reset(false);
	}

	public void pause(int isPaused, long bytes)
	{
		playlistPlayer.pause(isPaused, bytes);
	}

	public void pauseRaw(int isPaused, long bytes)
	{
		playlistPlayer.pauseRaw(isPaused, bytes);
	}

	public void seek(int offset)
	{
		playlistPlayer.seek(offset);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}

	public void close()
	{
		playlistPlayer.shutdown();
		// Unlike shutdown, close also empties the playlist, after the player is shut down.
		playlist.clear();
	}
}
