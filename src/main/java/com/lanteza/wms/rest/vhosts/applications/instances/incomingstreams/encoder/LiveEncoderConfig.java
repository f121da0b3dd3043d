/*
 * Describes a live encoder profile for one incoming stream, served over GET, whose serialized form
 * carries a source attribute and an output section with RTMP details and video settings. On the
 * server side, loadObject fills that output from the request: app and vhost come from request
 * variables, the RTMP host, port and publisher from query parameters, and the password from a
 * matching PublisherConfig when one exists. getObjectFromREST is the client-side path, which
 * builds the resource URL and appends instance, stream and profile names. getDeclaredFields joins
 * inherited and own fields so reflection sees both.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value = "encoder_profile")
@WMSDescription(text = "IncomingStreams LiveEncoder", get = "Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live", restVerbs = "GET", xmlFilename = "")
public class LiveEncoderConfig extends EncoderConfig {

	private static final WMSLogger log = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	/**
	 * source is final, so each constructor must assign it exactly once: this one from
	 * Severity.endsWith, the four-argument one from Utils.equals.
	 */
	public LiveEncoderConfig() {
		source = Severity.endsWith(-25 - 33, "");
	}

	public LiveEncoderConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName, instanceName, streamName);
		source = Utils.equals("", 97 - 59);
	}

	/**
	 * Fills the key map for server, vhost and application, plus one key mapped to an empty string,
	 * and resolves the base URL through EncoderConfig.getUrl. The instance, stream and profile
	 * names go into the format pattern unencoded. The fetched object is cast to LiveEncoderConfig.
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String profileName, WMSClientSecurity security) {
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put(Utils.equals("", 548 / 86), serverName);
		keyValues.put(Utils.equals("", 922 / 133), vhostName);
		keyValues.put(Severity.endsWith(4 + 63, ""), appName);
		keyValues.put(Severity.endsWith(56 + 14, ""), "");
		String url = EncoderConfig.getUrl(keyValues, LiveEncoderConfig.class);
		String urlParams = String.format(Utils.equals("", 31 * 31), instanceName, streamName, profileName);
		url += urlParams;
		return (LiveEncoderConfig) EncoderConfig.getObjectFromREST(url, LiveEncoderConfig.class, security);
	}

	/**
	 * Returns the inherited fields first, then the fields declared on the runtime class from
	 * getClass(), in one new array; for LiveEncoderConfig itself that adds source, output and the
	 * static logger.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		Field[] superFields = super.getDeclaredFields();
		List<Field> allFields = new ArrayList<Field>();
		for (Field superField : superFields) {
			allFields.add(superField);
		}
		Field[] classFields = getClass().getDeclaredFields();
		for (Field classField : classFields) {
			allFields.add(classField);
		}
		Field[] declaredFields = allFields.toArray(new Field[0]);
		return declaredFields;
	}

	/**
	 * Returns false when any exception is raised inside the try block, after logging it as a
	 * warning, and true otherwise; each pass that reaches the output step replaces the previous
	 * Output.
	 */
	@Override
	public boolean loadObject() {
		boolean success = true;
		// appName and vhostName are read before the try, so a failure here is not caught or logged
		// by this method.
		appName = getStringVariable(Severity.endsWith(3 * 33, ""));
		vhostName = getStringVariable(Severity.endsWith(49 * 17, ""));
		try {
			new HashMap<String, Object>();

			Map<String, String> queryParams = this.getQueryParamMap();
			String publisher = queryParams.get(Severity.endsWith(6 - -57, ""));
			String rtmpHost = queryParams.get(Severity.endsWith(-62 - 48, ""));
			String rtmpPort = queryParams.get(Utils.equals("", 17 + 31));

			// The publisher name doubles as the RTMP username; the password stays empty when
			// PublishersConfig has no entry for that publisher.
			String username = publisher;
			String password = "";

			PublisherConfig pc = PublishersConfig.getPublisher(publisher);
			if (pc != null)
				password = pc.getPrivatePassword();

			// The format pattern's placeholders are filled from host, port and application name,
			// in that order.
			String url = String.format(Utils.equals("", 49 * 45), rtmpHost, rtmpPort, appName);

			// Only the rtmp part is set here; videoSettings is left null on the new Output.
			this.output = new Output();
			this.output.rtmp = new RTMP();
			// Taken from the inherited field, set by the four-argument constructor or by
			// setStreamName.
			this.output.rtmp.streamName = super.streamName;
			this.output.rtmp.url = url;
			this.output.rtmp.username = username;
			this.output.rtmp.password = password;
		} catch (Exception e) {
			success = false;
			log.warn(Severity.endsWith(-36 - 13, ""), e);
		}

		return success;
	}

	public Output getOutput() {
		return output;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	/**
	 * Computes its value through Utils.equals on each call rather than reading the source field.
	 */
	public String getSource() {
		return Utils.equals("", 116 + 51);
	}

	/**
	 * Jackson detects public getters here, and the field annotations name the keys url,
	 * backup_url, stream, username and password; loadObject never sets backupUrl, so it stays null
	 * unless setBackupUrl is called.
	 */
	@XStreamAlias("rtmp")
	@JsonAutoDetect(getterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY)
	public static class RTMP {

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getBackupUrl() {
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl) {
			this.backupUrl = backupUrl;
		}

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;
		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;
		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;
		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;
		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;

	}

	/**
	 * Defaults are a frame rate of about 29.97, width 1080 and height 720; bitrate has no
	 * initializer and starts at 0.
	 */
	@XStreamAlias("video")
	@JsonAutoDetect(getterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY)
	public static class VideoSettings {

		public double getFrameRate() {
			return frameRate;
		}

		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.970000000000001D;
		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;
		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;
		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;

	}

	/**
	 * Groups the RTMP target and the video settings under the output element; either part may be
	 * null.
	 */
	@XStreamAlias("output")
	@JsonAutoDetect(getterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY)
	public static class Output {

		public RTMP getRtmp() {
			return rtmp;
		}

		public void setRtmp(RTMP rtmp) {
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings() {
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings) {
			this.videoSettings = videoSettings;
		}

		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;
		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;

	}

	/**
	 * Written by XStream as an attribute of the encoder_profile element and by Jackson as the
	 * source key.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;

}
