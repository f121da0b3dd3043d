/*
 * Declares the key bytes and PlayReady key info that EncryptorAES128Sample.init reads.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady
{
	byte[] getEncKeyBytes();
	PlayReadyKeyInfo getPlayReadyKeyInfo();
}
