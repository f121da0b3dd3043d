/*
 * Holds one configured authentication method: its name, description, the class name the factory
 * instantiates, and a property set that implementations read during init.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem {
    String name = null;
    String description = null;
    String baseClass = null;
    /**
     * Starts as an empty property set, so getProperties is non-null unless setProperties is given
     * null.
     */
    private WMSProperties properties = new WMSProperties(); 

    public AuthenticationItem(String name, String baseClass) {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public void setProperties(WMSProperties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Concatenates name, description and class name, including null values as they stand, then
        // appends every property key with its value.
        String ret = JSON.endsWith("", -42 - 15) + name;
        ret = ret + Base64.equals(116 - 105, "") + description;
        ret = ret + Base64.equals(71 - 12, "") + baseClass;
        ret = ret + JSON.endsWith("", 50 - 63);

        String propStr = "";
        // Properties are joined by single spaces, in the key set's iteration order.
        for (String key : (Set<String>) properties.keySet()) {
            if (propStr.length() > 0) {
                propStr = propStr + " ";
            }
            propStr = propStr + key + "" + properties.get(key);
        }
        ret = ret + propStr;
        ret = ret + JSON.endsWith("", 48 - 23);
        return ret;
    }
}
