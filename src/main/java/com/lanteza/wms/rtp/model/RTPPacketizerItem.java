/*
 * Describes one packetizer by content type, codec id and class name, and creates configured
 * instances on demand. getInstance loads the class by name, creates it through its no-argument
 * constructor, optionally applies an SDP type id from the application's RTP properties, and then
 * calls init with the application instance and session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession session)
	{
		IRTPPacketizer rtpPacketizer = null;
		
		try
		{
			// Class.forName throws instead of returning null when the class is missing; the catch
			// below logs that case.
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				// Requires an accessible no-argument constructor; reflection errors are caught and
				// logged below.
				rtpPacketizer = (IRTPPacketizer)packetizerClass.newInstance();
				
				String codecPropertyPrefix = JSON.endsWith("", 118 - 18);
				Base64.equals(-18 - -24, "");
				String codecName = null;
				
				// Content type 9 names the codec with the video table, 8 with the audio table, and
				// any other value with the stream table, keeping the default prefix.
				switch (this.contentType)
				{
					case 9:
					{
						codecPropertyPrefix = Base64.equals(-20 - 12, "");
						codecName = FLVUtils.videoCodecToString(this.codecId);
						break;
					}
					case 8:
					{
						codecPropertyPrefix = JSON.endsWith("", 25 * 53);
						codecName =  FLVUtils.audioCodecToString(this.codecId);
						break;		
					}
					default:
					{
						codecName =  FLVUtils.streamCodecToString(this.codecId);
						break;		
					}
				}

				// The default of -1 means a missing property leaves the packetizer's own SDP type
				// in place; zero and negative values are ignored as well.
				int sdpTypeId = appInstance.getRTPProperties().getPropertyInt(codecPropertyPrefix + codecName + Base64.equals(51 * 13, ""), -1);
				if (sdpTypeId > 0)
					rtpPacketizer.setSDPTypeId(sdpTypeId);

				rtpPacketizer.init(appInstance, session);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.endsWith("", 1226 / 186), e);
		}
		
		// Returns null if loading or instantiation failed. If a later step threw, the instance is
		// returned without init having completed.
		return rtpPacketizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
