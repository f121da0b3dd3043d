/*
 * Callback given MINA ByteBuffer data, one buffer per call.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	void onData(ByteBuffer data);
}
