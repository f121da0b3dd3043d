package com.lanteza.wms.drm.module.buydrm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.server.LicensingException;

// The module's constructor is licence-gated. Behind the gate BuyDRMUtils.keyRequestFast sends the
// encryption-info request with httpRequest, whose request method is a hidden string: the request stops there.
public class ModuleDRMBuyDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMBuyDRM());
	}

	@Test
	public void keyRequestStopsBeforeItIsSent() throws Exception
	{
		try (ServerSocket keyServer = new ServerSocket(0))
		{
			// Accept waits at most 300 ms, so a timeout shows no connection arrived.
			keyServer.setSoTimeout(300);
			BuyDRMKeyResponse resp = BuyDRMUtils.keyRequestFast("http://127.0.0.1:" + keyServer.getLocalPort() + "/", "subs", "c", "s", "p", "k", 1000);
			// Code 0 with null key fields is the response when no HTTP reply came back.
			assertEquals(0, resp.code);
			assertNull(resp.contentKey);
			assertNull(resp.keyId);
			assertThrows(SocketTimeoutException.class, keyServer::accept, "no connection reaches the key server");
		}
	}
}
