package com.lanteza.wms.stream.live;

/**
 * A pending live play switch (play2 transition) of a LivePlayer: the stream to switch to and
 * the switch state the player keeps while it looks for the switch point.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	/**
	 * -1 until the player records a sequence.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;	// -1: not yet decided (see LivePlayer)
	public boolean switchTimecodeFound = false;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;

	/**
	 * url is not stored.
	 */
	public LivePlayerSwitch(String streamName, String url, int transition)
	{
		this.name = streamName;
		this.playerTransition = transition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
