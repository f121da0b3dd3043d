/*
 * Declares creating and updating an alignment of multi-bitrate renditions.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	void createAlignment();
	void updateAlignment();
}
