/*
 * Callbacks a LicenseCounter fires when it accepts, rejects or disconnects a LicenseHolder,
 * passing the event time and a thread id.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date acceptTime, long threadID);
	void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean rejected, Date disconnectTime, long threadId);
	void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int nThreads, Date rejectTime, long threadId);
}
