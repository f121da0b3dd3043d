package com.lanteza.wms.drm.module.verimatrix;

import java.util.List;

public class VerimatrixResourceToStream
{
	public String b;
	public List keyIds;
	public int keyRotateInterval;
	public long liveChunksPerKey;
	public long positionCount;
	public List positions;
	public Object sessionId;
	public Object streamName;
	public long vodChunksPerKey;
}
