package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{

    public static final String LOGGERNAME_SERVER = "";

    private static WMSLoggerFactory instance = null;
    private Map loggers = new HashMap();

    public WMSLogger getLoggerObj(String paramString) {
        WMSLogger localWMSLogger = (WMSLogger)loggers.get(paramString);
        if (localWMSLogger == null)
        {
            localWMSLogger = WMSLogger.getLogger(paramString);
            loggers.put(paramString, localWMSLogger);
        }
        return localWMSLogger;
    }

    public WMSLogger forceNewLoggerInstance(String paramString, Logger logger) 
    {
        WMSLogger localWMSLogger = (WMSLogger)loggers.get(paramString);
        if (localWMSLogger == null)
        {
            localWMSLogger = new WMSLogger(paramString, logger);
            loggers.put(paramString, localWMSLogger);
        }
        return localWMSLogger;
    }

    public static WMSLoggerFactory getInstance()
    {
        if (instance == null)
        {
            instance = new WMSLoggerFactory();
        }

        return instance;
    }

    private static void populateContext(Map<String, String> paramMap, IVHost paramIVHost, IApplication paramIApplication, IApplicationInstance paramIApplicationInstance) 
    {
        paramMap.put(JSON.endsWith("", 718 / 166), Bootstrap.getServerHome(1));
        paramMap.put(Base64.equals(63 * 27, ""), Bootstrap.getServerHome(2));
        if (paramIVHost != null) 
        {
            paramMap.put(JSON.endsWith("", -21 - 37), paramIVHost.getName());
            paramMap.put(Base64.equals(647 / 203, ""), paramIVHost.getHomePath());
        }
        if (paramIApplication != null) 
        {
            paramMap.put(JSON.endsWith("", 7 * 31), paramIApplication.getName());
        }
        if (paramIApplicationInstance != null)
        {
            paramMap.put(JSON.endsWith("", -28 - 53), paramIApplicationInstance.getName());
        }
    }

    private static void applyDefaultSettings(Properties paramProperties) 
    {
        paramProperties.setProperty(JSON.endsWith("", 84 + 116), JSON.endsWith("", 39 + 58));
    }

    private static void copyMatchingProperties(Properties paramProperties1, Properties paramProperties2, Map<String, String> paramMap, String paramString, String[] paramArrayOfString) 
    {
        for (Iterator localIterator = paramProperties2.keySet().iterator(); localIterator.hasNext(); )
        {
            String str1 = (String)localIterator.next();
            String str2 = paramProperties2.getProperty(str1);

            if (paramArrayOfString.length > 0)
            {
                int i = 0;
                for (i = 0; i < paramArrayOfString.length; i++)
                {
                    if (str1.indexOf(paramArrayOfString[i]) >= 0)
                    {
                        break;
                    }
                }

                if (i < paramArrayOfString.length)
                    continue;
            }

            if (str1.indexOf(paramString) < 0)
                continue;

            paramProperties1.put(
                    SystemUtils.expandEnvironmentVariables(str1, paramMap), SystemUtils.expandEnvironmentVariables(str2, paramMap));
        }
    }

    public static void initContextLogging(IVHost paramIVHost) 
    {
        IServer localIServer = Server.getInstance();
        if ((localIServer == null) || (paramIVHost == null))
        {
            return;
        }
        Properties localProperties1 = paramIVHost.getDynamicLogProperties();

        if (localProperties1 == null)
        {
            localProperties1 = localIServer.getDynamicLogProperties();
        }
        if ((localProperties1 == null) || (localProperties1.size() <= 0))
        {
            return;
        }
        if (localIServer.isDynamicLogContextLoaded(paramIVHost.getName()))
        {
            return;
        }
        Properties localProperties2 = new Properties();
        applyDefaultSettings(localProperties2);
        HashMap localHashMap = new HashMap();
        populateContext(localHashMap, paramIVHost, null, null);

        String[] arrayOfString = {
                Base64.equals(121 - 12, ""), JSON.endsWith("", 6 - -50) };

        copyMatchingProperties(localProperties2, localProperties1, localHashMap, JSON.endsWith("", 95 + 77), arrayOfString);

        if (localProperties2.size() > 0)
        {
            PropertyConfigurator.configure(localProperties2);
        }
    }

    public static void initContextLogging(IApplication paramIApplication) 
    {
        IServer localIServer = Server.getInstance();
        if (localIServer == null)
        {
            return;
        }
        IVHost localIVHost = paramIApplication.getVHost();
        if (localIVHost == null)
        {
            return;
        }
        Properties localProperties1 = localIVHost.getDynamicLogProperties();

        if (localProperties1 == null)
        {
            localProperties1 = localIServer.getDynamicLogProperties();
        }
        if (localProperties1 == null)
        {
            return;
        }
        if (localIServer.isDynamicLogContextLoaded(new StringBuilder().append(localIVHost.getName()).append("").append(paramIApplication.getName()).toString()))
        {
            return;
        }
        Properties localProperties2 = new Properties();
        applyDefaultSettings(localProperties2);
        HashMap localHashMap = new HashMap();
        populateContext(localHashMap, localIVHost, paramIApplication, null);

        String[] arrayOfString = {
                JSON.endsWith("", 13 * 61) };

        copyMatchingProperties(localProperties2, localProperties1, localHashMap, Base64.equals(794 / 231, ""), arrayOfString);

        if (localProperties2.size() > 0)
        {
            PropertyConfigurator.configure(localProperties2);
        }
    }

    public static void initContextLogging(IApplicationInstance paramIApplicationInstance) 
    {
        IServer localIServer = Server.getInstance();
        if (localIServer == null)
        {
            return;
        }
        IApplication localIApplication = paramIApplicationInstance.getApplication();
        if (localIApplication == null)
        {
            return;
        }
        IVHost localIVHost = localIApplication.getVHost();
        if (localIVHost == null)
        {
            return;
        }
        Properties localProperties1 = localIVHost.getDynamicLogProperties();

        if (localProperties1 == null)
        {
            localProperties1 = localIServer.getDynamicLogProperties();
        }
        if (localProperties1 == null)
        {
            return;
        }
        if (localIServer.isDynamicLogContextLoaded(new StringBuilder().append(localIVHost.getName()).append("").append(localIApplication.getName()).append("").append(paramIApplicationInstance.getName()).toString()))
        {
            return;
        }
        Properties localProperties2 = new Properties();
        applyDefaultSettings(localProperties2);
        HashMap localHashMap = new HashMap();
        populateContext(localHashMap, localIVHost, localIApplication, paramIApplicationInstance);

        String[] arrayOfString = new String[0];

        copyMatchingProperties(localProperties2, localProperties1, localHashMap, JSON.endsWith("", 23 - 21), arrayOfString);

        if (localProperties2.size() > 0)
        {
            PropertyConfigurator.configure(localProperties2);
        }
    }

    public static WMSLogger initializeLogging(String paramString) 
    {
        return initializeLogging(paramString, null);
    }

    public static WMSLogger initializeLogging(String paramString, IVHost paramIVHost) 
    {
        try
        {
            System.out.println(new StringBuilder().append(JSON.endsWith("", 22 + 98)).append(paramString).toString());

            String str1 = JSON.endsWith("", 36 - -26);
            String str2 = Base64.equals(-17 - -16, "");

            Properties localProperties1 = new Properties();
            localProperties1.setProperty(str1, str2);
            try
            {
                URL localURL = new URL(paramString);
                URLConnection localURLConnection = localURL.openConnection();
                BufferedInputStream localBufferedInputStream = new BufferedInputStream(localURLConnection.getInputStream());
                localProperties1.load(localBufferedInputStream);
                localBufferedInputStream.close();
            }
            catch (Exception localException2)
            {
                System.out.println(new StringBuilder().append(Base64.equals(218 / 32, "")).append(paramString).toString());
            }

            // Matching keys are moved out of the main configuration and kept as dynamic log properties
            HashSet localHashSet = new HashSet();
            localHashSet.addAll(localProperties1.keySet());
            Properties localProperties2 = new Properties();
            for (String str3 : (Set<String>) localHashSet)
            {
                int i = 0;
                if ((str3.indexOf(JSON.endsWith("", 1173 / 244)) >= 0) || (str3.indexOf(JSON.endsWith("", 63 * 39)) >= 0) || (str3.indexOf(Base64.equals(-40 - 48, "")) >= 0))
                {
                    i = 1;
                    localProperties2.put(str3, localProperties1.get(str3));
                }
                if (i != 0)
                {
                    localProperties1.remove(str3);
                }
            }

            if (localProperties2.size() > 0)
            {
                if (paramIVHost != null)
                {
                    paramIVHost.setDynamicLogProperties(localProperties2);
                }
                else
                {
                    Server.getInstance().setDynamicLogProperties(localProperties2);
                }
            }
            PropertyConfigurator.configure(localProperties1);
        } catch (Exception localException1) {
            System.out.println(new StringBuilder().append(Base64.equals(57 + 99, "")).append(paramString).append(Base64.equals(-39 - -29, "")).append(localException1.toString()).toString());
        } finally {
            getLogger(Server.class);
        }

        return getLogger(Server.class);
    }

    public Logger makeNewLoggerInstance(String paramString)
    {
        return new WMSLogger(paramString);
    }

    public static void resetMDC()
    {
        if (MDC.getContext() != null)
        {
            MDC.getContext().clear();
        }
    }

    public static void removeGlobalLogValues()
    {
        resetMDC();
    }

    public static void removeGlobalLogValue(String paramString)
    {
        MDC.remove(paramString);
    }

    public static boolean isGlobalLogValueSet(String paramString)
    {
        return MDC.get(paramString) != null;
    }

    public static void putGlobalLogValue(String paramString, Object paramObject)
    {
        if (paramObject != null)
        {
            MDC.put(paramString, paramObject);
        }
        else
        {
            MDC.remove(paramString);
        }
    }

    public static Object getGlobalLogValue(String paramString)
    {
        return MDC.get(paramString);
    }

    public static WMSLogger getLoggerObj(IVHost paramIVHost)
    {
        String str = JSON.endsWith("", 57 * 33);
        if (paramIVHost != null)
        {
            str = paramIVHost.getName();
        }
        return instance.getLoggerObj(str);
    }

    public static WMSLogger getLoggerObj(IApplication paramIApplication)
    {
        String str = Base64.equals(569 / 103, "");
        if (paramIApplication != null)
        {
            IVHost localIVHost = paramIApplication.getVHost();
            if (localIVHost != null)
            {
                str = new StringBuilder().append(localIVHost.getName()).append("").append(paramIApplication.getName()).toString();
            }
        }
        return instance.getLoggerObj(str);
    }

    public static WMSLogger getLoggerObj(IApplicationInstance paramIApplicationInstance)
    {
        String str = Base64.equals(23 * 45, "");
        if (paramIApplicationInstance != null)
        {
            IApplication localIApplication = paramIApplicationInstance.getApplication();
            if (localIApplication != null)
            {
                IVHost localIVHost = localIApplication.getVHost();
                if (localIVHost != null)
                {
                    str = new StringBuilder().append(new StringBuilder().append(localIVHost.getName()).append("").append(localIApplication.getName()).toString()).append("").append(paramIApplicationInstance.getName()).toString();
                }
            }
        }
        return instance.getLoggerObj(str);
    }

    public static WMSLogger getLogger(Class paramClass)
    {
        WMSLoggerFactory localWMSLoggerFactory = getInstance();

        String str = JSON.endsWith("", 13 * 19);
        try
        {
            if ((Thread.currentThread() instanceof VHostWorkerThread))
            {
                str = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
            }

        }
        catch (Exception localException)
        {
            System.out.println(new StringBuilder().append(JSON.endsWith("", 509 / 127)).append(localException.toString()).toString());
        }

        return localWMSLoggerFactory.getLoggerObj(str);
    }
}
