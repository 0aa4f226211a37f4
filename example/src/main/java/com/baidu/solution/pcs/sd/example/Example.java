/*
 * Walks one table through its whole life with PcsSd: it creates the books table, inserts four Book
 * objects, selects those after 1940 in year order, rewrites one of them conditionally, recycles
 * another and drops the table for good. Each step reuses the table name, or the keys and modify
 * times that earlier answers returned, so the calls must run in this order.
 */
package com.baidu.solution.pcs.sd.example;

import com.baidu.solution.pcs.sd.PcsSd;
import com.baidu.solution.pcs.sd.model.ColumnType;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.Record;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Uses PcsSd as a user does: makes a table of books, fills it, queries and changes it, and drops
 * it again. The first argument is the access token. The service URL comes from pcs.sd.url.
 */
public class Example {

    /**
     * A record of the table. Its fields are the table's columns.
     */
    static class Book {
        String title;
        String author;
        int year;

        Book(String title, String author, int year) {
            this.title = title;
            this.author = author;
            this.year = year;
        }
    }

    public static void main(String[] args) throws IOException {
        PcsSd sd = new PcsSd(args.length > 0 ? args[0] : "example-token");

        Table table = sd.tables().create("books")
                .addColumn("title", "title of the book", ColumnType.STRING, true)
                .addColumn("author", "who wrote it", ColumnType.STRING, true)
                .addColumn("year", "year it came out", ColumnType.NUMBER, false)
                .addIndex("by_year", "year", Order.DESC)
                .execute();
        System.out.println("created table " + table.getTableName() + ", columns "
                + table.getColumn().keySet() + ", indexes " + table.getIndex().keySet());

        RecordSet inserted = sd.records().insert("books", Arrays.asList(
                new Book("The Trial", "Kafka", 1925),
                new Book("Ficciones", "Borges", 1944),
                new Book("Pedro Paramo", "Rulfo", 1955),
                new Book("Hopscotch", "Cortazar", 1963))).execute();
        System.out.println("inserted keys " + inserted.getRecordKeys());

        // With the four books, year > 1940 matches 1944, 1955 and 1963, so three records come back
        // and ascending order puts Ficciones first.
        CompositeCondition condition = new CompositeCondition("and").addGreater("year", 1940);
        RecordSet selected = sd.records().select("books").setCondition(condition)
                .addAscOrderBy("year").execute();
        System.out.println("books after 1940: " + selected.getCount());
        for (Record record : selected.getRecords()) {
            Book book = record.toType(Book.class);
            System.out.println("  " + record.getKey() + ": " + book.title + ", " + book.author
                    + ", " + book.year);
        }

        // This throws if the select matched nothing; with the data above it is Ficciones.
        Record first = selected.getRecords().get(0);
        // Passing the modify time read by the select makes the update conditional: if the record
        // changed after that select, the service refuses the update instead of overwriting.
        RecordSet updated = sd.records().update("books", first.getKey(), first.getModifyTime(),
                new Book("Ficciones", "Jorge Luis Borges", 1944)).execute();
        System.out.println("updated " + updated.getRecordKeys() + ", modified at "
                + updated.getRecords().get(0).getModifyTime() + ": "
                + updated.getRecords().get(0).get("author"));

        // This is position 0 of the insert answer, the key of The Trial, the first book inserted.
        String last = inserted.getRecordKeys().get(0);
        // Without setPermanent the record goes to the recycle bin, so the select that follows
        // counts three books.
        RecordSet deleted = sd.records().delete("books", Collections.singletonList(last)).execute();
        System.out.println("deleted " + deleted.getRecordKeys() + " to the recycle bin, "
                + sd.records().select("books").execute().getCount() + " books left");

        // setPermanent removes the table outright; a plain drop would leave it recycled and still
        // listed.
        sd.tables().drop("books").setPermanent().execute();
        System.out.println("dropped table books");
    }
}
