// Stand-in for the search server (an Elasticsearch-style REST service that no registry serves): keeps documents in memory
// per index, takes them in through _bulk or PUT of one document, lists indices, and answers _count and _search from the
// stored documents for the queries the program makes (term, terms, wildcard, bool must/should, the LOGICAL_AND_EQUAL
// script), with sort, from/size, search_after and a composite aggregation (groups with counts).
package searchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchServer {

    private static final Pattern LOGICAL_AND_EQUAL = Pattern.compile("\\((.+) & (.+)\\) == (.+)");
    private static final Pattern DOC_VALUE = Pattern.compile("doc\\[(.+)\\]\\.value");

    /** A stored document. */
    private record Doc(String index, String id, JSONObject source) {
    }

    /**
     * The next search sees every stored document at once, where Elasticsearch shows new documents
     * only after the index refreshes.
     */
    private final Map<String, Map<String, JSONObject>> indices = new TreeMap<String, Map<String, JSONObject>>();

    /** Starts a server on the loopback port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        SearchServer store = new SearchServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", store::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("search server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String last = path[path.length - 1];
            JSONObject body = last.equals("_bulk") || text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (last.equals("_bulk")) {
                answer = bulk(path.length > 1 ? path[0] : null, text);
            } else if (path[0].equals("_cat") && path.length == 2 && path[1].equals("indices")) {
                JSONArray list = new JSONArray();
                indices.forEach((name, docs) -> list.put(new JSONObject().put("index", name).put("docs.count", String.valueOf(docs.size()))));
                answer = list;
            } else if (path.length == 3 && path[1].equals("_doc")) {
                indices.computeIfAbsent(path[0], name -> new LinkedHashMap<String, JSONObject>()).put(path[2], body);
                answer = new JSONObject().put("_index", path[0]).put("_id", path[2]).put("result", "created");
                status = 201;
            } else if (path.length == 2 && last.equals("_count")) {
                answer = new JSONObject().put("count", matching(path[0], body.optJSONObject("query")).size());
            } else if (path.length == 2 && last.equals("_search")) {
                answer = search(path[0], body);
            } else {
                throw new IllegalArgumentException("no handler for " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } catch (NoSuchElementException ex) {
            status = 404;
            answer = error("index_not_found_exception", ex, status);
        } catch (RuntimeException ex) {
            status = 400;
            // Any other failure, an unknown path among them, answers 400 with a bare type and
            // reason, without the root_cause list that Elasticsearch puts in its errors.
            answer = error("parsing_exception", ex, status);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject error(String type, Exception ex, int status) {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("reason", String.valueOf(ex.getMessage()))).put("status", status);
    }

    /** Lines of an action ("index" or "create", with _index and _id) each followed by its document. */
    private JSONObject bulk(String defaultIndex, String text) {
        String[] lines = text.split("\n");
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JSONObject action = new JSONObject(lines[i]);
            String op = action.keys().next();
            // Elasticsearch also takes update and delete actions.
            if (!op.equals("index") && !op.equals("create")) {
                throw new IllegalArgumentException("bulk action " + op + " is not supported");
            }
            JSONObject meta = action.getJSONObject(op);
            String index = meta.has("_index") ? meta.getString("_index") : defaultIndex;
            String id = meta.has("_id") ? meta.get("_id").toString() : UUID.randomUUID().toString();
            // A create with an id that is already stored overwrites it here, where Elasticsearch
            // fails that item with a conflict and reports errors true.
            indices.computeIfAbsent(index, name -> new LinkedHashMap<String, JSONObject>()).put(id, new JSONObject(lines[++i]));
            items.put(new JSONObject().put(op, new JSONObject().put("_index", index).put("_id", id).put("status", 201)));
        }
        return new JSONObject().put("errors", false).put("items", items);
    }

    /** The documents of the named indices (comma-separated, a trailing * a prefix) that the query matches. */
    private List<Doc> matching(String names, JSONObject query) {
        List<Doc> docs = new ArrayList<Doc>();
        for (String name : names.split(",")) {
            boolean prefix = name.endsWith("*");
            if (!prefix && !indices.containsKey(name)) {
                throw new NoSuchElementException("no such index [" + name + "]");
            }
            indices.forEach((index, stored) -> {
                if (prefix ? index.startsWith(name.substring(0, name.length() - 1)) : index.equals(name)) {
                    stored.forEach((id, source) -> {
                        if (query == null || matches(query, source)) {
                            docs.add(new Doc(index, id, source));
                        }
                    });
                }
            });
        }
        return docs;
    }

    private static boolean matches(JSONObject query, JSONObject doc) {
        String type = query.keys().next();
        JSONObject clause = query.getJSONObject(type);
        String field = clause.isEmpty() ? null : clause.keys().next();
        switch (type) {
            case "match_all":
                return true;
            case "term":
                Object value = clause.get(field);
                return same(doc.opt(field), value instanceof JSONObject ? ((JSONObject) value).get("value") : value);
            case "terms":
                for (Object each : clause.getJSONArray(field)) {
                    if (same(doc.opt(field), each)) {
                        return true;
                    }
                }
                return false;
            case "wildcard":
                JSONObject wildcard = clause.optJSONObject(field, new JSONObject().put("value", clause.opt(field)));
                return doc.opt(field) != null && wildcard(wildcard.getString("value"), wildcard.optBoolean("case_insensitive"))
                        .matcher(doc.get(field).toString()).matches();
            case "bool":
                int should = 0;
                // Only must and should are read, so filter and must_not clauses are ignored, where
                // Elasticsearch applies both; a filter also does not make should optional here as
                // it does in Elasticsearch.
                for (Object must : clause.optJSONArray("must", new JSONArray())) {
                    if (!matches((JSONObject) must, doc)) {
                        return false;
                    }
                }
                for (Object each : clause.optJSONArray("should", new JSONArray())) {
                    should += matches((JSONObject) each, doc) ? 1 : 0;
                }
                int least = clause.optInt("minimum_should_match", clause.has("must") || !clause.has("should") ? 0 : 1);
                return should >= least;
            case "script":
                return script(clause.getJSONObject("script"), doc);
            default:
                throw new IllegalArgumentException("query [" + type + "] is not supported");
        }
    }

    /** Equal as numbers when both are numbers, else as text. */
    private static boolean same(Object stored, Object asked) {
        // A stored array is compared as its whole text, where Elasticsearch matches a term against
        // any one element of an array field.
        if (stored == null || stored == JSONObject.NULL) {
            return false;
        }
        if (stored instanceof Number && asked instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(asked.toString())) == 0;
        }
        return stored.toString().equals(asked.toString());
    }

    /** A wildcard pattern (* any text, ? one character, \ escapes the next) as a regular expression. */
    private static Pattern wildcard(String pattern, boolean caseInsensitive) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
    }

    /** Evaluates a script of the form (a & b) == c over whole numbers; a document without the field does not match. */
    private static boolean script(JSONObject script, JSONObject doc) {
        Matcher form = LOGICAL_AND_EQUAL.matcher(script.getString("source").trim());
        if (!form.matches()) {
            throw new IllegalArgumentException("script [" + script.getString("source") + "] is not supported");
        }
        JSONObject params = script.optJSONObject("params", new JSONObject());
        Long a = operand(form.group(1), params, doc);
        Long b = operand(form.group(2), params, doc);
        Long c = operand(form.group(3), params, doc);
        // Elasticsearch's Painless fails the request when doc[...].value reads a field that a
        // document lacks, rather than leaving the document out.
        return a != null && b != null && c != null && (a & b) == c;
    }

    /** doc[name].value, params.name, or a whole number; name is 'field' or params.key. */
    private static Long operand(String text, JSONObject params, JSONObject doc) {
        text = text.trim();
        Matcher docValue = DOC_VALUE.matcher(text);
        if (docValue.matches()) {
            String name = docValue.group(1).trim();
            name = name.startsWith("params.") ? params.getString(name.substring(7)) : name.replaceAll("^['\"]|['\"]$", "");
            Object value = doc.opt(name);
            return value instanceof Number ? ((Number) value).longValue() : value == null ? null : Long.valueOf(value.toString());
        }
        return text.startsWith("params.") ? params.getLong(text.substring(7)) : Long.valueOf(text);
    }

    private JSONObject search(String names, JSONObject request) {
        List<Doc> docs = matching(names, request.optJSONObject("query"));
        JSONObject answer = new JSONObject();
        if (request.has("aggs")) {
            JSONObject aggs = request.getJSONObject("aggs");
            String name = aggs.keys().next();
            answer.put("aggregations", new JSONObject().put(name, composite(aggs.getJSONObject(name).getJSONObject("composite"), docs)));
        }
        List<String> fields = new ArrayList<String>();
        List<Boolean> ascending = new ArrayList<Boolean>();
        for (Object each : request.optJSONArray("sort", new JSONArray())) {
            JSONObject sort = each instanceof JSONObject ? (JSONObject) each : new JSONObject().put(each.toString(), new JSONObject());
            String field = sort.keys().next();
            Object order = sort.get(field);
            fields.add(field);
            ascending.add(!"desc".equals(order instanceof JSONObject ? ((JSONObject) order).optString("order") : order.toString()));
        }
        List<Map.Entry<List<Object>, Doc>> sorted = new ArrayList<Map.Entry<List<Object>, Doc>>();
        for (Doc doc : docs) {
            List<Object> key = new ArrayList<Object>();
            for (String field : fields) {
                key.add(field.equals("_id") ? doc.id() : doc.source().opt(field));
            }
            sorted.add(Map.entry(key, doc));
        }
        sorted.sort((x, y) -> compare(x.getKey(), y.getKey(), ascending));
        JSONArray after = request.optJSONArray("search_after");
        if (after != null) {
            sorted.removeIf(entry -> compare(entry.getKey(), after.toList(), ascending) <= 0);
        }
        JSONArray hits = new JSONArray();
        int from = request.optInt("from", 0);
        // from plus size may go past 10000 here, where Elasticsearch refuses such a page by
        // default.
        for (Map.Entry<List<Object>, Doc> entry : sorted.subList(Math.min(from, sorted.size()), Math.min(from + request.optInt("size", 10), sorted.size()))) {
            Doc doc = entry.getValue();
            hits.put(new JSONObject().put("_index", doc.index()).put("_id", doc.id()).put("_source", doc.source()).put("sort", new JSONArray(entry.getKey())));
        }
        // The total is always the exact count, where Elasticsearch by default counts exactly only
        // up to 10000 hits and reports gte beyond that.
        JSONObject total = new JSONObject().put("value", docs.size()).put("relation", "eq");
        return answer.put("hits", new JSONObject().put("total", total).put("hits", hits));
    }

    /** Groups by the sources' fields (documents without one of them are left out), in the sources' order, after "after". */
    private static JSONObject composite(JSONObject composite, List<Doc> docs) {
        List<String> names = new ArrayList<String>();
        List<String> fields = new ArrayList<String>();
        List<Boolean> ascending = new ArrayList<Boolean>();
        for (Object each : composite.getJSONArray("sources")) {
            JSONObject source = (JSONObject) each;
            String name = source.keys().next();
            JSONObject terms = source.getJSONObject(name).getJSONObject("terms");
            names.add(name);
            fields.add(terms.getString("field"));
            ascending.add(!"desc".equals(terms.optString("order")));
        }
        Map<List<Object>, Integer> counts = new TreeMap<List<Object>, Integer>((x, y) -> compare(x, y, ascending));
        for (Doc doc : docs) {
            List<Object> key = new ArrayList<Object>();
            for (String field : fields) {
                key.add(doc.source().opt(field));
            }
            if (!key.contains(null)) {
                counts.merge(key, 1, Integer::sum);
            }
        }
        JSONObject after = composite.optJSONObject("after");
        JSONArray buckets = new JSONArray();
        JSONObject lastKey = null;
        for (Map.Entry<List<Object>, Integer> entry : counts.entrySet()) {
            JSONObject key = new JSONObject();
            List<Object> afterValues = new ArrayList<Object>();
            for (int i = 0; i < names.size(); i++) {
                key.put(names.get(i), entry.getKey().get(i));
                afterValues.add(after == null ? null : after.opt(names.get(i)));
            }
            if ((after == null || compare(entry.getKey(), afterValues, ascending) > 0) && buckets.length() < composite.optInt("size", 10)) {
                buckets.put(new JSONObject().put("key", key).put("doc_count", entry.getValue()));
                lastKey = key;
            }
        }
        return new JSONObject().put("buckets", buckets).putOpt("after_key", lastKey);
    }

    /** Compares sort values in order; numbers as numbers, else as text; a missing value last either way. */
    private static int compare(List<Object> x, List<Object> y, List<Boolean> ascending) {
        for (int i = 0; i < ascending.size(); i++) {
            Object a = x.get(i) == JSONObject.NULL ? null : x.get(i);
            Object b = y.get(i) == JSONObject.NULL ? null : y.get(i);
            if (a == null || b == null) {
                if (a != b) {
                    return a == null ? 1 : -1;
                }
                continue;
            }
            int c = a instanceof Number && b instanceof Number ? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))
                    : a.toString().compareTo(b.toString());
            if (c != 0) {
                return ascending.get(i) ? c : -c;
            }
        }
        return 0;
    }
}
