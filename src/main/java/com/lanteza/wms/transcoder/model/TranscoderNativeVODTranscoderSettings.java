package com.lanteza.wms.transcoder.model;

/**
 * The settings of one VOD transcode handed to the native transcoder: the source video (codec,
 * codec config, size, frame rate) and the rendition to produce (codec, encoder implementation,
 * bitrate, frame size and fit, profile, key frame interval, pixel format and scaler mode).
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * -1 marks a codec not yet chosen. Sizes, rates and bitrate stay 0 until they are filled in.
	 */
	public int srcVideoCodec = -1;
	public byte[] srcVideoCodecConfig = null;
	public int srcWidth = 0;
	public int srcHeight = 0;
	public double srcFrameRate = 0.0;

	public int dstVideoCodec = -1;
	public int dstImplementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	public long dstBitrate = 0;
	public long dstWidth = 0;
	public long dstHeight = 0;
	public int dstFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	public double dstFrameRate = 0.0;
	public long dstProfile = 0;
	public int dstKeyFrameInterval = 0;
	/**
	 * By default the key frames follow the source, so dstKeyFrameInterval is only one of the two
	 * settings.
	 */
	public boolean dstKeyFrameFollowSource = true;
	public int dstFourcc = TranscoderStream.FOURCC_YV12;
	public long dstScaleMode = TranscoderStream.SCALER_MODE_BEST;
	/**
	 * Crop and source rectangle stay null unless a caller sets them.
	 */
	public long[] dstCrop = null;
	public long[] dstSrcRect = null;
	public int dstGPUID = -1;
}
