package com.adventnet.sym.adsm.common.server.layout;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conversions between JSON and the collections that the program passes around. */
public class FcJSONUtility {

    /** A JSONObject as a Hashtable, nested objects as Hashtables and arrays as ArrayLists; JSON nulls are left out. */
    public static Hashtable JSONObjectToHash(JSONObject json) {
        Hashtable hash = new Hashtable();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                hash.put(key, JSONObjectToHash((JSONObject) value));
            } else if (value instanceof JSONArray) {
                hash.put(key, new java.util.ArrayList(((JSONArray) value).toList()));
            } else if (value != JSONObject.NULL) {
                hash.put(key, value);
            }
        }
        return hash;
    }
}
