/*
 * equals returns value unchanged and never reads key.
 */
package com.lanteza.wms.rest;

public class Utils
{
	public static String equals(String value, int key)
	{
		return value;
	}
}
