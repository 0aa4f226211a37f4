/*
 * Holds a list of Table entries and a request ID, and getTables returns the live list rather than
 * a copy.
 */
package com.baidu.solution.pcs.sd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 表列表
 *
 */
public class TableList {
    List<Table> tables = new ArrayList<Table>();
    long request_id;

    /**
     * 获取请求ID
     *
     * @return ID
     */
    public long getRequestId() {
        return request_id;
    }

    /**
     * 获取表
     *
     * @return 表
     */
    public List<Table> getTables() {
        return tables;
    }
}
