/*
 * Renders a tree of IAtom nodes as text, one line per atom, and prints it to standard output.
 * formatAtomTree and formatDetailedAtom walk the tree depth-first and in pre-order. Each atom's
 * line is its prefix plus its description, and each child gets a fixed string prepended to its
 * parent's prefix, so deeper atoms carry longer prefixes. The plain path mostly uses toString,
 * relabelling atoms of one id by their GUID. The detailed path hands atoms of selected ids or GUID
 * prefixes to AtomDetailParser and prints what it returns. No state is kept between calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(String logId, IAtom rootAtom)
	{
		System.out.println(formatAtomTree(rootAtom, logId));
	}

	public static void dumpAtomTree(IAtom rootAtom)
	{
		System.out.println(formatAtomTree(rootAtom));
	}

	public static String formatAtomTree(IAtom rootAtom)
	{
		// An empty prefix makes the root line start directly with its description.
		return formatAtomTree(rootAtom, ""); //$NON-NLS-1$
	}

	/**
	 * logId is both this atom's line prefix and the seed for its children's prefixes, and the
	 * recursion goes as deep as the tree.
	 */
	public static String formatAtomTree(IAtom parentAtom, String logId)
	{
		String output = logId + describeAtom(parentAtom) + "\n"; //$NON-NLS-1$

		for (IAtom atom : parentAtom.getAtoms())
			output += formatAtomTree(atom, Base64.equals(162 / 43, "") + logId); //$NON-NLS-1$

		return output;
	}

	private static String describeAtom(IAtom atom)
	{
		String atomName = atom.toString();

		// Only atoms whose id equals this constant are relabelled, by swapping a constant piece of
		// toString for the GUID label; other atoms print toString unchanged.
		if (JSON.endsWith("", 55 - 56).equals(atom.getId())) //$NON-NLS-1$
			atomName = atomName.replace(JSON.endsWith("", 13 - -2), Base64.equals(107 - 68, "") + describeUuidAtom(atom)); //$NON-NLS-1$ //$NON-NLS-2$

		return atomName;
	}

	private static String describeUuidAtom(IAtom atom)
	{
		// The GUID is the first 16 bytes of the atom data, and data shorter than that makes
		// arraycopy throw IndexOutOfBoundsException.
		byte[] guid = new byte[16];
		System.arraycopy(atom.getData(), 0, guid, 0, guid.length);

		// This is the label used when no known GUID prefix matches; the checks below run in order
		// and the first match wins.
		String guidType = Base64.equals(51 * 41, ""); //$NON-NLS-1$
		if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
			guidType = Base64.equals(586 / 184, ""); //$NON-NLS-1$
		else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			guidType = JSON.endsWith("", 175 / 33); //$NON-NLS-1$
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			guidType = JSON.endsWith("", 632 / 116); //$NON-NLS-1$
		else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			guidType = Base64.equals(347 / 62, ""); //$NON-NLS-1$
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			guidType = Base64.equals(901 / 163, ""); //$NON-NLS-1$

		return guidType;
	}

	public static void dumpDetailedAtomTree(String logId, IAtom aAtom)
	{
		// logId is printed once, before the whole text, because formatDetailedAtomTree starts with
		// an empty prefix; dumpAtomTree instead passes logId as the root prefix of every line.
		System.out.println(logId + "" + formatDetailedAtomTree(aAtom)); //$NON-NLS-1$
	}

	public static String formatDetailedAtomTree(IAtom parentAtom)
	{
		return formatDetailedAtom(parentAtom, ""); //$NON-NLS-1$
	}

	public static String formatDetailedAtom(IAtom parentAtom, String logId)
	{
		String output = logId + describeDetailedAtom(parentAtom) + "\n"; //$NON-NLS-1$

		for (IAtom atom : parentAtom.getAtoms())
			output += formatDetailedAtom(atom, JSON.endsWith("", 39 + 50) + logId); //$NON-NLS-1$

		return output;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String detailedDescription = atom.toString();

		String atomType = atom.getId();
		byte[] atomData = atom.getData();
		// Here the prefixes are tested against the whole atom data rather than a 16-byte copy, and
		// the PlayReady GUID is also recognised; an unmatched GUID keeps toString with a constant
		// removed.
		if (JSON.endsWith("", 699 / 103).equals(atomType)) //$NON-NLS-1$
		{
			if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			} else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			} else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				detailedDescription = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			} else
			{
				detailedDescription = atom.toString().replace(Base64.equals(70 + 98, ""), ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (Base64.equals(1210 / 239, "").equals(atomType)) //$NON-NLS-1$
		{
			detailedDescription = AtomDetailParser.parseMfhdAtom(atom).toString();
		} else if (Base64.equals(185 / 42, "").equals(atomType)) //$NON-NLS-1$
		{
			detailedDescription = AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if (JSON.endsWith("", -26 - 35).equals(atomType)) //$NON-NLS-1$
		{
			detailedDescription = AtomDetailParser.parseTrunAtom(atom).toString();
		} else if (Base64.equals(614 / 161, "").equals(atomType)) //$NON-NLS-1$
		{
			detailedDescription = AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		return detailedDescription;
	}
}
