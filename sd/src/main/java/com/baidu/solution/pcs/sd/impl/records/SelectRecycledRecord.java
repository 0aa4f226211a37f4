package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;

/**
 * Queries recycled records, with the same condition, order, scope and projection as SelectRecord.
 */
public class SelectRecycledRecord extends SelectRecord {

    public SelectRecycledRecord(ServiceClient client, String table) {
        super(client, table, "selectrecycled");
    }
}
