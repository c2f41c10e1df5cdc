package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
                // toList turns nested objects into HashMaps rather than Hashtables, and keeps JSON
                // nulls inside arrays as null.
                hash.put(key, new java.util.ArrayList(((JSONArray) value).toList()));
            } else if (value != JSONObject.NULL) {
                hash.put(key, value);
            }
        }
        return hash;
    }

    /** A list as a JSONArray; maps in it become JSONObjects. */
    public static JSONArray listToJSONArray(List list) {
        // Nested lists and maps are converted too. A null list gives an empty array.
        return new JSONArray(list);
    }

    /**
     * Same as listToJSONArray.
     */
    public static JSONArray getJSONArray(List list) {
        return listToJSONArray(list);
    }

    /** The elements of a JSONArray, nested ones as lists and maps. */
    public static ArrayList getJsonArrayAsList(JSONArray array) {
        return new ArrayList(array.toList());
    }

    /** A map as a JSONObject; null gives an empty one. */
    public static JSONObject mapToJSONObject(Map map) {
        return new JSONObject(map);
    }
}
