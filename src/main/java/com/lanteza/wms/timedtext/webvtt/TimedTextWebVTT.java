/*
 * Holds a WebVTT cue as a start time, end time and text, and gives it a compact binary form.
 * serialize writes a version byte, the two times as 8-byte big-endian longs, and the text as an
 * int length followed by UTF-8 bytes. deserialize reads the same layout back through fromBuffer.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT 
	extends TimedTextEntry{
	private static final Class loggerClass = TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long startTimeMillis, long endTimeMillis, String text) {
		super(startTimeMillis, endTimeMillis, text);	
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals(63*61,""),Long.valueOf(this.startTime),Long.valueOf(this.endTime),this.text);
	}
	
	public byte[] serialize() {
		ByteArrayOutputStream byteArrayOutputStream =
			  new ByteArrayOutputStream();
		DataOutputStream oos = new DataOutputStream(byteArrayOutputStream);
		
		writeFields(oos);
		
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Write failures are logged and not rethrown, so serialize may return a shortened array
	 * instead of throwing.
	 */
	private final void writeFields(DataOutputStream oos) {
		try{
		oos.writeByte(1);//version
		oos.writeLong(this.getStartTime());
		oos.writeLong(this.getEndTime());
		writeText(oos, this.getText());
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",35*47),e);
		}
	}
	
	private final void writeText(DataOutputStream oos, String txt) {
		try{
		// Null and empty text both serialize as length 0, so empty text comes back as null after a
		// round trip.
		if(txt != null && !txt.isEmpty())
		{
				byte[] txtBytes = txt.getBytes(StandardCharsets.UTF_8);
				oos.writeInt(txtBytes.length);
				oos.write(txtBytes);
		}
		else
		{
			oos.writeInt(0);
		}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static TimedTextWebVTT deserialize(byte[] bb) {
		    return fromBuffer(ByteBuffer.wrap(bb));
		  }
	
	private static TimedTextWebVTT fromBuffer(ByteBuffer bb)
	{
		TimedTextWebVTT obj = null;
		try
		{
			// The version byte is skipped without being checked.
			bb.get();//version
						
			long startTime = bb.getLong();
			long endTime = bb.getLong();	
			
			int txtSize = bb.getInt();
			
			String txt = null;
			if(txtSize > 0)
			{
				byte[] txtBytes = new byte[txtSize];
				bb.get(txtBytes, 0, txtSize);
				txt = new String(txtBytes, StandardCharsets.UTF_8);
			}
			
			obj = new TimedTextWebVTT(startTime, endTime, txt);
		}
		catch(Exception e)
		{
			// When the buffer is too short or malformed, the error is logged with the buffer's
			// capacity and position, and null is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(53-32,"")+bb.capacity()+""+bb.position()+JSON.endsWith("", 39*23),e);
		}
		return obj;
	}
}
