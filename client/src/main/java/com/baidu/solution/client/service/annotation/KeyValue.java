/*
 * Marks a field whose non-null value is sent as a URL query parameter named by key().
 */
package com.baidu.solution.client.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyValue {
    String key();
}
