package com.lanteza.wms.application;

/**
 * A range of UDP ports (inclusive) an application accepts RTP on; the "all ports" range takes any port.
 */
public class DatagramPortRange
{
	private final int startPort;
	private final int endPort;

	/**
	 * Reversed bounds are swapped: (6000, 5000) gives the range 5000 to 6000.
	 */
	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}

	public int getStartPort()
	{
		return startPort;
	}

	public int getEndPort()
	{
		return endPort;
	}
}
