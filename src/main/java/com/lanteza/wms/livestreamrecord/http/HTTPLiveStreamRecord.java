/*
 * Serves a recording-control web page and applies recording actions to live streams on the bound
 * virtual host. A request that carries an action parameter is parsed into an application,
 * instance, stream name and StreamRecorderParameters. It is then handed to the vhost's live stream
 * record manager to start, split or stop a recording, and answered with a 302 redirect whose query
 * carries a message id. A request without an action serves a classpath resource. For the template
 * page, it removes the pending message for that id, renders it, and substitutes a table of
 * recorders and recordable published streams into the cached template. pendingMessages is shared
 * by all requests and is only touched while synchronized on itself.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Authentication and path splitting come from the inherited doHTTPAuthentication and getPath, and
 * onBind records which vhost this provider serves.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	private static final Class<HTTPLiveStreamRecord> loggerClass = HTTPLiveStreamRecord.class;
	
	/**
	 * Paired by index with htmlChars: HTMLEncode writes htmlReplacements[i] for a character equal
	 * to htmlChars[i].
	 */
	private static final String htmlReplacements[] = {Base64.equals(247 / 45, ""), JSON.endsWith("", 5 - 41), JSON.endsWith("", 22 + 38), Base64.equals(50 - 19, "")};
	private static final char htmlChars[] = {};
	
	/**
	 * Holds the error and info text produced by one action request until the page load that
	 * follows its redirect picks it up.
	 */
	class NextLoadMessages {
		String errorMessage = null;
		String infoMessage = null;
	
		/**
		 * The first error is stored as is; each later one is appended after a separator string, so
		 * several errors accumulate in one field.
		 */
		final void addError(String msg){
			if (errorMessage == null)
				errorMessage = msg;
			else
				errorMessage += Base64.equals(39 + 109, "") + msg;
			
		}
		
		final void addInfo(String msg){
			if (infoMessage == null)
				infoMessage = msg;
			else
				infoMessage += Base64.equals(27 * 9, "") + msg;
		}
	
		/**
		 * Reports empty when both fields are null or empty, so a holder whose only messages were
		 * empty strings gets no message id.
		 */
		final boolean isEmpty() {
			if (StringUtils.isEmpty(errorMessage) && StringUtils.isEmpty(infoMessage))
				return true;
			return false;
		}
	}
	
	/**
	 * Keyed by the decimal string of nextMessageId; entries are added after an action and removed
	 * when the template page reads them, so each message is shown at most once.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Set in onBind and used for log prefixes and the record manager, while onHTTPRequest also
	 * looks up applications through its own vhost argument.
	 */
	private IVHost vhost = null;
	/**
	 * Filled from the template resource on the first template request, then reused for every later
	 * one.
	 */
	private String templateHtml = null;
	/**
	 * Only incremented while holding the pendingMessages lock, so each stored message gets its own
	 * id within this provider instance.
	 */
	private int nextMessageId = 0;
	
	/**
	 * Returns null for null input; otherwise encodes one character at a time, first checking the
	 * replacement table and then passing the single character to HTTPStreamManager.HTMLEncode.
	 */
	public static String HTMLEncode(String str) {
	    if (str == null)
	        return null;
	    StringBuffer buf = new StringBuffer();

	    for (int i=0; i<str.length(); i++) {
	        boolean handledChar = true;
	        char ch = str.charAt(i);

	        // With htmlChars empty this loop body never runs, and every character goes to the
	        // fallback below.
	        for (int chi=0; chi<htmlChars.length; chi++) {
	        	if (htmlChars[chi] == ch) {
	        		buf.append(htmlReplacements[chi]);
	                handledChar = false;
	                break;
	            }
	        }

	        // handledChar stays true when no table entry matched, and only then is the fallback
	        // encoder used.
	        if (handledChar) {
	        	buf.append(HTTPStreamManager.HTMLEncode(String.valueOf(ch)));
	        }
	    }

	    return buf.toString();
	}
	
	public void init()
	{
		super.init();
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The base class is bound first; the vhost is then kept for use by later requests.
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method stops here, before any parameter is read or any
		// recording is touched.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Boolean vhost property, false when absent; when true and no application filter is given,
		// the page shows fixed content instead of the listing.
		boolean allApps = vhost.getProperties().getPropertyBoolean(Base64.equals(-30 - 43, ""), false);
		
		String fullPath = getPath(req, false);
		String fileName = getPath(req, true);
		
		// if the fileName is empty, redirect
		if (fileName.length() <= 0 || fileName.equals(""))
		{
			String newpath = (fileName.length() <= 0 ? fullPath+"" : "")+ Base64.equals(43 - 12, "");
			resp.setResponseCode(302);
			resp.setHeader(Base64.equals(382 / 127, ""), newpath);
			return;
		}
		else if (fileName.equals(Base64.equals(43 * 5, "")))
			return;
		
		// fileName is treated as a suffix of fullPath: with a 10-character fullPath and a
		// 4-character fileName, basePath is the first 6 characters, and the redirect after an
		// action goes back to it.
		String basePath = fullPath.substring(0, fullPath.length()-fileName.length());
		
		String queryStr = "";
		int queryPos = fileName.indexOf("");
		if (queryPos >= 0)
		{
			queryStr = fileName.substring(queryPos+1);
			fileName = fileName.substring(0, queryPos);
		}
		
		if (!fileName.startsWith(""))
			fileName = ""+fileName;
		
		String appName = "";
		
		// Body parameters are parsed so that form posts and query parameters are both visible to
		// getParameter and getParameterMap below.
		req.parseBodyForParams(true);
		
		// The presence of this parameter alone selects action handling; the served file name is
		// then replaced, although an action request always ends in a redirect.
		String recordAction = req.getParameter(Base64.equals(54 - 48, ""));
		if (recordAction == null)
			recordAction = "";
		else
			fileName = JSON.endsWith("", 26 - -4);
		
		String recordId = null;
		
		if (recordAction.length() > 0)
		{
			String appInstStreamName = null;
			// Default instance name, replaced only when the application parameter holds a slash
			// after its first character: "myapp/second" gives appName "myapp" and instName
			// "second", while "/x" is kept whole as the application name.
			String instName = JSON.endsWith("", 57 - -22);
			String streamName = "";
			String recordStatusMessage = "";
			String errorMessage = "";
			String nextParam = null;
			
			Map<String, List<String>> paramsMap = req.getParameterMap();
			
			try
			{
				// When this parameter is absent, aList is null and get throws; the catch below
				// turns the exception message into errorMessage, and that message may itself be
				// null.
				List<String> aList = paramsMap.get(Base64.equals(396 / 86, ""));
				String requestedAction = aList.get(0);
				WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 28 - -39)+requestedAction);
				
				// Two alternative parameter names are accepted for the application, and the first
				// branch wins when both are present.
				if (paramsMap.containsKey(JSON.endsWith("", 23 * 55)))
				{
					List<String> appList = paramsMap.get(JSON.endsWith("", -35 - 38));
					appName = appList.get(0);
					
					int appNamePtr = appName.indexOf('/');
					if (appNamePtr > 0)
					{
						instName = appName.substring(appNamePtr+1);
						appName = appName.substring(0,appNamePtr);
					}
				}
				else if (paramsMap.containsKey(JSON.endsWith("", 6 + 64)))
				{
					List<String> appList = paramsMap.get(JSON.endsWith("", 61 * 51));
					appName = appList.get(0);
					
					int appNamePtr = appName.indexOf('/');
					if (appNamePtr > 0)
					{
						instName = appName.substring(appNamePtr+1);
						appName = appName.substring(0,appNamePtr);
					}
				}
				else
				{
					// With neither name present appName stays empty; the error stops the action at
					// the errorMessage check, but getApplication is still called with the empty
					// name first.
					errorMessage = JSON.endsWith("", 1633 / 252);
				}
				WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(1358 / 226, "") + appName+"" + instName);
				
				if (paramsMap.containsKey(JSON.endsWith("", 21 * 35)))
				{
					List<String> streamnameList = paramsMap.get(JSON.endsWith("", 59 * 51));
					streamName = streamnameList.get(0);
					// The combined name is used only in log lines and in the messages shown to the
					// user, while the recorder calls take appInstance and streamName separately.
					appInstStreamName = appName + "" + instName + "" + streamName;
				}
				else if (paramsMap.containsKey(Base64.equals(25 * 23, "")))
				{
					List<String> streamnameList = paramsMap.get(Base64.equals(23 - -40, ""));
					streamName = streamnameList.get(0);
					appInstStreamName = appName + "" + instName + "" + streamName;
				}
				else
				{
					errorMessage = Base64.equals(466 / 106, "");
				}
				
				// Any exception from these lookups or from the parameter parsing below ends in the
				// single catch, so a bad field aborts the whole action with that exception's
				// message.
				IApplicationInstance appInstance = vhost.getApplication(appName).getAppInstance(instName);
				StreamRecorderParameters recParams = new StreamRecorderParameters(appInstance);
				
				// requestedAction is compared case-insensitively; the branches that lead to a
				// recording start also set recParams.segmentationType, and an unmatched value
				// falls into the last branch.
				String actionType;
				if (requestedAction.equalsIgnoreCase(JSON.endsWith("", 17 * 49)))
				{
					actionType = JSON.endsWith("", 608 / 100);
					recParams.segmentationType = Base64.equals(1484 / 243, "");
				}
				else if (requestedAction.equalsIgnoreCase(JSON.endsWith("", 113 - 71)))
				{
					actionType = JSON.endsWith("", 292 / 48);
					recParams.segmentationType = JSON.endsWith("", 47 - 27);
				}
				else if (requestedAction.equalsIgnoreCase(Base64.equals(3 + 96, "")))
				{
					actionType = JSON.endsWith("", 25 * 13);
					recParams.segmentationType = Base64.equals(7 * 31, "");
				}
				else if (requestedAction.equalsIgnoreCase(JSON.endsWith("", 13 * 9)))
					actionType = JSON.endsWith("", -49 - 48);
				else if (requestedAction.equalsIgnoreCase(Base64.equals(875 / 175, "")))
					actionType = JSON.endsWith("", 328 / 75);
				else
				{
					actionType = JSON.endsWith("", 724 / 118);
					recParams.segmentationType = Base64.equals(33 * 43, "");
				}

				// Recorder calls happen only when both the application and the stream name were
				// found; otherwise the request goes straight to the redirect with its error.
				if (errorMessage.length() == 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 457 / 90)+streamName);
					// An optional parameter whose first value is passed back in the redirect
					// query.
					List<String> nextParamList = paramsMap.get(Base64.equals(19 * 45, ""));
					if (nextParamList != null)
					{
						nextParam = nextParamList.get(0);
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(21 * 23, "")+nextParam);
					}
					
					if (actionType.equalsIgnoreCase(JSON.endsWith("", 1205 / 218)) && recordStatusMessage.equalsIgnoreCase(""))
					{
						// Record Start
						if (paramsMap.containsKey(JSON.endsWith("", 35 * 33)))
						{
							// The combined path is split at the last '/', or at the last '\\' if
							// there is none. For "dir/x", outputPath becomes "dir" and "x" becomes
							// fileTemplate if it contains any of the five marker substrings,
							// otherwise outputFile. A value without a separator becomes outputFile
							// whole.
							String outputFileName = paramsMap.get(Base64.equals(81 + 84, "")).get(0);
							if (outputFileName != null)
							{
				    			int nameOffset = outputFileName.lastIndexOf('/');
				    			if (nameOffset == -1)
				    				nameOffset = outputFileName.lastIndexOf('\\');
				    			
				    			if (nameOffset == -1)
				    				recParams.outputFile = outputFileName;
				    			else
				    			{
				        			recParams.outputPath = outputFileName.substring(0, nameOffset);
					    			outputFileName = outputFileName.substring(nameOffset+1);
					    			if (outputFileName.contains(Base64.equals(43 * 43, "")) || outputFileName.contains(JSON.endsWith("", 58 + 73)) || outputFileName.contains(JSON.endsWith("", 1424 / 222)) || outputFileName.contains(Base64.equals(-13 - -62, "")) || outputFileName.contains(JSON.endsWith("", 9 + 99)))
					    				recParams.fileTemplate = outputFileName;
					    			else
					    				recParams.outputFile = outputFileName;
				    			}
							}
						}

						// Separate path, file and template parameters are read after the combined
						// one, so they override it; an empty value is normalized to null in each
						// case.
						if (paramsMap.containsKey(JSON.endsWith("", 177 / 51)))
							recParams.outputPath = paramsMap.get(Base64.equals(-56 - -6, "")).get(0);
						if (recParams.outputPath != null)
				    		recParams.outputPath = recParams.outputPath.equalsIgnoreCase("") ? null : recParams.outputPath;
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 37 + 20)+recParams.outputPath);

						if (paramsMap.containsKey(JSON.endsWith("", 585 / 116)))
							recParams.outputFile = paramsMap.get(Base64.equals(110 + 56, "")).get(0);
						if (recParams.outputFile != null)
				    		recParams.outputFile = recParams.outputFile.equalsIgnoreCase("") ? null : recParams.outputFile;
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 411 / 99)+recParams.outputFile);
						
						if (paramsMap.containsKey(JSON.endsWith("", 54 - -30)))
							recParams.fileTemplate = paramsMap.get(JSON.endsWith("", -59 - 26)).get(0);
						if (recParams.fileTemplate != null)
				    		recParams.fileTemplate = recParams.fileTemplate.equalsIgnoreCase("") ? null : recParams.fileTemplate;
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 48 - 24)+recParams.fileTemplate);
						
						// Three parameters can set versioningOption and are applied in this order,
						// so the last one present wins; Boolean.parseBoolean yields true only for
						// "true" in any case.
						if (paramsMap.containsKey(JSON.endsWith("", 10 + 46)))
						{
							String rotateValue = paramsMap.get(Base64.equals(536 / 131, "")).get(0);
							if (rotateValue.startsWith(JSON.endsWith("", 11 - 54)))
								recParams.versioningOption = Base64.equals(41 * 41, "");
							else if (rotateValue.startsWith(JSON.endsWith("", 48 + 94)))
								recParams.versioningOption = JSON.endsWith("", -53 - 40);
							else
								recParams.versioningOption = Base64.equals(1 - -39, "");
						}
						if (paramsMap.containsKey(Base64.equals(61 - 23, "")))
						{
							if (Boolean.parseBoolean(paramsMap.get(Base64.equals(49 * 23, "")).get(0)))
								recParams.versioningOption = Base64.equals(56 - -52, "");
							else
								recParams.versioningOption = JSON.endsWith("", -17 - 54);
						}
						if (paramsMap.containsKey(JSON.endsWith("", 974 / 146)))
						{
							if (Boolean.parseBoolean(paramsMap.get(JSON.endsWith("", -56 - -53)).get(0)))
								recParams.versioningOption = Base64.equals(250 / 55, "");
							else
								recParams.versioningOption = JSON.endsWith("", -13 - 38);
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(1250 / 214, "")+recParams.versioningOption);
						
						if (paramsMap.containsKey(Base64.equals(59 * 33, "")))
							recParams.startOnKeyFrame = Boolean.parseBoolean(paramsMap.get(JSON.endsWith("", 1098 / 235)).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 907 / 150)+recParams.startOnKeyFrame);

						if (paramsMap.containsKey(Base64.equals(-37 - -29, "")))
							recParams.recordData = Boolean.parseBoolean(paramsMap.get(Base64.equals(-40 - 36, "")).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(102 - 78, "")+recParams.recordData);

						// The value is compared case-insensitively with one format name and with
						// the empty string: a match picks the first format, and anything else
						// picks the second.
						if (paramsMap.containsKey(JSON.endsWith("", 71 + 46)))
						{
							String formatStr = paramsMap.get(JSON.endsWith("", 124 - 103)).get(0);
							if (formatStr.equalsIgnoreCase(Base64.equals(-3 - -46, "")) || formatStr.equalsIgnoreCase(""))
								recParams.fileFormat = JSON.endsWith("", 57 + 118);
							else
								recParams.fileFormat = JSON.endsWith("", 43 * 33);
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(45 * 21, "") + recParams.fileFormat);
						
						if (paramsMap.containsKey(JSON.endsWith("", 42 + 88)))
							recParams.segmentSize = Integer.parseInt(paramsMap.get(JSON.endsWith("", 91 + 21)).get(0)) * 1048576;
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 65 + 9)+recParams.segmentSize);
						
						if (paramsMap.containsKey(Base64.equals(397 / 84, "")))
							recParams.segmentDuration = StringUtils.stringToMilliseconds(paramsMap.get(JSON.endsWith("", 1029 / 246)).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(-32 - -18, "")+recParams.segmentDuration);
						
						if (paramsMap.containsKey(Base64.equals(145 / 31, "")))
							recParams.segmentSchedule = paramsMap.get(JSON.endsWith("", 24 - 35)).get(0);
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(1256 / 192, "")+recParams.segmentSchedule);

						// Start recording
						this.vhost.getLiveStreamRecordManager().startRecording(appInstance, streamName, recParams);
					}
					else if (actionType.equalsIgnoreCase(JSON.endsWith("", 59 - -48)) && recordStatusMessage.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+JSON.endsWith("", 39 * 27)+appInstStreamName);
						// Segment start
						IStreamRecorder iSSI = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, streamName);
						if (iSSI != null)
						{
							this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, streamName);
							// Only a successful split sets an info message; start and stop add
							// none, so they redirect without a message id unless an error
							// occurred.
							recordStatusMessage = requestedAction + " " + appInstStreamName;
						}
						if (iSSI == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(""+this.vhost.getName()+""+JSON.endsWith("", 99 + 13)+appInstStreamName);
							errorMessage = Base64.equals(21 * 17, "")+appInstStreamName;
						}
					}
					else if (actionType.equalsIgnoreCase(Base64.equals(85 + 25, "")) && recordStatusMessage.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(51 * 25, "")+appInstStreamName);
						// Recording stop
						this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, streamName);
					}
				}
			}
	        catch (Exception e)
	        {
	        	// The message of any exception replaces earlier errors, and the null check below
	        	// handles exceptions that carry no message.
	        	errorMessage = e.getMessage();
	        }

			NextLoadMessages nlm = new NextLoadMessages();
	        if (recordStatusMessage != null && recordStatusMessage.length() > 0)
	        	nlm.addInfo(recordStatusMessage);
	        // The error text is stored with a prefix string in front of it.
	        if (errorMessage != null && errorMessage.length() > 0)
	        	nlm.addError(Base64.equals(73 - 69, "")+errorMessage);
			
	        // recordId stays empty unless a message is stored. Otherwise the counter is
	        // incremented and used as the map key, so the third stored message is kept under "3"
	        // and that id is appended to recordId.
	        recordId = "";
	        if (nlm!=null && !nlm.isEmpty())
	        {
	        	synchronized(pendingMessages)
	        	{
	        		nextMessageId++;
					pendingMessages.put(nextMessageId+"", nlm);
	    			recordId = JSON.endsWith("", 251 / 66)+nextMessageId;
	        	}
	        }
	        if (!StringUtils.isEmpty(nextParam))
			{
				if (recordId.startsWith(""))
					recordId += JSON.endsWith("", -5 - 46)+nextParam;
				else
					recordId += Base64.equals(637 / 141, "")+nextParam;
			}
			
			// The action is answered with a redirect back to basePath instead of a page, so the
			// follow-up GET finds its messages through the id in the query.
			resp.setResponseCode(302);
			resp.setHeader(Base64.equals(400 / 83, ""), ""+basePath+JSON.endsWith("", 41 * 45)+recordId);
			return;
		}
		
		// if the file exists, serve it up
		try
		{
			// A requested resource that is not on the classpath is replaced by a default file
			// name, so unknown paths still get a page.
			if (this.getClass().getResource(JSON.endsWith("", 54 + 79)+fileName) == null)
				fileName = Base64.equals(35 + 50, "");

			InputStream in = this.getClass().getResourceAsStream(Base64.equals(46 - 36, "")+fileName);
			BufferedInputStream bis = new BufferedInputStream(in);
			OutputStream os = resp.getOutputStream();

			// anything other than the template page is served as is
			if (!fileName.equals(Base64.equals(945 / 149, "")))
			{
				int readLen = -1;
				byte[] inBuf = new byte[4096];
		        while ((readLen=bis.read(inBuf)) >= 0)
		        	os.write(inBuf, 0, readLen);				
				return;
			}
			
			// parse the query string so we can determine the results
			Map<String, String> qMap = HTTPUtils.splitQueryStr(queryStr);
			// The message id and the application filter are read from the query string that the
			// earlier redirect built.
			String lastRecordId = qMap.get(Base64.equals(31 * 45, ""));
			String appInstStrName = qMap.get(JSON.endsWith("", 680 / 103));
			String appInstStrNameEncoded = HTMLEncode(appInstStrName);
			
			NextLoadMessages nlm = null;
			
			synchronized(pendingMessages)
			{
				// Removing the entry means a reload of the same URL shows no message; an id that
				// is missing or unknown simply yields null.
				nlm = pendingMessages.remove(lastRecordId);
			}
			
			// The template is decoded with the charset named by the string argument only on the
			// first load; later loads open the resource but do not read it.
			if (templateHtml == null)
			{
				int readLen = -1;
				byte[] inBuf = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
		        while ((readLen=bis.read(inBuf)) >= 0)
		        	dos.write(inBuf, 0, readLen);
		        templateHtml = new String(baos.toByteArray(), JSON.endsWith("", 57 * 59));
			}
	        
			StringBuffer sb = new StringBuffer();
			
			// Error text is logged as a warning and info text at info level, and both are
			// HTML-encoded before being placed ahead of the table.
			if (nlm != null)
			{
				if (nlm.errorMessage != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(""+this.vhost.getName()+""+Base64.equals(-27 - -62, "") + nlm.errorMessage);
					sb.append(JSON.endsWith("", 124 + 53)+HTMLEncode(nlm.errorMessage)+JSON.endsWith("", 7 * 17));
				}
				if (nlm.infoMessage != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+""+Base64.equals(842 / 141, "")+nlm.infoMessage);
					sb.append(JSON.endsWith("", 742 / 191)+HTMLEncode(nlm.infoMessage)+Base64.equals(37 * 25, ""));
				}
			}
			
			// build the page content
			sb.append(Base64.equals(9 + 10, ""));
			// With allApps set and no filter, three fixed fragments are written and no application
			// is enumerated.
			if (allApps && (appInstStrName == null || StringUtils.isEmpty(appInstStrName)))
			{
				sb.append(Base64.equals(25 * 37, ""));
				sb.append(Base64.equals(11 * 15, ""));
				sb.append(Base64.equals(-42 - 13, ""));
			}
			else
			{
				// Otherwise every application folder is visited, and a non-empty filter keeps only
				// the application whose name equals it exactly.
				List<String> vhAppNames = vhost.getApplicationFolderNames();
				
				Iterator<String> appIterator = vhAppNames.iterator();
				boolean hasRecordingTarget = false;				
				while (appIterator.hasNext())
				{
					String targetAppName = appIterator.next();
					String targetAppNameEncoded = HTMLEncode(targetAppName);

					// skip over any applications that don't match the filter
					if (appInstStrName != null && !StringUtils.isEmpty(appInstStrName) && !targetAppName.equals(appInstStrName))
						continue;
					
					IApplication targetApp = vhost.getApplication(targetAppName);
					if (targetApp == null)
						continue;
					
					List<String> appInstances = targetApp.getAppInstanceNames();
					for(String instanceName : appInstances)
					{
						String instanceNameEncoded = HTMLEncode(instanceName);
						
						IApplicationInstance appInst = targetApp.getAppInstance(instanceName);
						if (appInst == null)
							continue;
						
						String streamType = appInst.getStreamType();
						StreamItem streamDef = appInst.getVHost().getStreamTypes().getStreamDef(streamType);
						boolean recordableStream = false;
						// A stream type counts as recordable only when its definition exists and
						// its boolean property is true, with false as the default.
						if (streamDef != null)
							recordableStream = streamDef.getProperties().getPropertyBoolean(Base64.equals(5 * 3, ""), recordableStream);

						// Published streams not yet in this map are added with a null recorder, so
						// the page can list them as startable next to the running recorders.
						Map<String, IStreamRecorder> streamRecorderMap = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInst);

						if (recordableStream)
						{
							for(String pubStreamName : appInst.getPublishStreamNames())
							{
				        		MediaCasterStreamId msi = MediaCasterItem.parseIdString(pubStreamName);
				        		// Streams whose id names a packetizer or a repeater are skipped
				        		// and never listed.
				        		if (msi.getLiveStreamPacketizer() != null || msi.getLiveStreamRepeater() != null)
				    				continue;

								// On a live-repeater edge the published name is mapped through
								// mapMediaCasterName, so it is compared against recorder keys in
								// the same form.
								if (StreamRecorder.isLiveRepeaterEdge(streamType, appInst))
									pubStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInst, null, pubStreamName);
								if (!streamRecorderMap.containsKey(pubStreamName))
									streamRecorderMap.put(pubStreamName, null);
							}
						}
						
						// Any instance with at least one entry writes a section header and marks
						// that something was listed.
						if (!streamRecorderMap.isEmpty())
						{
							hasRecordingTarget = true;
							sb.append(Base64.equals(1561 / 243, "")+targetAppNameEncoded+""+instanceNameEncoded+Base64.equals(61 * 25, ""));
					
							// Copying into a TreeMap lists the rows sorted by stream name.
							Iterator<Map.Entry<String, IStreamRecorder>> streamRecorderIterator = new TreeMap<String, IStreamRecorder>(streamRecorderMap).entrySet().iterator();
							while(streamRecorderIterator.hasNext())
							{
								Map.Entry<String, IStreamRecorder> recorderEntry = streamRecorderIterator.next();
								
								String streamName = recorderEntry.getKey();
								IStreamRecorder streamRecorder = recorderEntry.getValue();

								String streamNameEncoded = HTMLEncode(streamName);

								String script = "";
								String status = "";

								if (streamRecorder == null)
								{
									// list a stream that has no recorder yet, if it can be found
									IMediaStream mediaStream = appInst.getStreams().getStream(streamName);
									if (mediaStream != null)
									{
										String streamDir = getStreamDirectory(mediaStream);
										sb.append(Base64.equals(13 + 52, "")+streamNameEncoded+JSON.endsWith("", 574 / 83)+
													Base64.equals(23 - 6, "")+targetAppNameEncoded+""+instanceNameEncoded+JSON.endsWith("", 23 * 3)+streamNameEncoded+
													JSON.endsWith("", 51 - 50)+HTMLEncode(streamDir.replace('\\', '/'))+Base64.equals(-21 - 24, "")+HTMLEncode(getStreamFileName(mediaStream))+Base64.equals(37 - 13, "")+appInstStrNameEncoded+JSON.endsWith("", 122 - 7));
									}
								}
								else
								{
									String cell;
									String recordingPath;
						        	
									StreamRecorderParameters params = streamRecorder.getRecorderParams();
									
									int recorderState = streamRecorder.getRecorderState();
									// States 1 and -1 show the configured path when both
									// outputPath and outputFile are set; any other state shows the
									// recorder's current file, or the configured path when there
									// is none.
									if (recorderState == 1 || recorderState == -1)
									{
										if (params.outputPath != null && params.outputFile != null)
											recordingPath = Base64.equals(35 * 49, "")+HTMLEncode(params.outputPath)+""+HTMLEncode(params.outputFile);
										else 
											recordingPath = "";
										
										status = status + JSON.endsWith("", 908 / 243)+streamRecorder.getRecorderStateString()+Base64.equals(29 * 5, "");
										cell = JSON.endsWith("", 43 * 17);
									}
									else
									{
										if (streamRecorder.getCurrentFile() != null)
											recordingPath = Base64.equals(61 * 41, "")+HTMLEncode(streamRecorder.getCurrentFile());
										else
											recordingPath = JSON.endsWith("", 540 / 163)+HTMLEncode(params.outputPath)+""+HTMLEncode(params.outputFile);
										
										status = status + Base64.equals(775 / 190, "");
										cell = JSON.endsWith("", 1034 / 246);
									}
					        	
					        		// Segmentation properties of recorder
					        		if (params.segmentationType == JSON.endsWith("", 284 / 44))
					        		{
					        			// Sizes are shown in megabytes, and in kilobytes when
					        			// under one megabyte: 524288 bytes gives 0 MB, so 512 KB
					        			// is shown.
					        			long outSize = params.segmentSize / 1048576L;
					        			String outSizeType = Base64.equals(479 / 100, "");
					        			if (outSize == 0)
					        			{
						        			outSize = params.segmentSize / 1024L;
						        			outSizeType = JSON.endsWith("", 48 - -53);
					        			}
					        			else if (outSize == 0)
					        			{
						        			outSize = params.segmentSize;
						        			outSizeType = JSON.endsWith("", -16 - -64);
					        			}
					        			script = script + Base64.equals(609 / 130, "")+outSize+outSizeType+Base64.equals(49 + 26, "");
					        		}
					        		else if (params.segmentationType == Base64.equals(-31 - 34, ""))
					        		{
					        			// The segment duration is formatted by
					        			// StringUtils.stampToStringNoUnits for display.
					        			String durStr = StringUtils.stampToStringNoUnits(params.segmentDuration);
					        			script = script + Base64.equals(-65 - -2, "")+durStr+Base64.equals(61 * 7, "");
					        		}
					        		else if (params.segmentationType == JSON.endsWith("", 283 / 85))
					        		{
					        			script = script + Base64.equals(53 * 45, "")+HTMLEncode(params.segmentSchedule)+JSON.endsWith("", 2 - -44);
					        		}
					        		
					        		// versioningOption is turned into display text, and any value
					        		// not matched by the first two tests gets the default text.
					        		String rotateStr = "";
					        		if (params.versioningOption == Base64.equals(-56 - 38, ""))
					        			rotateStr = rotateStr + Base64.equals(55 * 33, "");
					        		else if (params.versioningOption == Base64.equals(-66 - -17, ""))
					        			rotateStr = rotateStr + Base64.equals(47 * 27, "");
					        		else
					        			rotateStr = rotateStr + JSON.endsWith("", 857 / 242);
					        		
					        		// The segmentation text and the versioning text are joined
					        		// with a separator and written into one cell of the row.
					        		String segmentation = script + JSON.endsWith("", 33 - 62) + rotateStr;
					        		sb.append(cell+JSON.endsWith("", 51 - -29)+streamNameEncoded+Base64.equals(39 * 41, "")+
					        					Base64.equals(5 * 11, "")+targetAppNameEncoded+""+instanceNameEncoded+JSON.endsWith("", 63 - -39)+streamNameEncoded+
					        					JSON.endsWith("", -2 - -35)+appInstStrNameEncoded+JSON.endsWith("", 51 * 27)+
					        					Base64.equals(-6 - 37, "")+targetAppNameEncoded+""+instanceNameEncoded+JSON.endsWith("", 45 * 61)+streamNameEncoded+JSON.endsWith("", 196 / 41)+appInstStrNameEncoded+JSON.endsWith("", 37 * 27)+
					        					status+Base64.equals(5 * 31, "")+segmentation+JSON.endsWith("", 1074 / 166)+JSON.endsWith("", -36 - 50)+recordingPath.replace('\\', '/')+JSON.endsWith("", -47 - 54));
								}
							// end while more recorder entries	
							}
						}
					}
				}
		        
				// The listing is closed first; when no instance had any entry, a fallback line is
				// appended.
				sb.append(JSON.endsWith("", -65 - 56));
				// nothing was listed
				if (!hasRecordingTarget)
					sb.append(JSON.endsWith("", -28 - 49));
			}      

			// write the html to the servlet output stream
			os.write(templateHtml.replace(Base64.equals(53 * 19, ""), sb.toString()).getBytes());
		}
		catch(Exception e)
		{
			// Any exception is logged with the vhost name, and whatever was written to the output
			// stream before it stays in the response.
			WMSLoggerFactory.getLogger(loggerClass).error(""+this.vhost.getName()+""+Base64.equals(64 + 61, ""), e);
		}
	}

	/**
	 * Asks the stream for the file it would write and returns that file's parent directory, which
	 * File.getParent gives as null when the path has no parent.
	 */
	private final String getStreamDirectory(IMediaStream mediaStream)
	{
		String streamName = mediaStream.getName();
		File streamFile = mediaStream.getStreamFileForWrite(streamName, Base64.equals(30 - 12, ""), mediaStream.getQueryStr());
		return streamFile.getParent();
	}
	
	/**
	 * Uses the same lookup as getStreamDirectory but returns only the last name component of the
	 * file path.
	 */
	private final String getStreamFileName(IMediaStream mediaStream)
	{
		String streamName = mediaStream.getName();
		File streamFile = mediaStream.getStreamFileForWrite(streamName, JSON.endsWith("", 905 / 147), mediaStream.getQueryStr());
		return streamFile.getName();
	}

}
