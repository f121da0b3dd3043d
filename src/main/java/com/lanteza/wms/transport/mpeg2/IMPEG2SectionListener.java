/*
 * Is told of each adaptation field, each section header and each complete section.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	void adaptationHeader(AdaptationField adaptationField);
	boolean headerNotify(MPEG2Section section);
	void sectionNotify(MPEG2Section section, boolean flush);
}
