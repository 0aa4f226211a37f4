package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Restores every recycled record matching a condition.
 */
public class RestoreRecordByCondition extends ConditionRequest {
    /**
     * The object returned by getContent and sent as "param".
     */
    RequestContent content;

    public RestoreRecordByCondition(ServiceClient client, String table) {
        super(client, table, "restore");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    @Override
    protected RequestContent getContent() {
        return content;
    }
}
