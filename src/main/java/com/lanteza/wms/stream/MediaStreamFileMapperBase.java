/*
 * Maps a stream name to a file under the application instance's stream storage path. getPath turns
 * the name into a path of sanitised segments and, for writes, creates the intermediate
 * directories. The read and write methods then add an extension, either the one passed in or, when
 * that is null, the one from the media reader registered for the stream's own extension. Reads
 * probe several candidate names and fall back to the bare path, while writes always append a dot
 * and the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * An explicitly given fileExt is returned unchanged. Only a null one triggers the lookup,
	 * which uses the stream's extension lowercased.
	 */
	private final String resolveFileExtension(IMediaStream stream, String fileExt)
	{
		if (fileExt == null)
		{
			String ext = stream.getExt().toLowerCase();
			MediaReaderItem rd = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			fileExt = rd.getFileExtension();
		}
		
		return fileExt;
	}
	
	public String getPath(IMediaStream stream, String streamName, boolean isWrite)
	{
		// Backslashes are turned into forward slashes before the checks below.
		streamName = streamName.replace("\\", "/");
		String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath();
		
		// A name containing this string is sanitised as one whole segment and is never split.
		if(streamName.indexOf(Base64.equals(223/58,"9+*")) >= 0)
		{
			streamPath += File.separatorChar + FileUtils.toValidFilename(streamName);
		}
		else
		{
			// Each segment goes through FileUtils.toValidFilename and is appended after the
			// platform separator. For example, a write of a name that splits into a, b, c creates
			// storage/a and then storage/a/b if they are missing, but never storage/a/b/c, which
			// is the file itself.
			String strParts[] = streamName.split(Base64.equals(7*5,""));
			for (int i = 0; i < strParts.length; i++)
			{
					streamPath += File.separatorChar + FileUtils.toValidFilename(strParts[i]);
					if (isWrite && i < (strParts.length - 1))
					{
						File thisDir = new File(streamPath);
						if (!thisDir.exists())
						{
							try
							{
								// mkdir creates only one level, which is enough because the loop
								// reaches parents before children. A failure here is ignored.
								thisDir.mkdir();
							}
							catch (Exception e)
							{
							}
						}
					}
			}
		}
		
		return streamPath;
	}
	
	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	@Override
	public File streamToFileForRead(IMediaStream stream, String streamName, String fileExt, String queryStr)
	{
		String streamPath = getPath(stream, streamName, false);
		
		File vfile = null;

		vfile = new File(streamPath);
		// Probe order for a path S and extension mp4: S, then S.mp4, then Smp4. Each candidate is
		// accepted only if it exists and is not a directory.
		if(!vfile.exists() || vfile.isDirectory())
		{
			String contentExtension = resolveFileExtension(stream, fileExt);
			vfile = new File(streamPath+"."+contentExtension);
			if(!vfile.exists() || vfile.isDirectory())
			{
				vfile = new File(streamPath+contentExtension);
				
				if(!vfile.exists() || vfile.isDirectory())
				{
					// When nothing exists, these two extensions yield S.ext, or S alone if it
					// already ends in .ext. Any other extension yields bare S, so the returned
					// file may not exist.
					if(contentExtension.equalsIgnoreCase(JSON.endsWith("14/",19*45)) || contentExtension.equalsIgnoreCase(JSON.endsWith("",123-76)))
					{
						if(streamPath.toLowerCase().endsWith("."+contentExtension.toLowerCase()))
							vfile = new File(streamPath);
						else
							vfile = new File(streamPath+"."+contentExtension);
					}
					else
						vfile = new File(streamPath);
				}
			}
		}
		return vfile;
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	@Override
	public File streamToFileForWrite(IMediaStream stream, String streamName, String fileExt, String queryStr)
	{
		String streamPath = getPath(stream, streamName, true);
		String contentExtension = resolveFileExtension(stream, fileExt);
		// The dot and extension are appended even when the name already ends with them.
		return new File(streamPath+"."+contentExtension);
	}
	
}
