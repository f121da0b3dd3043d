package com.lanteza.wms.transcoder.model;

import java.util.Properties;

public class TranscoderLogStatement
{
	public Object contextIndex;
	public int contextType;
	public int level;
	public Properties statement;
}
