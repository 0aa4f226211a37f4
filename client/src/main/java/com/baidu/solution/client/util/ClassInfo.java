/*
 * Collects, per class, the @KeyValue fields declared on it and on its superclasses, keyed by Java
 * field name, and caches the result for the rest of the program's run. ServiceClient reads request
 * field values through it to build query strings.
 */
package com.baidu.solution.client.util;

import com.baidu.solution.common.check.Precondition;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 这个类实际上是对java的反射API和Annotation的一个封装
 * 目的在于将其他地方与通用无关的工作独立出来
 *
 */
public class ClassInfo {

    private Map<String, FieldInfo> fields = new HashMap<String, FieldInfo>();
    private Class<?> clazz;

    private ClassInfo(Class<?> srcClass) {
        clazz = Precondition.notNull(srcClass);
        // Fields without @KeyValue get null from FieldInfo.of and are skipped.
        for (Field f : clazz.getDeclaredFields()) {
            FieldInfo info = FieldInfo.of(f);
            if (info != null) {
                fields.put(f.getName(), info);
            }
        }

        // Superclass info comes from the cache and is built recursively up to Object. A subclass
        // field with the same name hides the inherited one.
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
            ClassInfo superClassInfo = ClassInfo.of(superClass);
            for (String name : superClassInfo.getNames()) {
                if (!getNames().contains(name)) {
                    fields.put(name, superClassInfo.getFieldInfo(name));
                }
            }
        }
    }

    public FieldInfo getFieldInfo(String name) {
        return fields.get(name);
    }

    public Collection<String> getNames() {
        return fields.keySet();
    }

    public static ClassInfo of(Class<?> srcClass) {
        ClassInfo info = null;

        // The lock is reentrant, so the recursive call to of for the superclass during
        // construction does not block.
        synchronized (CACHE) {
            info = CACHE.get(srcClass);
            if (info == null) {
                info = new ClassInfo(srcClass);
                CACHE.put(srcClass, info);
            }
        }

        return info;
    }

    private static Map<Class<?>, ClassInfo> CACHE = new HashMap<Class<?>, ClassInfo>();
}
