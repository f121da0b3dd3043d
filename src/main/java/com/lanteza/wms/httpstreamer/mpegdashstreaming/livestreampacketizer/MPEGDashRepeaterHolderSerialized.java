package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A repeater item serialized for the origin-to-edge repeater connection: a header block and an
 * optional data block, with the item's timecode and the packet type used to send it.
 */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
