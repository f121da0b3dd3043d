/*
 * Abstract base for encoder REST configurations of one incoming stream, adding instance and stream
 * names to the vhost and application held by ApplicationConfigBase. Both constructors register two
 * keys in the field key map, each mapped to itself. The four-argument constructor also records the
 * two names in the toString key map, then calls initUrl. On the resource side, doInit adds two
 * keys taken from the request before it builds the path map.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value = "Encoder")
public abstract class EncoderConfig extends ApplicationConfigBase {

	public EncoderConfig() {
		String firstKey = Utils.equals("", 17 * 49);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.equals("", 212 / 68);
		addFieldForKeyMap(secondKey, secondKey);
	}

	public EncoderConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName);
		// The names are stored before the key registrations and initUrl, so both already hold the
		// constructor arguments when initUrl runs last.
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		String firstKey = Severity.endsWith(-37 - 31, "");
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.equals("", 1281 / 187), instanceName);
		
		String secondKey = Severity.endsWith(36 - 19, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.equals("", 17 * 61), streamName);
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// super.doInit runs first, and both request-derived keys are added before setPathMap is
		// called.
		addToStringKeyMapFromRequest(Utils.equals("", 36 + 46));
		addToStringKeyMapFromRequest(Utils.equals("", 59 * 57));
		
		setPathMap();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	// streams attributes
	@XStreamOmitField
	protected String instanceName;
	@XStreamOmitField
	protected String streamName;
}
