package com.lanteza.wms.transcoder.vod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.vhost.VHost;

// VOD encoders come from the VHost's pool; without the native library an encoder has no native instance
// (its licence handshake is never reached) and encodes nothing, and the pool still hands it out and takes it back.
public class TranscoderVODEncoderTest
{
	@Test
	public void encoderWithoutNativeLibraryEncodesNothingAndIsPooled()
	{
		VHost vhost = new VHost("_defaultVHost_");
		TranscoderVODContext context = vhost.getTranscoderVODContext();
		assertSame(vhost, context.getVHost());

		TranscoderVODEncoder encoder = context.acquireEncoder();
		assertNotNull(encoder);
		// A newly acquired encoder counts as active and running even though it has no native
		// instance.
		assertTrue(encoder.isActive());
		assertTrue(encoder.isRunning());

		List<TranscoderPacket> in = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> out = new ArrayList<TranscoderPacket>();
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		// Without a native instance both calls return -1 and leave out empty, whatever the
		// settings hold.
		assertEquals(-1, encoder.encodeVideo(settings, in, out));
		assertEquals(-1, encoder.getVideoCodecConfig(settings, null));
		assertTrue(out.isEmpty());

		// released encoders are reused; a second one is made while the first is out
		encoder.release();
		assertFalse(encoder.isActive());
		assertSame(encoder, context.acquireEncoder());
		TranscoderVODEncoder second = context.acquireEncoder();
		assertNotSame(encoder, second);

		// the VHost's shutdown of the context stops them all and hands out no more
		context.shutdown();
		assertFalse(encoder.isRunning());
		assertFalse(second.isRunning());
		// After shutdown acquireEncoder gives null rather than throwing, so callers must check for
		// null.
		assertNull(context.acquireEncoder());
	}
}
