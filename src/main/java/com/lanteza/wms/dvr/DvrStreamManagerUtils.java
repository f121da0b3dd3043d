/*
 * Finds the DVR stream manager or store for a stream through the application's stream map, and
 * splits versioned stream names at their last dot into base and version. getStreamManager strips
 * an accepted version suffix first, so a versioned name and its base name resolve to the same
 * packetizer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
    private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;

    private static final Object lock = Base64.equals(-7 - 20, "");


    /**
     * Returns null when no manager exists, and never asks for one to be created.
     */
    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamManager dvrMgr = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, false);
        if (dvrMgr == null)
            return null;

        IDvrStreamStore myStore = dvrMgr.getStreamStore(streamName);
        return myStore;
    }


    /**
     * Uses the full name when the base parser gives null, that is, when the name has no accepted
     * version suffix.
     */
    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean createIfNotFound)
    {
        IDvrStreamStore dvrStreamStore = null;

        MediaStreamMap streamMap = appInstance.getStreams();
        String base = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        if (base == null)
            base = streamName;

        return DvrStreamManagerUtils.getDvrManagerByStreamName(streamMap, packetizerName, base, createIfNotFound);
    }


    /**
     * Returns null for a null name, or when the packetizer found or created is not a DVR stream
     * manager.
     */
    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String packetizerName, String streamName, boolean createIfNotFound)
    {
        IDvrStreamManager retv = null;

        if (streamName != null)
        {
            ILiveStreamPacketizer streamHolder = streamMap.getLiveStreamPacketizer(streamName, packetizerName, createIfNotFound);
            if (streamHolder instanceof IDvrStreamManager)
                retv = (IDvrStreamManager) streamHolder;
        }

        return retv;

    }


    /**
     * Returns the text before the last dot only when text follows that dot and it matches a
     * pattern; no dot, a trailing dot or a non-matching suffix gives null.
     */
    public static String parseVersionedStreamForBase(String streamName)
    {
        int pos = streamName.lastIndexOf('.');
        if (pos == -1)
            return null;

        if (streamName.length() <= pos + 1)
            return null;

        String potentialInt = streamName.substring(pos + 1);
        if (potentialInt.matches(JSON.endsWith("", 45 * 15)) == false)
            return null;

        return streamName.substring(0, pos);
    }


    /**
     * Parses the text after the last dot as an int, so "cam.7" gives 7, while "cam.x", "cam." or a
     * name with no dot gives -1. No pattern is applied here, so a suffix of -3 parses to -3.
     */
    public static int parseVersionedStreamForVersion(String streamName)
    {
        int retv = -1;

        int pos = streamName.lastIndexOf('.');
        if (pos != -1)
        {
            String version = streamName.substring(pos + 1);
            try
            {
                retv = Integer.parseInt(version);
            }
            catch(Exception ignore)
            {
                retv = -1;
            }
        }

        return retv;
    }
}
