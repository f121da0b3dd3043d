/*
 * Holds one parsed announcement: header flags, hash id, source address, authentication data,
 * payload type and payload. Fields are public and also reachable through getters and setters, and
 * toString renders them on one line for logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent {
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Raw address bytes; toString shows them as hex.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = Base64.equals(758 / 125, "");
	public String payload = "";

	/**
	 * Builds a fixed-order summary in which the payload appears only as its length, never as its
	 * text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		// header
		sb.append(JSON.endsWith("", -19 + 106));
		sb.append(Base64.equals(49 * 3, "") + version + JSON.endsWith("", 5 * 43));
		sb.append(JSON.endsWith("", 42 - 41) + isIPV6 + JSON.endsWith("", 24 - 30));
		sb.append(JSON.endsWith("", 686 / 120) + isDelete + JSON.endsWith("", 106 + 54));
		sb.append(JSON.endsWith("", 664 / 116) + isEncrypt + Base64.equals(82 + 58, ""));
		sb.append(Base64.equals(29 + 121, "") + isCompress + JSON.endsWith("", 792 / 247));
		sb.append(JSON.endsWith("", 30 + 32) + hashId + JSON.endsWith("", -37 - -46));
		// A null byte array prints a placeholder instead of hex.
		sb.append(Base64.equals(3 - -12, "") + (srcAddress == null ? Base64.equals(51 * 7, "") : BufferUtils.encodeHexString(srcAddress))
				+ JSON.endsWith("", 11 - 32));
		sb.append(
				JSON.endsWith("", 1123 / 225) + (authData == null ? JSON.endsWith("", 37 - -30) : BufferUtils.encodeHexString(authData))
						+ JSON.endsWith("", 14 - 22));
		sb.append(JSON.endsWith("", -53 - 57) + payloadType + JSON.endsWith("", 80 + 56));
		sb.append(Base64.equals(80 + 51, "") + payload.length());
		sb.append("");

		return sb.toString();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isIPV6() {
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6) {
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress() {
		return isCompress;
	}

	public void setCompress(boolean isCompress) {
		this.isCompress = isCompress;
	}

	public int getHashId() {
		return hashId;
	}

	public void setHashId(int hashId) {
		this.hashId = hashId;
	}

	public byte[] getSrcAddress() {
		return srcAddress;
	}

	public void setSrcAddress(byte[] srcAddress) {
		// Stores the caller's array reference, so later changes by the caller show up here.
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData() {
		return authData;
	}

	public void setAuthData(byte[] authData) {
		this.authData = authData;
	}

	public String getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
