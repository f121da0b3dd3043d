package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a stored DVR chunk lives: its container (directory) and artifact (file) name in the DVR file system, and its size.
 */
public class DvrChunkArtifact
{
	public String artifact;
	public String container;
	public int size;

	public DvrChunkArtifact(String dirName, String fileName, int size)
	{
		this.container = dirName;
		this.artifact = fileName;
		this.size = size;
	}

	public String getPath()
	{
		// An empty or null container gives the bare artifact name.
		if (container == null || container.length() == 0)
			return artifact;
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return getPath() + "(" + size + ")";
	}
}
