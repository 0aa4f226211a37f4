/*
 * Signals a non-success HTTP reply; the message holds the raw response body, and
 * toErrorInformation parses it as JSON into a class the caller chooses.
 */
package com.baidu.solution.client.service;

import com.baidu.solution.common.check.Precondition;
import com.google.gson.Gson;

import java.io.IOException;

/**
 * Restful请求异常
 */
public class ServiceException extends IOException {

    private static final long serialVersionUID = 654257895452442798L;

    public ServiceException(String msg) {
        super(Precondition.notNull(msg));
    }

    public <T>T toErrorInformation(Class<T> clazz) {
        Precondition.notNull(clazz);

        return new Gson().fromJson(this.getMessage(), clazz);
    }
}
