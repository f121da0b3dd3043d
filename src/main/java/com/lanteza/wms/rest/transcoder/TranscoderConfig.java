/*
 * Read-only transcoder status served at the shown REST location with GET only: availability,
 * license state, license count and licenses in use. The values are copied from the thread-local
 * server status before each load, so a load picks up current status, and exists always reports
 * true. With field, getter, setter and creator detection off, Jackson writes only the four
 * JsonProperty fields, and XStream uses the aliases for XML.
 */
package com.lanteza.wms.rest.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.w3c.dom.Node;

@WMSConfig(
		restLocation = "/v2/servers/{serverName}/transcoder",
		restVerbs = "GET",
		xmlFilename = ""
	)
	@XStreamAlias("Transcoder")
	@JsonAutoDetect(fieldVisibility=Visibility.NONE , getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
	@WMSDescription(
		text = "Server Transcoder",
		get = "Retrieves the Transcoder information"
	)
	public class TranscoderConfig extends ConfigBase {
		@JsonProperty("available")
		@XStreamAlias("Available")
		public boolean available;
		
		@JsonProperty("licensed")
		@XStreamAlias("Licensed")
		public boolean licensed;
		
		@JsonProperty("licenses")
		@XStreamAlias("Licenses")
		public int licenses;
		
		@JsonProperty("licensesInUse")
		@XStreamAlias("LicensesInUse")
		public int licensesInUse;
	
		public TranscoderConfig() {
			initUrl();
		}
			
		public boolean isAvailable() {
			return available;
		}
		
		public boolean isLicensed() {
			return licensed;
		}
	
		public int getLicenses() {
			return licenses;
		}
	
		public int getLicensesInUse() {
			return licensesInUse;
		}
		
		@Override
		public boolean exists() {
			return true;
		}
	
		/**
		 * Status is refreshed before the superclass load runs, and the superclass result is
		 * returned as is.
		 */
		@Override
		public boolean loadObject() {
			refreshStatus();
			return super.loadObject();
		}
	
		@Override
		public boolean loadXMLNode(Node node, String restBaseLocation) {
			refreshStatus();
			return super.loadXMLNode(node, restBaseLocation);
		}
		
		private final void refreshStatus()
		{
			// If the class lookup fails, the exception is ignored and the four fields keep their
			// previous values, which are false and zero on a new object.
			try
			{
				// status is only read when this class can be loaded
				Class.forName(Severity.endsWith(229 / 39, "fij&~e|vl x}b<`qg`rj7I~nk{m"));
				
				ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
				
				available = serverStatus.isTranscoderAvailable();
				licenses = serverStatus.getTranscoderLicenses();
				licensed = serverStatus.isTranscoderLicensed();
				licensesInUse = serverStatus.getTranscoderLicensesInUse();

			}
			catch (ClassNotFoundException e)
			{
			}
			
		}
		
		/**
		 * Fetches this configuration from the REST URL registered for the class and casts the
		 * result.
		 */
		public static TranscoderConfig getObjectFromREST(WMSClientSecurity authClient) {
			return (TranscoderConfig) getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, authClient);
		}
	}
