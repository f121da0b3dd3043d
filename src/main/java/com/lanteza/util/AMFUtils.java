/*
 * Converts an array of plain Java values into an array of AMF data items of the same length, with
 * each slot matching the input at that position. Each value is tested against a chain of type
 * checks. Numbers, dates, booleans, strings and byte data become matching items, AMF values pass
 * through unchanged, and any other object becomes an item holding its toString text. A failure
 * while converting one element is handled inside the loop, so the remaining elements are still
 * converted.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, when params is null or has no elements.
	 */
	static public AMFData[] convertParams(Object[] params)
	{
		AMFData[] result = null;

		if (params != null && params.length > 0)
		{
			result = new AMFData[params.length];

			for (int count = 0; count < params.length; count++)
			{
				Object tmpItem = params[count];
				try
				{
					// The order of checks matters. Null gives an empty AMFDataItem, and the
					// specific wrappers are tested before the generic Number case. For example,
					// Long 5 is kept integral through longValue, Short and Byte widen to int, and
					// only other Number types such as BigDecimal fall through to doubleValue.
					if (tmpItem == null)
						result[count] = new AMFDataItem();
					else if (tmpItem instanceof Double)
						result[count] = new AMFDataItem(((Double) tmpItem).doubleValue());
					else if (tmpItem instanceof Float)
						result[count] = new AMFDataItem(((Float) tmpItem).doubleValue());
					else if (tmpItem instanceof Long)
						result[count] = new AMFDataItem(((Long) tmpItem).longValue());
					else if (tmpItem instanceof Integer)
						result[count] = new AMFDataItem(((Integer) tmpItem).intValue());
					else if (tmpItem instanceof Short)
						result[count] = new AMFDataItem(((Short) tmpItem).intValue());
					else if (tmpItem instanceof Byte)
						result[count] = new AMFDataItem(((Byte) tmpItem).intValue());
					else if (tmpItem instanceof Number)
						result[count] = new AMFDataItem(((Number) tmpItem).doubleValue());
					else if (tmpItem instanceof Date)
						result[count] = new AMFDataItem((Date) tmpItem);
					else if (tmpItem instanceof Boolean)
						result[count] = new AMFDataItem(((Boolean) tmpItem).booleanValue());
					else if (tmpItem instanceof String)
						result[count] = new AMFDataItem((String) tmpItem);
					else if (tmpItem instanceof StringBuffer)
						result[count] = new AMFDataItem(((StringBuffer) tmpItem).toString());
					else if (tmpItem instanceof byte[])
						result[count] = new AMFDataItem((byte[]) tmpItem);
					else if (tmpItem instanceof ByteBuffer)
						result[count] = new AMFDataItem(((ByteBuffer) tmpItem).array());
					else if (tmpItem instanceof AMFData || tmpItem instanceof AMFDataMixedArray || tmpItem instanceof AMFDataArray || tmpItem instanceof AMFDataItem || tmpItem instanceof AMFDataList
							|| tmpItem instanceof AMFDataObj)
						result[count] = (AMFData) tmpItem;
					else
						result[count] = new AMFDataItem(tmpItem.toString());
				}
				catch (Exception ex)
				{
					// Any exception leaves this slot with a fallback item and logs the input's
					// class name with the exception, then the loop moves on to the next element.
					result[count] = new AMFDataItem(JSON.endsWith("{mrnp", 60+98));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.endsWith("ehf\u007foyx]o}q|a)4", 6) + tmpItem.getClass().getName() + Base64.equals(35*31, "=>"), ex);
				}
			}
		}

		return result;
	}
}
