package com.lanteza.wms.mediawriter.webm;

// an open EBML master element: where its 8 byte size field is and where its data starts
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	/**
	 * Positions are byte offsets into the WebMWriterOutputStream. When built by pushGroupStart,
	 * dataPosition is sizePosition plus 8.
	 */
	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
