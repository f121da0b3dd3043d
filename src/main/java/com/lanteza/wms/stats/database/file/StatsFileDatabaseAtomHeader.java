/*
 * Plain record of one atom in a file: its id, the file position where it starts, and its size.
 */
package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseAtomHeader
{
	public String atomId;
	public long filePointer;
	public long size;
}
