/*
 * Walks a client's gathered messages and dispatches each complete one by RTMP message type to a
 * stream callback, a command handler or shared-object actions. Commands go to call results if the
 * name matches either reply name. Before the client has an application instance, commands go to
 * ModuleConnect; after that they go to the instance's module functions. Shared-object bodies are
 * parsed here into events, and each event goes to the matching SharedObjectActions call with that
 * object's name and persistence flag.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the complete messages a client sent to their handlers:
 * data messages (0x12, 0x0F) to the stream they were sent on; commands (0x14, 0x11) to the call results
 * (the two result names), to ModuleConnect before the client is connected, else to the application's module functions;
 * shared-object messages (0x13, 0x10) to SharedObjectActions.
 */
public class RequestProcessFunctions
{
	// shared-object event types
	private static final int SO_USE = 1;
	/**
	 * Event type codes as they appear in the first byte of each shared-object event; other codes
	 * are skipped.
	 */
	private static final int SO_RELEASE = 2;
	private static final int SO_REQUEST_CHANGE = 3;
	private static final int SO_SEND_MESSAGE = 6;
	private static final int SO_REQUEST_REMOVE = 10;

	/**
	 * Messages are handled in list order, so a command and the data sent after it on the same
	 * batch are seen in that order.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator i = functions.iterator(); i.hasNext();)
		{
			RequestFunction func = (RequestFunction)i.next();
			// Messages still missing body bytes are skipped here and are not removed from the
			// list.
			if (func.isPartial())
				continue;
			// Each message gets its own try, so an exception in one handler is logged and the
			// later messages in the list still run.
			try
			{
				switch (func.getType())
				{
				case 0x12:
				case 0x0F:
					processData(client, func);
					break;
				case 0x14:
				case 0x11:
					processCommand(vhost, client, func);
					break;
				case 0x13:
				case 0x10:
					processSharedObject(client, func);
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: client " + client.getClientId() + " type " + func.getType(), e);
			}
		}
	}

	private static void processData(Client client, RequestFunction func)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Data messages need an application instance and a positive stream id; anything sent on
		// stream id 0 or below is dropped.
		if (appInstance == null || func.getSrc() <= 0)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, func.getSrc());
		if (stream != null)
			stream.handleCallback(func);
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction func)
	{
		AMFDataList message = func.getMessage();
		// Only commands whose first AMF value is a string are dispatched; an empty or undecodable
		// body is ignored.
		if (message == null || message.size() == 0 || message.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String name = message.getString(0);

		// A name equal to either of the two values computed here marks a reply to a call this side
		// made and goes to the client's call results, not to any handler.
		if (name.equals(JSON.endsWith("",731/117)) || name.equals(Base64.equals(37*57,"")))
		{
			client.getCallResults().handleResult(client, func, message);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			// nothing but the connect command is taken before the client belongs to an application instance
			ModuleConnect.connect(vhost, client, func, message);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions == null)
			return;
		boolean handled = modFunctions.invoke(name, client, func, message);
		// A dotted name is tried as a component method only after the plain lookup fails, and only
		// when the dot is not the first character: for "chat.send", the check gives 4 > 0.
		if (!handled && name.indexOf('.') > 0)
			handled = modFunctions.invokeComponent(name, client, func, message);
		if (!handled)
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler: " + name);
	}

	/**
	 * Body: name (u16 length, UTF-8), version (u32), persistence flags (u32), reserved (u32), then events of
	 * type (u8), length (u32) and data. AMF3 shared-object messages begin with one extra zero byte.
	 */
	private static void processSharedObject(Client client, RequestFunction func)
	{
		// Shared-object events are ignored until the client belongs to an application instance.
		if (client.getAppInstance() == null)
			return;
		byte[] data = func.getData();
		ByteBuffer buf = ByteBuffer.wrap(data);
		boolean isAMF3 = func.getType() == 0x10;
		// The leading AMF3 byte is dropped without checking its value.
		if (isAMF3 && buf.remaining() > 0)
			buf.get();
		if (buf.remaining() < 2)
			return;
		int nameLen = buf.getShort() & 0xffff;
		// Twelve covers the version, flags and reserved u32 fields after the name: a 4-byte name
		// like "chat" needs at least 16 bytes left.
		if (buf.remaining() < nameLen + 12)
			return;
		byte[] nameBytes = new byte[nameLen];
		buf.get(nameBytes);
		String soName = new String(nameBytes, StandardCharsets.UTF_8);
		buf.getInt(); // version
		// Only bit 0x02 of the flags field decides persistence; the version and reserved words are
		// read and discarded.
		boolean isPersistent = (buf.getInt() & 0x02) != 0;
		buf.getInt(); // reserved

		// Five bytes is the smallest event header, one type byte plus a u32 length; a shorter tail
		// ends the loop.
		while (buf.remaining() >= 5)
		{
			int eventType = buf.get() & 0xff;
			int eventLen = buf.getInt();
			// A negative or too-large length stops parsing, and the remaining events of this
			// message are lost.
			if (eventLen < 0 || eventLen > buf.remaining())
				break;
			byte[] eventData = new byte[eventLen];
			buf.get(eventData);
			// Each event gets a fresh deserialize context, set to AMF3 for 0x10 messages, which
			// the action uses to decode the raw value bytes.
			AMFDataContextDeserialize cntx = AMFData.createContextDeserialize();
			if (isAMF3)
				cntx.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF3);

			switch (eventType)
			{
			case SO_USE:
				SharedObjectActions.connect(client, soName, isPersistent, cntx);
				break;
			case SO_RELEASE:
				SharedObjectActions.disconnect(client, soName, isPersistent, cntx);
				break;
			case SO_REQUEST_CHANGE:
			{
				ByteBuffer ev = ByteBuffer.wrap(eventData);
				// A change event is a short-string slot name followed by the encoded value, passed
				// on still encoded.
				String slotName = readShortString(ev);
				byte[] value = new byte[ev.remaining()];
				ev.get(value);
				SharedObjectActions.setValue(client, soName, isPersistent, slotName, value, cntx);
				break;
			}
			case SO_SEND_MESSAGE:
			{
				ByteBuffer ev = ByteBuffer.wrap(eventData);
				// The handler name is decoded as one AMF value, and whatever follows is handed
				// over raw as the arguments.
				AMFData handler = AMFData.deserializeInnerObject(ev, AMFData.createContextDeserialize());
				byte[] args = new byte[ev.remaining()];
				ev.get(args);
				SharedObjectActions.send(client, soName, isPersistent, handler == null ? "" : handler.toString(), args, cntx);
				break;
			}
			case SO_REQUEST_REMOVE:
			{
				ByteBuffer ev = ByteBuffer.wrap(eventData);
				SharedObjectActions.delete(client, soName, isPersistent, readShortString(ev), cntx);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reads a u16 length and UTF-8 bytes, with the length clamped to what is left; fewer than 2
	 * bytes left gives an empty name.
	 */
	private static String readShortString(ByteBuffer buf)
	{
		if (buf.remaining() < 2)
			return "";
		int len = buf.getShort() & 0xffff;
		len = Math.min(len, buf.remaining());
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
