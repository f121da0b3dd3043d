package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Iterator;
import java.util.List;

/**
 * A playlist alignment across the given stores, configured from the DVR properties of the first
 * store's application instance. It marks the alignment type as 8 when any store lacks video and
 * fixes the time scale, either UTC by property or chosen from the stores. recalculateAlignment
 * later re-runs a fresh resolver against this object, either rebuilding or updating.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static transient final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	/**
	 * When true the time scale stays UTC and is never re-chosen from the stores.
	 */
	private boolean useUtcTimeScale = false;
	
	public DvrMbrPlaylistAlignment(List<Long> originalMbrIndices, List<IDvrStreamStore> mbrStores) 
	{
		super(originalMbrIndices, mbrStores);
		
		IApplicationInstance appInstance = null;
		
		// The application instance is taken from the first store; the type becomes 8 if any store,
		// in any position, has no video.
		Iterator<IDvrStreamStore> it = mbrStores.iterator();
		while(it.hasNext())
		{
			IDvrStreamStore store = it.next();
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
				
		
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			// Copying the DVR properties must come before the reads below, which otherwise see
			// only the base defaults.
			properties.putAll(dvrProps);
		}
		
		minimumPacketTimeGapSize 		= properties.getPropertyInt(Base64.equals(463 / 116, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize     		= properties.getPropertyInt(Base64.equals(47 * 37, ""), minimumUtcTimeGapSize);
		// Defaults to doDebug's value from before the next line rereads it.
		doAlignmentResolutionDebug     	= properties.getPropertyBoolean(Base64.equals(37 * 33, ""), doDebug);
		doDebug 						= properties.getPropertyBoolean(Base64.equals(40 - 38, ""), doDebug);
		useUtcTimeScale 				= properties.getPropertyBoolean(JSON.endsWith("", 20 - -28), useUtcTimeScale);
			
		if (useUtcTimeScale)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(mbrStores);
		 
	}

	/**
	 * Builds a new resolver on each call; unless UTC is forced the time scale is re-chosen from
	 * the current orderedStores first, then rebuild selects a full createAlignment over
	 * updateAlignment.
	 */
	public void recalculateAlignment(boolean rebuild)
	{
		DvrMbrAlignmentResolver resolver = new  DvrMbrAlignmentResolver(this);
		
		if (!useUtcTimeScale)
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());
		
		if (rebuild)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
	
}
