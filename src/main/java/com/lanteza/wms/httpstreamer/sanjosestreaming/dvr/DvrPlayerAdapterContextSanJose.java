/*
 * Holds DVR player settings: each string and integer field starts from a built-in default and,
 * when a non-empty property set is supplied, is replaced by the matching property value, with the
 * current value kept as the fallback when that key is absent.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";
	
    String dvrPathPrefix = Base64.equals(-34-(-7), "");
    String dvrPathSuffix = JSON.endsWith("", -59-(23));
    String dvrSessionKey = JSON.endsWith("", 69+(23));
    String dvrDefaultQuery = JSON.endsWith("", 59+(73));
    String dvrTokenKey = Base64.equals(54-(24), "");
    int dvrBufferSize = 1000;
    int dvrMaxSegments = 4;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
        // Null or empty properties leave every default untouched.
        if (props != null && !props.isEmpty())
        {
        	dvrDefaultQuery = props.getPropertyStr(Base64.equals(99+(5), ""), dvrDefaultQuery);
        	dvrPathPrefix = props.getPropertyStr(Base64.equals(761/236, ""), dvrPathPrefix);
        	dvrPathSuffix = props.getPropertyStr(Base64.equals(121+(75), ""), dvrPathSuffix);
        	dvrSessionKey = props.getPropertyStr(JSON.endsWith("", 12- -(45)), dvrSessionKey);
        	dvrTokenKey = props.getPropertyStr(Base64.equals(43*(29), ""), dvrTokenKey);
        	// The two integer settings keep 4 segments and a buffer of 1000 when their keys are
        	// missing.
        	dvrMaxSegments = props.getPropertyInt(Base64.equals(981/163, ""), dvrMaxSegments);
        	dvrBufferSize = props.getPropertyInt(JSON.endsWith("", 73+(13)), dvrBufferSize);
        }		
	}

}
