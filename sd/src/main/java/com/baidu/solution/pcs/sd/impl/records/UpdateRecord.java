/*
 * Builds an update of records by key. Each add call turns the key and the record object into one
 * map holding _key and the record's JSON fields, optionally with an if-match modify time, and
 * appends it to the content registered as "param". The op is "merge" unless setReplace switches it
 * to "replace". execute returns the reply as a RecordSet.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UpdateRecord extends PssRequest {

    RequestContent content;

    protected UpdateRecord(ServiceClient client, String table) {
        super(client, DATA, HttpMethod.POST, "update");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    public UpdateRecord(ServiceClient client, String table, String key, Object record) {
        this(client, table);
        add(key, record);
    }

    public UpdateRecord(ServiceClient client, String table, String key, long modifyTime, Object record) {
        this(client, table);
        add(key, modifyTime, record);
    }

    public RecordSet execute() throws IOException {
		return super.execute(RecordSet.class);
    }

    public UpdateRecord add(String key, Object record) {
        content.add(key, record);
        return this;
    }

    public UpdateRecord add(String key, long modifyTime, Object record) {
        content.add(key, modifyTime, record);
        return this;
    }

    public UpdateRecord setReplace() {
        content.setReplace();
        return this;
    }

    static class RequestContent {
        String table;
        List<Object> records = new LinkedList<>();
        /**
         * One op covers every record in the request; there is no per-record choice.
         */
        String op = "merge";

        void setReplace() {
            op = "replace";
        }

        public RequestContent(String table) {
            this.table = table;
        }

        void add(String key, Object record) {
            records.add(new UpdateRecordContent(key, record));
        }

        void add(String key, long modifyTime, Object record) {
            records.add(new UpdateRecordContent(key, modifyTime, record));
        }

        static class UpdateRecordContent {
            @SerializedName("if-match")
            Long if_match;
            /**
             * For key "k1" and a record whose only field is name = "Tom", this map holds _key ->
             * "k1" and name -> the Gson element for "Tom". Values are Gson trees, not the original
             * objects, and a HashMap keeps no field order.
             */
            Map<String, Object> record = new HashMap<>();

            /**
             * record must not be null, and must turn into a JSON object.
             */
            UpdateRecordContent(String key, Object record) {
                this.record.put("_key", key);
                // The fields are those that Gson sends for the record, as InsertRecord sends it.
                // They are put after "_key", so a field named "_key" overwrites the key.
                for (Map.Entry<String, JsonElement> field
                        : new Gson().toJsonTree(record).getAsJsonObject().entrySet()) {
                    this.record.put(field.getKey(), field.getValue());
                }
            }

            UpdateRecordContent(String key, long mtime, Object record) {
                this(key, record);
                if_match = mtime;
            }
        }
    }

}
