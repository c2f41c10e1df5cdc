package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sorting and lookups among the attributes of a report's columns. */
public class ReportAttributesUtil {

    /**
     * The report's default sort attribute (DEFAULT_SORT_ATTRIB) when it is among the columns and not
     * excluded, else the first column that is neither multi-valued nor excluded; -1 when none is.
     */
    public static Integer getDefaultSortingProp(Integer reportId, JSONArray attributeList, ArrayList<Integer> excludeList) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT DEFAULT_SORT_ATTRIB FROM ADSMReportDetails WHERE REPORT_ID = ?", reportId);
        // With no report row or no default, preferred is null and the first usable column wins.
        Object preferred = rows.isEmpty() ? null : rows.get(0).get("DEFAULT_SORT_ATTRIB");
        Integer first = -1;
        for (int i = 0; i < attributeList.length(); i++) {
            JSONObject attribute = attributeList.getJSONObject(i);
            Integer id = attribute.getInt("ATTRIB_ID");
            // RELATIONAL_TYPE 1 marks a multi-valued attribute, which is not used for sorting.
            if (excludeList.contains(id) || attribute.getInt("RELATIONAL_TYPE") == 1) {
                continue;
            }
            // The default is returned as soon as it is found, even if an earlier column was
            // usable.
            if (id.equals(preferred)) {
                return id;
            }
            // Only the first usable column is kept; later ones do not replace it.
            first = first == -1 ? id : first;
        }
        return first;
    }

    /** The attribute whose ATTRIB_COLUMN_NAME is columnName; null when none is. */
    public static Properties getAttributeProp(String columnName, ArrayList attributeList) {
        for (Object attribute : attributeList) {
            // Case is ignored and the first match wins; an attribute without the property never
            // matches.
            if (columnName.equalsIgnoreCase(((Properties) attribute).getProperty("ATTRIB_COLUMN_NAME"))) {
                return (Properties) attribute;
            }
        }
        return null;
    }
}
