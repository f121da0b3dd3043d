/*
 * Callbacks told when a module item is loaded and when it is unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	void onModuleLoad(ModuleItem module);
	void onModuleUnload(ModuleItem module);
}
