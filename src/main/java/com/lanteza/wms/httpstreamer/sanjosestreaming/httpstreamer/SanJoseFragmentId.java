/*
 * Parses the file-name part of a San Jose fragment request into a value object. It cuts off a
 * query part and, when asked, splits a trailing fragment token into segment and fragment numbers.
 * It then strips trailing suffixes and reads an option list from the end of the name. Options set
 * the session id, bitrate, start timecode, play start, duration and seek, the transcode group and
 * an encoded query string. A bad number in one value is caught, and that field keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;

	// ABST values
	private long segmentId = 0;
	private long fragmentId = 0;

	// VOD values
	private long playStart = 0;
	/**
	 * Defaults used when no matching option is present: duration -1, start and seek 0, empty query
	 * string, and 0 for the ABST numbers.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	
	// VOD transcoding values
	private String vodTranscodeNGRP = null;

	/**
	 * Builds a fresh object for each call; the caller's string is not changed, only the local copy
	 * is shortened step by step.
	 */
	public static SanJoseFragmentId parseURL(String fileName, boolean hasFragmentInfo)
	{
		SanJoseFragmentId fragId = new SanJoseFragmentId();
		
		int queryStrIdx = fileName.indexOf("");
		
		// The query part is cut only when its separator occurs past position 0.
		if (queryStrIdx>0)
		{
			fileName = fileName.substring(0, queryStrIdx);
		}
		
		if (hasFragmentInfo)
		{
			int lastIdx = fileName.lastIndexOf("");
			// Without the fragment separator, the object is returned with defaults only, and
			// option parsing is skipped as well.
			if (lastIdx < 0)
				return fragId;
			
			String frag = fileName.substring(lastIdx+1);
			frag = frag.trim();
			fileName = fileName.substring(0, lastIdx);

			// The segment id is read after a three-character prefix of the first part, and the
			// fragment id after a four-character prefix of the second part. A part whose number
			// fails to parse leaves 0.
			String parts[] = frag.split(Base64.equals(21 * 17, ""));
			if (parts.length >= 1 && parts[0].length() > 3)
			{
				try
				{
					fragId.segmentId = Long.parseLong(parts[0].substring(3));
				}
				catch(Exception e)
				{
				}
			}

			if (parts.length >= 2 && parts[1].length() > 3)
			{
				try
				{
					fragId.fragmentId = Long.parseLong(parts[1].substring(4));
				}
				catch(Exception e)
				{
				}
			}
		}
		
		// strip trailing suffixes
		while(true)
		{
			// Removes the last suffix again and again, until the name is empty or ends without
			// one.
			int len = fileName.length();
			if (len == 0 || !fileName.endsWith(""))
				break;
			
			int idx = fileName.lastIndexOf("");

			fileName = fileName.substring(0, idx);
		}
		
		String bracketsStr = fileName;
		
		// parse the option list of the last path part
		int openBracketIdx = bracketsStr.lastIndexOf("");
		if (openBracketIdx >= 0)
		{
			// Takes the text after the last opening marker and before the last closing marker
			// inside it, then splits it into options.
			String closingBracketStr = bracketsStr.substring(openBracketIdx+1);
			
			int closingBracketIdx = closingBracketStr.lastIndexOf("");
			
			if (closingBracketIdx >= 0)
			{
				closingBracketStr = closingBracketStr.substring(0, closingBracketIdx);
				
				String bracketsStrs[] = closingBracketStr.split("");
				for(int i = 0; i < bracketsStrs.length; i++)
				{
					String optionStr = bracketsStrs[i].trim();
					if (optionStr.length() > 0)
					{
						try
						{
							// Each option is matched on its prefix, and the first match wins. The
							// rest is parsed as the field's value, and a bad number is caught by
							// the outer catch, so only that option is lost.
							if (optionStr.startsWith(""))
								fragId.sessionId = optionStr.substring(1);
							else if (optionStr.startsWith(""))
								fragId.bitrate = Integer.parseInt(optionStr.substring(1));
							else if (optionStr.startsWith(""))
								fragId.startTimecode = Long.parseLong(optionStr.substring(1));
							else if (optionStr.startsWith(JSON.endsWith("", 21 * 13)))
								fragId.playStart = Long.parseLong(optionStr.substring(2));
							else if (optionStr.startsWith(JSON.endsWith("", -25 - 6)))
								fragId.playDuration = Long.parseLong(optionStr.substring(2));
							else if (optionStr.startsWith(JSON.endsWith("", 671 / 117)))
								fragId.playSeek = Long.parseLong(optionStr.substring(2));
							else if (optionStr.startsWith(Base64.equals(42 + 77, "")))
								fragId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(optionStr.substring(4));
							else if (optionStr.startsWith(""))
							{
								// For the query-string option, the text after the one-character
								// prefix has two replacements applied and is then Base64-decoded
								// and read in a named charset. A null decode result leaves
								// queryStr unchanged, and a charset failure sets it empty.
								optionStr = optionStr.substring(1);
								optionStr = optionStr.replace("", "").replace("", "");
								
								byte queryStrBytes[] = Base64.decode(optionStr);
								
								if (queryStrBytes != null)
								{
									try
									{
										fragId.queryStr = new String(queryStrBytes, JSON.endsWith("", 35 * 9));
									}
									catch(Exception e)
									{
										fragId.queryStr = "";
									}
								}
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		return fragId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line debug form with session id, bitrate, segment, fragment and start
		// timecode; play and query values are not included.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", 71 + 114));
		sb.append(JSON.endsWith("", 12 - -40)+sessionId+"");
		sb.append(JSON.endsWith("", 28 + 104)+bitrate+"");
		sb.append(Base64.equals(438 / 99, "")+segmentId+"");
		sb.append(JSON.endsWith("", 39 * 63)+fragmentId+"");
		sb.append(Base64.equals(45 * 61, "")+startTimecode+"");
		sb.append("");
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
}
