package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.server.LicensingException;

import standin.drm.EzdrmKeyServerStandIn;

// J76: the module's constructor is licence-gated; behind the gate getPlayReadyLicense asks the key service with
// EZDRMUtils.keyRequest and decodes the answer into a PlayReadyKeyInfo.
public class ModuleDRMEZDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMEZDRM());
	}

	@Test
	public void keyRequestGivesAUsablePlayReadyKey() throws Exception
	{
		EzdrmKeyServerStandIn server = new EzdrmKeyServerStandIn("test-secret");
		server.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getPort() + "/";
			EZDRMKeyResponse resp = EZDRMUtils.keyRequest(url, "account", "secret pw", 3000);
			assertNotNull(resp);
			assertNotNull(resp.licenseURL);
			assertTrue(resp.licenseURL.startsWith("http://127.0.0.1:" + server.getPort() + "/"), resp.licenseURL);

			// decoded as getPlayReadyLicense does
			byte[] keyId = BufferUtils.decodeHexString(resp.keyId);
			byte[] contentKey = Base64.decode(resp.contentKey);
			byte[] checksum = Base64.decode(resp.keyChecksum);
			assertEquals(16, keyId.length);
			assertEquals(16, contentKey.length);
			assertEquals(8, checksum.length);

			PlayReadyKeyInfo info = new PlayReadyKeyInfo();
			info.setKeyId(keyId);
			info.setContentKey(contentKey);
			info.setChecksum(checksum);
			info.setLicenseURL(resp.licenseURL);
			assertTrue(info.isComplete());

			// the checksum proves key id byte order and key belong together: AES-ECB(key, key id in PlayReady order)[0..8]
			Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
			ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(info.getContentKey(), "AES"));
			assertArrayEquals(info.getChecksum(), Arrays.copyOf(ecb.doFinal(info.getKeyIdSwapped()), 8));

			// an account without password is refused: no key
			assertNull(EZDRMUtils.keyRequest(url, "account", "", 3000));
		}
		finally
		{
			server.stop();
		}

		// nobody listening: no key, no exception
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		assertNull(EZDRMUtils.keyRequest("http://127.0.0.1:" + port + "/", "account", "pw", 1000));
	}
}
