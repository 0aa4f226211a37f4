/*
 * Sends a "drop" request for one table, with the name and any options kept in a single map
 * registered as the "param" JSON.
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
 * 删除表
 *
 */
public class DropTable extends PssRequest {
    /**
     * 执行请求参数
     */
    Map<String, String> content = new HashMap<String, String>();

    public DropTable(ServiceClient client, String name) {
        super(client, "table", HttpMethod.POST, "drop");
        content.put("table", name);
        addJsonContent("param", content);
    }

    /**
     * 执行
     *
     * @return 回应
     * @throws IOException 异常
     */
    @Override
    public Table execute() throws IOException {
        return super.execute(Table.class);
    }

    /**
     * 永久删除该表
     * 慎用
     *
     * @return 设置对象
     */
    public DropTable setPermanent() {
        // Adds "op" = "permanent" to the same map that carries the table name. Without this call
        // the map holds only the "table" entry.
        content.put("op", "permanent");
        return this;
    }
}
