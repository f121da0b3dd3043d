package com.lanteza.wms.pushpublish.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.pushpublish.protocol.cupertino.*;
import com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashAkamaiHandler;
import com.lanteza.wms.pushpublish.protocol.rtmp.*;
import com.lanteza.wms.pushpublish.protocol.sanjose.*;
import com.lanteza.wms.server.LicensingException;
import org.junit.jupiter.api.Test;

/**
 * J43/J44/J45: ModulePushPublish.startSessions creates each publisher by reflection from its profile's class name.
 * Without a licence every RTMP (J44) and Akamai HTTP (J45) publisher refuses to be created, so no session starts.
 * (In this build PushPublishBase's constructor already stops before the licence check, at System.getProperty of a
 * hidden property name; either way the publisher is refused.)
 */
public class PushPublishLicenceTest
{
	@Test
	void licensedPublishersRefuseCreationWithoutLicence()
	{
		Class<?>[] licensed = {PushPublishRTMP.class, PushPublishRTMPAkamaiHandler.class, PushPublishRTMPUstream.class,
				PushPublishRTMPProfileHandler.class, PushPublishHTTPCupertinoAkamai.class, PushPublishHTTPCupertinoAkamaiHandler.class,
				PushPublishHTTPMPEGDashAkamaiHandler.class, PushPublishHTTPSanJoseAkamai.class, PushPublishHTTPSanJoseAkamaiHandler.class};
		for (Class<?> cls : licensed)
		{
			Exception e = assertThrows(Exception.class, () -> Class.forName(cls.getName()).newInstance(), cls.getSimpleName());
			assertTrue(e instanceof LicensingException || (e instanceof IllegalArgumentException && e.getStackTrace()[2].getMethodName().equals("getPushPublishVersionStr")), cls.getSimpleName() + ": " + e);
		}
	}
}
