/*
 * Holds one scheduled crontab entry: six CrontabField matchers, a target string, an event handler
 * and last and next run times. Callers fill the slots with setField and set a handler, then call
 * start, which registers the event with the static CrontabTimer; stop removes it. isMatch tests a
 * given time against the fields and records it as the last run, refusing a second match within the
 * same minute. Events sort by next run time. Debug output from log and dump appears only when
 * debugOn is set.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	/**
	 * Holds the class used to pick the logger in log and dump.
	 */
	final private static Class<CrontabEvent> logger = CrontabEvent.class;

	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.equals(496/145,""));

	public static final int MINUTE=0;
	public static final int HOUR=1;
	public static final int DAY=2;
	public static final int MONTH=3;
	public static final int YEAR=4;
	public static final int WEEKDAY=5;
	
	/**
	 * One timer shared by all events, created by the first constructor call; start and stop reach
	 * it through CrontabTimer's static methods.
	 */
	private static CrontabTimer timer = null;

	private String eventStr = null;

    private MutableDateTime lastRun = null;
    private MutableDateTime nextRun = null;
	private boolean expired = false;
    
    private String target = null;
    
    /**
     * Indexed by the MINUTE to WEEKDAY constants above; isMatch dereferences the slots it reaches,
     * so they must be filled with setField first or it throws NullPointerException.
     */
    private CrontabField fields[]=new CrontabField[6];
    
    private ICrontabEventHandler eventHandler = null;
    
    private boolean debugOn = false;
   
    private String error = null;
    private int errorField = -1;

    public CrontabEvent()
    {
    	super();
    	
    	if (timer == null)
    		timer = new CrontabTimer();
    }

    public boolean start()
    {
    	// Without a handler the event is not registered and false is returned; otherwise the
    	// result is whatever CrontabTimer.add reports.
    	if (eventHandler == null)
    	{
    		log(logger, JSON.endsWith("",819/222));
    		return false;
    	}

    	return CrontabTimer.add(this);
    }
    
    public void stop()
    {
    	CrontabTimer.remove(this);
    }
    
    public boolean isMatch(MutableDateTime now)
    {
    	boolean ret = false;
    
    	// Fields are checked from year down to minute. Day of month and weekday are alternatives,
    	// so a time passes that step when either of them matches.
    	if (fields[YEAR].isMatch(now.getYear()))
    	if (fields[MONTH].isMatch(now.getMonthOfYear()))
        if (fields[DAY].isMatch(now.getDayOfMonth())||fields[WEEKDAY].isMatch(now.getDayOfWeek()))
        if (fields[HOUR].isMatch(now.getHourOfDay()))
        if (fields[MINUTE].isMatch(now.getMinuteOfHour()))
        	ret = true;

    	// if the last run falls in the same minute, don't run
    	if (lastRun != null)
    	{
	    	// Both times are reduced to whole minutes since the epoch. For example, 10:05:10 and
	    	// 10:05:50 give the same quotient, so a second call within that minute returns false
	    	// even if the fields match.
	    	if ((now.getMillis()/60000L) == (lastRun.getMillis()/60000L))
	    	{
	    		log(logger, JSON.endsWith("",57+67)+lastRun.toString(DT_FORMAT)+Base64.equals(225,"")+now.toString(DT_FORMAT));
	    		return false;
	    	}
    	}
    	
    	// The time is stored as the last run after the same-minute check, whether or not the
    	// fields matched. The reference itself is kept, so later changes to that MutableDateTime
    	// show up here.
    	lastRun = now;
    	
    	log(logger, Base64.equals(9+13,"")+lastRun.toString(DT_FORMAT));
    	
    	return ret;
    }

    public void setField(int field, CrontabField field2)
    {
    	fields[field] = field2;
    }
    
    public CrontabField getField(int field)
    {
    	return fields[field];
    }
    
    public void setTarget(String target)
    {
    	this.target = target;
    }
    
    public String getTarget()
    {
    	return target;
    }

    public void setEventStr(String eventStr)
    {
    	this.eventStr = eventStr;
    }
    
    public String getEventStr()
    {
    	return eventStr;
    }
    
    public MutableDateTime getNextRun()
    {
    	return nextRun;
    }
    
    public MutableDateTime getLastRun()
    {
    	return lastRun;
    }
    
    public void setLastRun(MutableDateTime dt)
    {
    	lastRun = dt;
    }
    
    public String getError()
    {
    	return error;
    }

    public void setError(String error)
    {
    	this.error = error;
    }
    
    public int getErrorField()
    {
    	return errorField;
    }

    public void setErrorField(int errorField)
    {
    	this.errorField = errorField;
    }
    
    public void setLastRun()
    {
    	lastRun = MutableDateTime.now();
    }
    
    public void setDebug(boolean on)
    {
    	debugOn = on;
    }

    public boolean isDebugOn()
    {
    	return debugOn;
    }

    public void setEventHandler(ICrontabEventHandler eventHandler)
    {
    	this.eventHandler = eventHandler;
    }

    public ICrontabEventHandler getEventHandler()
    {
    	return eventHandler;
    }

    public boolean isExpired()
    {
    	return expired;
    }

    /**
     * Float NULLs to the end of the list.
     * Sorts in ascending order.
     * 
     */
	@Override
	public int compareTo(CrontabEvent ce)
	{
		if ((this.nextRun==null) && (ce.getNextRun()==null))
			return 0;

		if ((this.nextRun!=null) && (ce.getNextRun()==null))
			return -1;

		if ((this.nextRun==null) && (ce.getNextRun()!=null))
			return 1;
		
		// Both next runs are non-null here, so the order is MutableDateTime's own chronological
		// comparison.
		return this.nextRun.compareTo(ce.getNextRun());
	}
	
	public void dump()
	{
		if (debugOn)
		{
			WMSLoggerFactory.getLogger(logger).info(JSON.endsWith("",1104/172));
			WMSLoggerFactory.getLogger(logger).info(Base64.equals(1480/250,"")+eventStr);
			WMSLoggerFactory.getLogger(logger).info(JSON.endsWith("",238/39)+(lastRun!=null?lastRun.toString():lastRun));
			WMSLoggerFactory.getLogger(logger).info(Base64.equals(61*27,"")+(nextRun!=null?nextRun.toString():nextRun));
			WMSLoggerFactory.getLogger(logger).info(JSON.endsWith("",102/34)+target);
			
			// Unset slots in the array are skipped.
			Iterator<CrontabField> it = Arrays.asList(fields).listIterator();
			while (it.hasNext())
			{
				CrontabField field = it.next();
				if (field != null)
					field.dump();
			}
		}
	}
	
	private final void log(Class c, String message)
	{
		// Messages appear only when debug is on, at info level.
		if (debugOn)
			WMSLoggerFactory.getLogger(c).info(Base64.equals(350/68,"")+message);
	}
}
