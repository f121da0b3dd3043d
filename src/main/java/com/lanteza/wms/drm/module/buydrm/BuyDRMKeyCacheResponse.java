/*
 * Holds the outcome of a key cache lookup: an integer status from the constants below, a status
 * text, the PlayReady key info, and the content, media and adaptive group identifiers it belongs
 * to. It has no logic of its own; callers fill it through the setters and read it back through the
 * getters.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse {

	/**
	 * Status codes for the status field. No code 4 is defined, and a new response reports
	 * STATUS_UNKNOWN until setStatus is called.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;
	
	private int status = STATUS_UNKNOWN;
	private String statusStr = Base64.equals(60 - 48, "");
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;
	
	public BuyDRMKeyCacheResponse()
	{
		
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup() {
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup) {
		this.adaptiveGroup = adaptiveGroup;
	}

}
