/*
 * Decides whether a LicenseCounter may accept the given LicenseHolder.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc);
}
