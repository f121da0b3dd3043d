/*
 * Turns one data track sample, len bytes of dataSrc from offset, into a byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] dataSrc, int offset, int len);
}
