/*
 * One ID3v2 frame: id, flags and sizes, plus reading and writing its body and the whole frame.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	void deserializeBody(byte[] buf, int pos, int len);
	int getBodySize();
	int getFlags();
	String getIdStr();
	String getMapIdStr();
	int getSize();
	int serialize(byte[] buf, int pos);
	int serializeBody(byte[] buf, int off);
	void setFlags(int flags);
	void setIdStr(String str);
}
