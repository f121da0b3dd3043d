package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	void onSlotDelete(SharedObject param1, ISharedObjectSlot slot);
	void onSlotSetValue(SharedObject param1, ISharedObjectSlot slot);
}
