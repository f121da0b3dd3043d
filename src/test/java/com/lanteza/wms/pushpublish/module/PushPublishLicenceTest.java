package com.lanteza.wms.pushpublish.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.cupertino.*;
import com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashAkamaiHandler;
import com.lanteza.wms.pushpublish.protocol.rtmp.*;
import com.lanteza.wms.pushpublish.protocol.sanjose.*;
import org.junit.jupiter.api.Test;

/**
 * ModulePushPublish.startSessions creates each publisher by reflection from its profile's class name.
 * Every RTMP and Akamai HTTP publisher's constructor runs PushPublishBase's first, which builds its
 * version string from System.getProperty of a hidden property name: that throws before the publisher's own licence
 * check, so no publisher is created and no session starts.
 */
public class PushPublishLicenceTest
{
	@Test
	void publishersStopInPushPublishBaseAtHiddenSystemPropertyName()
	{
		Class<?>[] licensed = {PushPublishRTMP.class, PushPublishRTMPAkamaiHandler.class, PushPublishRTMPUstream.class,
				PushPublishRTMPProfileHandler.class, PushPublishHTTPCupertinoAkamai.class, PushPublishHTTPCupertinoAkamaiHandler.class,
				PushPublishHTTPMPEGDashAkamaiHandler.class, PushPublishHTTPSanJoseAkamai.class, PushPublishHTTPSanJoseAkamaiHandler.class};
		for (Class<?> cls : licensed)
		{
			// Class.forName and newInstance run the constructor chain as startSessions does. The
			// stack trace shows where it stopped.
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Class.forName(cls.getName()).newInstance(), cls.getSimpleName());
			StackTraceElement[] at = e.getStackTrace();
			int i = 0;
			// Finds PushPublishBase's first frame. If there is none, the loop runs off the array
			// and the test fails.
			while (!at[i].getClassName().equals(PushPublishBase.class.getName()))
				i++;
			// The frame above must be System.getProperty and the one below PushPublishBase's
			// constructor. So no subclass constructor code has run yet.
			assertEquals("java.lang.System.getProperty", at[i - 1].getClassName() + "." + at[i - 1].getMethodName(), cls.getSimpleName());
			assertEquals("getPushPublishVersionStr", at[i].getMethodName(), cls.getSimpleName());
			assertEquals(PushPublishBase.class.getName() + ".<init>", at[i + 1].getClassName() + "." + at[i + 1].getMethodName(), cls.getSimpleName());
		}
	}
}
