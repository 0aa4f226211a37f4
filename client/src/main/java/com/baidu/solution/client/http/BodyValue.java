package com.baidu.solution.client.http;

/**
 * A value of the form body. ServiceClient sends getValue() under the content's name.
 */
public interface BodyValue {
    String getValue();
}
