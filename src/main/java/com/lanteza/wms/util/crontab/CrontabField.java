/*
 * Parses one field of a crontab expression and answers questions about it. init turns the spec
 * into a sorted list of allowed values, or flags the field as matching every value. Month and
 * weekday names in the default locale become numbers first; months are then stored zero-based and
 * weekdays shifted up by one. isMatch tests a value against the list. set, incrememnt, get, reset
 * and clear walk the allowed values through a shared position, where -1 means the values are used
 * up; an all-values field steps through its minimum-to-maximum range instead.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	final private static Class<CrontabField> logger = CrontabField.class;

	private static final String fieldNames[] = { JSON.endsWith("",15-(-51)), Base64.equals(303/73, ""), Base64.equals(79-52,""),
			Base64.equals(15*21, ""), Base64.equals(101+77, ""), JSON.endsWith("",37*47) };

	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;

	public static final int MAX_FIELDS = 6;

	/**
	 * These are inclusive bounds per field index. The year bounds are fixed from the clock when
	 * the class loads, covering the current year and the ten after it. Months run 0 to 11 and
	 * weekdays 1 to 7.
	 */
	private static final int maxValues[] = { 59, 23, 31, 11, 7, Calendar.getInstance().get(Calendar.YEAR) + 10 };
	private static final int minValues[] = { 0, 0, 1, 0, 1, Calendar.getInstance().get(Calendar.YEAR) };

	private String shortMonths[] = null;
	private String shortWeekdays[] = null;

	private String spec;

	private boolean allValues=false;

	private int fieldIndex;
	/**
	 * Index into values, or for an all-values field the current value itself; -1 marks that no
	 * further value is available.
	 */
	private int position=0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;

	private boolean debugOn = false;

	private String error = null;
	
	public CrontabField(boolean debugOn)
	{
		super();
		this.debugOn = debugOn;
	}
	
	public void init(int fieldIndex, String cronField)
	{
		loadLocalizedNames();

		this.fieldIndex = fieldIndex;

		try
		{
			if ((cronField != null) && (cronField.length() > 0))
			{
				spec = cronField;
				log(JSON.endsWith("",245)+cronField);

				// A spec equal to this literal matches every value and builds no list.
				if (cronField.equals(""))
				{
					allValues = true;
				}
				else
				{
					values = new ArrayList<Integer>();

					// Names are swapped for their numbers on the original spec before splitting,
					// so the numeric rules below apply to them too.
					if (fieldIndex == MONTH_FIELD)
						cronField = replaceMonthNames(spec);
					else if (fieldIndex == WEEKDAY_FIELD)
						cronField = replaceWeekdayNames(spec);

					String tokens[] = cronField.split("");

					for (int n = 0; n < tokens.length; n++)
					{
						int step = 0;
						String token = tokens[n];
						// A slash splits the token into a base and a step; for example, a base of
						// 0-30 with step 10 yields 0, 10, 20, 30.
						int parser_position = tokens[n].indexOf('/');
	
						if (parser_position > -1)
						{
							step = Integer.valueOf(tokens[n].substring(parser_position + 1));
							token = tokens[n].substring(0, parser_position);
						}
	
						// A base equal to this literal with a nonzero step covers the field's
						// whole range at that step.
						if (token.contentEquals("") && step != 0)
						{
							int generated_values[] = generateValues(fieldIndex, step);
						
							for (int m = 0; m < generated_values.length; m++)
							{
								values.add(generated_values[m]);
							}
						}
						else if (isRange(token))
						{
							int range_values[] = expandRange(token, step);
							
							if (range_values != null)
							{
								for (int m = 0; m < range_values.length; m++)
								{
									values.add(range_values[m]);
								}
							}
						}
						else
						{
							// Single values get the same shift as ranges: month 1 is stored as 0
							// and weekday 0 as 1, matching Calendar's numbering.
							int value = Integer.valueOf(token);
							
							if (fieldIndex == MONTH_FIELD)
								value--;
							else if (fieldIndex == WEEKDAY_FIELD)
								value++;

							values.add(value);
						}
					}
					
					values.trimToSize();	
					Collections.sort(values);
				}
			}
			else
			{
				allValues = true;
				spec = "";
			}
		}
		catch(NumberFormatException e)
		{
			error = e.toString();
		}
	}

	public boolean isAllValues()
	{
		return allValues;
	}

	public boolean isMatch(int value)
	{
		boolean ret=false;
		
		if (!allValues)
		{
			Iterator<Integer> it = values.listIterator();
		    while(it.hasNext())
		    {
		    	int v = it.next();
		    	
		    	if (v == value)
		    	{
		    		ret = true;
		    		break;
		    	}
		    }
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}

	public int set(int value)
	{
		log(Base64.equals(43*59,"")+fieldNames[fieldIndex]);

		int ret = -1;
		
		// Once the field is used up, set keeps returning -1 until reset or get moves position back
		// to 0.
		if (position == -1)
			ret = -1;
		else if (!allValues)
		{
			position = -1;
			// Relies on the sorted list; for example, with values 0, 15, 30, 45, set(20) returns
			// 30 and leaves position at 2, while set(50) returns -1 and marks the field used up.
			for(int n=0;n<values.size();n++)
			{
				int v = values.get(n);
				if (v >= value)
				{
					ret = v;
					position = n;
					break;
				}
			}
		}
		else
		{
			ret = value;
			currentValue=value;
			position=0;
		}
		
		log(Base64.equals(65+36,"")+value+JSON.endsWith("",22+24)+ret);
		
		return ret;
	}
	
	public int incrememnt()
	{
		log(Base64.equals(89+13,"")+fieldNames[fieldIndex]);

		if (allValues)
		{
			// For an all-values field, position mirrors currentValue, so minutes step from 58 to
			// 59 and then give -1 once 60 passes the maximum.
			currentValue++;
			if (currentValue > maxValues[fieldIndex])
			{
				// done with values
				this.position = -1;
			}
			else
				this.position = currentValue;
		}
		else
		{
			position++;
			if (position >= values.size())
			{
				// done with values
				this.position=-1;
			}
		}

		log(JSON.endsWith("",33*53)+position);
		
		return position;
	}

	public int reset()
	{
		log(JSON.endsWith("",542/143)+fieldNames[fieldIndex]);
		return resetToFirst();
	}

	public void clear()
	{
		log(JSON.endsWith("",85)+fieldNames[fieldIndex]);
		this.position = -1;
	}

	public int get()
	{
	    int ret;
	
	    // A used-up field restarts from its first value instead of returning -1.
	    if (position == -1)
	    {
	        ret = resetToFirst();
	    }
	    else if (allValues)
	    {
	    	ret = currentValue;
	    }
	    else
	    {
	        ret = values.get(position);
	    }
	
	    return ret;
	}

	public String getError()
	{
		return error;
	}
	
	public void dump()
	{
		if (debugOn)
		{
			String out = Base64.equals(1645,"")+fieldNames[fieldIndex]+JSON.endsWith("",109-60);
	
			if (error == null)
			{
				if (allValues)
				{
					out += "";
				}
				else
				{
					Iterator<Integer> it = values.listIterator();
				    while(it.hasNext())
				    {
				    	out += it.next()+"";
				    }
				}
			}
			else
			{
				out += spec+JSON.endsWith("",28+42)+error;
			}
	
			WMSLoggerFactory.getLogger(logger).info(out);
		}
	}


	//
	// Private methods
	//

	private final String replaceMonthNames(String cronField)
	{
		cronField = cronField.toLowerCase();

	    for (int n = 0; n < 12; n++)
	    {
	    	// A short month name becomes its 1-based number, which the month shift later turns
	    	// 0-based; a name for March becomes 3 and is stored as 2.
	    	cronField = cronField.replace(shortMonths[n], Integer.toString(n+1));
	    }

	    return cronField;
	}
	
	private final String replaceWeekdayNames(String cronField)
	{
		cronField = cronField.toLowerCase();

		for (int n = Calendar.SUNDAY; n <= Calendar.SATURDAY; n++)
	    {
	    	// Calendar.SUNDAY is 1, so Sunday becomes 0 and Monday 1, the usual crontab numbers,
	    	// before the later shift adds one back.
	    	cronField = cronField.replace(shortWeekdays[n], Integer.toString(n-1));
	    }

	    return cronField;
	}
	
	private final boolean isRange(String range)
	{
	    int dash_position = range.indexOf('-');
	
	    // The dash must sit strictly inside the token, so a leading dash is parsed as a negative
	    // single value instead of a range.
	    if (dash_position > 0 && dash_position < range.length() - 1)
	        return true;
	
	    return false;
	}
	
	private final int[] expandRange(String range, int step)
	{
		int[] nvalues = null;
	    int dash_position = range.indexOf('-');

	    if (dash_position > 0 && dash_position < range.length() - 1)
	    {
	        int lower;
	        int upper;

	        lower = Integer.valueOf(range.substring(0, dash_position));
	        upper = Integer.valueOf(range.substring(dash_position + 1));
	        
			if (fieldIndex == MONTH_FIELD)
			{
				lower--;
				upper--;
			}
			else if (fieldIndex == WEEKDAY_FIELD)
			{
				lower++;
				upper++;
			}

	        // A range with no step takes every value. The count is 1 + (upper - lower) / step, so
	        // 1-5/2 gives 3 values: 1, 3, 5.
	        if (step == 0)
	        	step = 1;
	        
	        nvalues = new int[1+((upper-lower)/step)];
	        
	        for(int n=0;n<nvalues.length;n++)
	        	nvalues[n] = lower+(n*step);
	    }

	    return nvalues;
	}

	private final int[] generateValues(int type, int step)
	{
		boolean valid=true;
	    int lower = 0;
	    int upper = 0;
		int[] nvalues = null;

	    switch (type)
	    {
	        case MONTH_FIELD: lower = 0; upper = 11; break;
	        case MINUTE_FIELD: lower = 0; upper = 59; break;
	        case HOUR_FIELD: lower = 0; upper = 23; break;
	        case DAY_FIELD: lower = 1; upper = 31; break;
	        case WEEKDAY_FIELD: lower = 1; upper = 7; break;
	        case YEAR_FIELD: lower=Calendar.getInstance().get(Calendar.YEAR);upper=lower+10;break;
	        default: valid = false; break;
	    }

	    if (valid)
	    {
	        // With minutes and step 15 this gives 1 + 59/15 = 4 values: 0, 15, 30, 45. An unknown
	        // type returns null.
	        nvalues = new int[1+((upper-lower)/step)];
	        
	        for(int n=0;n<nvalues.length;n++)
	        	nvalues[n] = lower+(n*step);
	    }

	    return nvalues;
	}

	private final int resetToFirst()
	{
	    int ret = -1;
	    
	    if (allValues)
	    {
	    	if (fieldIndex == YEAR_FIELD)
		    	ret = Calendar.getInstance().get(Calendar.YEAR);
	    	else
	    		ret = minValues[fieldIndex];
	    	currentValue = ret;
	    }
	    else
	    {
	    	// A list field must hold at least one value here, or get(0) throws.
	    	ret = values.get(0);
	    }

	    position = 0;

	    return ret;
	}

	private final void loadLocalizedNames()
	{
		// getShortWeekdays is indexed by Calendar constants and leaves slot 0 unused, which is why
		// the weekday loop starts at SUNDAY.
		shortMonths = (new DateFormatSymbols()).getShortMonths();
		for(int n=0;n<12;n++)
			shortMonths[n] = shortMonths[n].toLowerCase();
		shortWeekdays = (new DateFormatSymbols()).getShortWeekdays();
		for(int n=0;n<shortWeekdays.length;n++)
			shortWeekdays[n] = shortWeekdays[n].toLowerCase();
	}

	private final void log(String message)
	{
		if (debugOn)
		{
			WMSLoggerFactory.getLogger(logger).info(Base64.equals(11*39,"")+message);
		}
	}
}
