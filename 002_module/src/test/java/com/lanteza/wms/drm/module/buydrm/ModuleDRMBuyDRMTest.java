package com.lanteza.wms.drm.module.buydrm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.server.LicensingException;

import standin.drm.BuyDrmKeyServerStandIn;

// J75: the module's constructor is licence-gated. Behind the gate BuyDRMUtils.keyRequestFast posts the
// encryption-info request with httpRequest and reads the answer with fastGetXMLValue; the request method and
// the tag names are erased strings, so the test supplies them and starts at httpRequest.
public class ModuleDRMBuyDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMBuyDRM());
	}

	static String post(String url, String inner)
	{
		String body = "<Request><EncoderRequest><![CDATA[" + inner + "]]></EncoderRequest></Request>";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		BuyDRMUtils.HTTPInternalResponse resp = BuyDRMUtils.httpRequest(url, "POST", 3000, body, headers, 1024 * 1024);
		assertEquals(200, resp.code);
		assertNotNull(resp.body);
		return new String(resp.body, StandardCharsets.UTF_8);
	}

	@Test
	public void keyRequestAnswerIsReadIntoKeyMaterial() throws Exception
	{
		BuyDrmKeyServerStandIn server = new BuyDrmKeyServerStandIn("test-secret");
		server.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getPort() + "/";
			String kid = "1A2B3C4D-5E6F-7081-92A3-B4C5D6E7F809";
			StringBuilder xml = new StringBuilder(post(url, "<KeyID>" + kid + "</KeyID><ContentID>c1</ContentID><MediaID>live/stream1</MediaID><UserKey>u</UserKey>"));

			String keyId = BuyDRMUtils.fastGetXMLValue(xml, "<EncryptionInfoResponse>", "</EncryptionInfoResponse>", "<KeyID>", "</KeyID>");
			assertEquals(kid, keyId);
			assertArrayEquals(BufferUtils.decodeHexString("1A2B3C4D5E6F708192A3B4C5D6E7F809"), BufferUtils.decodeHexString(keyId.replace("-", "")));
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
	}
}
