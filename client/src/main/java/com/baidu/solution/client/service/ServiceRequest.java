/*
 * Base for one API call: a subclass fixes the path suffix and HTTP method, declares @KeyValue
 * fields that become query parameters, and may add body contents for POST. execute(Class) hands
 * the request to the client, which calls back into buildRequestUrl, executeUnparsed and
 * parseResponse here. These methods and the retry, timeout and success-code getters default to the
 * client's behaviour and settings, so a subclass can override any of them for one request.
 */
package com.baidu.solution.client.service;

import com.baidu.solution.client.http.BodyValue;
import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.http.JsonBodyValue;
import com.baidu.solution.client.http.StringBodyValue;
import com.baidu.solution.common.check.Precondition;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ServiceRequest是为restful提供服务的，其子类需要提供外部使用所需要的各种参数。
 * 
 */
public abstract class ServiceRequest {
    /**
     * Body contents keyed by name; adding a name again replaces its earlier value.
     */
    private final Map<String, BodyValue> contents = new HashMap<String, BodyValue>();
    private final ServiceClient client;
    private final String extendUrl;
    private final HttpMethod httpMethod;

    public ServiceRequest(ServiceClient client, String extendUrl, HttpMethod httpMethod) {
        this.client = Precondition.notNull(client);
        // May be null, in which case the URL starts with the base URL alone.
        this.extendUrl = extendUrl;
        // The client builds an HTTP request only for GET and POST.
        this.httpMethod = httpMethod;
    }

    // every ServiceRequest can implement this method to call corresponding
    // api
    abstract public Object execute() throws IOException;

    protected <T>T execute(Class<T> clazz) throws IOException {
        Precondition.notNull(clazz);
        return getClient().execute(this, clazz);
    }

    protected String buildRequestUrl() throws IOException {
        return getClient().buildRequestUrl(this);
    }

    protected InputStream executeUnparsed(String url) throws IOException {
        return getClient().executeUnparsed(this, url);
    }

    protected <T>T parseResponse(InputStream response, Class<T> clazz) throws IOException {
        return getClient().parseResponse(response, clazz);
    }

    protected List<Integer> getSuccessStatusCodes() {
        return getClient().getSuccessStatusCodes();
    }

    public final ServiceClient getClient() {
        return client;
    }

    public final Map<String, BodyValue> getContents() {
        return contents;
    }

    public final String getExtendUrl() {
        return extendUrl;
    }

    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * The client attaches a form body only when this returns true.
     */
    public final boolean hasContent() {
        return !contents.isEmpty();
    }

    public final void addContent(String name, BodyValue value) {
        contents.put(Precondition.notNull(name), Precondition.notNull(value));
    }

    public final void addJsonContent(String name, Object value) {
        addContent(Precondition.notNull(name), new JsonBodyValue(Precondition.notNull(value)));
    }

    public final void addStringContent(String name, String value) {
        addContent(Precondition.notNull(name), new StringBodyValue(Precondition.notNull(value)));
    }

    /**
     * The name is sent with an empty value.
     */
    public final void addNullContent(String name) {
        addStringContent(Precondition.notNull(name), "");
    }

    /**
     * Charset used to encode the POST form body.
     */
    public String getContentEncoding() {
        return "UTF-8";
    }

    public int getRetryTimes() {
        return getClient().getRetryTimes();
    }

    public int getConnectTimeout() {
        return getClient().getConnectTimeout();
    }

    public int getReadTimeout() {
        return getClient().getReadTimeout();
    }
}
