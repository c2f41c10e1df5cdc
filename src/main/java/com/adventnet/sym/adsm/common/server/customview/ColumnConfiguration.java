package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Column views (ADSMColumnView) and their columns (ADSMViewColumns). */
public class ColumnConfiguration {

    /** The technician's own view of the name; null when it has none. */
    public static Long getCVId(String viewName, Long loginId) throws Exception {
        // Only the technician's own views match. A null loginId matches nothing, because "= NULL"
        // is never true in SQL.
        return firstId(CommonUtil.executeQuery("SELECT CV_ID FROM ADSMColumnView WHERE VIEW_NAME = ? AND LOGIN_ID = ?", viewName, loginId));
    }

    public static Long getDefaultCvId(String viewName) throws Exception {
        // A null LOGIN_ID marks the shared default view of the name.
        return firstId(CommonUtil.executeQuery("SELECT CV_ID FROM ADSMColumnView WHERE VIEW_NAME = ? AND LOGIN_ID IS NULL", viewName));
    }

    private static Long firstId(List<HashMap<String, Object>> rows) {
        // Only the first row counts. The cast expects CV_ID to be a Long.
        return rows.isEmpty() ? null : (Long) rows.get(0).get("CV_ID");
    }

    /** The view's columns in order, each with COLUMN_ID, COLUMN_NAME and DISPLAY_NAME. */
    public static ArrayList getViewColumnList(Long cvId) throws Exception {
        // An unknown cvId, or a view with no columns, gives an empty list.
        return new ArrayList(CommonUtil.executeQuery("SELECT COLUMN_ID, COLUMN_NAME, DISPLAY_NAME FROM ADSMViewColumns WHERE CV_ID = ? ORDER BY COLUMN_ORDER", cvId));
    }

    /**
     * The columns for the client, hidden ones left out, with the link details and the icon of the
     * columns that have them.
     */
    public static JSONArray getColumnsJsonFromColumnList(ArrayList columns, AdventNetResourceBundle rb, boolean isSortable, ArrayList hiddenColumns,
            Hashtable linkDetails, Hashtable imgIcon) {
        JSONArray result = new JSONArray();
        for (Object column : columns) {
            HashMap row = (HashMap) column;
            String name = (String) row.get("COLUMN_NAME");
            // Columns are hidden by COLUMN_NAME, and hiddenColumns must not be null.
            if (hiddenColumns.contains(name)) {
                continue;
            }
            JSONObject json = new JSONObject().put("columnId", row.get("COLUMN_ID")).put("columnName", name)
                    .put("columnDispName", rb.getString((String) row.get("DISPLAY_NAME"))).put("isSortable", isSortable);
            // putOpt skips null values, so a column without a link or icon gets no key at all
            // rather than a null entry.
            json.putOpt("linkDetails", linkDetails.get(name));
            json.putOpt("icon", imgIcon.get(name));
            result.put(json);
        }
        return result;
    }
}
