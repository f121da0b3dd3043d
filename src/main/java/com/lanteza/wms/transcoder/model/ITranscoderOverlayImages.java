package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * The overlay images configured for a transcoder stage, by overlay index.
 */
public interface ITranscoderOverlayImages
{
	/**
	 * Stores the overlay frame under the given overlay index.
	 */
	void addOverlayImage(int id, TranscoderVideoOverlayFrame frame);
	Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
