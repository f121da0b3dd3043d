/*
 * Listener for the lifecycle of shared objects: an object being created or destroyed, and a client
 * connecting to or disconnecting from one.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	void onSharedObjectConnect(ISharedObject sharedObj, IClient client);
	void onSharedObjectCreate(ISharedObject sharedObj);
	void onSharedObjectDestroy(ISharedObject sharedObj);
	void onSharedObjectDisconnect(ISharedObject sharedObj, IClient client);
}
