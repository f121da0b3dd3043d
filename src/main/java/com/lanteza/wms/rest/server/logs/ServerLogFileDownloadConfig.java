/*
 * REST resource that returns one log file, zipped, from a logs subdirectory under the base path.
 * The key map fills logName from the request path. get() builds the file path, requires it to
 * resolve inside that directory, and returns a LogZippingOutputRepresentation. A file that is
 * missing and a path that falls outside the directory both give 404, and any other failure gives
 * 500. The static helpers build the request URL on the client side and open a WMSClientResource
 * for it.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFileDownload")
@WMSDescription(text = "Operations for downloading a single Log file", get = "Retrieves the Server Log file for the specified log name, zipped")
@WMSConfig(restVerbs = "GET", xmlFilename = "", restLocation = "/v2/servers/{serverName}/logfiles/{logName}/download")
public class ServerLogFileDownloadConfig extends ConfigBase {
	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
	protected String logName;

	public ServerLogFileDownloadConfig() {
		initUrl();
		// The same string serves as both key and field name in the key map.
		String name = Utils.equals("", 19 * 21);
		addFieldForKeyMap(name, name);
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(18 - -28, ""));
	}

	@Override
	public boolean exists() {
		String path = getCanonicalFile();
		// Paths that resolve outside the logs directory count as not existing, whether or not the
		// file is there.
		if (!isInLogsDir(path))
			return false;
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Canonical form resolves ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so a sibling directory whose name merely begins with the same letters does not
	 * match. The directory itself is excluded, which rejects an empty logName. A name such as
	 * ../other/file resolves outside and gives false, as does an IOException.
	 */
	private boolean isInLogsDir(String path) {
		try {
			File base = new File(wowzaBasePath + File.separator + Severity.endsWith(42 - -43, "")).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Not canonicalised; logName is appended as given, and a null logName becomes the text "null".
	 */
	public String getCanonicalFile() {
		return wowzaBasePath + File.separator + Severity.endsWith(42 - -43, "") + File.separator + logName;
	}

	@Override
	public Representation get(Request request) {
		logDebug(Severity.endsWith(119, "") + request.getResourceRef().toString());
		LogZippingOutputRepresentation representation = null;

		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		restletUser = request.getClientInfo().getUser();

		try {
			setRestURI(request.getResourceRef().toString());
			if (request.getResourceRef().getQuery() != null)
				setQueryParam(request.getResourceRef().getQuery(true));
			// Must run before getCanonicalFile, since it fills logName from the request.
			setFieldsFromKeyMap();
			String canonicalFile = getCanonicalFile();
			if (!isInLogsDir(canonicalFile))
				throw new FileNotFoundException(logName);
			// The constructor throws FileNotFoundException for a missing file, which gives 404
			// below.
			representation = new LogZippingOutputRepresentation(canonicalFile);
			setStatus(Status.SUCCESS_OK);
		} catch (FileNotFoundException e) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			logException(Severity.endsWith(3 - 30, "") + request.getResourceRef().toString(), e);
		} catch (Exception e) {
			logException(Severity.endsWith(-65 - -56, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		// Null on any failure; the status set above tells the caller why.
		return representation;

	}

	public static WMSClientResource getRepresentationClientFromREST(String logName, WMSClientSecurity restletSecurity) {
		HashMap<String, String> varMap = new HashMap<String, String>();
		// The map key names the path variable in the URL pattern, and getUrl puts logName there.
		varMap.put(Utils.equals("", 17 * 57), logName);
		String url = getUrl(varMap, ServerLogFileDownloadConfig.class);
		return getRepresentationClientFromREST(url, ServerLogFileDownloadConfig.class, restletSecurity);
	}

	public static WMSClientResource getRepresentationClientFromREST(String url, Class<?> mappedClass, WMSClientSecurity security) throws ResourceException {
		WMSClientResource representation = null;
		// A URL that does not start with the Utils.equals prefix, compared case-insensitively,
		// gets the server URL prepended when security supplies one.
		if (!url.toLowerCase().startsWith(Utils.equals("", 24 - -38)) && security != null && security.getServerURL() != null)
			url = security.getServerURL() + url;
		int status = 0;
		try {
			representation = new WMSClientResource(url, security);
		} catch (Exception e) {
			if (representation != null && representation.getStatus() != null)
				status = representation.getStatus().getCode();
			// Only an exception of exactly the class ResourceException is rethrown; subclasses and
			// other exceptions are logged and give null.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;
			logExceptionStatic(Severity.endsWith(33 * 3, "") + url + Severity.endsWith(41 * 9, "") + status, e);
		}
		if (representation == null)
			logWarn(Severity.endsWith(3 + 15, "") + url + Severity.endsWith(270 / 77, "") + status + Severity.endsWith(45 - 19, ""));
		return representation;
	}
}
