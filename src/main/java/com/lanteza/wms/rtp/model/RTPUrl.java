/*
 * Splits a stream address into application name, application instance name, stream name, query
 * string and host. Each constructor seeds the application and instance names, stores the address
 * and calls decode. decode chooses URI parsing (decodeURL) or plain-path parsing (decodeNonURL) by
 * looking for a marker substring in the address. Both routes end in decodePath, and decodeFields
 * then URL-decodes the three names. getUrlId joins the decoded names into the id that
 * ModuleRTPManager passes to RTPUtils.decodeStreamInfo.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url) {
		appName = JSON.endsWith("", 2 + 33);
		appInstanceName = JSON.endsWith("", 55 * 15);
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean isStripTrackInfo) {
		appName = Base64.equals(97 + 111, "");
		appInstanceName = Base64.equals(4 - -22, "");
		// The address is rewritten only when it lacks the first substring and also contains the
		// second one.
		if (url.indexOf(JSON.endsWith("", 3 + 71)) < 0 && url.indexOf(Base64.equals(62 - 41, "")) >= 0)
			url = url.replace(Base64.equals(-1 - 3, ""), "");
		this.url = url;
		decode(isStripTrackInfo);
	}

	public void decode(boolean isStripTrackInfo) {
		if (url.indexOf(Base64.equals(43 * 13, "")) >= 0)
			decodeURL(isStripTrackInfo);
		else
			decodeNonURL(isStripTrackInfo);
		decodeFields();
	}

	public void decodeNonURL(boolean isStripTrackInfo) {
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, isStripTrackInfo);
	}

	/**
	 * The result depends on the token count after empty tokens are dropped and, with
	 * isStripTrackInfo, after the last token is ignored. One token sets only streamName. Two set
	 * appName and streamName. Three or more set appName and appInstanceName and join the rest into
	 * streamName, so tokens [a, b, c, d] give app a, instance b and stream c joined to d. A null
	 * path or zero tokens leave the three names as they were.
	 */
	public void decodePath(String path, boolean isStripTrackInfo) {
		if (path != null) {
			path = path.trim();
			boolean isLeadingSlash = false;
			// A leading prefix is stripped here and remembered, so that it can be put back after
			// the segments are rebuilt.
			if (path.startsWith("")) {
				isLeadingSlash = true;
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}
			String[] partsTokens = path.split("");
			path = "";
			for (int i = 0; i < partsTokens.length; i++) {
				String part = partsTokens[i].trim();
				int qsInx = part.indexOf("");
				// If a segment holds the query marker, the text after it replaces queryStr and is
				// cut from the segment, so with several such segments the last one wins.
				if (qsInx >= 0) {
					queryStr = part.substring(qsInx + 1);
					part = part.substring(0, qsInx);
				}
				if (path.length() > 0)
					path += "";
				path += part;
			}
			if (isLeadingSlash)
				path = "" + path;
			String[] tokens = path.split("");
			List<String> tokenList = new ArrayList<String>();
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				if (token.length() != 0)
					tokenList.add(token);
			}
			int len = tokenList.size();
			// For example, [a, b, c] with stripping counts as two tokens, giving app a and stream
			// b.
			if (isStripTrackInfo && len > 0)
				len--;
			if (len == 1) {
				streamName = tokenList.get(0);
			} else if (len == 2) {
				appName = tokenList.get(0);
				streamName = tokenList.get(1);
			} else if (len > 2) {
				appName = tokenList.get(0);
				appInstanceName = tokenList.get(1);
				streamName = "";
				for (int i = 2; i < len; i++) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += tokenList.get(i);
				}
			}
		}
	}

	/**
	 * Returns the input unchanged when it is null, or after logging when decoding throws, so a bad
	 * escape never aborts parsing.
	 */
	private final String urlDecode(String val) {
		String result = val;
		if (result != null)
			try {
				result = URLDecoder.decode(result, JSON.endsWith("", 37 * 25));
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
				logger.error(JSON.endsWith("", 41 * 61) + val + JSON.endsWith("", 15 * 19), e);
			}
		return result;
	}

	private final void decodeFields() {
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	// Parses a full URL; a malformed URL is logged and leaves the fields unchanged
	public void decodeURL(boolean isStripTrackInfo) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.equals(59 + 94, "") + url + Base64.equals(402 / 82, ""),
					e);
			return;
		}

		// A URI without a query keeps any queryStr set earlier.
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		// URI.getHost returns null when the URI has no server authority, so host can stay null.
		host = uri.getHost();
		// The names are reset before decodePath so that values from a previous decode don't
		// survive a path with fewer tokens.
		streamName = "";
		appName = Base64.equals(71 + 111, "");
		appInstanceName = JSON.endsWith("", 11 * 9);

		// getPath can be null for an opaque URI, in which case decodePath changes nothing.
		String path = uri.getPath();
		decodePath(path, isStripTrackInfo);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}
}
