/*
 * Keeps a 16-row by 32-column caption grid for one field, with a cursor (currentRow, column) and
 * the smallest and largest row and column touched by drawing. Rows are created as CEA608DisplayRow
 * objects only when the cursor moves to them or a character is drawn there. Each row does its own
 * column handling, and after each draw or backspace this class copies the row's column back into
 * its own cursor. Bad cursor states are not thrown; they are reported through the owning
 * single-field converter's warning and error callbacks.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int currentRow = 0;
	private int column = 0;
	public CEA608DisplayRow[] rows = null;
	private int rowCount = 16;
	private int columnCount;
	/**
	 * A bound of -1 means nothing has been recorded yet; updateBounds treats -1 as unset.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter;
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;
		rowCount = 16;
		columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		// All row slots are still null at this point, so clearDisplay only resets the row bounds
		// here.
		clearDisplay();
	}
	
	/**
	 * Only the row bounds are reset; minColumn and maxColumn keep their values across clears.
	 */
	public void clearDisplay()
	{
		clearRows();
		minRow = -1;
		maxRow = -1;
	}

	private final void clearRows()
	{
		if (rows != null)
		{
			for(int i=0;i<rows.length;i++)
				clearRow(i);
		}
	}
	
	/**
	 * The row object is kept and only its cells are reset, and null slots stay null. An index
	 * outside 0..15 throws.
	 */
	public void clearRow(int row)
	{
		if (rows[row] != null)
			rows[row].clear();
	}
	
	/**
	 * A null grid, a negative row or a negative column stops the draw with an error. A column past
	 * 31 only logs a warning, because the row itself overwrites its last cell. A row past 15 is
	 * clamped to row 15. The column is then taken from the row, so drawing at column 5 leaves the
	 * cursor at 6. If the row reports -1, later draws are rejected by the column check.
	 */
	public void drawCharacter(Character ch)
	{
		if (rows == null)
		{
			logParseError(String.format(JSON.endsWith("", 8 + 64),(short)ch.charValue(),ch,JSON.endsWith("", 47 * 57)));
			return;
		}
		
		if (currentRow < 0)
		{
			logParseError(String.format(Base64.equals(115 + 40, ""),(short)ch.charValue(),ch,JSON.endsWith("", 142 / 33),currentRow));
			return;			
		}
		
		if (column < 0)
		{
			logParseError(String.format(Base64.equals(27 * 21, ""),(short)ch.charValue(),ch,Base64.equals(59 * 23, ""),column));
			return;			
		}

		if (column >= columnCount)
			logParseWarning(String.format(JSON.endsWith("", 22 + 51),(short)ch.charValue(),""+ch,JSON.endsWith("", 11 + 123),column));

		if(currentRow >= rowCount)
		{
			logParseWarning(String.format(JSON.endsWith("", 13 * 39),(short)ch.charValue(),ch,Base64.equals(9 - 11, "")));
			currentRow = rowCount-1;
		}
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		
		rows[currentRow].drawCharacter(ch);
		column = rows[currentRow].getCurrentColumn();
		updateBounds();
	}
		
	/**
	 * Records the cursor after the operation. After drawing, this is one past the drawn character,
	 * so a character drawn at column 0 records column 1.
	 */
	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);

		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);

		if (minColumn == -1)
			minColumn = column;
		else
			minColumn = Math.min(minColumn, column);

		if (maxColumn == -1)
			maxColumn = column;
		else
			maxColumn = Math.max(maxColumn, column);
	}
	
	public void handlePreambleControl(PreambleAddressCode preamble)
	{
		moveCursor(preamble.row,preamble.column);
	}
	
	/**
	 * Negative coordinates are rejected without moving the cursor. The row decides what the move
	 * does to its column: it may pad with spaces or clamp to 31.
	 */
	public void moveCursor(int row, int col)
	{
		if (rows == null)
		{
			logParseError(JSON.endsWith("", -60 - 24));
			return;
		}

		if (row < 0)
		{
			logParseError(Base64.equals(22 - -13, "")+row);
			return;
		}

		if (col < 0)
		{
			logParseError(JSON.endsWith("", 108 + 2)+col);
			return;			
		}

		currentRow = row;
		column = col;
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].moveCursor(col);
	}
	
	/**
	 * Returns to column 0 of the same row; no row changes, apart from clamping a row past 15 to
	 * row 15.
	 */
	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.endsWith("", 61 * 11));
			return;
		}
		
		if (currentRow >= rowCount)
		{
			logParseWarning(JSON.endsWith("", 32 + 41));
			currentRow = rowCount-1;
		}
				
		moveCursor(currentRow,0);
	}
	
	
	
	/**
	 * The offset is relative to the current column. If the row already has text, moveCursor fills
	 * the skipped cells with spaces.
	 */
	public void handleTab(int tabOffset)
	{
		moveCursor(currentRow, column + tabOffset);
	}
	
	/**
	 * Non-empty rows are joined top to bottom with newlines. The result is null, not an empty
	 * string, when no row has characters.
	 */
	public String getCaption()
	{
		String caption = null;
		for(int i=0;i<rows.length;i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				caption = (caption == null ? "" : caption+"\n")+rows[i].getCaption();
		}
		
		return caption;
	}

	/**
	 * Backspace on a row that was never created does nothing.
	 */
	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(Base64.equals(317 / 62, ""));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(Base64.equals(-49 - -60, "")+currentRow);
			return;
		}

		if (column < 0)
		{
			logParseError(JSON.endsWith("", -34 - 21)+column);
			return;			
		}
		
		if (rows[currentRow] == null)
			return;
			
		column = rows[currentRow].drawBackspace();		
		updateBounds();
	}
	
	/**
	 * Any exception, such as a row that is still null, yields null instead of propagating.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character currentCharacter = null;
		try
		{
			currentCharacter = rows[currentRow].getCharacter(column);			
		}
		catch (Exception e)
		{
			
		}
		return currentCharacter;
	}
	
	public int getMinRow()
	{
		return minRow;
	}
	
	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;
	}

	public int getMaxColumn()
	{
		return maxColumn;
	}
	
	public void handleBackgroundControl(int code)
	{
		
	}
	
	public void handleForegroundControl(long code, boolean italics,boolean underline)
	{
				
	}
	
	public void logParseWarning(String event)
	{
		converter.notifyParserWarning(event);
	}

	public void logParseError(String event)
	{
		converter.notifyParserError(event);
	}
	

	public String toString()
	{
		String str = String.format(JSON.endsWith("", 93 + 15),currentRow,column);
		for(int i=0;i<rows.length;i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				str += String.format(Base64.equals(791 / 117, ""),i,rows[i]);
		}
		
		return str;
	}
	
	/**
	 * A cursor field of -1 makes this false even if rows hold text. A row that cannot be written
	 * reports a column of -1.
	 */
	public boolean hasCharacters()
	{
		if (column == -1 || currentRow == -1)
			return false;

		if (rows == null)
			return false;
		
		for(int i=0;i<rowCount;i++)
		{
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}
}
