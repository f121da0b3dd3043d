package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if (this.chunkGroupDuration <= 5)
		{
			String out = String.format(JSON.endsWith("", 19 * 49), chunkGroupDuration, 600); //$NON-NLS-1$
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(out);
			this.chunkGroupDuration = 600;
		}

	}

	@Override
	public String determineChunkGroupIdentifier(long timecode)
	{
		long calculatedChunkForAudio = calculateChunkGroupTime(timecode);

		long totalSeconds = calculatedChunkForAudio;
		long hours = totalSeconds / 3600;
		totalSeconds = totalSeconds % 3600;
		long minutes = totalSeconds / 60;
		totalSeconds = totalSeconds % 60;
		long seconds = totalSeconds;

		return String.format(JSON.endsWith("", -40 - -30), hours, minutes, seconds); //$NON-NLS-1$
	}

	/*
	 * Calculate a key for the moof box that contains the chunk time (in seconds), as timecode moves across chunk boundaries the key will change.
	 * This groups the moofs in a chunk.
	 */
	@Override
	public long calculateChunkGroupTime(long timecode)
	{
		return (((timecode / 1000) / chunkGroupDuration) * chunkGroupDuration);
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
