package com.adventnet.sym.adsm.common.server.elasticsearch;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A search of one or more indices of the search server, whose base URL is the setting
 * ES_SERVER_URL: counts, pages of hits, and groups with their counts. A retriever made with
 * searchAfter true continues a page from the state set through setSearchAfterObjs (where the
 * previous page ended) when the page asked for starts there; its hits are then also sorted by _id
 * last, so that the position is exact.
 */
public class ESSearchRetriever {

    /**
     * One client serves every request. HttpClient is thread-safe and reuses its connections.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /** The most hits or groups that one request takes. */
    private static final int MAX_SIZE = 10000;

    private final String indices;
    private final boolean searchAfter;
    /**
     * With no query set, every document of the indices matches.
     */
    private JSONObject query = new JSONObject().put("match_all", new JSONObject());
    /**
     * Until setRange is called, a page is every hit (see setRange).
     */
    private int startIndex = -1;
    private int range = 0;
    /**
     * Insertion order is the sort priority: the first field added sorts first. Adding a field
     * again keeps its place and takes the new direction.
     */
    private final Map<String, Boolean> sortFields = new LinkedHashMap<String, Boolean>();
    private List<String> groupByColumns = new ArrayList<String>();
    private JSONObject state = new JSONObject();

    public ESSearchRetriever(String index) {
        this(new String[]{index}, false);
    }

    public ESSearchRetriever(String index, boolean searchAfter) {
        this(new String[]{index}, searchAfter);
    }

    public ESSearchRetriever(String[] indices) {
        this(indices, false);
    }

    public ESSearchRetriever(String[] indices, boolean searchAfter) {
        // Example: {a, b} gives the path /a,b/_search.
        this.indices = String.join(",", indices);
        this.searchAfter = searchAfter;
    }

    public void setQuery(JSONObject query) {
        this.query = query;
    }

    /** One page: count hits from startIndex; a negative startIndex takes every hit, up to the state's "count". */
    public void setRange(int startIndex, int count) {
        this.startIndex = startIndex;
        this.range = count;
    }

    public void addSortField(String field, boolean ascending) {
        sortFields.put(field, ascending);
    }

    public void setSearchAfterObjs(JSONObject searchAfterObjs) {
        // Null resets to an empty state, which continues nothing and carries no count.
        state = searchAfterObjs == null ? new JSONObject() : searchAfterObjs;
    }

    /** A new state: the "count" that was put in, and where the last page ended (searchAfter, nextIndex). */
    public JSONObject getSearchAfter() {
        return state;
    }

    public Long getResultCount() throws IOException, InterruptedException {
        // Only the query counts here; range, sort and state have no effect.
        return ((JSONObject) request("POST", "/" + indices + "/_count", new JSONObject().put("query", query))).getLong("count");
    }

    /** The page's hits, each its document's fields. */
    public ArrayList<Map<String, Object>> searchAndRetrieveAsList() throws IOException, InterruptedException {
        JSONArray sort = new JSONArray();
        sortFields.forEach((field, ascending) -> sort.put(new JSONObject().put(field, new JSONObject().put("order", ascending ? "asc" : "desc"))));
        if (searchAfter) {
            // The _id tiebreak makes each hit's sort values unique, so search_after resumes
            // exactly after the last hit even when the sort fields tie.
            sort.put(new JSONObject().put("_id", new JSONObject().put("order", "asc")));
        }
        JSONObject body = new JSONObject().put("query", query).put("sort", sort);
        // 0 when the state has no count; a whole-result page then asks for MAX_SIZE hits.
        int total = state.optInt("count", 0);
        if (startIndex < 0) {
            // Example: a count of 250 asks for 250 hits. A count of 50000, or none, asks for
            // 10000, so hits past MAX_SIZE are not returned.
            body.put("from", 0).put("size", total > 0 ? Math.min(total, MAX_SIZE) : MAX_SIZE);
        } else if (searchAfter && state.has("searchAfter") && state.optInt("nextIndex", -1) == startIndex) {
            body.put("search_after", state.getJSONArray("searchAfter")).put("size", range);
        } else {
            // The server skips startIndex hits from the start of the sorted result.
            body.put("from", startIndex).put("size", range);
        }
        JSONArray hits = ((JSONObject) request("POST", "/" + indices + "/_search", body)).getJSONObject("hits").getJSONArray("hits");
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < hits.length(); i++) {
            list.add(hits.getJSONObject(i).getJSONObject("_source").toMap());
        }
        // The count is always carried over. searchAfter and nextIndex are set only when the page
        // had hits, so an empty page ends the continuation.
        JSONObject next = new JSONObject().putOpt("count", state.opt("count"));
        if (searchAfter && !hits.isEmpty()) {
            next.put("searchAfter", hits.getJSONObject(hits.length() - 1).getJSONArray("sort"));
            // A negative startIndex counts as 0: a whole-result page of 120 hits gives nextIndex
            // 120.
            next.put("nextIndex", Math.max(startIndex, 0) + hits.length());
        }
        // The state is replaced even when searchAfter is false, which drops any earlier position.
        state = next;
        return list;
    }

    public void setGroupByColumns(List<String> groupByColumns) {
        this.groupByColumns = groupByColumns;
    }

    /** The groups of the hits by the group-by columns, in the sort order of those columns: each COLUMN_VALUES and COUNT. */
    public ArrayList<Map<String, Object>> searchAndRetrieveGroupByResult() throws IOException, InterruptedException {
        JSONArray sources = new JSONArray();
        for (String column : groupByColumns) {
            // A group-by column with no sort field is ascending.
            JSONObject terms = new JSONObject().put("field", column).put("order", sortFields.getOrDefault(column, true) ? "asc" : "desc");
            sources.put(new JSONObject().put(column, new JSONObject().put("terms", terms)));
        }
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        JSONObject after = null;
        do {
            // putOpt leaves after out of the first request. Each later request resumes at the
            // previous after_key.
            JSONObject composite = new JSONObject().put("size", MAX_SIZE).put("sources", sources).putOpt("after", after);
            JSONObject body = new JSONObject().put("size", 0).put("query", query)
                    .put("aggs", new JSONObject().put("groups", new JSONObject().put("composite", composite)));
            JSONObject groups = ((JSONObject) request("POST", "/" + indices + "/_search", body)).getJSONObject("aggregations").getJSONObject("groups");
            JSONArray buckets = groups.getJSONArray("buckets");
            for (int i = 0; i < buckets.length(); i++) {
                Map<String, Object> bucket = new LinkedHashMap<String, Object>();
                bucket.put("COLUMN_VALUES", buckets.getJSONObject(i).getJSONObject("key").toMap());
                bucket.put("COUNT", buckets.getJSONObject(i).getLong("doc_count"));
                list.add(bucket);
            }
            // A short page is the last one. A full page asks again, unless the answer has no
            // after_key.
            after = buckets.length() < MAX_SIZE ? null : groups.optJSONObject("after_key");
        } while (after != null);
        return list;
    }

    /** One request to the search server; its answer (an object or an array), or an IOException with the server's error. */
    public static Object request(String method, String path, JSONObject body) throws IOException, InterruptedException {
        // The setting is read on every request, so a change takes effect on the next call.
        String url = ADSMPersUtil.getSyMParameter("ES_SERVER_URL");
        if (url == null) {
            throw new IOException("the setting ES_SERVER_URL (the search server's URL) is missing");
        }
        // Trailing slashes are trimmed so the path's own slash is not doubled: base/ plus
        // /i/_count gives base/i/_count.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // A 3xx answer is a failure too, because HttpClient follows no redirects by default.
        if (response.statusCode() >= 300) {
            throw new IOException("search server answered " + response.statusCode() + " to " + path + ": " + response.body());
        }
        // nextValue gives a JSONObject or a JSONArray, depending on the body; the callers here
        // cast to JSONObject.
        return new JSONTokener(response.body()).nextValue();
    }
}
