/*
 * Shared base for record operations chosen by a condition rather than by key. It posts to the data
 * path with type "by-condition" and leaves the request content to the subclass through getContent.
 * It returns the number of affected records from the reply. A subclass must create its content in
 * its own constructor before setCondition is used, because setCondition writes into whatever
 * getContent returns.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.client.service.annotation.KeyValue;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.io.IOException;

public abstract class ConditionRequest extends PssRequest {

    @KeyValue(key = "type")
    String type = "by-condition";
    
    protected ConditionRequest(ServiceClient client, String table, String method) {
        super(client, DATA, HttpMethod.POST, method);
    }
    
    protected abstract RequestContent getContent();
    
    public Integer execute() throws IOException {
        RequestResponse response = super.execute(RequestResponse.class);
        // Only the affected count is returned; request_id is read from the reply but dropped.
        return response.affected;
    }
    
    public ConditionRequest setCondition(CompositeCondition condition) {
        Precondition.notNull(condition);
        getContent().condition = condition;
        return this;
    }

    static class RequestResponse {
        int affected;
        long request_id;
    }
    
    static class RequestContent {
        String table;
        CompositeCondition condition;

        protected RequestContent(String table) {
            this.table = table;
        }
    }
}
