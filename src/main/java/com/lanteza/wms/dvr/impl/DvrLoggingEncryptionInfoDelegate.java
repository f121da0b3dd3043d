/*
 * Wraps the base encryption-info lookup with logging: the base class computes the encryption info
 * for a chunk, and this delegate only logs what was found and returns it unchanged. The log line
 * depends on the concrete type of the result, with separate cases for no result, Cupertino,
 * PlayReady, CENC and any other type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Log output is written under the logger of DvrEncryptionInfoDelegateFactory, not under this
	 * class.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;


	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channel, int chunkNumber, DvrManifestEntry dme, IHTTPStreamerApplicationContext httpCtx,
			IDvrStreamStore store)
	{
		// The prefix is built before the lookup so every log line carries the channel, stream
		// name, chunk number and manifest entry.
		String msgPrefix = String.format(JSON.endsWith("", 45 * 61), channel, store.getStreamName(), chunkNumber, dme);

		// The result comes entirely from the base class, so logging never changes what callers
		// receive.
		IDvrEncryptionInfo encrInfo = super.getEncryptionInfo(channel, chunkNumber, dme, httpCtx, store);

		// Logging is wrapped so that an exception while formatting or printing the info is only
		// logged as a warning and the result is still returned.
		try
		{
			// Cupertino and CENC results are logged with their validity flag, PlayReady with the
			// key info only, and an unrecognised type with its encryption type.
			if (encrInfo == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(msgPrefix + JSON.endsWith("", 7 * 23));
			}
			else if (encrInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo ci = (CupertinoEncInfo)encrInfo;

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(25 - 3, ""), msgPrefix, ci.isValid(), ci));
			}
			else if (encrInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo ki = (PlayReadyKeyInfo)encrInfo;

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(47 * 31, ""), msgPrefix, ki));
			}
			else if (encrInfo instanceof CencInfo)
			{
				CencInfo di = (CencInfo)encrInfo;

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 125 + 9), msgPrefix, di.isValid(), di));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(JSON.endsWith("", -63 - -59), msgPrefix, encrInfo.getEncryptionType(), encrInfo));
			}
		}
		catch (Exception e)
		{
			// The warning passes the exception so its stack trace is logged along with the prefix
			// and the info object.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(55 * 43, ""), msgPrefix, encrInfo), e);
		}

		return encrInfo;
	}
}
