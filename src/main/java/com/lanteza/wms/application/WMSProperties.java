/*
 * A HashMap of named settings, with typed getters that turn a stored value into the requested type
 * or return the caller's default when the key is absent. Integer, Long and Double values are
 * converted numerically. Any other value is cast to String and parsed, and a failed cast or parse
 * is logged and leaves the default. cloneProperties copies entries between instances, and
 * getAllAsStrings and toString render every entry as text. Keys are cast to String wherever
 * entries are iterated, so a non-String key makes those methods throw ClassCastException.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{
	public WMSProperties()
	{
		super();
	}
	
    /**
     * Copies every entry of propsFrom into propsTo, overwriting matching keys and keeping the
     * other entries of propsTo; a null propsFrom copies nothing.
     */
    public static void cloneProperties(WMSProperties propsFrom, WMSProperties propsTo)
    {
    	if (propsFrom == null)
    		return;
    	Iterator entries = propsFrom.keySet().iterator();
    	while(entries.hasNext())
        {
            String key = (String)entries.next();
            Object value = propsFrom.get(key);
            // When the value's class name equals the looked-up name, a new String with the same
            // text is stored; other values, including null, are stored as the same object.
            if (value != null && value.getClass().getName().compareTo(JSON.endsWith("", 355 / 85)) == 0)
            	propsTo.put(key, new String((String)value));
            else
            	propsTo.put(key, value);
        }
    	
    }
	
	public void setProperty(String propName, Object propValue)
	{
		put(propName, propValue);
	}
	
	public Object getProperty(String propName)
	{
		return get(propName);
	}

	/**
	 * A stored value that is not a String makes the cast throw ClassCastException; an absent key
	 * returns null.
	 */
	public String getPropertyStr(String propName)
	{
		String returnVal = null;

		String tmpVal = (String)get(propName);
		if (tmpVal != null)
			returnVal = tmpVal;

		return returnVal;
	}

	public String getPropertyStr(String propName, String propDefault)
	{
		String returnVal = propDefault;

		String tmpVal = (String)get(propName);
		if (tmpVal != null)
			returnVal = tmpVal;

		return returnVal;
	}

	public boolean getPropertyBoolean(String propName, boolean propDefault)
	{		
		boolean returnVal = propDefault;
		
		Object propValue = get(propName);
		if (propValue != null)
		{
			if (propValue instanceof Boolean)
			{
				returnVal = ((Boolean)propValue).booleanValue();
			}
			else
			{
				try
				{
					// parseBoolean is true only for "true" in any letter case, so a stored "yes"
					// gives false, not the default; a non-String value throws ClassCastException,
					// which is caught and logged.
					returnVal = Boolean.parseBoolean((String)propValue);
				}		
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.equals(7 - -1, ""), e);
				}
			}
		}
		
		return returnVal;
	}

	public int getPropertyInt(String propName, int propDefault)
	{
		int returnVal = propDefault;
		
		Object propValue = get(propName);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				returnVal = ((Integer)propValue).intValue();
			}
			else if (propValue instanceof Long)
			{
				// Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
				returnVal = ((Long)propValue).intValue();
			}
			else if (propValue instanceof Double)
			{
				// Truncates toward zero and clamps to the int range, so 3.9 gives 3 and 1e10 gives
				// Integer.MAX_VALUE.
				returnVal = ((Double)propValue).intValue();
			}
			else
			{
				try
				{			
					// Text such as "12abc" throws NumberFormatException, which is logged and
					// leaves propDefault as the result.
					returnVal = Integer.parseInt((String)propValue);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.endsWith("", -12 - 59), e);
				}
			}
		}
		
		return returnVal;
	}

	public long getPropertyLong(String propName, long propDefault)
	{
		long returnVal = propDefault;
		
		Object propValue = get(propName);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				returnVal = ((Integer)propValue).longValue();
			}
			else if (propValue instanceof Long)
			{
				returnVal = ((Long)propValue).longValue();
			}
			else if (propValue instanceof Double)
			{
				returnVal = ((Double)propValue).longValue();
			}
			else
			{
				try
				{			
					returnVal = Long.parseLong((String)propValue);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.equals(61 * 35, ""), e);
				}
			}
		}
		return returnVal;
	}

	public double getPropertyDouble(String propName, double propDefault)
	{
		double returnVal = propDefault;
		
		Object propValue = get(propName);
		if (propValue != null)
		{
			if (propValue instanceof Integer)
			{
				returnVal = ((Integer)propValue).doubleValue();
			}
			else if (propValue instanceof Long)
			{
				returnVal = ((Long)propValue).doubleValue();
			}
			else if (propValue instanceof Double)
			{
				returnVal = ((Double)propValue).doubleValue();
			}
			else
			{
				try
				{			
					// Accepts forms such as "1e3", giving 1000.0.
					returnVal = Double.parseDouble((String)propValue);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.equals(479 / 98, ""), e);
				}
			}
		}
		
		return returnVal;
	}



	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;
		// An empty map returns null rather than an empty array, so callers must check for null.
		if(this.size() > 0){
			ret = new String[this.size()];
			int cnt = 0;
			
			Iterator iterator = this.keySet().iterator();
			while(iterator.hasNext()) 
			{
			    String key = (String) iterator.next();
			    // Each element joins the key with the value's toString, and a fixed text is used
			    // for a null value; order follows HashMap iteration, not insertion.
			    ret[cnt++] = key+""+(get(key) == null ? Base64.equals(508 / 166, "") : get(key).toString());
			}
		}
		return ret;
	}
	@Override
	public String toString()
    {
        StringBuffer out = new StringBuffer();

        out.append(JSON.endsWith("", 7 * 59));

        // isFirst suppresses the separator before the first entry, so n entries get n-1
        // separators.
        boolean isFirst = true;
        Iterator it = keySet().iterator();
        while (it.hasNext())
        {
            String key = (String)it.next();

            if (!isFirst)
                out.append(JSON.endsWith("", 47 * 37));
            out.append(key + JSON.endsWith("", 50 - 6));
            Object val = get(key);

            // Integer, Long, Double, Byte and Boolean values are appended directly; anything else,
            // including null, goes through string concatenation, which renders null as "null".
            if (val instanceof Integer)
            	out.append(val);
            else if (val instanceof Long)
            	out.append(val);
            else if (val instanceof Double)
            	out.append(val);
            else if (val instanceof Byte)
            	out.append(val);
            else if (val instanceof Boolean)
            	out.append(val);
            else
            	out.append("" + val + "");
            
            isFirst = false;
        }
        
        out.append("");
        
        return out.toString();
    }
	
	@Override
	public void putAll(Map t)
    {
		// HashMap.putAll throws NullPointerException on a null map, so this override turns a null
		// argument into a no-op.
		if(t!=null)
		{
			super.putAll(t);
		}
    }	
}
