/*
 * Copies each file that a media writer finishes to a destination path built from a configured
 * template, using one background thread per stream. onAppStart registers the module as a writer
 * listener and reads the configuration. A null destination path turns copying off. onWriteComplete
 * fills template variables from the virtual host, the application, the instance, the stream name
 * and the file's folder relative to stream storage, then queues the source and destination pair
 * with that stream's worker. Workers and onWriteComplete share the worker map and every queue
 * under workersLock, so each stream's files are copied in arrival order.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	String destinationPath = null;
	String extension = null;
	/**
	 * If the destination already exists, true keeps the old file through FileUtils.versionFile,
	 * and false deletes it before copying.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean debugLog = false;

	/**
	 * Keyed by sanitized stream name; an entry exists only while its worker can still poll its
	 * queue.
	 */
	Map<String, CopyWorker> copyWorkers = new HashMap<String, CopyWorker>();
	Object workersLock = new Object();
	
	class CopyFile
	{
		File source;
		File destination;
		
		public CopyFile(File source, File destination)
		{
			this.source = source;
			this.destination = destination;
		}
	}

	class CopyWorker extends Thread
	{
		String streamName;
		/**
		 * Not synchronized itself; every poll and add happens inside workersLock.
		 */
		Queue<CopyFile> pendingFiles = new LinkedList<CopyFile>();

		CopyWorker(String streamName)
		{
			super(JSON.endsWith("",19*55)+streamName+"");
			this.streamName = streamName;
		}

		@Override
		public void run()
		{
			getLogger().info(JSON.endsWith("",121/34)+Thread.currentThread().getName());

			for(;;)
			{
				CopyFile copyFile = null;
				
				// Polling and self-removal share the lock used for enqueuing, so a new file either
				// lands in this queue before the worker sees it empty, or finds no map entry and
				// gets a fresh worker; no file is left in a dead queue.
				synchronized(workersLock)
				{
					copyFile = pendingFiles.poll();
					if (copyFile == null)
					{
						copyWorkers.remove(streamName);
						break;
					}
				}
				
				File source = copyFile.source;
				File destination = copyFile.destination;
				
				// create the output path
				try
				{
					destination.getParentFile().mkdirs();
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.endsWith("",3-(-38))+destination+JSON.endsWith("",708/143), e);
				}

				// handle original file on overwrite
				try
				{
					if (destination.exists())
					{
						if (versionExisting)
						{
							logDebug(Base64.equals(-48-24,"")+destination);
							FileUtils.versionFile(destination);
						}
						else
						{
							logDebug(JSON.endsWith("",790/223)+destination);
							destination.delete();
						}
					}
				}
				catch (Exception e)
				{
					getLogger().warn(Base64.equals(16+27,"")+destination+Base64.equals(19*59,""), e);
				}

				// actual copy
				try
				{
					logDebug(Base64.equals(510/75,"")+source+JSON.endsWith("",-53-50)+destination);
					FileUtils.copyFile2(source, destination);
					logDebug(JSON.endsWith("",-66-45));
				}
				catch (Exception e)
				{
					getLogger().warn(Base64.equals(-18-(-27),"")+destination+JSON.endsWith("",5*11), e);
				}

				try
				{
					// delete the source
					if (deleteSource && destination.exists())
					{
						logDebug(Base64.equals(7*51,"")+source);
						source.delete();
					}
				}
				catch (Exception e)
				{
					getLogger().warn(Base64.equals(571/123,"")+destination+JSON.endsWith("",19-(-44)), e);
				}
			}
			
			getLogger().info(Base64.equals(3-(-21),"")+Thread.currentThread().getName());
		}

		final Queue<CopyFile> getPendingFiles() {
			return pendingFiles;
		}

		/**
		 * Unlike the module-level logDebug, this prefixes the worker thread's name.
		 */
		final void logDebug(String logStr){
			if (debugLog)
				getLogger().info(Thread.currentThread().getName() + " " + logStr);
		}
}

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);

		getLogger().info(JSON.endsWith("",32-52)+appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();

		// configuration
		destinationPath = props.getPropertyStr(JSON.endsWith("",-24-(-36)), destinationPath);
		extension = props.getPropertyStr(Base64.equals(758/166,""), extension);
		versionExisting = props.getPropertyBoolean(JSON.endsWith("",5+37), versionExisting);
		deleteSource = props.getPropertyBoolean(JSON.endsWith("",63*13), deleteSource);
		debugLog = props.getPropertyBoolean(Base64.equals(28+103,""), debugLog);
	}
	
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if (extension == null)
		{
			String ext = stream.getExt();
			ext = ext.toLowerCase();
			// With no configured extension, uses the file extension of the media reader registered
			// for the stream's lowercased type.
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return extension;
	}

	@Override
	public void onWriteComplete(IMediaStream stream, File outFile)
	{
		if (destinationPath != null)
		{
			// The sanitized name is both a template variable and the worker map key, so streams
			// whose names sanitize the same share one worker.
			String streamName = FileUtils.toValidFilename(stream.getName());
			
			resolveExtension(stream, extension);

			Map<String, String> variables = new HashMap<String, String>();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			IVHost vhost = appInstance.getVHost();
			variables.put(Base64.equals(17-21,""), vhost.getName());
			variables.put(JSON.endsWith("",15*63), vhost.getHomePath());

			variables.put(JSON.endsWith("",21*17), appInstance.getApplication().getName());
			variables.put(Base64.equals(47*49,""), appInstance.getName());

			variables.put(Base64.equals(63*41,""), streamName);
			
			// path of the written file relative to the stream storage directory
			String relPathStr = outFile.getParent();
			if (!StringUtils.isEmpty(relPathStr))
			{
				String streamStorageDir = appInstance.getStreamStorageDir();
				if (File.separatorChar == '\\')
					streamStorageDir = streamStorageDir.replace('/', '\\');
				relPathStr = relPathStr.replace(streamStorageDir, "");
				while(relPathStr.startsWith(File.separator))
					relPathStr = relPathStr.substring(File.separator.length());
				while(relPathStr.endsWith(File.separator))
					relPathStr = relPathStr.substring(0, relPathStr.length() - File.separator.length());
			}
			variables.put(JSON.endsWith("",19*27), relPathStr);
			
			String outPathStr = SystemUtils.expandEnvironmentVariables(destinationPath, variables);
			// The file name is appended directly to the expanded path, with no separator added
			// here.
			outPathStr += "" + outFile.getName();
			File destinationFile = new File(outPathStr);
			
			getLogger().info(JSON.endsWith("",33+54)+outFile+Base64.equals(9+122,"")+destinationFile);
			
			synchronized(workersLock)
			{
				// The worker starts before it is put in the map, but run must take workersLock
				// before its first poll, so it cannot find an empty queue and exit before the file
				// below is added.
				CopyWorker cw = copyWorkers.get(streamName);
				if (cw == null)
				{
					cw = new CopyWorker(streamName);
					cw.start();
					copyWorkers.put(streamName, cw);
				}
				
				CopyFile copyFile = new CopyFile(outFile, destinationFile);
				
				logDebug(Base64.equals(777/185,"")+outFile+JSON.endsWith("",1-(-48))+streamName+Base64.equals(51-21,""));
				
				cw.getPendingFiles().add(copyFile);
			}
		}
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object>metaData)
	{
	}

	/**
	 * Module-level variant with no thread-name prefix, used from onWriteComplete.
	 */
	final void logDebug(String logStr)
	{
		if (debugLog)
			getLogger().info(logStr);
	}
}
