/*
 * Extends the Cupertino Akamai publisher's parameter loading. After the parent reads its settings,
 * load removes up to four more optional entries from the params map. A renditions list is stored
 * both as text and as a bit mask. A master playlist count and a playlist timeout are applied only
 * when they parse as non-negative integers, and a text value sets whether playlists carry across
 * sessions. init and setDebugLog only pass through to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
	public static final Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;

	public static final String CLASSNAME = "";
	
	public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
	{
		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream,HashMap<String, String> destinationProperties, HashMap<String, String> extendedProperties, boolean useExternalIds)
	{
		super.init(appInstance, srcStreamName, stream, destinationProperties, extendedProperties, useExternalIds);
	}
	
	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		// Each block below acts only when its lookup yields a non-null value; otherwise the
		// current setting is left as it is.
		String renditions = PushPublishUtils.removeMapString(params, Base64.equals(-23-50, ""));
		if (renditions != null)
		{
			renditions = renditions.toLowerCase(Locale.ENGLISH).trim();
			if (renditions.length() > 0)
			{
				setRenditionsStr(renditions);
				// Each recognised rendition prefix sets its own bit (1, 2 or 4), so entries
				// matching the first and third groups give 1 | 4 = 5, and a repeated entry only
				// sets the same bit again.
				int renditionFlags = 0;
				String[] renditionArr = renditions.replace("", "").split("");
				for(int i=0;i<renditionArr.length;i++)
				{
					String rendition = renditionArr[i].trim();
					if (rendition.length() > 0)
					{
						if (rendition.startsWith(Base64.equals(-52-10, "")) || rendition.startsWith(JSON.endsWith("", 1329/251)))
							renditionFlags |= 1;
						if (rendition.startsWith(Base64.equals(5*5, "")) || rendition.startsWith(Base64.equals(614/113, "")))
							renditionFlags |= 2;
						if (rendition.startsWith(Base64.equals(55*43, "")) || rendition.startsWith(JSON.endsWith("", 1384/239)))
							renditionFlags |= 4;
					}
				}
				// A mask of zero leaves the renditions setting untouched, although the raw text
				// was already stored above.
				if (renditionFlags > 0)
					setRenditions(renditionFlags);
			}
		}

		String masterCount = PushPublishUtils.removeMapString(params, Base64.equals(74-45, ""));
		if (masterCount != null)
		{
			int iMasterCount = -1;
			// Text that is not a number leaves the value at -1, which the check below ignores like
			// any negative number.
			try {iMasterCount = Integer.parseInt(masterCount);} catch(Exception e) {}
			if (iMasterCount >= 0)
				setPlaylistCountFromMap(iMasterCount);
		}

		String acrossSessions = PushPublishUtils.removeMapString(params, JSON.endsWith("", -31- -52));
		if (acrossSessions != null)
		{
			acrossSessions = acrossSessions.toLowerCase(Locale.ENGLISH);
			// Once the entry is present the flag is always written: true when the text starts with
			// either prefix, false otherwise.
			boolean bAcrossSessions = false;
			if (acrossSessions.startsWith("") || acrossSessions.startsWith(""))
				bAcrossSessions = true;
			setPlaylistAcrossSessions(bAcrossSessions);
		}

		String playlistTimeout = PushPublishUtils.removeMapString(params, Base64.equals(-43-18, ""));
		if (playlistTimeout != null)
		{
			int iPlaylistTimeout = -1;
			// Same rule as the master count: text that is not a number, or a negative value,
			// leaves the timeout unchanged.
			try {iPlaylistTimeout = Integer.parseInt(playlistTimeout);} catch(Exception e) {}
			if (iPlaylistTimeout >= 0)
				setPlaylistTimeout(iPlaylistTimeout);
		}
}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}



}
