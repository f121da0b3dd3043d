/*
 * Gathers the sections of one PSI table version, keyed by section number, and calls buildTable
 * once sections 0 to last_section_number are all held. headerNotify must run first for each
 * section: it creates the map and sets deliver, telling the caller whether to collect the body;
 * sectionNotify then stores it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;
	public boolean deliver = false;
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = INVALID;
	private String shortClassName = null;
	public abstract boolean tableExist();
	public abstract int tableVersion();
	public abstract void buildTable();
	public abstract void adaptationHeader(AdaptationField af);
	
	public boolean headerNotify(MPEG2Section psi)
	{
		deliver = false;
		
		if (psi.isCurrent())
		{
			// Only current sections count, and a version equal to the built table's is ignored
			// unless collection is under way. A new version discards any partial map, and a
			// section number already held is not delivered again.
			if (psi.getVersion() != tableVersion() || sections != null)
			{
				if (sections == null)
				{
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = psi.getVersion();
					deliver = true;
				}
				else if (psi.getVersion() != currentVersion)
				{
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = psi.getVersion();
					deliver = true;
				}
				else if (!sections.containsKey(psi.getSectionNo()))
				{
					deliver = true;
				}
			}
		}
		
		return deliver;
	}
	
	public void sectionNotify(MPEG2Section psi, boolean corruptedTS)
	{
		if (psi.CRCIsValid() && !corruptedTS)
		{
			// put returns null only for a new number, so duplicates never rebuild; with last
			// section 2 the build runs after three distinct sections.
			if (sections.put(psi.getSectionNo(), psi) == null)
			{
				if (sections.size() == psi.getLastSectionNo()+1)
				{
					buildTable();
				}
				else
				{
					if (corruptedTS)
						System.out.println(getShortClassName()+Base64.equals(413, "")+Integer.valueOf(psi.getSectionNo()).toString());
					else
						System.out.println(getShortClassName()+Base64.equals(470/103, "")+Integer.valueOf(psi.getSectionNo()).toString());
				}
			}
		}

		deliver = false;
	}
	
	public String getShortClassName()
	{
		if (shortClassName == null)
		{
			// Keeps the last piece of the runtime class name split on a separator, computed once.
			String[] comps = this.getClass().getName().split(Base64.equals(1457, ""));
			shortClassName = comps[comps.length-1];
		}

		return shortClassName;
	}

}
