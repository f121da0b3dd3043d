/*
 * Plain holder for one entry read from a container manifest, with numeric attributes already
 * decoded and absent optional ones set to 0 or null. The constructor copies all fifteen values,
 * and toString renders them through a format string obtained at runtime.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.JSON;

public class DvrEntryHolder {
	
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;
	
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata,
						long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64) {
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString() {
		// The arguments follow a different order from the constructor, with the times and
		// chunkIndex before name and the codecs, so the format's placeholders must match this
		// order.
		return String.format(JSON.endsWith("", 26 - 5),
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
	
}
