package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * Writes an atom tree back to bytes (the reverse of AtomBytesToTree): each atom as its 32 bit
 * size, its four character id, its data and then its children. The holder returned by
 * AtomBytesToTree.bytesToAtoms has no header of its own: only its children are written.
 */
public class AtomTreeToBytes
{
	/**
	 * A null root gives an empty array. The holder from bytesToAtoms writes only its children.
	 */
	public byte[] toBytes(IAtom rootAtom)
	{
		if (rootAtom == null)
			return new byte[0];
		// Sized from getAtomLength, which counts each header, data and child once.
		byte[] out = new byte[rootAtom.getAtomLength()];
		int pos;
		if (rootAtom instanceof EmptyAtomHolder)
			pos = writeChildren(rootAtom, out, 0);
		else
			pos = writeAtom(rootAtom, out, 0);
		// When fewer bytes were written than the computed length, only the written bytes are
		// returned.
		if (pos != out.length)
		{
			byte[] trimmed = new byte[pos];
			System.arraycopy(out, 0, trimmed, 0, pos);
			return trimmed;
		}
		return out;
	}

	private int writeAtom(IAtom atom, byte[] out, int pos)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), out, pos, 4);
		// ISO-8859-1 maps each char to one byte. An id shorter than four is padded with spaces,
		// and a longer one is cut to four.
		byte[] id = atom.getId() == null ? new byte[0] : atom.getId().getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 4; i++)
			out[pos + 4 + i] = i < id.length ? id[i] : (byte)' ';
		pos += Atom.HEADER_SIZE;

		byte[] data = atom.getData();
		if (data != null && data.length > 0)
		{
			System.arraycopy(data, 0, out, pos, data.length);
			pos += data.length;
		}
		return writeChildren(atom, out, pos);
	}

	/**
	 * Children are written in list order, each right after the previous one; the new position is
	 * returned.
	 */
	private int writeChildren(IAtom atom, byte[] out, int pos)
	{
		if (atom.getAtoms() != null)
		{
			for (IAtom child : atom.getAtoms())
				pos = writeAtom(child, out, pos);
		}
		return pos;
	}
}
