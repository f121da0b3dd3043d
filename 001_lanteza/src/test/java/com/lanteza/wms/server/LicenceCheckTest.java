package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;
import standin.licenseserver.LicenseServerStandIn;

/** J06: the licence check the server runs at start finds no licence; the licence server (its stand-in) refuses; licensed features stay refused. */
public class LicenceCheckTest
{
	@Test
	public void licenceCheckIsRefusedAndNothingLicensedIsAllowed() throws Exception
	{
		Server server = Server.getInstance();

		// the check as Server.runLicenseCheck runs it: without licence data it fails
		SubCL checker = new SubCL();
		assertThrows(RuntimeException.class, () -> checker.cs(new byte[0]));
		assertTrue(MediaStreamBase.sinfo.isEmpty(), "no licence loaded");
		assertFalse(ApplicationUtils.isGood());

		// the licence server's first step (checkHost -> checkAuthorization), pointed at the refusing stand-in on loopback:
		// with the empty key table the request is refused before it is sent
		LicenseServerStandIn licenceServer = new LicenseServerStandIn();
		licenceServer.start(0);
		try
		{
			Method checkAuthorization = SubCL.class.getDeclaredMethod("checkAuthorization", String.class, SubSes.class);
			checkAuthorization.setAccessible(true);
			int status = (Integer)checkAuthorization.invoke(checker, "http://127.0.0.1:" + licenceServer.getPort() + "/", new SubSes());
			assertNotEquals(0, status, "the licence server refuses");
		}
		finally
		{
			licenceServer.stop();
		}

		// licensed features and sessions are refused
		assertFalse(server.isDRMAvailable());
		assertFalse(server.isDVRAvailable());
		assertFalse(server.isHTTPOriginAvailable());
		assertFalse(server.isRESTAPIAvailable());
		assertEquals(0, server.getConnectionsMaximum());
		assertFalse(server.getConnectionValidator().validateConnection(server.getConnectionCounter(), null, null));
		for (int type = 0; type < Server.LICENSE_TYPES; type++)
			assertFalse(server.getLicenseCounter(type).validateNewConnection(null, null), "licence type " + type);
		assertFalse(Server.decodeSS("ABCDE-12345-FGHIJ-67890"), "no key is accepted");
	}
}
