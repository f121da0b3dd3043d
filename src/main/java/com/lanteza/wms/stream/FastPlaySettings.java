package com.lanteza.wms.stream;

/**
 * Fast play (trick play) request of a client: play speed multiplier, direction (1 forward, -1 reverse)
 * and key frame rate; the player records where (startTC + startTCOffset) fast play began.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 0.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * A multiplier of 0 or less falls back to normal speed 1.0. Any negative direction becomes -1,
	 * anything else becomes 1.
	 */
	public FastPlaySettings(double multiplier, int direction, double fps)
	{
		this.multiplier = multiplier <= 0.0 ? 1.0 : multiplier;
		this.direction = direction < 0 ? -1 : 1;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
