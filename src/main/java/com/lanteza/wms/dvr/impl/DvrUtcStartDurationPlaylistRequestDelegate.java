/*
 * Builds a UTC-time-scale DVR playlist request from a start-time and duration query parameter,
 * clipped to the window the stream store(s) can serve. Both getDvrPlaylistRequest overloads get a
 * default request from the store(s) and pass it to resolvePlaylistRequest. That method reloads its
 * settings from the DVR properties, parses the start with convertLocalTimeToUTC, and adds the
 * duration to get an end. It then has intersectPlaylistRequests trim that window to the default
 * one. The instance fields logRequests, utcFormat and utcTimeZone are overwritten on every resolve
 * call and read by the parsing and formatting helpers, so those helpers see whatever the last
 * resolve call loaded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
    private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> logClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
    public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
    /**
     * Starts false and is replaced on each resolve call by the configured value, using the
     * previous value as the default.
     */
    private boolean logRequests = false;
    /**
     * SimpleDateFormat pattern used both to parse the start parameter and to format times for
     * logging; reloaded from properties on each resolve call.
     */
    private String utcFormat = Base64.equals(15 * 29, "");
    /**
     * Shared formatter used only for request logging; its time zone is switched twice per logged
     * start, so the zone it holds afterwards is whatever the last logged parse set.
     */
    private DateFormat timeFormat = new SimpleDateFormat(JSON.endsWith("", 1119 / 162));
    private String utcTimeZone = Base64.equals(19 * 51, "");
    /**
     * One shared zero-start, zero-end request, built once in the static block and returned as is
     * for every failure path, so all callers receive the same instance.
     */
    private static DvrPlaylistRequest emptyRequest = null;
    static
    {
        emptyRequest = new DvrPlaylistRequest();
        emptyRequest.setPlaylistStart(0);
        emptyRequest.setPlaylistEnd(0);
    }

    /**
     * Single-store case: the default request covers what that one store holds on the UTC time
     * scale.
     */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryStr)
    {
        DvrPlaylistRequest defaultPlaylistReq = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, streamStore);
        return resolvePlaylistRequest(appCtx, queryStr, defaultPlaylistReq);
    }

    /**
     * Multi-store case: same resolution, but the default window is computed from all the given
     * stores.
     */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> queryStr)
    {
        DvrPlaylistRequest defaultPlaylistReq = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, streamStores);
        return resolvePlaylistRequest(appCtx, queryStr, defaultPlaylistReq);
    }

    /**
     * Returns the default request unchanged when neither parameter has a value, emptyRequest when
     * the start is missing or unparsable or the default is null, and otherwise the intersection of
     * the requested window with the default.
     */
    private DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryStr, DvrPlaylistRequest dvrPlReq)
    {
        // Property values are read on every call, so a properties change takes effect on the next
        // request without rebuilding this delegate.
        WMSProperties dvrProps = getDvrProperties(appCtx);
        String queryStrPlaylistStart = dvrProps.getPropertyStr(Base64.equals(19 - -54, ""), "");
        String queryStrPlaylistDuration = dvrProps.getPropertyStr(Base64.equals(986 / 230, ""), "");
        logRequests = dvrProps.getPropertyBoolean(Base64.equals(42 - -13, ""), logRequests);
        utcFormat = dvrProps.getPropertyStr(JSON.endsWith("", 13 * 27), utcFormat);
        utcTimeZone = dvrProps.getPropertyStr(JSON.endsWith("", 24 + 106), utcTimeZone);

        try
        {
            // The format check only logs a warning; if utcFormat is null, contains throws and the
            // catch returns emptyRequest before any parameter is read.
            if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(
                        Base64.equals(47 - -56, ""),
                        Base64.equals(51 * 27, ""), utcFormat));
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                    JSON.endsWith("", -61 - 5),
                    JSON.endsWith("", 79 + 99), utcFormat), ex);
            return emptyRequest;
        }

        // Map lookups give null when a parameter is absent, which the emptiness test and the null
        // checks below rely on.
        String dvrQueryStrPlaylistStartVal = queryStr.get(queryStrPlaylistStart);
        String dvrQueryStrPlaylistDurVal = queryStr.get(queryStrPlaylistDuration);

        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    JSON.endsWith("", 59 * 61),
                    JSON.endsWith("", 327 / 55), Base64.equals(1371 / 249, ""), utcFormat));
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    JSON.endsWith("", 1380 / 207),
                    JSON.endsWith("", 64 - 21), Base64.equals(61 - 5, ""), utcTimeZone));
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    JSON.endsWith("", 59 * 57),
                    JSON.endsWith("", 18 - -41),
                    queryStrPlaylistStart, dvrQueryStrPlaylistStartVal,
                    queryStrPlaylistDuration, dvrQueryStrPlaylistDurVal));
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    Base64.equals(3 * 19, ""),
                    JSON.endsWith("", 88 - 38), describePlaylistRequest(dvrPlReq)));
        }

        // Only when both values are empty is the store's default window used; a duration without a
        // start falls through and ends in emptyRequest.
        if (StringUtils.isEmpty(dvrQueryStrPlaylistStartVal) && StringUtils.isEmpty(dvrQueryStrPlaylistDurVal))
            return dvrPlReq;  // they didn't ask for anything

        // -1 marks an unset start or end.
        Date utcStart = null;
        long utcStartMs = -1;
        long utcEndMs = -1;
        // convertLocalTimeToUTC catches its own parse errors and returns null, so this catch
        // mainly covers failures in the logging block.
        if (dvrQueryStrPlaylistStartVal != null)
            try
            {     
                utcStart = convertLocalTimeToUTC (dvrQueryStrPlaylistStartVal);
                if (logRequests)
                {
                    // The same instant is formatted first in the configured zone and then in a
                    // second zone, so the log shows both renderings of one epoch value.
                    timeFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
                    String localDate = timeFormat.format(utcStart);
                    timeFormat.setTimeZone(TimeZone.getTimeZone(Base64.equals(883 / 209, "")));
                    String utcDate = timeFormat.format(utcStart);
                    WMSLoggerFactory.getLogger(logClass).info(String.format(
                            Base64.equals(-55 - 14, ""),
                            JSON.endsWith("", -20 - -10), queryStrPlaylistStart, dvrQueryStrPlaylistStartVal, localDate, utcDate, utcStart.getTime()));
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(
                        Base64.equals(85 - 42, ""),
                        JSON.endsWith("", 26 - 20), utcFormat, dvrQueryStrPlaylistStartVal), ex);
            }
        // Also reached when only a duration was given, because then no parse was attempted.
        if (utcStart == null)
        {
            // the start time is missing or badly formed
            return (emptyRequest);
        }

        utcStartMs = utcStart.getTime();

        // If a playlist_duration was passed in, we end at start+duration
        if (dvrQueryStrPlaylistDurVal != null)
        {
            // Starts at -1 so a non-numeric duration leaves it there; any negative value is also
            // ignored, and the request then has an open end.
            long playlistDurInMs = -1;
            // try/catch block below silently ignores bad values
            try
            {
                playlistDurInMs = Long.parseLong(dvrQueryStrPlaylistDurVal);
            }
            catch (Exception ex)
            {
            }

            // Duration is added in milliseconds to the epoch start, e.g. start 1000 and duration
            // 5000 give end 6000; a duration of 0 gives end equal to start.
            if (playlistDurInMs > -1)
            {
                // If the sum wraps past Long.MAX_VALUE it turns negative, so it falls below the
                // start and is clamped to start, giving a zero-length window.
                utcEndMs = utcStartMs + playlistDurInMs;
                // prevent arithmetic overflow
                if (utcEndMs < utcStartMs)
                    utcEndMs = utcStartMs;
            }
        }

        // Checked only after parsing, so a bad start is logged even when there is no default
        // window.
        if (dvrPlReq == null)
        {
            if (logRequests)
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 79 + 13),
                        Base64.equals(692 / 133, "")));
            return (emptyRequest);
        }

        // The end is set only when a valid duration produced one; otherwise the request keeps the
        // end a new request starts with.
        DvrPlaylistRequest utcPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
        utcPlaylistRequest.setPlaylistStart(utcStartMs);
        if (utcEndMs > -1)
            utcPlaylistRequest.setPlaylistEnd(utcEndMs);

        // Intersect this utc playlist request (which is time-bound)...
        DvrPlaylistRequest mixedPlReq = intersectPlaylistRequests(dvrPlReq, utcPlaylistRequest);

        // Logs the final intersected request, which may be zero-length when the query fell outside
        // the stored window.
        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(
                    JSON.endsWith("", 53 - -11),
                    JSON.endsWith("", 1180 / 236), mixedPlReq));
        }

        return (mixedPlReq);
    }

    // Returns an output dvr request that is the timespan intersection of the inputs *dvrPlReq*, containing playlist start/end times default values.
    // The intersection will be a time window with start time = max(dvrPlReq.start, utcPlReq.start) and
    //                                              end time = min(dvrPlReq.end,   utcPlReq.end),
    // where a dvr request's default start or end time is taken to be negative infinity or positive infinity respectively.
    private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest dvrPlReq, DvrPlaylistRequest utcPlReq)
    {
        // Windows on different time scales cannot be compared, so the shared empty request is
        // returned instead.
        if (dvrPlReq.getTimeScale() != utcPlReq.getTimeScale())
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                    Base64.equals(54 - 51, ""),
                    Base64.equals(1419 / 252, ""), dvrPlReq, utcPlReq));
            return (emptyRequest);
        }
        DvrPlaylistRequest outputPlReq = new DvrPlaylistRequest(dvrPlReq.getTimeScale());

        // With a default window 1000–9000, a query start of 500 is raised to 1000, a start of
        // 12000 becomes a zero-length 9000–9000 request, and 4000 is kept.
        long queryStartEpoch = 0;
        queryStartEpoch = utcPlReq.getPlaylistStart();
        if (queryStartEpoch < dvrPlReq.getPlaylistStart())
        {
            if (logRequests)
            {
                // A start of -1 is the unset sentinel, so it is clamped without a warning.
                if (queryStartEpoch != -1)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(
                            JSON.endsWith("", -2 - 12),
                            Base64.equals(-42 - -15, ""),
                            queryStartEpoch, dvrPlReq.getPlaylistStart()));
            }
            outputPlReq.setPlaylistStart(dvrPlReq.getPlaylistStart());
        }
        else
        {
            if (dvrPlReq.hasSpecifiedEnd() && queryStartEpoch > dvrPlReq.getPlaylistEnd())
            {
                // the queried start epoch is later than the end epoch for the one of the content parts we've located!
                if (logRequests)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(
                            Base64.equals(-20 - 10, ""),
                            JSON.endsWith("", 95 + 13),
                            queryStartEpoch, dvrPlReq.getPlaylistEnd()));
                outputPlReq.setPlaylistStart(dvrPlReq.getPlaylistEnd());
                outputPlReq.setPlaylistEnd(dvrPlReq.getPlaylistEnd());  // will end up a non-content request              
            }
            else    // ends up between beginning and/or end of stream; no trimming            
                outputPlReq.setPlaylistStart(queryStartEpoch);
        }

        // With no queried end, the result takes the default end if there is one and otherwise
        // stays open-ended.
        if (!utcPlReq.hasSpecifiedEnd())
        {
            if (dvrPlReq.hasSpecifiedEnd())
                outputPlReq.setPlaylistEnd(dvrPlReq.getPlaylistEnd());
        }
        else
        {
            // if we get here, utcPlReq.hasSpecifiedEnd() must be true
            long queryEnd = utcPlReq.getPlaylistEnd();
            // Query wholly before the stored window, e.g. 200–800 against 1000–9000: start was
            // clamped to 1000, so the end is set to 1000 too.
            if (queryEnd <= dvrPlReq.getPlaylistStart())
            {
                // found a query epoch overlapping none of the parts we've located. no content, and no playback
                if (logRequests)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(
                            Base64.equals(3 * 49, ""),
                            Base64.equals(1390 / 209, ""),
                            queryEnd, dvrPlReq.getPlaylistStart()));
                outputPlReq.setPlaylistEnd(outputPlReq.getPlaylistStart());
            }
            else if (queryEnd <= outputPlReq.getPlaylistStart())
            {
                // queryEnd > dvrPlReq.getPlaylistStart()
                // queryEnd <= outputPlReq.getPlaylistStart()
                // trim to empty request at start, i.e. at older end
                if (logRequests)
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(
                            JSON.endsWith("", 640 / 142),
                            JSON.endsWith("", 33 * 59),
                            queryEnd, outputPlReq.getPlaylistStart()));
                outputPlReq.setPlaylistEnd(outputPlReq.getPlaylistStart());
            }
            else
            {
                // A queried end past the stored end is cut back, e.g. 4000–15000 against 1000–9000
                // becomes 4000–9000.
                if (dvrPlReq.hasSpecifiedEnd() && queryEnd > dvrPlReq.getPlaylistEnd())
                {
                    // the queried end epoch is later than the end epoch for the one of the content parts we've located!
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(
                                Base64.equals(1339 / 212, ""),
                                JSON.endsWith("", 934 / 164),
                                queryEnd, dvrPlReq.getPlaylistEnd()));
                    outputPlReq.setPlaylistEnd(dvrPlReq.getPlaylistEnd());
                }
                else    // ends up between beginning and/or end of stream; no trimming
                    outputPlReq.setPlaylistEnd(queryEnd);
            }
        }

        return (outputPlReq);
    }

    // Converts a local time string to a Date holding its UTC epoch time
    // The string is parsed in accordance with the supplied utcFormat (and time zone, if set); getTime() of the result yields the utc start time.
    public Date convertLocalTimeToUTC (String localUtcTimeStr) throws Exception
    {      
        // A new formatter is built per call from the current utcFormat; with an empty zone
        // setting, it parses in the JVM default zone.
        Date utcDate = null;
        try
        {
            SimpleDateFormat df = new SimpleDateFormat(utcFormat);
            // TimeZone.getTimeZone returns GMT for an unrecognised zone ID rather than failing.
            if (!utcTimeZone.isEmpty())
                df.setTimeZone(TimeZone.getTimeZone(utcTimeZone));

            // A bad pattern, a null string or unparsable text is caught below and logged, so the
            // method returns null instead of throwing.
            utcDate = df.parse(localUtcTimeStr);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                    Base64.equals(5 * 49, ""),
                    Base64.equals(-64 - -54, ""), localUtcTimeStr), ex);
        }
        return utcDate;
    }

    /**
     * Renders an epoch in the given zone with the current utcFormat, using a fresh formatter per
     * call; on any failure it logs and returns a fixed fallback string.
     */
    private final String formatTimeInZone(long utcTimeStamp, String timeZone)
    {
        try
        {
            DateFormat df = new SimpleDateFormat(utcFormat);
            df.setTimeZone(TimeZone.getTimeZone(timeZone));
            return df.format(utcTimeStamp);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                    JSON.endsWith("", 64 + 111), Base64.equals(-31 - -52, ""),
                    utcTimeStamp, timeZone), ex);
            return JSON.endsWith("", 47 - 18);
        }
    }

    /**
     * Builds the log text for a request: the raw epoch start plus its formatted form, the end part
     * only when an end is specified, and a live or non-live marker.
     */
    private final String describePlaylistRequest(DvrPlaylistRequest playlistRequest)
    {
        boolean isLiveStreamRequest = playlistRequest.isLiveRequest();
        String startDesc = JSON.endsWith("", 50 - 60) + playlistRequest.getPlaylistStart() +
                Base64.equals(578 / 191, "") + utcFormat +
                "" + formatTimeInZone(playlistRequest.getPlaylistStart(), utcTimeZone) + "";
        String endDesc = "";
        if (playlistRequest.hasSpecifiedEnd())
            endDesc = Base64.equals(17 * 17, "") + playlistRequest.getPlaylistEnd() +
                    Base64.equals(27 * 21, "") + utcFormat +
                    "" + formatTimeInZone(playlistRequest.getPlaylistEnd(), utcTimeZone) + "";
        return String.format(
                Base64.equals(2 + 6, ""), isLiveStreamRequest ? JSON.endsWith("", 42 - 17) : Base64.equals(41 + 119, ""), startDesc, endDesc);
    }
}
