package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

// A stream's Verimatrix resource, as the stream-to-resource mapper found it; the module fills in the chunk counts per key.
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String sessionId = null;			// resource id on the VCAS server (the session name of its key requests)
	public long positionCount = -1;			// number of key positions; < 0: use the module's default
	public int keyRotateInterval = -1;		// ms between key changes; < 0: use the module's default
	/**
	 * Both chunk counts stay 0 until the module fills them in.
	 */
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
	public List<String> keyIds = new ArrayList<String>();		// key ids (GUID strings) per position (MPEG-DASH)
	/**
	 * Parallel to keyIds: entry i here goes with keyIds entry i, so both lists must keep the same
	 * length.
	 */
	public List<Long> positions = new ArrayList<Long>();		// key position number per key id (MPEG-DASH)
}
