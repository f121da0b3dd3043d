/*
 * MINA demuxing codec factory that registers MediaCasterDecoder and MediaCasterEncoder, so every
 * session using it gets both. It logs once on construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
    public MediaCasterCodecFactory()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.equals(55 * 53, ""));
    	
        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
