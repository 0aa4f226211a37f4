/*
 * Sends a ServiceRequest over HTTP and turns the JSON reply into an object of a given class.
 * execute builds the URL from the base URL, the request's path suffix, the access token and the
 * request's @KeyValue fields. It then sends the request, retrying on I/O failure, and parses the
 * body with Gson, closing the stream afterwards. Each step is reached through the request, whose
 * protected methods call back into this client, so a request subclass can override a single step.
 * Retry count, timeouts and success codes are read from the request, which by default takes them
 * from this client.
 */
package com.baidu.solution.client.service;

import com.baidu.solution.client.http.BodyValue;
import com.baidu.solution.client.util.ClassInfo;
import com.baidu.solution.client.util.FieldInfo;
import com.baidu.solution.common.check.Precondition;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * ServiceClient内部使用httpclient完成具体的http请求。
 */
public class ServiceClient {

    /**
     * Base URL to which each request's path suffix and query string are appended.
     */
    private String serviceUrl;
    /**
     * Sent as the first query parameter, access_token, on every URL built here.
     */
    private String accessToken;
    /**
     * Number of failed attempts that are retried, so the default of 3 allows up to four attempts
     * in all.
     */
    private int retryTimes = 3;
    /**
     * Connect and read timeouts are in milliseconds, as passed to HttpConnectionParams.
     */
    private int connectTimeout = 20000;
    private int readTimeout = 20000;

    public ServiceClient(String serviceUrl, String accessToken) {
        this.serviceUrl = Precondition.notNull(serviceUrl);
        this.accessToken = Precondition.notNull(accessToken);
    }

    protected <T>T execute(ServiceRequest request, Class<T> clazz)
            throws IOException {
        String url = request.buildRequestUrl();
        InputStream unparsedResponse = request.executeUnparsed(url);
        // The stream is closed even when parsing throws.
        try {
            return request.parseResponse(unparsedResponse, clazz);
        } finally {
            unparsedResponse.close();
        }
    }

    protected String buildRequestUrl(ServiceRequest request) {
        Precondition.notNull(request);
        
        StringBuilder sb = new StringBuilder(serviceUrl);
        if (request.getExtendUrl() != null) {
            sb.append(request.getExtendUrl());
        }
        // The ? is appended even when access_token is the only parameter.
        sb.append("?");

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        ClassInfo classInfo = ClassInfo.of(request.getClass());
        for (String name : classInfo.getNames()) {
            FieldInfo fieldInfo = classInfo.getFieldInfo(name);
            Object value = fieldInfo.getValue(request);
            // Null fields are left out entirely, not sent as empty values.
            if (value != null) {
                params.add(new BasicNameValuePair(fieldInfo.getKey(), value.toString()));
            }
        }
        // format joins the pairs with & and URL-encodes names and values as UTF-8.
        String encodedUrl = URLEncodedUtils.format(params, "UTF-8");
        sb.append(encodedUrl);
        
        return sb.toString();
    }

    /**
     * Retries count down from getRetryTimes. With 3, failures at counts 3, 2 and 1 are retried,
     * and a fourth failure at count 0 is rethrown. With 0 or less, the first IOException is
     * thrown. Only an IOException from execute causes a retry; a reply with any status ends the
     * loop.
     */
    protected InputStream executeUnparsed(ServiceRequest request, String url) throws IOException {
        Precondition.notNull(request);

        int retryNum = request.getRetryTimes();
        HttpResponse response = null;
        boolean needRetry = false;
        do {
            if (response != null) {
                // Drop the previous response
                response = null;
            }

            // Get the right http method
            HttpUriRequest httpRequest = null;
            // A fresh request object is built on each attempt.
            switch (request.getHttpMethod()) {
            case GET:
                httpRequest = new HttpGet(url);
                break;
            case POST:
                HttpPost post = new HttpPost(url);
                // A form-encoded body is sent only for POST and only if contents were added;
                // contents on a GET request are ignored.
                if (request.hasContent()) {
                    List<NameValuePair> parameters = contents2NameValuePairs(request.getContents());
                    post.setEntity(
                            new UrlEncodedFormEntity(parameters, request.getContentEncoding()));
                }
                httpRequest = post;
                break;
            default:
                break;
            }

            // Set timeout
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Each attempt gets a new client with its own parameters, so the request's timeouts
            // apply to every attempt.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, request.getConnectTimeout());
            HttpConnectionParams.setSoTimeout(params, request.getReadTimeout());
            httpclient.setParams(params);
            // The client serves one attempt only, so its connection is closed once released.
            httpclient.setReuseStrategy(new NoConnectionReuseStrategy());

            // Execute the request
            needRetry = false;
            try {
                response = httpclient.execute(httpRequest);
            } catch (IOException e) {
                if (retryNum > 0) {
                    needRetry = true;
                } else {
                    throw e;
                }
            }
            --retryNum;
        } while (needRetry);

        InputStream content = response.getEntity().getContent();
        // For a status outside the success list, the whole body becomes the ServiceException
        // message; a 404, for example, fails here rather than in parsing.
        if (!request.getSuccessStatusCodes().contains(response.getStatusLine().getStatusCode())) {
            throw new ServiceException(parseErrorInformation(content));
        }

        // The caller owns the returned stream and must close it, as execute does.
        return content;
    }

    protected <T>T parseResponse(InputStream response, Class<T> clazz)
            throws IOException {
        Precondition.notNull(clazz);
        Precondition.notNull(response);

        T parsedResponse = null;
        try {
            // InputStreamReader is given no charset, so the body is decoded with the platform
            // default.
            parsedResponse =
                    new Gson().fromJson(new BufferedReader(new InputStreamReader(response)), clazz);
        } catch (JsonParseException e) {
            throw new IOException("Fail to parse response of service request", e);
        }

        // Gson returns null for an empty body, and that case is reported as the same failure.
        if (parsedResponse == null) {
            throw new IOException("Fail to parse response of service request");
        }
        return parsedResponse;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Only 200 counts as success unless a request overrides getSuccessStatusCodes.
     */
    public List<Integer> getSuccessStatusCodes() {
        return Arrays.asList(200);
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token. An empty stream gives an empty string.
     */
    public static String parseErrorInformation(InputStream content) {
        Scanner scanner = new Scanner(content).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Pair order follows the map's iteration order, and each value is taken from
     * BodyValue.getValue().
     */
    public static List<NameValuePair> contents2NameValuePairs(Map<String, BodyValue> contents) {
        Precondition.notNull(contents);

        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        for (Map.Entry<String, BodyValue> entry : contents.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getValue()));
        }
        return pairs;
    }
}
