package com.lanteza.wms.drm.module.buydrm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.server.LicensingException;

import standin.drm.BuyDrmKeyServerStandIn;

// J75: the module's constructor is licence-gated. Behind the gate BuyDRMUtils.keyRequestFast sends the
// encryption-info request with httpRequest and reads the answer with fastGetXMLValue; its request method, body
// charset and tag names are erased strings, so the test supplies them to httpRequest and fastGetXMLValue.
public class ModuleDRMBuyDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMBuyDRM());
	}

	// the key server's answer to an encryption-info request (httpRequest can't post it: its body charset is erased)
	static String post(String url, String inner) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setConnectTimeout(3000);
		c.setReadTimeout(3000);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(("<Request><EncoderRequest><![CDATA[" + inner + "]]></EncoderRequest></Request>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void keyRequestAnswerIsReadIntoKeyMaterial() throws Exception
	{
		BuyDrmKeyServerStandIn server = new BuyDrmKeyServerStandIn("test-secret");
		server.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getPort() + "/";

			// httpRequest as pingServer uses it: status and body of the key server
			BuyDRMUtils.HTTPInternalResponse ping = BuyDRMUtils.httpRequest(url, "GET", 3000, null, null, 1024 * 1024);
			assertEquals(200, ping.code);
			assertEquals("KeyOS stand-in\n", new String(ping.body, StandardCharsets.UTF_8));

			String kid = "1A2B3C4D-5E6F-7081-92A3-B4C5D6E7F809";
			StringBuilder xml = new StringBuilder(post(url, "<KeyID>" + kid + "</KeyID><ContentID>c1</ContentID><MediaID>live/stream1</MediaID><UserKey>u</UserKey>"));

			String keyId = BuyDRMUtils.fastGetXMLValue(xml, "<EncryptionInfoResponse>", "</EncryptionInfoResponse>", "<KeyID>", "</KeyID>");
			assertEquals(kid, keyId);
			String contentKey = BuyDRMUtils.fastGetXMLValue(xml, "<EncryptionInfoResponse>", "</EncryptionInfoResponse>", "<ContentKey>", "</ContentKey>");
			assertEquals(16, Base64.decode(contentKey).length);
			// a value outside the enclosing element is not taken
			assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<KeyID>", "</KeyID>", "<ContentKey>", "</ContentKey>"));
			assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<Error>", "</Error>", "<Code>", "</Code>"));

			// the server's error answer: code and message
			StringBuilder err = new StringBuilder(post(url, "<ContentID>c1</ContentID>"));
			assertEquals("2", BuyDRMUtils.fastGetXMLValue(err, "<Error>", "</Error>", "<Code>", "</Code>"));
			assertEquals("MediaID missing", BuyDRMUtils.fastGetXMLValue(err, "<Error>", "</Error>", "<Message>", "</Message>"));
		}
		finally
		{
			server.stop();
		}

		// nobody listening: code 0, no exception
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		assertEquals(0, BuyDRMUtils.httpRequest("http://127.0.0.1:" + port + "/", "GET", 1000, null, null, 1024).code);
	}
}
