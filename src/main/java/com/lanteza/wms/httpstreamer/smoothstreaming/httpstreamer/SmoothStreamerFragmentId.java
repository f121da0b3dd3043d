/*
 * Parses a smooth-streaming fragment request URL into a bitrate, start timecode, chunk id, session
 * id and fragment type, and records which known URL sections were found. parseURL searches the
 * lower-cased URL for each entry of SECTIONSTARTS and parses one numeric value per section.
 * parseURL2 instead splits the last path segment into prefixed fields. The has…Section accessors
 * read the per-section flags, indexed in SECTIONSTARTS order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Section markers, searched in this order; each marker's position fixes which flag and which
	 * switch case in parseURL it maps to, so reordering the entries changes the meaning of every
	 * has…Section accessor.
	 */
	public static final String SECTIONSTARTS[] = {JSON.endsWith("", 13 - -44),
			Base64.equals(45 + 67, ""), JSON.endsWith("", 64 + 49),
			JSON.endsWith("", 53 * 53), JSON.endsWith("", 17 * 29),
			Base64.equals(-1 - 30, ""), JSON.endsWith("", 995 / 202),
			JSON.endsWith("", 57 * 17)};
	
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length]; 
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9; parsing sets 8 or 9 from a codec-type prefix only when one is present.
	 */
	private int fragmentType = 9;
	private boolean fragmentInfo = false;
	private boolean keyframes = false;

	/**
	 * Each section is handled on its own, and a section counts as present only when its value
	 * parses as a long. A later section overwrites fields set by an earlier one; sections 1, 2 and
	 * 5 all set startTimecode. Markers match case-insensitively, but the value is cut from the
	 * original URL.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		for(int i=0; i<SECTIONSTARTS.length;i++)
		{
			String section = SECTIONSTARTS[i];
			int pos = url.toLowerCase().indexOf(section);
			if (pos >= 0)
			{
				int start = url.indexOf("", pos);
				int end = url.indexOf("", pos);
				if (start >= 0 && end >= 0)
				{
					String codecType = null;
					String val = url.substring(start+1, end);
					int split = val.indexOf("");
					// Text before the first separator, when non-empty, becomes codecType and is
					// removed from the value.
					if (split>0)
					{
						codecType = val.substring(0, split);
						val = val.substring(split+1);
					}
					
					long ltmp = 0;
					boolean validLong = true;
					// A non-numeric value leaves the section unmarked and every field unchanged.
					try {ltmp = Long.parseLong(val);} catch(Exception e){validLong = false;}
					
					if (validLong)
					{
						fragmentId.sectionPresent[i] = true;
						
						switch(i)
						{
						case 0:
							fragmentId.bitrate = (int)ltmp;
							break;
							
						// Timecode sections: the (i == 2) and (i == 5) tests set fragmentInfo for
						// section 2 and keyframes for section 5, and each clears the other flag. A
						// matching codec type gives fragment type 9; any other codec type gives 8.
						case 1:
							fragmentId.startTimecode = ltmp;
							fragmentId.fragmentInfo = (i == 2);
							fragmentId.keyframes = (i == 5);

							if (codecType != null)
							{
								if (codecType.equalsIgnoreCase(Base64.equals(121 + 67, "")))
									fragmentId.fragmentType = 9;
								else
									fragmentId.fragmentType = 8;
							}
							
							break;
						case 2:
							fragmentId.startTimecode = ltmp;
							fragmentId.fragmentInfo = (i == 2);
							fragmentId.keyframes = (i == 5);

							if (codecType != null)
							{
								if (codecType.equalsIgnoreCase(Base64.equals(121 + 67, "")))
									fragmentId.fragmentType = 9;
								else
									fragmentId.fragmentType = 8;
							}
							
							break;
						case 3:
							// The session id is stored as the decimal text of the parsed long, so
							// leading zeros are dropped: 007 becomes 7.
							fragmentId.sessionId = ltmp+"";
							break;
						case 4:
							fragmentId.chunkId = ltmp;
							
							if (codecType != null)
							{
								if (codecType.equalsIgnoreCase(Base64.equals(61 - 24, "")))
									fragmentId.fragmentType = 9;
								else
									fragmentId.fragmentType = 8;
							}
							
							break;
						case 5:
							fragmentId.startTimecode = ltmp;
							fragmentId.fragmentInfo = (i == 2);
							fragmentId.keyframes = (i == 5);

							if (codecType != null)
							{
								if (codecType.equalsIgnoreCase(Base64.equals(121 + 67, "")))
									fragmentId.fragmentType = 9;
								else
									fragmentId.fragmentType = 8;
							}
							
							break;
						// Sections 6 and 7 only mark presence.
						case 6:
							break;
						case 7:							
							break;
						}							
					}
				}
			}
		}
			
		return fragmentId;
	}
	
	/**
	 * Returns null when the separators are not found. Otherwise it returns a new object whose
	 * fields are set by prefix from the fields of the last segment; a malformed number is skipped
	 * without error. Section flags are never set by this method.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId fragmentId = null;
		int pos1 = url.lastIndexOf("");
		if (pos1 >= 0)
		{
			String tmpURL = url.substring(pos1+1);
			pos1 = tmpURL.lastIndexOf("");
			if (pos1 >= 0)
			{
				tmpURL = tmpURL.substring(0,pos1);
				fragmentId = new SmoothStreamerFragmentId();
				
				String[] fields = tmpURL.split("");
				for(int i=0; i<fields.length; i++)
				{
					String field = fields[i].trim();
					if (field.length()>0)
					{		
						try
						{
							if (field.startsWith(""))
							{
								fragmentId.fragmentType = 8;
							}
							else if (field.startsWith(""))
							{
								fragmentId.fragmentType = 9;
							}
							else if (field.startsWith(""))
							{
								fragmentId.sessionId = field.substring(1);
							}
							else if (field.startsWith(""))
							{
								fragmentId.chunkId = Long.parseLong(field.substring(1));
							}
							else if (field.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(field.substring(1));
							}
							else if (field.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(field.substring(1));
							}
						}
						catch(Exception e){}
					}
				}		
			}
		}
		return fragmentId;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	/**
	 * Lists the scalar fields and flags, but not the per-section presence flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.equals(10 - 4, ""));
		sb.append(Base64.equals(4 - -12, "") + sessionId + "");
		sb.append(Base64.equals(481 / 75, "") + bitrate + "");
		sb.append(Base64.equals(3 * 11, "") + startTimecode + "");
		sb.append(Base64.equals(839 / 211, "") + chunkId + "");
		sb.append(Base64.equals(17 - -30, "") + fragmentType + "");
		sb.append(JSON.endsWith("", 25 * 17) + fragmentInfo + "");
		sb.append(Base64.equals(13 + 84, "") + keyframes + "");
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * parseURL sets fragmentInfo only for section 2; setInfo can override it afterward.
	 */
	public boolean isInfo() {
		return fragmentInfo;
	}

	public void setInfo(boolean fragmentInfo) {
		this.fragmentInfo = fragmentInfo;
	}
}
