package com.lanteza.wms.httpstreamer.model;

/**
 * What a session logs about the file it streams: its name, extension, size in bytes and length in seconds.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		this.fileName = streamName;
		this.fileExt = "";
		if (streamName != null)
		{
			// a stream name is [ext:]path; without a prefix the extension comes from the file name
			int colon = streamName.indexOf(':');
			int slash = streamName.indexOf('/');
			// A prefix counts only before any slash: "mp4:a/b" gives ext "mp4" and name "a/b",
			// while "a/b:c.flv" falls through to the dot rule and gives "flv".
			if (colon > 0 && (slash < 0 || colon < slash))
			{
				this.fileExt = streamName.substring(0, colon);
				this.fileName = streamName.substring(colon + 1);
			}
			else
			{
				int dot = streamName.lastIndexOf('.');
				// A dot only inside a directory name, as in "v1.0/clip", leaves the extension
				// empty.
				if (dot >= 0 && dot > streamName.lastIndexOf('/'))
					this.fileExt = streamName.substring(dot + 1);
			}
		}
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public double getFileLength()
	{
		return fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getFileSize()
	{
		return fileSize;
	}
}
