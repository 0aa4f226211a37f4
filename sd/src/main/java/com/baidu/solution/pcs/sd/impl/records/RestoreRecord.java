/*
 * Builds a request that restores records by key. Each key is wrapped in an object with a _key
 * field and appended to the records list of the content registered as "param". Keys can be given
 * to a constructor and more added by chaining add or addAll, and execute returns the reply as a
 * RecordSet.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class RestoreRecord extends PssRequest {

    RequestContent content;

    protected RestoreRecord(ServiceClient client, String table) {
        super(client, DATA, HttpMethod.POST, "restore");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    public RestoreRecord(ServiceClient client, String table, String key) {
        this(client, table);
        content.add(key);
    }

    public RestoreRecord(ServiceClient client, String table, List<String> keys) {
        this(client, table);
        content.addAll(keys);
    }

    public RecordSet execute() throws IOException {
		return super.execute(RecordSet.class);
    }

    public RestoreRecord add(String key) {
        content.add(key);
        return this;
    }

    public RestoreRecord addAll(List<String> keys) {
        content.addAll(keys);
        return this;
    }

    static class RequestContent {
        String table;
        List<Object> records = new LinkedList<>();

        /**
         * Wrapper that gives each key the JSON field name _key.
         */
        static class RestoreRecordContent {
            String _key;

            RestoreRecordContent(String key) {
                _key = key;
            }
        }

        public RequestContent(String table) {
            this.table = table;
        }

        public void add(String key) {
            records.add(new RestoreRecordContent(key));
        }

        /**
         * Goes through add, so keys ["a","b"] produce two entries, for a then b, in list order,
         * with duplicates kept.
         */
        public void addAll(List<String> keys) {
            for (String key : keys) {
                add(key);
            }
        }
    }

}
