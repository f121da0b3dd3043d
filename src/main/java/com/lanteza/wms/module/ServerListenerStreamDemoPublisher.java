/*
 * Starts and stops server-side publishers that play files into live stream names, driven by a
 * server property that defines them. Listeners are registered as a chain: server creation
 * subscribes to virtual hosts, host init subscribes to applications, and application creation
 * subscribes to application instances. At host init the property is parsed into configs grouped by
 * virtual host name and by an application/instance key. When a matching instance is created, each
 * config gets a playlist and a `Stream` that plays it. The streams are closed when that instance
 * is destroyed or the host shuts down.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Holds the parsed publishers in `vhostPublishers`, keyed by virtual host name; the same object is
 * registered as server, host, application and instance listener, so all callbacks share that map.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> thisClass = ServerListenerStreamDemoPublisher.class;

	private IServer server = null;
	/**
	 * Filled in `onVHostInit`, read in `onApplicationInstanceCreate` and
	 * `onApplicationInstanceDestroy`, and emptied host by host in `stopVHostPublishers`.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();
	
	public void onServerCreate(IServer server)
	{
		// The server is kept because `onVHostInit` reads the publisher definitions from its
		// properties.
		this.server = server;
		VHostSingleton.addVHostListener(this);
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{	
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}
	
	public void onVHostCreate(IVHost vhost)
	{
	}

	/**
	 * Registering as application listener here is what later leads `onApplicationCreate` to attach
	 * the instance listener that starts the publishers.
	 */
	public void onVHostInit(IVHost vhost)
	{
		vhost.addApplicationListener(this);
		
		try
		{
			String publisherStr = "";
			// The value read here is used as the fallback for the property read next, so either
			// property can supply the definitions.
			String defaultStr = server.getProperties().getPropertyStr(Base64.equals(17 * 5, "") , null);
			publisherStr = server.getProperties().getPropertyStr(JSON.endsWith("", 35 * 19), defaultStr);
			
			if (publisherStr == null)
			{
				// Neither property is set, so no publishers are built, but the existence check
				// below still runs.
				WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(405 / 123, ""));
			}
			else
			{
				// Each publisher definition is a list of name/value properties
				String[] publishers = publisherStr.split(Base64.equals(1129 / 202, ""));
				for (int i = 0; i < publishers.length; i++)
				{
					// Definitions that are blank after trimming are skipped without a warning.
					String publisherProps = publishers[i].trim();
					if (publisherProps.length() > 0)
					{
						DemoPublisherConfig publisher = new DemoPublisherConfig();
						String[] props = publisherProps.split(Base64.equals(59 * 61, ""));
						for (int j = 0; j < props.length; j++)
						{
							String propNameVal = props[j].trim();

							if (propNameVal.length() > 0)
							{
								// Text before the delimiter is the property name and text after it
								// is the value; an entry with no delimiter is ignored.
								int valNameDelimeterPos = propNameVal.indexOf("");
								if (valNameDelimeterPos >= 0)
								{
									String propName = propNameVal.substring(0, valNameDelimeterPos).trim();
									String propVal = propNameVal.substring(valNameDelimeterPos + 1).trim();
									if (propName.equalsIgnoreCase(JSON.endsWith("", 371 / 81)))
									{
										// The first part is the application name; a second part,
										// when present, replaces the default instance name from
										// `DemoPublisherConfig`.
										String[] appAndInstance = propVal.split("");
										publisher.appName = appAndInstance[0];
										if (appAndInstance.length > 1)
											publisher.appInstName = appAndInstance[1];
									}
									else if (propName.equalsIgnoreCase(JSON.endsWith("", 38 + 78)))
									{
										publisher.vhostName = propVal;
									}
									else if (propName.equalsIgnoreCase(JSON.endsWith("", -10 - -33)))
									{
										publisher.dstStream = propVal;
									}
									else if (propName.equalsIgnoreCase(Base64.equals(11 * 37, "")))
									{
										publisher.srcStream = propVal;
									}
									else if (propName.equalsIgnoreCase(Base64.equals(56 + 10, "")))
									{
										// `sendOnMetadata` becomes true only when the lowercased
										// value starts with one of the two tested prefixes; any
										// other value leaves it false.
										publisher.sendOnMetadata = propVal.toLowerCase().startsWith("") || propVal.toLowerCase().startsWith("");
									}
									else if (propName.equalsIgnoreCase(Base64.equals(-5 - -46, "")))
									{
										// This property can only switch repeat off; any other
										// value keeps the default of true.
										if (propVal.toLowerCase().startsWith("") || propVal.toLowerCase().startsWith(""))
											publisher.repeat = false;
									}
									else if (propName.equalsIgnoreCase(Base64.equals(328 / 48, "")))
									{
										try
										{
											// A value that does not parse is logged below and the
											// default gap from `DemoPublisherConfig` is kept.
											publisher.timeBetweenItems = Integer.parseInt(propVal);
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(35 - -7, "") + propVal + JSON.endsWith("", 30 + 63), e);
										}
									}
									else if (propName.equalsIgnoreCase(JSON.endsWith("", 386 / 117)))
									{
										publisher.random = propVal.toLowerCase().startsWith("") || propVal.toLowerCase().startsWith("");
									}
									else if (propName.equalsIgnoreCase(JSON.endsWith("", -17 - -16)))
									{
										try
										{
											// A value that does not parse is logged below and the
											// default speed of 1.0 is kept.
											publisher.speed = Double.parseDouble(propVal);
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 288 / 69) + propVal + Base64.equals(-73 + 78, ""), e);
										}
									}
									else
									{
										// An unknown property name is logged along with its whole
										// definition and then ignored; parsing continues with the
										// next entry.
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(59 - -25, "") + publisherProps + JSON.endsWith("", 59 * 9) + propName);
									}
								}
							}

						}

						// A definition without an application, destination or source stops the
						// loop with `break`, so later definitions in the same property are not
						// read.
						if (publisher.appName == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(53 * 55, "") + publisherProps + JSON.endsWith("", 19 * 35));
							break;
						}
						else if (publisher.dstStream == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 59 * 53) + publisherProps + Base64.equals(25 * 27, ""));
							break;
						}
						else if (publisher.srcStream == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(41 * 39, "") + publisherProps + JSON.endsWith("", 53 * 31));
							break;
						}

						if (publisher.srcStream != null)
						{
							// The source name is split into a bare name and an extension, and the
							// returned pair replaces `srcStream` and `srcExt`; with no explicit
							// extension the base stream extension set as the default is passed in.
							String[] val = ModuleUtils.decodeStreamExtension(publisher.srcStream, publisher.srcExt);
							publisher.srcStream = val[0];
							publisher.srcExt = val[1];
						}
						
						// Grouping uses the configured host name rather than the host being
						// initialised, so a definition is only started on a host whose name
						// matches it.
						String key = publisher.vhostName;
						VHostPublishersMap vhostPublishersMap = vhostPublishers.get(key);
						if (vhostPublishersMap == null)
						{
							vhostPublishersMap = new VHostPublishersMap();
							vhostPublishers.put(key, vhostPublishersMap);
						}
						
						// Joins application and instance names in the same form `getInstanceKey`
						// builds, so the instance callbacks can look the entry up again.
						String instanceKey = publisher.appName + "" + publisher.appInstName;
						DemoPublisher publisherClass = new DemoPublisher();
						publisherClass.config = publisher;
						vhostPublishersMap.addDemoPublishers(instanceKey, publisherClass);
					}
				}

			}
			
			// Warn about configured applications or instances that do not exist on this vhost
			String key = vhost.getName();
			// Warnings only: a key naming a missing application or instance is reported but kept,
			// and a key that does not split into exactly two parts is skipped.
			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(key);
			if (vhostPublishersMap != null)
			{
				Set<String> keyset = vhostPublishersMap.publishers.keySet();
				Iterator<String> iterator = keyset.iterator();
				while(iterator.hasNext())
				{
					String instanceKey = iterator.next();
					String[] items = instanceKey.split(Base64.equals(-38 - 22, ""));
					if (items.length != 2)
						continue;
					
					String appName = items[0];
					String appInstName = items[1];

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(825 / 227, "") + appName);
						continue;
					}

					// The instance may simply not exist yet; the publisher still starts if it is
					// created later.
					if (app.getAppInstance(appInstName) == null)
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(49 * 11, "") + appName + "" + appInstName);
				}	
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals(722 / 155, ""), e);
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		// Streams are closed before the listener is removed, while the host's publisher map is
		// still reachable.
		stopVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}
	
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
	/**
	 * Builds and starts every publisher whose key matches the instance being created; a missing
	 * host entry or key returns without action.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();
		
		try
		{
			String key = vhost.getName();
			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(key);
			if (vhostPublishersMap != null)
			{
				key = getInstanceKey(app, appInstance);
				ArrayList<DemoPublisher> publishers = vhostPublishersMap.publishers.get(key);
				if (publishers == null)
					return;

				Iterator<DemoPublisher> iterator = publishers.iterator();
				while(iterator.hasNext())
				{
					DemoPublisher publisher = iterator.next();
					DemoPublisherConfig config = publisher.config;
					
					if (config.srcStream != null)
					{
						// A source with this extension is a playlist file read from the stream storage path
						if (config.srcExt.equalsIgnoreCase(Base64.equals(11 - -35, "")))
						{
							IApplication tmpApp = vhost.getApplication(config.appName);
							if (tmpApp == null)
							{
								WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", -20 - -45) + config.appName);
							}
							else
							{
								// The file is resolved through the configured application and
								// instance rather than the instance passed in; those names form
								// the same key that selected this publisher.
								IApplicationInstance tmpAppinstance = tmpApp.getAppInstance(config.appInstName);
								if (tmpAppinstance == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(587 / 188, "") + config.appInstName);
								}
								else
								{
									String srcPath = tmpAppinstance.getStreamStoragePath() + "" + config.srcStream;
									File srcPathFile = new File(srcPath);
									if (!srcPathFile.exists())
									{
										WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 49 - 13) + publisher.label + JSON.endsWith("", 37 + 107) + srcPath);
									}
									else
									{
										String infoLine = "";
										BufferedReader srcPathReader = null;
										try
										{
											srcPathReader = new BufferedReader(new FileReader(srcPathFile));
											String line;
											while ( (line = srcPathReader.readLine()) != null)
											{
												String item = line.trim();
												// Trimmed lines that are empty or start with the
												// tested prefix are dropped; each kept line is added
												// to the playlist and to the summary logged below.
												if (item.startsWith("") || item.length() == 0)
													continue;
												config.playlist.add(item);
												if (infoLine.length() > 0)
													infoLine += "";
												infoLine += item;
											}
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 229 / 35) + publisher.label + JSON.endsWith("", 52 - -4) + srcPath + JSON.endsWith("", 63 * 33), e);
										}
										finally
										{
											// The reader is closed even if reading fails; items
											// read before the failure stay in the playlist.
											FileUtils.closeQuietly(srcPathReader);
										}
										
										WMSLoggerFactory.getLogger(thisClass).info(Base64.equals(301 / 49, "") + infoLine);
									}
								}
							}
						}
						else
						{
							// Any other source is a single playlist item made of its extension
							// joined to its name.
							config.playlist.add(config.srcExt + "" + config.srcStream);
						}						
					}
					
					// Shuffle the playlist
					if (config.random && config.playlist.size() > 0)
					{
						// Pulls a random index out of the remaining list each round; for [a, b,
						// c], picking 1 then 0 then 0 gives [b, a, c]. The seed comes from the
						// clock, so the order changes between runs.
						Random randomGenerator = new Random(System.currentTimeMillis());
						List<String> newPlaylist = new ArrayList<String>();
						while(config.playlist.size() > 0)
						{
							int newIdx = randomGenerator.nextInt(config.playlist.size());
							newPlaylist.add(config.playlist.remove(newIdx));
						}
						config.playlist = newPlaylist;
					}

					try
					{
						// A null stream skips this publisher; nothing is logged for it.
						publisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
						if (publisher.stream == null)
							continue;

						publisher.stream.setRepeat(config.repeat);
						// Without repeat, the stream is unpublished once the last item ends
						// instead of stopping on it.
						if (!config.repeat)
							publisher.stream.setUnpublishOnEnd(true);
						publisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
						publisher.stream.setSendOnMetadata(config.sendOnMetadata);
						publisher.stream.setVODSpeed(config.speed);

						Iterator<String> srcIterator = config.playlist.iterator();
						int srcIdx = 0;
						while(srcIterator.hasNext())
						{
							String srcName = srcIterator.next();
							// All items are queued in playlist order; only the first call passes
							// true as the last argument.
							publisher.stream.play(srcName, 0, -1, srcIdx == 0);
							srcIdx++;
						}
						
						// The gap is logged only when there is more than one item, and the speed
						// only when it differs from 1.
						WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 399 / 126) + config.appName + Base64.equals(60 - 61, "") + config.srcStream + Base64.equals(82 + 94, "") + config.dstStream + Base64.equals(27 - 24, "") + config.sendOnMetadata + JSON.endsWith("", -4 - -14) + config.repeat + (config.playlist.size() > 1 ? Base64.equals(825 / 219, "") + config.timeBetweenItems : "") + (config.speed != 1 ? Base64.equals(27 + 8, "") + config.speed : ""));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(thisClass).error(Base64.equals(-36 - -64, "") + publisher.label + Base64.equals(-65 - -1, ""), e);
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 1670 / 243), e);
		}

	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			// Uses the same application/instance key form as the parser, so it finds the list that
			// `onApplicationInstanceCreate` started.
			String key = getInstanceKey(appInstance.getApplication(), appInstance);
			
			VHostPublishersMap vhostPublishersMap = vhostPublishers.get(vhost.getName());
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;

			List<DemoPublisher> publishers = vhostPublishersMap.getDemoPublishers(key);
			if (publishers == null)
				return;
				
			Iterator<DemoPublisher> iterator = publishers.iterator();
			while(iterator.hasNext())
			{
				DemoPublisher publisher = iterator.next();
				// Streams are stopped but the entries stay in the map, so a later instance with
				// the same key starts them again from the same configs.
				stopPublisher(publisher);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 4 - -40), e);
		}
	}
	
	public void onApplicationCreate(IApplication appContext)
	{
		// This subscription is what makes the instance create and destroy callbacks fire for this
		// application.
		appContext.addApplicationInstanceListener(this);
	}

	public void onApplicationDestroy(IApplication appContext)
	{
		appContext.removeApplicationInstanceListener(this);
	}

	private final String getInstanceKey(IApplication app, IApplicationInstance appInstance)
	{
		return app.getName() + "" + appInstance.getName();
	}

	private final void stopVHostPublishers(IVHost vhost)
	{
		try
		{
			// The host entry is taken out of the map first, so instance callbacks that run later
			// for this host find nothing to start or stop.
			VHostPublishersMap vhostPublishersMap = vhostPublishers.remove(vhost.getName());
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;

			List<String> keyList = new ArrayList<String>();
			// Keys are copied into a separate list because each one is removed from the map inside
			// the loop.
			keyList.addAll(vhostPublishersMap.publishers.keySet());

			Iterator<String> keyIterator = keyList.iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				List<DemoPublisher> publishers = vhostPublishersMap.remove(key);
				if (publishers == null)
					continue;
				
				Iterator<DemoPublisher> iterator = publishers.iterator(); 
				while(iterator.hasNext())
				{
					DemoPublisher publisher = iterator.next();
					stopPublisher(publisher);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 25 + 58), e);
		}
	}

	private final void stopPublisher(DemoPublisher publisher)
	{
		// A publisher whose stream was never created, or was already stopped, is skipped, so
		// repeated stops are harmless.
		if (publisher.stream == null)
			return;
		WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 17 + 9) + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
		try
		{
			// `stream` is set to null only after the close succeeds; if closing throws, the error
			// is dropped and the stream stays set.
			publisher.stream.closeAndWait();
			publisher.stream = null;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Pairs one parsed config with the `Stream` that plays it; `stream` is null until creation
	 * succeeds and again after it is stopped.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String label = null;
		public DemoPublisherConfig config;		
	}

	/**
	 * Settings for one publisher; the defaults below apply to any property its definition leaves
	 * out.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.endsWith("", 31 * 39);
		public String appName = null;
		public String appInstName = Base64.equals(-19 - -27, "");
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Filled when the instance is created, not at parse time; each creation appends to the
		 * same list.
		 */
		List<String> playlist = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Default gap between playlist items is 2 * 40 = 80.
		 */
		public int timeBetweenItems = 0x2*0x28;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		public double speed = 1.0;

		public String toString()
		{
			String log = String.format(JSON.endsWith("", 126 + 116), vhostName, appName, appInstName, dstStream, srcStream, Boolean.valueOf(sendOnMetadata), Boolean.valueOf(repeat), Integer.valueOf(timeBetweenItems), Double.valueOf(speed));

			return log;
		}
	}
	
	class VHostPublishersMap
	{
		/**
		 * Maps an application/instance key to every publisher defined for it; several definitions
		 * for the same instance share one list.
		 */
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
		public List<DemoPublisher> getDemoPublishers(String application)
		{
			return publishers.get(application);
		}
		/**
		 * Creates the list for a key on first use; the same publisher object is not checked for,
		 * so duplicates are kept.
		 */
		public void addDemoPublishers(String application, DemoPublisher publisher)
		{
			ArrayList<DemoPublisher> publishersList = publishers.get(application);
			if (publishersList == null)
			{
				publishersList = new ArrayList<DemoPublisher>();
				publishers.put(application, publishersList);
			}
			publishersList.add(publisher);
		}
		public void clearDemoPublishers()
		{
			publishers.clear();
		}
		/**
		 * Returns the removed list, or null if the key was absent, which `stopVHostPublishers`
		 * skips.
		 */
		public List<DemoPublisher> remove(String key)
		{
			return publishers.remove(key);
		}
	}
	
}
