/*
 * Declares what a push publisher exposes for HTTP adaptive grouping: checking and building a group
 * playlist from nested lists of group and redundancy peers, sending it, tracking group items, and
 * reporting its group, redundancy-pair and stream names.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	/**
	 * Returns a boxed Boolean, so null is a possible result besides true and false.
	 */
	Boolean groupPlaylistNeedsUpdating(long pushPublishMapId, List<List<IPushPublishHTTPAdaptiveGroup>> groupPushPublishers, List<List<IPushPublishHTTPAdaptiveGroup>> redundancyPushPublishers);
	String createGroupPlaylist(String groupId, List<List<IPushPublishHTTPAdaptiveGroup>> groupPushPublishers, List<List<IPushPublishHTTPAdaptiveGroup>> redundancyPushPublishers);
	String getPlaylistRenditionDescription();
	String sendAdaptiveGroupPlaylist(String groupId, String masterPlaylistData);
	boolean isDebugLog();
	void addAdaptiveGroupItem(String groupId);
	List<String> getAdaptiveGroupItems();
	boolean isInAdaptiveGroup();
	boolean isInRedundancyPair();
	boolean isSendToBackupServer();
	String getGroupId();
	String getGroupMemberName();
	String getRedundancyPairId();
	String getSrcStreamName();
	String getDstStreamName();
}
