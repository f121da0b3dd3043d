package com.lanteza.wms.transcoder.encoder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

// At server init the listener starts its encoder thread; without the native library the session's
// loader fails cleanly (logged), no native instance is made and the thread ends without blocking the server.
public class ServerListenerEncoderTest
{
	@Test
	public void encoderThreadEndsWithoutTheNativeLibrary() throws Exception
	{
		ServerListenerEncoder listener = new ServerListenerEncoder();
		listener.onServerCreate(null);
		listener.onServerInit(null);
		// Waits at most 5 s; a thread still alive fails the assertion instead of hanging the test.
		listener.encoderThread.join(5000);
		assertFalse(listener.encoderThread.isAlive());

		// the native session class is usable, only its native calls are missing
		TranscoderSessionNative session = new TranscoderSessionNative();
		// Construction works; only a native call raises UnsatisfiedLinkError.
		assertThrows(UnsatisfiedLinkError.class, () -> session.createInstance());
	}
}
