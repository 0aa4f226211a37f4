/*
 * Entry point for the structured-data service. One client holds the base URL and access token, and
 * its two views, tables() and records(), each return a newly built request object bound to that
 * client. The caller adds options to the returned request and sends it with that request's execute
 * method. The client keeps no state beyond what it passes to ServiceClient, so one instance can
 * build any number of requests.
 */
package com.baidu.solution.pcs.sd;

import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.records.DeleteRecord;
import com.baidu.solution.pcs.sd.impl.records.DeleteRecordByCondition;
import com.baidu.solution.pcs.sd.impl.records.DiffRecord;
import com.baidu.solution.pcs.sd.impl.records.InsertRecord;
import com.baidu.solution.pcs.sd.impl.records.RestoreRecord;
import com.baidu.solution.pcs.sd.impl.records.RestoreRecordByCondition;
import com.baidu.solution.pcs.sd.impl.records.SelectRecord;
import com.baidu.solution.pcs.sd.impl.records.SelectRecycledRecord;
import com.baidu.solution.pcs.sd.impl.records.UpdateRecord;
import com.baidu.solution.pcs.sd.impl.records.UpdateRecordByCondition;
import com.baidu.solution.pcs.sd.impl.tables.AlterTable;
import com.baidu.solution.pcs.sd.impl.tables.CreateTable;
import com.baidu.solution.pcs.sd.impl.tables.DescribeTable;
import com.baidu.solution.pcs.sd.impl.tables.DropTable;
import com.baidu.solution.pcs.sd.impl.tables.ListTable;
import com.baidu.solution.pcs.sd.impl.tables.RestoreTable;

import java.util.List;

/**
 * Client for the structured-data REST service. Every request built through it is sent relative to
 * SERVICE_URL, or to the system property pcs.sd.url when that is set, with the access token given
 * here.
 */
public class PcsSd extends ServiceClient {

    private static final String SERVICE_URL = "https://pcs.baidu.com/rest/2.0/structure/";

    /**
     * The property is read once, here, so changing pcs.sd.url afterwards does not affect clients
     * that already exist.
     */
    public PcsSd(String accessToken) {
        super(System.getProperty("pcs.sd.url", SERVICE_URL), accessToken);
    }

    /**
     * Returns a new, stateless view on each call, so keeping one or calling again builds the same
     * requests.
     */
    public Tables tables() {
        return new Tables();
    }

    /**
     * Inner class so each factory can pass PcsSd.this, which ties every request to this client's
     * token and base URL.
     */
    public class Tables {
        public CreateTable create(String name) {
            return new CreateTable(PcsSd.this, name);
        }

        public AlterTable alter(String name) {
            return new AlterTable(PcsSd.this, name);
        }

        public DropTable drop(String name) {
            return new DropTable(PcsSd.this, name);
        }

        public RestoreTable restore(String name) {
            return new RestoreTable(PcsSd.this, name);
        }

        public DescribeTable describe(String name) {
            return new DescribeTable(PcsSd.this, name);
        }

        public ListTable list() {
            return new ListTable(PcsSd.this);
        }

    }

    public Records records() {
        return new Records();
    }

    public class Records {

        public InsertRecord insert(String table, Object record) {
            return new InsertRecord(PcsSd.this, table, record);
        }

        /**
         * Only the list itself is null-checked by InsertRecord; each element is appended as-is,
         * while the single-record overload rejects a null record.
         */
        public InsertRecord insert(String table, List<? extends Object> records) {
            return new InsertRecord(PcsSd.this, table, records);
        }

        public UpdateRecord update(String table, String key, Object record) {
            return new UpdateRecord(PcsSd.this, table, key, record);
        }

        /**
         * modifyTime becomes the record's if-match value; the three-argument overload sends no
         * if-match.
         */
        public UpdateRecord update(String table, String key, long modifyTime, Object record) {
            return new UpdateRecord(PcsSd.this, table, key, modifyTime, record);
        }

        /**
         * Starts with no keys, so keys must be added to the returned DeleteRecord before execute,
         * which otherwise throws IllegalStateException.
         */
        public DeleteRecord delete(String table) {
            return new DeleteRecord(PcsSd.this, table);
        }

        public DeleteRecord delete(String table, List<String> keys) {
            return new DeleteRecord(PcsSd.this, table, keys);
        }

        public SelectRecord select(String table) {
            return new SelectRecord(PcsSd.this, table);
        }

        /**
         * A null cursor is sent as the string "null", the same value DiffRecord uses by default.
         */
        public DiffRecord diff(String table, String cursor) {
            return new DiffRecord(PcsSd.this, table, cursor);
        }

        public SelectRecycledRecord selectRecycled(String table) {
            return new SelectRecycledRecord(PcsSd.this, table);
        }

        public RestoreRecord restore(String table, String key) {
            return new RestoreRecord(PcsSd.this, table, key);
        }

        public RestoreRecord restore(String table, List<String> keys) {
            return new RestoreRecord(PcsSd.this, table, keys);
        }

        /**
         * The by-condition builders take only the table; the condition, and for updates the
         * actions, are set on the returned object before execute.
         */
        public UpdateRecordByCondition updateByCondition(String table) {
            return new UpdateRecordByCondition(PcsSd.this, table);
        }

        public DeleteRecordByCondition deleteByCondition(String table) {
            return new DeleteRecordByCondition(PcsSd.this, table);
        }

        public RestoreRecordByCondition restoreByCondition(String table) {
            return new RestoreRecordByCondition(PcsSd.this, table);
        }
    }
}
