/*
 * Builds the request that brings a dropped table back from the recycle bin, sending only its name
 * as JSON under param.
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.Table;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 从回收站恢复表
 */
public class RestoreTable extends PssRequest {
    /**
     * Sends only the table name, as {"table": name} under "param".
     */
    public RestoreTable(ServiceClient client, String name) {
        super(client, "table", HttpMethod.POST, "restore");
        Map<String, String> content = new HashMap<String, String>();
        content.put("table", name);
        addJsonContent("param", content);
    }

    /**
     * Narrows the declared result to Table; super.execute is given Table.class as the type to
     * produce.
     */
    @Override
    public Table execute() throws IOException {
        return super.execute(Table.class);
    }
}
