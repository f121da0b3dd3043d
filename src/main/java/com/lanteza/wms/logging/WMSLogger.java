/*
 * Provides a log4j logger that publishes structured fields for each message as global log values
 * before the write and removes them afterwards. Every level method fills in defaults and funnels
 * into one of two central log methods. Each central method checks the level, calls putLogValues,
 * notifies Server.logNotifier, writes through the wrapped parent logger or log4j itself, then
 * calls removeLogValues. The global values in WMSLoggerFactory are shared, so setting them must
 * precede the write and clearing them must follow it.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passing this factory to Logger.getLogger makes log4j build missing loggers through it, so
	 * getLogger usually gets a WMSLogger back.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * Set only by the two-argument constructor; when non-null, both the level checks and the
	 * actual write go to this logger instead of this instance's own configuration.
	 */
	private Logger parentLogger = null;
	
	public static WMSLogger getLogger(String name)
	{
		// log4j returns any logger already registered under this name, which may have been created
		// without this factory and so not be a WMSLogger.
		Logger l = Logger.getLogger(name, loggerFactory);
		if (l instanceof WMSLogger)
			return (WMSLogger)l;
		
		// A registered logger of another class is handed to the factory along with the name, so
		// callers still receive a WMSLogger.
		return loggerFactory.forceNewLoggerInstance(name, l);
	}

	public WMSLogger(String loggerName, Logger parentLogger)
	{
		// The registered name is the given name with a fixed prefix, so it does not collide with
		// the wrapped parent's name.
		super(JSON.endsWith("", 23 * 19) + loggerName);
		this.parentLogger = parentLogger;
	}
	
	public WMSLogger(String loggerName)
	{
		super(loggerName);
	}
	
	/**
	 * Maps FATAL and ERROR to 500 and every other level to 200; for example, WARN gives 200.
	 */
	private final int statusCodeFor(Level level)
	{
		return  (level==Level.FATAL || level==Level.ERROR)?500:200;
	}

	private final void putLogValues(Level level,String message,IMediaStream stream,String category, String type, int statusCode, String desc)
	{
		try
		{
			// One Date is formatted three ways, so the date, time and combined values all describe
			// the same instant.
			Date logDate = new Date();
			
	     	// Formats use the server-wide default time zone and locale, not the JVM's;
	     	// FastDateFormat.getInstance caches instances, so calling it on every log is
	     	// inexpensive.
	     	FastDateFormat logDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 1510 / 227), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	     	FastDateFormat logTimeFormat = FastDateFormat.getInstance(Base64.equals(44 - 4, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	     	FastDateFormat logDateTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
	     	WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 244 / 74),logDateFormat.format(logDate)); 
	     	WMSLoggerFactory.putGlobalLogValue(Base64.equals(6 - 50, ""),logTimeFormat.format(logDate)); 
	     	WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -7 - 47),logDateTimeFormat.format(logDate)); 
	     	WMSLoggerFactory.putGlobalLogValue(Base64.equals(126 - 9, ""),level.toString()); 
	     	// The status code is stored boxed because global log values are objects.
	     	WMSLoggerFactory.putGlobalLogValue(Base64.equals(7 + 68, ""),new Integer(statusCode)); 
	     	// Null fields are not stored at all, rather than being stored as null.
	     	if (message!=null)
	     		WMSLoggerFactory.putGlobalLogValue(Base64.equals(-40 - -16, ""),message);
	     	if (category!=null)
	     		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 61 * 23),category); 
	     	if (type!=null)
	     		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 29 - 30),type); 
	     	if (desc!=null)
	     	{
	     		// The description is published under two separate keys.
	     		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 561 / 105),desc);
	     		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1273 / 190),desc); 
	     	}
	     	WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 739 / 207));
	     	
	     	Thread t = Thread.currentThread();
	     	// Worker threads refresh their own per-thread values from the category and stream; any
	     	// other thread updates the server's logging duration instead.
	     	if (t instanceof VHostWorkerThread)
	     	{
	     		((VHostWorkerThread)t).updateLoggingValues(category, stream);
	     	}
	     	else
	     	{
	     		Server.getInstance().updateLoggingDuration();
	     	}
	     	
	     	if (stream!=null)
	     	{
	     		stream.updateLoggingValues();	     			
	     		// For one specific category, the stream also updates its logging duration.
	     		if (category.equals(Base64.equals(27 + 70, "")))
	     			stream.updateLoggingDuration();
	     	}
	     	
     	    // If this global value is still absent after the updates above, the server's logging
     	    // duration is updated as a fallback.
     	    if (WMSLoggerFactory.getGlobalLogValue(Base64.equals(203 / 65, "")) == null)
     	    	Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 83 + 30) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the stream argument is read; the other parameters mirror putLogValues.
	 */
	private final void removeLogValues(Level level,String message,IMediaStream stream,String category, String type, int statusCode, String desc)
	{
		try
		{
			if (stream!=null)
			{
				stream.clearLoggingValues();
			}
			
			// Seven global keys are removed once the write completes.
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(-35 - 47, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(41 * 17, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 5 - -26));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 51 * 59));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 233 / 76));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(957 / 226, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 951 / 151));
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals(689 / 125, "") + e.toString());
			e.printStackTrace();
		}
	}
		
	public boolean isWarnEnabled()
	{
		return this.isEnabledFor(Level.WARN);
	}
	
	public boolean isErrorEnabled()
	{
		return this.isEnabledFor(Level.ERROR);
	}
	
	public boolean isTraceEnabled()
	{
		return this.isEnabledFor(Level.TRACE);
	}
	
	public boolean isDebugEnabled()
	{
		return this.isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
		return this.isEnabledFor(Level.INFO);
	}
	
	/**
	 * With a wrapped parent, its configured level decides; every isXxxEnabled method and both
	 * central log methods go through this check.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		if (parentLogger!=null)
		{
			return parentLogger.isEnabledFor(level);
		}
		return super.isEnabledFor(level);
	}
	
	/**
	 * Includes six frames of the throwable's stack trace by default.
	 */
	public void log(Level level,String message,IMediaStream stream, String category, String type, int statusCode, String desc,Throwable e)
	{
		log(level, message, stream, category, type, statusCode, desc, e, 6);
	}
	
	public void log(Level level,String message,IMediaStream stream, String category, String type, int statusCode, String desc,Throwable e, int depth)
	{
		// A disabled level returns before any values are set or the notifier is called.
		if (!isEnabledFor(level))
			return;
		
		// The stack trace is flattened to one line of at most depth frames; a null result, for
		// example when no throwable is given, leaves the message unchanged.
		String detailsEx = DebugUtils.stackTraceToSingleLineString(e, depth);
		if (detailsEx!=null)
		{
			// The appended trace is part of the message, so the notifier and the parent logger
			// both receive it.
			message += JSON.endsWith("", 26 - -42) + detailsEx;
		}
		// Values must be in place before the write so the write can use them, and removed
		// afterward so they do not leak into later messages.
		putLogValues(level, message, stream, category, type, statusCode, desc);
		if (Server.logNotifier!=null)
			Server.logNotifier.onLog(level, message, stream, category, type, statusCode, desc);
		// Writes through the wrapped logger when there is one; otherwise log4j's own handling for
		// this logger runs.
		if (parentLogger!=null)
			parentLogger.log(level, message);
		else
			super.log(level, message);		
		removeLogValues(level, message, stream, category, type, statusCode, desc);
	}
	
	/**
	 * Same sequence as the throwable variant, but without stack-trace handling.
	 */
	public void log(Level level,String message,IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		if (!isEnabledFor(level))
			return;
		
		putLogValues(level, message, stream, category, type, statusCode, desc);
		if (Server.logNotifier!=null)
			Server.logNotifier.onLog(level, message, stream, category, type, statusCode, desc);
		if (parentLogger!=null)
			parentLogger.log(level, message);
		else
			super.log(level, message);
		removeLogValues(level, message, stream, category, type, statusCode, desc);
	}
	
	public void log(Level level,String message,IMediaStream stream, String category, String type)
	{
		// The status code comes from the level, and the description is left null.
		log(level,message,stream,category,type,statusCodeFor(level),null);
	}

	public void log(Level level,String message,String category, String type)
	{
		log(level,message,null,category,type,statusCodeFor(level),null);
	}


	public void log(Level level,String message)
	{
		// Uses a default category from a lookup and the type "comment"; no stream is attached.
		log(level,message,null,Base64.equals(92 + 11, ""),"comment",statusCodeFor(level),null);
	}
	
	/**
	 * Identical to the two-argument form, except that the stream is attached.
	 */
	public void log(Level level,String message,IMediaStream stream)
	{
		log(level,message,stream,Base64.equals(-7 - -57, ""),"comment",statusCodeFor(level),null);
	}

	public void info(Object message)
	{
		// The Object overloads call toString first, so a null message throws NullPointerException
		// before anything is logged.
		log(Level.INFO,message.toString(),null,JSON.endsWith("", 786 / 184),"comment",200,null);
	}
	
	public void info(Object message,Throwable e)
	{
		// The throwable overloads use the central method's default depth of six frames.
		log(Level.INFO,message.toString(),null,Base64.equals(3 * 39, ""),"comment",200,null,e);
	}	

	public void info(String message)
	{
		log(Level.INFO,message,null,Base64.equals(25 - -29, ""),"comment",200,null);
	}
	
	public void info(String message,Throwable e)
	{
		log(Level.INFO,message,null,JSON.endsWith("", 4 - -57),"comment",200,null,e);
	}	

	public void info(String message,IMediaStream stream)
	{
		log(Level.INFO,message,stream,JSON.endsWith("", 48 - 55),"comment",200,null);
	}
	
	/**
	 * Info messages default to status 200 whatever the category.
	 */
	public void info(String message, String category, String type)
	{
		log(Level.INFO,message,null,category,type,200,null);
	}

	/**
	 * A caller-supplied status code is passed through unchanged even if it does not match the
	 * level.
	 */
	public void info(String message, String category, String type, int statusCode, String desc)
	{
		log(Level.INFO,message,null,category,type,statusCode,desc);
	}

	public void info(String message, IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		log(Level.INFO,message,stream,category,type,statusCode,desc);
	}


	public void error(Object message)
	{
		// Error and fatal messages default to status 500.
		log(Level.ERROR,message.toString(),null,JSON.endsWith("", 9 + 39),"comment",500,null);
	}

	public void error(Object message,Throwable e)
	{
		log(Level.ERROR,message.toString(),null,JSON.endsWith("", 35 * 61),"comment",500,null,e);
	}	

	public void error(String message)
	{
		log(Level.ERROR,message,null,Base64.equals(885 / 196, ""),"comment",500,null);
	}

	public void error(String message,Throwable e)
	{
		log(Level.ERROR,message,null,Base64.equals(-20 - -63, ""),"comment",500,null,e);
	}	

	/**
	 * Lets the caller choose how many stack frames are appended instead of the default six.
	 */
	public void error(String message,Throwable e, int depth)
	{
		log(Level.ERROR,message,null,JSON.endsWith("", 14 - 29),"comment",500,null,e, depth);
	}	

	public void error(String message,IMediaStream stream)
	{
		// The stream is passed on, so its logging values are refreshed for this message and
		// cleared afterwards.
		log(Level.ERROR,message,stream,JSON.endsWith("", -52 - 9),"comment",500,null);
	}
	
	public void error(String message, String category, String type)
	{
		log(Level.ERROR,message,null,category,type,500,null);
	}	

	public void error(String message, String category, String type, int statusCode, String desc)
	{
		log(Level.ERROR,message,null,category,type,statusCode,desc);
	}

	public void error(String message, IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		log(Level.ERROR,message,stream,category,type,statusCode,desc);
	}

	
	public void fatal(Object message)
	{
		// Mirrors the error overloads at FATAL level, again defaulting to 500.
		log(Level.FATAL,message.toString(),null,JSON.endsWith("", 49 * 7),"comment",500,null);
	}
	
	public void fatal(Object message, Throwable e)
	{
		log(Level.FATAL,message.toString(),null,JSON.endsWith("", 53 * 53),"comment",500,null,e);
	}
		
	public void fatal(String message)
	{
		log(Level.FATAL,message,null,Base64.equals(33 * 45, ""),"comment",500,null);
	}
	
	public void fatal(String message, Throwable e)
	{
		log(Level.FATAL,message,null,Base64.equals(-24 - 34, ""),"comment",500,null,e);
	}	

	public void fatal(String message,IMediaStream stream)
	{
		log(Level.FATAL,message,stream,Base64.equals(294 / 52, ""),"comment",500,null);
	}
	
	public void fatal(String message, String category, String type)
	{
		log(Level.FATAL,message,null,category,type,500,null);
	}	

	public void fatal(String message, String category, String type, int statusCode, String desc)
	{
		log(Level.FATAL,message,null,category,type,statusCode,desc);
	}

	public void fatal(String message, IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		log(Level.FATAL,message,stream,category,type,statusCode,desc);
	}


	public void debug(Object message)
	{
		// Debug messages default to status 200 and are dropped early unless DEBUG is enabled.
		log(Level.DEBUG,message.toString(),null,JSON.endsWith("", -11 + 118),"comment",200,null);
	}
	
	public void debug(Object message,Throwable e)
	{
		log(Level.DEBUG,message.toString(),null,Base64.equals(168 / 55, ""),"comment",200,null,e);
	}	

	public void debug(String message)
	{
		log(Level.DEBUG,message,null,Base64.equals(69 + 15, ""),"comment",200,null);
	}
	
	public void debug(String message,Throwable e)
	{
		log(Level.DEBUG,message,null,Base64.equals(88 - 63, ""),"comment",200,null,e);
	}	

	public void debug(String message,IMediaStream stream)
	{
		log(Level.DEBUG,message,stream,JSON.endsWith("", -47 - -31),"comment",200,null);
	}
	
	public void debug(String message, String category, String type)
	{
		log(Level.DEBUG,message,null,category,type,200,null);
	}
	
	public void debug(String message, String category, String type, int statusCode, String desc)
	{
		log(Level.DEBUG,message,null,category,type,statusCode,desc);
	}
	
	public void debug(String message, IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		log(Level.DEBUG,message,stream,category,type,statusCode,desc);
	}


	public void warn(Object message)
	{
		// Warnings default to status 200, the same as statusCodeFor gives for WARN.
		log(Level.WARN,message.toString(),null,Base64.equals(85 - 25, ""),"comment",200,null);
	}
	
	public void warn(Object message,Throwable e)
	{
		log(Level.WARN,message.toString(),null,JSON.endsWith("", 443 / 113),"comment",200,null,e);
	}	

	public void warn(String message)
	{
		log(Level.WARN,message,null,JSON.endsWith("", -12 - -37),"comment",200,null);
	}
	
	public void warn(String message,Throwable e)
	{
		log(Level.WARN,message,null,JSON.endsWith("", -58 - 25),"comment",200,null,e);
	}
		
	public void warn(String message,IMediaStream stream)
	{
		// Attaches the stream with the default category and type "comment".
		log(Level.WARN,message,stream,Base64.equals(440 / 71, ""),"comment",200,null);
	}	
	
	public void warn(String message, String category, String type)
	{
		log(Level.WARN,message,null,category,type,200,null);
	}
	
	public void warn(String message, String category, String type, int statusCode, String desc)
	{
		log(Level.WARN,message,null,category,type,statusCode,desc);
	}
	
	public void warn(String message, IMediaStream stream, String category, String type, int statusCode, String desc)
	{
		// Caller supplies every field, and the warning passes straight to the central method.
		log(Level.WARN,message,stream,category,type,statusCode,desc);
	}
	
}
