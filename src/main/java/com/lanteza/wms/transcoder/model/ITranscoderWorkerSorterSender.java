package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets the packet sorter releases, in timecode order, and publishes them.
 */
public interface ITranscoderWorkerSorterSender
{
	/**
	 * Receives one sorter holder for each packet the sorter releases.
	 */
	void addSorterPacket(TranscoderPacketSorterHolder holder);
}
