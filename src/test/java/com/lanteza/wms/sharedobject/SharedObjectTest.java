/*
 * Tests a remote shared object's slot changes and the AMF0 shared object messages that the client
 * receives for them. A test changes slots through setProperty, setSlotValue and deleteSlot, calls
 * getClientUpdates, and then uses soMessage to drain the client's queued output and parse the
 * message body. The first update carries the whole object, and later updates carry only what
 * changed since the last one. Other tests check that a client without read access is not
 * subscribed, and that a client can be added to an object that has no container.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import java.io.*;
import java.util.*;
import org.junit.jupiter.api.Test;

/** Remote shared object slot updates, and the SO messages that carry them to a subscribed client. */
public class SharedObjectTest
{
	static DataInputStream soMessage(Client client) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 65536);
		byte[] w = out.toByteArray();
		// The top two bits of the first byte select the chunk header length; for example, 0x43
		// gives (0x43>>6)&3 = 1, which is an 8-byte header.
		int header = new int[]{12, 8, 4, 1}[(w[0] >> 6) & 3];
		// Only 12- and 8-byte headers carry the message type at offset 7.
		assertTrue(header >= 8);
		assertEquals(0x13, w[7], "AMF0 shared object message");
		return new DataInputStream(new ByteArrayInputStream(w, header, w.length - header));
	}

	@Test
	public void slotUpdatesReachTheSubscribedClient() throws Exception
	{
		// The client id generator is initialised before the VHost is asked for new clients.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-so");
		Client client = (Client)vhost.getClient(-1, true);
		Client other = (Client)vhost.getClient(-1, true);

		SharedObject so = new SharedObject("chat");
		List<String> events = new ArrayList<>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(ISharedObject s, ISharedObjectSlot slot) { events.add("set " + slot.getName()); }
			public void onSlotDelete(ISharedObject s, ISharedObjectSlot slot) { events.add("delete " + slot.getName()); }
		});
		so.addClient(client);
		so.setProperty("topic", "hello");
		so.setSlotValue(other, "count", new AMFDataItem(2).serialize());
		// Each of the two writes above raises the version by one.
		assertEquals(2, so.getVersion());
		assertEquals(2, so.size());
		assertEquals("hello", so.getProperty("topic").getValue());
		assertEquals(2.0, ((AMFDataItem)so.getProperty("count")).doubleValue(), "value decoded from the client's AMF bytes");
		assertEquals(List.of("set topic", "set count"), events);

		// first update: the whole object (clear, then a change event per slot)
		so.getClientUpdates(client);
		DataInputStream in = soMessage(client);
		assertEquals("chat", in.readUTF());
		assertEquals(2, in.readInt());
		assertEquals(0x20, in.readInt(), "not persistent");
		// The fields between the flags and the event kinds are read past without being checked.
		in.readInt();
		assertEquals(0x0B, in.readByte(), "clear");
		in.readInt();
		assertEquals(0x08, in.readByte());
		in.readInt();
		Map<String, Object> changes = new HashMap<>();
		for (int i = 0; i < 2; i++)
		{
			assertEquals(4, in.readByte(), "change");
			int size = in.readInt();
			String name = in.readUTF();
			// The size counts the name's two-byte length prefix, the name and the AMF value; for
			// "topic", 5 + 2 bytes come off the size.
			byte[] value = new byte[size - name.length() - 2];
			in.readFully(value);
			changes.put(name, new AMFDataList(value).get(0).getValue());
		}
		assertEquals(Map.of("topic", "hello", "count", 2.0), changes);

		// then only what changed since: the client's own change is acknowledged, another's delete announced
		so.setSlotValue(client, "topic", new AMFDataItem("bye"));
		so.deleteSlot(other, "count");
		assertFalse(so.containsSlot("count"));
		so.getClientUpdates(client);
		in = soMessage(client);
		assertEquals("chat", in.readUTF());
		// The two further changes raise the version from 2 to 4.
		assertEquals(4, in.readInt());
		in.readInt(); in.readInt();
		Map<String, Integer> kinds = new HashMap<>();
		for (int i = 0; i < 2; i++)
		{
			int kind = in.readByte();
			in.readInt();
			kinds.put(in.readUTF(), kind);
		}
		assertEquals(Map.of("topic", 5, "count", 9), kinds);

		so.getClientUpdates(client);
		// Nothing changed since the last update, so no output is queued.
		assertFalse(client.getRespFunctions().isPending(), "nothing new, nothing sent");
		assertEquals(1, so.purge(5), "the deleted slot is purged");
	}

	@Test
	public void clientWithoutReadAccessIsNotSubscribed() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-so-ro");
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(new com.lanteza.wms.application.Application("chat", vhost).getAppInstance("_definst_"));
		SharedObject so = new SharedObject("room");
		client.getAppInstance().getSharedObjects(false).put("room", so);
		// Read access is limited to "lobby", so the object "room" is not readable by this client.
		client.setSharedObjectReadAccess("lobby");

		SharedObjectActions.connect(client, "room", false);
		assertTrue(so.getClients().isEmpty(), "not subscribed, so no data or updates reach it");
		assertEquals("room", soMessage(client).readUTF(), "the connect is answered with an error");
	}

	@Test
	public void clientIsAddedBeforeAContainerIsSet() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Client client = (Client)new VHost("t-core-app-so-alone").getClient(-1, true);
		// The object has no container, so this checks that addClient still records the client.
		SharedObject so = new SharedObject("alone", false, null);
		so.addClient(client);
		assertEquals(List.of(client), so.getClients().stream().map(SharedObjectClient::getClient).toList());
	}
}
