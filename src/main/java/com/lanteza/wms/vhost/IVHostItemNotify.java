/*
 * Listener told when a VHostItem is created, destroyed or updated.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	void onVHostItemCreate(VHostItem vhostItem);
	void onVHostItemDestroy(VHostItem vhostItem);
	void onVHostItemUpdate(VHostItem vhostItem);
}
