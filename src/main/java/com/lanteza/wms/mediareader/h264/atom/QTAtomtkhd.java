/*
 * Holds the fields of a track header atom: track id, timestamps, duration, layer, alternate group,
 * volume, dimensions and flag bits. Each timestamp setter also derives a java.util.Date counting
 * from the 1904 epoch, and the isTrack methods test single bits of the flags value.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Starts at -1, so a track whose id was never set can be told apart from any non-negative id.
	 */
	private long trackId= -1;
	private long creationTime= 0;
	private long modificationTime= 0;
	private long duration= 0;
	private int layer= 0;
	private int alternateGroup= 0;
	private int volume= 0;
	private long trackWidth= 0;
	private long trackHeight= 0;
	private int flags= 0;
	/**
	 * Both dates hold the construction time until the matching setter runs.
	 */
	private Date creationTimeDate= new Date();
	private Date modificationTimeDate= new Date();

	public QTAtomtkhd(String type, long position, long length, long dataPosition)
	{
		super(type, position, length, dataPosition);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	@Override
	public String toString()
	{
		return Base64.equals(49 * 5, "") + type + Base64.equals(65 - 15, "") + offset + Base64.equals(467 / 145, "") + size + Base64.equals(123 + 24, "") + trackId + JSON.endsWith("", 37 * 45) + duration + JSON.endsWith("", 1379 / 212) + creationTimeDate + JSON.endsWith("", 9 * 61)
				+ modificationTimeDate + JSON.endsWith("", 2 + 13) + trackWidth + Base64.equals(61 - -17, "") + trackHeight + "";
	}

	public long getTrackId()
	{
		return trackId;
	}
	public void setTrackId(long trackId)
	{
		this.trackId= trackId;
	}
	public long getCreationTime()
	{
		return creationTime;
	}
	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}
	/**
	 * The raw seconds and the derived Date stay in step only through this setter. For example,
	 * 2082844860 gives (60)*1000 = 60000 ms after the Unix epoch, and raw values below the offset
	 * give negative milliseconds.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime= creationTime;
		// 2082844800 seconds lie between the 1904 and 1970 epochs
		this.creationTimeDate= new Date((creationTime - 2082844800) * 1000);
	}
	public long getModificationTime()
	{
		return modificationTime;
	}
	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime= modificationTime;
		// Same conversion as setCreationTime, applied to the modification time.
		this.modificationTimeDate= new Date((modificationTime - 2082844800) * 1000);
	}
	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration= duration;
	}
	public int getLayer()
	{
		return layer;
	}
	public void setLayer(int layer)
	{
		this.layer= layer;
	}
	public int getAlternateGroup()
	{
		return alternateGroup;
	}
	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup= alternateGroup;
	}
	public int getVolume()
	{
		return volume;
	}
	public void setVolume(int volume)
	{
		this.volume= volume;
	}
	public long getTrackWidth()
	{
		return trackWidth;
	}
	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth= trackWidth;
	}
	public long getTrackHeight()
	{
		return trackHeight;
	}
	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight= trackHeight;
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags= flags;
	}
	
	/**
	 * Each test is independent. For example, flags 0x03 makes isTrackEnabled and isTrackInMovie
	 * true and the preview and poster tests false.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x01)==0x01;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x02)==0x02;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x04)==0x04;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x08)==0x08;
	}
}
