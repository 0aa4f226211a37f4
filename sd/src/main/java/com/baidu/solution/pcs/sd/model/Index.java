package com.baidu.solution.pcs.sd.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 索引定义
 *
 */
public class Index {
    /**
     * The indexed columns in the order they were given, each a single-entry map {column: symbol}.
     */
    List<Map<String, String>> column = new LinkedList<Map<String, String>>();
    boolean unique;

    public Index(String column, Order order) {
        addItem(column, order);
    }

    /**
     * Starts with no columns. addItem adds them.
     */
    public Index(boolean unique) {
        this.unique = unique;
    }

    /**
     * 在索引末尾增加一列
     *
     * @param column 列名
     * @param order  排序
     */
    public void addItem(String column, Order order) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(column, order.getSymbol());
        this.column.add(item);
    }

    /**
     * 设为唯一索引
     */
    public void setUnique() {
        unique = true;
    }
}
