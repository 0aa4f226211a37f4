package com.baidu.solution.client.http;

/**
 * The http methods a ServiceRequest can be sent with.
 */
public enum HttpMethod {
    GET, POST
}
