/*
 * Common base for the structured-data requests: it passes the path and HTTP method to
 * ServiceRequest, and keeps the operation name and the version, fixed at "1.0", in fields tagged
 * @KeyValue under the keys method and v.
 */
package com.baidu.solution.pcs.sd.impl;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.client.service.ServiceRequest;
import com.baidu.solution.client.service.annotation.KeyValue;

/**
 * Pcs Simple Dbase public parameter request
 *  produce access url public part
 */
public abstract class PssRequest extends ServiceRequest {

    protected final static String TABLE = "table";
    protected final static String DATA = "data";

    @KeyValue(key = "method")
    private final String method;

    @KeyValue(key = "v")
    private String version = "1.0";

    protected PssRequest(ServiceClient client, String extendUrl, HttpMethod httpMethod, String method) {
        super(client, extendUrl, httpMethod);
        this.method = method;
    }

}
