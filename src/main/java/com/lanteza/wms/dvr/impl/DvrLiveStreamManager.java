/*
 * Manages a DVR live stream whose store type depends on whether storage is configured: with
 * storage, streams get recordable stores and archived recordings are loaded during init, and
 * without it they get repeater stores. The base class supplies the shared state used here
 * (hasStorage, the loader class name, the stream and store fields), and init must run before
 * loadRecordings.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

@SuppressWarnings("unused")
public class DvrLiveStreamManager extends DvrStreamManagerBase
    implements IDvrStreamManager
{
    private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;


    public DvrLiveStreamManager()
    {
        super();
    }

    @Override
    public void init(String appName, String appInstanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem parent)
    {
        super.init(appName, appInstanceName, appInstance, parent);

        // Loading only happens after the base init has set hasStorage, so a manager without
        // storage never creates a recordings loader.
        if (hasStorage)
        {
            loadRecordings();
        }
    }


    public void loadRecordings()
    {
        // The guard repeats the init check so a direct call on a manager without storage logs a
        // warning instead of loading.
        if (!hasStorage)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 23 * 49), JSON.endsWith("", 1217 / 184), getContextStr()));
            return;
        }
        // The loader is built from the configured class name, and a null result means nothing is
        // loaded and no error is raised here.
        IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
        if (loader != null)
        {
            loader.loadArchivedRecordings();
        }
    }

    protected IDvrStreamStore constructStreamStore(String streamName)
    {
        // Every store built for a stream follows the same hasStorage flag, so one manager never
        // mixes recordable and repeater stores.
        return hasStorage//
            ? new DvrRecordableStreamStore(this, streamName)//
            : new DvrRepeaterStreamStore(this, streamName);
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The format also receives the storage, repeater and recorder flags, the stream collection
        // and the next version counter.
        return String.format(JSON.endsWith("", 51 * 41), Base64.equals(654 / 114, ""), streamName, streamingStore,
            recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
    }

}
