/*
 * Builds an IAuthenticate for a named authentication item. It looks up the item in the vhost's
 * authentication list, instantiates the class the item names by reflection, and initialises it
 * with either the application instance or the vhost. It returns null when there is no vhost, the
 * item is missing, the class name is null or empty, or creation throws before assignment; any
 * exception is caught and logged.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory {    
    /**
     * The vhost comes from the application instance, and a null vhost returns null without
     * logging.
     */
    public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationName) {
        IAuthenticate authBase = null;
        try {
            IVHost vhost = appInstance.getVHost();
            if (vhost != null) {
                AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);
                if (authItem == null) {
                    WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.equals(21 * 47, "") + authenticationName);
                    return null;
                }

                String clsName = authItem.getBaseClass();
                if (clsName == null || clsName.length() == 0)
                    return null;

                // Requires a public no-argument constructor. A class that does not implement
                // IAuthenticate throws ClassCastException, which the catch below logs, and null is
                // then returned.
                authBase = (IAuthenticate)Class.forName(clsName).newInstance();
                if (authBase != null) {
                    authBase.init(appInstance, authItem);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.equals(120 - 64, ""), e);
        }

        return authBase;
    }

    /**
     * Same steps as the application overload but calls the vhost init, so the instance gets only
     * vhost-level configuration.
     */
    public static IAuthenticate createInstance(IVHost vhost, String authenticationName) {
        IAuthenticate authBase = null;
        try {
            if (vhost != null) {
            	AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);
                if (authItem == null) {
                    WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.equals(106 + 57, "") + authenticationName);
                    return null;
                }

                String clsName = authItem.getBaseClass();
                if (clsName == null || clsName.length() == 0)
                    return null;

                authBase = (IAuthenticate)Class.forName(clsName).newInstance();
                if (authBase != null) {
                    authBase.init(vhost, authItem);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.equals(23 + 121, ""), e);
        }

        return authBase;
    }
}
