package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Recycles every record matching a condition.
 */
public class DeleteRecordByCondition extends ConditionRequest {
    /**
     * The object returned by getContent and sent as "param".
     */
    RequestContent content;

    public DeleteRecordByCondition(ServiceClient client, String table) {
        super(client, table, "delete");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    @Override
    protected RequestContent getContent() {
        return content;
    }
}
