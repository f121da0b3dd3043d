package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One outgoing RTMP message: a command or data message built from AMF values, or a message with a raw body
 * (shared-object and broadcast messages). It is written as RTMP chunks on the chunk stream of its AMFObj.
 */
public class ResponseFunction
{
	public static final int TYPE_DATA_AMF3 = 0x0F;
	public static final int TYPE_SHAREDOBJECT_AMF3 = 0x10;
	public static final int TYPE_COMMAND_AMF3 = 0x11;
	public static final int TYPE_DATA_AMF0 = 0x12;
	public static final int TYPE_SHAREDOBJECT_AMF0 = 0x13;
	public static final int TYPE_COMMAND_AMF0 = 0x14;

	// chunk stream used for commands when none is given
	private static final int DEFAULT_RET_AMF_NUMBER = 3;

	// set on a message after which ResponseFunctions stops writing until its next output
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * Used only if amfObj is still unset when first needed; setting it later has no effect.
	 */
	private int retAMFNumber = DEFAULT_RET_AMF_NUMBER;
	private int type = TYPE_COMMAND_AMF0;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	/**
	 * -1 means unset; getTargetEncoding then falls back to the client or the connection.
	 */
	private int objectEncoding = -1;
	private List<AMFData> bodies = new ArrayList<AMFData>();
	private ByteArrayOutputStream rawBody = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	// a stream status message, sent to the stream's client
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.netConnection = netConnection;
		this.amfObj = amfObj;
	}

	/**
	 * A command message: name, transaction id and a null command object; callers add the arguments.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		type = TYPE_COMMAND_AMF0;
		bodies.clear();
		bodies.add(new AMFDataItem(name));
		bodies.add(new AMFDataItem(callId));
		// The third value is an AMF null, the command object.
		bodies.add(new AMFDataItem());
	}

	/**
	 * A data message (0x12) that starts with the given handler name; callers add the values.
	 */
	public void createSeekMessage(String name)
	{
		type = TYPE_DATA_AMF0;
		bodies.clear();
		bodies.add(new AMFDataItem(name));
	}

	/**
	 * A data message (0x12) naming a play-status handler; callers add the info object.
	 */
	public void createPlayStatusMessage(String name)
	{
		type = TYPE_DATA_AMF0;
		bodies.clear();
		bodies.add(new AMFDataItem(name));
	}

	/**
	 * A shared-object message with an encoded body (callers begin AMF3 bodies with their zero byte); AMF3 clients
	 * get the AMF3 message type.
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		type = objectEncoding == AMFData.OBJECT_ENCODING_AMF3 ? TYPE_SHAREDOBJECT_AMF3 : TYPE_SHAREDOBJECT_AMF0;
		bodies.clear();
		rawBody = null;
		addBytes(data);
	}

	/**
	 * A data message with an already encoded body (a NetStream.send broadcast).
	 */
	public void createBroadcastMessage(ByteBuffer packet)
	{
		type = TYPE_DATA_AMF0;
		bodies.clear();
		rawBody = null;
		if (packet != null)
		{
			// The duplicate has its own position, so the caller's buffer is not advanced.
			ByteBuffer dup = packet.duplicate();
			byte[] data = new byte[dup.remaining()];
			dup.get(data);
			addBytes(data);
		}
	}

	public void addBody(AMFData obj)
	{
		// A null value is sent as an AMF null, so positions of later values don't shift.
		bodies.add(obj == null ? new AMFDataItem() : obj);
	}

	public void setBody(int index, AMFData obj)
	{
		// Gaps up to index are padded with AMF nulls.
		while (bodies.size() <= index)
			bodies.add(new AMFDataItem());
		bodies.set(index, obj == null ? new AMFDataItem() : obj);
	}

	public void addBytes(byte[] data)
	{
		if (data == null)
			return;
		if (rawBody == null)
			rawBody = new ByteArrayOutputStream();
		rawBody.write(data, 0, data.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	private int getTargetEncoding()
	{
		// Order: forceAMF0, then an explicit encoding, then the client, then the connection, else
		// AMF0.
		if (forceAMF0)
			return AMFData.OBJECT_ENCODING_AMF0;
		if (objectEncoding >= 0)
			return objectEncoding;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return AMFData.OBJECT_ENCODING_AMF0;
	}

	private AMFObj getAMFObj()
	{
		if (amfObj == null)
		{
			// The chunk stream is resolved once and cached; a new AMFObj is the last fallback.
			if (client != null)
				amfObj = client.getResponseAMFObj(retAMFNumber);
			else if (netConnection != null)
				amfObj = netConnection.getResponseAMFObj(retAMFNumber);
			if (amfObj == null)
				amfObj = new AMFObj(retAMFNumber);
		}
		return amfObj;
	}

	/**
	 * The message body: the AMF values (AMF3 messages begin with a zero format byte), then any raw bytes.
	 */
	public byte[] getBody()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (bodies.size() > 0)
		{
			AMFDataList list = new AMFDataList();
			for (AMFData body : bodies)
				list.add(body);
			AMFDataContextSerialize cntx = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
			cntx.setTargetEncoding(getTargetEncoding());
			// Only AMF3 command and data messages get the zero format byte here; AMF3
			// shared-object bodies carry their own.
			byte[] header = (type == TYPE_COMMAND_AMF3 || type == TYPE_DATA_AMF3) ? new byte[]{0} : null;
			byte[] data = list.serialize(cntx, header);
			bos.write(data, 0, data.length);
		}
		// Raw bytes always follow the AMF values.
		if (rawBody != null)
		{
			byte[] data = rawBody.toByteArray();
			bos.write(data, 0, data.length);
		}
		return bos.toByteArray();
	}

	public int write(OutputStream os, int chunkSize)
	{
		return write(os, false, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks (or WOWZ frames, by the stream's protocol). A message with no body is not sent.
	 *
	 * @param isFirst send a full header even if the chunk stream has carried messages before
	 * @return the number of bytes written
	 */
	public int write(OutputStream os, boolean isFirst, int chunkSize)
	{
		try
		{
			byte[] data = getBody();
			// An empty body sends nothing and counts 0 bytes.
			if (data.length == 0)
				return 0;
			// The timecode is narrowed to int for the chunk header.
			int[] header = new int[]{type, data.length, (int)timecode};
			byte[] tmpbuff = new byte[32];
			return StreamUtils.directOutput(data, header, isFirst, src, os, getAMFObj(), tmpbuff, chunkSize);
		}
		catch (Exception e)
		{
			// A failed write is logged and counts 0 bytes.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write", e);
		}
		return 0;
	}
}
