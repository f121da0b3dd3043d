package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.server.LicensingException;

// The module's constructor is licence-gated. Behind the gate EZDRMUtils.keyRequest asks the key service with
// a charset, query names and request method that are hidden strings: the request stops before it is sent.
public class ModuleDRMEZDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMEZDRM());
	}

	@Test
	public void keyRequestStopsBeforeItIsSent() throws Exception
	{
		try (ServerSocket keyServer = new ServerSocket(0))
		{
			// Accept waits at most 300 ms, so a timeout shows no connection arrived.
			keyServer.setSoTimeout(300);
			// Null means no key was obtained.
			assertNull(EZDRMUtils.keyRequest("http://127.0.0.1:" + keyServer.getLocalPort() + "/", "account", "pw", 1000));
			assertThrows(SocketTimeoutException.class, keyServer::accept, "no connection reaches the key server");
		}
	}
}
