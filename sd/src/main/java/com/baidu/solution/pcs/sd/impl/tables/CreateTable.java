/*
 * Builds a create-table request from columns and indexes collected in a RequestContent registered
 * as the "param" JSON, then sends it. execute ignores the create response and returns the schema
 * read back by a separate describe request, so the result shows the server's view of the new
 * table.
 */
package com.baidu.solution.pcs.sd.impl.tables;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.Column;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Index;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Table;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 创建表
 *
 */
public class CreateTable extends PssRequest {
    /**
     * 请求参数
     */
    RequestContent content;

    public CreateTable(ServiceClient client, String name) {
        super(client, "table", HttpMethod.POST, "create");
        content = new RequestContent(name);
        super.addJsonContent("param", content);
    }

    /**
     * 执行，创建后返回查询到的表结构
     *
     * @return 回应
     * @throws IOException 异常
     */
    @Override
    public Table execute() throws IOException {
        // The parsed create response is discarded. If the describe that follows fails, the table
        // exists but the caller only gets the IOException.
        super.execute(Table.class);
        return new DescribeTable(getClient(), content.table).execute();
    }

    /**
     * 增加一列信息，如果有多个列，需要设置多次
     *
     * @param columnName 列名
     * @param desc       列描述
     * @param type       列类型
     * @param required   是否必填
     * @return 设置对象
     */
    public CreateTable addColumn(String columnName, String desc, ColumnType type, boolean required) {
        content.addColumn(columnName, desc, type, required);
        return this;
    }

    /**
     * 增加索引，支持单列索引和联合索引
     * 单列索引只需指定一列，联合索引需用相同的索引名多次调用
     *
     * @param indexName 索引名
     * @param column    列名
     * @param order     排序
     * @return 设置对象
     */
    public CreateTable addIndex(String indexName, String column, Order order) {
        content.addIndex(indexName, column, order);
        return this;
    }

    /**
     * 将索引设置为唯一索引，索引不存在时先创建
     *
     * @param indexName 索引名
     * @return 设置对象
     */
    public CreateTable setIndexUnique(String indexName) {
        content.setIndexUnique(indexName);
        return this;
    }

    static class RequestContent {

        public RequestContent(String name) {
            this.table = name;
        }

        /**
         * 表名
         */
        final String table;

        /**
         * 新增列
         */
        final Map<String, Column> column = new HashMap<String, Column>();

        /**
         * 新增加索引
         */
        final Map<String, Index> index = new HashMap<String, Index>();

        public RequestContent addColumn(String columnName, String desc, ColumnType type, boolean required) {
            // HashMap.put replaces any earlier column with the same name, so the last addColumn
            // call for a name wins.
            column.put(columnName, new Column(desc, type, required));
            return this;
        }

        /**
         * A new name starts an Index with this column, and a repeated name adds the column to the
         * existing Index via addItem, forming a composite index.
         */
        public RequestContent addIndex(String indexName, String column, Order order) {
            if (!index.containsKey(indexName)) {
                index.put(indexName, new Index(column, order));
            } else {
                index.get(indexName).addItem(column, order);
            }
            return this;
        }

        public RequestContent setIndexUnique(String indexName) {
            // For an unknown name this creates a column-less unique Index, so setIndexUnique may
            // come before or after addIndex. Later addIndex calls for the same name extend that
            // entry instead of replacing it.
            if (!index.containsKey(indexName)) {
                index.put(indexName, new Index(true));
            } else {
                index.get(indexName).setUnique();
            }
            return this;
        }
    }
}
