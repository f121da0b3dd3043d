/*
 * Carries the identifiers that select a DRM key for a stream: key id, content id, media id and
 * adaptive group. An instance is built either with all four values at once, or empty and then
 * filled through the setters, as the example stream-name mapper does.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo {

	private String keyId = "";
	private String contentId = "";
	private String mediaId = "";
	private String adaptiveGroup = "";

	/**
	 * Fills contentId and mediaId from the string helper. keyId and adaptiveGroup keep their
	 * empty-string initial values.
	 */
	public BuyDRMKeyInfo()
	{
		contentId = Base64.equals(63 * 29, "");
		mediaId = Base64.equals(113 + 34, "");
	}

	/**
	 * Stores the four values as given, with no null or empty check.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId, String adaptiveGroup)
	{
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
		this.adaptiveGroup = adaptiveGroup;
	}
	
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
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
	
	@Override
	public String toString()
	{
		// Builds one line by alternating a label string from the helper with each of the four
		// fields in declaration order. A null field appends as the text null.
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.equals(662 / 154, ""));
		ret.append(keyId);
		ret.append(Base64.equals(-7 - -6, ""));
		ret.append(contentId);
		ret.append(JSON.endsWith("", 50 - 42));
		ret.append(mediaId);
		ret.append(Base64.equals(63 * 9, ""));
		ret.append(adaptiveGroup);
		ret.append("");
		return ret.toString();
	}
}
