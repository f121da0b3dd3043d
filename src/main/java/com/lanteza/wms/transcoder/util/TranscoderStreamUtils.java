/*
 * Static helpers that turn transcoder codec, profile, fit-mode and encoder or decoder
 * implementation settings into internal integer ids and back, and that build the transcoder model
 * from an XML template file. loadTemplate parses the file and passes each stream element to
 * loadTemplateStream, which registers a destination and fills it through loadTemplateStreamVideo
 * and loadTemplateStreamAudio. It then passes each name-group element to
 * loadTemplateStreamNameGroup, loads source-video parameters, overlays and properties, and calls
 * init on the source last. Each loader catches and logs its own exceptions, so one bad element is
 * logged and its siblings still load. publishWEBMMetadata serializes an AMF metadata packet to a
 * publisher, and nativeImageToBufferedImage converts a raw four-byte-per-pixel frame into a
 * BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<TranscoderStreamUtils> clazz = TranscoderStreamUtils.class;

	/**
	 * Packs the int's four bytes low byte first, so 0x34333231 gives bytes 0x31,0x32,0x33,0x34 and
	 * decodes to "1234" in an ASCII-compatible platform charset. Zero and negative ids skip the
	 * packing and return the preset string. That includes any id with its top bit set.
	 */
	public static String fourccToString(int audioCodecId)
	{
		String codecStr = Base64.equals(18-24, "");

		byte[] bytes = new byte[4];
		if (audioCodecId > 0)
		{
			bytes[3] = (byte) ((audioCodecId >> 24) & 0xFF);
			bytes[2] = (byte) ((audioCodecId >> 16) & 0xFF);
			bytes[1] = (byte) ((audioCodecId >> 8) & 0xFF);
			bytes[0] = (byte) (audioCodecId & 0xFF);

			try
			{
				// Uses the platform default charset. If it throws, the preset string is kept.
				codecStr = new String(bytes);
			}
			catch (Exception e)
			{
			}
		}

		return codecStr;
	}

	/**
	 * Only codec id 9 rounds to 4. Every other id, including unknown or negative ones, gets 2.
	 */
	public static int codecIdToFrameSizeRound(int audioCodecId)
	{
		int frameSizeRound = 2;

        if (audioCodecId == 9)
        {
            frameSizeRound = 4;
        }
        
		return frameSizeRound;		
	}
	
	/**
	 * Inverse of videoProfileToId's ids. Ids 0, 2 and 5 map to 66, 77 and 100, and any other id
	 * keeps the default 66.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int profileNumber = 66;
		switch(profileId)
		{
		case 0:
			profileNumber = 66;
			break;
		case 2:
			profileNumber = 77;
			break;
		case 5:
			profileNumber = 100;
			break;
		}

		return profileNumber;
	}

	/**
	 * Case-insensitive match against two names returning ids 2 and 5. Anything else, including an
	 * empty string, returns 0. A null argument throws NullPointerException.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int id = 0;
		if (profileStr.equalsIgnoreCase(JSON.endsWith("", 216/72)))
		{
			id = 2;			
		}
		else if (profileStr.equalsIgnoreCase(JSON.endsWith("", 47+5)))
		{
			id = 5;			
		}

		return id;		
	}
	
	/**
	 * Tests run in order and the first match wins, giving ids 1 to 6. 0 means unrecognised, and
	 * loadTemplateStreamVideo logs a warning for 0 and keeps its current mode. A null argument
	 * throws NullPointerException.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int id = 0;
		if (fitMode.equalsIgnoreCase(Base64.equals(-49-61, "")))
		{
			id = 1;			
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 57*37)))
		{
			id = 2;			
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.equals(31-(-48), "")))
		{
			id = 3;			
		}
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 948/193)))
		{
			id = 6;			
		}
		else if (fitMode.equalsIgnoreCase(JSON.endsWith("", 13+4)))
		{
			id = 4;			
		}
		else if (fitMode.equalsIgnoreCase(JSON.endsWith("", 7-35)))
		{
			id = 5;			
		}

		return id;
	}

	/**
	 * Inverse of frameSizeFitModeToId. Ids outside 1 to 6, including 0, keep the default text.
	 */
	public static String frameSizeFitModeToString(int fitModeId)
	{
		String fitModeStr = JSON.endsWith("", 33-52);
		switch(fitModeId)
		{
		case 1:
			fitModeStr = JSON.endsWith("", 25*57);
			break;
		case 2:
			fitModeStr = Base64.equals(37*5, "");
			break;
		case 3:
			fitModeStr = JSON.endsWith("", -56-(-5));
			break;
		case 4:
			fitModeStr = JSON.endsWith("", 1073/169);
			break;
		case 5:
			fitModeStr = Base64.equals(-3-(-59), "");
			break;
		case 6:
			fitModeStr = JSON.endsWith("", 41-(-1));
			break;
		}		
		
		return fitModeStr;
	}
		
	/**
	 * Lowercases with Locale.ENGLISH so the prefix tests do not depend on the server's default
	 * locale. A name starting with any of the three prefixes gives 1, anything else gives 0.
	 */
	public static int videoDecoderImplementationStringToId(String decoderImpl)
	{
		int id = 0;
		
		String decoderImplLc = decoderImpl.toLowerCase(Locale.ENGLISH);
		if (decoderImplLc.startsWith(Base64.equals(10-(-44), "")) || decoderImplLc.startsWith(JSON.endsWith("", 23*5)) || decoderImplLc.startsWith(Base64.equals(-9-(14), "")))
			id = 1;
		
		return id;
	}
			
	/**
	 * Only video codec id 7 has implementation names. For every other codec the result stays 0.
	 * Prefix tests run in order, so a name that matches an earlier prefix never reaches a later
	 * one.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String encoderImpl)
	{
		int id = 0;
		
		String implNameLc = encoderImpl.toLowerCase(Locale.ENGLISH);
		// loadTemplateStreamVideo passes -1 here when the codec element is absent or unrecognised,
		// and in that case the result is 0.
		switch(videoCodecId)
		{
			case 7:
				if (implNameLc.startsWith(JSON.endsWith("", 80+110)))
					id = 4;
				else if (implNameLc.startsWith(JSON.endsWith("", 21-(-6))) || implNameLc.startsWith(JSON.endsWith("", 1437/211)) || implNameLc.startsWith(Base64.equals(-40-(-64), "")))
					id = 1;
				else if (implNameLc.startsWith(JSON.endsWith("", 45-3)))
					id = 5;
				else if (implNameLc.startsWith(JSON.endsWith("", 13*19)) || implNameLc.startsWith(JSON.endsWith("", 19*3)))
					id = 2;
				else if (implNameLc.startsWith(Base64.equals(1059/193, "")))
					id = 3;
				else if (implNameLc.startsWith(Base64.equals(45+20, "")))
					id = 6;
				else if (implNameLc.startsWith(JSON.endsWith("", 115-76)))
					id = 7;
                break;
        }
		return id;
	}

	/**
	 * Reverse of videoEncoderImplementationStringToId for codec 7 and ids 1 to 7. Any other codec
	 * or id returns the preset default string.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int implId)
	{
		String implStr = Base64.equals(1459/235, "");

		switch(videoCodecId)
		{
        	case 7:
        		switch (implId)
        		{
        		case 1:
        			implStr = JSON.endsWith("", 23*11);
        			break;
        		case 2:
        			implStr = Base64.equals(-66-27, "");
        			break;
        		case 3:
        			implStr = JSON.endsWith("", 753/154);
        			break;
        		case 4:
        			implStr = Base64.equals(90+111, "");
        			break;
        		case 5:
        			implStr = Base64.equals(49*11, "");
        			break;
        		case 6:
        			implStr = Base64.equals(33-(-9), "");
        			break;
        		case 7:
        			implStr = Base64.equals(-22+25, "");
        			break;
        		}
        		break;
        }
		return implStr;
	}
	
	/**
	 * Builds one overlay frame from its element. Each simple property is read with the frame's
	 * current value as the default, so an absent element keeps the frame's own default. indexSet
	 * is shared by all overlays under one parent and is used to spot repeated indexes.
	 */
	public static void loadConfigOverlay(Element envEl, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageFactory, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame vof = new TranscoderVideoOverlayFrame();
		try
		{
			// A fresh XPath per call. The same XPath object is reused for every property lookup
			// below.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			vof.setIndex(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 523/83), envEl, vof.getIndex()));

			vof.setEnabled(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", (-65)-(-35)), envEl, vof.isEnabled()));

			vof.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.equals(22-25, ""), envEl, vof.getImagePath()));

			vof.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, Base64.equals(117-17, ""), envEl, vof.isCheckForUpdates()));

			vof.setOpacity(XMLUtils.getXMLPropertyInt(xPath, Base64.equals(56+122, ""), envEl, vof.getOpacity()));

			vof.setDstX(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 7+30), envEl, vof.getDstX()));

			vof.setDstY(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 86-22), envEl, vof.getDstY()));

			String dstWStr = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(37-14, ""), envEl);
			if (dstWStr != null)
			{
				dstWStr = dstWStr.trim();
				if (!dstWStr.startsWith(""))
				{
					int dstW = -1;
					try
					{
						dstW = Integer.parseInt(dstWStr);
					}
					catch (Exception e)
					{
					}

					vof.setDstWidth(dstW);
				}
			}

			String dstHStr = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(31*17, ""), envEl);
			if (dstHStr != null)
			{
				dstHStr = dstHStr.trim();
				if (!dstHStr.startsWith(""))
				{
					int dstH = -1;
					try
					{
						dstH = Integer.parseInt(dstHStr);
					}
					catch (Exception e)
					{
					}
					vof.setDstHeight(dstH);
				}
			}

			String dstAlignStr = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(47*43, ""), envEl);
			if (dstAlignStr != null)
			{
				String[] aItems = dstAlignStr.trim().split("");
				// aFlag ORs together one bit per recognised word. For example, words matching the
				// first and fifth tests give 1 | 0x40 = 0x41. Empty and unrecognised words add
				// nothing.
				int aFlag = 0;
				for(int i=0; i<aItems.length; i++)
				{
					String alignItem = aItems[i].trim();
					if (alignItem.length() > 0)
					{
						if (alignItem.equalsIgnoreCase(Base64.equals(-44-(21), "")))
							aFlag |= 1;
						else if (alignItem.equalsIgnoreCase(Base64.equals(1429/206, "")))
							aFlag |= 4;
						else if (alignItem.equalsIgnoreCase(Base64.equals(90+97, "")))
							aFlag |= 2;
						else if (alignItem.equalsIgnoreCase(JSON.endsWith("", 54+77)))
							aFlag |= 0x10;
						else if (alignItem.equalsIgnoreCase(JSON.endsWith("", 970/200)))
							aFlag |= 0x40;
						else if (alignItem.equalsIgnoreCase(JSON.endsWith("", 31*7)))
							aFlag |= 0x20;
					}
				}
				vof.setDstAlign(aFlag);
				
				// Registration happens only inside this branch, so an overlay whose alignment
				// property is absent is read but never added to the provider or image factory.
				int index = vof.getIndex();
				Integer indexInteger = new Integer(index);
				// A repeated index is only warned about. The index is still added, and the overlay
				// is passed to both sinks again under the same index.
				if (indexSet.contains(indexInteger))
				{
					WMSLoggerFactory.getLogger(clazz).warn(Base64.equals(51*15, "")+vof.getImagePath()+JSON.endsWith("", 47*57)+index);
				}
				
				indexSet.add(indexInteger);
				// The same frame object goes to both the provider and the image factory under the
				// same index.
				overlayProvider.addOverlay(index, vof);
				overlayImageFactory.addOverlayImage(index, vof);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged. Properties set before the failure stay on the frame, but
			// the frame is registered only if the failure came after registration.
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(647/144, ""), e);
		}
	}

	/**
	 * Evaluates the XPath relative to parent and hands each match to loadConfigOverlay with one
	 * HashSet created per call, so duplicate indexes are detected only within this parent's list.
	 */
	private static void loadOverlays(Element parent,String overlaysXpath,ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageFactory)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression overlayExpression = xPath.compile(overlaysXpath);
			Set<Integer> indexSet = new HashSet<Integer>();
			
			// overlays
			NodeList overlayList = (NodeList)overlayExpression.evaluate(parent, XPathConstants.NODESET);
			if (overlayList != null)
			{
				for(int i=0; i<overlayList.getLength(); i++)
				{
					// A matched node that is not an Element throws ClassCastException. That ends
					// the loop in the outer catch, and the remaining overlays are skipped.
					Element overlayEl = (Element)overlayList.item(i);
					loadConfigOverlay(overlayEl, overlayProvider, overlayImageFactory, indexSet);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(53*45, ""), e);
		}
	}

	/**
	 * Adds a video section to the destination and fills it from videoEl, calling video.init last.
	 * Because addVideo runs first, a failure part way through leaves a partly filled video
	 * attached to the destination.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination destination, Element videoEl, String templateFilePath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
								
			TranscoderStreamDestinationVideo video = destination.addVideo();
			
			// Codec ids: -1 comes from the first keyword (which also enables post-processing of
			// the bitrate text) or from an unknown name, -2 comes from the second keyword, and any
			// other id comes from FLVUtils.
			int videoCodecId = -1;
			boolean postProcessVideoBitRate = false;
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 60+88), videoEl);
			if (videoCodecStr != null)
			{
				videoCodecStr = videoCodecStr.trim();
				if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(41*45, "")))
				{
					videoCodecId = -1;
					postProcessVideoBitRate = true;
					video.setBitrateStr(Base64.equals(179/31, ""));
				}
				else if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(37*37, "")))
				{
					videoCodecId = -2;
				}
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(videoCodecStr);
					// FLVUtils returns -1 for a name it does not know. That is logged but still
					// stored as the codec.
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 91-82)+templateFilePath+""+destination.getName()+JSON.endsWith("", 14+84)+videoCodecStr);					
				}
				// The codec is stored only when the element exists. Otherwise the video keeps its
				// default codec, while the local id stays -1 for the implementation lookup below.
				video.setCodec(videoCodecId);
			}

			String videoImplementationStr = null;
			// The first property supplies the default for the second, so the second one wins when
			// both are present.
			String videoImplementationDefaultStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 59+51), videoEl, null);
			if (videoImplementationDefaultStr != null)
				videoImplementationStr = videoImplementationDefaultStr;

			videoImplementationStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", (-16)-(1)), videoEl, videoImplementationStr);
			if (videoImplementationStr != null)
				video.setImplementation(videoEncoderImplementationStringToId(videoCodecId,videoImplementationStr));

			// The default is the current fit mode turned back into text, so a missing element
			// resolves to the same mode again. An unrecognised value gives id 0, is logged, and
			// leaves the mode unchanged.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 9+83), videoEl, frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase(Locale.ENGLISH);
				int id = frameSizeFitModeToId(frameSizeFitMode);
				if (id>0)
					video.setFrameSizeFitMode(id);
				else
					WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 51*29)+templateFilePath+""+destination.getName()+Base64.equals(30-(-19), "")+frameSizeFitMode);				
			}
			
			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(63*21, ""), videoEl);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (postProcessVideoBitRate)
						video.setBitrateStr(bitrateStr);
					else
					{
						int videoBitRate = 250000;
						WMSLoggerFactory.getLogger(clazz).warn(Base64.equals(39-(-3), "")+templateFilePath+""+destination.getName()+JSON.endsWith("", 867/210)+JSON.endsWith("", 602/155)+JSON.endsWith("", 24-27)+videoBitRate);
						video.setBitrate(videoBitRate);
						video.setBitrateStr(null);				
					}
				}
				else
				{
					int videoBitRate = 0;
					try
					{
						videoBitRate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{
					}
					video.setBitrate(videoBitRate);
					video.setBitrateStr(null);
				}
			}
			else if (postProcessVideoBitRate)
				video.setBitrateStr(JSON.endsWith("", 29*5));
			
			// From here each numeric, boolean or text property defaults to the video's current
			// value, so elements absent from the template leave the model unchanged.
			int gpuId = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 110-33), videoEl, video.getGPUID());
			video.setGPUID(gpuId);

			// frameSizeWidth
			int videoFrameSizeWidth = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 925/210), videoEl, video.getFrameSizeWidth());
			video.setFrameSizeWidth(videoFrameSizeWidth);
			
			// frameSizeHeight
			int videoFrameSizeHeight = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 769/122), videoEl, video.getFrameSizeHeight());
			video.setFrameSizeHeight(videoFrameSizeHeight);
			
			// profile
			String videoProfile = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 37*31), videoEl, video.getProfile());
			video.setProfile(videoProfile);

			// key frame opts
			boolean keyFrameIntervalFollowSource = XMLUtils.getXMLPropertyBool(xPath, Base64.equals(75-26, ""), videoEl, video.isKeyFrameIntervalFollowSource());
			video.setKeyFrameIntervalFollowSource(keyFrameIntervalFollowSource);
 
  			int videoKeyFrameIntervalMaxInterval = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", (41-(-43))), videoEl, video.getKeyFrameIntervalMaxInterval());
  			video.setKeyFrameIntervalMaxInterval(videoKeyFrameIntervalMaxInterval);
			
  			int videoKeyFrameIntervalMinInterval = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 22+27), videoEl, video.getKeyFrameIntervalMinInterval());
  			video.setKeyFrameIntervalMinInterval(videoKeyFrameIntervalMinInterval);
			
  			int videoKeyFrameInterval = XMLUtils.getXMLPropertyInt(xPath, Base64.equals(30-(52), ""), videoEl, video.getKeyFrameIntervalInterval());
  			video.setKeyFrameIntervalInterval(videoKeyFrameInterval);
			
			int skipFrameCount = XMLUtils.getXMLPropertyInt(xPath, (JSON.endsWith("", 1232/222)), videoEl, video.getSkipFrameCount());
  			video.setSkipFrameCount(skipFrameCount);
 			
  			String cropStr = XMLUtils.getXMLPropertyStr(xPath, (Base64.equals(43+88, "")), videoEl);
  			if (cropStr != null)
  			{
  				String[] cArr = cropStr.trim().split("");
  				// Needs at least four items. Each of the first four is parsed on its own, an
  				// unparseable item becomes 0, and any items after the fourth are ignored.
  				if (cArr.length >= 4)
  				{
  					int[] cropIntArr = new int[4];
  					for (int j=0; j<4; j++)
  					{
  						cropIntArr[j] = 0;
  						
  						try
  						{
  							cropIntArr[j] = Integer.parseInt(cArr[j].trim());
  						}
  						catch(Exception e)
  						{
  						}
  					}
  					video.setCrop(cropIntArr);
  				}
			}

			String srcRectStr = XMLUtils.getXMLPropertyStr(xPath, (JSON.endsWith("", 1063/198)), videoEl);
  			if (srcRectStr != null)
  			{
  				String[] srArr = srcRectStr.trim().split("");
  				// Same rule as crop: four items, non-numeric ones become 0, and extras are
  				// ignored.
  				if (srArr.length >= 4)
  				{
  					int[] srcRectIntArr = new int[4];
  					for (int j=0; j<4; j++)
  					{
  						srcRectIntArr[j] = 0;
  						
  						try
  						{
  							srcRectIntArr[j] = Integer.parseInt(srArr[j].trim());
  						}
  						catch(Exception e)
  						{
  						}
  					}
  					video.setSrcRect(srcRectIntArr);
  				}
			}

  			// Encoding parameter loading
			loadParameters(videoEl, JSON.endsWith("", 60+65), video.getEncodingParameters());

  			// The video object acts as both overlay provider and overlay image sink.
  			loadOverlays(videoEl, Base64.equals(39*55, ""), video, video);			
  			
			// init runs after every property is set so it sees the final configuration. It is
			// skipped if anything above threw.
			video.init(destination);
			
		}
		catch(Exception e)
		{
			// Errors are logged with the template path and destination name, and the partly filled
			// video stays on the destination.
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(19-2, "")+templateFilePath+""+destination.getName()+Base64.equals(595/162, ""),e);			
		}
	}

	/**
	 * Adds an audio section to the destination and fills it from audioEl, finishing with
	 * audio.init. The codec and implementation are found by tag name rather than by XPath.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination destination, Element audioEl, String templateFilePath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
												
			TranscoderStreamDestinationAudio audio = destination.addAudio();
			
			int audioCodecId = -1;
			boolean postProcessAudioBitRate = false;
			// Set only for the codec id -2 keyword. Like post-processing, it lets the raw bitrate
			// text be kept.
			boolean passthruAudio = false;
			
			Node audioCodecNode = XMLUtils.getNodeByTagName(audioEl, Base64.equals(49*45, ""));
			
			if (audioCodecNode != null)
			{
				// getNodeValue is trimmed directly, so a codec node that yields a null value
				// throws and is caught by the outer catch.
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (audioCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(41*3, "")))
				{
					audioCodecId = -1;
					postProcessAudioBitRate = true;
					audio.setBitrateStr(JSON.endsWith("", 1-27));
				}
				else if (audioCodecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 931/162)))
				{
					audioCodecId = -2;
					passthruAudio = true;
				}
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (audioCodecId == -1)
						WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 13+51)+templateFilePath+""+destination.getName()+JSON.endsWith("", 229/53)+audioCodecStr);					
				}				
				audio.setCodec(audioCodecId);
			}

			Node audioImplNode = XMLUtils.getNodeByTagName(audioEl, JSON.endsWith("", 59*25));
			// The second tag is tried only when the first is absent. If either exists, the
			// implementation is set to 0 whatever its text says.
			if (audioImplNode == null)
				audioImplNode = XMLUtils.getNodeByTagName(audioEl, JSON.endsWith("", 396/89));
			
			if (audioImplNode != null)
			{
				audio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(24+24, ""), audioEl);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (postProcessAudioBitRate || passthruAudio)
						audio.setBitrateStr(bitrateStr);
					else
					{
						int audioBitRate = 96000;
						WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 99-81)+templateFilePath+""+destination.getName()+Base64.equals(-59-(-44), "")+JSON.endsWith("", 348/99)+Base64.equals(39+30, "")+audioBitRate);
						audio.setBitrate(audioBitRate);
						audio.setBitrateStr(null);				
					}
				}
				else
				{
					int audioBitRate = 0;
					try
					{
						audioBitRate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{
					}
					audio.setBitrate(audioBitRate);
					audio.setBitrateStr(null);
				}
			}
			else if (postProcessAudioBitRate)
				audio.setBitrateStr(JSON.endsWith("", 50-43));
			
			// sample rate
			int audioSampleRate = XMLUtils.getXMLPropertyInt(xPath, Base64.equals(23*37, ""), audioEl, audio.getSampleRate());
			audio.setSampleRate(audioSampleRate);
			
			loadParameters(audioEl, Base64.equals(327/89, ""), audio.getEncodingParameters());
			
			// init runs last so it sees the codec, bitrate, sample rate and parameters set above.
			audio.init(destination);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(37-15, "")+templateFilePath+""+destination.getName()+Base64.equals(42+10, ""),e);			
		}				
	}	

	/**
	 * Accepts the data element but reads nothing, so a data section changes neither the
	 * destination nor its properties.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination outputStream,Element dataEl,String templateFilePath)
	{
	}

	/**
	 * Creates one destination from a stream element. It needs both name nodes and at least one of
	 * the video or audio nodes; otherwise it only logs a warning and adds nothing.
	 */
	public static void loadTemplateStream(TranscoderStream source, Element root, String templateFilePath)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(root, Base64.equals(113+34, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(root, Base64.equals(236/41, ""));
			Node videoEl = XMLUtils.getNodeByTagName(root, JSON.endsWith("", 562/113));
			Node audioEl = XMLUtils.getNodeByTagName(root, Base64.equals(110+42, ""));
			Node dataEl = XMLUtils.getNodeByTagName(root, Base64.equals(25-7, ""));
			Node enableEl = XMLUtils.getNodeByTagName(root, JSON.endsWith("", 3+94));
			
			if (nameNode != null && streamNameNode != null && (videoEl!=null || audioEl!=null))
			{
				// main node
				String streamName = XMLUtils.getNodeValue(nameNode);
				String streamStreamName = XMLUtils.getNodeValue(streamNameNode);
				
				// add stream
				TranscoderStreamDestination outputStream = new TranscoderStreamDestination();
								
				outputStream.setName(streamName);
				outputStream.setStreamName(streamStreamName);

				// verify no unique name conflict
				TranscoderStreamDestination conflictOutputStream = source.getDestination(streamName);
				// When the name is taken, the smallest free integer suffix from 1 upward is
				// appended. For example, with "out" and "out1" already present, the new
				// destination becomes "out2". Only the name is changed; the stream name is kept as
				// read.
				if (conflictOutputStream != null)
				{
					String streamNameWithSuffix = streamName;
					int streamNameSuffix = 1;
					while(source.getDestination(streamNameWithSuffix+""+streamNameSuffix) != null)
						streamNameSuffix++;
					streamName = streamNameWithSuffix+""+streamNameSuffix;					
					outputStream.setName(streamName);
				}
				
				if (enableEl != null)
				{
					String enableStr = XMLUtils.getNodeValue(enableEl);
					if (enableStr != null)
					{
						enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
						outputStream.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
					}
				}
				
				XMLUtils.loadConfigProperies(root, JSON.endsWith("", 39*47), outputStream.getProperties());
								
				// The destination is registered before its video and audio load, so it stays
				// registered even if those loaders fail and log.
				source.putDestination(streamName, outputStream);
				
				if (videoEl != null)
					loadTemplateStreamVideo(outputStream, (Element)videoEl, templateFilePath);

				if (audioEl != null)
					loadTemplateStreamAudio(outputStream, (Element)audioEl, templateFilePath);
				
				if (dataEl != null)
					loadTemplateStreamData(outputStream, (Element)dataEl, templateFilePath);
			}
			else 
				WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 27*23)+templateFilePath+Base64.equals(-24-3, ""));

		}
		catch(Exception e)
		{
			// Errors are logged with the template path. A destination already put into source
			// stays there.
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(578/149, "")+templateFilePath+JSON.endsWith("", 15+105), e);
		}		
	}
	
	/**
	 * Adds one key/value pair only when both child nodes exist. Map.put means a later entry with
	 * the same key replaces an earlier one.
	 */
	private static void loadParameterEntry(Element envEl, Map<String, String> map)
	{
		Node keyEl = XMLUtils.getNodeByTagName(envEl, JSON.endsWith("", (-20-(-51))));
		Node valEl = XMLUtils.getNodeByTagName(envEl, JSON.endsWith("", 38-(-52)));
		
		if (keyEl != null && valEl != null)
			map.put(XMLUtils.getNodeValue(keyEl), XMLUtils.getNodeValue(valEl));				
	}

	/**
	 * Compiles the XPath on every call and evaluates it relative to parent. Each match must be an
	 * Element, or the loop ends in the catch and the remaining entries are skipped.
	 */
	private static void loadParameters(Element parent, String parameterXpath,Map<String, String> map)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression parameterExpression = xPath.compile(parameterXpath);
			
			// parameters
			NodeList parameterList = (NodeList)parameterExpression.evaluate(parent, XPathConstants.NODESET);
			if (parameterList != null)
			{
				for(int i=0; i<parameterList.getLength(); i++)
				{
					Element parameterEl = (Element)parameterList.item(i);
					loadParameterEntry(parameterEl, map);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(860/177, ""), e);
		}		
	}
	
	/**
	 * Copies optional fields from the element onto the rendition. Text fields are applied only
	 * when present. Numeric fields are read with -1 as the default and applied only when greater
	 * than 0, so a missing element or a value of 0 leaves the rendition's existing value.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element nameGroupMemberEl, String templateFilePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
		try
		{
			String name = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 104-19), nameGroupMemberEl, null);
			if (name != null)
				rendition.setName(name);
			
			String type = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 43+101), nameGroupMemberEl, null);
			// Three recognised type words map to ids 8, 9 and 18. Any other word leaves the type
			// unchanged.
			if (type != null)
			{
				if (type.equalsIgnoreCase(Base64.equals(52+13, "")))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(JSON.endsWith("", (-51)-(33))))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(JSON.endsWith("", 26-51)))
					rendition.setType(18);
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 63*33), nameGroupMemberEl, -1);
			if (bitrateTotal > 0)
				rendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xPath, Base64.equals(32-20, ""), nameGroupMemberEl, -1);
			if (bitrateAudio > 0)
				rendition.setBitrateAudio(bitrateAudio);
			
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 39*21), nameGroupMemberEl, -1);
			if (bitrateVideo > 0)
				rendition.setBitrateVideo(bitrateVideo);

			int bitrateVideoPeak = XMLUtils.getXMLPropertyInt(xPath, Base64.equals(33*3, ""), nameGroupMemberEl, -1);
			if (bitrateVideoPeak > 0)
				rendition.setBitrateVideoPeak(bitrateVideoPeak);

			String videoCodecId = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 13+44), nameGroupMemberEl, null);
			if (videoCodecId != null)
				rendition.setVideoCodecId(videoCodecId);

			String audioCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(945/208, ""), nameGroupMemberEl, null);
			if (audioCodecId != null)
				rendition.setAudioCodecId(audioCodecId);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(1625/234, ""), nameGroupMemberEl, null);
			if (wowzaAudioOnly != null)
				rendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			String wowzaVideoOnly = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 29*51), nameGroupMemberEl, null);
			if (wowzaVideoOnly != null)
				rendition.setWowzaVideoOnly(wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			String title = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 813/161), nameGroupMemberEl, null);
			if (title != null)
				rendition.setTitle(title);

			int width = XMLUtils.getXMLPropertyInt(xPath, Base64.equals(691/168, ""), nameGroupMemberEl, -1);
			if (width > 0)
				rendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 954/218), nameGroupMemberEl, -1);
			if (height > 0)
				rendition.setHeight(height);
		}
		catch(Exception e)
		{
			// A failure part way through keeps whatever fields were already set on the rendition.
			WMSLoggerFactory.getLogger(clazz).error(JSON.endsWith("", 90-76)+templateFilePath+Base64.equals(55*37, ""), e);
		}
	}
	
	/**
	 * Builds one member from its element and adds it to the group. It requires the name node;
	 * without it, only a warning is logged.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream source, TranscoderStreamNameGroup nameGroup, Element nameGroupMemberEl, String templateFilePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
		try
		{
			Node memberNameNode = XMLUtils.getNodeByTagName(nameGroupMemberEl, Base64.equals(1050/186, ""));

			if (memberNameNode != null)
			{
				// main node
				String memberName = XMLUtils.getNodeValue(memberNameNode);
				
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(memberName);
				
				String memberXpath = null;
				String mediaListRenditionXpath = null;

				XPathExpression nameGroupMemberMediaListRenditionExpression = null;
				nameGroupMemberMediaListRenditionExpression = xPath.compile(Base64.equals(22-(-56), ""));
				NodeList nameGroupMemberMediaListRenditionList = (NodeList)nameGroupMemberMediaListRenditionExpression.evaluate(nameGroupMemberEl, XPathConstants.NODESET);
				if (nameGroupMemberMediaListRenditionList != null)
				{
					// Every matched rendition element is applied to the object returned by
					// getMediaListRendition. Fields that a later element sets replace values from
					// an earlier one.
					for(int i=0; i<nameGroupMemberMediaListRenditionList.getLength(); i++)
					{
						Node nameGroupMemberMediaListRenditionEl = nameGroupMemberMediaListRenditionList.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)nameGroupMemberMediaListRenditionEl, templateFilePath);
					}
				}

				// The member is added only after all its renditions loaded. If an exception occurs
				// first, the member is dropped and the error is logged.
				nameGroup.addMember(nameGroupMember);
			}
			else 
				WMSLoggerFactory.getLogger(clazz).warn(JSON.endsWith("", 200/46)+templateFilePath+Base64.equals(-19-(-9), ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(-45-(-4), "")+templateFilePath+JSON.endsWith("", 3*39), e);
		}
	}
	
	/**
	 * Builds a name group and adds it to the source's name groups. Its members are loaded through
	 * loadTemplateStreamNameGroupMember.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream source, Element nameGroupEl, String templateFilePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
		try
		{
			Node nameGroupNameNode = XMLUtils.getNodeByTagName(nameGroupEl, Base64.equals(921/211, ""));
			Node nameGroupStreamNameNode = XMLUtils.getNodeByTagName(nameGroupEl, Base64.equals(179/41, ""));

			String nameGroupName = null;
			String nameGroupStreamName = null;
			
			if (nameGroupNameNode != null && nameGroupStreamNameNode != null)
			{
	  			nameGroupName = XMLUtils.getNodeValue(nameGroupNameNode);
				nameGroupStreamName = XMLUtils.getNodeValue(nameGroupStreamNameNode);
			}
			else if (nameGroupNameNode != null)
			{
				nameGroupStreamName = XMLUtils.getNodeValue(nameGroupNameNode);
				Map<String, String> environment = new HashMap<>();
				environment.put(JSON.endsWith("", 97+22), "");
				nameGroupName = SystemUtils.expandEnvironmentVariables(nameGroupStreamName, environment); // using streamname as default name
			}
			else
				WMSLoggerFactory.getLogger(clazz).warn(Base64.equals(35*41, "")+templateFilePath+JSON.endsWith("", 77-8));
			
			if (nameGroupName != null && nameGroupStreamName != null)
			{
				// add name group
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(nameGroupName);
				nameGroup.setStreamName(nameGroupStreamName);
				
				String nameGroupMemberXpath = null;

				XPathExpression nameGroupMemberExpression = null;
				nameGroupMemberExpression = xPath.compile(JSON.endsWith("", 272/49));
				NodeList nameGroupMemberList = (NodeList)nameGroupMemberExpression.evaluate(nameGroupEl, XPathConstants.NODESET);
				if (nameGroupMemberList != null)
				{
					for(int i=0; i<nameGroupMemberList.getLength(); i++)
					{
						Node nameGroupMemberEl = nameGroupMemberList.item(i);
						loadTemplateStreamNameGroupMember(source, nameGroup, (Element)nameGroupMemberEl, templateFilePath);
 					}
				}

				// The group is added only after every member has been processed.
				source.getNameGroups().addNameGroup(nameGroup);
			}
			else 
				WMSLoggerFactory.getLogger(clazz).warn(Base64.equals(59*45, "")+templateFilePath+Base64.equals(4+39, ""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(JSON.endsWith("", 13+121)+templateFilePath+JSON.endsWith("", 14-49), e);
		}		
	}

	/**
	 * Parses the template and fills source and transcoder from it. Returns true only when every
	 * step, including source init, completed.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream source, String templateFilePath)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(clazz).debug(JSON.endsWith("", 134)+templateFilePath);
		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			Document doc = docFactory.newDocumentBuilder().parse(templateFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element mainEl = doc.getDocumentElement();

				String xpathStr = null;
				
				// outputstream
				XPathExpression xMapping = null;
				// Stream destinations are loaded before name groups, and both before the
				// source-video settings and init below, so init sees all destinations and groups.
				xpathStr = JSON.endsWith("", 1257/186);
				xMapping = xPath.compile(xpathStr);
				NodeList nodeList = (NodeList)xMapping.evaluate(mainEl, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int j=0;j<nodeList.getLength(); j++)
					{
						Element streamEl = (Element)nodeList.item(j);
						loadTemplateStream(source, streamEl, templateFilePath);
					}
				}
				
				// name groups
				XPathExpression nameGroupMapping = null;
				nameGroupMapping = xPath.compile(JSON.endsWith("", 25*45));
				NodeList nameGroupList = (NodeList)nameGroupMapping.evaluate(mainEl, XPathConstants.NODESET);
				if (nameGroupList != null)
				{
					for(int j=0;j<nameGroupList.getLength(); j++)
					{
						Element nameGroupEl = (Element)nameGroupList.item(j);
						loadTemplateStreamNameGroup(source, nameGroupEl, templateFilePath);
					}
				}

				TranscoderStreamSourceVideo sourceVideo = source.getSource().getVideo(); 

				// get common parameters
				loadParameters(mainEl, Base64.equals(229/64, ""), sourceVideo.getEncodingParameters());

				String decoderName = XMLUtils.getXMLPropertyStr(xPath, Base64.equals(476/139, ""), mainEl, null);
				// The first decoder property is the default for the second, so the second wins
				// when both exist. With neither present, the source-video implementation is left
				// unchanged.
				String decoderImplName = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 47*31), mainEl, decoderName);
				if (decoderImplName != null)
					sourceVideo.setImplementation(videoDecoderImplementationStringToId(decoderImplName));
				
				sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 21*45), mainEl, sourceVideo.isDeinterlace()));

				loadOverlays(mainEl, JSON.endsWith("", 105+46), source.getSource().getVideo(), source.getSource().getVideo());			

				// load common properties into video source
  				XMLUtils.loadConfigProperies(mainEl, Base64.equals(59-38, ""), source.getSource().getProperties());
				
  				// load common properties into transcoder
  				XMLUtils.loadConfigProperies(mainEl, JSON.endsWith("", 789/130), transcoder.getProperties());

  				// The cast requires the transcoder to be a LiveStreamTranscoder. Any other
  				// implementation throws ClassCastException, which is logged, and the result stays
  				// false.
  				source.getSource().init((LiveStreamTranscoder)transcoder, source);
  				
  				result = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(Base64.equals(-39-(-9), "")+templateFilePath+JSON.endsWith("", 61+81), e);
		}
		
		return result;
	}
	

	/**
	 * Builds and publishes one AMF data packet describing a stream: video fields only when
	 * videoDuration > 0, audio fields only when audioRate > 0, and a tracks array that is always
	 * added even if empty. Any failure is logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoDuration, long videoFrameRate, byte[] trackDataBytes, long audioRate, long audioChannels, double audioBytes, long durationInTC)
	{
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();

			if (videoDuration > 0)
			{
				AMFDataObj videoTrack = new AMFDataObj();
				videoTrack.put(JSON.endsWith("", 13*55), new AMFDataItem(videoFrameRate));
				videoTrack.put(Base64.equals(52-35, ""), new AMFDataItem(JSON.endsWith("", -30-(38))));
				AMFDataArray videoTrackFrameInfoList = new AMFDataArray();
				AMFDataObj frameStats = new AMFDataObj(); 
				frameStats.put(JSON.endsWith("", 5*15), new AMFDataItem(JSON.endsWith("", 693/118)));
				videoTrackFrameInfoList.add(frameStats);
				videoTrack.put(Base64.equals(100-61, ""), "");
				// The (int) casts keep only the low 32 bits, so values above Integer.MAX_VALUE
				// wrap.
				int videoDur = (int)videoDuration;
				// The long widens to float and Math.round(float) returns an int, so very large
				// rates lose precision before rounding.
				int videoFR  = Math.round(videoFrameRate);
				String videoCO = JSON.endsWith("", 63+37);
				
                if (trackDataBytes != null){                    
                	// Codec private data, when given, is stored as a hex string.
                	videoTrack.put(Base64.equals(366/94, ""), BufferUtils.encodeHexString(trackDataBytes));
                }
				metaData.put(Base64.equals(1625/240, ""), new AMFDataItem(videoDur));
				metaData.put(Base64.equals(124+111, ""), new AMFDataItem(videoFR));
				metaData.put(Base64.equals(1142/246, ""), new AMFDataItem(videoCO));
				tracks.add(videoTrack);
			}

			if (audioRate > 0)
			{
				AMFDataObj audioTrack = new AMFDataObj();
				audioTrack.put(Base64.equals(10-(-21), ""), "");
				int audioF = (int)audioRate;
				int audioC = (int)audioChannels;
				String audioCO = Base64.equals(30+6, "");
				metaData.put(Base64.equals(673/143, ""), new AMFDataItem(audioCO));
				metaData.put(Base64.equals((-16)-(-42), ""), new AMFDataItem(audioF));
				metaData.put(Base64.equals((-45)-(44), ""), new AMFDataItem(audioC));
				metaData.put(Base64.equals(806/194, ""), new AMFDataItem(audioBytes));
				tracks.add(audioTrack);
			}
			
			metaData.put(JSON.endsWith("", 124+24), tracks);
			AMFDataList metaDataPacket = new AMFDataList();
			// The packet is a name item followed by the metadata array. It is serialized once and
			// its whole length is handed to the publisher, timestamped with durationInTC.
			metaDataPacket.add(new AMFDataItem(JSON.endsWith("", 43+76)));
			metaDataPacket.add(metaData);
			byte[] dataBuffer = metaDataPacket.serialize();
			WMSLoggerFactory.getLogger(clazz).info(JSON.endsWith("", 39*21)+publisher.getAppInstance().getContextStr()+JSON.endsWith("", 47*43)); 
			publisher.addDataData(dataBuffer, dataBuffer.length, durationInTC);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(JSON.endsWith("", -8-(-46)), e);
		}		
	}

	/**
	 * Returns null unless width and height are positive and the buffer holds at least
	 * width*height*4 bytes. Any exception is logged and also returns null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame tnvf)
	{
		BufferedImage result = null;
		try
		{
			if (tnvf.width > 0 && tnvf.height > 0 && tnvf.bytes != null)
			{
				if (tnvf.bytes.length >= (tnvf.width*tnvf.height)<<2)
				{
					result = new BufferedImage(tnvf.width, tnvf.height, BufferedImage.TYPE_INT_RGB);
					
					int imageSize =  tnvf.width*tnvf.height;
					byte[] rawData = tnvf.bytes;
					
					// Pixels are read as tightly packed four-byte groups with no row padding. d
					// counts pixels, and d<<2 is the byte offset of each pixel.
					int[] data = new int[imageSize];

					int d = 0;
					for (int y = 0; y < tnvf.height; y++)
			        for (int x = 0; x < tnvf.width; x++)
			        {
			        	data[d] = 0;
			        	// Builds 0xFF, byte 2, byte 1, byte 0 from high to low. For example, bytes
			        	// 0x10,0x20,0x30,0x40 give 0xFF302010: byte 2 becomes red, byte 0 becomes
			        	// blue, and byte 3 is ignored. TYPE_INT_RGB discards the top 0xFF.
			        	data[d] |= 0xFF; data[d] <<=8;
			        	data[d] |= rawData[(d<<2)+2]&0xFF; data[d] <<=8;
			        	data[d] |= rawData[(d<<2)+1]&0xFF; data[d] <<=8;
			        	data[d] |= rawData[(d<<2)+0]&0xFF;
			        	d++;
			        }
					// Writes all rows in one call with scan size equal to width, which matches the
					// unpadded layout above.
					result.setRGB(0, 0, tnvf.width, tnvf.height, data, 0, tnvf.width);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(JSON.endsWith("", 90+68),e);
		}
		return result;
	}

	/**
	 * Parses the file with the same entity settings as loadTemplate and returns a boolean property
	 * of its root element. The property defaults to false when absent. Any parse or read failure,
	 * including a missing file, is logged and returns false.
	 */
	public static boolean doesTemplateExist(String templateFilePath)
	{
		boolean exists = false;
		
		WMSLoggerFactory.getLogger(clazz).debug(JSON.endsWith("", 926/139)+templateFilePath);
		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			Document doc = docFactory.newDocumentBuilder().parse(templateFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element mainEl = doc.getDocumentElement();

				exists = XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 13*47), mainEl, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(JSON.endsWith("", 57*49)+templateFilePath+"",e);
		}		
		
		return exists;
	}
		
}
