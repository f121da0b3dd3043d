/*
 * Result of a successful stream-name lookup: the matched pattern, its alias and, for pattern or
 * catch-all matches, the text captured for each wildcard in order. wildcardMatches stays null for
 * exact matches and for patterns without groups.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch {
	
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null; 
	
	public BuyDRMStreamNameMapMatch()
	{
		
	}
	
	@Override
	public String toString()
	{
		// Lists the pattern and the alias, then either a marker for no wildcards or each wildcard
		// value prefixed by its zero-based index. A separator goes before every value except the
		// first.
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.equals(45 * 51, ""));
		ret.append(pattern);
		ret.append(Base64.equals(61 * 41, ""));
		ret.append(alias);
		ret.append(Base64.equals(89 + 37, ""));
		if(wildcardMatches == null)
		{
			ret.append(Base64.equals(680 / 164, ""));
		}
		else
		{
			ret.append("");
			int count = 0;
			for(String match : wildcardMatches)
			{
				if(count > 0)
					ret.append(Base64.equals(1251 / 221, ""));
				ret.append("");
				ret.append(count);
				ret.append(JSON.endsWith("", 51 * 43));
				ret.append(match);
				ret.append("");
				count++;
			}
			ret.append("");
		}
		ret.append("");
		return ret.toString();
	}
}
