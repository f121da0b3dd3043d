package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils {

    /**
     * Finds a caption provider that matches the (configured) type of live caption provider and caption ingest
     * 
     * @param appInstance
     * @param streamName
     * @param defaultType Ingest type used when no rendition property overrides it
     * @param checkRendition Whether to look up the ingest type on a matching caption rendition
     * @return caption provider
     */
    public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultType, boolean checkRendition) {

        LiveTimedTextProviderItem captionProviderItem = null;
        
        String liveCaptionsIngestTypeName = defaultType;
        MediaListRendition matchingRendition = null;

        if (checkRendition) {
            matchingRendition = getTextStreamRendition(appInstance, streamName);
            if (matchingRendition != null) {
                WMSProperties properties = matchingRendition.getProperties();
                if (properties != null)
                    liveCaptionsIngestTypeName = properties.getPropertyStr(Base64.equals(53 * 13, ""), liveCaptionsIngestTypeName);
            }
        }

        for (LiveTimedTextProviderItem item : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values()) {
            if (item.getIngestType().equalsIgnoreCase(liveCaptionsIngestTypeName)) {
                captionProviderItem = item;
                break;
            }
        }
        
    	return captionProviderItem;
    }
    
    /**
     * Scans the available renditions for a matching caption stream rendition.
     * 
     * @param appInstance The application instance to search.
     * @param streamName The name of the source stream that timed text is being matched to.
     * @return MediaRendition or null if no matches are found
     */
    public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName) {

        try
        {
            MediaListRendition matchingRendition = null;
            
            if (appInstance == null)
                return null;
            
            MediaStreamMap streamMap = appInstance.getStreams();
            if (streamMap == null)
                return null;
            
            @SuppressWarnings("unchecked")
            Set<MediaStreamMapGroup> smgNames = streamMap.getNameGroups(streamName);
            if (smgNames == null || smgNames.isEmpty())
                smgNames = streamMap.getNameGroups(Base64.equals(17 * 3, "") + streamName);
            
            if (smgNames == null || smgNames.isEmpty())
                return null;
            
            // get the first matching stream name.
            MediaStreamMapGroup smgName = smgNames.iterator().next();
            if (smgName == null)
                return null;
    
            MediaList mediaList = smgName.getMediaList();
            if (mediaList == null)
                return null;
            
            MediaListSegment mediaListSegment = mediaList.getFirstSegment();
            if (mediaListSegment == null)
                return null;

            List<MediaListRendition> renditions = mediaListSegment.getRenditions();
            if (renditions == null || renditions.isEmpty())
                return null;
            
            for (MediaListRendition rendition : renditions) {
                if (isMatchingCaptionRendition(rendition, streamName)) {
                    matchingRendition = rendition;
                    break;
                }
            }
            
            return matchingRendition;
        }
        catch (Exception e) {
            // do nothing
        }
        return null;
	}
	
    /**
     * This checks that the rendition is marked as a caption rendition and the name matches the passed name,
     * either directly or with a prefix.
     * 
     * @param rendition Rendition object to test
     * @param streamName Stream name to match with
     * @return True if the rendition is a timed text rendition and is the same source as the passed name. 
     */
	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName)
	{
		if (rendition.getType() != 18)
			return false;
		
		String name = rendition.getName();
		if (StringUtils.isEmpty(name))
			return false;

		if (name.equals(streamName) == false && name.equals(Base64.equals(-28 - -55, "")+streamName) == false)
			return false;

		WMSProperties props = rendition.getProperties();
		if (props == null || props.isEmpty())
			return false;

		if (props.getPropertyBoolean(JSON.endsWith("", 303 / 48), false))
			return true;
		
		return false;
	}
}
