package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.TableList;

import java.io.IOException;

/**
 * 列出所有表
 */
public class ListTable extends PssRequest {
    /**
     * Adds no content, so the POST is sent without a body.
     */
    public ListTable(ServiceClient client) {
        super(client, "table", HttpMethod.POST, "list");
    }

    @Override
    public TableList execute() throws IOException {
        return super.execute(TableList.class);
    }
}
