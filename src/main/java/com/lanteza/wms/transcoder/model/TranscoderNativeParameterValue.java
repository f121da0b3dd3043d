package com.lanteza.wms.transcoder.model;

/**
 * A value of one native encoder/decoder setting, addressed by its setting index. dataType says which
 * value field is used (0 none, 1 integer, 2 floating point, 3 string, 4 boolean); a setting with an
 * array length above zero holds its values in the array fields.
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = -1;
	public int dataType = DATATYPE_NONE;
	public long valueLong = 0;
	public double valueDouble = 0;
	public String valueString = null;
	public long[] valueLongArray = null;
	public double[] valueDoubleArray = null;

	/** the value as text, arrays comma separated */
	public String valueToString()
	{
		// An unknown dataType, or DATATYPE_NONE, matches no case and returns an empty string.
		StringBuffer sb = new StringBuffer();
		switch (dataType)
		{
			case DATATYPE_INTEGER:
				// When an array is set it wins over the scalar. An empty array gives an empty
				// string.
				if (valueLongArray != null)
				{
					for (int i = 0; i < valueLongArray.length; i++)
						sb.append((i > 0 ? "," : "") + valueLongArray[i]);
				}
				else
					sb.append(valueLong);
				break;
			case DATATYPE_DOUBLE:
				if (valueDoubleArray != null)
				{
					for (int i = 0; i < valueDoubleArray.length; i++)
						sb.append((i > 0 ? "," : "") + valueDoubleArray[i]);
				}
				else
					sb.append(valueDouble);
				break;
			case DATATYPE_STRING:
				// A null valueString appends the text "null".
				sb.append(valueString);
				break;
			case DATATYPE_BOOLEAN:
				// Boolean arrays share valueLongArray: a nonzero element prints true and zero
				// prints false.
				if (valueLongArray != null)
				{
					for (int i = 0; i < valueLongArray.length; i++)
						sb.append((i > 0 ? "," : "") + (valueLongArray[i] != 0));
				}
				else
					sb.append(valueLong != 0);
				break;
		}
		return sb.toString();
	}
}
