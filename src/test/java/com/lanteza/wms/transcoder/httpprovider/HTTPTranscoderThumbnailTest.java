package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.vhost.VHost;

// A grabbed transcoder frame (BGRA from the native decoder) becomes the image the provider answers with
// (the default format name is erased, the test names one); a request stops at its query string.
public class HTTPTranscoderThumbnailTest
{
	@Test
	public void grabbedFrameBecomesAnImage() throws Exception
	{
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(2);
		frame.setHeight(2);
		// B,G,R,A per pixel: red, green / blue, white
		frame.setBytes(new byte[] { 0, 0, (byte)255, 0, 0, (byte)255, 0, 0, (byte)255, 0, 0, 0, (byte)255, (byte)255, (byte)255, 0 });

		// GrabResult is an inner class, so it needs a provider instance.
		HTTPTranscoderThumbnail.GrabResult grab = new HTTPTranscoderThumbnail().new GrabResult();
		grab.format = "png";
		grab.onGrabFrame(frame);
		byte[] png = grab.getBytes();
		assertNotNull(png);

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		// The mask drops alpha, so only the RGB values are compared.
		assertEquals(0xFF0000, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x00FF00, image.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, image.getRGB(0, 1) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(1, 1) & 0xFFFFFF);

		// a frame too short for its size gives no image
		HTTPTranscoderThumbnail.GrabResult shortGrab = new HTTPTranscoderThumbnail().new GrabResult();
		shortGrab.format = "png";
		// 8 bytes, where a 2×2 frame needs 16.
		frame.setBytes(new byte[8]);
		shortGrab.onGrabFrame(frame);
		assertNull(shortGrab.getBytes());
	}

	@Test
	public void requestStopsAtItsEmptyQueryString()
	{
		VHost vhost = new VHost("_defaultVHost_");
		HTTPTranscoderThumbnail provider = new HTTPTranscoderThumbnail();
		provider.setProperties(new WMSProperties());

		byte[] head = "GET /transcoderthumbnail?application=live&streamname=camera1 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setBody(ByteBuffer.wrap(head));
		// The whole array is header and the content length is 0, so the request has no body.
		msg.setHeaderLength(head.length);
		msg.setContentLength(0);
		RtmpResponseMessage out = new RtmpResponseMessage(vhost.getName());

		// the request is read with a hidden charset, so its query string is empty; HTTPUtils.splitQueryStr drops the
		// query's first character (its marker is hidden) and stops there
		assertThrows(StringIndexOutOfBoundsException.class, () -> provider.onHTTPRequest(vhost, new HTTPRequest(msg), new HTTPResponse(out)));
		// The exception leaves the response body empty.
		assertEquals(0, out.getBodyLength());
	}
}
