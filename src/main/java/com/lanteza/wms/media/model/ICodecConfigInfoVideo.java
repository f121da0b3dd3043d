/*
 * Read-only view of a parsed video configuration: codec, dimensions, frame rate, profile, level.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	int getCodec();
	int getFrameWidth();
	int getFrameHeight();
	int getDisplayWidth();
	int getDisplayHeight();
	double getFrameRate();
	int getProfile();
	int getLevel();
	int getNALUnitLen();
}
