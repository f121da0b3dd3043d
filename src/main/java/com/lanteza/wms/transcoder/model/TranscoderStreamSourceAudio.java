package com.lanteza.wms.transcoder.model;

/**
 * The audio source of a transcoder stream (the decoder implementation and log state of its base).
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
