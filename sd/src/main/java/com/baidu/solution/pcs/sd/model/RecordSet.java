/*
 * Holds a list of records with request_id, count, start and limit values, and derives keys and a
 * size from the list alone.
 */
package com.baidu.solution.pcs.sd.model;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录集合
 *
 */
public class RecordSet {
    List<Record> records = new LinkedList<Record>();
    long request_id;
    long count;
    long start;
    long limit;

    /**
     * 获取记录
     *
     * @return 记录
     */
    public List<Record> getRecords() {
        return records;
    }

    /**
     * 获取记录的键
     *
     * @return 键集合
     */
    public List<String> getRecordKeys() {
        // Keys follow list order, one per record. A record with no _key contributes "", so the
        // result always has size() entries.
        List<String> keys = new LinkedList<String>();
        for (Record r : records) {
            keys.add(r.getKey());
        }
        return keys;
    }

    /**
     * 获取请求ID
     *
     * @return 请求ID
     */
    public long getRequestId() {
        return request_id;
    }

    /**
     * 获取数量
     *
     * @return 数量
     */
    public long getCount() {
        return count;
    }

    /**
     * 获取起始位置
     *
     * @return 起始位置
     */
    public long getStart() {
        return start;
    }

    /**
     * 获取数量上限
     *
     * @return 数量上限
     */
    public long getLimit() {
        return limit;
    }

    /**
     * 获取记录个数
     *
     * @return 记录个数
     */
    public int size() {
        // Counts the records actually held, independent of the count field.
        return records.size();
    }
}
