package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.*;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** J08: NetStream commands reach ModuleCore by name; createStream answers with a new stream id, deleteStream removes it. */
public class ModuleCoreStreamTest
{
	static AMFDataList cmd(String name, double tid, Object... args)
	{
		AMFDataList l = new AMFDataList();
		l.add(name);
		l.add(tid);
		l.add(new AMFDataItem());
		for (Object a : args)
			l.add(a instanceof Double ? new AMFDataItem((Double)a) : new AMFDataItem(String.valueOf(a)));
		return l;
	}

	@Test
	public void createAndDeleteStream()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-core");
		vhost.getStreamTypes().getStreamDefs().put("default", new StreamItem("default", MediaStreamDisconnected.class.getName(), MediaStreamDisconnected.class.getName()));
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		ModuleUtils.addModuleToApp(ai, "base", ModuleCore.class.getName());
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);
		client.setStreamType("default");

		assertTrue(ai.getModFunctions().invoke("createStream", client, new RequestFunction(), cmd("createStream", 4.0)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] w = out.toByteArray();
		AMFDataList result = new AMFDataList(Arrays.copyOfRange(w, 12, w.length));
		assertEquals(4.0, result.getDouble(1), "answers the createStream transaction");
		int streamId = (int)result.getDouble(3);
		assertTrue(streamId > 0);
		IMediaStream stream = ai.getStreams().getStream(client, streamId);
		assertNotNull(stream);
		assertSame(client, stream.getClient());
		assertTrue(stream instanceof MediaStreamDisconnected, "the client's stream type decides the class");

		ai.getModFunctions().invoke("createStream", client, new RequestFunction(), cmd("createStream", 5.0));
		assertNotNull(ai.getStreams().getStream(client, streamId + 1), "ids are handed out in turn");

		ai.getModFunctions().invoke("deleteStream", client, new RequestFunction(), cmd("deleteStream", 0.0, (double)streamId));
		assertNull(ai.getStreams().getStream(client, streamId));
		assertNotNull(ai.getStreams().getStream(client, streamId + 1));
	}
}
