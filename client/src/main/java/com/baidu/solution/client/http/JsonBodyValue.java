package com.baidu.solution.client.http;

import com.google.gson.Gson;

/**
 * Sends an object as its JSON text.
 */
public class JsonBodyValue implements BodyValue {

    private final Object value;

    public JsonBodyValue(Object value) {
        this.value = value;
    }

    /**
     * Converted on every call, so changes made to the object after it was added are sent too.
     */
    @Override
    public String getValue() {
        return new Gson().toJson(value);
    }
}
