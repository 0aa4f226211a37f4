/*
 * Requests the changes to a table since a cursor. The constructor stores the table and cursor in
 * the content registered as "param", and addProjection narrows the returned columns. execute
 * decodes the reply as a RecordChange.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordChange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DiffRecord extends PssRequest {

    RequestContent content;

    public DiffRecord(ServiceClient client, String table, String cursor) {
        super(client, DATA, HttpMethod.POST, "diff");
        content = new RequestContent(table);
        // The literal "null" matches the field's default, so passing no cursor and never setting
        // one send the same value.
        if (null == cursor) {
            cursor = "null";
        }
        content.setCursor(cursor);
        addJsonContent("param", content);
    }

    public RecordChange execute() throws IOException {
		return super.execute(RecordChange.class);
    }

    public DiffRecord addProjection(String first, String... other) {
        content.addProjection(first, other);
        return this;
    }

    static class RequestContent {
        String table;
        List<String> projection;
        String cursor = "null";

        public RequestContent(String table) {
            this.table = table;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;
        }

        /**
         * The list is created on first use and stays null if this is never called; later calls
         * append, so addProjection("a") then addProjection("b","c") gives [a, b, c].
         */
        public void addProjection(String first, String[] other) {
            if (null == projection) {
                projection = new LinkedList<>();
            }
            projection.add(first);
            projection.addAll(Arrays.asList(other));
        }

    }

}
