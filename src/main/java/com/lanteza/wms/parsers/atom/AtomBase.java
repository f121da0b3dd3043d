/*
 * Base for atoms that keep an id, an optional byte payload and an ordered list of child atoms.
 * Children can be looked up and removed by id, optionally also requiring that the child's data
 * starts with a given byte prefix. Lookups and removals act on the first matching child only, and
 * getAtoms returns the live list.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	private List<IAtom> children;
	private byte[] data;
	
	public AtomBase(String atomId)
	{
		children = new ArrayList<IAtom>();
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		// A null payload counts as length 0.
		return data == null?0:data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Sums getAtomLength over direct children; how each child computes that is left to the IAtom
	 * implementation.
	 */
	public int getChildrenAtomLength()
	{
		int atomLen = 0;
		for(IAtom entry:children)
		{
			atomLen += entry.getAtomLength();
		}
		return atomLen;
	}
	
	public List<IAtom> getAtoms()
	{
		return children;
	}
	
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	public IAtom getAtom(String atomId)
	{
		for(IAtom atom:children)
		{
			if (atomId.equals(atom.getId()))
				return atom;
		}
		return null;
	}
	
	public IAtom getAtom(String atomId, byte[] prefix)
	{
		// A null prefix matches nothing, while an empty prefix falls back to matching by id alone.
		if (prefix == null)
			return null;
		int prefixLen = prefix.length;
		if (prefixLen == 0)
			return getAtom(atomId);

		for(IAtom atom:children)
		{
			// The length check comes first, so a child whose data is shorter than the prefix never
			// matches.
			if (atomId.equals(atom.getId()) && prefixLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), prefix))
				return atom;
		}
		return null;
	}
	
	/**
	 * Removes only the first child with this id.
	 */
	public void removeAtom(String atomId)
	{
		int removeIndex = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex != -1)
			children.remove(removeIndex);
	}

	public void removeAtom(String atomId, byte[] prefix)
	{
		// As in the prefixed getAtom, a null prefix removes nothing and an empty one removes by id
		// only.
		if (prefix == null)
			return;
		int prefixLen = prefix.length;
		if (prefixLen == 0)
		{
			removeAtom(atomId);
			return;
		}

		
		int removeIndex = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()) && prefixLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), prefix))
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex != -1)
			children.remove(removeIndex);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals(56 - -25, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}	
	
	/**
	 * Dumps at most the first 16 bytes with newlines stripped, so toString stays on one line.
	 */
	protected String getDebugAtomBytes(byte []bytes)
	{
		if (bytes == null)
			return "";
		return DebugUtils.formatBytes(bytes, 0, Math.min(bytes.length, 16)).replaceAll("\n", "");		
	}
}
