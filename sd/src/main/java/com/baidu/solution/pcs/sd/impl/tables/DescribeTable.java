/*
 * Fetches a table's schema by sending a "describe" request whose "param" JSON holds only the table
 * name, and parses the reply as a Table.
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
 * 查询表结构
 */
public class DescribeTable extends PssRequest {
    public DescribeTable(ServiceClient client, String name) {
        super(client, "table", HttpMethod.POST, "describe");
        Map<String, String> content = new HashMap<String, String>();
        content.put("table", name);
        addJsonContent("param", content);
    }

    /**
     * CreateTable and AlterTable also run this request after their own call to obtain the schema
     * they return.
     */
    @Override
    public Table execute() throws IOException {
        return super.execute(Table.class);
    }
}
