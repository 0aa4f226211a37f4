/*
 * Binds a reflected field to the query key from its @KeyValue annotation and reads the field's
 * value from a given object. One instance is made per Field and cached.
 */
package com.baidu.solution.client.util;

import com.baidu.solution.client.service.annotation.KeyValue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 这个类将反射和annotation封装到一起，主要用来定制化Field。
 * 将Field与name绑定到一起，对外提供一个getValue的方法，封装内部的反射访问
 */
public class FieldInfo {
    private String key;
    private Field field;

    public FieldInfo(Field f, String key) {
        field = f;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Access was enabled in of, so private fields can be read; an IllegalAccessException is
     * rethrown unchecked as IllegalArgumentException.
     */
    public Object getValue(Object o) {
        try {
            return getField().get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Field getField() {
        return field;
    }

    private static final Map<Field, FieldInfo> CACHE = new HashMap<Field, FieldInfo>();

    public static final FieldInfo of(Field field) {
        FieldInfo info = null;
        synchronized (CACHE) {
            info = CACHE.get(field);
            if (info == null) {
                KeyValue keyValue = field.getAnnotation(KeyValue.class);
                if (keyValue == null) {
                    // Unannotated fields return null and are not cached, so they are checked again
                    // on each call.
                    return null;
                }
                field.setAccessible(true);
                String key = keyValue.key();
                info = new FieldInfo(field, key);
                CACHE.put(field, info);
            }
            return info;
        }
    }
}
