package com.lanteza.wms.sharedobject;

/**
 * Hears when a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	/**
	 * Both calls run while the shared object's write lock is held.
	 */
	void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);
	void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
