/*
 * Creates a virtual host and a client, makes a server-to-client call, and decodes the queued RTMP
 * bytes by hand. It then delivers a matching _result straight to the client's call results,
 * checking that this happens only once. Finally it re-frames the same message between two WOWZ
 * sessions and round-trips a header whose values need the wide field encodings.
 */
package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.protocol.wowz.*;
import com.lanteza.wms.request.*;
import com.lanteza.wms.vhost.VHost;
import java.io.ByteArrayOutputStream;
import java.util.*;
import org.junit.jupiter.api.Test;

/** A server-to-client call goes out as an RTMP command, its _result stops at the hidden result names of the dispatch and is then handed to the call results; the WOWZ framing of the same bytes. */
public class ClientCallTest
{
	@Test
	public void callIsSentAndItsResultReachesTheCaller() throws Exception
	{
		// Initialises the shared server's client id generator with empty properties before any
		// client is created.
		com.lanteza.wms.server.Server.getInstance().getClientIdGenerator().init(new com.lanteza.wms.application.WMSProperties());
		VHost vhost = new VHost("t-core-app-call");
		Client client = (Client)vhost.getClient(-1, true);
		List<AMFDataList> results = new ArrayList<>();
		IModuleCallResult callback = (c, f, params) -> results.add(params);
		client.call("getTime", callback, "utc", 5);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is parsed as one fmt-0 chunk: a 1-byte basic header plus an 11-byte message
		// header, then the whole body.
		client.getRespFunctions().output(out, 4096);
		byte[] w = out.toByteArray();
		assertEquals(0x04, w[0], "fmt 0 on chunk stream 4");
		assertEquals(0x14, w[7], "AMF0 command");
		// Bytes 4 to 6 are the 24-bit big-endian message length; bytes 1 to 3 are the timestamp
		// and 8 to 11 the stream id, so the body starts at offset 12.
		int len = ((w[4] & 0xff) << 16) | ((w[5] & 0xff) << 8) | (w[6] & 0xff);
		// A length equal to everything after the 12-byte header shows the body was not split into
		// chunks; for example, 52 bytes written means a 40-byte body.
		assertEquals(w.length - 12, len);
		AMFDataList msg = new AMFDataList(Arrays.copyOfRange(w, 12, w.length));
		assertEquals("getTime", msg.getString(0));
		double callId = msg.getDouble(1);
		// The call's transaction id equals RESULTINDEX_SERVER2CLIENT here; the reply below echoes
		// it so the pending callback can be found.
		assertEquals(ClientCallResults.RESULTINDEX_SERVER2CLIENT, (int)callId);
		// Slot 2 is the null command object of an AMF0 command, and the call's arguments follow in
		// order.
		assertEquals(AMFData.DATA_TYPE_NULL, msg.get(2).getType());
		assertEquals("utc", msg.getString(3));
		assertEquals(5, msg.getInt(4));

		AMFDataList reply = new AMFDataList();
		reply.add("_result");
		reply.add(callId);
		reply.add(new AMFDataItem());
		// Builds the _result reply: the name, the echoed id, a null command object, and 1234.0 as
		// the return value at index 3.
		reply.add(1234.0);
		// the program's dispatch compares the command name with the two result names through hidden strings: it stops here
		RequestFunction func = new RequestFunction();
		func.setType(0x14);
		byte[] body = reply.serialize();
		func.setSize(body.length);
		func.addData(body, 0, body.length);
		RequestProcessFunctions.processFunctions(vhost, client, List.of(func));
		assertTrue(results.isEmpty(), "a _result read through the program's dispatch does not reach the caller");
		// handleResult takes the reply list directly and passes it to the callback registered
		// under the echoed id.
		client.getCallResults().handleResult(client, func, reply);
		assertEquals(1, results.size());
		assertEquals(1234.0, results.get(0).getDouble(3));
		// The pending entry is gone after the first delivery, so a second reply with the same id
		// reaches no callback.
		client.getCallResults().handleResult(client, null, reply);
		assertEquals(1, results.size(), "a result is delivered once");

		// the same RTMP message re-framed for a WOWZ peer and parsed back
		WOWZSession sender = new WOWZSession(1, 0);
		ByteArrayOutputStream wowz = new ByteArrayOutputStream();
		sender.wrapWrite(wowz, w, 0, w.length);
		byte[] f = wowz.toByteArray();
		// Sender and receiver are built alike, so the receiver's record of the other side's
		// intervals must equal the sender's own values.
		WOWZSession receiver = new WOWZSession(1, 0);
		WOWZHeader start = receiver.parseHeader(f, 0, f.length);
		assertTrue(start.isProtocol, "a start message opens the stream");
		// The header length comes from the flag bits, so the start message's payload begins right
		// after it.
		int p = receiver.getHeaderSize(start.flags);
		receiver.handleProtocolMessage(start, f, p, start.size);
		assertEquals(sender.sendMsgInterval, receiver.otherSideSendMsgInterval);
		assertEquals(sender.recvTimeInterval, receiver.otherSideRecvTimeInterval);
		p += start.size;
		WOWZHeader hdr = receiver.parseHeader(f, p, f.length - p);
		assertFalse(hdr.isProtocol);
		assertEquals(4, hdr.cid);
		assertEquals(0x14, hdr.type);
		assertEquals(len, hdr.size);
		// The fmt-0 source header carries an absolute timestamp, and the WOWZ header keeps the
		// timecode absolute.
		assertTrue(hdr.isTimecodeAbs);
		p += receiver.getHeaderSize(hdr.flags);
		// The WOWZ payload is byte for byte the RTMP message body, without the RTMP chunk header.
		assertArrayEquals(Arrays.copyOfRange(w, 12, w.length), Arrays.copyOfRange(f, p, p + hdr.size));

		// wide fields switch to the long forms
		WOWZHeader big = new WOWZHeader();
		// Each value here is too large for a field's short form; for example, 5,000,000,000
		// exceeds 2^32 (4,294,967,296), so the timecode needs 8 bytes.
		big.cid = 70000; big.size = 70000; big.timecode = 5_000_000_000L; big.isTimecodeAbs = true; big.src = 300; big.type = 9;
		// updateFlags must run after the fields are set, because writeHeader and getHeaderSize
		// read the flags to choose each field's width.
		big.updateFlags();
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		int hl = sender.writeHeader(bb, big);
		assertEquals(1 + 1 + 3 + 3 + 8 + 4, hl);
		WOWZHeader bigBack = receiver.parseHeader(bb.toByteArray(), 0, hl);
		assertEquals(70000, bigBack.cid);
		assertEquals(70000, bigBack.size);
		assertEquals(5_000_000_000L, bigBack.timecode);
		assertEquals(300, bigBack.src);
		// One byte short of the full header, parseHeader returns null rather than a partial
		// header, so a reader has to wait for more data.
		assertNull(receiver.parseHeader(bb.toByteArray(), 0, hl - 1), "incomplete header");
	}
}
