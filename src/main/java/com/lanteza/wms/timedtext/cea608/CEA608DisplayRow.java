/*
 * Models one caption row as a fixed array of cells plus a write cursor. Drawing fills the cell at
 * the cursor and advances it, and backspace clears the cell before the cursor. The hasCharacters
 * flag caches whether any cell is set and is recomputed after a backspace.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;
	
	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		this.currentColumn = 0;
		clear();
	}
	
	/**
	 * A fresh array of nulls replaces the cells, but currentColumn is left where it was.
	 */
	public void clear()
	{
		hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}
	
	/**
	 * A cursor equal to columnCount steps back once, so with 32 columns a character at the end
	 * overwrites cell 31 and the cursor returns to 32. A negative cursor returns -1 and leaves the
	 * cells unchanged.
	 */
	public int drawCharacter(Character ch)
	{
		if (!isWritable())
		{
			return (currentColumn = -1);
		}

		if (currentColumn == columnCount)
			currentColumn--;
		
		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();
		
		characters[currentColumn].drawCharacter(ch);
		hasCharacters = true;
		currentColumn++;
		return currentColumn;
	}
	
	public int getCurrentColumn()
	{
		return currentColumn;
	}
	
	public void setCurrentColumn(int col)
	{
		currentColumn = col;
	}
	
	/**
	 * When text exists and the target lies to the right, the gap is drawn as spaces. For example,
	 * a cursor at 3 moving to 6 writes spaces at 3, 4 and 5. Otherwise the cursor simply jumps,
	 * including leftward. The result is clamped to columnCount-1.
	 */
	public void moveCursor(int col)
	{
		if (hasCharacters && col > currentColumn)
		{
			for(int i=currentColumn;i<col;i++)
			{
				if (i < columnCount)
					drawCharacter(' ');
			}
		}
		else
			currentColumn = col;
			
		if (currentColumn >= this.columnCount)
			currentColumn = this.columnCount-1;
	}
	
	private final boolean isWritable()
	{
		if (characters == null)
			return false;
		
		if (currentColumn < 0)
		{
			System.out.println(Base64.equals(23 * 25, "")+currentColumn);
			return false;
		}
		
		return true;
	}
	
	public String toString()
	{
		String str = "";
		for(CEA608Character cch : characters)
		{
			if (cch == null)
				str += "";
			else
				str += cch.getCharacter();
		}
		
		return str;
	}
	
	/**
	 * Null cells are skipped, so gaps that were never filled with spaces collapse in the caption
	 * text.
	 */
	public String getCaption()
	{
		String str = "";
		for(CEA608Character cch : characters)
		{
			if (cch != null)
				str += cch.getCharacter();
		}
		
		return str;		
	}
	
	public CEA608Character getCharacter(int col)
	{
		CEA608Character currentCharacter = null;
		try
		{
			currentCharacter = characters[col];			
		}
		catch (Exception e)
		{
			
		}
		return currentCharacter;		
	}
	
	/**
	 * At column 0 nothing changes. Otherwise the cursor steps left, clears that cell and rescans
	 * all cells to update hasCharacters.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;

		currentColumn--;
		characters[currentColumn] = null;

		hasCharacters = computeHasCharacters();
			
		return currentColumn;		
	}

	private final boolean computeHasCharacters()
	{
		for(CEA608Character cch : characters)
		{
			if (cch != null)
				return true;
		}
		

		return false;		
	}
	
	public boolean hasCharacters()
	{
		return hasCharacters;
	}
}
