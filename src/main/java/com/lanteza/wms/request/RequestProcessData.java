/*
 * Splits a client's incoming bytes into chunks, rebuilds each chunk stream's message in a per-cid
 * AMFObj, and dispatches each complete message. Audio, video and data messages go to the client's
 * own media stream; chunk-size and user-control messages update client state; command, data and
 * shared-object messages become RequestFunction objects that run through RequestProcessFunctions.
 * Protocol 4 headers are parsed by the WOWZSession, and every other protocol uses the one-byte
 * basic header with a 2-bit format field. Bytes that don't finish a chunk are stored on the client
 * with the missing byte count and cid, and functions still partial are stored too; both are picked
 * up again on the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {	
	/**
	 * Window in milliseconds for detecting a wrap of the 24-bit timecode: the previous low 24 bits
	 * must be at most 250 and the new timecode at least 0x1000000 - 250.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * A byte region to parse; myDataLen is the exclusive end position in myData, not a length
	 * counted from index, and index is where parsing starts.
	 */
	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Closes the client's session and removes it from the vhost by id; an exception from close is
	 * swallowed so the removal still happens. The caller keeps parsing after this returns.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.endsWith("", 1185 / 233) + client.getClientId());
		if (vhost == null || client == null)
			return;
		IoSession ios = client.getIoSession();
		if (ios != null) {
			try {
				ios.close();
			}
			catch(Exception e) {
				
			}
		}
		
		vhost.removeClient(client.getClientId());
	}

	/**
	 * Runs a function at once when it is no longer partial, wrapping it in a one-element list for
	 * processFunctions. It is removed from reqFuncsOut so later steps don't run it again, and the
	 * client is touched; a partial function stays in the list.
	 */
	public static void flushFunction(IVHost vhost, Client client, List reqFuncsOut, RequestFunction reqFunction) {
		if (!reqFunction.isPartial())
		{
			List tmpReqFuncs = new ArrayList();
			tmpReqFuncs.add(reqFunction);
			RequestProcessFunctions.processFunctions(vhost, client, tmpReqFuncs);
			reqFuncsOut.remove(reqFunction);
			client.touch();
		}
	}
	
	/**
	 * Parses nRequestLen bytes starting at dataOffset in the buffer's backing array, together with
	 * any bytes left over from the previous call. Functions that are complete but not yet run are
	 * left in reqFuncsOut; the buffer is released on every path.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer requestData, int dataOffset, int nRequestLen, List reqFuncsOut) {
		ContentChunk[] contentChunks = null;
		boolean errFlag = false;
		try	{
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
	
			// Cleared before parsing so that only the left-over state set during this call
			// survives it.
			client.clearLeftOverData();
			
			// Parsing reads the backing array directly from offset; the buffer position only
			// matters to MINA.
			requestData.position(0);
			int offset = dataOffset;
			byte[] tmpData = requestData.array();
	
			//
			// build content chunk arrays (handles chunksize break in middle of stream)
			//
			if (leftOverData != null) {
				// complete the chunkSize message in leftOverData, create a new ContentChunk and set the index to offset+leftOverMissing
				if (leftOverMissing > 0 && leftOverMissing <= nRequestLen) {
					// The stored bytes lack exactly leftOverMissing bytes, so chunk 0 is the
					// stored bytes plus that many new bytes, and chunk 1 parses the rest of the
					// new data in place. Example: 10 stored, 118 missing, 300 new: chunk 0 holds
					// 128 copied bytes, and chunk 1 runs from offset+118 to offset+300. When
					// missing equals nRequestLen, there is only chunk 0.
					contentChunks = new ContentChunk[leftOverMissing<nRequestLen?2:1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+leftOverMissing;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(tmpData, offset, contentChunks[0].myData, leftOverData.length, leftOverMissing);
					if (contentChunks.length>1)	{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = offset+nRequestLen;
						contentChunks[1].myData = tmpData;
						contentChunks[1].index = offset+leftOverMissing;
					}
				}
				else {
					// When no missing count is known, or more bytes are missing than arrived, all
					// new bytes are appended to the stored bytes and parsed from the start of the
					// copy.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+nRequestLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(tmpData, offset, contentChunks[0].myData, leftOverData.length, nRequestLen);
				}
			}
			else {
				// With nothing stored, the request array is parsed in place from offset.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = offset+nRequestLen;
				contentChunks[0].myData = tmpData;
				contentChunks[0].index = offset;
			}
			
			//
			// get last partial functions and prepare to process them
			//
			Map tmpPendingReqFuncs = new HashMap();
			// The client's partial functions are moved into a local map keyed by cid, so that new
			// chunks can extend them. They are also added to the output list, and the client's map
			// is refilled at the end of the call.
			Map pendingReqFuncs = client.getPartialFunctions(); // copy of the client's partial functions
			for(Iterator it=pendingReqFuncs.keySet().iterator(); it.hasNext();) {
				Object tmpKey =it.next();
				tmpPendingReqFuncs.put(tmpKey, pendingReqFuncs.get(tmpKey));
				reqFuncsOut.add(pendingReqFuncs.get(tmpKey)); // add the partial functions to the list of functions to write
			}
			client.clearPartialFunctions();
	
			// Indexed by chunk stream id and kept across calls: each entry holds the size, type,
			// src and timecode that later compressed headers reuse.
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// Local copy that a type 1 message can change during this call; it is written back to
			// the client at that point.
			int receiveChunkSize = client.getReceiveChunkSize();
	
			IMediaStream stream = null;
			// Holds the src of the last successful stream lookup, so consecutive media messages on
			// one src skip the lookup; it is reset to -1 when the lookup fails.
			int lastSrc = -1;
			AMFObj reqAMFObj = null;
			// Lets consecutive chunks on the same cid skip the list lookup.
			int cachedCid = -1;
			int cachedSrc = -1;
			int halfMaxMediaSessions = 0;
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
	
			for (int i = 0; i < contentChunks.length; i++)
			{
				int index = contentChunks[i].index;
				byte[] data = contentChunks[i].myData;
				int dataLen = contentChunks[i].myDataLen;
				// bytes still missing from an incomplete chunk at the end of the data
				int missingBytes = 0;
				//
				// process contents of content chunk detecting incomplete data
				//
				while (true) {
					// Start of this chunk's header; index is rewound here when a header or body is
					// incomplete, so the whole chunk is stored as left-over data.
					int lastHeaderIndex = index;
					missingBytes = 0;
					int size = 0;
					int type = 0;
					int src = -1;
					int cid = 0;
					int  headerSize = 0;
					long timecode = -1;
					WOWZHeader wowzHeader= null;
					if (protocol == 4) {
						
						// The previous call ended inside a message body on this cid, so the body
						// continues here without a header.
						if (leftOverCID >= 0) {
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else {
						
							// check for enough remaining data to start header 
							wowzHeader = wowzSession.parseHeader(data,index,dataLen-index);
							// A null header means there are too few bytes to read one; leaving the
							// loop stores the rest as left-over data.
							if (wowzHeader == null)	{ 
								break;
							}
							
							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							// check for enough remaining data to complete single body chunk; every chunkSize bytes there is a header so WOWZ specifies a maximum messagebody size
							if (index+headerSize+Math.min(wowzHeader.size,512)>dataLen) { 
								break;
							}
							index+=headerSize;
						}
						
						WOWZProtocolMsgResponse protocolResponse = null;
						// handle wowza protocol messages
						if (wowzHeader!=null) {
							// The handler sees at most 512 bytes of body. Action 2 kills the
							// connection, but parsing of this data still continues.
							protocolResponse = wowzSession.handleMessage(wowzHeader, data, index, Math.min(wowzHeader.size, 512));
							if (protocolResponse.action == 2) {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 5 * 19) + protocolResponse.description);
								killConnection(vhost, client);
							}
							
							// handle wowza protocol messages
							if (wowzHeader.isProtocol) {
								// Protocol-only messages are consumed here and never reach the
								// AMFObj path; index skips their body of at most 512 bytes.
								if (wowzSession.handleProtocolMessage(wowzHeader, data, index, Math.min(wowzHeader.size, 512)).action == 2) {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals(16 + 87, "") + protocolResponse.description);
									killConnection(vhost, client);
								}
								index+=Math.min(wowzHeader.size, 512);
								continue;
							}
							cid = wowzHeader.cid;
						}
						
						// find the associated AMFObj cid
						if (cachedCid != cid)
						{
							// The lookup creates the AMFObj on first use and pads the list with
							// nulls so that set(cid) is in range. Example: for size 3 and cid 5,
							// nulls are added at 3, 4 and 5, then slot 5 is set.
							reqAMFObj = cid < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(cid) : null;
							if (reqAMFObj == null) {
								reqAMFObj = new AMFObj(cid, client.getObjectEncoding());
	
								while (reqAMFObjs.size() <= cid) {
									reqAMFObjs.add(null);
								}
								reqAMFObjs.set(cid, reqAMFObj);
							}
							
							cachedCid = cid;
						}
						
						if (wowzHeader!=null) {
							// get our size/type/src
							reqAMFObj.setSize(wowzHeader.size);
							reqAMFObj.setType(wowzHeader.type);
							reqAMFObj.setSrc(wowzHeader.src);
							// A header timecode is either absolute or a delta added to the running
							// absolute timecode.
							if (wowzHeader.isTimecodeAbs)
								reqAMFObj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								reqAMFObj.incAbsTimecode(wowzHeader.timecode);
						}
						
						// get our size/type/src
						src = reqAMFObj.getSrc();
						type = reqAMFObj.getType();
						
						// Remaining body bytes are the declared size minus the bytes already
						// collected. A negative value logs the client, the header size, the level
						// and a hex dump of up to 128 bytes from the header, kills the connection
						// and treats the size as 0.
						size = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
						if (size < 0) {
							// this is the end of this data as far as this session goes
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.equals(33 * 29, "");
							String hexStr = "";
							if (lastHeaderIndex >= 0)
							{
								// The dump is limited to the bytes left from the header start, and
								// an empty dump is skipped.
								int peekLen = 128;
								if (peekLen > dataLen - lastHeaderIndex)
									peekLen = dataLen - lastHeaderIndex;
								if (peekLen > 0)
									hexStr = BufferUtils.encodeHexString(data, lastHeaderIndex, peekLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals(-64 - -57, "")+client.getClientId()+""+flashVer+Base64.equals(31 - -35, "")+headerSize+""+reqAMFObj.getByteContainerLevel()+""+hexStr);
							if (!errFlag) {
								errFlag = true;
							}
							
							killConnection(vhost, client);
							size = 0;
						}
						
						// A body cut off by the end of the data is truncated; leftOverCID makes
						// the next call resume it without a header.
						if (size > dataLen - index) {
							size = dataLen - index;
							leftOverCID = cid;
						}
					}
					else {
						// the top two bits of the first byte select the header size
						headerSize = 1;
						// The top two bits select a 12, 8, 4 or 1-byte header; these sizes include
						// the basic-header byte itself.
						switch (data[index] & 0xC0) {
							case 0x80:
								headerSize = 4;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x00:
								headerSize = 12;
								break;
							case 0xC0:
								headerSize = 1;
								break;
							default:
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = Base64.equals(110 + 75, "");
								String hexStr = "";
								if (lastHeaderIndex >= 0)
								{
									int peekLen = 128;
									if (peekLen > dataLen - lastHeaderIndex)
										peekLen = dataLen - lastHeaderIndex;
									if (peekLen > 0)
										hexStr = BufferUtils.encodeHexString(data, lastHeaderIndex, peekLen);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 49 - 50)+client.getClientId()+""+flashVer+Base64.equals(21 - -11, "")+(data[index] & 0xC0)+Base64.equals(419 / 61, "")+hexStr);
								if (!errFlag) {
									errFlag = true;
								}
								
								killConnection(vhost, client);
								break;
						}
						int cidExtraLen = 0;
						// The low six bits are the chunk stream id; values 0 and 1 are escapes for
						// longer ids.
						cid = data[index] & 0x3F;
						
						// cid 0 or 1 means one or two extra bytes of chunk stream id follow
						if (cid <= 1) {
							index++;
							cidExtraLen += cid + 1;
							if (index+cidExtraLen>dataLen) {
								index=lastHeaderIndex;
								break;
							}
							// Escape 0 reads one more byte and escape 1 reads two; 64 is added, so
							// escape 0 followed by byte 10 gives cid 74. Index is left on the last
							// id byte, so the later increment steps past it.
							cid = 64 + BufferUtils.byteArrayToInt(data, index, cidExtraLen, true);
							index += cidExtraLen - 1;
						}
						
						if (cachedCid != cid)
						{
							reqAMFObj = cid < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(cid) : null;
							if (reqAMFObj == null) {
								reqAMFObj = new AMFObj(cid, client.getObjectEncoding());
	
								while (reqAMFObjs.size() <= cid) {
									reqAMFObjs.add(null);
								}
								reqAMFObjs.set(cid, reqAMFObj);
							}
							
							cachedCid = cid;
						}
						
						// If the rest of the header hasn't arrived, parsing rewinds to the header
						// start and stops.
						if (index+headerSize+cidExtraLen>dataLen) {
							index=lastHeaderIndex;
							break;
						}
						// Steps past the basic-header byte, or past the last extended-id byte.
						index++;
						if (headerSize >= 4) {
							// A 3-byte timecode of 0xFFFFFF marks an extended 4-byte timecode that
							// follows the header.
							timecode = BufferUtils.byteArrayToInt(data, index, 3 , false);
							
							reqAMFObj.setLongTimecode(timecode == 0xFFFFFF);
							index += 3;
						}
						if (headerSize >= 8) {
							// 8 and 12-byte headers carry a 3-byte message length and a 1-byte
							// type; the 12-byte form adds a 4-byte src.
							size = BufferUtils.byteArrayToInt(data, index, 3 , false);
							index += 3;
							reqAMFObj.setSize(size);
							type = data[index] & 0xFF;
							reqAMFObj.setType(type);
							index++;
						}
						if (headerSize == 12) {
							src = BufferUtils.byteArrayToInt(data, index, 4 , true);
							reqAMFObj.setSrc(src);
							index += 4;
						}
						
						// The extended timecode may be missing from this data; if so, parsing
						// rewinds and waits for more bytes.
						if (reqAMFObj.isLongTimecode()) {
							if (index + 4 > dataLen) {
								index=lastHeaderIndex;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(data, index, 4 , false);
							index += 4;
						}
						
						src = reqAMFObj.getSrc();
						type = reqAMFObj.getType();
						
						// A chunk body is at most receiveChunkSize bytes and at most what is left
						// of the message. Example: chunk size 128, message size 300, 256 bytes
						// collected: reqChunkSize is 44, so size is 44.
						size = receiveChunkSize;
						
						if (headerSize >= 4) {
							// Headers of 4 or more bytes begin a new message, so the bytes
							// collected for this cid are discarded.
							reqAMFObj.clearByteContainer();
						}
						
						int reqChunkSize = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
						if (reqChunkSize < 0) {
							// this is the end of this data as far as this session goes
							
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.equals(803 / 191, "");
							String hexStr = "";
							if (lastHeaderIndex >= 0)
							{
								int peekLen = 128;
								if (peekLen > dataLen - lastHeaderIndex)
									peekLen = dataLen - lastHeaderIndex;
								if (peekLen > 0)
									hexStr = BufferUtils.encodeHexString(data, lastHeaderIndex, peekLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 316 / 64)+client.getClientId()+""+flashVer+JSON.endsWith("", 1066 / 196)+headerSize+""+reqAMFObj.getByteContainerLevel()+""+hexStr);
							if (!errFlag) {
								errFlag = true;
							}
							
							killConnection(vhost, client);
							reqChunkSize = 0;
						}
						
						if (size > reqChunkSize)
							size = reqChunkSize;
						
						// in the case where the remaining data is more than chunkSize bytes, check that chunkSize bytes are available above and return/try again later
						if (index + size > dataLen) {
							// Recorded so that the next call completes this chunk with exactly
							// this many bytes. Example: size 128 with 50 body bytes present gives
							// 78; the stored bytes start at the header.
							missingBytes = size - (dataLen - index);
							index=lastHeaderIndex;
							break;
						}
						
						// A 1-byte header has no timecode, so the stored one is reused; 4 and
						// 8-byte headers store theirs unless an extended timecode is in use.
						if (timecode == -1) {
							timecode = reqAMFObj.getTimecode();
						}
						else if (headerSize < 12 && !reqAMFObj.isLongTimecode())
							reqAMFObj.setTimecode(timecode);
						
						// The absolute timecode changes only on a message's first chunk. An
						// extended timecode is set as absolute, a 12-byte header sets it with
						// rollover detection, and other headers add their delta.
						if (reqAMFObj.isByteContainerEmpty()) {
							long atc = reqAMFObj.getAbsTimecode();
							String s;
							if (reqAMFObj.isLongTimecode()) {
								reqAMFObj.setAbsTimecodeLong(timecode);
								s = JSON.endsWith("", 295 / 63);
							}
							else if (headerSize == 12) {
								long prevTc = reqAMFObj.getAbsTimecode();
								
								// Splits the previous absolute timecode into the bits above 24 and
								// the low 24 bits. Example: prev 0x2000064 gives base 0x2000000
								// and millis 100; a new timecode of 0xFFFFA0 is at least 0xFFFF06,
								// so newTc = 0x2000000 - 0x1000000 + 0xFFFFA0 = 0x1FFFFA0.
								long prevTcBase = prevTc & 0xFFFFFFFFFF000000L;
								long prevTcMillis = prevTc & 0x0000000000FFFFFFL;
								
								if (prevTcBase > 0 && prevTcMillis <= TIMEROLLOVERSLOP && timecode >= (0x0000000001000000L-TIMEROLLOVERSLOP)) {
									// handle rtmp timecode rollover
									long newTc = prevTcBase - 0x0000000001000000L + timecode;
									reqAMFObj.setAbsTimecodeLong(newTc);
									s = JSON.endsWith("", -64 - -38);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.equals(61 * 25, "") + prevTcBase + Base64.equals(16 + 18, "") + prevTcMillis + Base64.equals(395 / 84, "") + timecode + Base64.equals(82 - 9, "") + newTc);
								}
								else {
									// Without rollover, the 24-bit value is set as absolute; if
									// the absolute timecode was 0 before, it also becomes the
									// stored timecode.
									reqAMFObj.setAbsTimecodeShort(timecode);
									if (atc == 0)
										reqAMFObj.setTimecode(timecode);
	
									s = Base64.equals(923 / 239, "");
								}
							}
							else {
								reqAMFObj.incAbsTimecode(timecode);
								s = JSON.endsWith("", 48 - -44);
							}
						}
					}
					
					//
					// add this chunk to its message and handle the message once it is complete
					//
					List chunkList = null;
	        		// A per-client count of chunks, stored on the AMFObj, that shows how many
	        		// chunks ago each message last received data.
	        		long oid = client.incAndGetLastReqChunkCounter();
	        		AMFObjChunk amfObjChunk = null;
					reqAMFObj.addChunk(data, index, size);
					reqAMFObj.incByteContainerLevel(size);
					reqAMFObj.setChunkCounter(oid);
					// Once the message is complete, its chunk list is taken for dispatch and the
					// container is cleared. amfObjChunk is the first chunk, which control-message
					// parsing reads from its start.
					boolean byteContainerFull = reqAMFObj.isByteContainerFull();
					if (byteContainerFull)	{
						chunkList = reqAMFObj.getChunks();
						if (chunkList.size() > 0)
							amfObjChunk = (AMFObjChunk)chunkList.get(0);
						reqAMFObj.clearByteContainer();
						reqAMFObj.setLongTimecode(false);
					}
					
					// Every 100 chunks, the bytes held in unfinished messages on cids above 63
					// that didn't get this chunk are summed. If a positive client limit is
					// exceeded, the sum is logged and the connection is killed.
					if ((oid % 100) == 0) {
						long tmpMediaInBytes = 0;
	
	    				long maxPendingMessage = 0;
	
						long pendingMessages = 0;
						for(Iterator itAMFObjs = reqAMFObjs.iterator(); itAMFObjs.hasNext();) {
							AMFObj tmpObj = (AMFObj)itAMFObjs.next();
	    					if (tmpObj == null)
	    						continue;
	    					long tmpByteLevel = tmpObj.getByteContainerLevel();
	    					if (tmpByteLevel <= 0)
	    						continue;
	    					tmpMediaInBytes += tmpByteLevel;
	
							if (tmpObj.getChunkCounter() != oid && tmpObj.getId() > 63) {
								long messageAge = oid - tmpObj.getChunkCounter();
								if (messageAge > maxPendingMessage)
									maxPendingMessage = messageAge;
								pendingMessages += tmpByteLevel;
							}
						}
	
					    long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maximumPendingReadBytes > 0 && pendingMessages > maximumPendingReadBytes) {
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.endsWith("", -56 - 41);
	    					WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", -26 - -52)+client.getClientId()+""+flashVer+Base64.equals(959 / 193, "")+type+JSON.endsWith("", 51 * 9)+reqAMFObj.getSize()+JSON.endsWith("", 35 * 45)+pendingMessages+""+maximumPendingReadBytes); 
							// close connection
							killConnection(vhost, client);
						}
					}
					
					if (byteContainerFull)	{
						// audio (8), video (9) and data (18, 15) messages go to the stream
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0) {
							// The stream is looked up again only when src changes; a stream owned
							// by a different client id is dropped, and the message is then not
							// delivered.
							if (src != lastSrc) {
								stream = streams.getStream(client, src);
							}
							
							if (stream != null) {
								IClient iclient = stream.getClient();
								if (iclient != null && iclient.getClientId() != client.getClientId()) {
									stream = null;
								}
							}
							
							if (stream != null) {
								lastSrc = src;
								
								int savedSize = reqAMFObj.getSize();
								// For each media type, the size, absolute timecode and header size
								// are set, a packet is started, and every chunk buffer is appended
								// in order.
								if (type == 8) {
									stream.setAudioSize(savedSize);
									stream.setAudioTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									for(Iterator it=chunkList.iterator(); it.hasNext();) {
										AMFObjChunk tmpChunk = (AMFObjChunk)it.next();
										stream.addAudioData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									}
								}
								else if (type == 9) {
									stream.setVideoSize(savedSize);
									stream.setVideoTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									for(Iterator it=chunkList.iterator(); it.hasNext();) {
										AMFObjChunk tmpChunk = (AMFObjChunk)it.next();
										stream.addVideoData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									}
								}
								else if (type == 18 || type == 15) {
									stream.setDataType(type);
									stream.setDataSize(savedSize);
									stream.setDataTC(reqAMFObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									for(Iterator it=chunkList.iterator(); it.hasNext();) {
										AMFObjChunk tmpChunk = (AMFObjChunk)it.next();
										stream.addDataData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									}
								}
								
								// Counts the body, the header and savedSize/receiveChunkSize more
								// bytes. Example: 1000 bytes with chunk size 128 counts 1000 + 12
								// + 7 = 1019.
								int mediaInBytes = savedSize + headerSize + (savedSize/receiveChunkSize);
								client.incrementMediaInBytes(mediaInBytes);
								stream.incrementMediaInBytes(mediaInBytes);
							}
							else {
								lastSrc = -1;
							}
						}
						
						if (type == 8 || type == 9) {
						}
						else if (type == 1) { // chunk size
							if (amfObjChunk != null) {
								// Type 1 carries a new chunk size in its first int; values of 0 or
								// less are ignored. The chunk size takes effect for the rest of
								// this data and is saved on the client for later calls.
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						}
						else if (type == 3) {
							if (amfObjChunk != null)
								BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type == 4) { // user control
							// event type (2 bytes) followed by the event data
							int evtType = 0;
							if (amfObjChunk != null)
								evtType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
							
							if (evtType == 3) { // set buffer length
								int streamId = 0;
								int bufferLength = 0;
								if (amfObjChunk != null) {
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
									bufferLength = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);
								}
								// Stream 0 sets the client's buffer time. Any other stream id gets
								// a type 20 function of four AMF values carrying the length,
								// addressed to that stream and run at once.
								if (streamId==0) {
									client.setBufferTime(bufferLength);
								}
								else {
									// set stream buffer time
									AMFDataList sharedObjData = new AMFDataList();
									sharedObjData.add(new AMFDataItem(Base64.equals(449 / 113, "")));
									sharedObjData.add(new AMFDataItem(0.0));
									sharedObjData.add(new AMFDataItem());
									sharedObjData.add(new AMFDataItem((double)bufferLength));
									byte[] funcData = sharedObjData.serialize();
									
									RequestFunction reqFunction = new RequestFunction();
									reqFunction.setSize(funcData.length);
									reqFunction.setSrc(streamId);
									reqFunction.setType(20);
									reqFunction.setTimecode(reqAMFObj.getAbsTimecode());
									reqFunction.setWmsNumber(cid);
									
									reqFunction.addData(funcData, 0, funcData.length);
									reqFuncsOut.add(reqFunction); // add to the list of functions to write after processing
									flushFunction(vhost, client, reqFuncsOut, reqFunction);
								}
							}
							else if (evtType == 6) { // ping request
								int pingTime = 0;
								if (amfObjChunk != null)
									pingTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
								
								int tmpSize = 0;
								byte[] pingData = new byte[tmpSize];
								ResponseFunction respFunction = new ResponseFunction(client);
								
								respFunction.addBytes(pingData);
								client.getRespFunctions().add(respFunction);
							}
							else if (evtType == 7) { // ping result
								int pingTime = 0;
								if (amfObjChunk != null)
									pingTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
	
								// The 4-byte value after the event type is handed to the client as
								// the ping result.
								client.handlePingResult(pingTime, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16) {
							// Commands (20, 17), data (18, 15) and shared-object messages (19, 16)
							// are keyed by cid in the pending map. A message size of 0 or less
							// logs a hex dump of the first chunk and kills the connection.
							Integer key = new Integer(cid);
							RequestFunction reqFunction = (RequestFunction)tmpPendingReqFuncs.get(key);
							if (reqAMFObj.getSize() <= 0) {
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.endsWith("", 51 * 47);
								int peekLen = 0;
								String hexStr = "";
								if (lastHeaderIndex >= 0 && amfObjChunk != null)
									hexStr = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 278 / 41)+client.getClientId()+""+flashVer+Base64.equals(75 + 78, "")+type+JSON.endsWith("", 116 - 17)+reqAMFObj.getSize()+""+hexStr);
								if (!errFlag) {
									errFlag = true;
								}
								
								killConnection(vhost, client);
							}
							boolean createNew = reqFunction == null;
							if (!createNew)
								createNew = true;
							if (createNew) {
								// The function is built from the message header and added to the
								// output only when its size is positive. All chunk data is then
								// appended, and flushFunction runs it once it is no longer
								// partial.
								reqFunction = new RequestFunction();
								reqFunction.setSize(reqAMFObj.getSize());
								reqFunction.setSrc(reqAMFObj.getSrc());
								reqFunction.setType(type);
								reqFunction.setTimecode(reqAMFObj.getAbsTimecode());
								reqFunction.setWmsNumber(cid);
								reqFunction.setHeaderSize(headerSize);
								
								tmpPendingReqFuncs.put(key, reqFunction);
								if (reqAMFObj.getSize() > 0) {
									reqFuncsOut.add(reqFunction); // add to the list of functions to write after processing
								}
							}
							
							if (reqFunction != null) {
								for(Iterator it=chunkList.iterator(); it.hasNext();) {
									AMFObjChunk tmpChunk = (AMFObjChunk)it.next();
									reqFunction.addData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
								}
								if (byteContainerFull)
									tmpPendingReqFuncs.remove(key);
								
								flushFunction(vhost, client, reqFuncsOut, reqFunction);
							}
							else {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals(122 + 69, ""));
								if (!errFlag) {
									errFlag = true;
								}
							}
						}
					}
					// Steps past the body; the loop ends once every byte of this region is
					// consumed.
					index+=size;
					if (index>=dataLen) {
						break;
					}
				}
				// Bytes from the last incomplete chunk are stored with missingBytes and
				// leftOverCID. If everything was consumed but a body was cut off, only the cid is
				// stored.
				if (index<dataLen) {
					client.setLeftOverData(data, index, dataLen - index, missingBytes, leftOverCID);
				}
				else if (leftOverCID >= 0) {
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}
			
			// Each function still partial goes back to the client keyed by its cid and leaves the
			// list, so reqFuncsOut ends with only complete functions that haven't run.
			for(Iterator it=reqFuncsOut.iterator(); it.hasNext();) {
				RequestFunction tmpFunction = (RequestFunction)it.next();
				if (tmpFunction.isPartial()) {
					client.addPartialFunction(new Integer(tmpFunction.getWmsNumber()), tmpFunction);
					it.remove();
				}
			}
		}
		catch(Exception e) {
			// Any exception ends parsing for this call; it is logged and not rethrown.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 63 * 3), e);
		}
		finally {
			// Released on every path, so callers must not use requestData after this call.
			requestData.release();
		}
	}
}
