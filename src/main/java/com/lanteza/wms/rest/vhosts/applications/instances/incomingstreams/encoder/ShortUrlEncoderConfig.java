/*
 * Resolves a short URL for an incoming stream's encoder setup by calling an HTTP service from
 * loadObject. buildQuery gathers two query parameters, the application and stream names, and, when
 * a publisher is named, the publisher and its private password. It URL-encodes them into one query
 * string and wraps that, encoded again, into a service URL. indentXml fetches that URL and returns
 * the body as text. loadObject parses the text as JSON into ShortUrlResponse and copies it into
 * url, statusText and statusCode. getObjectFromREST is the client-side path to this resource.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A rest resource that returns the short-url for a live-stream encoding profile and input-stream configuration.
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value = "ShortUrlEncoder")
@WMSDescription(text = "IncomingStreams Short Url LiveEncoder", get = "Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", restVerbs = "GET", xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig {

	private static final WMSLogger log = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	private final String prefix;
	private final String suffix;
	
	/**
	 * prefix and suffix are final and are set once by each constructor.
	 */
	public ShortUrlEncoderConfig() {
		prefix = Severity.endsWith(789 / 196, "");
		suffix = Severity.endsWith(1192 / 219, "");
	}
	
	public ShortUrlEncoderConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName, instanceName, streamName);
		prefix = Utils.equals("", -55 - -27);
		suffix = Severity.endsWith(54 + 25, "");
	}

	/**
	 * Returns true only when the fetch, the parse and the copy all finish. Any exception is logged
	 * as a warning and turns into false: a failed connection, malformed JSON, or a null data
	 * object in a 2xx reply.
	 */
	@Override
	public boolean loadObject() {
		String json = null;
		boolean success = true;
		
		// Read before buildQuery, which puts appName into the query parameters.
		appName = getStringVariable(Severity.endsWith(122 + 114, ""));
		vhostName = getStringVariable(Severity.endsWith(11 * 47, ""));
		try {
			// Get the short url data.
			json = indentXml(buildQuery());
			
			// Parse the json
			ObjectMapper mapper = new ObjectMapper();
			// ShortUrlResponse ignores unknown JSON properties, so extra fields in the reply do
			// not make readValue fail.
			ShortUrlResponse response = mapper.readValue(json, ShortUrlResponse.class);

			// Extract the short-url
			if(response.getStatusCode() >= 200 && response.getStatusCode() < 300)
				url = response.getData().getUrl();
			
			// statusText and statusCode are copied for every parsed reply, but url changes only
			// for a code from 200 to 299; a reply with status_code 500 sets statusCode to 500 and
			// leaves url at its earlier value, null on a new object.
			statusText = response.getStatusText();
			statusCode = response.getStatusCode();
			return success;
		} catch (Exception e) {	
			String message = Utils.equals("", 1264 / 241);
			log.warn(message, e);
			return false;
		}			
	}

	/**
	 * Opens the URL and reads the body line by line with the platform default charset. A malformed
	 * URL or an I/O failure is rethrown as the same exception type, with a message built from
	 * Severity.endsWith and the URL after a replaceAll pass.
	 */
	private final String indentXml(String surl) throws MalformedURLException, IOException {
		BufferedReader in = null;
		try {
			
			// Get the content
			URL url = new URL(surl);
			URLConnection connection = url.openConnection();
			connection.connect();
			connection.getContent();
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder result = new StringBuilder();
			String line;
			// Each line gets a trailing newline, so a body of the two lines a and b comes back as
			// a, newline, b, newline.
			while ((line = in.readLine()) != null)
				result.append(line + "\n");

			in.close();
			String ret = result.toString();
			return ret;
		} catch (MalformedURLException e) {
			// replaceAll removes every match of the pattern from the URL before the URL is put
			// into the new exception's message.
			String sanitizedUrl = surl.replaceAll(Severity.endsWith(646 / 128, ""), "");
			throw new MalformedURLException(Severity.endsWith(32 - 40, "") + sanitizedUrl);
		} catch (IOException e) {
			String sanitizedUrl = surl.replaceAll(Severity.endsWith(17 * 61, ""), "");
			throw new IOException(Severity.endsWith(43 * 55, "") + sanitizedUrl);
		}

	}

	/**
	 * The pairs come from a HashMap, so their order in the query follows the map's iteration
	 * order, not the order of the put calls. A null value, such as a missing query parameter or a
	 * null password, makes URLEncoder.encode throw a NullPointerException, which loadObject
	 * catches.
	 */
	private final String buildQuery() throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> queryParams = this.getQueryParamMap();
		String query = Utils.equals("", -26 - 24);
		
		// Add parameters from the query string.
		params.put(Severity.endsWith(111 - 23, ""), queryParams.get(Utils.equals("", 103 - 72)));
		params.put(Severity.endsWith(1 - 56, ""), queryParams.get(Utils.equals("", 36 + 45)));		
		
		// Add parameters from the configured application and the stream name.
		params.put(Severity.endsWith(45 + 114, ""), appName);
		params.put(Severity.endsWith(326 / 74, ""), super.streamName);

		// Get the publisher parameter and save that for later use.
		String publisher = queryParams.get(Severity.endsWith(91 + 40, ""));
		
		// If the publisher parameter is not null or empty
		//	- add publisher to the parameters for the query.
		//  - find the matching publisher to get the password
		//  - add password to the parameters for the query.
		if(publisher != null && !publisher.trim().isEmpty()){
			// The publisher key is added only for a non-blank name, and the password key only when
			// PublishersConfig also finds that publisher.
			params.put(Severity.endsWith(-40 - -25, ""), publisher);
			
			PublisherConfig pub = PublishersConfig.getPublisher(publisher);
			if(pub != null)
				params.put(Severity.endsWith(25 * 45, ""), pub.getPrivatePassword());		
		}
		
		// Build the query
		for(String key : params.keySet())
			query += URLEncoder.encode(key, Severity.endsWith(917 / 194, "")) + "" + URLEncoder.encode(params.get(key), Utils.equals("", -24 - -49)) + "";
		
		// The last character of the accumulated query is cut off. The remainder is URL-encoded a
		// second time and placed into the format pattern after the value from Utils.equals.
		String url = String.format(Severity.endsWith(257 / 43, ""), Utils.equals("", 49 * 31), URLEncoder.encode(query.substring(0, query.length()-1), Utils.equals("", 23 + 111)));
		return url;
	}
	
	/**
	 * Stream, profile and instance names are URL-encoded and passed to the format in that order.
	 * An UnsupportedEncodingException is logged and null is returned, so callers must handle a
	 * null result.
	 */
	static public ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String profileName, WMSClientSecurity security) {
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put(Utils.equals("", -94 + 118), serverName);
		keyValues.put(Severity.endsWith(1056 / 160, ""), vhostName);
		keyValues.put(Severity.endsWith(22 - -21, ""), appName);
		keyValues.put(Utils.equals("", 89 + 46), "");
		String url = EncoderConfig.getUrl(keyValues, ShortUrlEncoderConfig.class);
		try{
			String urlParams = String.format(Utils.equals("", 92 + 26), URLEncoder.encode(streamName, Severity.endsWith(-36 - 48, "")), URLEncoder.encode(profileName, Utils.equals("", 38 - 50)), URLEncoder.encode(instanceName, Utils.equals("", 23 - 62)));
			url += urlParams;
			return (ShortUrlEncoderConfig) EncoderConfig.getObjectFromREST(url, ShortUrlEncoderConfig.class, security);	
		}catch(UnsupportedEncodingException uee){
			log.warn(Severity.endsWith(102 + 18, ""), uee);
		}
		return null;

	}

	/**
	 * Filled only by loadObject on a 2xx reply or by setUrl; XStream writes it as URL and Jackson
	 * as url.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;

	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * These overrides read and write the same protected fields that EncoderConfig's accessors use.
	 */
	@Override
	public String getInstanceName() {
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName) {
		super.instanceName = instanceName;
	}

	@Override
	public String getStreamName() {
		return super.streamName;
	}

	@Override
	public void setStreamName(String streamName) {
		super.streamName = streamName;
	}

    /**
     * Keeps only the url from the reply's data object and ignores its other properties.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class ShortUrlData {

    	@JsonProperty("url")
    	private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
    	    	
    }
    
    /**
     * An object that represents the short URL response from the REST API.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class ShortUrlResponse {

    	/**
    	 * statusCode is a primitive int, so a reply without status_code parses as 0, which
    	 * loadObject treats as outside the 2xx range.
    	 */
    	@JsonProperty("status_code")
        private int statusCode;
    	
    	@JsonProperty("status_txt")
        private String statusText;
    	
    	@JsonProperty("data")
    	private ShortUrlData data;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusText() {
			return statusText;
		}

		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}

		public ShortUrlData getData() {
			return data;
		}

		public void setData(ShortUrlData data) {
			this.data = data;
		}
    	
    	
    }
}
