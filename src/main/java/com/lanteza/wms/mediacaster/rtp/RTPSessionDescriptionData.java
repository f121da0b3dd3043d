/*
 * Result of a session description request: the description text, the provider's RTSP context, the
 * RTP stream context and two port flags. It has plain fields with getters and setters, with no
 * synchronization and no checks when a value is set.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

public class RTPSessionDescriptionData
{
	/**
	 * Both flags default to false and the three references to null, so a new instance is not valid
	 * until a description is set.
	 */
	private boolean portsNegotiated;
	private boolean singlePort;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rTPProviderContext;
	private RTPStreamContext rTPStreamContext;
	private String sessionDescriptionData;

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rTPProviderContext;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rTPStreamContext;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	// valid once the session description (SDP) has been received
	public boolean isValid()
	{
		// A description of only spaces or newlines is not valid, because trim() leaves it empty;
		// null also fails.
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rTPProviderContext)
	{
		this.rTPProviderContext = rTPProviderContext;
	}

	public void setRTPStreamContext(RTPStreamContext rTPStreamContext)
	{
		this.rTPStreamContext = rTPStreamContext;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean isSinglePort)
	{
		this.singlePort = isSinglePort;
	}
}
