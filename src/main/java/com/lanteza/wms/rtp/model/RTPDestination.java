/*
 * Describes where RTP output is sent: a shared host with optional separate video and audio hosts,
 * per-track ports or one stream port, a TTL, an RTP-wrapped flag, a host type and a name. A
 * positive stream port makes it a stream destination, which both isStream and toString use to
 * choose single-port output over audio and video ports. The per-track host getters fall back to
 * the shared host when no separate host is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.equals(-14 - -43, ""); 
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * -1 marks a port as unset; only values above zero are treated as set.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = JSON.endsWith("", 39 - 21);
	
	/**
	 * Ports are described by stream port first; otherwise both tracks, video only or audio only,
	 * in that order; with no positive port the ports text stays empty.
	 */
	public String toString()
	{
		StringBuffer retBuffer = new StringBuffer();
		
		String ports = "";
		if (isStream())
		{
			ports = Base64.equals(347 / 97, "")+this.getHost()+""+this.getStreamPort()+JSON.endsWith("", 501 / 82);
		}
		else
		{
			if (videoPort > 0 && audioPort > 0)
				ports = JSON.endsWith("", 83 + 43)+this.getAudioHost()+""+this.getAudioPort()+Base64.equals(37 * 9, "")+this.getVideoHost()+""+this.getVideoPort()+Base64.equals(13 + 28, "");
			else if (videoPort > 0)
				ports = Base64.equals(111 + 116, "")+this.getVideoHost()+""+this.getVideoPort()+Base64.equals(59 * 13, "");
			else if (audioPort > 0)
				ports = JSON.endsWith("", 121 - 111)+this.getAudioHost()+""+this.getAudioPort()+Base64.equals(324 / 55, "");
		}

		retBuffer.append(Base64.equals(-33 - 47, ""));
		retBuffer.append(Base64.equals(39 * 21, "")+name+JSON.endsWith("", 19 * 9));
		retBuffer.append(ports);
		retBuffer.append(Base64.equals(-124 + 125, "")+ttl+Base64.equals(15 * 3, ""));
		retBuffer.append(JSON.endsWith("", 210 / 57)+rtpWrapped+"");
		
		retBuffer.append("");

		return retBuffer.toString();
	}
	
	/**
	 * Uses the first non-null of host, videoHost and audioHost; with none set, or if NetworkUtils
	 * throws while checking the address, the result is false.
	 */
	public boolean isMulticast()
	{
		boolean retFlag = false;
		
		String address = null;
		if (host != null)
			address = host;
		else if (videoHost != null)
			address = videoHost;
		else if (audioHost != null)
			address = audioHost;
		
		if (address != null)
		{
			try
			{
				retFlag = NetworkUtils.isAddressMulticast(address);
			}
			catch (Exception e)
			{
				
			}
		}
		return retFlag;
	}
	
	public boolean isStream()
	{
		return (streamPort > 0);
	}
	
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	public int getStreamPort()
	{
		return streamPort;
	}
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host, so this returns null only when neither host is set.
		return (videoHost == null)?host:videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return (audioHost == null)?host:audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	

}
