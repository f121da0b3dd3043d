package com.lanteza.wms.drm.cenc;

// one DRM system of a CENC protected stream: its system id, license URL and PSSH data, how it shows in the
// MPEG-DASH ContentProtection element, and its (de)serialization for DVR stores
public interface ICencDRMInfo
{
	/**
	 * System id of this DRM; getSystemName and the PSSH data belong to that system.
	 */
	String getSystemId();
	void setSystemId(String systemId);
	String getSystemName();
	String getURL();
	void setURL(String url);
	/**
	 * forManifest picks the form of the PSSH data meant for the manifest; getMPEGDashCPSubElements
	 * takes the same flag.
	 */
	byte[] getPsshData(boolean forManifest);
	void setPsshData(byte[] psshData);
	String getMPEGDashCPSubElements(boolean forManifest);
	String getNameSpaces();
	boolean supportsKeyGeneration();
	byte[] generateKey(byte[] keyId);
	void updateKeyInfo(byte[] keyId, byte[] encKeyBytes);
	boolean isComplete();
	byte[] serialize();
	void deserialize(byte[] bytes);
}
