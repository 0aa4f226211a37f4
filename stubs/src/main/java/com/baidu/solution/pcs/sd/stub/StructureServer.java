/*
 * Serves the sd client's table and data requests over HTTP on the loopback address, using the
 * JDK's built-in HttpServer. Each request goes through handle, which reads access_token, method
 * and type from the query string and a JSON "param" from the form-encoded body, then dispatches to
 * table or data; any RuntimeException becomes a JSON error body with error_code and error_msg, and
 * every answer carries an increasing request_id. Because handle is synchronized, the maps of
 * tables, records and diff cursors and the tick clock are touched by one request at a time. Record
 * changes are made on deep copies and, except for a permanent delete, stored by commit, which
 * stamps each one with a strictly increasing _mtime from tick that diff uses as its cursor.
 */
package com.baidu.solution.pcs.sd.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the remote structured-data service, which cannot be reached from here. It serves
 * the requests of the client in sd/ on this machine and keeps its tables and records in memory
 * only: everything is gone when it stops. Sign-in is not rebuilt: any access token that is not
 * empty is taken.
 */
public class StructureServer {

    /**
     * Tables by name. Each one is kept in the JSON form that describe answers.
     */
    private final Map<String, JsonObject> tables = new HashMap<String, JsonObject>();
    /**
     * Records by table name, then by key, in order of insertion.
     */
    private final Map<String, Map<String, JsonObject>> records =
            new HashMap<String, Map<String, JsonObject>>();
    /**
     * Every cursor diff has answered. Another one makes diff start again from the beginning.
     */
    private final Set<String> cursors = new HashSet<String>();
    private long requestId;
    private long lastTime;

    /**
     * Serves on the port of the first argument, 8080 without one, until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("structured-data stand-in serving http://localhost:" + port
                + "/rest/2.0/structure/");
    }

    /**
     * Starts a server with no tables on the loopback address. Port 0 takes a free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StructureServer service = new StructureServer();
        server.createContext("/rest/2.0/structure/table", e -> service.handle(e, true));
        server.createContext("/rest/2.0/structure/data", e -> service.handle(e, false));
        server.start();
        return server;
    }

    synchronized void handle(HttpExchange exchange, boolean table) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = query.get("access_token");
            if (token == null || token.isEmpty()) {
                throw new Failure(400, 110, "access token is missing");
            }
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).lines().collect(Collectors.joining());
            String param = form(body).get("param");
            JsonObject p = param == null ? new JsonObject()
                    : JsonParser.parseString(param).getAsJsonObject();
            String method = query.get("method")
                    + ("by-condition".equals(query.get("type")) ? " by-condition" : "");
            answer = table ? table(method, p) : data(method, p);
        } catch (RuntimeException e) {
            Failure failure =
                    e instanceof Failure ? (Failure) e : new Failure(400, 2, "invalid param: " + e);
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("error_code", failure.code);
            answer.addProperty("error_msg", failure.getMessage());
        }
        answer.addProperty("request_id", ++requestId);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject table(String method, JsonObject p) {
        if ("list".equals(method)) {
            JsonArray list = new JsonArray();
            tables.values().forEach(list::add);
            JsonObject answer = new JsonObject();
            answer.add("tables", list);
            return answer;
        }
        String name = string(p, "table");
        JsonObject table;
        switch (method) {
        case "create":
            if (tables.containsKey(name)) {
                throw new Failure(400, 5, "table exists: " + name);
            }
            table = new JsonObject();
            table.addProperty("table", name);
            table.addProperty("ctime", tick());
            table.addProperty("status", 0);
            table.add("column", object(p, "column"));
            table.add("index", object(p, "index"));
            tables.put(name, table);
            records.put(name, new LinkedHashMap<String, JsonObject>());
            break;
        case "describe":
            return table(name, 0).deepCopy();
        case "alter":
            table = table(name, 0);
            JsonObject index = table.getAsJsonObject("index");
            JsonObject add = object(p, "add_index");
            JsonObject drop = object(p, "drop_index");
            for (String indexName : drop.keySet()) {
                if (!index.has(indexName)) {
                    throw new Failure(404, 4, "no index " + indexName + " in " + name);
                }
            }
            for (String indexName : add.keySet()) {
                if (index.has(indexName) && !drop.has(indexName)) {
                    throw new Failure(400, 5, "index exists: " + indexName);
                }
            }
            drop.keySet().forEach(index::remove);
            add.entrySet().forEach(e -> index.add(e.getKey(), e.getValue()));
            table.addProperty("mtime", tick());
            JsonObject answer = table.deepCopy();
            answer.add("lastindex", add);
            return answer;
        case "drop":
            boolean permanent = p.has("op") && "permanent".equals(p.get("op").getAsString());
            table = table(name, permanent ? null : 0);
            if (permanent) {
                tables.remove(name);
                records.remove(name);
                return table;
            }
            table.addProperty("status", 1);
            break;
        case "restore":
            table = table(name, 1);
            table.addProperty("status", 0);
            break;
        default:
            throw new Failure(400, 3, "unsupported method: " + method);
        }
        table.addProperty("mtime", tick());
        return table.deepCopy();
    }

    /**
     * The table of that name, refused when there is none or, unless status is null, when its
     * status differs (0 live, 1 in the recycle bin).
     */
    private JsonObject table(String name, Integer status) {
        JsonObject table = tables.get(name);
        if (table == null || status != null && table.get("status").getAsInt() != status) {
            throw new Failure(404, 4, "no table " + name
                    + (status != null && status == 1 ? " in the recycle bin" : ""));
        }
        return table;
    }

    private JsonObject data(String method, JsonObject p) {
        String name = string(p, "table");
        JsonObject table = table(name, 0);
        Map<String, JsonObject> stored = records.get(name);
        Map<String, JsonObject> changed = new LinkedHashMap<String, JsonObject>();
        boolean permanent = p.has("op") && "permanent".equals(p.get("op").getAsString());
        switch (method) {
        case "insert":
            for (JsonElement item : array(p, "records")) {
                JsonObject record = new JsonObject();
                copyFields(item.getAsJsonObject(), record);
                check(table, record, stored.values());
                check(table, record, changed.values());
                record.addProperty("_key", UUID.randomUUID().toString().replace("-", ""));
                record.addProperty("_isdelete", 0);
                changed.put(record.get("_key").getAsString(), record);
            }
            return commit(stored, changed);
        case "update":
            boolean replace = p.has("op") && "replace".equals(p.get("op").getAsString());
            for (JsonElement item : array(p, "records")) {
                JsonObject fields = item.getAsJsonObject().getAsJsonObject("record");
                String key = string(fields, "_key");
                JsonObject record = record(stored, key, 0, item.getAsJsonObject()).deepCopy();
                if (replace) {
                    new ArrayList<String>(record.keySet()).stream().filter(f -> !f.startsWith("_"))
                            .forEach(record::remove);
                }
                copyFields(fields, record);
                changed.put(key, record);
            }
            return commit(stored, changed);
        case "delete":
            for (JsonElement item : array(p, "records")) {
                String key = string(item.getAsJsonObject(), "_key");
                changed.put(key, record(stored, key, permanent ? null : 0, item.getAsJsonObject())
                        .deepCopy());
                changed.get(key).addProperty("_isdelete", 1);
            }
            if (permanent) {
                stored.keySet().removeAll(changed.keySet());
                return answer("records", changed.values());
            }
            return commit(stored, changed);
        case "restore":
            for (JsonElement item : array(p, "records")) {
                String key = string(item.getAsJsonObject(), "_key");
                changed.put(key, record(stored, key, 1, item.getAsJsonObject()).deepCopy());
                changed.get(key).addProperty("_isdelete", 0);
            }
            return commit(stored, changed);
        case "select":
            return select(stored, p, 0);
        case "selectrecycled":
            return select(stored, p, 1);
        case "diff":
            return diff(stored, p);
        case "update by-condition":
            return byCondition(stored, p, 0, record -> act(object(p, "action"), record));
        case "delete by-condition":
            return byCondition(stored, p, 0, record -> record.addProperty("_isdelete", 1));
        case "restore by-condition":
            return byCondition(stored, p, 1, record -> record.addProperty("_isdelete", 0));
        default:
            throw new Failure(400, 3, "unsupported method: " + method);
        }
    }

    /**
     * The stored record of that key, refused when there is none, when its _isdelete differs from
     * deleted (unless that is null), or when the item's if-match is not its _mtime.
     */
    private static JsonObject record(Map<String, JsonObject> stored, String key, Integer deleted,
            JsonObject item) {
        JsonObject record = stored.get(key);
        if (record == null || deleted != null && record.get("_isdelete").getAsInt() != deleted) {
            throw new Failure(404, 4, "no record " + key
                    + (deleted != null && deleted == 1 ? " in the recycle bin" : ""));
        }
        JsonElement ifMatch = item.get("if-match");
        if (ifMatch != null && ifMatch.getAsLong() != record.get("_mtime").getAsLong()) {
            throw new Failure(400, 5, "record " + key + " was modified after " + ifMatch);
        }
        return record;
    }

    /**
     * Refuses a record that lacks a required column, holds a value of another type than its
     * column's, or repeats the values of a unique index in one of others.
     */
    private static void check(JsonObject table, JsonObject record, Iterable<JsonObject> others) {
        for (Map.Entry<String, JsonElement> entry : table.getAsJsonObject("column").entrySet()) {
            JsonObject column = entry.getValue().getAsJsonObject();
            JsonElement value = record.get(entry.getKey());
            String type = column.has("type") ? column.get("type").getAsString() : "";
            if (value == null) {
                if (column.has("required") && column.get("required").getAsBoolean()) {
                    throw new Failure(400, 2, "column " + entry.getKey() + " is required");
                }
            } else if (!value.isJsonPrimitive() || !ofType(value.getAsJsonPrimitive(), type)) {
                throw new Failure(400, 2, "column " + entry.getKey() + " takes a " + type);
            }
        }
        for (Map.Entry<String, JsonElement> entry : table.getAsJsonObject("index").entrySet()) {
            JsonObject index = entry.getValue().getAsJsonObject();
            if (!index.has("unique") || !index.get("unique").getAsBoolean()) {
                continue;
            }
            for (JsonObject other : others) {
                boolean same = true;
                for (JsonElement item : index.getAsJsonArray("column")) {
                    String column = item.getAsJsonObject().keySet().iterator().next();
                    Integer c = compare(record.get(column), other.get(column));
                    same &= c != null && c == 0;
                }
                if (same) {
                    throw new Failure(400, 5, "a record with these values of unique index "
                            + entry.getKey() + " exists");
                }
            }
        }
    }

    private static boolean ofType(JsonPrimitive value, String type) {
        switch (type) {
        case "NUMBER":
            return value.isNumber();
        case "BOOLEAN":
            return value.isBoolean();
        case "STRING":
        case "BINARY":
            return value.isString();
        default:
            return false;
        }
    }

    /**
     * Copies the fields of from into to, leaving out the ones the server keeps (starting with _).
     */
    private static void copyFields(JsonObject from, JsonObject to) {
        from.entrySet().stream().filter(e -> !e.getKey().startsWith("_"))
                .forEach(e -> to.add(e.getKey(), e.getValue()));
    }

    /**
     * Stores the changed records, each with a new _mtime (and a new record's _ctime the same),
     * and answers them.
     */
    private JsonObject commit(Map<String, JsonObject> stored, Map<String, JsonObject> changed) {
        for (Map.Entry<String, JsonObject> entry : changed.entrySet()) {
            entry.getValue().addProperty("_mtime", tick());
            if (!entry.getValue().has("_ctime")) {
                entry.getValue().add("_ctime", entry.getValue().get("_mtime"));
            }
            stored.put(entry.getKey(), entry.getValue());
        }
        return answer("records", changed.values());
    }

    private JsonObject byCondition(Map<String, JsonObject> stored, JsonObject p, int deleted,
            Consumer<JsonObject> change) {
        Map<String, JsonObject> changed = new LinkedHashMap<String, JsonObject>();
        for (JsonObject record : matches(stored, p, deleted)) {
            JsonObject copy = record.deepCopy();
            change.accept(copy);
            changed.put(copy.get("_key").getAsString(), copy);
        }
        commit(stored, changed);
        JsonObject answer = new JsonObject();
        answer.addProperty("affected", changed.size());
        return answer;
    }

    /**
     * Applies each action {column: {symbol: value}}: "=" sets, "+=" and "-=" change a number.
     */
    private static void act(JsonObject action, JsonObject record) {
        for (Map.Entry<String, JsonElement> entry : action.entrySet()) {
            for (Map.Entry<String, JsonElement> op : entry.getValue().getAsJsonObject()
                    .entrySet()) {
                JsonElement current = record.get(entry.getKey());
                if ("=".equals(op.getKey())) {
                    record.add(entry.getKey(), op.getValue());
                } else if (("+=".equals(op.getKey()) || "-=".equals(op.getKey()))
                        && isNumber(current) && isNumber(op.getValue())) {
                    BigDecimal by = op.getValue().getAsBigDecimal();
                    record.addProperty(entry.getKey(), current.getAsBigDecimal()
                            .add("+=".equals(op.getKey()) ? by : by.negate()));
                } else {
                    throw new Failure(400, 2, "cannot apply " + op + " to " + entry.getKey());
                }
            }
        }
    }

    private static JsonObject select(Map<String, JsonObject> stored, JsonObject p, int deleted) {
        List<JsonObject> found = matches(stored, p, deleted);
        Comparator<JsonObject> order = (a, b) -> 0;
        for (JsonElement item : array(p, "order_by")) {
            Map.Entry<String, JsonElement> entry =
                    item.getAsJsonObject().entrySet().iterator().next();
            String column = entry.getKey();
            Comparator<JsonObject> by = (a, b) -> rank(a.get(column), b.get(column));
            order = order.thenComparing(
                    "desc".equals(entry.getValue().getAsString()) ? by.reversed() : by);
        }
        found.sort(order);
        long start = p.has("start") ? p.get("start").getAsLong() : 0;
        long limit = p.has("limit") ? p.get("limit").getAsLong() : 100;
        List<JsonObject> page = new ArrayList<JsonObject>();
        for (int i = (int) start; i < found.size() && i < start + limit; i++) {
            page.add(project(found.get(i), p));
        }
        JsonObject answer = answer("records", page);
        answer.addProperty("count", found.size());
        answer.addProperty("start", start);
        answer.addProperty("limit", limit);
        return answer;
    }

    /**
     * The records changed after the cursor, oldest change first. A cursor is the _mtime of the
     * last change answered; every _mtime is new, so none is answered twice.
     */
    private JsonObject diff(Map<String, JsonObject> stored, JsonObject p) {
        String cursor = p.has("cursor") ? p.get("cursor").getAsString() : "null";
        boolean reset = !"null".equals(cursor) && !cursors.contains(cursor);
        long after = "null".equals(cursor) || reset ? 0 : Long.parseLong(cursor);
        List<JsonObject> changed = stored.values().stream()
                .filter(record -> record.get("_mtime").getAsLong() > after)
                .sorted(Comparator.comparingLong(record -> record.get("_mtime").getAsLong()))
                .collect(Collectors.toList());
        List<JsonObject> entries = new ArrayList<JsonObject>();
        for (JsonObject record : changed.subList(0, Math.min(100, changed.size()))) {
            entries.add(project(record, p));
            entries.get(entries.size() - 1).add("_isdelete", record.get("_isdelete"));
        }
        String next = entries.isEmpty() ? String.valueOf(after)
                : changed.get(entries.size() - 1).get("_mtime").getAsString();
        cursors.add(next);
        JsonObject answer = answer("entries", entries);
        answer.addProperty("cursor", next);
        answer.addProperty("has_more", changed.size() > entries.size());
        answer.addProperty("reset", reset);
        return answer;
    }

    /**
     * The record, or with a "projection" only its _key and the columns named there.
     */
    private static JsonObject project(JsonObject record, JsonObject p) {
        if (!p.has("projection")) {
            return record;
        }
        JsonObject projected = new JsonObject();
        projected.add("_key", record.get("_key"));
        for (JsonElement column : p.getAsJsonArray("projection")) {
            if (record.has(column.getAsString())) {
                projected.add(column.getAsString(), record.get(column.getAsString()));
            }
        }
        return projected;
    }

    /**
     * The stored records whose _isdelete is deleted and that match the "condition", if any.
     */
    private static List<JsonObject> matches(Map<String, JsonObject> stored, JsonObject p,
            int deleted) {
        JsonObject condition = object(p, "condition");
        return stored.values().stream()
                .filter(record -> record.get("_isdelete").getAsInt() == deleted
                        && matches(condition, record))
                .collect(Collectors.toList());
    }

    /**
     * A condition is an object: {"and": [...]} or {"or": [...]} combines conditions, and
     * {column: {symbol: value}} tests a column. All of its entries must hold.
     */
    private static boolean matches(JsonObject condition, JsonObject record) {
        for (Map.Entry<String, JsonElement> entry : condition.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                boolean and = "and".equals(entry.getKey());
                if (!and && !"or".equals(entry.getKey())) {
                    throw new Failure(400, 2, "unknown combination: " + entry.getKey());
                }
                boolean all = true;
                boolean any = false;
                for (JsonElement part : entry.getValue().getAsJsonArray()) {
                    boolean match = matches(part.getAsJsonObject(), record);
                    all &= match;
                    any |= match;
                }
                if (and ? !all : !any) {
                    return false;
                }
            } else {
                JsonElement value = record.get(entry.getKey());
                for (Map.Entry<String, JsonElement> test : entry.getValue().getAsJsonObject()
                        .entrySet()) {
                    if (!test(test.getKey(), value, test.getValue())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean test(String symbol, JsonElement value, JsonElement operand) {
        Integer c = compare(value, operand);
        switch (symbol) {
        case "=":
            return c != null && c == 0;
        case "!=":
            return c == null || c != 0;
        case "<":
            return c != null && c < 0;
        case "<=":
            return c != null && c <= 0;
        case ">":
            return c != null && c > 0;
        case ">=":
            return c != null && c >= 0;
        case "contain":
            return isString(value) && value.getAsString().contains(operand.getAsString());
        case "in":
        case "not in":
            boolean in = false;
            for (JsonElement item : operand.getAsJsonArray()) {
                Integer i = compare(value, item);
                in |= i != null && i == 0;
            }
            return in == "in".equals(symbol);
        case "like":
            return like(value, operand, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        case "binary like":
            return like(value, operand, 0);
        default:
            throw new Failure(400, 2, "unknown condition: " + symbol);
        }
    }

    /**
     * Pattern as in SQL: % stands for any characters, _ for one.
     */
    private static boolean like(JsonElement value, JsonElement pattern, int flags) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.getAsString().toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return isString(value) && Pattern.compile(regex.toString(), flags | Pattern.DOTALL)
                .matcher(value.getAsString()).matches();
    }

    /**
     * Numbers compare as numbers, strings as strings, booleans as booleans; null for anything
     * else, such as a missing value or a number against a string.
     */
    private static Integer compare(JsonElement a, JsonElement b) {
        if (isNumber(a) && isNumber(b)) {
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        }
        if (isString(a) && isString(b)) {
            return a.getAsString().compareTo(b.getAsString());
        }
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()
                && a.getAsJsonPrimitive().isBoolean() && b.getAsJsonPrimitive().isBoolean()) {
            return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
        }
        return null;
    }

    /**
     * Order of order_by: as compare, with a missing value first.
     */
    private static int rank(JsonElement a, JsonElement b) {
        Integer c = compare(a, b);
        return c != null ? c : Boolean.compare(a != null, b != null);
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    private long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static JsonObject answer(String name, Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        JsonObject answer = new JsonObject();
        answer.add(name, array);
        return answer;
    }

    private static JsonObject object(JsonObject p, String name) {
        return p.has(name) ? p.getAsJsonObject(name) : new JsonObject();
    }

    private static JsonArray array(JsonObject p, String name) {
        return p.has(name) ? p.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(JsonObject p, String name) {
        if (!p.has(name)) {
            throw new Failure(400, 2, name + " is missing");
        }
        return p.get(name).getAsString();
    }

    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /**
     * A refused request: its http status and the error body's code and message.
     */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
