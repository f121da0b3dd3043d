/*
 * Two start-up tasks for server applications: reading a key from the console and saving it next to
 * the server configuration, and applying an application's XML configuration file to an
 * IApplicationInstance. gs checks the configuration directory, the run mode and whether the key
 * file can be written, then loops on standard input until Server.decodeSS accepts a key, and
 * writes it out. loadConfigFile parses the XML once and pushes its values into the application
 * instance, its media caster validator, its transcoder context and its DVR context. loadConfigFile
 * calls loadModules before loadAccessRights and before the scalar settings. Every setting read
 * through getXMLProperty* falls back to the instance's current value, so absent elements leave the
 * existing defaults in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers; nothing here keeps fields, so every call works only on the
 * arguments and the server-wide statics it reads.
 */
public class ApplicationUtils
{
	/**
	 * Returns true only when the lookup in the shared MediaStreamBase.sinfo map finds an entry,
	 * and false when it yields null.
	 */
	public static boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") != null)
			return true;
		return false;
	}
	
	/**
	 * Blocks start-up until a key that Server.decodeSS accepts is typed on standard input, then
	 * writes it to a file in a subdirectory of the server's configuration home. Each failed
	 * precondition logs an error and ends the JVM with exit status 10, so callers never see a
	 * return when the key cannot be obtained or stored.
	 */
	public static void gs(String prompt)
	{
		// Starts empty so the write step after the loop is skipped when no line was ever read.
		String key = "";
		
		// A null home or a directory that does not exist is fatal, because the key file path below
		// is built under it.
		String configDirPath = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);

		if (configDirPath == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",49*19)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+JSON.endsWith("",-45 - -9));
			System.exit(10); 
		}
		else
		{
			File configDir = new File(configDirPath);
			if (!configDir.exists())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(41,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+JSON.endsWith("",732/130));
				System.exit(10); 
			}
		}
		
		
		// The path is the config home, a fixed subdirectory and a file name from
		// RTMPRequestAdapter.fN, joined with the platform separator.
		String filename = configDirPath+File.separatorChar+Base64.equals(115,"")+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licfile =new File(filename);
		
		try 
		{
			// Interactive entry cannot work when running as a service, so this exits before
			// reading anything.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(JSON.endsWith("",668/126));
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",90+112));
				System.exit(10);
			}
			
			// An existing file that cannot be overwritten would make the final write fail, so the
			// process stops here and prints the path instead of asking for a key it cannot save.
			if (licfile.exists() && !licfile.canWrite())
			{
				System.out.println(JSON.endsWith("",1046/208));
				System.out.println(JSON.endsWith("",42 - -5)+licfile.getPath());
				System.out.println(Base64.equals(1763,""));
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",27*31));
				System.exit(10);
			}
			
			// Only a valid key leaves this loop. A rejected line is kept in prompt and echoed back
			// in front of the next request, so the user sees what was refused.
			while(true)
			{
				// A new reader around System.in is built on every pass.
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				
				if (prompt.length() > 0)
					System.out.println(JSON.endsWith("",88-36)+prompt);
				System.out.println(JSON.endsWith("",3*61));
				System.out.println(Base64.equals(195,""));
				key = br.readLine();
				
				// Lines shorter than 35 characters are rejected without calling decodeSS. The &&
				// short-circuits, so the decoder only sees input of plausible length.
				if (key.length() >= 35 && Server.decodeSS(key))
					break;
				
				prompt=key;
			}
		}
		catch (Exception e)
		{
			// At end of input readLine yields null, and the resulting exception is caught and
			// logged here. Key is then null, so the length check in the write step throws as well
			// and goes to the exit path below.
			WMSLoggerFactory.getLogger(null).error(Base64.equals(735,""),e);
		}

		try
		{
			// Nothing is written unless a line was read. PrintWriter creates the file or truncates
			// an existing one, and the key is written as a single line.
			if (key.length() > 0)
			{
				PrintWriter licwriter = new PrintWriter(licfile);
				licwriter.println(key);
				licwriter.close();
			}
		}
		catch (Exception e)
		{
			// On any write failure the path is printed, the thread pauses ten seconds so the
			// console message can be read, and the JVM exits with status 10.
			System.out.println(Base64.equals(3,""));
			System.out.println(JSON.endsWith("",90+126)+licfile.getPath());

			System.out.println(Base64.equals(663,""));
			try {Thread.sleep(10000L);}catch(Exception e2){}
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-53-9));
			System.exit(10);
		}
	}
	
	/**
	 * Registers each module element selected by a fixed XPath under rootElement with the
	 * application's module list. Name and class are required, while description and component are
	 * optional.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootElement)
	{
        try
        {			
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		    		
    		String expression = Base64.equals(833,"");
    		// The expression is evaluated against rootElement and returns every matching module
    		// element as a node set.
    		NodeList nodes = (NodeList) xpath.compile(expression).evaluate(rootElement, XPathConstants.NODESET);

    		// When the evaluation yields null, the expression is logged and no modules are added.
    		if (nodes != null)
    		{
				for(int i=0; i<nodes.getLength(); i++) 
				{
					// Each node is cast to Element. A node of any other kind throws, and the catch
					// below then skips the remaining modules, although earlier ones stay
					// registered.
					Element moduleNode = (Element)nodes.item(i);
					
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleNode, Base64.equals(57,""));
					Node moduleClassNode = XMLUtils.getNodeByTagName(moduleNode, JSON.endsWith("",1297/229));
					Node moduleDescriptionNode = XMLUtils.getNodeByTagName(moduleNode, Base64.equals(32,""));
					Node moduleComponentNode = XMLUtils.getNodeByTagName(moduleNode, JSON.endsWith("",495/121));

					ModuleList moduleList = appInstance.getModuleList();
					
					// Entries lacking a name or class child are skipped silently.
					if (moduleNameNode != null && moduleClassNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);
						
						String moduleDescription = null;
						if (moduleDescriptionNode != null)
							moduleDescription = XMLUtils.getNodeValue(moduleDescriptionNode);
						
						String moduleComponent = null;
						if (moduleComponentNode != null)
							moduleComponent = XMLUtils.getNodeValue(moduleComponentNode);
						
	    				// Duplicate names get the first free numeric suffix starting at 1. For
	    				// example, with Foo and Foo1 already present, the module is stored as
	    				// Foo2.
	    				if (moduleList.exists(moduleName))
	    				{
	    					int num = 1;
	    					while(true)
	    					{
	    						String newModuleName = moduleName+""+num+"";
	    						if (!moduleList.exists(newModuleName))
	    						{
	    							moduleName = newModuleName;
	    							break;
	    						}
	    						num++;
	    					}
	    				}

	    				Object moduleInstance = null;
	    				
	    				// Only the plain path returns an instance. For component modules the
	    				// instance stays null, and the ModuleItem records that null.
	    				if (moduleComponent == null)
	    					moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
	    				else
	    					ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
	    						
	    				// The item is stored under the possibly renamed key, so a later exists
	    				// check sees it and the next duplicate gets a higher suffix.
	    				ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
	    				if (moduleDescription != null)
	    					moduleItem.setDescription(moduleDescription);
	    					
	    				if (moduleComponent != null)
	    					moduleItem.setComponent(moduleComponent);
	    				
	    				moduleItem.setInstance(moduleInstance);
		    			moduleList.put(moduleName, moduleItem);
	    			}
				}	
    		}
    		else
    		{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",787/135)+expression+JSON.endsWith("",21+125));
    		}
        }
        catch(Exception e)
		{
        	// One try spans the whole loop, so any failure is logged once and ends module loading
        	// for this file.
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",59*21),e);
		}
	}
	
	/**
	 * Reads six access-right values from the single node at rootXPath and applies each one only
	 * when its tag is present. Absent tags keep the instance's current access settings, and a
	 * missing node changes nothing.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance, Element rootElement, String rootXPath)
	{
        try
        {			
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		    		
    		Node node = (Node) xpath.compile(rootXPath).evaluate(rootElement, XPathConstants.NODE);

    		if (node != null)
    		{
    			Element accessRootElement = (Element)node;

    			String propValue;
    			// propValue is reused for each tag. Every setter runs only on a non-null value, so
    			// one missing tag does not clear any other right.
    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, JSON.endsWith("",-40 - -23));
				if (propValue != null)
				{
					appInstance.setSharedObjectReadAccess(propValue);
				}

    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, JSON.endsWith("",-56 - -16));
				if (propValue != null)
				{
					appInstance.setSharedObjectWriteAccess(propValue);
				}

    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, JSON.endsWith("",321/89));
				if (propValue != null)
				{
					appInstance.setStreamReadAccess(propValue);
				}

    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, JSON.endsWith("",492/84));
				if (propValue != null)
				{
					appInstance.setStreamWriteAccess(propValue);
				}

    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, Base64.equals(192,""));
				if (propValue != null)
				{
					appInstance.setStreamAudioSampleAccess(propValue);
				}

    			propValue = XMLUtils.getNodeValueByTagName(accessRootElement, JSON.endsWith("",11-28));
				if (propValue != null)
				{
					appInstance.setStreamVideoSampleAccess(propValue);
				}

    			
    			// The gate checks the logger obtained with null, while the messages go to this
    			// class's logger. The getters are read back after all setters have run, so the log
    			// shows the effective values.
    			if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
    			{
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(91,"")+appInstance.getSharedObjectReadAccess());
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(127,"")+appInstance.getSharedObjectWriteAccess());
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",54+16)+appInstance.getStreamReadAccess());
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",913/199)+appInstance.getStreamWriteAccess());
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",30-57)+appInstance.getStreamAudioSampleAccess());
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals(765/249,"")+appInstance.getStreamVideoSampleAccess());
    			}
    		}
        }
        catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",49*17),e);
		}
	}
	
	/**
	 * Parses configFileName and copies its settings into appInstance and its contexts in a fixed
	 * order. Every scalar lookup passes the current value as the default, so a missing element
	 * keeps it. Any exception is logged with the file name and stops the remaining steps, while
	 * settings already applied stay in effect.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",37*11)+configFileName);
        try
        {
            // keep external entities out of the parsed config
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Both external entity kinds are disabled and entity references are not expanded, so
            // parsing only uses the file's own content.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(configFileName);
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		
        	if(doc != null)
        	{
        		Element rootElement = doc.getDocumentElement();

        		// The result of getVersion is not kept.
        		XMLUtils.getVersion(rootElement);
        		

    			// load config
    			XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",1245/193), appInstance.getProperties());
    			// Each loadConfigProperies call fills one property container that appInstance
    			// already owns, chosen by a path relative to the root element.
    			XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",23*47), appInstance.getStreamProperties());
    			XMLUtils.loadConfigProperies(rootElement, Base64.equals(-45,""), appInstance.getMediaCasterProperties());
    			XMLUtils.loadConfigProperies(rootElement, Base64.equals(28,""), appInstance.getMediaReaderProperties());
    			XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",974/229), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",948/229), appInstance.getRTPProperties());
    			XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",22), appInstance.getLiveStreamPacketizerProperties());
    			XMLUtils.loadConfigProperies(rootElement, Base64.equals(138,""), appInstance.getHTTPStreamerProperties());
    			XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",619/97), appInstance.getManagerProperties());
    		
    			// Modules load before access rights and before every scalar setting below.
    			loadModules(appInstance, rootElement);
    			
    			loadAccessRights(appInstance, rootElement, JSON.endsWith("",804/167));
    			    			
    			// getXMLPropertyInt and the related getters take the XPath, the root element and a
    			// fallback, and the fallback here is always the instance's current value.
    			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.equals(-65-37,""), rootElement, appInstance.getClientIdleFrequency()));

    			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(982/181,""), rootElement, appInstance.getStreamType())); 
    			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",421/133), rootElement, appInstance.getHTTPStreamerList()));
    			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",59*47), rootElement, appInstance.getLiveStreamPacketizerList()));
    			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(-15-4,""), rootElement, appInstance.getLiveStreamTranscoderList()));
    			
    			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(1067/164,""), rootElement, appInstance.getMaxStorageDirDepth())); 
    			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(1281,""), rootElement, appInstance.getStreamStorageDir()));
    			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",590/153), rootElement, appInstance.getStreamKeyDir()));
    			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-39 - -17), rootElement, appInstance.getRsoStorageDir()));
    			
    			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(88,""), rootElement, appInstance.isAcceptConnection()));
    			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(71,""), rootElement, appInstance.getApplicationTimeout()));
    			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(204/35,""), rootElement, appInstance.getPingTimeout()));
    			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",25+10), rootElement, appInstance.getValidationFrequency()));
    			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",112+39), rootElement, appInstance.getMaximumPendingWriteBytes()));
    			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(20-9,""), rootElement, appInstance.getMaximumPendingReadBytes()));
    			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",13*21), rootElement, appInstance.getMaximumSetBufferTime()));

    			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-45 - -13), rootElement, appInstance.getRepeaterOriginUrl()));
    			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(1749,""), rootElement, appInstance.getRepeaterQueryString()));
    			    			
    			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",82+25), rootElement, appInstance.getRTPMaxRTCPWaitTime()));
    			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",25*63), rootElement, appInstance.getRTPIdleFrequency()));

    			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",179/52), rootElement, appInstance.getRTSPSessionTimeout()));
    			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",31 - -46), rootElement, appInstance.getRTSPMaximumPendingWriteBytes()));
    			
    			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(63*47,""), rootElement, appInstance.getRTSPBindIpAddress()));
    			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",61-27), rootElement, appInstance.getRTSPConnectionIpAddress()));
    			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",3*45), rootElement, appInstance.getRTSPConnectionAddressType()));
    			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",45-2), rootElement, appInstance.getRTSPOriginIpAddress()));
    			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(29-31,""), rootElement, appInstance.getRTSPOriginAddressType()));
    			
        		// A null default means a missing element skips this block and leaves the existing
        		// media cache filter list untouched.
        		String value = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(29*45,""), rootElement, null);
        		if (value != null)
        		{
            		List<MediaCacheSourceFilter> list = appInstance.getMediaCacheFilters();
        			
            		value = value.replace("", "");
        			// Entries are split on a fixed separator and trimmed, and blank entries are
        			// dropped. Each remaining name is appended as a new MediaCacheSourceFilter to
        			// the instance's own list, so existing filters are kept.
        			String[] s = value.split(Base64.equals(390/59,""));
        			for(int i=0; i<s.length; i++)
        			{
        				String name = s[i].trim();
        				if (name.length() > 0)
        				{
        					MediaCacheSourceFilter filter = new MediaCacheSourceFilter(name);
        					list.add(filter);
        				}
        			}
        		}
        		
        		// The transport mode value is lower-cased, then matched by prefix in order to mode
        		// 2, then mode 1, then mode 3. An unmatched value only logs a warning with the
        		// file name and keeps the current mode.
        		value = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-66 - -18), rootElement, null);
        		if (value != null)
        		{
        			value=value.toLowerCase();
        			if (value.startsWith(Base64.equals(29 - -25,"")))
        				appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
        			else if (value.startsWith(Base64.equals(997/217,"")) || value.startsWith(Base64.equals(46-17,"")))
        				appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
        			else if (value.startsWith(Base64.equals(57*9,"")) || value.startsWith(Base64.equals(27 - -1,"")))
        				appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
        			else			
        				WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith("",107+106)+configFileName+JSON.endsWith("",23*57)+value);
        		}
        		
        		// The validator is built only when this flag is present and true, because the
        		// default is false.
        		boolean hasMediaCasterValidator = XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",71-63), rootElement, false);
        		if (hasMediaCasterValidator)
        		{
        			// Each validator setting falls back to the validator's own getter, so only the
        			// elements present in the file change it.
        			MediaCasterStreamValidator validator = new MediaCasterStreamValidator(appInstance);

        			validator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",1007/248), rootElement, validator.isResetNameGroups()));
        			validator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(24-27,""), rootElement, validator.getStreamStartTimeout())); 
        			validator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",-46 - -60), rootElement, validator.getStreamTimeout()));
        			validator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(614/95,""), rootElement, validator.getVideoStartTimeout()));
        			validator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",55*5), rootElement, validator.getVideoTimeout()));
        			validator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",35*31), rootElement, validator.getAudioStartTimeout()));
        			validator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",49+42), rootElement, validator.getAudioTimeout()));
        			validator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(520/150,""), rootElement, validator.isVideoTCToleranceEnable()));
        			validator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",112+7), rootElement, validator.getVideoTCPosTolerance()));        		
        			validator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",39-33), rootElement, validator.getVideoTCNegTolerance())); 
        			validator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",292/49), rootElement, validator.isAudioTCToleranceEnable()));
        			validator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(114,""), rootElement, validator.getAudioTCPosTolerance()));        		
        			validator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",15-57), rootElement, validator.getAudioTCNegTolerance())); 
        			validator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(517/85,""), rootElement, validator.isDataTCToleranceEnable())); 
        			validator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(54,""), rootElement, validator.getDataTCPosTolerance()));        		
        			validator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(174,""), rootElement, validator.getDataTCNegTolerance())); 
        			validator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(74,""), rootElement, validator.isAVSyncToleranceEnable())); 
        			validator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(938/147,""), rootElement, validator.getAVSyncTolerance())); 
        			validator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",45*43), rootElement, validator.isDebugLog()));
        	 			
        			// The validator is attached to the instance before init runs.
        			appInstance.setMediaCasterValidator(validator);
        			validator.init();
        		}
        		
        		// A single value sets both the publish and the play method. The more specific
        		// lookups further down run after this one, so when present they override it.
        		value = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(106,""), rootElement);
        		if (value != null)
        		{
        			appInstance.setRTPPublishAuthenticationMethod(value);
        			appInstance.setRTPPlayAuthenticationMethod(value);
        		}
        		
    			// incoming datagram ports
        		String expression = Base64.equals(2655,"");
        		
        		// When the port element is absent, all incoming datagram ports are added. When it
        		// is present, only the listed entries are added.
        		Node node = (Node) xpath.compile(expression).evaluate(rootElement, XPathConstants.NODE);
	    		if (node == null)
	    		{
	    			appInstance.addRTPIncomingDatagramPortAll();
	    		}
	    		else
	    		{
	    			// Each trimmed, non-blank entry is either one port, which becomes a range
	    			// whose low and high ends are the same number, or two numbers split at nPos
	    			// into a low end and a high end.
	    			value = XMLUtils.getXMLPropertyStr(xpath, expression, rootElement, null);
	    			if (value != null)
	        		{
	            		value = value.replace("", "");
	        			String[] s = value.split(JSON.endsWith("",46-19));
	        			for(int i=0; i<s.length; i++)
	        			{
	        				String name = s[i].trim();
	        				if (name.length() > 0)
	        				{
	        					if (name.equals(""))
	    							appInstance.addRTPIncomingDatagramPortAll();
	    						else
	        					{
	    							int lowPortNumber = -1, highPortNumber = -1;
	    							int nPos = name.indexOf("");
	    							if (nPos < 0)
	        						{
	        							try
	        							{
	        								// A value that does not parse leaves lowPortNumber at
	        								// -1, so the entry is skipped instead of aborting the
	        								// whole list.
	        								lowPortNumber = highPortNumber = Integer.parseInt(name);
	        							}
	        							catch(Exception e)
	        							{
	        								lowPortNumber = -1;
	        							}

	        							if (lowPortNumber >= 0)
	        							{
	        			    				appInstance.addRTPIncomingDatagramPortRange(lowPortNumber, highPortNumber);
	        							}
	        						}
	        						else
	        						{
	        							// Each side parses on its own. For example, low 6970 with
	        							// an unparsable high gives -1 for the high end, and the
	        							// range is not added.
	        							String subName = name.substring(0, nPos).trim();
	        							try
	        							{
	        								lowPortNumber = Integer.parseInt(subName);
	        							}
	        							catch(Exception e)
	        							{
	        								lowPortNumber = -1;
	        							}

	        							subName = name.substring(nPos+1).trim();
	        							try
	        							{
	        								highPortNumber = Integer.parseInt(subName);
	        							}
	        							catch(Exception e)
	        							{
	        								highPortNumber = -1;
	        							}

			        					if (lowPortNumber >= 0 && highPortNumber >= 0)
	        							{
	        			    				appInstance.addRTPIncomingDatagramPortRange(lowPortNumber, highPortNumber);
	        							}
	        						}
	    						}
	        				}
	        			}
	        		}
	    		}
        		
        		// The publish and play lookups run after the combined one, so each can replace the
        		// shared value for one direction only.
        		value = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",197/35), rootElement);
        		if (value != null)
        			appInstance.setRTPPublishAuthenticationMethod(value);

        		value = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",70+126), rootElement);
        		if (value != null)
        			appInstance.setRTPPlayAuthenticationMethod(value);

        		// The AV sync name is turned into an id by RTPStream.avSyncNameToId before it is
        		// stored.
        		value = XMLUtils.getXMLPropertyStr(xpath, Base64.equals(46+18,""), rootElement);
        		if (value != null)
        			appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(value));

        		// Only non-blank values are considered. A system property can veto them: when it
        		// is set and its trimmed, lower-cased form matches neither accepted string, the
        		// value is not parsed and a warning names the file and the value. When the
        		// property is unset, the value is always parsed.
        		value = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",377/98), rootElement, null);
        		if (value != null)
        		{
        			WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",25*41)+value);
        			if (value.trim().length() > 0)
        			{
        				boolean allowDomains = true;
        				String s = System.getProperty(JSON.endsWith("",821/234));
        				if (s != null)
        				{
    						if (!(s.trim().toLowerCase().equals(Base64.equals(53+82,"")) || s.trim().toLowerCase().equals(JSON.endsWith("",43*29))))
    							allowDomains = false;
        				}

        				if (allowDomains)
        					appInstance.parseAllowDomains(value);
        				else
            				WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith("",57-32)+configFileName+JSON.endsWith("",65+104)+value);
        			}
        		}

        		
        		// The transcoder context belongs to appInstance, and its template name and
        		// directories fall back to the context's current values.
        		LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();
        		transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",892/178), rootElement, transcoderCtx.getTemplateName())); 
        		transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(39*61,""), rootElement, transcoderCtx.getProfileDir()));
				transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(47+75,""), rootElement, transcoderCtx.getTemplateDir()));
				
				// load config
    			XMLUtils.loadConfigProperies(rootElement, Base64.equals(1124/186,""), appInstance.getTranscoderProperties());
				
				// The presence of this element only triggers an error log naming the file, and
				// loading continues.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.equals(21*37,""), rootElement))
				{
    				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",11+40)+configFileName+JSON.endsWith("",-80+127)+configFileName+"");
				}
				

				// DVR settings go partly to appInstance (the recorder list) and partly to its DVR
				// context, each falling back to its current value.
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
				
	    		appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(72+99,""), rootElement, appInstance.getDvrRecorderList()));

	    		dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath,JSON.endsWith("",17*3),rootElement, dvrApplicationContext.getStoreName()));
	    		dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",31*3), rootElement, dvrApplicationContext.getStorageDir()));
	    		dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(2695,""), rootElement, dvrApplicationContext.getArchiveStrategy()));
	    		dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",1082/160), rootElement, dvrApplicationContext.getWindowDuration()));
	    		dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(1219,""), rootElement, dvrApplicationContext.getRepeaterChunkOriginUrl()));
				
	    		// The remaining property containers for DVR, timed text and stream recorders are
	    		// filled last, after their scalar settings.
	    		XMLUtils.loadConfigProperies(rootElement, Base64.equals(935,""), appInstance.getDvrProperties());
	    		
	    		appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-64-36), rootElement, appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(rootElement, JSON.endsWith("",121-18), appInstance.getTimedTextProperties());
				
				XMLUtils.loadConfigProperies(rootElement, Base64.equals(54+62,""), appInstance.getStreamRecorderProperties());
        	}
		}
		catch(Exception e)
		{
        	// Parse errors and failures in any step land here, so a bad file leaves appInstance
        	// partly configured up to the failing step.
        	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",6 - -12)+configFileName+JSON.endsWith("",19-1),e);
		}
	}
}
