package com.lanteza.wms.util;

/**
 * The logging category of server-wide configuration steps (VHostUtils logs class loading under it).
 */
public class ServerUtils
{
}
