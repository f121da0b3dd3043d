/*
 * ApplicationConfig holds one application's settings and binds them to JSON through Jackson, to
 * XML through XStream aliases, and to the Application.xml file through the xpath and property
 * annotations. The inherited loadObject and saveObject do the actual reading and writing.
 * loadObject first fills httpStreamersOptions from the live virtual host's HTTP streamer
 * definitions, and isValid later checks and normalizes httpStreamers against that list.
 * saveNewObject, deleteObject and copyAction create, archive-and-remove, or clone the
 * application's directories, then update the ApplicationsConfig info cache on success. The start,
 * shutdown and restart actions pass through to the running virtual host and report through a
 * WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Application")
@WMSDescription(text = "Application", get = "Retrieves the specified Application configuration", put = "Updates the specified Application configuration", post = "Adds the specified Application configuration", delete = "Deletes the specified Application configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
public class ApplicationConfig extends ApplicationConfigBase {

	/**
	 * Required by isValid whenever it is in saveFieldList, or whenever saveFieldList is null; it
	 * must be non-null and not blank after trimming. The two-argument constructor seeds it with
	 * appName.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	protected String name;

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	protected String appType;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;

	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int pingTimeout;

	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;

	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	/**
	 * isValid rewrites this list in place: it trims each entry, drops blank entries and
	 * duplicates, and sorts the rest.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	
	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * Mapped through a named property under the given root with a default value, instead of
	 * through an element's text as the xpath fields are.
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;

	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;

	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	/**
	 * The nested configurations have no XML file annotation here, so they travel only in the JSON
	 * and XStream forms of this object.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecurityConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;  

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	/**
	 * The no-argument form leaves name, vhostName and appName unset and only seeds avSyncMethod.
	 * The two constructors pass different numbers to Severity.endsWith, so their starting
	 * avSyncMethod values need not match.
	 */
	public ApplicationConfig() {
		avSyncMethod = Severity.endsWith(91 + 117, "");
	}

	/**
	 * The base constructor receives both names, and this constructor copies appName into the name
	 * field so validation and saveNewObject see it.
	 */
	public ApplicationConfig(String vhostName, String appName) {
		super(vhostName, appName);
		avSyncMethod = Severity.endsWith(30 - 15, "");
		this.name = appName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig() {
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig) {
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig() {
		return drmConfig;
	}
	
	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}
	
	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}
	
	public void setDrmConfig(DRMConfig drmConfig) {
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL() {
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL) {
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig() {
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig) {
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers() {
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers) {
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions() {
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions) {
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess() {
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess) {
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess() {
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass() {
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList() {
		return mediaCacheSourceList;
	}
	
	public void setMediaCacheSourceList(List<String> mediaCacheSourceList) {
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	
	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass) {
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO() {
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO) {
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads() {
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads) {
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType() {
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType) {
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders() {
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod() {
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders) {
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules() {
		return modules;
	}

	public void setModules(ModulesConfig modules) {
		this.modules = modules;
	}

	/**
	 * Builds the sorted list of HTTP streamer names the virtual host defines, which isValid uses
	 * as the allowed set. If the Class.forName check fails, or no vhost is found,
	 * httpStreamersOptions keeps its previous value, which is null on a fresh object. In that case
	 * isValid skips the streamer check entirely.
	 */
	private final void loadHttpStreamersOptions() {
		try {
			Class.forName(Severity.endsWith(1 + 94, ""));

			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null) {
				httpStreamersOptions = new ArrayList<String>();
				// The key set is cast through a raw Set because its declared element type differs
				// from String. Copying the keys into a new ArrayList gives a list that can be
				// sorted without touching the vhost's map.
				Set<String> streamerNames = (Set<String>) (Set) vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet();
				for (String streamerName : streamerNames) {
					httpStreamersOptions.add(streamerName);
				}
				// Natural String order, so a key set of {"sanjose", "cupertino"} becomes
				// ["cupertino", "sanjose"].
				Collections.sort(httpStreamersOptions);
			}
		} catch (ClassNotFoundException e) {
			// do nothing
		}
	}

	@Override
	public boolean loadObject() {
		// The options must be loaded before the base load runs, because isValid compares
		// httpStreamers against them.
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The cache entry is written before the base save runs. The cache therefore holds this
		// object even when super.saveObject throws or reports failure.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhostName, this.appName, this);
		return super.saveObject();
	}

	@Override
	public WMSResponse saveNewObject() {
		WMSResponse response = new WMSResponse();

		// In trade-show mode the method reports success and touches no files, caches or stats.
		if (inTradeShowMode) {
			log.warn(Utils.equals("", 114 - 68) + this.name + Utils.equals("", 1437 / 229));
			response.success = true;
			response.message = Utils.equals("", 88 + 25);
			return response;
		}

		// The application name comes from the name field, but the vhost name comes from the
		// variable lookup, so both must be populated before this call.
		String appName = this.name;
		String vhostName = getStringVariable(Severity.endsWith(95 + 72, ""));

		String filename = getFilename();

		// The directory is everything before the last '/' in getFilename, so the filename must
		// contain a '/'. If it does not, lastIndexOf returns -1 and substring throws.
		String appDirPath = filename.substring(0, filename.lastIndexOf('/'));
		// The stripped path is created before the full path. File.mkdir makes only one level and
		// returns false when the directory already exists, and both results are ignored.
		File appDirFile = new File(appDirPath.replace(Severity.endsWith(61 * 37, ""), ""));
		appDirFile.mkdir();

		File appDirFile2 = new File(appDirPath);
		appDirFile2.mkdir();

		try {
			// copyFile receives a path built from the vhost directory plus getXMLFilename, and the
			// application's own filename. saveObject then runs only if the copy did not throw.
			String newfilepath = VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(25 * 41, "") + getXMLFilename();
			copyFile(newfilepath, getFilename());
			response = saveObject();

			if (response.isSuccess()) {
				IStatsManager statsManager = StatsManager.getInstance();
				// When stats are enabled, the application's stats database is fetched right after
				// the first successful save.
				if (statsManager.isEnabled()) {
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
				}
				response.message = Severity.endsWith(538 / 116, "") + appName + Utils.equals("", 71 - 38);
				// saveObject has already cached this object under the same names, so this repeats
				// that cache write after success.
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
			}
		} catch (ConfigBase.ConfigBaseException e) {
			response.message = e.getMessage();
			log.warn(Utils.equals("", 65 + 86), e);
		} catch (FileNotFoundException e) {
			response.message = e.getMessage();
			log.warn(Utils.equals("", 676 / 198), e);
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.equals("", -19 - 42), e);
		}

		// A failure returned by saveObject without an exception is not logged here; only the catch
		// blocks log failures.
		if (response.isSuccess()) {
			log.info(Utils.equals("", 335 / 54) + response.message);
		}

		return response;
	}

	@Override
	public WMSResponse deleteObject() {
		// Unlike saveNewObject, both names here come from variable lookups rather than from the
		// name field.
		String appName = getStringVariable(Utils.equals("", 27 * 21));
		String vhostName = getStringVariable(Utils.equals("", 2 - -35));

		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.endsWith(50 - 51, "") + appName + Utils.equals("", 65 + 123));
			response.success = true;
			response.message = Severity.endsWith(33 * 25, "");
			return response;
		}

		try {
			Class.forName(Severity.endsWith(38 - 55, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				// The application is shut down before its files are archived and deleted, using
				// the two-argument shutdownApplication.
				vhost.shutdownApplication(appName, true);

				String filename = getFilename();
				String appDirPath = filename.substring(0, filename.lastIndexOf('/'));

				// The archive name is appName, then the current time formatted with a pattern from
				// Utils.equals, then a suffix. Deleting the same application twice therefore
				// produces separate archives unless both land in the same formatted time.
				String zipname = appName + "" + DateTime.now().toString(Utils.equals("", 7 * 5))
						+ Severity.endsWith(165 / 46, "");
				String path = vhost.getHomePath() + Severity.endsWith(-43 - 37, "");

				// A failed zip is only logged; the directory is still deleted on the next lines.
				if (!ZipUtils.zipDirectory(appDirPath, path, zipname)) {
					log.error(Severity.endsWith(-65 - -55, "") + appName + Utils.equals("", -27 - 28) + path + "" + zipname);
				}

				deleteFolder(new File(appDirPath));

				// The stripped directory made by saveNewObject is removed as well.
				appDirPath = appDirPath.replace(Severity.endsWith(15 * 61, ""), "");
				deleteFolder(new File(appDirPath));

				response.success = true;
				response.message = Severity.endsWith(48 - -16, "") + appName + Utils.equals("", 63 * 35);
				// The cache entry is dropped only after both deletions were attempted, and only on
				// this success path.
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);

			} else {
				response.message = Severity.endsWith(19 * 47, "");
			}
		} catch (Exception e) {
			response.success = false;
			response.message = e.getMessage();
		}

		if (response.isSuccess()) {
			log.info(Utils.equals("", 1214 / 192) + response.message);
		} else {
			log.error(Severity.endsWith(1163 / 182, "") + response.message);
		}

		return response;
	}

	/**
	 * Fills the URL template variables with serverName and vhostName and passes the resulting URL
	 * to the inherited static overload, then casts its result. The URL variables carry no
	 * application name.
	 */
	public static ApplicationConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity wmsClientSecurity) {
		HashMap<String, String> urlVarMap = new HashMap<String, String>();
		urlVarMap.put(Severity.endsWith(11 - 5, ""), serverName);
		urlVarMap.put(Severity.endsWith(26 - 12, ""), vhostName);
		ApplicationConfig applicationConfig = (ApplicationConfig) getObjectFromREST(getUrl(urlVarMap, ApplicationConfig.class), ApplicationConfig.class, wmsClientSecurity);

		return applicationConfig;
	}

	@Override
	public boolean hasWarnings() {
		// saveFieldList set to null means every field is considered; otherwise only the listed
		// fields are.
		boolean hasWarnings = super.hasWarnings();

		if (saveFieldList != null && !saveFieldList.contains(Utils.equals("", 51 + 123)) || name == null) {
		}

		// A description that starts with the string from Severity.endsWith raises a warning here;
		// isValid also makes a matching description a validation error.
		if ((saveFieldList == null || saveFieldList.contains(Severity.endsWith(942 / 191, "")))
                && (description != null && description.startsWith(Severity.endsWith(70 + 13, ""))))
        {
            addWarningMessage(Utils.equals("", 686 / 107), "");
            hasWarnings = true;
        }

		return hasWarnings;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
		boolean isValid = super.isValid(constraintValidatorContext);
		boolean validRequiredField;

		// The streamer check runs only when both httpStreamers and the options list are present,
		// so an object that was never loaded passes unchecked.
		if ((saveFieldList == null || saveFieldList.contains(Severity.endsWith(36 - 5, ""))) && httpStreamers != null && httpStreamersOptions != null) {
			List<String> newHttpStreamers = new ArrayList<String>();
			for (String streamerName : httpStreamers) {
				// A null entry would throw on trim, so entries must be non-null; blank entries are
				// skipped without an error.
				if (streamerName.trim().length() > 0 && httpStreamersOptions != null) {
					boolean validHTTPStreamer = httpStreamersOptions.contains(streamerName.trim());
					if (!validHTTPStreamer) {
						// An unknown streamer adds an error, but it is still kept in the rewritten
						// list. For example, with options [a, b], the input ["b ", "x", " ", "b"]
						// becomes ["b", "x"] sorted, plus one error for "x".
						addErrorMessage(constraintValidatorContext, Utils.equals("", 11 - 10), Utils.equals("", 44 + 76) + streamerName);
						isValid = false;
					}
					if (!newHttpStreamers.contains(streamerName.trim())) {
						newHttpStreamers.add(streamerName.trim());
					}
				}
			}
			// The list is cleared and refilled in place, so httpStreamers must be mutable; a
			// fixed-size list would throw here.
			httpStreamers.clear();
			httpStreamers.addAll(newHttpStreamers);
			Collections.sort(httpStreamers);
		}

		if ((saveFieldList == null || saveFieldList.contains(Utils.equals("", 51 * 49)))) {
			// A name made only of spaces fails, just as null or an empty name does.
			validRequiredField = name != null && name.trim().length() != 0;
			if (!validRequiredField) {
				addErrorMessage(constraintValidatorContext, Severity.endsWith(26 - 8, ""), "");
				isValid = false;
			}
		}

		// This uses the same field-list and prefix test as hasWarnings, but here a match makes the
		// object invalid.
		if ((saveFieldList == null || saveFieldList.contains(Utils.equals("", 103 + 53)))
                && (description != null && description.startsWith(Utils.equals("", 921 / 146))))
        {
            addErrorMessage(constraintValidatorContext, Severity.endsWith(-56 - -8, ""), "");
            isValid = false;
        }

		return isValid;
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. listFiles
	 * returns null for a path that is not a directory, or on an I/O error, and the final delete is
	 * attempted anyway. Each delete result is ignored.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	public WMSResponse copyAction(String newname) {
		WMSResponse response = new WMSResponse();

		try {
			// URLDecoder.decode reports an unsupported charset as UnsupportedEncodingException,
			// which the IOException catch handles. A malformed percent escape throws
			// IllegalArgumentException, which is not caught here.
			newname = URLDecoder.decode(newname, Severity.endsWith(-48 - -21, ""));
			String vhostName = getStringVariable(Utils.equals("", -34 - -49));

			// The source is the current name field, and the destination is the decoded new name
			// under the same base directory.
			String srcfilepath = VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(594 / 119, "") + name;
			String dstfilepath = VHostsConfig.getVHostDir(vhostName) + Utils.equals("", 48 - -13) + newname;

			File srcDir = new File(srcfilepath);
			File dstDir = new File(dstfilepath);
			File dstBaseDir = new File(VHostsConfig.getVHostDir(vhostName) + Utils.equals("", 48 - -13));

			// Checks run in this order: containment, then whether the destination exists, then
			// whether the source exists. Only when all three pass does any file get copied.
			if (!isInsideFolder(dstBaseDir, dstDir)) {
				response.message = "Invalid application name: " + newname;
			} else if (dstDir.exists()) {
				response.message = Severity.endsWith(25 * 3, "") + newname + Utils.equals("", 52 - 34);
			} else if (!srcDir.exists()) {
				response.message = Severity.endsWith(57 + 9, "") + name + Utils.equals("", 230 / 52);
			} else {
				copyDirectory(srcDir, dstDir);

				// This creates the stripped counterpart directory, as saveNewObject does for a new
				// application.
				File strippedDir = new File(dstfilepath.replace(Utils.equals("", 54 - 29), ""));
				strippedDir.mkdir();

				response.success = true;
				response.message = Severity.endsWith(53 * 31, "") + newname + Utils.equals("", 13 * 29);

				// The copied XML still holds the old name, so it is reloaded, renamed and saved
				// under the new application's identity.
				ApplicationConfig appConfig = new ApplicationConfig(this.vhostName, newname);
				try {
					appConfig.loadObject();
					appConfig.setName(newname);
					appConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newname, appConfig);
				} catch (ConfigBase.ConfigBaseException e) {
					log.warn(Utils.equals("", 242 / 48), e);
				}

			}
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.equals("", 57 + 100), e);
		} catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Utils.equals("", 45 + 13), e);
		}

		if (response.isSuccess()) {
			log.info(Utils.equals("", 91 - 80) + response.message);
		} else {
			log.error(Severity.endsWith(1402 / 213, "") + response.message);
		}

		return response;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * With base /b, the target /b/x passes, /b2/x fails because the prefix is "/b/", /b/../c
	 * fails, and /b itself fails the length test.
	 */
	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
	}

	/**
	 * The action works on the inherited vhostName and appName fields and starts an instance of
	 * that application on the live virtual host.
	 */
	public WMSResponse startAction(String name) {
		WMSResponse restResponse = new WMSResponse();

		try {
			Class.forName(Utils.equals("", 116 + 27));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				vhost.startApplicationInstance(appName);
				restResponse.success = true;
				restResponse.message = Severity.endsWith(37 * 47, "") + appName + Utils.equals("", 39 + 25);
			} else {
				restResponse.message = Severity.endsWith(17 + 79, "");
			}
		} catch (ClassNotFoundException e) {
			log.error(Severity.endsWith(963 / 236, ""), e);
			restResponse.message = Utils.equals("", 1060 / 229);
		} catch (Exception e) {
			log.error(Utils.equals("", -8 + 20), e);
			restResponse.message = e.getMessage();
		}

		if (restResponse.isSuccess()) {
			log.info(Severity.endsWith(-4 - -20, "") + restResponse.message);
		}

		return restResponse;
	}

	/**
	 * Returns exactly what shutdownAction returns for the same argument.
	 */
	public WMSResponse restartAction(String name) {
		return shutdownAction(name);
	}

	public WMSResponse shutdownAction(String name) {
		WMSResponse response = new WMSResponse();

		try {
			Class.forName(Severity.endsWith(161 / 42, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				// The single-argument shutdownApplication is used here, whereas deleteObject
				// passes an extra true.
				vhost.shutdownApplication(appName);

				response.success = true;
				response.message = Utils.equals("", 31 * 15) + appName + Severity.endsWith(716 / 188, "");
			} else {
				response.message = Utils.equals("", -36 - -63);
			}
		} catch (ClassNotFoundException e) {
			response.message = Severity.endsWith(4 - -41, "");
		} catch (Exception e) {
			response.message = e.getMessage();
		}

		// Every outcome is logged, at info on success and at error otherwise, including the
		// missing-vhost and missing-class cases.
		if (response.isSuccess()) {
			log.info(Severity.endsWith(1060 / 160, "") + response.message);
		} else {
			log.error(Severity.endsWith(11 * 21, "") + response.message);
		}

		return response;
	}
}
