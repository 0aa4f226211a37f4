/*
 * Builds an insert request. Record objects are collected as-is into the records list of the
 * content registered once as "param", and execute returns the reply as a RecordSet. Each record is
 * sent as the JSON it serializes to, with no _key added here, unlike UpdateRecord.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class InsertRecord extends PssRequest {

    RequestContent content;

    /**
     * Protected and leaves the list empty; the public constructors fill it straight after.
     */
    protected InsertRecord(ServiceClient client, String table) {
        super(client, DATA, HttpMethod.POST, "insert");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    public InsertRecord(ServiceClient client, String table, Object record) {
        this(client, table);
        add(record);
    }

    public InsertRecord(ServiceClient client, String table, List<? extends Object> records) {
        this(client, table);
        addAll(records);
    }

    public RecordSet execute() throws IOException {
		return super.execute(RecordSet.class);
    }

    public InsertRecord add(Object record) {
        Precondition.notNull(record);
        content.add(record);
        return this;
    }

    /**
     * Only the list is checked for null; its elements, nulls included, are appended unchecked.
     */
    public InsertRecord addAll(List<? extends Object> records) {
        Precondition.notNull(records);
        content.addAll(records);
        return this;
    }

    static class RequestContent {
        String table;
        List<Object> records = new LinkedList<>();

        public RequestContent(String table) {
            this.table = table;
        }

        void add(Object record) {
            records.add(record);
        }

        void addAll(List<? extends Object> records) {
            this.records.addAll(records);
        }

    }

}
