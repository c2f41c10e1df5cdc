package com.adventnet.sym.adsm.common.server.elasticsearch;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One query in the search server's JSON query language. Flags: 0 an exact match, 2 contains
 * (case-insensitive), 8 any of an array of values.
 */
public class ESQueryBuilder {

    /** The scripts by name, each a source whose %s are the arguments in order. */
    private static final Map<String, String> SCRIPTS = Map.of("LOGICAL_AND_EQUAL", "(%s & %s) == %s");

    private final JSONObject query;

    /**
     * Wraps an already built query; getESQueryBuilder uses it for the combined bool query. The
     * object is kept as given.
     */
    private ESQueryBuilder(JSONObject query) {
        this.query = query;
    }

    public ESQueryBuilder(String field, Object value, Integer flag) {
        // The flag is unboxed for the comparison, so a null flag throws NullPointerException
        // before any clause is built.
        if (flag == 0) {
            query = clause("term", field, value);
        } else if (flag == 2) {
            // the text is matched literally inside a wildcard pattern, so its own wildcards are escaped
            String pattern = "*" + value.toString().replaceAll("[\\\\*?]", "\\\\$0") + "*";
            // For the text a*b the pattern is *a\*b*, which matches any value holding a*b, in any
            // case.
            query = clause("wildcard", field, new JSONObject().put("value", pattern).put("case_insensitive", true));
        } else {
            throw new IllegalArgumentException("criteria flag " + flag + " is not supported for a single value");
        }
    }

    public ESQueryBuilder(String field, Object[] values, Integer flag) {
        if (flag != 8) {
            throw new IllegalArgumentException("criteria flag " + flag + " is not supported for an array of values");
        }
        query = clause("terms", field, new JSONArray(values));
    }

    public ESQueryBuilder(String scriptName, ArrayList args, Map params) {
        String source = SCRIPTS.get(scriptName);
        if (source == null) {
            throw new IllegalArgumentException("unknown script " + scriptName);
        }
        // Each %s takes the next argument's string form. For LOGICAL_AND_EQUAL with args a, b, c
        // the source is (a & b) == c. Too few args throw MissingFormatArgumentException.
        JSONObject script = new JSONObject().put("lang", "painless").put("source", String.format(source, args.toArray()))
                .put("params", new JSONObject(params));
        query = new JSONObject().put("script", new JSONObject().put("script", script));
    }

    /** Both queries ("AND") or either of them ("OR"). */
    public static ESQueryBuilder getESQueryBuilder(ESQueryBuilder first, ESQueryBuilder second, String operator) {
        // The builders' own objects go into the array, so a later change to either one shows in
        // the combined query.
        JSONArray both = new JSONArray().put(first.query).put(second.query);
        // Any operator other than AND, null included, gives OR.
        JSONObject bool = "AND".equals(operator) ? new JSONObject().put("must", both)
                : new JSONObject().put("should", both).put("minimum_should_match", 1);
        return new ESQueryBuilder(new JSONObject().put("bool", bool));
    }

    public JSONObject getQueryBuilder() {
        return query;
    }

    private static JSONObject clause(String type, String field, Object value) {
        return new JSONObject().put(type, new JSONObject().put(field, value));
    }
}
