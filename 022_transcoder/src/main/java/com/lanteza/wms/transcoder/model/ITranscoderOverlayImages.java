package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	void addOverlayImage(int id, TranscoderVideoOverlayFrame frame);
}
