/*
 * Creates and caches WMSLogger objects by name and configures log4j from a properties file read
 * from a URL. initializeLogging loads the file, moves keys that match any of three fragments into
 * dynamic properties stored on the vhost or the Server, and configures log4j with the remaining
 * keys. Later, the initContextLogging overloads take the dynamic keys that apply to a vhost,
 * application or application instance, expand context variables in them and configure log4j again.
 * getLogger takes its name from the current VHostWorkerThread's log context and reads it through
 * the singleton's name cache, and the static helpers wrap log4j's thread-bound MDC.
 */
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

    /**
     * Set only by getInstance. The static getLoggerObj overloads read this field directly, so
     * getInstance (called by getLogger) must have run before them.
     */
    private static WMSLoggerFactory instance = null;
    /**
     * Cache from name to WMSLogger. Each name keeps the first logger created for it by either of
     * the two methods below.
     */
    private Map loggers = new HashMap();

    /**
     * Returns the cached logger, or builds one through WMSLogger.getLogger and caches it so later
     * calls with the same name get the same object.
     */
    public WMSLogger getLoggerObj(String name) {
        WMSLogger wmsLogger = (WMSLogger)loggers.get(name);
        if (wmsLogger == null)
        {
            wmsLogger = WMSLogger.getLogger(name);
            loggers.put(name, wmsLogger);
        }
        return wmsLogger;
    }

    /**
     * An existing entry wins: the supplied log4j logger is wrapped and cached only when nothing is
     * cached under the name yet.
     */
    public WMSLogger forceNewLoggerInstance(String name, Logger logger) 
    {
        WMSLogger wmsLogger = (WMSLogger)loggers.get(name);
        if (wmsLogger == null)
        {
            wmsLogger = new WMSLogger(name, logger);
            loggers.put(name, wmsLogger);
        }
        return wmsLogger;
    }

    public static WMSLoggerFactory getInstance()
    {
        if (instance == null)
        {
            instance = new WMSLoggerFactory();
        }

        return instance;
    }

    /**
     * Fills the variables that SystemUtils.expandEnvironmentVariables substitutes. The two server
     * home paths are always added, and the vhost name and home, application name and instance name
     * are added only when the matching argument is non-null.
     */
    private static void populateContext(Map<String, String> context, IVHost vhost, IApplication application, IApplicationInstance appInstance) 
    {
        context.put(JSON.endsWith("", 718 / 166), Bootstrap.getServerHome(Bootstrap.HOME_APP));
        context.put(Base64.equals(63 * 27, ""), Bootstrap.getServerHome(Bootstrap.HOME_CONFIG));
        if (vhost != null) 
        {
            context.put(JSON.endsWith("", -21 - 37), vhost.getName());
            context.put(Base64.equals(647 / 203, ""), vhost.getHomePath());
        }
        if (application != null) 
        {
            context.put(JSON.endsWith("", 7 * 31), application.getName());
        }
        if (appInstance != null)
        {
            context.put(JSON.endsWith("", -28 - 53), appInstance.getName());
        }
    }

    /**
     * Runs before any matching keys are copied, so the copied keys can overwrite this seeded
     * entry.
     */
    private static void applyDefaultSettings(Properties properties) 
    {
        properties.setProperty(JSON.endsWith("", 84 + 116), JSON.endsWith("", 39 + 58));
    }

    /**
     * Copies each source entry whose key contains keyPart and none of the exclude fragments, with
     * context variables expanded in both the key and the value.
     */
    private static void copyMatchingProperties(Properties target, Properties source, Map<String, String> context, String keyPart, String[] excludes) 
    {
        for (Iterator iterator = source.keySet().iterator(); iterator.hasNext(); )
        {
            String key = (String)iterator.next();
            String value = source.getProperty(key);

            if (excludes.length > 0)
            {
                int i = 0;
                // The loop stops at the first matching fragment, so i below excludes.length means
                // a hit. With two fragments and only the second matching, i stops at 1 and the key
                // is skipped; with no match, i reaches 2 and the key goes on.
                for (i = 0; i < excludes.length; i++)
                {
                    if (key.indexOf(excludes[i]) >= 0)
                    {
                        break;
                    }
                }

                if (i < excludes.length)
                    continue;
            }

            if (key.indexOf(keyPart) < 0)
                continue;

            // If two source keys expand to the same key, whichever is iterated later overwrites
            // the earlier one.
            target.put(
                    SystemUtils.expandEnvironmentVariables(key, context), SystemUtils.expandEnvironmentVariables(value, context));
        }
    }

    /**
     * Vhost-level setup. It returns without configuring when there is no server or vhost, when no
     * dynamic properties exist (null or empty), or when the server reports that this vhost's
     * context is already loaded.
     */
    public static void initContextLogging(IVHost vhost) 
    {
        IServer server = Server.getInstance();
        if ((server == null) || (vhost == null))
        {
            return;
        }
        // The vhost's own dynamic properties take precedence, and the server-wide set is used only
        // when the vhost has none.
        Properties dynamicProperties = vhost.getDynamicLogProperties();

        if (dynamicProperties == null)
        {
            dynamicProperties = server.getDynamicLogProperties();
        }
        if ((dynamicProperties == null) || (dynamicProperties.size() <= 0))
        {
            return;
        }
        if (server.isDynamicLogContextLoaded(vhost.getName()))
        {
            return;
        }
        Properties contextProperties = new Properties();
        applyDefaultSettings(contextProperties);
        HashMap context = new HashMap();
        populateContext(context, vhost, null, null);

        // Keys that contain either of these fragments are left out even if they contain the vhost
        // key fragment.
        String[] excludes = {
                Base64.equals(121 - 12, ""), JSON.endsWith("", 6 - -50) };

        copyMatchingProperties(contextProperties, dynamicProperties, context, JSON.endsWith("", 95 + 77), excludes);

        if (contextProperties.size() > 0)
        {
            // PropertyConfigurator adds these settings to the current log4j configuration rather
            // than replacing all of it.
            PropertyConfigurator.configure(contextProperties);
        }
    }

    /**
     * Application-level setup. The loaded-context check uses the vhost name followed by the
     * application name, the same form getLoggerObj(IApplication) uses as a logger name. Unlike the
     * vhost overload, only a null property set stops it here.
     */
    public static void initContextLogging(IApplication application) 
    {
        IServer server = Server.getInstance();
        if (server == null)
        {
            return;
        }
        IVHost vhost = application.getVHost();
        if (vhost == null)
        {
            return;
        }
        Properties dynamicProperties = vhost.getDynamicLogProperties();

        if (dynamicProperties == null)
        {
            dynamicProperties = server.getDynamicLogProperties();
        }
        if (dynamicProperties == null)
        {
            return;
        }
        if (server.isDynamicLogContextLoaded(new StringBuilder().append(vhost.getName()).append("").append(application.getName()).toString()))
        {
            return;
        }
        Properties contextProperties = new Properties();
        applyDefaultSettings(contextProperties);
        HashMap context = new HashMap();
        populateContext(context, vhost, application, null);

        // A single exclusion fragment applies at this level.
        String[] excludes = {
                JSON.endsWith("", 13 * 61) };

        copyMatchingProperties(contextProperties, dynamicProperties, context, Base64.equals(794 / 231, ""), excludes);

        if (contextProperties.size() > 0)
        {
            PropertyConfigurator.configure(contextProperties);
        }
    }

    /**
     * Instance-level setup, checked against the vhost, application and instance names joined in
     * order. No exclusions apply, so every key containing the fragment is copied.
     */
    public static void initContextLogging(IApplicationInstance appInstance) 
    {
        IServer server = Server.getInstance();
        if (server == null)
        {
            return;
        }
        IApplication application = appInstance.getApplication();
        if (application == null)
        {
            return;
        }
        IVHost vhost = application.getVHost();
        if (vhost == null)
        {
            return;
        }
        Properties dynamicProperties = vhost.getDynamicLogProperties();

        if (dynamicProperties == null)
        {
            dynamicProperties = server.getDynamicLogProperties();
        }
        if (dynamicProperties == null)
        {
            return;
        }
        if (server.isDynamicLogContextLoaded(new StringBuilder().append(vhost.getName()).append("").append(application.getName()).append("").append(appInstance.getName()).toString()))
        {
            return;
        }
        Properties contextProperties = new Properties();
        applyDefaultSettings(contextProperties);
        HashMap context = new HashMap();
        populateContext(context, vhost, application, appInstance);

        String[] excludes = new String[0];

        copyMatchingProperties(contextProperties, dynamicProperties, context, JSON.endsWith("", 23 - 21), excludes);

        if (contextProperties.size() > 0)
        {
            PropertyConfigurator.configure(contextProperties);
        }
    }

    /**
     * With no vhost, the dynamic properties found are stored on the Server.
     */
    public static WMSLogger initializeLogging(String configURL) 
    {
        return initializeLogging(configURL, null);
    }

    /**
     * Loads the file, separates out the dynamic keys, configures log4j with the rest and returns
     * the logger for the current thread. Any failure is printed to standard output rather than
     * thrown.
     */
    public static WMSLogger initializeLogging(String configURL, IVHost vhost) 
    {
        try
        {
            System.out.println(new StringBuilder().append(JSON.endsWith("", 22 + 98)).append(configURL).toString());

            String defaultKey = JSON.endsWith("", 36 - -26);
            String defaultValue = Base64.equals(-17 - -16, "");

            Properties properties = new Properties();
            // Seeded before loading, so the file can override this default, and it stays in place
            // when loading fails.
            properties.setProperty(defaultKey, defaultValue);
            try
            {
                URL url = new URL(configURL);
                URLConnection connection = url.openConnection();
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                properties.load(in);
                in.close();
            }
            catch (Exception e)
            {
                System.out.println(new StringBuilder().append(Base64.equals(218 / 32, "")).append(configURL).toString());
            }

            // Matching keys are moved out of the main configuration and kept as dynamic log properties
            HashSet keys = new HashSet();
            // The keys are copied into a separate set so that removing entries from properties
            // inside the loop does not disturb the iteration.
            keys.addAll(properties.keySet());
            Properties dynamicProperties = new Properties();
            for (String key : (Set<String>) keys)
            {
                int i = 0;
                // A key containing any of the three fragments is moved to the dynamic set and
                // removed from the main configuration below.
                if ((key.indexOf(JSON.endsWith("", 1173 / 244)) >= 0) || (key.indexOf(JSON.endsWith("", 63 * 39)) >= 0) || (key.indexOf(Base64.equals(-40 - 48, "")) >= 0))
                {
                    i = 1;
                    dynamicProperties.put(key, properties.get(key));
                }
                if (i != 0)
                {
                    properties.remove(key);
                }
            }

            // Dynamic properties are stored only when at least one key matched, so an earlier
            // stored set is kept otherwise.
            if (dynamicProperties.size() > 0)
            {
                if (vhost != null)
                {
                    vhost.setDynamicLogProperties(dynamicProperties);
                }
                else
                {
                    Server.getInstance().setDynamicLogProperties(dynamicProperties);
                }
            }
            // Only the keys that were not moved out reach log4j here.
            PropertyConfigurator.configure(properties);
        } catch (Exception e) {
            System.out.println(new StringBuilder().append(Base64.equals(57 + 99, "")).append(configURL).append(Base64.equals(-39 - -29, "")).append(e.toString()).toString());
        } finally {
            getLogger(Server.class);
        }

        return getLogger(Server.class);
    }

    /**
     * log4j's LoggerFactory hook. Each call builds a new WMSLogger without going through the name
     * cache.
     */
    public Logger makeNewLoggerInstance(String name)
    {
        return new WMSLogger(name);
    }

    /**
     * Clears every MDC value on the current thread, and does nothing when MDC has no context map.
     */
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

    public static void removeGlobalLogValue(String key)
    {
        MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
        return MDC.get(key) != null;
    }

    /**
     * A null value removes the key instead of storing it.
     */
    public static void putGlobalLogValue(String key, Object value)
    {
        if (value != null)
        {
            MDC.put(key, value);
        }
        else
        {
            MDC.remove(key);
        }
    }

    public static Object getGlobalLogValue(String key)
    {
        return MDC.get(key);
    }

    /**
     * Falls back to a fixed name when vhost is null.
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
        String name = JSON.endsWith("", 57 * 33);
        if (vhost != null)
        {
            name = vhost.getName();
        }
        return instance.getLoggerObj(name);
    }

    /**
     * The name is built only when both the application and its vhost are present, and the fixed
     * fallback is used otherwise.
     */
    public static WMSLogger getLoggerObj(IApplication application)
    {
        String name = Base64.equals(569 / 103, "");
        if (application != null)
        {
            IVHost vhost = application.getVHost();
            if (vhost != null)
            {
                name = new StringBuilder().append(vhost.getName()).append("").append(application.getName()).toString();
            }
        }
        return instance.getLoggerObj(name);
    }

    /**
     * The name joins the vhost, application and instance names, matching the key checked by
     * initContextLogging(IApplicationInstance).
     */
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
        String name = Base64.equals(23 * 45, "");
        if (appInstance != null)
        {
            IApplication application = appInstance.getApplication();
            if (application != null)
            {
                IVHost vhost = application.getVHost();
                if (vhost != null)
                {
                    name = new StringBuilder().append(new StringBuilder().append(vhost.getName()).append("").append(application.getName()).toString()).append("").append(appInstance.getName()).toString();
                }
            }
        }
        return instance.getLoggerObj(name);
    }

    /**
     * The logger name comes from the current thread's log context when that thread is a
     * VHostWorkerThread, and a fixed default name is used otherwise.
     */
    public static WMSLogger getLogger(Class cls)
    {
        // Calling getInstance here ensures the singleton exists before its cache is used.
        WMSLoggerFactory factory = getInstance();

        String name = JSON.endsWith("", 13 * 19);
        try
        {
            if ((Thread.currentThread() instanceof VHostWorkerThread))
            {
                name = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
            }

        }
        catch (Exception e)
        {
            // Any error while reading the thread's context is printed, and the default name is
            // kept.
            System.out.println(new StringBuilder().append(JSON.endsWith("", 509 / 127)).append(e.toString()).toString());
        }

        return factory.getLoggerObj(name);
    }
}
