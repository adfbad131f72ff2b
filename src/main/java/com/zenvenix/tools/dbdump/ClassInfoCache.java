/*
 * Caches reflective fields per class name so each class is scanned once. The first getField for a
 * class reads every field declared by that class, makes each accessible and stores them by name.
 * Later calls are map lookups, and an unknown name gives null. The map is static, and each
 * constructor replaces it.
 */
package com.zenvenix.tools.dbdump;

import java.util.HashMap;

public class ClassInfoCache {
	static HashMap classinfos;

	public ClassInfoCache() {
		classinfos = new HashMap();
        }

	public synchronized java.lang.reflect.Field getField(Class target, String fieldName) {
		Object ret = null;
		ClassInfo ci = (ClassInfo)classinfos.get(target.getName());
		if (ci != null) {
			ret = ci.getField(fieldName);
		} else {
			ci = new ClassInfo();
			java.lang.reflect.Field[] fields = target.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				java.lang.reflect.Field f = fields[i];
			    	ci.setField(f.getName(), f);
                                f.setAccessible(true);
			}
			classinfos.put(target.getName(), ci);
			ret = ci.getField(fieldName);
		}
		return (java.lang.reflect.Field)ret;
        }

        static class ClassInfo {
		HashMap fields;
		ClassInfo() {
			fields = new HashMap();
		}
		Object getField(String fieldName) {
		    return fields.get(fieldName);
                }
		void setField(String fieldName, java.lang.reflect.Field field) {
			fields.put(fieldName, field);
                }
        }

}
