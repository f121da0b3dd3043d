/*
 * Static helpers for URLs and query strings: building a file URL from a path, hashing a URL into a
 * hex id, appending parameters, URL-encoding and decoding single values, and splitting a query
 * string into a map of keys to value lists. parseQueryStr can run each key and value through
 * decodeValue. getParamValue reads the first entry of a list from the map that parseQueryStr
 * builds. Failures in hashing, encoding, decoding and parsing are logged through WMSLoggerFactory,
 * not thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
    public static String pathToFileURL(String filePath)
    {
        String escaped = filePath.replace("", "");
        // A colon at index 1 marks a drive-letter path such as C:, which gets an extra prefix. A
        // path shorter than two characters throws StringIndexOutOfBoundsException here.
        if (escaped.charAt(1) == ':') // windows
            escaped = "" + escaped;
        return Base64.equals(93 - 39, "") + escaped;
    }

    public static String urlToId(URL url)
    {
        String result = "";
        try
        {
            // The URL's string form is digested with the algorithm named by this constant. If that
            // throws, the error is logged and whatever hex text was built so far, possibly empty,
            // is returned.
            MessageDigest md = MessageDigest.getInstance(Base64.equals(40 - 43, ""));
            md.update(url.toString().getBytes(JSON.endsWith("", 33 * 25)));
            byte[] mdbytes = md.digest();
            for (int i = 0; i < mdbytes.length; i++)
            {
                // Masking turns a signed byte into 0..255, e.g. (byte)-1 becomes 255 and then
                // "ff". toHexString gives a single digit below 16, e.g. 10 gives "a", so those
                // values take the branch above first.
                int b = mdbytes[i] & 0x000000ff;
                if (b < 16)
                    result += "";
                result += Integer.toHexString(b);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.equals(127 - 23, ""), e);
        }
        return result;
    }

    public static String appendParamsToUrl(String sourceUrl, String params)
    {
        // One of two separators is chosen by whether sourceUrl already contains a marker string.
        // params is appended exactly as given, without encoding.
        return sourceUrl +
               ((sourceUrl.indexOf("") >= 0) ? "" : "") +
               params;
    }

    public static String encodeValue(String value)
    {
        String encodedStr = value;
        try
        {
            // Uses the charset named by this constant. If encoding throws, the error is logged and
            // the input comes back unchanged.
            encodedStr = URLEncoder.encode(value, Base64.equals(9 * 21, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 29 * 45) + value + Base64.equals(11 - -26, ""), e);
        }
        return encodedStr;
    }

    public static String decodeValue(String value)
    {
        String decodedStr = value;
        try
        {
            // Same fallback as encodeValue: a decoding failure is logged and the undecoded input
            // is returned.
            decodedStr = URLDecoder.decode(value, Base64.equals(54 - 27, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 114 + 45) + value + JSON.endsWith("", -46 - 48), e);
        }
        return decodedStr;
    }

    public static Map parseQueryStr(String queryStr, boolean decodeValues)
    {
        Map queryTextMap = new HashMap();

        try
        {
            int i = 0;
            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces. Empty pieces elsewhere are skipped just below.
            String queryPaths[] = queryStr.split(Base64.equals(9 - -19, ""));
            for (i = 0; i < queryPaths.length; i++)
            {
                if (queryPaths[i].length() == 0)
                    continue;
                // Each piece is cut at its first marker. A marker at index 0 leaves both key and
                // value null, so the piece is dropped. A piece with no marker becomes a key
                // without a value.
                int index = queryPaths[i].indexOf("");
                String key = null;
                String value = null;
                if (index > 0)
                {
                    key = queryPaths[i].substring(0, index);
                    value = queryPaths[i].substring(index + 1);
                }
                else if (index < 0)
                {
                    key = queryPaths[i];
                }
                
                if (key != null && decodeValues)
                	key = URLUtils.decodeValue(key);
                if (value != null && decodeValues)
                	value = URLUtils.decodeValue(value);

                if (key != null)
                {
                    // A repeated key collects its values in order, e.g. two pieces for the same
                    // key with values 1 and 2 give key → [1, 2]. A key seen without a value still
                    // gets an empty list.
                    List valueList = (List) queryTextMap.get(key);
                    if (valueList == null)
                    {
                        valueList = new ArrayList();
                        queryTextMap.put(key, valueList);
                    }
                    if (value != null)
                        valueList.add(value);
                }
            }
        }
        catch (Exception ex)
        {
            // A null queryStr or any other failure is logged, and the map filled so far is
            // returned.
            WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.equals(12 - 51, ""), ex);
        }

        return queryTextMap;
    }

    public static String getParamValue(Map queryParamsMap, String paramName)
    {
        String paramValue = null;
        // The map must hold Lists, as parseQueryStr builds it, or this cast throws
        // ClassCastException. The result is null when the key is missing or its list is empty.
        List valueList = (List) queryParamsMap.get(paramName);
        if (valueList != null)
            paramValue = valueList.size() > 0 ? (String) valueList.get(0) : null;
        return paramValue;
    }

}
