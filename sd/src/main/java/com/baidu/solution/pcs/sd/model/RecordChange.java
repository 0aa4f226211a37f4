package com.baidu.solution.pcs.sd.model;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录变换
 *
 */
public class RecordChange {
    /**
     * Fields the response leaves unset keep these defaults: an empty table name, the string "null"
     * as cursor, and an empty entry list.
     */
    String table = "";
    long request_id;
    String cursor = "null";
    boolean has_more;
    boolean reset;
    List<Record> entries = new LinkedList<Record>();

    /**
     * 返回游标
     *
     * @return 游标
     */
    public String getCursor() {
        return cursor;
    }

    /**
     * 判断游标后面是否更多
     *
     * @return 是否有更多
     */
    public boolean hasMore() {
        return has_more;
    }

    /**
     * 判断请求游标是否被重置
     *
     * @return 重置否
     */
    public boolean isReset() {
        return reset;
    }

    /**
     * 获取修改的记录
     *
     * @return 修改的记录
     */
    public List<Record> getEntries() {
        return entries;
    }

    /**
     * 获取表名
     *
     * @return 返回表名
     */
    public String getTableName() {
        return table;
    }

    /**
     * 获取请求ID
     *
     * @return 请求ID
     */
    public long getRequestId() {
        return request_id;
    }
}
