/*
 * Asks the search server for its index list in JSON form and keeps only the index names that begin
 * with the given prefix, returned as an unordered set.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;

import java.util.HashSet;

import org.json.JSONArray;

/** The search server's indices. */
public class ESUtil {

    /** The names of the indices that start with prefix. */
    public static HashSet<String> getExistingIndices(String prefix) throws Exception {
        JSONArray indices = (JSONArray) ESSearchRetriever.request("GET", "/_cat/indices?format=json", null);
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < indices.length(); i++) {
            String name = indices.getJSONObject(i).getString("index");
            // The match is case-sensitive, and an empty prefix keeps every index.
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names;
    }
}
