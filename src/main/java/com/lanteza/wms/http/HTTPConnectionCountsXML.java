/*
 * Builds a text report of live counts after HTTP authentication and writes it as the response
 * body. It walks the server, each virtual host, each application and each application instance. In
 * default mode it nests connection counters, byte rates and running times at every level and lists
 * per-stream rows inside each instance. In streams-only mode, chosen by a property or a query
 * parameter, it emits one flat record per stream naming its vhost, application and instance. A
 * stream's row merges play counts, HTTP streamer session counts for indices 0, 1, 2 and 4 and RTP
 * session counts, plus their sum.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable running total shared by the addCount calls for one stream, so each count can be
	 * printed and also summed.
	 */
	class MyCounter
	{
		int count = 0;
	};
	
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
	    sb.append(JSON.endsWith("", -5 - -14) + cc.getCurrent() + JSON.endsWith("", 31 * 49));
	    sb.append(JSON.endsWith("", 19 * 13) + cc.getTotal() + JSON.endsWith("", 31 * 57));
	    sb.append(Base64.equals(-9 - 14, "") + cc.getTotalAccepted() + Base64.equals(3 * 3, ""));
	    sb.append(Base64.equals(-52 - -6, "") + cc.getTotalRejected() + JSON.endsWith("", 938 / 161));
	}

	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioc)
	{
	    sb.append(JSON.endsWith("", 745 / 209) + ioc.getMessagesInBytesRate() + Base64.equals(602 / 122, ""));
	    sb.append(Base64.equals(530 / 78, "") + ioc.getMessagesOutBytesRate() + JSON.endsWith("", 23 * 39));
	}

	/**
	 * Treats a missing map entry as zero, adds it to the running total and returns it for
	 * printing; entries 3, null and 2 print as 3, 0, 2 with a total of 5.
	 */
	private final int addCount(Integer count, MyCounter myCounter)
	{
		int c = (count == null) ? 0 : count.intValue();
		myCounter.count += c;
		return c;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		Map<String,String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		

        // The property turns streams-only mode on by default; the query parameter can only switch
        // it on, never off, and its value is ignored.
        boolean streamsOnlyFlag = properties.getPropertyBoolean(JSON.endsWith("", 58 - -56), false);
        if (params.containsKey(JSON.endsWith("", 16 - -62)))
            streamsOnlyFlag = true;

		try
		{
			List<String> vHostNames = VHostSingleton.getVHostNames();
			sb.append(JSON.endsWith("", 3 * 3));

			IServer server = Server.getInstance();
			if (!streamsOnlyFlag)
			{
				appendConnectionCounts(sb, server.getConnectionCounter());
				appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
			}

			for (String vHostName : vHostNames)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vHostName);
				// A host that has gone between listing and lookup returns null and is skipped;
				// applications and instances get the same guard below.
				if (vhost2 != null)
				{
					if (!streamsOnlyFlag)
					{
						sb.append(JSON.endsWith("", -35 - -23));
						// Names are URL-encoded before being placed in the text, so characters
						// such as < or & in a name come out percent-escaped.
						sb.append(Base64.equals(85 + 59, "") + URLEncoder.encode(vHostName, Base64.equals(64 + 110, "")) + JSON.endsWith("", 55 * 49));
						sb.append(JSON.endsWith("", -1 - -54) + vhost2.getTimeRunningSeconds() + Base64.equals(-52 - -15, ""));
						sb.append(Base64.equals(1123 / 240, "") + vhost2.getConnectionLimit() + JSON.endsWith("", 40 - 24));
						appendConnectionCounts(sb, vhost2.getConnectionCounter());
						appendIoPerformanceCounts(sb, vhost2.getIoPerformanceCounter());
					}

					List<String> appNames = vhost2.getApplicationNames();

					for (String appName : appNames)
					{
						IApplication application = vhost2.getApplication(appName);
						
						if (application == null)
							continue;
						
						if (!streamsOnlyFlag)
						{
							sb.append(JSON.endsWith("", 59 * 29));
							sb.append(Base64.equals(59 * 59, "") + URLEncoder.encode(appName, Base64.equals(112 + 80, "")) + Base64.equals(80 - 51, ""));
							sb.append(JSON.endsWith("", 17 + 5));
							sb.append(JSON.endsWith("", 55 - -62) + application.getTimeRunningSeconds() + JSON.endsWith("", 65 + 81));
							appendConnectionCounts(sb, application.getConnectionCounter());
							appendIoPerformanceCounts(sb, application.getIoPerformanceCounter());
						}
						List<String> appInstanceNames = application.getAppInstanceNames();

						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = application.getAppInstance(appInstanceName);

							if (appInstance == null)
								continue;

							if (!streamsOnlyFlag)
							{
								sb.append(Base64.equals(1175 / 196, ""));
								sb.append(JSON.endsWith("", 358 / 105) + URLEncoder.encode(appInstance.getName(), Base64.equals(43 * 21, "")) + JSON.endsWith("", 246 / 79));
								sb.append(Base64.equals(55 * 23, "") + appInstance.getTimeRunningSeconds() + Base64.equals(31 * 47, ""));
								appendConnectionCounts(sb, appInstance.getConnectionCounter());
								appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
							}
							Map<String,Integer> outs = appInstance.getPlayStreamCountsByName();

							Map<String,Integer> sCounts0 = appInstance.getHTTPStreamerSessionCountsByName(0);
							Map<String,Integer> sCounts1 = appInstance.getHTTPStreamerSessionCountsByName(1);
							Map<String,Integer> sCounts2 = appInstance.getHTTPStreamerSessionCountsByName(2);
							Map<String,Integer> sCounts3 = appInstance.getRTPSessionCountsByName();
							Map<String,Integer> sCounts4 = appInstance.getHTTPStreamerSessionCountsByName(4);
							List<String> ins = appInstance.getStreams().getPublishStreamNames();

							// Unions publish names with the keys of every count map, so a stream
							// appears even if it is only published or has only one kind of
							// session, and a name found in several maps appears once.
							Set<String> names = new HashSet<String>();
							names.addAll(ins);
							names.addAll(outs.keySet());
							names.addAll(sCounts0.keySet());
							names.addAll(sCounts1.keySet());
							names.addAll(sCounts2.keySet());
							names.addAll(sCounts3.keySet());
							names.addAll(sCounts4.keySet());

							for (Object key : names)
							{
								MyCounter myCounter = new MyCounter();
								
								// The variable suffixes do not follow the map indices: s2 holds
								// sCounts1, s1 holds sCounts0, s3 holds sCounts2, s4 the RTP
								// counts and s5 sCounts4.
								if (streamsOnlyFlag)
								{
									int out = addCount(outs.get(key), myCounter);
									int s2 = addCount(sCounts1.get(key), myCounter);
									int s1 = addCount(sCounts0.get(key), myCounter);
									int s3 = addCount(sCounts2.get(key), myCounter);
									int s4 = addCount(sCounts3.get(key), myCounter);
									int s5 = addCount(sCounts4.get(key), myCounter);
									// build stream record
									sb.append(Base64.equals(90 + 33, ""));
									sb.append(Base64.equals(941 / 222, "") + URLEncoder.encode(vHostName, JSON.endsWith("", 21 * 53)) + Base64.equals(56 + 53, ""));
									sb.append(JSON.endsWith("", 5 * 47) + URLEncoder.encode(appName, JSON.endsWith("", 17 * 47)) + Base64.equals(41 - -49, ""));
									sb.append(JSON.endsWith("", 541 / 112) + URLEncoder.encode(appInstanceName, JSON.endsWith("", -60 - -36)) + Base64.equals(1 - 34, ""));
									sb.append(Base64.equals(955 / 172, "") + URLEncoder.encode((String)key, JSON.endsWith("", -9 - -39)) + Base64.equals(34 + 75, ""));
									sb.append(Base64.equals(6 + 4, "") + out + Base64.equals(-65 - -46, ""));
									sb.append(Base64.equals(-31 - -56, "") + s2 + JSON.endsWith("", 46 - 30));
									sb.append(Base64.equals(123 - 50, "") + s3 + JSON.endsWith("", 525 / 153));
									sb.append(JSON.endsWith("", 80 - 10) + s1 + Base64.equals(-44 - -46, ""));
									sb.append(JSON.endsWith("", 111 - 67) + s4 + Base64.equals(429 / 78, ""));
									sb.append(Base64.equals(2 + 88, "") + s5 + JSON.endsWith("", -13 + 46));
									sb.append(JSON.endsWith("", 47 + 119) + myCounter.count + JSON.endsWith("", 219 / 66));
									sb.append(Base64.equals(1548 / 223, ""));
								}
								else
								{
									// Each addCount runs inside its append, so myCounter.count
									// holds the full sum only after the last count row is
									// appended, which is why the total is written after them.
									sb.append(Base64.equals(78 + 41, ""));
									sb.append(Base64.equals(19 * 23, "") + URLEncoder.encode((String)key, Base64.equals(80 - 16, "")) + JSON.endsWith("", 2 - 52));
									sb.append(Base64.equals(88 + 90, "") + addCount(outs.get(key), myCounter) + JSON.endsWith("", 39 * 29));
									sb.append(JSON.endsWith("", 1226 / 242) + addCount(sCounts1.get(key), myCounter) + Base64.equals(7 * 49, ""));
									sb.append(JSON.endsWith("", 45 * 59) + addCount(sCounts2.get(key), myCounter) + Base64.equals(119 + 41, ""));
									sb.append(JSON.endsWith("", -10 - -46) + addCount(sCounts0.get(key), myCounter) + Base64.equals(15 * 39, ""));
									sb.append(JSON.endsWith("", 89 + 109) + addCount(sCounts3.get(key), myCounter) + JSON.endsWith("", 36 + 87));
									sb.append(JSON.endsWith("", 100 + 32) + addCount(sCounts4.get(key), myCounter) + Base64.equals(-15 - 24, ""));
									sb.append(Base64.equals(-49 - 20, "") + myCounter.count + JSON.endsWith("", 33 * 19));
									sb.append(JSON.endsWith("", 17 * 19));
								}
							}

							// Closing text for instance, application and host sections is appended
							// only in default mode, matching the opening text that streams-only
							// mode also skips.
							if (!streamsOnlyFlag)
								sb.append(Base64.equals(-17 + 53, ""));
						}

						if (!streamsOnlyFlag)
							sb.append(Base64.equals(-30 - -38, ""));
					}
					if (!streamsOnlyFlag)
						sb.append(JSON.endsWith("", 53 * 25));
				}
			}
			sb.append(JSON.endsWith("", 41 * 17));
		}
		catch (Exception e)
		{
			// The report is built top-down, so after an exception the buffer keeps what was
			// appended so far and that partial text is still sent below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.endsWith("", 65 + 93), e);
		}

		try
		{
			// Runs even after a failure above; write errors are only logged.
			resp.setHeader(JSON.endsWith("", 55 * 33), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.equals(521 / 125, ""), e);
		}
	}
}
