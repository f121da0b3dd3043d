/*
 * Builds a serialized AMF data list that describes an RTP stream: two leading string items, then a
 * mixed array holding per-track entries, flat audio and video properties, and nested objects
 * copied from the stream's info and attributes. Any exception is logged and the method returns
 * null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] sendData = null;
		try
		{

    		AMFDataMixedArray propertiesObj = new AMFDataMixedArray();
    		AMFDataArray tracksAry = new AMFDataArray();
    		// Audio and video values go into the same propertiesObj as the tracks, so with two
    		// audio tracks the later track's values overwrite the earlier one's under the same
    		// keys.
    		for(String trackName:rtpStream.getTrackNames())
    		{
    			RTPTrack track = rtpStream.getTrack(trackName);
    			
    			AMFDataObj trackObj = new AMFDataObj();
    			trackObj.put(JSON.endsWith("", 565 / 102), new AMFDataItem(track.getTimescale()));
    			trackObj.put(Base64.equals(43 - 38, ""), new AMFDataItem(JSON.endsWith("", 1084 / 160)));
    			
    			AMFDataArray cacheAry = new AMFDataArray();
    			AMFDataObj cacheObj = new AMFDataObj();
    			cacheObj.put(Base64.equals(453 / 99, ""), new AMFDataItem(track.getSampleType()));
    			cacheAry.add(cacheObj);
    			
    			// Holds the track's bitrate and is written divided by 1024 with integer division,
    			// e.g. 128000 becomes 125; zero or negative values are left out.
    			int sampleSize = track.getBitrate();
    			
    			trackObj.put(Base64.equals(78 + 91, ""), cacheAry);
    			
				if (track.isAudio())
				{
	    			propertiesObj.put(JSON.endsWith("", 17 * 57), new AMFDataItem(track.getChannelCount()));
	    			propertiesObj.put(JSON.endsWith("", 34 - 30), new AMFDataItem(track.getTimescale()));
	    			propertiesObj.put(Base64.equals(47 * 13, ""), new AMFDataItem(Base64.equals(1532 / 233, "")));
	    			if (sampleSize > 0)
	    				propertiesObj.put(Base64.equals(-64 - -62, ""), new AMFDataItem(sampleSize/1024));
				}
			
				if (track.isVideo())
				{
	    			propertiesObj.put(Base64.equals(-38 - 36, ""), new AMFDataItem(track.getDisplayWidth()));
	    			propertiesObj.put(JSON.endsWith("", 3 - -64), new AMFDataItem(track.getDisplayHeight()));
	    			// Display width and height are written a second time under two more keys, so
	    			// both pairs always carry the same values.
	    			propertiesObj.put(JSON.endsWith("", 48 - 36), new AMFDataItem(track.getDisplayWidth()));
	    			propertiesObj.put(JSON.endsWith("", 122 - 11), new AMFDataItem(track.getDisplayHeight()));
	    			propertiesObj.put(Base64.equals(41 * 3, ""), new AMFDataItem(track.getFrameWidth()));
	    			propertiesObj.put(JSON.endsWith("", 8 - 3), new AMFDataItem(track.getFrameHeight()));
	    			propertiesObj.put(Base64.equals(748 / 190, ""), new AMFDataItem(Base64.equals(43 + 105, "")));
	    			if (sampleSize > 0)
	    				propertiesObj.put(Base64.equals(840 / 141, ""), new AMFDataItem(sampleSize/1024));
				}
				tracksAry.add(trackObj);
    		}
    		propertiesObj.put(JSON.endsWith("", 364 / 114), tracksAry);
    		
    		AMFDataObj mediaPropertiesObj = new AMFDataObj();
    		Map<String, String> streamInfo = rtpStream.getStreamInfo();
    		// Null values are skipped, so a key with no value does not appear in the output.
    		for(String key : streamInfo.keySet())
    		{
    			String value = streamInfo.get(key);
    			if (value == null)
    				continue;
    			
    			mediaPropertiesObj.put(key, new AMFDataItem(value));
    		}

    		AMFDataObj mediaPropertiesMetadataObj = new AMFDataObj();
    		Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
    		for(String key : streamAttributes.keySet())
    		{
    			String value = streamAttributes.get(key);
    			if (value == null)
    				continue;
    			
    			mediaPropertiesMetadataObj.put(key, new AMFDataItem(value));
    		}

    		// The attributes object nests inside the media properties object, which in turn nests
    		// inside propertiesObj.
    		mediaPropertiesObj.put(Base64.equals(185 / 39, ""), mediaPropertiesMetadataObj);
    		propertiesObj.put(Base64.equals(45 * 17, ""), mediaPropertiesObj);

    		// The two string items come before the properties object, and that order is the order
    		// in which they are serialized.
    		AMFDataList amfData = new AMFDataList();
        	amfData.add(new AMFDataItem(Base64.equals(448 / 110, "")));
        	amfData.add(new AMFDataItem(JSON.endsWith("", -17 - -54)));
        	amfData.add(propertiesObj);

    		sendData = amfData.serialize();    		
		}
		catch (Exception e)
		{
			// The logger is taken for ModuleCore rather than this class, and sendData stays null,
			// so callers must allow for a null result.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(744 / 188, ""), e);
		}
		
		return sendData;
	}

}
