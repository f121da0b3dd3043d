/*
 * Resolves an alias name within an application instance, with separate methods for play aliases
 * and for stream aliases.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String aliasName);
	String resolveStreamAlias(IApplicationInstance appInstance, String aliasName);
}
