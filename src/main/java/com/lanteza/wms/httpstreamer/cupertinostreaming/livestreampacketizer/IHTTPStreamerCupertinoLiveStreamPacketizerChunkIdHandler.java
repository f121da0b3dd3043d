package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A pluggable policy (class named in the packetizer properties) that gives each live chunk the id shown
 * in the playlist.
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	/**
	 * Called once, right after the class named in the properties is instantiated during init.
	 */
	void init(LiveStreamPacketizerCupertino liveStreamPacketizer);
	/**
	 * The returned id replaces the internal index in playlists and segment names. Filename lookup
	 * maps it back, so two chunks kept at once should not share an id.
	 */
	long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context);
}
