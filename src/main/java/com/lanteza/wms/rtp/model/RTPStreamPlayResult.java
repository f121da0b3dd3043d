/*
 * Plain holder for the outcome of starting play on a stream: an RTP-Info string plus the start and
 * stop of the played range. The range values stay 0.0 and the string stays null until set, and the
 * setters store values as given.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private String rTPInfo;
	private double rangeStart;
	private double rangeStop;

	public String getRTPInfo()
	{
		return rTPInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRTPInfo(String rTPInfo)
	{
		this.rTPInfo = rTPInfo;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
