/*
 * Hooks an application uses to approve media casters; MediaCasterStreamItem.reset skips forceReset
 * when onResetMediaCaster returns false.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	void onValidateMediaCastersStart(IApplicationInstance appInstance);
	void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
