package com.lanteza.wms.transcoder.model;

/**
 * The description of one native encoder/decoder setting (name, group, native type, data type and
 * array length, setting index), from the tables of TranscoderNativeParameterInfo. As a value it is
 * what the native side fills when the current settings are read back.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	public int dataArrLength = 0;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Unknown types print as "none". An array setting adds its length, so an integer with length 4
	 * prints as "integer[4]".
	 */
	public String dataTypeToString()
	{
		String typeStr = "none";
		switch (dataType)
		{
			case DATATYPE_INTEGER:
				typeStr = "integer";
				break;
			case DATATYPE_DOUBLE:
				typeStr = "double";
				break;
			case DATATYPE_STRING:
				typeStr = "string";
				break;
			case DATATYPE_BOOLEAN:
				typeStr = "boolean";
				break;
		}
		if (dataArrLength > 0)
			typeStr += "[" + dataArrLength + "]";
		return typeStr;
	}

	/**
	 * Parses a configured value for this setting; the result has data type 0 when the value doesn't
	 * parse as this setting's type.
	 */
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		// settingIndex is always copied, so even a rejected value names its setting.
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		if (valueStr == null)
			return value;

		// Surrounding whitespace is ignored for every type, including strings.
		valueStr = valueStr.trim();
		try
		{
			// The string check comes before the array branch, so a string setting with an array
			// length keeps the whole text, commas included, as one value.
			if (dataType == DATATYPE_STRING)
			{
				value.valueString = valueStr;
			}
			else if (dataArrLength > 0)
			{
				// The item count must equal dataArrLength exactly. With length 3, "1, 2,3" gives
				// [1,2,3] and "1,2" is rejected. split drops trailing empty items, so "1,2,"
				// counts as 2.
				String[] items = valueStr.split(",");
				if (items.length != dataArrLength)
					return value;
				if (dataType == DATATYPE_DOUBLE)
				{
					value.valueDoubleArray = new double[items.length];
					for (int i = 0; i < items.length; i++)
						value.valueDoubleArray[i] = Double.parseDouble(items[i].trim());
				}
				else if (dataType == DATATYPE_INTEGER || dataType == DATATYPE_BOOLEAN)
				{
					value.valueLongArray = new long[items.length];
					for (int i = 0; i < items.length; i++)
						value.valueLongArray[i] = parseLong(items[i].trim(), dataType);
				}
				else
					return value;
			}
			else if (dataType == DATATYPE_DOUBLE)
				value.valueDouble = Double.parseDouble(valueStr);
			else if (dataType == DATATYPE_INTEGER || dataType == DATATYPE_BOOLEAN)
				value.valueLong = parseLong(valueStr, dataType);
			else
				return value;
		}
		catch (NumberFormatException e)
		{
			// A partly filled array can remain on the value, but dataType stays 0, so callers drop
			// it.
			return value;
		}

		// Set only after every part has parsed, so a nonzero dataType means a complete value.
		value.dataType = dataType;
		return value;
	}

	/**
	 * "true" and "false" are accepted in any case for integer settings too, as 1 and 0.
	 */
	private static long parseLong(String valueStr, int dataType)
	{
		if (valueStr.equalsIgnoreCase("true"))
			return 1;
		if (valueStr.equalsIgnoreCase("false"))
			return 0;
		// Long.decode accepts a sign and hex or octal forms: "0x10" is 16, "#10" is 16, "010" is
		// 8. Empty text throws NumberFormatException.
		long value = Long.decode(valueStr).longValue();
		// Any nonzero number becomes 1 for a boolean, so "5" is stored as 1.
		if (dataType == DATATYPE_BOOLEAN)
			return value != 0 ? 1 : 0;
		return value;
	}
}
