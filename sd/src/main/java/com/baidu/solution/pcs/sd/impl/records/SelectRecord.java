/*
 * Builds a query on one table. The content registered as "param" collects an optional condition,
 * sort columns in call order, a start/limit window and an optional projection. execute returns the
 * matching records as a RecordSet. The operation name is a constructor argument, so a subclass can
 * send the same content under another method.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectRecord extends PssRequest {

    RequestContent content;

    public SelectRecord(ServiceClient client, String table) {
        this(client, table, "select");
    }

    /**
     * The public constructor passes "select"; a subclass picks its own method name and reuses
     * every builder here.
     */
    protected SelectRecord(ServiceClient client, String table, String method) {
        super(client, DATA, HttpMethod.POST, method);
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

	public RecordSet execute() throws IOException {
		return super.execute(RecordSet.class);
    }

    public SelectRecord addOrderBy(String column, Order order) {
        // Both arguments are checked before anything is stored, so a null column or order never
        // reaches order_by.
        content.addOrderBy(Precondition.notNull(column), Precondition.notNull(order));
        return this;
    }

    public SelectRecord addAscOrderBy(String column) {
        addOrderBy(column, Order.ASC);
        return this;
    }

    public SelectRecord addDescOrderBy(String column) {
        addOrderBy(column, Order.DESC);
        return this;
    }

    public SelectRecord setScope(long start, long limit) {
        content.setScope(start, limit);
        return this;
    }

    public SelectRecord addProjection(String first, String... other) {
        content.addProjection(Precondition.notNull(first), other);
        return this;
    }

    public SelectRecord setCondition(CompositeCondition condition) {
        Precondition.notNull(condition);
        content.condition = condition;
        return this;
    }

    static class RequestContent {
        String table;
        CompositeCondition condition;
        /**
         * Each entry is a one-entry map from column to the order's symbol, kept in call order:
         * addAscOrderBy("age") then addDescOrderBy("name") puts age first. Adding the same column
         * twice keeps both entries.
         */
        List<Map<String, String>> order_by = new LinkedList<>();
        /**
         * The default window is 100 records from offset 0; setScope replaces both values with no
         * range check.
         */
        long start = 0L;
        long limit = 100L;
        List<String> projection;

        public RequestContent(String table) {
            this.table = table;
        }

        /**
         * Created on first use and left null otherwise; each call appends first and then the rest
         * in order.
         */
        public void addProjection(String first, String[] other) {
            if (null == projection) {
                projection = new LinkedList<>();
            }
            projection.add(first);
            projection.addAll(Arrays.asList(other));
        }

        void addOrderBy(String column, Order order) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(column, order.getSymbol());
            order_by.add(item);
        }

        void setScope(long start, long limit) {
            this.start = start;
            this.limit = limit;
        }
    }

}
