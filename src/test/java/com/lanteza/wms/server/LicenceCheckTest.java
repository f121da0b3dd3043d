package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import org.junit.jupiter.api.Test;

/** The licence check the server runs at start finds no licence; licensed features stay refused. */
public class LicenceCheckTest
{
	@Test
	public void licenceCheckIsRefusedAndNothingLicensedIsAllowed() throws Exception
	{
		Server server = Server.getInstance();

		// the check as Server.runLicenseCheck runs it: without licence data it fails
		SubCL checker = new SubCL();
		// Empty licence data is the case where the check throws.
		assertThrows(RuntimeException.class, () -> checker.cs(new byte[0]));
		assertTrue(MediaStreamBase.sinfo.isEmpty(), "no licence loaded");
		assertFalse(ApplicationUtils.isGood());

		// licensed features and sessions are refused
		assertFalse(server.isDRMAvailable());
		assertFalse(server.isDVRAvailable());
		assertFalse(server.isHTTPOriginAvailable());
		assertFalse(server.isRESTAPIAvailable());
		assertFalse(server.getConnectionValidator().validateConnection(server.getConnectionCounter(), null, null));
		// Covers every licence type from 0 to LICENSE_TYPES - 1, each with null arguments.
		for (int type = 0; type < Server.LICENSE_TYPES; type++)
			assertFalse(server.getLicenseCounter(type).validateNewConnection(null, null), "licence type " + type);
	}
}
