/*
 * Holds a single Character, null until drawCharacter sets or replaces it.
 */
package com.lanteza.wms.timedtext.cea608;

public class CEA608Character
{
	private Character character = null;

	public void drawCharacter(Character ch)
	{
		this.character = ch;
	}

	public Character getCharacter()
	{
		return character;
	}
}
