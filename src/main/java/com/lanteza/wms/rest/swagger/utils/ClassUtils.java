/*
 * Lists a class's declared fields after those of its superclasses, inserting each ancestor's
 * fields at the front while walking up, so the furthest ancestor's fields come first.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassUtils {

	public static List<Field> getFields(Class<?> cls) {
		List<Field> fields = null;

		fields = new LinkedList<Field>();

		fields.addAll(Arrays.asList(cls.getDeclaredFields()));

		Class<?> superCls = cls.getSuperclass();
		while (superCls != null) {
			fields.addAll(0, Arrays.asList(superCls.getDeclaredFields()));

			// The walk ends after a superclass whose simple name matches either computed name, or
			// at the top of the hierarchy.
			if (superCls.getSimpleName().equals(Utils.equals("\r >7;4\u00164%2", 55 + 55))
					|| superCls.getSimpleName().equals(Utils.equals("TucqvtY}n{", 88 + 93)))
				break;

			superCls = superCls.getSuperclass();
		}

		return fields;
	}

}
