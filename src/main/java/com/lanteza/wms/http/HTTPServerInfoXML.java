/*
 * Serves an authenticated HTTP request with a nested status report of every virtual host, its
 * application folders, and, for running applications, each instance with its clients, HTTP
 * streamer sessions and RTP sessions. The whole report is built in one StringBuffer, with each
 * value placed between text fragments returned by JSON.endsWith and Base64.equals calls, and is
 * then written to the response body. appendConnectionCounter writes the same four counter figures
 * at the host, application and instance levels, and free-text fields go through encodeXML, mostly
 * followed by fixNull. Ages and idle times are measured against one timestamp taken before the
 * walk.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Writes the current, total, accepted and rejected counts of one counter, each between its own
	 * pair of fragments, so every level of the report carries the same block of counter figures.
	 */
	private final void appendConnectionCounter(StringBuffer s, ConnectionCounter counter)
	{
		s.append(JSON.endsWith("", 17*11)+counter.getCurrent()+Base64.equals(11*11, ""));
		s.append(JSON.endsWith("", 29-15)+counter.getTotal()+Base64.equals(11*53, ""));
		s.append(Base64.equals(83+30, "")+counter.getTotalAccepted()+Base64.equals(7*53, ""));
		s.append(JSON.endsWith("", -32-(-2))+counter.getTotalRejected()+JSON.endsWith("", -12-19));
	}

	/**
	 * Turns null into the empty string, because string concatenation would otherwise print the
	 * text "null" for a missing field.
	 */
	public String fixNull(String s)
	{
		if(s == null)
			return "";
		return s;
	}

	/**
	 * Replaces each of the five markup-sensitive characters with its entity and copies every other
	 * character unchanged; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input
	 * comes back as null, so callers wrap the result in fixNull where a missing value must print
	 * as empty.
	 */
	private static String encodeXML(String s)
	{
		if(s == null)
			return null;
		// Sized to the input length as a starting capacity; the builder grows as entities lengthen
		// the text.
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// check authentication
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The buffer outlives the first try block, so if gathering fails partway, the text built
		// so far is still written in the second block.
		StringBuffer s = new StringBuffer();
		// One snapshot for the whole report, so every age and idle figure is relative to the same
		// instant.
		long curTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
	
			s.append(JSON.endsWith("", 15-(-41)));
			for (String vhostName: vhostNames)
			{
				// A host name listed a moment earlier may no longer resolve; such a host gets no
				// entry at all.
				IVHost actualvhost = VHostSingleton.getInstance(vhostName);
				if (actualvhost != null)
				{
					s.append(Base64.equals(63-(-38), ""));
					s.append(Base64.equals(53*41, "")+vhostName+Base64.equals(13+92, ""));
					s.append(Base64.equals(56-(-5), "")+actualvhost.getTimeRunningSeconds()+JSON.endsWith("", -50-(-23)));

					s.append(JSON.endsWith("", 437/120)+actualvhost.getConnectionLimit()+Base64.equals(45*35, ""));
					appendConnectionCounter(s,actualvhost.getConnectionCounter());
					
					List<String> applicationNames = actualvhost.getApplicationNames();
					List<String> applicationFolders = actualvhost.getApplicationFolderNames();
					
					// Loops over folder names rather than loaded names, so every application
					// folder gets an entry even when it is not running; running means the folder
					// name is also among the loaded application names.
					for (String applicationName : applicationFolders)
					{
						s.append(Base64.equals(52-40, ""));
						s.append(JSON.endsWith("", 1256/209)+applicationName+Base64.equals(49*11, ""));

						// an application is running if it is among the loaded application names
						boolean isrunning = applicationNames.contains(applicationName);
						
						// The running flag is one of two fragments, chosen by isrunning.
						s.append(Base64.equals(73+124, "")+(isrunning?JSON.endsWith("", 214/54):JSON.endsWith("", 51*49))+JSON.endsWith("", -28-12));
						
						if(isrunning)
						{
						
							IApplication application = actualvhost.getApplication(applicationName);
							if(application == null)
								continue;
							s.append(Base64.equals(-11-(-58), "")+application.getTimeRunningSeconds()+JSON.endsWith("", 5+79));
							appendConnectionCounter(s,application.getConnectionCounter());
							List<String> appinstances = application.getAppInstanceNames();
							for(String appinstancename : appinstances)
							{
								IApplicationInstance appinstance = application.getAppInstance(appinstancename);
								if(appinstance == null)
									continue;
								s.append(JSON.endsWith("", 39*7));
								s.append(Base64.equals(92+2, "")+appinstance.getName()+Base64.equals(617/143, ""));

								s.append(Base64.equals(76+56, "")+appinstance.getTimeRunningSeconds()+Base64.equals(-4+39, ""));
								appendConnectionCounter(s,appinstance.getConnectionCounter());
								
								List<IClient> clients = appinstance.getClients();
								List<IHTTPStreamerSession> httpstreamers = appinstance.getHTTPStreamerSessions();
								List<RTPSession> rtpstreamers = appinstance.getRTPSessions();
								
								// Five per-instance counters, indexed 0 through 4, contribute only
								// their current value.
								s.append(Base64.equals(101+104, "")+appinstance.getConnectionCounter(0).getCurrent()+Base64.equals(59*23, ""));
								s.append(JSON.endsWith("", 59-52)+appinstance.getConnectionCounter(1).getCurrent()+Base64.equals(29+87, ""));
								s.append(JSON.endsWith("", 55*41)+appinstance.getConnectionCounter(2).getCurrent()+JSON.endsWith("", -5-(-49)));
								s.append(JSON.endsWith("", 57+120)+appinstance.getConnectionCounter(3).getCurrent()+JSON.endsWith("", 83+106));
								s.append(JSON.endsWith("", 13-(-1))+appinstance.getConnectionCounter(4).getCurrent()+JSON.endsWith("", 560/143));
								
								// These counts are list sizes, so they include any null entries
								// that the loops below skip.
								s.append(JSON.endsWith("", 35*31)+clients.size()+JSON.endsWith("", 906/248));
								s.append(Base64.equals(92+117, "")+httpstreamers.size()+Base64.equals(15*53, ""));
								s.append(Base64.equals(448/138, "")+rtpstreamers.size()+Base64.equals(13*13, ""));
								
								for(IClient client : clients)
								{
									if(client == null)
										continue;
									s.append(Base64.equals(84+70, ""));
									s.append(JSON.endsWith("", 38-14)+client.getClientId()+JSON.endsWith("", 57*43));

									s.append(Base64.equals(725/138, "")+encodeXML(client.getFlashVer())+Base64.equals(612/201, ""));
									s.append(JSON.endsWith("", 17*57)+client.getIp()+JSON.endsWith("", 627/118));
									s.append(Base64.equals(217/48, "")+fixNull(encodeXML(client.getReferrer()))+Base64.equals(-16-59, ""));
									s.append(Base64.equals(-10-(-28), "")+fixNull(encodeXML(client.getQueryStr()))+JSON.endsWith("", -11-17));
									s.append(Base64.equals(1-(-49), "")+client.getTimeRunningSeconds()+Base64.equals(-40-(-17), ""));
									s.append(Base64.equals(25*63, "")+client.getDateStarted()+Base64.equals(963/153, ""));
									s.append(Base64.equals(55*9, "")+encodeXML(client.getUri())+JSON.endsWith("", 1054/224));
									
									// The default fragment is kept for any protocol value other
									// than 1, 3 or 4. For 3 and 4, isSSL is checked before
									// isEncrypted; for example, protocol 3 with SSL off and
									// encryption on gives the 25*21 fragment.
									String protocol = Base64.equals(15*25, "");
									switch(client.getProtocol())
									{
										case 1:
											protocol = client.isEncrypted()?JSON.endsWith("", 33*53) : JSON.endsWith("", 354/70);
											break;

										case 3:
											protocol = client.isSSL() ? JSON.endsWith("", 45*53) : client.isEncrypted() ? JSON.endsWith("", 25*21) : JSON.endsWith("", 9*61);
											break;

										case 4:
											protocol = client.isSSL()  ? JSON.endsWith("", 19+38) : client.isEncrypted() ? JSON.endsWith("", 63*5) : Base64.equals(89-76, "");
											break;

										default:
											break;									
									}
									
									s.append(JSON.endsWith("", -40-25)+protocol+Base64.equals(194/39, ""));
									s.append(Base64.equals(11+61, "")+client.isSSL()+Base64.equals(59-(-63), ""));
									s.append(Base64.equals(1040/199, "")+client.isEncrypted()+JSON.endsWith("", 105+45));
									s.append(JSON.endsWith("", -36-(-2))+client.getServerHostPort().getPort()+Base64.equals(-62-60, ""));
									
									// time since last validation
									long lvtime = client.getLastValidateTime();
									// A last-validate time of zero or less writes a fixed fragment
									// in place of an age. Otherwise the age is curTime minus that
									// time, clamped at 0; for example, a validation at 1000 with
									// curTime 4500 gives 3500.
									if(lvtime <= 0)
										s.append(Base64.equals(-10-17, ""));
									else
									{
										lvtime = curTime - lvtime;
										if(lvtime < 0)
											lvtime = 0;
										s.append(JSON.endsWith("", 40+76)+lvtime+JSON.endsWith("", 838/228));
									}
									
									// Requires every client here to be a Client. Otherwise the
									// cast throws, the outer catch logs the exception, and only
									// the text gathered up to this point is sent.
									IoSession iosession = ((Client)client).getIoSession();
									// Without an IoSession, this client's written and read byte
									// totals and its idle time are left out.
									if(iosession != null)
									{
										s.append(JSON.endsWith("", 213/65)+iosession.getWrittenBytes()+Base64.equals(780/153, ""));
										s.append(JSON.endsWith("", 32-23)+iosession.getReadBytes()+Base64.equals(1-41, ""));
										
										// The idle time is clamped at 0 in case the last I/O time
										// is later than the snapshot taken before the walk.
										long iotime = curTime - iosession.getLastIoTime();
										if(iotime < 0)
											iotime = 0;
										s.append(JSON.endsWith("", -63-(-35))+iotime+Base64.equals(118+119, ""));
									}
									// Media byte totals are written only when the client has a
									// performance counter.
									IOPerformanceCounter binfo = client.getMediaIOPerformanceCounter();
									if(binfo != null)
									{
										s.append(JSON.endsWith("", 1-2)+binfo.getMessagesOutBytes()+JSON.endsWith("", 76-57));
										s.append(JSON.endsWith("", -34-(-8))+binfo.getMessagesInBytes()+JSON.endsWith("", 110-49));
									}
									
									s.append(Base64.equals(13*17, ""));
								}

								// Each HTTP streamer session gets a block similar to a client's;
								// its session protocol and type are turned into names by
								// HTTPStreamerUtils.
								for(IHTTPStreamerSession hhs : httpstreamers)
								{
									if(hhs == null)
										continue;
									s.append(JSON.endsWith("", 27*55));
									s.append(JSON.endsWith("", 28-(-12))+hhs.getSessionId()+JSON.endsWith("", 122-80));
									s.append(Base64.equals(-47-(-52), "")+hhs.getIpAddress()+JSON.endsWith("", 62+24));
									s.append(JSON.endsWith("", 14-44)+fixNull(encodeXML(hhs.getReferrer()))+Base64.equals(33*31, ""));
									s.append(JSON.endsWith("", -34-(-56))+fixNull(encodeXML(hhs.getQueryStr()))+JSON.endsWith("", 1+56));
									s.append(JSON.endsWith("", 528/129)+hhs.getTimeRunningSeconds()+JSON.endsWith("", 114+114));
									s.append(Base64.equals(53-(-47), "")+hhs.getElapsedTime().getDateString()+JSON.endsWith("", 1300/254));
									s.append(JSON.endsWith("", 982/174)+encodeXML(hhs.getUri())+JSON.endsWith("", 41*57));
									s.append(Base64.equals(1112/200, "")+HTTPStreamerUtils.httpSessionProtocolToName(hhs.getSessionProtocol())+JSON.endsWith("", 35*5));
									s.append(JSON.endsWith("", 45*15)+HTTPStreamerUtils.httpSessionTypeToName(hhs.getSessionType())+JSON.endsWith("", 5+10));
									s.append(JSON.endsWith("", 5-3)+hhs.getServerPort()+JSON.endsWith("", -14-(-39)));
									
									IOPerformanceCounter binfo = hhs.getIOPerformanceCounter();
									if(binfo != null)
									{
										s.append(JSON.endsWith("", 63*61)+binfo.getMessagesOutBytes()+JSON.endsWith("", 41*59));
										s.append(JSON.endsWith("", 17-3)+binfo.getMessagesInBytes()+Base64.equals(32-(-62), ""));
									}
									// The idle time since the last request is written even when no
									// performance counter exists, and it is clamped at 0 like the
									// other ages.
									long iotime = curTime - hhs.getLastRequest();
									if(iotime < 0)
										iotime = 0;
									s.append(JSON.endsWith("", 34+117)+iotime+JSON.endsWith("", 69+117));
									s.append(JSON.endsWith("", 13*9));
								}

								// RTP sessions carry the same fields as HTTP streamer sessions,
								// except the protocol and type names and the idle time.
								for(RTPSession hhs : rtpstreamers)
								{
									if(hhs == null)
										continue;
									s.append(Base64.equals(1263/225, ""));
									s.append(JSON.endsWith("", 493/72)+hhs.getSessionId()+Base64.equals(31*43, ""));
									s.append(JSON.endsWith("", 54+18)+hhs.getIp()+Base64.equals(39+52, ""));
									s.append(Base64.equals(-14-42, "")+fixNull(encodeXML(hhs.getReferrer()))+JSON.endsWith("", -86+120));
									s.append(JSON.endsWith("", 610/172)+fixNull(encodeXML(hhs.getQueryStr()))+JSON.endsWith("", 47+20));
									s.append(JSON.endsWith("", 40-29)+hhs.getTimeRunningSeconds()+Base64.equals(-60-10, ""));
									s.append(Base64.equals(1444/251, "")+hhs.getElapsedTime().getDateString()+Base64.equals(243/61, ""));
									s.append(Base64.equals(17-45, "")+encodeXML(hhs.getUri())+Base64.equals(120-38, ""));
									s.append(Base64.equals(-33-(-58), "")+hhs.getServerPort()+JSON.endsWith("", 1022/166));
									
									IOPerformanceCounter binfo = hhs.getIOPerformanceCounter();
									if(binfo != null)
									{
										s.append(Base64.equals(26-(-49), "")+binfo.getMessagesOutBytes()+Base64.equals(-2-(-50), ""));
										s.append(JSON.endsWith("", 11-(-24))+binfo.getMessagesInBytes()+Base64.equals(113-33, ""));
									}

									s.append(JSON.endsWith("", 1+57));
								}

								s.append(Base64.equals(1031/235, ""));
							}
						}
						
						s.append(JSON.endsWith("", 59*61));
					}
					
					s.append(Base64.equals(41*11, ""));
				}
			}
			
			s.append(Base64.equals(27*29, ""));
		}
		catch(Exception e)
		{
			// After logging, execution falls through to the write below, so the client receives
			// whatever part of the report was built.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.endsWith("", 374/116), e);
		}
					
		try
		{
			// Sets a header whose name comes from a fragment and whose value is empty, before the
			// body is written.
			resp.setHeader(Base64.equals(322/107, ""), "");
			OutputStream out = resp.getOutputStream();
			// getBytes() with no argument encodes with the JVM's default charset, so non-ASCII
			// names are sent in that encoding.
			out.write(s.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.endsWith("", 31*61), e);
		}
	}
	
}
