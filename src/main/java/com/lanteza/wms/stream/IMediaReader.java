/*
 * Contract for a media reader that feeds a playing stream. It is configured through
 * setMediaReaderItem and setProperties and bound by init to an application instance, stream, base
 * path and media name. It is opened on a base path and requested name, and repositioned by seek,
 * by rewind or by restoring a saved stream position. Its write methods emit packets for a playlist
 * cursor, either to an output stream or from a packet list, all sharing a status-stats array and
 * fast-play settings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	void close();
	long getDuration();
	long getLength();
	String getMediaExtension();
	List getMetadata();
	String getPath();
	IMediaReaderStreamPosition getStreamPosition();
	void init(IApplicationInstance appInstance, IMediaStream stream, String customParameters, String basePath, String mediaName);
	boolean isOpen();
	void open(String basePath, String requestedName);
	void rewind();

	// rewrite the last packet sent for a paused/fast-play cursor; readers that keep no such packet rewrite nothing (0 bytes)
	default int rewriteLastPacket(int time, long tc, boolean generatedTC, IMediaStream stream, OutputStream os, AMFObj obj, PlaylistCursor markCursor, long[] statusStats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	/**
	 * seek takes a timecode and a search type and reports where it landed in a PlaylistSeekResult.
	 * That result carries IMediaReaderStreamPosition values of the same kind that
	 * setStreamPosition accepts.
	 */
	PlaylistSeekResult seek(long seekTimecode, int searchType);
	int sendZeroLengthPacket(int packetType, int headerSize, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor markCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, boolean forceZeroTimecode);
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void setProperties(WMSProperties properties);
	void setStreamPosition(IMediaReaderStreamPosition pos);
	void startPlayback();
	/**
	 * Takes the same parameters as the stream-based writePackets, except that a flag for adding a
	 * data packet replaces the generated-timecode flag.
	 */
	int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj obj, AMFObj seekPktObj, AMFObj lastPktObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, FastPlaySettings fastPlaySettings, boolean withDataPacket);
	int writePackets(IMediaStream stream, OutputStream os, AMFObj obj, AMFObj seekPktObj, AMFObj lastPktObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, FastPlaySettings fastPlaySettings, boolean generatedTC);
	/**
	 * This overload takes its packets from a list and has no stream or output-stream parameter.
	 */
	int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statusStats, FastPlaySettings fastPlaySettings);
}
