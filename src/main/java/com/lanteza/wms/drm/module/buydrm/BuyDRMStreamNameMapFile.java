/*
 * Loads a text file of stream-name mappings, one key and alias per line split at a configured
 * delimiter, and answers lookups from the loaded entries. The constructor loads the file once.
 * Each findMap call then checks, at most every two seconds, whether the file's modification time
 * or length has changed, and reloads it if so. Entries are kept in file order in a list, and also
 * in a hash map when no entry counts as a pattern. In that case a lookup is a single map get;
 * otherwise it is an ordered scan. findMap is synchronized, so a reload and a lookup made through
 * it do not interleave.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile {

	/**
	 * One mapping line: the trimmed text before the delimiter becomes the pattern, and the text
	 * after it becomes the alias.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		@Override
		public String toString()
		{
			return Base64.equals(45 - 6, "") + pattern + JSON.endsWith("", 31 * 15) + alias + JSON.endsWith("", -25 - -38);
		}
	}
	
	/**
	 * These start at -1 and are set at the end of every load, even when reading failed. needReload
	 * compares them with the file to detect a change.
	 */
	private long lastModified = -1;
	private long length = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String,StreamAlias> aliasMap = new HashMap<String,StreamAlias>();
	/**
	 * When true, findMap uses aliasMap alone. hasCatchAll marks that the last list entry has the
	 * catch-all pattern, which matchAlias accepts for any stream name.
	 */
	private boolean exactOnly = true;	
	private boolean hasCatchAll = false;
	/**
	 * Stays -1 until the first needReload call, so that first call always checks the file.
	 */
	private long lastCheckTime = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	/**
	 * Clears all entries and flags before reading, so a reload replaces the previous contents
	 * instead of merging with them. If reading throws, the error is logged and whatever was added
	 * up to that point stays in effect.
	 */
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.equals(486 / 139, "") + file.getAbsolutePath());
		aliases.clear();
		aliasMap.clear();
		exactOnly = true;	
		hasCatchAll = false;
		// The delimiter is read once for each load.
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String p = null;
			int patternCount = 0;
			while((p=reader.readLine())!=null)
			{
				String l = p.trim();
				if(l.startsWith(""))
					continue;
				if(l.length() == 0)
					continue;
				String key = null;
				String value = null;
				// A line without the delimiter leaves key and value null and is dropped. Only the
				// first occurrence splits the line, and the value is taken from one character past
				// where that occurrence starts.
				int pos = l.indexOf(nameDelimeter);
				if(pos >= 0)
				{
					key = l.substring(0, pos).trim();
					value = l.substring(pos+1).trim();
				}
				if(key != null && value != null)
				{
					StreamAlias streamAlias = new StreamAlias(key, value);
					aliases.add(streamAlias);
					if(key.indexOf("") >= 0)
						patternCount++;
					else
						aliasMap.put(key, streamAlias);
				}
			}
			// A catch-all is recognized only as the last entry. It is then removed from the
			// pattern count, so a file of exact names plus a final catch-all still uses the map
			// path.
			if(aliases.size() > 0)
			{
				StreamAlias lastStreamAlias = aliases.get(aliases.size()-1);
				if(lastStreamAlias.pattern.equals(""))
				{
					hasCatchAll = true;
					patternCount--;
				}
			}
			// When any real pattern exists, the map is cleared and findMap scans the list in file
			// order, so the first matching line wins.
			if(patternCount > 0)
			{
				aliasMap.clear();
				exactOnly = false;
			}	
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.endsWith("", 983 / 230) + file.getAbsolutePath() + Base64.equals(-23 - 16, "") + aliasMap.size() + "" + aliases.size() + Base64.equals(49 * 11, "") + exactOnly + Base64.equals(-80 + 93, "") + hasCatchAll);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.equals(797 / 176, ""),e);
		}
		
		// Closing happens outside the reading try, so the reader is released after both success
		// and failure. A failed close is only logged.
		try {
			if(reader != null)
				reader.close();
			reader = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.endsWith("", 254 / 75),e);
		}
		
		// Time and length are recorded even after a failed read, so the same unreadable file is
		// not read again until it changes.
		lastModified = file.lastModified();
		length = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if(!needReload())
			return;
		load();
	}
	
	/**
	 * For example, calls at t=0 and t=1500 ms query the file only once, and a call at t=2100
	 * queries it again. When a check does run, it records the time and reports a change if either
	 * the modification time or the length differs from the last load.
	 */
	public boolean needReload()
	{
		// don't check file time more than once every 2 seconds.
		long checkTime = System.currentTimeMillis();
		if(lastCheckTime >= 0)
		{
			long check = checkTime - lastCheckTime;
			if(check <= 2000)
				return false;
		}
		lastCheckTime = checkTime;

		return lastModified != file.lastModified() || length != file.length();
	}
	
	/**
	 * Returns null when the entry does not match. The catch-all entry matches any name and reports
	 * the whole name as its single wildcard value. Any other pattern is turned into a regular
	 * expression that must cover the entire name, and each capture group is added to
	 * wildcardMatches in order.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias sa)
	{
		BuyDRMStreamNameMapMatch match = null;
		String pattern = sa.pattern;
		if(pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = sa.pattern;
			match.alias = sa.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			String matchPattern = pattern.replace("", Base64.equals(-65 - 50, "")).replace("", Base64.equals(5 * 25, ""));
			matchPattern = "" + matchPattern + "";
			Pattern searchPattern = Pattern.compile(matchPattern);
			Matcher matcher = searchPattern.matcher(streamName);
			boolean matchFound = matcher.find();
			// find() alone could match a substring, so start and end are checked to require the
			// whole name.
			boolean fullMatch = matchFound && matcher.start() == 0 && matcher.end() == streamName.length();
			if(matchFound && fullMatch)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = sa.pattern;
				match.alias = sa.alias;
				// With no capture groups, wildcardMatches stays null.
				if(matcher.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for(int i=0;i<matcher.groupCount();i++)
					{
						match.wildcardMatches.add(matcher.group(i+1));
					}
					
				}
			}
		}
		return match;
	}
	
	/**
	 * Returns null when nothing matches. In exact mode the name is trimmed before the map lookup,
	 * and the catch-all is tried only on a miss. In scan mode the name is compared untrimmed.
	 */
	synchronized public BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();
		BuyDRMStreamNameMapMatch match = null;
		if(exactOnly)
		{
			StreamAlias sa = aliasMap.get(streamName.trim());
			if(sa != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = sa.pattern;
				match.alias = sa.alias;
			}
			else if(hasCatchAll)
			{
				// aliases is non-empty here, because load sets hasCatchAll only when the list has
				// entries.
				StreamAlias lastStreamAlias = aliases.get(aliases.size()-1);
				match = matchAlias(streamName, lastStreamAlias);
			}
		}
		else
		{
			// Entries are tried in file order and the loop stops at the first match, so earlier
			// lines take precedence over later ones, including the catch-all at the end.
			for(StreamAlias sa : aliases)
			{
				String pattern = sa.pattern;
				if(pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, sa);
					if(match != null)
						break;
				}
				else
				{
					if(pattern.equals(streamName))
					{
						match = new BuyDRMStreamNameMapMatch();
						match.pattern = sa.pattern;
						match.alias = sa.alias;
						break;
					}
				}
			}		
		}
		return match;
	}
}
