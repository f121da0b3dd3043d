/*
 * Builds a vod application instance on a new vhost, loads ModuleFLVPlayback under the name
 * flvplayback, and binds a client to that instance. It sends checkBandwidth through the instance's
 * module function table, then writes the one queued response with a 128-byte chunk size and
 * decodes its body. Finally it checks that an unknown function name is not dispatched.
 */
package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The FLVPlayback bandwidth check call, dispatched by name to the loaded module, answers with a call to the client. */
public class ModuleFLVPlaybackTest
{
	@Test
	public void checkBandwidthCallsBackTheClient()
	{
		com.lanteza.wms.server.Server.getInstance().getClientIdGenerator().init(new com.lanteza.wms.application.WMSProperties());
		VHost vhost = new VHost("t-core-app-flvp");
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		ModuleUtils.addModuleToApp(ai, "flvplayback", ModuleFLVPlayback.class.getName());
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);

		AMFDataList call = new AMFDataList();
		call.add("checkBandwidth");
		call.add(2.0);
		// invoke returns true when a loaded module handles the name. The list holds the name at
		// index 0 and the argument 2.0 at index 1.
		assertTrue(ai.getModFunctions().invoke("checkBandwidth", client, new RequestFunction(), call));
		assertEquals(1, client.getRespFunctions().size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 128);
		byte[] w = out.toByteArray();
		// Byte 7 is the type byte of a 12-byte full chunk header, so the AMF body starts at offset
		// 12. This holds only while the reply fits in one 128-byte chunk.
		assertEquals(0x14, w[7], "an AMF0 command message");
		AMFDataList msg = new AMFDataList(Arrays.copyOfRange(w, 12, w.length));
		assertEquals(3, msg.size(), "name, transaction 0, null");
		// The reply's transaction id is 0, not the 2.0 passed in the call.
		assertEquals(0.0, msg.getDouble(1));

		// The same argument list is reused, so only the name decides the dispatch.
		assertFalse(ai.getModFunctions().invoke("noSuchFunction", client, new RequestFunction(), call));
	}
}
