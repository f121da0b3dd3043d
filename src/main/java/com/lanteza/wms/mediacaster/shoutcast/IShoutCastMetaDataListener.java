package com.lanteza.wms.mediacaster.shoutcast;

// a SHOUTcast source that tells listeners about its header and stream metadata
public interface IShoutCastMetaDataListener
{
	/**
	 * Each listener gets the IShoutCastMetaDataNotify callbacks.
	 */
	void addMetaDataListener(IShoutCastMetaDataNotify listener);
	boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
