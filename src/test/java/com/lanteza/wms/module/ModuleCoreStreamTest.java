/*
 * Drives ModuleCore's stream commands through the application instance's module function table,
 * the way a client would send them. Each test builds a VHost, an Application and its "_definst_"
 * instance, adds ModuleCore, and invokes commands by name with AMF lists built by cmd. Replies are
 * drained from the client's response queue by output and decoded from byte 12 on, past the header
 * bytes the tests skip. onNewStream chains createStream to a second command on the stream id it
 * returns, so publish and play always run on a stream that exists. The server's client id
 * generator is initialised before any client is made.
 */
package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NetStream commands reach ModuleCore by name: createStream, publish of a live name, play of it, deleteStream. */
public class ModuleCoreStreamTest
{
	/**
	 * Builds a command in the layout the module reads: name, transaction id, an empty AMF item in
	 * third place, then the arguments. Double arguments become AMF numbers and anything else
	 * becomes a string through String.valueOf, so a null argument is sent as "null".
	 */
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

	/**
	 * Drains up to 4096 bytes of the client's queued response functions into an array; an empty
	 * array means nothing was queued at that moment, which the publish test relies on.
	 */
	static byte[] output(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		return out.toByteArray();
	}

	/** createStream through the module, answered with the new stream id; the command named next is sent on that stream */
	static IMediaStream onNewStream(IApplicationInstance ai, Client client, String name, Object arg)
	{
		assertTrue(ai.getModFunctions().invoke("createStream", client, new RequestFunction(), cmd("createStream", 4.0)));
		byte[] w = output(client);
		// Bytes 0 to 11 are skipped and the rest is decoded as an AMF list, where index 1 is the
		// echoed transaction id and index 3 the new stream id.
		AMFDataList result = new AMFDataList(Arrays.copyOfRange(w, 12, w.length));
		assertEquals(4.0, result.getDouble(1), "answers the createStream transaction");
		int streamId = (int)result.getDouble(3);
		RequestFunction function = new RequestFunction();
		// The stream id goes into the request's source so the follow-up command acts on the stream
		// just created; its transaction id is 0.0.
		function.setSrc(streamId);
		assertTrue(ai.getModFunctions().invoke(name, client, function, cmd(name, 0.0, arg)));
		return ai.getStreams().getStream(client, streamId);
	}

	@TempDir
	Path home;

	@Test
	public void publishAndPlayOfALiveName()
	{
		// Clients take their ids from this server-wide generator, so it must be initialised before
		// vhost.getClient is called.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		// Only getHomePath is overridden, pointing the vhost at the temporary directory with a
		// trailing separator.
		VHost vhost = new VHost("t-core-app-core")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		// Maps the "live" stream type to MediaStreamLive and its play class, so a client with
		// setStreamType("live") gets these classes.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance ai = new Application("live", vhost).getAppInstance("_definst_");
		ModuleUtils.addModuleToApp(ai, "base", ModuleCore.class.getName());
		Client publisher = (Client)vhost.getClient(-1, true);
		publisher.setAppInstance(ai);
		publisher.setStreamType("live");

		IMediaStream live = onNewStream(ai, publisher, "publish", "cam1");
		assertTrue(live instanceof MediaStreamLive, "the client's stream type decides the class");
		assertTrue(live.isOpen());
		assertEquals("cam1", live.getName());
		assertSame(live, ai.getStreams().getStream("cam1"));
		assertEquals(Arrays.asList(live), publisher.getPublishStreams());
		// Publishing queues an empty write first, so the onStatus only shows up on the second
		// drain.
		assertEquals(0, output(publisher).length, "a break comes first");
		byte[] status = output(publisher);
		assertTrue(status.length > 12, "then the onStatus");
		// Byte 7 of the reply header holds the message type and byte 8 the stream id; for stream
		// id 1, status[8] & 0xff is 1.
		assertEquals(0x14, status[7], "a command (its name is hidden)");
		assertEquals(live.getSrc(), status[8] & 0xff, "on the published stream");
		AMFDataObj info = new AMFDataList(Arrays.copyOfRange(status, 12, status.length)).getObject(3);
		assertEquals(1, info.size(), "the info's keys are hidden, so they fall on one another");
		assertEquals((double)publisher.getClientId(), info.get(0).getValue(), "the last one, the client id, is left");

		Client viewer = (Client)vhost.getClient(-1, true);
		viewer.setAppInstance(ai);
		viewer.setStreamType("live");
		IMediaStream play = onNewStream(ai, viewer, "play", "cam1");
		assertTrue(play.isPlay());
		assertEquals("cam1", play.getName());
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
		assertEquals(Arrays.asList(play), ai.getPlayStreamsByName("cam1"));
		assertEquals(Arrays.asList(play), viewer.getPlayStreams());

		// deleteStream names the stream by its id as a number argument; afterwards the client's
		// lookup for that id gives null.
		ai.getModFunctions().invoke("deleteStream", viewer, new RequestFunction(), cmd("deleteStream", 0.0, (double)play.getSrc()));
		assertNull(ai.getStreams().getStream(viewer, play.getSrc()));
	}

	/** a reader that, like a file reader, finds its file through the stream it is given: here the stream's name is the length in seconds */
	public static class LengthInName extends com.lanteza.wms.mediareader.mp3.MediaReaderMP3
	{
		/**
		 * Holds the stream's name, or null when init is given no stream; getDuration reads it as a
		 * number of seconds.
		 */
		String file;

		@Override
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
			file = stream == null ? null : stream.getName();
		}

		@Override
		public long getDuration()
		{
			// A name of "3" gives 3 × 1000 = 3000 ms, and with no stream the duration is 0; a
			// non-numeric name makes parseLong throw.
			return file == null ? 0 : Long.parseLong(file) * 1000;
		}

		@Override
		public void close()
		{
		}
	}

	@Test
	public void streamLengthsOfAListOfNames()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-len");
		// Registers the reader under the prefix "len", so the names "len:3" and "len:5" are read
		// by LengthInName.
		vhost.getMediaReaders().getMediaReaderDefs().put("len", new MediaReaderItem("len", LengthInName.class.getName()));
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		ai.setStreamStorageDir(home.toString());
		ModuleUtils.addModuleToApp(ai, "base", ModuleCore.class.getName());
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);

		// Names go in under the keys "0" and "1", and the reply's AMFDataArray is expected to keep
		// that order: 3.0 for "len:3" and 5.0 for "len:5".
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "len:3");
		names.put("1", "len:5");
		AMFDataList call = cmd("getStreamLength", 6.0);
		call.add(names);
		assertTrue(ai.getModFunctions().invoke("getStreamLength", client, new RequestFunction(), call));
		byte[] w = output(client);
		AMFDataArray lengths = (AMFDataArray)new AMFDataList(Arrays.copyOfRange(w, 12, w.length)).get(3);
		assertEquals(Arrays.asList(3.0, 5.0), Arrays.asList(lengths.get(0).getValue(), lengths.get(1).getValue()), "each name's own length");
	}
}
