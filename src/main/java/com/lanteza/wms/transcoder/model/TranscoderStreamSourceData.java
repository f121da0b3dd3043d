package com.lanteza.wms.transcoder.model;

/**
 * The data (onMetadata, cue points) source of a transcoder stream; data is passed through.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
