package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.server.LicensingException;

import standin.drm.EzdrmKeyServerStandIn;
import standin.drm.KeyServerSupport;

// J76: the module's constructor is licence-gated; behind the gate getPlayReadyLicense asks the key service with
// EZDRMUtils.keyRequest (which stops at its hidden strings) and decodes the answer into a PlayReadyKeyInfo.
public class ModuleDRMEZDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMEZDRM());
	}

	@Test
	public void keyRequestStopsAtItsHiddenStringsThenTheAnswerDecodesToAUsablePlayReadyKey() throws Exception
	{
		EzdrmKeyServerStandIn server = new EzdrmKeyServerStandIn("test-secret");
		server.start(0);
		try
		{
			// the charset name, HTTP verb and query names are hidden strings: even a live service with a good
			// account gives no key
			assertNull(EZDRMUtils.keyRequest("http://127.0.0.1:" + server.getPort() + "/", "account", "secret pw", 3000));
		}
		finally
		{
			server.stop();
		}

		// next step, as getPlayReadyLicense decodes an answer: the service's key (hex key id, base64 key and checksum)
		KeyServerSupport keys = new KeyServerSupport("test-secret");
		byte[] derivedKeyId = keys.deriveKeyId("account");
		byte[] derivedKey = keys.deriveContentKey(derivedKeyId);
		EZDRMKeyResponse resp = new EZDRMKeyResponse();
		resp.keyId = KeyServerSupport.toHex(derivedKeyId);
		resp.contentKey = KeyServerSupport.base64(derivedKey);
		resp.keyChecksum = KeyServerSupport.base64(KeyServerSupport.playReadyChecksum(derivedKeyId, derivedKey));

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
		info.setLicenseURL("http://127.0.0.1/rightsmanager");
		assertTrue(info.isComplete());

		// the checksum proves key id byte order and key belong together: AES-ECB(key, key id in PlayReady order)[0..8]
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(info.getContentKey(), "AES"));
		assertArrayEquals(info.getChecksum(), Arrays.copyOf(ecb.doFinal(info.getKeyIdSwapped()), 8));
	}
}
