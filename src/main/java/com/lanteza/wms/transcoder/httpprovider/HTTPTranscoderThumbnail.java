/*
 * Serves a single still image grabbed from the source video of a live stream's transcoder. The
 * query names the stream and the source application and instance, with an optional format and
 * size. The handler walks from the vhost to the application, instance, stream, live transcoder,
 * transcoding stream and source video, logging a warning at any missing link. The grab is
 * asynchronous: the GrabResult callback encodes the frame under its own lock while the request
 * thread polls it until bytes appear or the timeout passes, and answers 404 when there are none.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String format = Base64.equals(88 + 119, "");
		String streamName = Base64.equals(11 * 41, "");

		/**
		 * When conversion returns null nothing is stored, so the poller runs out its timeout and
		 * the request gets a 404.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.endsWith("", 677 / 153) + streamName + JSON.endsWith("", 1304 / 216) + format + Base64.equals(29 + 117, "")
						+ image.getWidth() + "" + image.getHeight() + JSON.endsWith("", 15 * 39) + frame.getTimecode());

				try
				{
					ByteArrayOutputStream baop = new ByteArrayOutputStream();
					// One format value is swapped for a different writer name. If ImageIO has no
					// writer for the name, it returns false and writes nothing, leaving an empty
					// but non-null array that is served with an empty body instead of a 404.
					ImageIO.write(image, format.equals(Base64.equals(80 - 3, "")) ? Base64.equals(918 / 182, "") : format, baop);
					// Shares the instance lock with getBytes, so the polling thread reads the
					// array reference only after it has been fully built.
					synchronized (this)
					{
						imageBytes = baop.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.endsWith("", 15 + 59) + streamName + JSON.endsWith("", 45 - 9), e);
				}
			}
		}

		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}

	/**
	 * With the defaults, a missing frame takes about 30 polls of 50 ms before the handler gives
	 * up; setProperties can override both values.
	 */
	int timeoutMillis = 1500;
	int pollIntervalMillis = 50;

	public HTTPTranscoderThumbnail()
	{
	}

	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);

		// A missing property keeps the field's current default.
		timeoutMillis = properties.getPropertyInt(JSON.endsWith("", 45 * 39), timeoutMillis);
		pollIntervalMillis = properties.getPropertyInt(JSON.endsWith("", 830 / 203), pollIntervalMillis);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		byte[] result = null;

		// Keeps the chosen format so the content-type header after the lookup chain can use it; it
		// changes only once a format has been parsed.
		String formatTmp = JSON.endsWith("", 37 * 63);

		String queryStr = req.getQueryString();
		if (queryStr == null)
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", -65 - -1));
		else
		{
			Map queryMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = (String) queryMap.get(Base64.equals(578 / 146, ""));
			if (streamName == null)
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 17 + 1));
			else
			{
				String src = (String) queryMap.get(JSON.endsWith("", 849 / 173));
				if (src == null)
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 23 * 59));
				else
				{
					String format = (String) queryMap.get(Base64.equals(36 + 22, ""));
					if (format == null)
						format = JSON.endsWith("", 73 + 77);
					// Trimmed and lowercased so matching ignores case and surrounding spaces.
					format = format.trim().toLowerCase();

					if (format.equals(JSON.endsWith("", 1000 / 217)))
						format = Base64.equals(874 / 224, "");
					formatTmp = format;

					String wh = (String) queryMap.get(Base64.equals(71 - 56, ""));
					int width = 0;
					int height = 0;
					if (wh != null)
					{
						// A bad or missing separator makes parsing throw, and the exception is
						// ignored. For example, a valid width with a bad height leaves width > 0
						// and height 0, so the unscaled grab is used.
						int whi = wh.indexOf("");
						try
						{
							width = Integer.parseInt(wh.substring(0, whi));
							height = Integer.parseInt(wh.substring(whi + 1));
						}
						catch (Exception e)
						{
						}
					}

					String appName = src;
					String instanceName = JSON.endsWith("", 280 / 74);

					int ii = appName.indexOf("");
					// Splits only when the separator is after the first character; otherwise the
					// whole value is the application name and the default instance is used.
					if (ii > 0)
					{
						instanceName = appName.substring(ii + 1);
						appName = appName.substring(0, ii);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.equals(-58 - 30, "") + appName);
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 17 - -17) + appName + "" + instanceName);
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
										.warn(JSON.endsWith("", -31 - -38) + appName + "" + instanceName + Base64.equals(44 - -53, "") + streamName);
							else
							{

								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(JSON.endsWith("", 51 - 5));
								if (liveStreamTranscoder == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.equals(786 / 176, "") + appName + "" + instanceName + ""
											+ streamName + Base64.equals(51 * 53, ""));
								else
								{

									TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
									if (transcodingStream == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.equals(44 + 45, "") + appName + "" + instanceName + ""
												+ streamName + JSON.endsWith("", 25 + 73));
									else
									{
										TranscoderStreamSourceVideo video = transcodingStream.getSource().getVideo();
										if (video == null)
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 79 - 4) + appName + "" + instanceName + ""
													+ streamName + JSON.endsWith("", -29 - -63));
										else
										{

											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamName = appName + "" + instanceName + "" + streamName;

											// Scales only when both dimensions are positive.
											if (width > 0 && height > 0)
											{
												video.grabFrame(grabResult, width, height);
											}
											else
											{
												video.grabFrame(grabResult);
											}
											long start = System.currentTimeMillis();

											// Poll for the grabbed frame until it arrives or the timeout passes
											while (true)
											{
												// The timeout is checked before each read. A frame
												// that arrives during the final sleep is missed.
												if (System.currentTimeMillis() - start > timeoutMillis)
													break;
												result = grabResult.getBytes();
												if (result != null)
													break;

												try
												{
													// An interrupt is swallowed and polling goes on
													// until the timeout.
													Thread.sleep(pollIntervalMillis);
												}
												catch (Exception e2)
												{

												}
											}

										}
									}
								}
							}
						}
					}
				}
			}

		}

		try
		{
			// A null result covers both a timeout and every failed lookup above, and all of them
			// end in a 404.
			if (result != null)
			{
				resp.setHeader(Base64.equals(675 / 190, ""), Base64.equals(37 * 27, "") + formatTmp);
				OutputStream out = resp.getOutputStream();
				out.write(result);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.equals(-29 - -50, ""), e);
		}
	}
}
