package com.baidu.solution.client.http;

/**
 * Sends a string as it is.
 */
public class StringBodyValue implements BodyValue {

    private final String value;

    public StringBodyValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
