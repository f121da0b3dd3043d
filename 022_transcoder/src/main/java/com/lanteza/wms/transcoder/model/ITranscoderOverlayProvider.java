package com.lanteza.wms.transcoder.model;

import java.util.List;
import java.util.Map;

public interface ITranscoderOverlayProvider
{
	void addOverlay(int id, TranscoderVideoOverlayFrame frame);
	void addOverlayImage(int id, TranscoderVideoOverlayFrame frame);
	void clearOverlay(int id);
	List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
	Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
	Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
	void grabFrame(ITranscoderFrameGrabResult frameGrabListener);
	void grabFrame(ITranscoderFrameGrabResult frameGrabListener, int width, int height);
	boolean isOverlayAvailable();
}
