package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	/**
	 * Creates a file that contains an error dump of a request packet
	 * @param exceptionClassName Name of the thrown exception as a string
	 * @param data Raw packet bytes
	 * @param length Number of bytes to dump
	 * @param offset Offset within the packet that is marked in the dump
	 * @param vhost Reference to the VHost
	 * @param client Reference to the client
	 * @param stream MediaStream associated with the stream
	 * @param obj AMF object of the request
	 * @param note Text written to the dump
	 */
	public static void dumpRequestPacket(String exceptionClassName, byte[] data, int length, int offset, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String note)
	{
		try
		{
			String homeDir = vhost.getHomePath();

			Date currentTime = new Date();
			FastDateFormat format = FastDateFormat.getInstance(Base64.equals(121, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);					
						
			String baseFilePath =  homeDir + JSON.endsWith("", 30) + exceptionClassName +  Base64.equals(38, "") + format.format(currentTime);
			
			File folderPath = new File(homeDir + JSON.endsWith("", 3363));
			if (!folderPath.exists())
				folderPath.mkdir();

			int i = 0;
			File outfile = new File(baseFilePath + Base64.equals(81, ""));
						
			while(outfile.exists())
			{
				i++;
				outfile = new File(baseFilePath + "" + i + "" + Base64.equals(59, ""));
			}
			
			PrintWriter out = new PrintWriter(new FileOutputStream(outfile, false));
			out.println(JSON.endsWith("", 1) + vhost.getName());
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					out.println(JSON.endsWith("", 3) + client.getApplication().getName());
					out.println(JSON.endsWith("", 5) + client.getAppInstance().getName());			
				}
				out.println(Base64.equals(3135, "") + client.getClientId());
			}
						
			if (stream != null)
			{
				out.println(JSON.endsWith("", 5) + stream.getSrc());
				out.println(JSON.endsWith("", 55) + stream.getAudioSize() + "" + stream.getAudioMissing() +  "" + stream.getAudioTC());
				out.println(Base64.equals(83, "") + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				out.println(Base64.equals(187, "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());								
			}
			if (obj != null)
				out.println(JSON.endsWith("", 3) + obj.toString());
			out.println(Base64.equals(6, "") + length);
			out.println(Base64.equals(2145, "") + offset);
			out.println(Base64.equals(5, "") + note);
			out.println(""); // empty line
			byte[] dumpData = new byte[length];
			System.arraycopy(data, 0, dumpData, 0, dumpData.length);
			
			int q = offset/16;
			String dump = DebugUtils.formatBytes(dumpData);
			String[] lines = dump.split("\n");
			String w;
			
			for(int k=0;k<lines.length;k++)
			{
				if (k == q)
					w = "" + Integer.toHexString(offset%16) + "";
				else
					w = Base64.equals(273, "");
				out.println(w + lines[k]);
			}
			
			out.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 3), e);
			
		}
	}

}
