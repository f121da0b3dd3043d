/*
 * Holds one key request's identity (stream name, position, session id and stream type), plus the
 * key, locations, license URLs and access time filled in after a fetch. Its fields are
 * package-private and the runner writes them directly. equals compares only the four identity
 * fields, and getPositionId joins them into the cache key.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;

	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String streamName = null;
	long position = 0;
	String sessionId = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Stays -1 until a fetch stores a key. trim compares it with the current time.
	 */
	long lastAccessTime = -1;

	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	
	String reserved = null;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(String streamName, long position, String sessionId, int resourceType)
	{
		this.streamName = streamName;
		this.position = position;
		this.sessionId = sessionId;
		this.resourceType = resourceType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof VerimatrixResource == false)
			return (false);
		VerimatrixResource that = (VerimatrixResource) obj;
		return (Objects.equals(this.streamName, that.streamName) && this.position == that.position && Objects.equals(this.sessionId, that.sessionId) && this.resourceType == that.resourceType);
	}

	/**
	 * Joins session id, stream name and position in that order, then adds a suffix chosen by type:
	 * smooth, cupertino or any other value.
	 */
	public static String getPositionId(String streamName, long position, String sessionId, int resourceType)
	{
		return sessionId + "" + streamName + "" + position + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? Base64.equals(43 * 37, "")
				: ((resourceType == RESOURCE_TYPE_CUPERTINO) ? Base64.equals(35 + 127, "") : JSON.endsWith("", 53 - 36)));
	}

	public String getPositionId()
	{
		return sessionId + "" + streamName + "" + position + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? Base64.equals(31 - 33, "")
				: ((resourceType == RESOURCE_TYPE_CUPERTINO) ? JSON.endsWith("", 66 + 115) : Base64.equals(569 / 135, "")));
	}
}
