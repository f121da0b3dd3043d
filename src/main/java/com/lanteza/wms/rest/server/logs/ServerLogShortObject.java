/*
 * Serialisable list entry for one log file: ShortObject holds its name and URL, and this class
 * adds size and start date, named for JSON and XML by the annotations.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

public class ServerLogShortObject extends ShortObject {
	@JsonProperty("fileSize")
	@XStreamAlias("FileSize")
	protected long fileSize;
	@JsonProperty("startDateMS")
	@XStreamAlias("StartDateMS")
	protected long startDateMS;

	public long getStartDateMS() {
		return startDateMS;
	}

	public void setStartDateMS(long startDateMS) {
		this.startDateMS = startDateMS;
	}

	public ServerLogShortObject() {
		super();
	}

	public ServerLogShortObject(String filename, String url) {
		super(filename, url);
	}

	/**
	 * ServerLogFilesConfig passes the file length in bytes and the header date as epoch
	 * milliseconds.
	 */
	public ServerLogShortObject(String filename, String url, long fileSize, long startDateMS) {
		this(filename, url);
		this.fileSize = fileSize;
		this.startDateMS = startDateMS;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

}
