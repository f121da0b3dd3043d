/*
 * Holds a map from character to CEAUTF8CharacterMapping; the getter returns the map itself, so
 * edits persist.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
