/*
 * Reassembles incoming protocol messages from raw connection bytes and hands finished ones to
 * media streams or to request processing. Each call joins bytes left over from the previous read
 * with the new bytes, then splits them into chunks. Depending on the connection's protocol, it
 * reads either session-parsed headers or chunk headers that select a per-channel AMFObj from the
 * connection's list. Completed messages have three routes: audio, video and data payloads go to
 * the stream for their source, control messages change connection state, and function messages go
 * to NetConnectionProcessFunctions. Unconsumed bytes and unfinished functions are stored on the
 * connection so the next call can resume.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id and then closes the connection. An exception thrown by close is logged
	 * and not propagated, so parsing code can call this mid-loop.
	 */
	private static void closeConnection(INetConnection netConnection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.endsWith("",1462/253) + netConnection.getClientId());
		if (netConnection != null)
		{
			try
			{
				netConnection.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",49*49), e);
			}
		}
	}
	
	/**
	 * Reads the last size bytes before readBuffer's limit as the new input. Unfinished functions
	 * are moved from functions to the connection before returning, and readBuffer is released on
	 * every exit path.
	 */
	public static void processNextRequest(INetConnection netConnection, ByteBuffer readBuffer, int numRead, int size, List functions)
	{
		try
		{
			int off = 0;
			byte[] data = null;
			int unknownMessageCount=0;
			
			byte[] leftOverData = netConnection.getLeftOverData();
			int leftOverCID = netConnection.getLeftOverCID();
			// Leftover state is cleared up front; it is set again at the end only if this call
			// leaves bytes or a pending channel behind.
			netConnection.clearLeftOverData();
	
			if (leftOverData != null)
			{
				// Example: 5 leftover bytes and 20 new bytes give a 25-byte array starting at 0,
				// and size becomes 25.
				data = new byte[leftOverData.length + size];
				System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
	
				readBuffer.position(readBuffer.limit() - size);
				readBuffer.get(data, leftOverData.length, size);

				size += leftOverData.length;
			}
			else
			{
				try
				{
					// Reuses the buffer's backing array when it is reachable. With limit 100 and
					// size 20, off becomes 80 and size 100, so size is an end index rather than a
					// length from here on. If array() throws, data stays null and the bytes are
					// copied instead.
					data = readBuffer.array();
					off += readBuffer.limit() - size;
					size += off;
				}
				catch (Exception e)
				{
				}
	
				if (data == null)
				{
					data = new byte[size];
					readBuffer.position(readBuffer.limit() - size);
					readBuffer.get(data);
				}
			}
	
			int startOff = off;
			int numData = size - off;
			Map processedFunctions = new HashMap();
			
			// Functions left incomplete by the previous call are restored under their channel id
			// so that new chunks can be matched to them.
			Map partialFunctions = netConnection.getPartialFunctions();
			for(Integer cid:(Set<Integer>)partialFunctions.keySet())
			{
				Object function = partialFunctions.get(cid);
				processedFunctions.put(cid, function);
				functions.add(function);
			}
			netConnection.clearPartialFunctions();
	
			List reqAMFObjs = netConnection.getReqAMFObjs();
			MediaStreamMap streams = netConnection.getStreams();
	
			// Caches the current channel so that consecutive chunks on the same channel skip the
			// list lookup.
			int lastCID = -1;
			AMFObj amfObj = null;
	
			// Upper bound on the message bytes handed to the session handlers for one header.
			int AMFListSize = 512;
			int receiveChuckSize = netConnection.getReceiveChunkSize();
			
			IMediaStream mediaStream = null;
			// Stream lookups are repeated only when the source id changes between media messages.
			int lastSrc = -1;
			int prevCid = -1;
			int logOnce = 0;
			
			int protocol = netConnection.getProtocol();
			WOWZSession wowzSession = netConnection.getWowzSession();
			
			while(true)
			{
				// start of the current message, restored when it is incomplete
				int messageStart = off;
				WOWZHeader wowzHeader = null;
				int type = 0;
				int dataSize = 0;
				int headerSize = 0;
				int sharedBit = 0;
				int cid = -1;
				int src = -1;

				if(protocol == 4)
				{
					// A positive leftOverCID means the previous call stopped mid-payload, so the
					// bytes at off continue that channel's message with no header in front.
					if(leftOverCID>=0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						wowzHeader = wowzSession.parseHeader(data,off,size - off);
						if(wowzHeader == null)
							break;
						
						headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
						int messageSize = Math.min(wowzHeader.size,AMFListSize);
						// Requires the header plus up to 512 payload bytes. Otherwise the loop
						// stops with off unchanged, and the header is saved as leftover.
						if ( (off + headerSize + messageSize ) > size)
						{
							break;
						}
						
						off += headerSize;
						
						WOWZProtocolMsgResponse protocolResponse = wowzSession.handleMessage(wowzHeader,data,off,messageSize);
						// An action of 2 closes the connection, but parsing of the current buffer
						// goes on.
						if(protocolResponse.action==2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("",-20-(-41))+protocolResponse.description);
							closeConnection(netConnection);
						}	

						// Protocol-level messages are consumed whole here and never reach AMF
						// reassembly.
						if(wowzHeader.isProtocol)
						{
							if(wowzSession.handleProtocolMessage(wowzHeader,data,off,messageSize).action==2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("",4+32)+protocolResponse.description);
								closeConnection(netConnection);
							}	
							off += messageSize;
							continue;
						}					
						
						cid = wowzHeader.cid;
					}

					if (lastCID != cid)
					{
						amfObj = null;
						// The list is indexed by channel id and padded with nulls as needed. For
						// example, cid 5 with a list of size 3 adds three nulls before the set.
						if (cid < reqAMFObjs.size())
							amfObj = (AMFObj) reqAMFObjs.get(cid);

						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}

						lastCID = cid;
					}

					// A new header resets size, type and source, applies the timecode as absolute
					// or as a delta, and empties the container for a new message.
					if(wowzHeader!=null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if(wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						amfObj.clearByteContainer();
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();
					int remaining = amfObj.getSize() - amfObj.getByteContainerLevel();
					// A negative remainder means more bytes were collected than the declared size.
					// The first such case closes the connection and leaves the loop.
					if(remaining<0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals(256/56,"")+remaining);
						if(logOnce==0)
						{
							closeConnection(netConnection);
							logOnce = 1;
							break;
						}
						remaining = 0;
					}						
					dataSize = remaining;
					// When the payload runs past the buffer, only the available bytes are taken
					// and the channel is remembered so the next call can resume it.
					if (dataSize > (size - off))
					{
						dataSize = size - off;
						leftOverCID = cid;
					}
				}
				else
				{
					int len = 0;
					// The top two bits choose the header length: 0x00 gives 12 bytes, 0x40 gives
					// 8, 0x80 gives 4, and 0xC0 gives 1.
					switch (data[off] & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
							String hexString = Integer.toHexString(data[off] & 0xFF);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("",31*11) + hexString + JSON.endsWith("",108+34) + off);
							if(logOnce==0)
							{
								closeConnection(netConnection);
								logOnce = 1;
								break;
							}
							break;
					}
	
					// The low six bits are the channel id. Values 0 and 1 mean one or two more id
					// bytes follow, and the id becomes 64 plus their value.
					cid = data[off] & 0x3F;
					if (cid <= 1)
					{
						off++;
						len += 1 + cid;
						// If the extra id bytes are not all present, off is rewound so the whole
						// chunk is kept as leftover.
						if ( (off + len) > size)
						{
							off = messageStart;
							break;
						}
						cid = 64 + BufferUtils.byteArrayToInt(data, off, len, true);
						// This stops one byte short because the off++ below steps past the last id
						// byte.
						off += (len - 1);
					}
	
					if (lastCID != cid)
					{
						amfObj = null;
						if (cid < reqAMFObjs.size())
							amfObj = (AMFObj) reqAMFObjs.get(cid);
	
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, netConnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, amfObj);
						}
	
						lastCID = cid;
					}
	
					// Checks that the rest of the header is present before any field is read. A
					// short header rewinds to messageStart.
					if ( (off + headerSize + len) > size)
					{
						off = messageStart;
						break;
					}
					off++;
	
					long timecode = -1;
	
					// The 3-byte timecode is present in 4-, 8- and 12-byte headers. A value of
					// 0xFFFFFF flags that a 4-byte extended timecode follows.
					if (headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(data, off, 3, false);
						amfObj.setLongTimecode(timecode == 0xFFFFFF);
						off += 3;
					}
	
					// The 8- and 12-byte headers also carry a 3-byte message length and a 1-byte
					// type.
					if (headerSize >= 8)
					{
						dataSize = BufferUtils.byteArrayToInt(data, off, 3, false);
						off += 3;
						amfObj.setSize(dataSize);
						amfObj.setType(data[off] & 0xFF);
						off++;
					}
	
					// Only the 12-byte header carries the 4-byte source id.
					if (headerSize == 12)
					{
						src = BufferUtils.byteArrayToInt(data, off, 4, true);
						off += 4;
						amfObj.setSrc(src);
					}
	
					// The flag persists on the channel until its message completes. Because of
					// this, a 1-byte header continuing an extended-timecode message also reads the
					// 4 extra bytes.
					if (amfObj.isLongTimecode())
					{
						if ( (off + 4) > size)
						{
							off = messageStart;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(data, off, 4, false);
						amfObj.setTimecode(timecode);
						off += 4;
					}
	
					src = amfObj.getSrc();
					type = amfObj.getType();
					
					// The payload of one chunk is the smaller of the receive chunk size and the
					// bytes still missing. For example, with a chunk size of 128 and 256 of 300
					// bytes collected, 44 bytes are taken.
					dataSize = receiveChuckSize;
					if(headerSize >= 4)
						amfObj.clearByteContainer();
					int remaining = amfObj.getSize() - amfObj.getByteContainerLevel();
					if(remaining<0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",589/106)+remaining);
						if(logOnce==0)
						{
							closeConnection(netConnection);
							logOnce = 1;
							break;
						}
						remaining = 0;
					}						
					
					if (dataSize > remaining)
						dataSize = remaining;
					// An incomplete payload rewinds to messageStart, so the next call parses the
					// whole chunk again.
					if ( (off + dataSize) > size)
					{
						off = messageStart;
						break;
					}
					
					// A timecode of -1 means a 1-byte header, so the channel's stored timecode is
					// reused. Otherwise 4- and 8-byte headers store the new delta for later 1-byte
					// headers.
					if(timecode == -1)
					{
						timecode = amfObj.getTimecode();
					}
					else if(headerSize<12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(timecode);
					}

					// The absolute time changes only on a message's first chunk. Extended and
					// 12-byte timecodes set it, and shorter headers add their delta.
					if (amfObj.isByteContainerEmpty())
					{
						// First chunk
						long currentAbsTimecode = amfObj.getAbsTimecode();
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							Base64.equals(122/39,"");
						}
						else if (headerSize == 12)
						{
							long absTC = amfObj.getAbsTimecode();
							long absTCHigh = absTC & 0xFFFFFFFFFF000000L;
							long absTCLow = absTC & 0xFFFFFFL;
							// 24-bit timecode wrapped backwards just after a rollover
							if (absTCHigh > 0 && absTCLow <= 0xFAL && timecode >= 0xFFFF06L)
							{
								// Example: an absolute time of 0x1000005 splits into high
								// 0x1000000 and low 5. A timecode of 0xFFFFF0 then gives 0xFFFFF0,
								// staying in the previous 24-bit period instead of jumping ahead
								// by almost 0x1000000.
								long newTimecode = absTCHigh - 0x1000000L + timecode;
								amfObj.setAbsTimecodeLong(newTimecode);
								JSON.endsWith("",3+11);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.endsWith("",41-(-25)) + absTCHigh + JSON.endsWith("",(-23)-46) + absTCLow + JSON.endsWith("",(-42)-52) + timecode + JSON.endsWith("",441/69) + newTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								// On a channel's first message, the absolute value is also stored
								// as the timecode reused by later headers that carry no timecode.
								if (currentAbsTimecode == 0)
								{
									amfObj.setTimecode(timecode);
								}
								Base64.equals(57*25,"");
							}
						}
						else
						{
							amfObj.incAbsTimecode(timecode);
							JSON.endsWith("",212/41);
						}
					}
				}

				AMFObjChunk chunk = null;
				List chunks = null;
				
				// Appends this chunk's payload. The message is complete when the collected level
				// reaches the declared size.
				amfObj.addChunk(data, off, dataSize);
				amfObj.incByteContainerLevel(dataSize);
				boolean isContainerFull = amfObj.isByteContainerFull();
				// On completion, the collected chunks are taken and the first is kept for reading
				// control values. The container and the extended-timecode flag are then reset for
				// the next message.
				if(isContainerFull)
				{
					chunks = amfObj.getChunks();
					if(chunks.size()>0)
						chunk = (AMFObjChunk) chunks.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
				if(isContainerFull)
				{
					// Audio (0x08), video (0x09) and data (0x12, 0x0F) messages with a positive
					// source go to a stream. The connection's target stream takes priority over a
					// lookup by source id.
					if ( (type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0F) && src > 0)
					{
						if(src!=lastSrc)
						{
							IMediaStream realStream = ((NetConnection) netConnection).getTargetStream();
							if(realStream!=null)
								mediaStream = realStream;
							else
								mediaStream = streams.getStream(netConnection, src);
						}
						if(mediaStream!=null)
						{
							lastSrc = src;
							
							// Each media kind gets its size and absolute timecode before its
							// chunks are appended in order. Every chunk length is counted as
							// incoming media bytes.
							int packetSize = amfObj.getSize();
							if (type == 0x08)
							{
								mediaStream.setAudioSize(packetSize);
								mediaStream.setAudioTC(amfObj.getAbsTimecode());
								mediaStream.startAudioPacket();
								
								for(int i=0;i<chunks.size();i++)
								{
									AMFObjChunk avChunk = (AMFObjChunk)chunks.get(i);
									
									mediaStream.addAudioData(avChunk.buffer, avChunk.offset, avChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(avChunk.len);
								}
							}
							else if (type == 0x09)
							{
								mediaStream.setVideoSize(packetSize);
								mediaStream.setVideoTC(amfObj.getAbsTimecode());
								mediaStream.startVideoPacket();
								for(int i=0;i<chunks.size();i++)
								{
									AMFObjChunk avChunk = (AMFObjChunk)chunks.get(i);
									
									mediaStream.addVideoData(avChunk.buffer, avChunk.offset, avChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(avChunk.len);
								}
							}
							else if (type == 0x12 || type == 0x0F)
							{
								mediaStream.setDataType(type);
								mediaStream.setDataSize(packetSize);
								mediaStream.setDataTC(amfObj.getAbsTimecode());
								mediaStream.startDataPacket();
								for(int i=0;i<chunks.size();i++)
								{
									AMFObjChunk avChunk = (AMFObjChunk)chunks.get(i);
									
									mediaStream.addDataData(avChunk.buffer, avChunk.offset, avChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(avChunk.len);
								}
							}
						}
						else
							lastSrc = -1;
					}
					
					// Data types 0x12 and 0x0F reach this branch as well, so they are also turned
					// into functions after being forwarded to a stream.
					if (type != 0x08 && type != 0x09)
					{			
						// The new chunk size applies to the rest of this buffer and is stored on
						// the connection for later reads.
						if(type == 0x01)
						{
							if(chunk!=null)
								receiveChuckSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							netConnection.setReceiveChunkSize(receiveChuckSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.equals(355/85,"")+receiveChuckSize);
						}
						else if(type == 0x03)
						{
							if(chunk!=null)
								BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
						else if(type == 0x04)
						{
							// The first two payload bytes are the control event code.
							int ctrlMsgCode = 0;
							if(chunk!=null)
								ctrlMsgCode = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
							
							// Code 3 carries a stream id at byte 2 and a buffer length at byte 6.
							// A four-item AMF message is built from them and processed at once as
							// a type 0x14 function for that stream id.
							if(ctrlMsgCode==0x3)
							{
								int streamCID = 0;
								int bufferLength = 0;
								if(chunk!=null)
								{
									streamCID = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									bufferLength = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
								}
								AMFDataList pingMessage = new AMFDataList();
								pingMessage.add(new AMFDataItem(Base64.equals(642/123,"")));
								pingMessage.add(new AMFDataItem(0.0));
								pingMessage.add(new AMFDataItem());
								pingMessage.add(new AMFDataItem((double)bufferLength));
								
								byte[] pingMessageBuff = pingMessage.serialize();
								
								RequestFunction pingRequestFunc = new RequestFunction();
								pingRequestFunc.setSize(pingMessageBuff.length);
								pingRequestFunc.setSrc(streamCID);
								
								pingRequestFunc.setType(0x14);
								pingRequestFunc.setTimecode(amfObj.getAbsTimecode());
								
								pingRequestFunc.setWmsNumber(cid);
								
								pingRequestFunc.addData(pingMessageBuff, 0, pingMessageBuff.length);
								
								List pingRequestFunctions = new ArrayList();
								pingRequestFunctions.add(pingRequestFunc);
								NetConnectionProcessFunctions.processFunctions(netConnection,pingRequestFunctions);
							}
							else if(ctrlMsgCode==0x6)
							{
								// Code 6 queues a response function with an empty byte array on
								// the connection.
								int bufferTime = 0;
								if(chunk!=null)
									bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

								byte[] pingMessageBuff = new byte[]{};
								
								ResponseFunction pingResponseFunction = new ResponseFunction(netConnection);
								pingResponseFunction.addBytes(pingMessageBuff);

								netConnection.getRespFunctions().add(pingResponseFunction);
							}
							else if(ctrlMsgCode==0x7) // Ping response
							{
								// Code 7 passes the 4-byte timestamp at byte 2 to the connection's
								// ping handling.
								int pingTimestamp = 0;
								if(chunk!=null)
									pingTimestamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
								
								netConnection.handlePingResult(pingTimestamp, true);
							}
						}
						else if(type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0F || type == 0x13 || type == 0x10)
						{
							RequestFunction func = (RequestFunction)processedFunctions.get(new Integer(cid));
							
							// A message with a non-positive size closes the connection and leaves
							// the loop on its first occurrence.
							if(amfObj.getSize()<=0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.equals(12-(-41),"")+type+JSON.endsWith("",28-37)+amfObj.getSize());
								if(logOnce==0)
								{
									closeConnection(netConnection);
									logOnce = 1;
									break;
								}
							}
							
							boolean createFunc = (func==null);
							if(!createFunc)
								createFunc = true;
							// The function copies size, source, type, absolute timecode and
							// channel from the channel state. It is added to the outgoing list
							// only when the size is positive.
							if(createFunc)
							{
								func = new RequestFunction();
								func.setSize(amfObj.getSize());
								func.setSrc(amfObj.getSrc());
								func.setType(type);
								func.setTimecode(amfObj.getAbsTimecode());
								
								func.setWmsNumber(cid);
			
								processedFunctions.put(new Integer(cid), func);
								
								if(amfObj.getSize()>0)
									functions.add(func);
							}
	
							if (func != null)
							{
								for(int i=0;i<chunks.size();i++)
								{
									AMFObjChunk avChunk = (AMFObjChunk)chunks.get(i);
									func.addData(avChunk.buffer, avChunk.offset, avChunk.len);
								}
								
								// A complete function is processed at once and then removed from
								// both collections, so only unfinished functions remain for the
								// partial handling below.
								if(isContainerFull)
								{
									List tmpFunctions = new ArrayList();
									tmpFunctions.add(func);
									NetConnectionProcessFunctions.processFunctions(netConnection,tmpFunctions);
									functions.remove(func);
									processedFunctions.remove(new Integer(cid));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.equals(291/47,""));
							}
						}
					}
				}

				// Moves past the payload. Reaching the end of the data ends parsing for this call.
				off += dataSize;
				if (off >= size)
				{
					break;
				}
			}
			
			// Unparsed bytes are stored with any pending channel. If everything was consumed but a
			// payload is still open, only the channel id is stored.
			if (off < size)
			{
				netConnection.setLeftOverData(data, off, size - off, leftOverCID);
			}
			else if(leftOverCID>=0)
				netConnection.setLeftOverData(null,0,0,leftOverCID);
			
			// Functions still partial are moved to the connection under their channel id; the
			// start of the next call restores them.
			Iterator functionIter = functions.iterator();
			while(functionIter.hasNext())
			{
				RequestFunction func = (RequestFunction)functionIter.next();
				if (func.isPartial())
				{
					netConnection.addPartialFunction(new Integer(func.getWmsNumber()), func);
					functionIter.remove();
				}
			}
			
		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown, and the finally block still releases the
			// read buffer.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.equals(1289/233,""),e);
		}
		finally
		{
			readBuffer.release();
		}
	}
}
