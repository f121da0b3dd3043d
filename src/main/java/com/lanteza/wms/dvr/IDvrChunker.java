/*
 * Maps a timecode to a chunk group time and a group identifier, with a group duration that can be
 * set.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	long calculateChunkGroupTime(long timecode);
	String determineChunkGroupIdentifier(long timecode);
	int getChunkGroupDuration();
	void setChunkGroupDuration(int chunkGroupDuration);
}
