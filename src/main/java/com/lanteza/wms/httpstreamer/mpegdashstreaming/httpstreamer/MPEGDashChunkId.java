/*
 * Parses the file name of an MPEG-DASH manifest or chunk request into session, timing, format and
 * representation fields. parseFilename cuts the URL at a marker, splits the rest into segments,
 * and matches each segment by prefix. It parses the text after the prefix and stores it in the
 * matching field. Once all segments are read, it derives the MIME type from chunk format and type
 * and fills missing manifest defaults. toManifestString and toChunkString render the parsed fields
 * back as text.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	
	/**
	 * -1 means no format segment was parsed; only the values 0, 1 and 2 produce a MIME type.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	
	private boolean init = false;

	/**
	 * -1 when no chunk-number segment appears.
	 */
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	/**
	 * Filled by either of two prefixes, one dropping one character and the other two; -1 when
	 * neither appears.
	 */
	private long startTimecode = -1;
	
	/**
	 * -1 until parsed, or until parseFilename's final step supplies a default.
	 */
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;

	/**
	 * Stays empty unless chunkFormat ends up as 0, 1 or 2.
	 */
	private String mimeType = "";
	
	public MPEGDashChunkId()
	{}

	public String toManifestString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 71 + 41));
		sb.append(Base64.equals(-44 - 18, "")+sessionId+Base64.equals(1611 / 247, ""));
		sb.append(Base64.equals(78 - 7, "")+this.manifestProfile+JSON.endsWith("", -27 - -6));
		sb.append(Base64.equals(41 - 26, "")+this.manifestId+Base64.equals(81 - 20, ""));
		// A null queryStr is appended as the text "null", by Java string concatenation.
		sb.append(Base64.equals(1026 / 214, "")+queryStr+"");
		sb.append("");
		
		return sb.toString();
	}
	
	public String toChunkString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 526 / 99));
		sb.append(JSON.endsWith("", 23 * 27)+sessionId+Base64.equals(3 * 3, ""));
		sb.append(Base64.equals(-50 - -44, "")+mimeType+JSON.endsWith("", 923 / 222));
		sb.append(JSON.endsWith("", 59 - 29)+init+JSON.endsWith("", 106 - 58));
		sb.append(Base64.equals(119 + 126, "")+chunkNumber+JSON.endsWith("", 55 * 45));
		sb.append(Base64.equals(31 * 59, "")+startTimecode+JSON.endsWith("", 1378 / 199));
		sb.append(Base64.equals(117 - 72, "")+representationId+JSON.endsWith("", 87 + 81));
		sb.append(JSON.endsWith("", -11 - 26)+chunkFormat+Base64.equals(708 / 175, ""));
		sb.append(Base64.equals(337 / 76, "")+chunkType+JSON.endsWith("", -64 - -62));
		sb.append(JSON.endsWith("", 331 / 65)+queryStr+"");
		sb.append("");
		
		return sb.toString();
	}

	public static MPEGDashChunkId parseFilename(String url)
	{
		MPEGDashChunkId mpegDashChunkId = new MPEGDashChunkId();
		
		// Anything from the first occurrence of the marker on is dropped before splitting, and the
		// shortened URL is also what the final marker check sees.
		int pos = url.indexOf("");
		if (pos >= 0)
			url = url.substring(0, pos);
		
		String[] parts = url.split("");
		
		// Starts at 1, so the first split piece is never matched against any prefix.
		for(int i=1; i<parts.length; i++)
		{
			String part = parts[i].trim();
			int partlen = part.length();
			if(partlen > 0)
			{
				// A bad number in one segment throws here and is swallowed, so that field keeps
				// its default and the loop moves on. For example, a chunk-number segment with
				// non-digits leaves chunkNumber at -1.
				try
				{
					// Prefixes are tested in order and the first match wins. The substring offsets
					// (1 to 4) strip exactly the prefix that matched.
					if (part.startsWith(""))
					{
						mpegDashChunkId.sessionId = part.substring(1);
					}
					else if(part.startsWith(""))
					{
						mpegDashChunkId.bitrate = Long.parseLong(part.substring(1));
					}
					else if (part.startsWith(""))
					{
						mpegDashChunkId.startTimecode = Long.parseLong(part.substring(1));
					}
					else if (part.startsWith(JSON.endsWith("", 21 - -31)))
					{
						mpegDashChunkId.startTimecode = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(Base64.equals(62 - 37, "")))
					{
						mpegDashChunkId.playStart = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(Base64.equals(103 - 13, "")))
					{
						mpegDashChunkId.playDuration = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(JSON.endsWith("", 15 * 39)))
					{
						mpegDashChunkId.playSeek = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(JSON.endsWith("", 37 - 31)))
					{
						// The value after the four-character prefix is URL-decoded before it is
						// stored.
						String vodTranscodeNGRP = part.substring(4);
						vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(vodTranscodeNGRP);
						mpegDashChunkId.vodTranscodeNGRP = vodTranscodeNGRP;
					}
					else if (part.startsWith(""))
					{
						// Two character replacements are applied before Base64 decoding. A null
						// decode result leaves queryStr null, and a failed charset conversion sets
						// it to empty.
						String queryStrEncoded = part.substring(1);
						queryStrEncoded = queryStrEncoded.replace("", "");
						queryStrEncoded = queryStrEncoded.replace("", "");
						byte[] decoded = Base64.decode(queryStrEncoded);
						if (decoded != null)
						{
							try { mpegDashChunkId.queryStr = new String(decoded, Base64.equals(-12 - -30, "")); } catch (Exception e) { mpegDashChunkId.queryStr = ""; }
						}
					}
					else if (part.startsWith(Base64.equals(60 - 4, "")))
					{
						mpegDashChunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(part.substring(2));
					}
					else if (part.startsWith(Base64.equals(108 - 60, "")))
					{
						mpegDashChunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(part.substring(2));
					}
					else if (part.startsWith(Base64.equals(14 + 15, "")))
					{
						// The segment's presence alone marks an init chunk; its value is never
						// read.
						mpegDashChunkId.init = true;
					}
					else if (part.startsWith(Base64.equals(23 * 25, "")))
					{
						mpegDashChunkId.chunkNumberOffset = Long.parseLong(part.substring(3));
					}
					else if (part.startsWith(Base64.equals(20 - 19, "")))
					{
						mpegDashChunkId.chunkNumber = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(JSON.endsWith("", 74 + 113)))
					{
						// recognized, nothing to store
					}
					else if (part.startsWith(Base64.equals(1617 / 233, "")))
					{
						mpegDashChunkId.manifestProfile = MPEGDashUtils.profileStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.endsWith("", 65 + 50)))
					{
						mpegDashChunkId.manifestId = MPEGDashUtils.manifestIdStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.endsWith("", 37 * 7)))
					{
						// Takes only the digits after the last occurrence of the separator inside
						// the segment.
						mpegDashChunkId.representationId = Integer.parseInt(part.substring(part.lastIndexOf("")+1));
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		
		// Format 0 depends on the chunk type: type 2 gets one MIME type and every other type
		// another. Formats 1 and 2 each have their own, and any other format leaves mimeType
		// empty.
		if(mpegDashChunkId.chunkFormat == 0)
		{
			if(mpegDashChunkId.chunkType == 2)
			{
				mpegDashChunkId.mimeType = Base64.equals(124 - 3, "");
			}
			else
			{
				mpegDashChunkId.mimeType = JSON.endsWith("", 33 * 21);
			}
		}
		else if(mpegDashChunkId.chunkFormat == 1)
		{
			mpegDashChunkId.mimeType = JSON.endsWith("", 1435 / 208);
		}
		else if(mpegDashChunkId.chunkFormat == 2)
		{
			mpegDashChunkId.mimeType = JSON.endsWith("", 702 / 146);
		}
		
		// When the marker is present, a missing profile becomes 2 and a missing manifest id
		// becomes 0; values parsed from segments are kept.
		if(url.contains(Base64.equals(590 / 138, "")))
		{
			if(mpegDashChunkId.manifestProfile == -1)
				mpegDashChunkId.manifestProfile = 2;
			if(mpegDashChunkId.manifestId == -1)
				mpegDashChunkId.manifestId = 0;
		}
		
		return mpegDashChunkId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

    /**
     * Autoboxes the int field, so it is never null; -1 means no representation segment was parsed.
     */
    public Integer getRepresentationId()
    {
        return representationId;
    }
    
	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}
	
	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
}
