/*
 * Treats a null array as an empty one: isEmpty returns true and length returns 0 for null.
 */
package com.lanteza.util;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils
{
	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static <T> boolean isEmpty(T[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
