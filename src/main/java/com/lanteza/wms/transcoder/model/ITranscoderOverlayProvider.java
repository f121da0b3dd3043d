package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A transcoder stage that takes overlay updates: pending overlays (a null frame clears that index)
 * are picked up by the scaler with getAndClearPendingOverlays.
 */
public interface ITranscoderOverlayProvider
{
	void addOverlay(int id, TranscoderVideoOverlayFrame frame);
	/**
	 * Queues removal of the overlay at this index.
	 */
	void clearOverlay(int id);
	boolean isOverlayAvailable();
	/**
	 * Each pending update is returned only once, since the pending map is cleared by this call.
	 */
	Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
