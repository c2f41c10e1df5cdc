package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report rows: the trustees' folder paths, the on-click text (a report's ONCLICK_TEXT, where {id}
 * stands for the row's value of the attribute with that id) and multi-valued columns.
 */
public class ReportResultUtil {

    /**
     * Matches {digits}, and group 1 is the attribute id. For example, "open?u={12}&d={7}" names
     * ids 12 and 7.
     */
    private static final Pattern ON_CLICK_ATTRIBUTE = Pattern.compile("\\{(\\d+)\\}");

    /** The folder paths of the trustees (by unique id) from ADSMNTFSTrusteeFolders. */
    public static ArrayList<String> getResultantFolderPathList(ArrayList<Long> trusteeIds) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        // An empty id list gives an empty list without a query, since IN () is not valid SQL.
        if (!trusteeIds.isEmpty()) {
            // There is one placeholder per id; for example, three ids give IN (?,?,?). Each path
            // appears once, sorted.
            for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT DISTINCT FOLDER_PATH FROM ADSMNTFSTrusteeFolders WHERE TRUSTEE_ID IN ("
                    + String.join(",", Collections.nCopies(trusteeIds.size(), "?")) + ") ORDER BY FOLDER_PATH", trusteeIds.toArray())) {
                paths.add((String) row.get("FOLDER_PATH"));
            }
        }
        return paths;
    }

    /** onClickJSON: the attributes that the on-click text names, in order. */
    public static JSONObject getOnClickTextAttribsJSON(String onClickText) throws Exception {
        JSONArray attributes = new JSONArray();
        for (String id : onClickAttributeIds(onClickText)) {
            attributes.put(ReportAttributeHandler.getIndexFieldAttributePropsJSON(id));
        }
        // When the text names no attribute, the result is an empty object with no onClickJSON key.
        return attributes.isEmpty() ? new JSONObject() : new JSONObject().put("onClickJSON", attributes);
    }

    /** The attributes that the on-click text names, each as Properties. */
    public static ArrayList getOnClickTextAttributes(String onClickText) throws Exception {
        ArrayList<Properties> attributes = new ArrayList<Properties>();
        for (String id : onClickAttributeIds(onClickText)) {
            Properties props = new Properties();
            props.putAll(FcJSONUtility.JSONObjectToHash(ReportAttributeHandler.getIndexFieldAttributePropsJSON(id)));
            attributes.add(props);
        }
        return attributes;
    }

    /**
     * Ids come in order of first appearance, each once: "{3}-{5}-{3}" gives 3 then 5. A null text
     * gives no ids.
     */
    private static List<String> onClickAttributeIds(String onClickText) {
        List<String> ids = new ArrayList<String>();
        Matcher matcher = ON_CLICK_ATTRIBUTE.matcher(onClickText == null ? "" : onClickText);
        while (matcher.find()) {
            if (!ids.contains(matcher.group(1))) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    /** Puts onClickProps into the row: the row's values of the on-click attributes by column name, and the generation's domains. */
    public static void fillOnClickProp(JSONArray onClickAttributes, JSONObject result, ArrayList domainList) {
        // A null list leaves the row without onClickProps.
        if (onClickAttributes == null) {
            return;
        }
        JSONObject props = new JSONObject().put("DOMAIN_LIST", new JSONArray(domainList));
        for (int i = 0; i < onClickAttributes.length(); i++) {
            JSONObject attribute = onClickAttributes.getJSONObject(i);
            // Here the row holds values under id strings. putOpt skips an attribute the row has no
            // value for, so its column name is absent rather than null.
            props.putOpt(attribute.getString("ATTRIB_COLUMN_NAME"), result.opt(String.valueOf(attribute.get("ATTRIB_ID"))));
        }
        result.put("onClickProps", props);
    }

    /** Puts ONCLICK_TEXT into the row: the on-click text with each {id} replaced by the row's value of that attribute. */
    public static void fillOnClickText(String onClickText, Hashtable resultTable) {
        // A null text leaves the table without ONCLICK_TEXT.
        if (onClickText != null) {
            Matcher matcher = ON_CLICK_ATTRIBUTE.matcher(onClickText);
            StringBuilder text = new StringBuilder();
            while (matcher.find()) {
                // Here the table is keyed by Integer ids, unlike the id strings of
                // fillOnClickProp. An id with no value becomes empty text.
                Object value = resultTable.get(Integer.valueOf(matcher.group(1)));
                // quoteReplacement keeps a $ or backslash in a value literal, instead of having it
                // read as a group reference.
                matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
            }
            // appendTail adds the text after the last {id}. For example, "a={1}&b" with 1 holding
            // x gives "a=x&b".
            resultTable.put("ONCLICK_TEXT", matcher.appendTail(text).toString());
        }
    }

    /** The list's attributes of the table: each ATTRIB_ID and COLUMN_NAME. */
    public static ArrayList getTableAttributes(JSONArray attributeList, String tableName) {
        ArrayList<Properties> attributes = new ArrayList<Properties>();
        for (int i = 0; i < attributeList.length(); i++) {
            JSONObject attribute = attributeList.getJSONObject(i);
            // Table names are compared ignoring case.
            if (tableName.equalsIgnoreCase(attribute.optString("TABLE_NAME"))) {
                Properties props = new Properties();
                props.put("ATTRIB_ID", attribute.get("ATTRIB_ID"));
                props.put("COLUMN_NAME", attribute.get("ATTRIB_COLUMN_NAME"));
                attributes.add(props);
            }
        }
        return attributes;
    }

    /**
     * Fills the multi-valued (RELATIONAL_TYPE 1) columns of the rows whose keys multipleValuesSids
     * holds, from each column's table, whose tableKey column holds the row key; the linked
     * attributes' tables (members and back links) are not read here.
     */
    public static void getMultipleValues(JSONArray attributeList, JSONObject multipleValuesSids, String tableKey, Criteria criteria) throws Exception {
        // The row keys are taken once, up front. When the object holds no key, no table is read.
        Object[] keys = multipleValuesSids.keySet().toArray();
        for (int i = 0; keys.length > 0 && i < attributeList.length(); i++) {
            JSONObject attribute = attributeList.getJSONObject(i);
            String table = attribute.getString("TABLE_NAME");
            // getString and getInt throw when TABLE_NAME or RELATIONAL_TYPE is missing. Only type
            // 1 attributes outside the member-of tables and ADSMGroupMembers get a query.
            if (attribute.getInt("RELATIONAL_TYPE") != 1 || LinkedAttributesUtil.MEMBEROF_TABLES.contains(table) || table.equalsIgnoreCase("ADSMGroupMembers")) {
                continue;
            }
            Criteria crit = new Criteria(Column.getColumn(table, tableKey), keys, 8);
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            // When criteria is given, a row must meet both it and the key criteria.
            query.setCriteria(criteria == null ? crit : criteria.and(crit));
            // LinkedHashMap keeps keys in the order their first row came, and each key's values
            // stay in row order.
            Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
            for (Iterator rows = CommonUtil.getPersistence().get(query).getRows(table); rows.hasNext(); ) {
                Row row = (Row) rows.next();
                Object value = row.get(attribute.getString("ATTRIB_COLUMN_NAME"));
                // Null and empty values are dropped. A key with only such rows gets no entry, so
                // its earlier value for this attribute stays.
                if (value != null && !value.toString().isEmpty()) {
                    // The key is turned into text to match the keys of multipleValuesSids; for
                    // example, a Long 42 becomes "42".
                    values.computeIfAbsent(String.valueOf(row.get(tableKey)), key -> new ArrayList<String>()).add(value.toString());
                }
            }
            // Every key read back must map to an object in multipleValuesSids, else getJSONObject
            // throws.
            values.forEach((key, keyValues) -> multipleValuesSids.getJSONObject(key).put(String.valueOf(attribute.get("ATTRIB_ID")), LinkedAttributesUtil.toValuesJSON(keyValues)));
        }
    }

    /** Turns each list of values (object to attribute id to list) into the shown form: valuesList, valuesStr, isMoreLinkExists. */
    public static void getCustomizedMultipleValues(Hashtable multipleValuesSids) {
        // Each value must be a Hashtable from attribute id to List<String>. setValue replaces a
        // list without a structural change, so replacing while iterating is allowed.
        for (Object attributeIds : multipleValuesSids.values()) {
            for (Map.Entry entry : (Iterable<Map.Entry>) ((Hashtable) attributeIds).entrySet()) {
                entry.setValue(FcJSONUtility.JSONObjectToHash(LinkedAttributesUtil.toValuesJSON((List<String>) entry.getValue())));
            }
        }
    }
}
