/*
 * Runs each PcsSd job against a StructureServer started on a free loopback port, which the client
 * finds through the pcs.sd.url property set before the shared PcsSd is built. Each test creates a
 * table under its own name, so the tests share one server in any order. The assertions check the
 * answers and the rules the jobs depend on: unique and required columns, if-match, the recycle bin
 * and diff cursors. The last two tests answer over raw sockets instead, to check how a failed
 * answer or a missing answer ends.
 */
package com.baidu.solution.pcs.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.solution.client.service.ServiceException;
import com.baidu.solution.pcs.sd.impl.tables.DescribeTable;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Record;
import com.baidu.solution.pcs.sd.model.RecordChange;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;
import com.baidu.solution.pcs.sd.stub.StructureServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of PcsSd, sent through its factories to the service stand-in of stubs/, and the rules
 * and error paths the jobs rest on. Every test works on a table of its own.
 */
public class PcsSdTest {

    private static HttpServer server;
    /**
     * This is built only after pcs.sd.url names the server's port, because the client takes the
     * URL when it is made.
     */
    private static PcsSd sd;

    /**
     * Its field names match the columns that books creates, so it can be inserted and then read
     * back with toType.
     */
    static class Book {
        String title;
        int year;

        Book(String title, int year) {
            this.title = title;
            this.year = year;
        }
    }

    /**
     * Carries only a title, so an update with it shows whether the missing year is kept (merge) or
     * dropped (replace).
     */
    static class Title {
        String title;

        Title(String title) {
            this.title = title;
        }
    }

    /**
     * The field names follow the error body's keys, error_code and error_msg, so
     * toErrorInformation can fill them.
     */
    static class ErrorInformation {
        int error_code;
        String error_msg;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the URL is then built from the port actually
        // bound.
        server = StructureServer.start(0);
        System.setProperty("pcs.sd.url",
                "http://localhost:" + server.getAddress().getPort() + "/rest/2.0/structure/");
        sd = new PcsSd("test-token");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * A table with a required title under a unique index, and a year under an index of its own.
     */
    private static Table books(String name) throws IOException {
        // Title is required and unique through by_title, while year is optional; the create test
        // needs both rules for its refusals.
        return sd.tables().create(name)
                .addColumn("title", "title", ColumnType.STRING, true)
                .addColumn("year", "year", ColumnType.NUMBER, false)
                .addIndex("by_title", "title", Order.ASC).setIndexUnique("by_title")
                .addIndex("by_year", "year", Order.DESC)
                .execute();
    }

    private static List<String> insert(String table, Book... books) throws IOException {
        // Later assertions index into these keys, so they expect the keys in the order the books
        // were given.
        return sd.records().insert(table, Arrays.asList(books)).execute().getRecordKeys();
    }

    private static List<Object> titles(RecordSet set) {
        List<Object> titles = new ArrayList<Object>();
        set.getRecords().forEach(record -> titles.add(record.get("title")));
        return titles;
    }

    private static List<String> tableNames() throws IOException {
        List<String> names = new ArrayList<String>();
        sd.tables().list().execute().getTables().forEach(table -> names.add(table.getTableName()));
        return names;
    }

    @SafeVarargs
    private static <T> HashSet<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    @Test
    public void createSendsColumnsAndIndexesAndReturnsTheTable() throws IOException {
        Table table = books("create");
        assertEquals("create", table.getTableName());
        assertEquals(set("title", "year"), table.getColumn().keySet());
        assertEquals(set("by_title", "by_year"), table.getIndex().keySet());
        insert("create", new Book("Dune", 1965));
        // A second Dune repeats the unique title, and an empty map lacks the required title, so
        // each insert must throw ServiceException. fail throws an AssertionError, which this catch
        // does not take, so an insert that is accepted still ends the test.
        for (Object refused : Arrays.asList(new Book("Dune", 1966), Collections.emptyMap())) {
            try {
                sd.records().insert("create", refused).execute();
                fail("unique title and required title are not in force");
            } catch (ServiceException expected) {
            }
        }
    }

    @Test
    public void describeReturnsColumnsAndIndexes() throws IOException {
        books("describe");
        Table table = sd.tables().describe("describe").execute();
        assertEquals("describe", table.getTableName());
        assertEquals(set("title", "year"), table.getColumn().keySet());
        assertEquals(set("by_title", "by_year"), table.getIndex().keySet());
        AtomicBoolean closed = new AtomicBoolean();
        // A DescribeTable built directly over sd, whose executeUnparsed wraps the answer stream so
        // the test can see whether execute closes it.
        new DescribeTable(sd, "describe") {
            @Override
            protected InputStream executeUnparsed(String url) throws IOException {
                return new FilterInputStream(super.executeUnparsed(url)) {
                    @Override
                    public void close() throws IOException {
                        closed.set(true);
                        super.close();
                    }
                };
            }
        }.execute();
        assertTrue("the answer is left open", closed.get());
    }

    @Test
    public void alterReturnsTheDescribedTableWithTheAddedIndexesAsLastIndex() throws IOException {
        books("alter");
        // Two appendIndex calls under one name build the two-column index by_both. With by_year
        // dropped, the table keeps by_title and by_both, and getLastIndex holds only the index
        // this call added.
        Table table = sd.tables().alter("alter")
                .appendIndex("by_both", "year", Order.ASC).appendIndex("by_both", "title", Order.ASC)
                .dropIndex("by_year", "year", Order.DESC).execute();
        assertEquals(set("by_title", "by_both"), table.getIndex().keySet());
        assertEquals(set("by_both"), table.getLastIndex().keySet());
    }

    @Test
    public void listReturnsEveryTable() throws IOException {
        books("list_a");
        books("list_b");
        // This uses containsAll rather than equality because the other tests' tables are on the
        // same server.
        assertTrue(tableNames().containsAll(Arrays.asList("list_a", "list_b")));
    }

    @Test
    public void dropRecyclesTheTableOrRemovesItForGood() throws IOException {
        books("drop");
        // Status 1 marks a recycled table: describe refuses it, yet list still names it until the
        // permanent drop.
        assertEquals(1, sd.tables().drop("drop").execute().getStatus());
        try {
            sd.tables().describe("drop").execute();
            fail("a recycled table is described");
        } catch (ServiceException expected) {
        }
        assertTrue(tableNames().contains("drop"));
        sd.tables().drop("drop").setPermanent().execute();
        assertFalse(tableNames().contains("drop"));
    }

    @Test
    public void restoreBringsARecycledTableBack() throws IOException {
        books("restore");
        sd.tables().drop("restore").execute();
        // Restoring answers status 0, the live state, after which describe works again.
        assertEquals(0, sd.tables().restore("restore").execute().getStatus());
        assertEquals("restore", sd.tables().describe("restore").execute().getTableName());
    }

    @Test
    public void insertReturnsTheNewKeys() throws IOException {
        books("insert");
        List<String> keys = insert("insert", new Book("Dune", 1965), new Book("Emma", 1815));
        String key = sd.records().insert("insert", new Book("Ulysses", 1922)).execute()
                .getRecordKeys().get(0);
        // Three distinct keys come from two insert calls, and select answers exactly that set.
        assertEquals(3, set(keys.get(0), keys.get(1), key).size());
        assertEquals(set(keys.get(0), keys.get(1), key),
                new HashSet<String>(sd.records().select("insert").execute().getRecordKeys()));
    }

    @Test
    public void updateMergesOrReplacesWhileIfMatchHolds() throws IOException {
        books("update");
        String key = insert("update", new Book("Dune", 1965)).get(0);
        Record before = sd.records().select("update").execute().getRecords().get(0);
        // Both updates merge: the first leaves year 1965 in place, and the second leaves the new
        // title.
        sd.records().update("update", key, new Title("Dune Messiah")).execute();
        sd.records().update("update", key, Collections.singletonMap("year", 1966)).execute();
        Record merged = sd.records().select("update").execute().getRecords().get(0);
        assertEquals("Dune Messiah", merged.get("title"));
        // The year comes back through get as the double 1966.0, not the int that was sent.
        assertEquals(1966.0, merged.get("year"));
        try {
            // before holds the modify time from before the two updates, so this if-match no longer
            // holds and the update must be refused.
            sd.records().update("update", key, before.getModifyTime(), new Title("Old")).execute();
            fail("an update whose if-match no longer holds is applied");
        } catch (ServiceException expected) {
        }
        // With the current modify time the if-match holds, and setReplace drops every column not
        // sent, so year reads null.
        sd.records().update("update", key, merged.getModifyTime(), new Title("Children of Dune"))
                .setReplace().execute();
        Record replaced = sd.records().select("update").execute().getRecords().get(0);
        assertEquals("Children of Dune", replaced.get("title"));
        assertNull(replaced.get("year"));
    }

    @Test
    public void deleteRecyclesOrRemovesByKey() throws IOException {
        books("delete");
        List<String> keys = insert("delete", new Book("A", 1), new Book("B", 2), new Book("C", 3));
        try {
            // A delete with no key must end in IllegalStateException, not ServiceException.
            sd.records().delete("delete").execute();
            fail("a delete with no key is sent");
        } catch (IllegalStateException expected) {
        }
        sd.records().delete("delete", keys.subList(0, 1)).execute();
        try {
            // StructureServer's modify times come from the clock, so an if-match of 1 never holds
            // and this delete is refused.
            sd.records().delete("delete").add(keys.get(1), 1L).execute();
            fail("a delete whose if-match no longer holds is applied");
        } catch (ServiceException expected) {
        }
        sd.records().delete("delete").add(keys.get(1)).setPermanent().execute();
        // Key 0 was recycled and key 1 removed for good, so select shows only key 2 and the
        // recycle bin only key 0.
        assertEquals(keys.subList(2, 3), sd.records().select("delete").execute().getRecordKeys());
        assertEquals(keys.subList(0, 1),
                sd.records().selectRecycled("delete").execute().getRecordKeys());
    }

    @Test
    public void selectFiltersOrdersPagesAndProjects() throws IOException {
        books("select");
        insert("select", new Book("Dune", 1965), new Book("Emma", 1815),
                new Book("Ulysses", 1922), new Book("Beloved", 1987));
        // Years above 1900 match Dune 1965, Ulysses 1922 and Beloved 1987, so count is 3. In
        // descending year they run Beloved, Dune, Ulysses, and setScope(1, 2) skips one and keeps
        // two, which leaves Dune and Ulysses. The projection keeps only title, so year reads null.
        RecordSet set = sd.records().select("select")
                .setCondition(new CompositeCondition("and").addGreater("year", 1900))
                .addDescOrderBy("year").setScope(1, 2).addProjection("title").execute();
        assertEquals(3, set.getCount());
        assertEquals(Arrays.asList("Dune", "Ulysses"), titles(set));
        assertNull(set.getRecords().get(0).get("year"));
    }

    @Test
    public void conditionCombinesAndOrWithSeveralTypes() throws IOException {
        books("condition");
        insert("condition", new Book("Dune", 1965), new Book("Emma", 1815),
                new Book("Ulysses", 1922), new Book("Beloved", 1987));
        // The first branch takes years below 1950 with an S in the title, matched regardless of
        // case: Ulysses, not Emma. The second takes Dune or Beloved unless the year is 1987: only
        // Dune. Ascending year gives Ulysses, then Dune.
        CompositeCondition condition = new CompositeCondition("or");
        condition.add(new CompositeCondition("and").addLess("year", 1950).addLike("title", "%S%"));
        condition.add(new CompositeCondition("and").addIn("title", Arrays.asList("Dune", "Beloved"))
                .addNotIn("year", Arrays.asList(1987)));
        assertEquals(Arrays.asList("Ulysses", "Dune"), titles(sd.records().select("condition")
                .setCondition(condition).addAscOrderBy("year").execute()));
    }

    @Test
    public void recordGettersReadWhatCameBack() throws IOException {
        books("getters");
        String key = insert("getters", new Book("Dune", 1965)).get(0);
        Record record = sd.records().select("getters").execute().getRecords().get(0);
        assertEquals(key, record.getKey());
        // A record unchanged since insert has a positive create time and a modify time no earlier
        // than it.
        assertTrue(record.getCreateTime() > 0);
        assertTrue(record.getModifyTime() >= record.getCreateTime());
        assertFalse(record.isDelete());
        assertEquals(1965, record.toType(Book.class).year);
    }

    @Test
    public void selectRecycledAnswersTheRecycledRecords() throws IOException {
        books("recycled");
        List<String> keys = insert("recycled", new Book("A", 1), new Book("B", 2));
        sd.records().delete("recycled", keys.subList(0, 1)).execute();
        RecordSet set = sd.records().selectRecycled("recycled").execute();
        assertEquals(keys.subList(0, 1), set.getRecordKeys());
        assertTrue(set.getRecords().get(0).isDelete());
    }

    @Test
    public void restoreBringsRecycledRecordsBack() throws IOException {
        books("restore_records");
        List<String> keys = insert("restore_records", new Book("A", 1), new Book("B", 2));
        sd.records().delete("restore_records", keys).execute();
        // Both records are recycled and then only key 1 is restored, so select sees just that one.
        sd.records().restore("restore_records", keys.get(1)).execute();
        assertEquals(keys.subList(1, 2),
                sd.records().select("restore_records").execute().getRecordKeys());
    }

    @Test
    public void diffFollowsChangesFromACursor() throws IOException {
        books("diff");
        List<String> keys = insert("diff", new Book("A", 1), new Book("B", 2));
        // A null cursor starts from the beginning: both inserts come back in insert order, with
        // nothing more pending and no reset.
        RecordChange first = sd.records().diff("diff", null).execute();
        assertEquals(keys.get(0), first.getEntries().get(0).getKey());
        assertEquals(keys.get(1), first.getEntries().get(1).getKey());
        assertFalse(first.hasMore() || first.isReset());
        sd.records().delete("diff", keys.subList(1, 2)).execute();
        // From first's cursor, only the change made since then is answered: the recycling of key
        // 1, marked as deleted.
        RecordChange next = sd.records().diff("diff", first.getCursor()).execute();
        assertEquals(1, next.getEntries().size());
        assertEquals(keys.get(1), next.getEntries().get(0).getKey());
        assertTrue(next.getEntries().get(0).isDelete());
        // A cursor the server never handed out sets reset and replays every record, both of them,
        // including the recycled one.
        RecordChange unknown = sd.records().diff("diff", "never-given").execute();
        assertTrue(unknown.isReset());
        assertEquals(2, unknown.getEntries().size());
    }

    @Test
    public void updateByConditionActsOnTheMatches() throws IOException {
        books("update_condition");
        insert("update_condition", new Book("Dune", 1965), new Book("Emma", 1815));
        // Only Dune (1965) passes year > 1900, so one record is affected: its year goes from 1965
        // to 1965 + 10 = 1975 and its title becomes Dune!. Emma keeps 1815 and stays first in
        // ascending order.
        int affected = sd.records().updateByCondition("update_condition")
                .addIncAction("year", 10).addAssignAction("title", "Dune!")
                .setCondition(new CompositeCondition("and").addGreater("year", 1900)).execute();
        assertEquals(1, affected);
        RecordSet set = sd.records().select("update_condition").addAscOrderBy("year").execute();
        assertEquals(Arrays.asList("Emma", "Dune!"), titles(set));
        assertEquals(1975.0, set.getRecords().get(1).get("year"));
    }

    @Test
    public void deleteByConditionRecyclesTheMatches() throws IOException {
        books("delete_condition");
        insert("delete_condition", new Book("Dune", 1965), new Book("Emma", 1815),
                new Book("Ulysses", 1922));
        // Years below 1950 match Emma (1815) and Ulysses (1922). Both are recycled, which leaves
        // Dune live and two records in the bin.
        assertEquals(2, (int) sd.records().deleteByCondition("delete_condition")
                .setCondition(new CompositeCondition("and").addLess("year", 1950)).execute());
        assertEquals(Arrays.asList("Dune"), titles(sd.records().select("delete_condition").execute()));
        assertEquals(2, sd.records().selectRecycled("delete_condition").execute().getCount());
    }

    @Test
    public void restoreByConditionRestoresTheRecycledMatches() throws IOException {
        books("restore_condition");
        insert("restore_condition", new Book("Dune", 1965), new Book("Emma", 1815));
        // With no condition, every live record is recycled; the restore then takes back only Dune,
        // the one after 1900.
        sd.records().deleteByCondition("restore_condition").execute();
        assertEquals(1, (int) sd.records().restoreByCondition("restore_condition")
                .setCondition(new CompositeCondition("and").addGreater("year", 1900)).execute());
        assertEquals(Arrays.asList("Dune"),
                titles(sd.records().select("restore_condition").execute()));
    }

    @Test
    public void aFailedAnswerBecomesAServiceExceptionCarryingTheErrorBody() throws IOException {
        try {
            // No table of that name exists, so the answer is an error whose body gives code 4 and
            // names the missing table.
            sd.tables().describe("missing").execute();
            fail("a 404 answer is taken as a success");
        } catch (ServiceException e) {
            ErrorInformation information = e.toErrorInformation(ErrorInformation.class);
            assertEquals(4, information.error_code);
            assertTrue(information.error_msg.contains("missing"));
        }
    }

    /**
     * Reads the request on each connection to socket, writes answer and closes the connection,
     * and returns a PcsSd that sends its requests there. An empty answer leaves it unanswered.
     */
    private static PcsSd answering(ServerSocket socket, String answer, AtomicInteger attempts) {
        // Counts each accepted connection, reads its request lines up to the blank line that ends
        // the headers, writes the answer as raw bytes and lets the try close the connection.
        // Closing socket makes accept throw, which ends the thread.
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket connection = socket.accept()) {
                    attempts.incrementAndGet();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); ) {
                        line = in.readLine();
                    }
                    connection.getOutputStream().write(answer.getBytes("UTF-8"));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // A daemon thread, so one left blocked in accept does not keep the JVM running.
        server.setDaemon(true);
        server.start();
        // The URL is swapped only while this client is built and then put back, so sd and the
        // other tests keep using the class's server. setProperty refuses null, so startServer must
        // have set the property first.
        String url = System.getProperty("pcs.sd.url");
        System.setProperty("pcs.sd.url", "http://localhost:" + socket.getLocalPort() + "/");
        PcsSd client = new PcsSd("test-token");
        System.setProperty("pcs.sd.url", url);
        return client;
    }

    @Test
    public void anEmptyErrorBodyOrAMalformedAnswerEndsInAnIOException() throws Exception {
        // A 500 with an empty body must end in a ServiceException. A 200 whose body is a lone {
        // cannot be parsed and must end in an IOException of another kind.
        String[] answers = {"HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n{"};
        for (String answer : answers) {
            try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                try {
                    answering(socket, answer, new AtomicInteger()).tables().list().execute();
                    fail("a failed answer returns");
                } catch (IOException expected) {
                    // ServiceException is an IOException, so one catch takes both cases, and only
                    // the 500 answer may be a ServiceException.
                    assertEquals(answer.contains(" 500 "), expected instanceof ServiceException);
                }
            }
        }
    }

    @Test
    public void aFailedConnectionIsTriedAgainThenThrown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger attempts = new AtomicInteger();
            PcsSd unanswered = answering(socket, "", attempts);
            // Two retries after the first try make three connections in all, each closed without
            // an answer, and then a plain IOException is thrown.
            unanswered.setRetryTimes(2);
            try {
                unanswered.tables().list().execute();
                fail("an unanswered request returns");
            } catch (IOException expected) {
                assertFalse(expected instanceof ServiceException);
            }
            assertEquals(3, attempts.get());
        }
    }
}
