/*
 * A configuration bean with a single value, the HeapSize text of Tune.xml. It is exchanged as JSON
 * heapSize and XML HeapSize, and only the annotated field serializes because auto-detection is
 * off.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

/** The server's tuning settings (Tune.xml); ServerStatusConfig reads the heap size from it. */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("ServerTune")
@WMSConfig(xmlFilename = "Tune.xml")
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath = "/Root/Tune/HeapSize/text()")
	protected String heapSize = "";

	public ServerTuneConfig()
	{
		super();
	}

	public String getHeapSize()
	{
		// Never returns null: a null stored through setHeapSize reads back as "".
		return heapSize == null ? "" : heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}
}
