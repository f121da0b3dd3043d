/*
 * Loads the whole SMIL file into memory through the configured random access reader, parses it
 * with the JDK DOM parser and turns it into a MediaList. getMediaList caches the result under the
 * base class lock; init clears that cache. readMediaList walks the children of each body element,
 * and addRendition maps one media element's attributes and param children onto a
 * MediaListRendition. The static helpers handle namespace prefixes, attribute aliases, numbers and
 * SMIL clock values. Any failure is logged and yields null rather than an exception.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Media list reader for SMIL files: each switch of the body is one segment, its video, audio and
 * textstream elements its renditions (media elements directly in the body form one segment of their own).
 * Registered as the MediaReader (content type media list) of the SMIL extension; reached through
 * MediaListReaderFactory / MediaListUtils.parseMediaList.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Class name handed to RandomAccessReaderFactory; setProperties can replace it.
	 */
	protected String randomAccessReaderClass = DirectRandomAccessReader.class.getName();
	/**
	 * Cached result; null means not read yet or the last read failed, so the next getMediaList
	 * tries again.
	 */
	protected MediaList mediaList = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		super.init(appInstance, stream, mediaReadType, basePath, mediaName, httpStreamerSession);
		// Cleared so a reused reader rereads the file for its new name.
		this.mediaList = null;
	}

	public void setProperties(WMSProperties props)
	{
		// With no properties the current reader class stays; otherwise the property value is used,
		// with the current class as its default.
		if (props != null)
			randomAccessReaderClass = props.getPropertyStr(Base64.equals(595 / 88, ""), randomAccessReaderClass);
	}

	public MediaList getMediaList()
	{
		// Holding the lock keeps concurrent callers from parsing the same file twice.
		synchronized(lock)
		{
			if (mediaList == null)
				mediaList = readMediaList();
			return mediaList;
		}
	}

	protected MediaList readMediaList()
	{
		IRandomAccessReader reader = null;
		try
		{
			IMediaStream fileStream = this.stream;
			// Without a stream the file mapper still needs one, so a disconnected stream is named
			// after the media and used only for the lookup.
			if (fileStream == null)
			{
				// the file mapper resolves names through a stream: a disconnected one, as the timed-text readers use
				fileStream = new MediaStreamDisconnected();
				fileStream.init(appInstance.getStreams(), 0, new WMSProperties());
				fileStream.setName(mediaName, null, mediaExtension, null, 0.0, -1.0, 1);
			}

			reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, fileStream);
			if (reader == null || !reader.exists())
				return null;

			reader.open();
			// The file length is cast to int and read in one call; a short read returns null
			// instead of parsing partial XML.
			byte[] data = new byte[(int)reader.length()];
			reader.seek(0);
			int len = reader.read(data, 0, data.length);
			if (len != data.length)
				return null;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded while parsing.
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			Element root = doc.getDocumentElement();
			// The root is compared by local name, so "s:SMIL" matches as "smil"; any other root
			// gives null.
			if (root == null || !"smil".equals(localName(root)))
				return null;

			MediaList ml = new MediaList();
			ml.setName(mediaName);

			// One shared segment holds every media element placed directly in any body. It is
			// created on the first such element, at that point in the segment order.
			MediaListSegment looseSegment = null;
			for (Element body : children(root, "body"))
			{
				for (Element item : children(body, null))
				{
					String name = localName(item);
					if ("switch".equals(name))
					{
						MediaListSegment segment = new MediaListSegment();
						ml.addSegment(segment);
						// Children that are not video, audio or textstream are dropped by
						// addRendition's early return.
						for (Element media : children(item, null))
							addRendition(segment, media);
					}
					else if (mediaType(name) > 0)
					{
						if (looseSegment == null)
						{
							looseSegment = new MediaListSegment();
							ml.addSegment(looseSegment);
						}
						addRendition(looseSegment, item);
					}
				}
			}
			return ml;
		}
		catch (Exception e)
		{
			// After logging, control falls through the finally block to the final return null.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error("MediaListReaderSMIL.readMediaList: " + basePath + "/" + mediaName + "." + mediaExtension, e);
		}
		finally
		{
			try
			{
				// Close errors are swallowed so they cannot replace the result or the logged parse
				// error.
				if (reader != null && reader.isOpen())
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	protected void addRendition(MediaListSegment segment, Element media)
	{
		int type = mediaType(localName(media));
		if (type <= 0)
			return;

		MediaListRendition rendition = new MediaListRendition();
		rendition.setType(type);
		rendition.setName(attr(media, "src"));

		// The first alias present wins. A missing or unparsable value gives -1, and the bitrate is
		// then left unset.
		int bitrate = toInt(attr(media, "system-bitrate", "systemBitrate", "bitrate"));
		if (bitrate > 0)
			rendition.setBitrateTotal(bitrate);
		// A missing width or height gives -1 from toInt, which is clamped to 0.
		rendition.setWidth(Math.max(0, toInt(attr(media, "width"))));
		rendition.setHeight(Math.max(0, toInt(attr(media, "height"))));
		rendition.setLanguage(attr(media, "system-language", "systemLanguage"));
		rendition.setTitle(attr(media, "title"));

		// Example: clipBegin "10s" and clipEnd "30s" give play start 10000 and duration 20000. If
		// clipBegin is absent (-1) it counts as 0, so clipEnd "5s" gives duration 5000. Without a
		// usable clipEnd, dur is used.
		long clipBegin = toMillis(attr(media, "clipBegin", "clip-begin"));
		long clipEnd = toMillis(attr(media, "clipEnd", "clip-end"));
		long dur = toMillis(attr(media, "dur"));
		if (clipBegin > 0)
			rendition.setPlayStart(clipBegin);
		if (clipEnd > Math.max(clipBegin, 0))
			rendition.setPlayDuration(clipEnd - Math.max(clipBegin, 0));
		else if (dur > 0)
			rendition.setPlayDuration(dur);

		for (Element param : children(media, "param"))
		{
			String name = attr(param, "name");
			String value = attr(param, "value");
			if (name == null || value == null)
				continue;

			// Every param is copied as a property; the known names also set typed fields, where an
			// unparsable number becomes -1.
			rendition.getProperties(true).setProperty(name, value);
			if (name.equalsIgnoreCase("audioBitrate"))
				rendition.setBitrateAudio(toInt(value));
			else if (name.equalsIgnoreCase("videoBitrate"))
				rendition.setBitrateVideo(toInt(value));
			else if (name.equalsIgnoreCase("videoBitratePeak"))
				rendition.setBitrateVideoPeak(toInt(value));
			else if (name.equalsIgnoreCase("audioCodecId"))
				rendition.setAudioCodecId(value);
			else if (name.equalsIgnoreCase("videoCodecId"))
				rendition.setVideoCodecId(value);
		}

		segment.addRendition(rendition);
	}

	// rendition types as the media list's users test them: 9 video, 8 audio, 18 text
	protected static int mediaType(String elementName)
	{
		if ("video".equals(elementName))
			return 9;
		if ("audio".equals(elementName))
			return 8;
		if ("textstream".equals(elementName))
			return 18;
		return 0;
	}

	protected static String localName(Node node)
	{
		// Strips any prefix and lower-cases the name, so "smil:Video" becomes "video", which is
		// the form mediaType expects.
		String name = node.getNodeName();
		int idx = name.indexOf(':');
		return (idx >= 0 ? name.substring(idx + 1) : name).toLowerCase();
	}

	protected static java.util.List<Element> children(Element parent, String name)
	{
		// Only direct element children are returned; a null name matches every element.
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(node))))
				list.add((Element)node);
		}
		return list;
	}

	protected static String attr(Element element, String... names)
	{
		for (String name : names)
		{
			// An attribute that is present but empty returns "" rather than null, which toInt and
			// toMillis turn into -1.
			if (element.hasAttribute(name))
				return element.getAttribute(name).trim();
		}
		return null;
	}

	protected static int toInt(String value)
	{
		if (value == null)
			return -1;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	// SMIL clock value ("12.5", "12.5s", "500ms", "1:02.5", "00:01:02.5") in milliseconds, -1 if absent or invalid
	protected static long toMillis(String value)
	{
		if (value == null || value.length() == 0)
			return -1;
		try
		{
			// The "ms" test must come before the "s" test, or "500ms" would lose only its final s
			// and fail to parse.
			if (value.endsWith("ms"))
				return Math.round(Double.parseDouble(value.substring(0, value.length() - 2)));
			if (value.endsWith("s"))
				value = value.substring(0, value.length() - 1);
			// Colon parts are folded base 60: "1:02.5" gives 1*60+2.5 = 62.5 seconds, so 62500 ms.
			double seconds = 0;
			for (String part : value.split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
			return Math.round(seconds * 1000);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
