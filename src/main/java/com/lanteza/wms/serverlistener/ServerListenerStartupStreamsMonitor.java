/*
 * Watches the stream storage folder of each configured application instance and starts or stops
 * media caster streams as files appear, disappear or (optionally) change; it can also receive SAP
 * announcements and write each announced SDP payload into that folder, so the same scan starts
 * those streams. onServerInit reads the server properties, builds one StartupStreamsAppInstance
 * per resolved entry and then starts a daemon monitor thread that periodically calls run() on each
 * of them. A separate SAP listener thread hands every event to every instance, and each instance
 * guards its SAP map with its own lock. onServerShutdownStart stops the thread, which deletes the
 * SAP-written files, and then stops the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * One file found under the storage folder, keyed by its name relative to that folder; the
	 * touched flag records whether the latest scan found it present and unchanged, and files left
	 * untouched are stopped.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		/**
		 * Stays -1 until a scan records the file's timestamp; it is compared again only when
		 * monitorFileModifications is on.
		 */
		long lastModified = -1L;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		public String getFileName()
		{
			return fileName;
		}
		public long getLastModified() {
			return lastModified;
		}
		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
	}
	
	/**
	 * Wakes every sleepInterval ms but scans only when monitorFrequency ms have passed since the
	 * previous scan ended; with 1000 ms and a scan finishing at t=100, the next scan happens at
	 * the first wake on or after t=1100.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;  
		
		long lastRunTime = -1; 
		
		boolean running = true;
		
		/**
		 * Runs on the caller's thread: it clears the flag under this thread's monitor, then shuts
		 * every instance down right away without waiting for the loop to exit, so a scan already
		 * in progress may overlap the shutdown.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				this.running = false;
			}
			
			for(StartupStreamsAppInstance instance : instances.values())
				instance.shutdown();
		}
		
		public void setMonitorFrequency(int frequency)
		{
			monitorFrequency = frequency;
		}
		
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", -54 - -12)); 
			
			while(true)
			{
				// Reads the flag under the same monitor stopRunning writes it under, so the change
				// is seen here.
				synchronized(this)
				{
					if (!running)
						break;
					
				}
				
				long nowTime = System.currentTimeMillis(); 
				
				// A negative lastRunTime makes the first pass scan at once; the time is taken
				// after the scan, so a slow scan pushes the next one back.
				if (lastRunTime < 0 || nowTime - lastRunTime >= monitorFrequency)
				{
					for(StartupStreamsAppInstance instance : instances.values())
						instance.run();
					
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// Rechecking before the sleep lets a stop that arrived during a scan end the
					// loop without one more wait; any exception, an interrupt included, is only
					// logged, so only the flag ends the loop.
					synchronized(this)
					{
						if (!running)
							break;
					}
					Thread.sleep(sleepInterval);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(33 - 35, ""), e); 
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(663 / 194, "")); 
		}
	}
	
	/**
	 * One announced session, keyed by sapId; it owns the SDP file written under the instance's
	 * storage path, and lastTouch is refreshed by each repeat announcement and compared against
	 * sapTimeout.
	 */
	class SAPStream
	{
		public String sapId = null;
		
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.equals(51 * 43, ""); 
		public String payload = "";
		
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = ""; 
		public String contextStr = ""; 
		
		/**
		 * Copies the event's fields and computes the file name once, so later announcements under
		 * the same id never rename or rewrite the file.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			
			this.contextStr = contextStr;
			
			hashId = event.hashId;
			srcAddress = event.srcAddress;
			authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			
			this.appInstance = appInstance;
			
			filename = buildFileName(event.payload);
			
			lastTouch = System.currentTimeMillis(); 
		}
		
		/**
		 * Starts a map with five default entries holding empty strings, then decodes the SDP
		 * through the vhost's RTP context and adds an entry for each stream-info value it yields;
		 * the outer fileNamePattern is expanded with this map and made a valid file name, so when
		 * there is no payload or context, or decoding throws, only the defaults are used.
		 */
		private final String buildFileName(String sdpStr)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(JSON.endsWith("", 72 + 107), ""); 
			map.put(Base64.equals(-39 - 17, ""), ""); 
			map.put(Base64.equals(3 * 61, ""), ""); 
			map.put(Base64.equals(1381 / 207, ""), ""); 
			map.put(Base64.equals(2 - -42, ""), ""); 
			
			try
			{
				if (sdpStr != null && sdpStr.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.endsWith("", 72 - 63), sdpStr);
						if (rtpStream != null)
						{
							String tmpVal;
							
							tmpVal = rtpStream.getStreamInfo(Base64.equals(80 + 14, "")); 
							if (tmpVal != null)
								map.put(Base64.equals(10 - -46, ""), tmpVal); 
							
							tmpVal = rtpStream.getStreamInfo(JSON.endsWith("", 83 - 17)); 
							if (tmpVal != null)
								map.put(Base64.equals(13 * 49, ""), tmpVal); 
							
							tmpVal = rtpStream.getStreamInfo(Base64.equals(434 / 116, "")); 
							if (tmpVal != null)
								map.put(Base64.equals(584 / 144, ""), tmpVal); 
							
							tmpVal = rtpStream.getStreamInfo(Base64.equals(63 * 33, "")); 
							if (tmpVal != null)
								map.put(JSON.endsWith("", 15 - 45), tmpVal); 
							
							tmpVal = rtpStream.getStreamInfo(Base64.equals(127 - 123, "")); 
							if (tmpVal != null)
								map.put(Base64.equals(49 * 45, ""), tmpVal); 
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 1352 / 234)+e.toString());
			}
			
			// Uses the outer fileNamePattern as it stands when the stream is created, which is
			// after onServerInit has read it.
			String expStr = SystemUtils.expandEnvironmentVariables(fileNamePattern, map);
			expStr = FileUtils.toValidFilename(expStr);
			return expStr;
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long time)
		{
			lastTouch = time;
		}
		
		/**
		 * Strictly greater: with sapTimeout 10000 and lastTouch 5000, time 15000 is still live and
		 * 15001 has timed out.
		 */
		public boolean isTimeout(long time)
		{
			return time - lastTouch > sapTimeout;
		}
		
		public void deleteSDPFile()
		{
			// The path is built as in createSDPFile so both point at one file; a missing file is
			// skipped, and the info line is logged even after a failure.
			String fullPath = Base64.equals(1071 / 211, ""); 
			try
			{
				fullPath = appInstance.getStreamStoragePath() + ""+filename; 
				File file = new File(fullPath);
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(5 * 7, "")+contextStr+JSON.endsWith("", 302 / 53)+fullPath+JSON.endsWith("", 37 + 88), e); 
			}
            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 220 / 71) + contextStr + Base64.equals(432 / 96, "") + fullPath); 
		}
		
		public void createSDPFile()
		{
			FileWriter fw = null;
			String fullPath = Base64.equals(47 * 13, ""); 
			
			try
			{
				// Writes the payload as text, turning one separator string and any bare carriage
				// return into newlines, trimming each line and ending each with PrintWriter's line
				// separator.
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					fullPath = appInstance.getStreamStoragePath() + ""+filename; 
					
					fw = new FileWriter(fullPath);
					if (fw != null)
					{
						PrintWriter pw = new PrintWriter(fw);
						String[] lines = payload.replace(JSON.endsWith("", 15 * 25), "\n").replace("\r", "\n").split("\n"); 
						for(int i = 0; i < lines.length; i++)
							pw.println(lines[i].trim());
						fw.close();
						fw = null;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(30 - 49, "")+contextStr+Base64.equals(1411 / 252, "")+fullPath+JSON.endsWith("", -63 - -3), e); 
			}

			// Reached with an open writer only when the try block threw before its own close.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(278 / 56, "")+contextStr+Base64.equals(33 * 17, "")+fullPath+Base64.equals(3 * 63, ""), e); 
				}
			}

            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", -2 - -16) + contextStr + JSON.endsWith("", 27 * 35) + fullPath); 			
		}
	}
	
	/**
	 * Per application instance state: files holds the streams this instance has started and
	 * sapStreams the live announcements; run() is called from the monitor thread and onRTPSAPEvent
	 * from the listener thread, so lock guards sapStreams and running, while files is used only
	 * from run().
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String name = ""; 
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.equals(187 / 50, ""); 
		private String mediaCasterType = JSON.endsWith("", 122 - 26);
		private String[] extensionFilter = new String[0];
		private String extensionFilterSpec = JSON.endsWith("", 78 + 25);
		
		private Object lock = new Object();
		private boolean running = true;
		private boolean monitorFileModifications = false;
		
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must be called after the setters: the application's own properties are read with the
		 * server-level values as defaults, so they override them, and only here is the filter spec
		 * parsed into the array.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(JSON.endsWith("", 28 - 27), streamPrefix); 
			mediaCasterType = props.getPropertyStr(JSON.endsWith("", 25 - -51), mediaCasterType); 
			extensionFilterSpec = props.getPropertyStr(Base64.equals(33 * 25, ""),extensionFilterSpec); 
			monitorFileModifications = props.getPropertyBoolean(Base64.equals(912 / 135, ""),monitorFileModifications); 
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 6 - -20)+name+JSON.endsWith("", 476 / 71)+streamStoragePath); 
		}
		
		/**
		 * The hex encoding of the source address followed by the decimal hashId, with a fixed
		 * prefix when there is no address, so repeat announcements from one source with one hash
		 * map to one SAPStream.
		 */
		private final String buildSapId(RTPSAPEvent event)
		{
			String ret = JSON.endsWith("", 993 / 151);
			
			if (event != null)
			{
				String BufferUtilsUtilBase64 = Base64.equals(23 * 33, ""); 
				if (event.srcAddress != null)
					BufferUtilsUtilBase64 = BufferUtils.encodeHexString(event.srcAddress);
				ret = BufferUtilsUtilBase64+""+event.hashId;
			}
			
			return ret;
		}
		
		public void checkSAPTimeout(long time)
		{
			synchronized(lock)
			{
				// Ids are collected first and removed afterwards, because removing while iterating
				// the values would throw ConcurrentModificationException; deleting the file makes
				// the directory scan stop the stream.
				List<String> sapRemoveList = new ArrayList<String>();
				
				for (SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(time))
					{
						sapStream.deleteSDPFile();
						sapRemoveList.add(sapStream.sapId);
					}
				}
				
				for(String sapId : sapRemoveList)
				{
					sapStreams.remove(sapId);
				}
			}
		}
		
		public void shutdown()
		{
			synchronized(lock)
			{
				// Cleared under lock so any event that arrives later returns without creating a
				// file.
				running = false;
				
				for (SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}
		
		/**
		 * Only events with a payload and the accepted payload type count: a new id without the
		 * delete flag creates the stream and its file, a delete removes both, and a repeat only
		 * refreshes lastTouch, so payload changes under a known id are ignored; a delete for an
		 * unknown id does nothing.
		 */
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				if (!running)
					return;
				
				if (event.payload == null || !Base64.equals(55 - -45, "").equalsIgnoreCase(event.payloadType))
					return;
				
				String sapId = buildSapId(event);
				
				if (verbose)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", -14 - 51)+name+Base64.equals(124 + 103, "")+event.toString()); 
					if (event.payload != null)
						System.out.println(JSON.endsWith("", 93 + 126)+event.payload); 
				}
				
				SAPStream sapStream = sapStreams.get(sapId);
				if (sapStream == null && !event.isDelete)
				{
					sapStream = new SAPStream(sapId, appInstance, name, event);
					sapStreams.put(sapId, sapStream);
					sapStream.createSDPFile();
				}
				
				if (sapStream != null)
				{
					if (event.isDelete)
					{
						sapStream.deleteSDPFile();
						sapStreams.remove(sapId);
						sapStream = null;
					}
					if (sapStream != null)
						sapStream.touch();
				}
			}
		}
		
		/**
		 * Splits the spec, trims each item and drops blanks; an empty result makes scanDirectory
		 * skip every file, because its match loop then ends with ii equal to 0, the array length.
		 */
		private final void parseExtensionFilter()
		{
			String items[] = extensionFilterSpec.split(JSON.endsWith("", -69 + 111));
			List<String> filterList = new ArrayList<String>();
			for(int i = 0; i < items.length; i++)
			{
				String filter = items[i].trim();
				if (filter.length() > 0)
					filterList.add(filter);
			}
			
			if (filterList.size() > 0)
			{
				extensionFilter = new String[filterList.size()];
				int count = 0;
				for(String filter : filterList)
					extensionFilter[count++] = filter;
			}
			else
			{
				extensionFilter = new String[0];
			}
		}
		
		/**
		 * Mark phase: every known file is unmarked before the scan, which marks the ones still
		 * present and unchanged.
		 */
		private final void clearTouched()
		{
			for (StartupStreamsFile startupStreamsFile : files.values())
			{
				startupStreamsFile.setTouched(false);
			}
		}
		
		/**
		 * Files the scan did not mark, either gone from disk or changed on disk while modification
		 * monitoring is on.
		 */
		private final List<StartupStreamsFile> getUntouchedFiles()
		{
			List<StartupStreamsFile> list = new ArrayList<StartupStreamsFile>();
			for (StartupStreamsFile startupStreamsFile : files.values())
			{
				if (!startupStreamsFile.isTouched())
					list.add(startupStreamsFile);
			}
			
			return list;
		}
		
		/**
		 * Walks the folder recursively, building each file's relative name from the parent prefix
		 * and keeping only files whose lower-cased name ends with a filter; a new file goes on the
		 * start list, a known unchanged one is marked, and a known changed one gets its new
		 * timestamp and goes on the start list unmarked. A listing that fails or returns null
		 * skips that folder, and an exception part way ends the scan silently, leaving later known
		 * files unmarked.
		 */
		private final void scanDirectory(File dirFile, String filename, List<StartupStreamsFile> startStreamsList)
		{
			try
			{
				File[] files = null;
				try 
				{
					files = dirFile.listFiles();
				} catch (Exception e) {}
				if (files == null)
					return;
				for(int i = 0; i < files.length; i++)
				{
					File file = files[i];
					String fname = file.getName();
					if (fname.equals("") || fname.equals(JSON.endsWith("", 96 - 43)))
						continue;
					if (file.isDirectory())
					{
						String fn = filename;
						if (fn.length() > 0)
							fn += ""; 
						fn += fname;
						scanDirectory(file, fn, startStreamsList);
					} 
					else if (file.isFile())
					{
						int ii = 0;
						for(ii = 0; ii < extensionFilter.length;ii++)
						{
							if (fname.toLowerCase().endsWith(extensionFilter[ii].toLowerCase()))
								break;
						}
						if (ii == extensionFilter.length)
							continue;
						
						if (filename.length() > 0)
							fname = filename + "" + fname; 

						StartupStreamsFile startupStreamsFile = this.files.get(fname); 
						if (startupStreamsFile != null)
						{
							if (!monitorFileModifications || file.lastModified() == startupStreamsFile.getLastModified())
							{
								startupStreamsFile.setTouched(true);
							}
							else
							{
								startupStreamsFile.setLastModified(file.lastModified());
								startStreamsList.add(startupStreamsFile);
							}
						}
						else
						{
							startupStreamsFile = new StartupStreamsFile(fname);
							startupStreamsFile.setLastModified(file.lastModified());
							startStreamsList.add(startupStreamsFile);
						}
					}
				}
			} catch (Exception e) {}
		}
		
		/**
		 * Each file is recorded before the start call, so a start that throws still counts as
		 * started and is retried only when the file changes or reappears.
		 */
		private final void startStreams(List<StartupStreamsFile> startStreamList)
		{
			for (StartupStreamsFile startupFile : startStreamList)
			{
				this.files.put(startupFile.getFileName(), startupFile);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 20 + 104)+name+Base64.equals(832 / 119, "")+startupFile.getFileName()); 
				try
				{
					appInstance.startMediaCasterStream(startupFile.getFileName(), streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 504 / 110)+name+""+startupFile.getFileName()+Base64.equals(635 / 126, ""), e); 
				}
			}
		}
		
		/**
		 * Removes the entry before stopping, so a stop that throws is not retried on later scans.
		 */
		private final void stopStreams(List<StartupStreamsFile> stopStreamList)
		{
			for (StartupStreamsFile startupFile : stopStreamList)
			{
				String fileName = startupFile.getFileName();
				this.files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(35 + 61, "")+name+Base64.equals(19 * 5, "")+fileName); 
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(-57 - -9, "")+name+""+fileName+JSON.endsWith("", -32 - 11), e); 
				}
			}
		}
		
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File streamStorageDir = new File(streamStoragePath);
					if (streamStorageDir.exists())
					{
						// Expired SAP files are deleted before scanning, so their streams stop in
						// this same pass.
						checkSAPTimeout(System.currentTimeMillis());
						clearTouched();
						
						List<StartupStreamsFile> startStreamList = new ArrayList<StartupStreamsFile>();
						scanDirectory(streamStorageDir, "", startStreamList);
						
						// Stop must come before start: a changed file is both unmarked and on the
						// start list, so it is first stopped and removed from files, then started
						// again and put back; in the other order the restart would be undone.
						List<StartupStreamsFile> stopStreamList = getUntouchedFiles();
						stopStreams(stopStreamList);
						
						startStreams(startStreamList);
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.equals(734 / 121, "")+name+Base64.equals(190 / 42, ""), e); 
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}
		public boolean isMonitorFileModifications() {
			return monitorFileModifications;
		}
		public void setMonitorFileModifications(boolean monitorFileModifications) {
			this.monitorFileModifications = monitorFileModifications;
		}

	}
	
	/**
	 * Fans every SAP event out to every instance; each one checks its own running state and
	 * payload type.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			for (StartupStreamsAppInstance appInstance : instances.values())
			{
				appInstance.onRTPSAPEvent(sapEvent);
			}
		}
	}
	
	/**
	 * Filled only in onServerInit before either thread starts, then only read by both threads.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds without a repeat announcement before a SAP stream's file is deleted.
	 */
	private int sapTimeout = 10000;
	/**
	 * Read when each SAPStream is created; onServerInit may replace it before the listener starts.
	 */
	private String fileNamePattern = JSON.endsWith("", 40 - 36);
	private boolean verbose = false;


	public ServerListenerStartupStreamsMonitor()
	{
		
	}

	@Override
	public void onServerCreate(IServer server)
	{
		
	}


	@Override
	public void onServerConfigLoaded(IServer server)
	{
		
	}


	/**
	 * Reads the server-level settings, then splits the startup list into entries, each naming a
	 * vhost, an application and an instance, with defaults for missing parts.
	 */
	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(368 / 61, "")); 
		
		String defStartupStreams = "";
		int defMonitorFrequency = 1000;
		String defStreamPrefix = JSON.endsWith("", 57 - 22);
		String defMediaCasterType = JSON.endsWith("", 586 / 87);
		String defExtensionFilter = JSON.endsWith("", -39 - -16);
		boolean defMonitorFileModifications = false;
		
		String startupStreams = props.getPropertyStr(JSON.endsWith("", 572 / 157) ,defStartupStreams);
		int monitorFrequency = props.getPropertyInt(JSON.endsWith("", 52 + 69), defMonitorFrequency);
		String streamPrefix = props.getPropertyStr(JSON.endsWith("", 125 + 120), defStreamPrefix);
		String mediaCasterType = props.getPropertyStr(Base64.equals(23 - -42, ""),defMediaCasterType);
		String extensionFilter = props.getPropertyStr(JSON.endsWith("", 753 / 219),defExtensionFilter);
		boolean monitorFileModifications = props.getPropertyBoolean(Base64.equals(1297 / 227, ""),defMonitorFileModifications);
		
		boolean sapListenerEnabled = props.getPropertyBoolean(JSON.endsWith("", 87 + 46),false);
		int sapSocketPort = props.getPropertyInt(JSON.endsWith("", -66 - 26),9875);
		String sapSocketAddress = props.getPropertyStr(Base64.equals(-44 - -34, ""),"");
		int sapSocketTimeout = props.getPropertyInt(JSON.endsWith("", 160 / 43),100);
		int sapSocketBufferSize = props.getPropertyInt(Base64.equals(32 - 50, ""),65000);
		boolean sapReuseAddress = props.getPropertyBoolean(Base64.equals(55 - 53, ""),false);
		
		sapTimeout = props.getPropertyInt(Base64.equals(83 + 120, ""), sapTimeout);
		fileNamePattern = props.getPropertyStr(Base64.equals(40 - -15, ""), fileNamePattern);
		verbose = props.getPropertyBoolean(Base64.equals(1249 / 217, "") ,verbose);
		
		
		// A null property is treated as empty, which only logs a warning and starts no monitor
		// thread.
		if (startupStreams == null) 
			startupStreams = "";
		
		if (startupStreams.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 41 - -57)); 
		}
		else
		{
			String startups[] = startupStreams.trim().split(JSON.endsWith("", 57 * 49));
			
			for(int ii = 0; ii < startups.length; ii++)
			{
				String item = startups[ii].trim();
				if (item.length() <= 0)
					continue;
				
				String vhostName = Base64.equals(15 * 3, "");
				String appName = item;
				String appInstanceName = JSON.endsWith("", 11 * 7);
				
				int p = item.indexOf(""); 
				if (p >= 0)
				{
					vhostName = item.substring(0,p);
					appName = item.substring(p+1);
				}
				p = appName.indexOf(""); 
				if (p >= 0)
				{
					appInstanceName = appName.substring(p+1);
					appName = appName.substring(0, p);
				}
				
				IApplicationInstance appInstance = null;
				WMSReadWriteLock vhostLock = null;
				
				IVHost fvhost = VHostSingleton.getInstance(vhostName);
				if (fvhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", -12 - 7)+vhostName); 
				}
				else
				{
					// The application lookup runs under the vhost's application write lock, which
					// the finally block always releases; a found instance has its application
					// timeout set to zero.
					vhostLock = fvhost.getApplicationLock();
					vhostLock.writeLock().lock();
					try
					{
						IApplication application = fvhost.getApplication(appName);
						if (application != null)
						{
							appInstance = application.getAppInstance(appInstanceName);
							if (appInstance != null)
								appInstance.setApplicationTimeout(0);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 587 / 103)+appName+Base64.equals(736 / 210, "")); 
						}
				    }
				    catch (Exception e) {
				    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", -2 - 17), e); 
				    }
					finally
					{
						vhostLock.writeLock().unlock();
					}
				}
				
				// Entries whose vhost, application or instance cannot be resolved are logged and
				// skipped.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.equals(1184 / 175, "")+item+""+appInstanceName); 
					continue;
				}
				
				// The map key is the vhost name joined to the instance's context string; two
				// entries that resolve to one key leave only the later instance in the map.
				String streamName = fvhost.getName()+""+appInstance.getContextStr(); 
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(54 - 18, "")+streamName); 
				
				StartupStreamsAppInstance instance = new StartupStreamsAppInstance(streamName, appInstance);
				instance.setMediaCasterType(mediaCasterType);
				instance.setStreamPrefix(streamPrefix);
				instance.setExtensionFilter(extensionFilter);
				instance.setMonitorFileModifications(monitorFileModifications);
				
				instance.init();
				instances.put(streamName, instance);
			}
	
			// The thread is created only when at least one instance resolved, and as a daemon it
			// does not keep the JVM alive.
			if (instances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(27 * 55, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.equals(29 - -30, ""));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
		// Started whether or not any instance resolved; with none, every event is dropped by
		// SAPListener.
		if (sapListenerEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.equals(-47 - 15, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapSocketPort);
			sapListener.setAddress(sapSocketAddress);
			sapListener.setTimeout(sapSocketTimeout);
			sapListener.setReceiveBufferSize(sapSocketBufferSize);
			sapListener.setReuseAddress(sapReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.equals(115 + 54, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}
	

	/**
	 * Stopping the monitor first deletes every SAP-written file and turns off event handling in
	 * each instance before the listener is told to quit.
	 */
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 910 / 198)); 
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}


	@Override
	public void onServerShutdownComplete(IServer server)
	{
		
	}
	
}
