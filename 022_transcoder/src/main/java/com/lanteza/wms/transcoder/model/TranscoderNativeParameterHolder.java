package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder
{
	public Object settingIndex;

	public int dataTypeToString()
	{
		return 0;
	}

	public Object getDescription()
	{
		return null;
	}

	public Object getGroupName()
	{
		return null;
	}

	public Object getVariableName()
	{
		return null;
	}

	public Object valueToString()
	{
		return null;
	}
}
