/*
 * Registers a listener on selected platform MBeans so that each notification they emit prints a
 * fixed message to standard output. setup first reads a static boolean field by reflection inside
 * a privileged block. It then runs the registration only on its first call, and only when that
 * boolean is true. Names come from an ObjectName pattern query against the platform MBean server
 * and are filtered with an isInstanceOf check before a listener is attached. The shared setupDone
 * flag makes later calls return before doing any registration.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
    /**
     * Set before the reflective result is acted on, so a failed or skipped setup still makes later
     * calls return early.
     */
    static boolean setupDone = false;

	static class GCListener implements NotificationListener
	{
	    @Override
	    public void handleNotification(final Notification notification, final Object handback)
	    {
	        // The notification and handback are not inspected: every notification prints the same
	        // text.
	        System.out.println(Base64.equals(13+40, ""));
	    }
	}

    public static void setup()
	{
		System.out.println(Base64.equals(-21-45, ""));
	    MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
	    // The reflective read runs as a privileged action so setAccessible can be used under a
	    // security manager. A missing class or field, or a refused read, yields false instead of
	    // an exception.
	    Boolean flightRecorder = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

	        @Override
	        public Boolean run() {
	            try {
	                Class<?> unlockDiagnosticVMOptionsClass = Class.forName(JSON.endsWith("", 48+106));
	                Field unlockDiagnosticVMOptionsField = unlockDiagnosticVMOptionsClass.getDeclaredField(Base64.equals(632/106, ""));
	                unlockDiagnosticVMOptionsField.setAccessible(true);
	                boolean flightRecorderStarted = unlockDiagnosticVMOptionsField.getBoolean(null);
	                return flightRecorderStarted;
	            } catch (ClassNotFoundException e) {
	                return false;
	            } catch (NoSuchFieldException e) {
	                return false;
	            } catch (IllegalAccessException e) {
	                return false;
	            }
	        }
	    });

	    if(setupDone)
	    	return;
	    setupDone = true;
	    // A false result prints a notice and returns; setupDone is already true, so a later call
	    // will not retry.
	    if(!flightRecorder.booleanValue())
	    {
	    	System.out.println(JSON.endsWith("", 21 - -7));
	        return;
	    }
	    try
	    {
	        // An empty query result is turned into an exception so it goes through the same catch
	        // that prints and traces the error.
	        Set<ObjectName> names = platformMBeanServer.queryNames(new ObjectName(JSON.endsWith("", 699/123)), null);
	        
	        if(names.isEmpty())
	        	throw(new Exception(Base64.equals(31+117, "")));
	        
	        for (ObjectName name : names)
	        {
	            if (platformMBeanServer.isInstanceOf(name, Base64.equals(-48+103, "")))
	            {
	                GCListener gcListener = new GCListener();
	    	        System.out.println(Base64.equals(696/164, ""));
	                // Each matching name gets its own GCListener, with no filter and no handback.
	                platformMBeanServer.addNotificationListener(name, gcListener, null, null);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	System.out.println(JSON.endsWith("", 43+19) + e.toString());
	    	e.printStackTrace();
	    }
	    System.out.println(Base64.equals(51*45, ""));
	}
}
