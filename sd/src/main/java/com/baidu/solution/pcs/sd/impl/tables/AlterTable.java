/*
 * Builds and runs a schema change that adds or drops indexes on an existing table. Index edits
 * accumulate in a RequestContent that the constructor registers as the request's "param" JSON.
 * execute sends the alter, fetches the current schema with a second describe request, and copies
 * the alter response's last-operated indexes onto that described table.
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.Index;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Table;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 调整已有表schema，只支持增加和删除index
 */
public class AlterTable extends PssRequest {
    /**
     * 参数
     */
    RequestContent content;

    public AlterTable(ServiceClient client, String name) {
        super(client, "table", HttpMethod.POST, "alter");
        content = new RequestContent(name);
        addJsonContent("param", content);
    }

    /**
     * 执行，返回调整后的表结构，并带上本次操作的索引
     *
     * @return 回应
     * @throws IOException 异常
     */
    @Override
    public Table execute() throws IOException {
        // The alter response is used only for its lastindex map, and the full schema comes from
        // the describe call below. That call runs after the alter was sent, so an IOException
        // there leaves the change applied.
        Table alterTable = super.execute(Table.class);
        Table table = new DescribeTable(getClient(), content.table).execute();
        try {
            // lastindex is final and has no setter, so reflection writes it. Any failure is
            // swallowed, and the described table keeps the lastindex it was parsed with.
            Field field = Table.class.getDeclaredField("lastindex");
            field.setAccessible(true);
            field.set(table, alterTable.getLastIndex());
        } catch (Exception e) {
            // ignore
        }
        return table;
    }

    /**
     * 通过增加index的方式改变表结构定义，支持单列索引和组合索引
     * 如果是单列索引，仅需指定[index_name, column1]
     * 如果是组合索引，需用相同的index_name多次调用，每次指定一列
     *
     * @param indexName 索引名
     * @param column    列名
     * @param order     排序
     * @return 设置对象
     */
    public AlterTable appendIndex(String indexName, String column, Order order) {
        content.appendIndex(indexName, column, order);
        return this;
    }

    /**
     * 通过删除index的方式改变表结构定义，支持单列索引和组合索引
     * 如果是单列索引，仅需指定[index_name, column1]
     * 如果是组合索引，需用相同的index_name多次调用，每次指定一列
     *
     * @param indexName 索引名
     * @param column    列名
     * @param order     排序
     * @return 设置对象
     */
    public AlterTable dropIndex(String indexName, String column, Order order) {
        content.dropIndex(indexName, column, order);
        return this;
    }

    /**
     * 表操作
     */
    static class RequestContent {

        RequestContent(String name) {
            this.table = name;
        }

        /**
         * 表名
         */
        final String table;

        /**
         * 新增索引
         */
        final Map<String, Index> add_index = new HashMap<String, Index>();

        /**
         * 删除索引
         */
        final Map<String, Index> drop_index = new HashMap<String, Index>();

        /**
         * The first call for a name creates the Index from that column, and later calls with the
         * same name add columns via addItem. For example, ("i","a",ASC) then ("i","b",DESC) yields
         * one entry "i" built from a, then b.
         */
        public RequestContent appendIndex(String indexName, String column, Order order) {
            if (!add_index.containsKey(indexName)) {
                add_index.put(indexName, new Index(column, order));
            } else {
                add_index.get(indexName).addItem(column, order);
            }
            return this;
        }

        /**
         * Same accumulation as appendIndex, but into drop_index.
         */
        public RequestContent dropIndex(String indexName, String column, Order order) {
            if (!drop_index.containsKey(indexName)) {
                drop_index.put(indexName, new Index(column, order));
            } else {
                drop_index.get(indexName).addItem(column, order);
            }
            return this;
        }
    }
}
