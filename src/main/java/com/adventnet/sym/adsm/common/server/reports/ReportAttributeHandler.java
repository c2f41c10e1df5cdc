package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The report attributes (ADSMReportAttributes): the column, the index field, the table of a
 * multi-valued (RELATIONAL_TYPE 1) attribute, the data handler type; and the directory explorer's
 * views of them (ADSMADExplorerViewAttribs).
 */
public class ReportAttributeHandler {
    private static final ReportAttributeHandler INSTANCE = new ReportAttributeHandler();

    public static ReportAttributeHandler getInstance() {
        return INSTANCE;
    }

    /** The attribute's properties, by its id; empty for an unknown attribute. */
    public static JSONObject getIndexFieldAttributePropsJSON(String attribId) throws Exception {
        // A non-numeric id throws NumberFormatException before any query runs.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM ADSMReportAttributes WHERE ATTRIB_ID = ?", Integer.valueOf(attribId));
        // Every column is keyed by its upper-case name. JSONObject(Map) drops null values, so a
        // null column is absent.
        return rows.isEmpty() ? new JSONObject() : new JSONObject(rows.get(0));
    }

    /** The view's attributes by their group id, each as Properties. */
    public Hashtable getADExplorerViewAttributes(String viewName) throws Exception {
        Hashtable<Integer, ArrayList<Properties>> groups = new Hashtable<Integer, ArrayList<Properties>>();
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT v.GROUP_ID, a.* FROM ADSMADExplorerViewAttribs v"
                + " JOIN ADSMReportAttributes a ON a.ATTRIB_ID = v.ATTRIB_ID WHERE v.VIEW_NAME = ? ORDER BY v.GROUP_ID, v.ATTRIB_ID", viewName)) {
            Properties props = new Properties();
            // Null columns are left out because Properties refuses null values.
            row.forEach((column, value) -> {
                if (value != null) {
                    props.put(column, value);
                }
            });
            // The groups sit in a Hashtable and have no order. The attributes inside each group
            // keep ATTRIB_ID order.
            groups.computeIfAbsent((Integer) row.get("GROUP_ID"), group -> new ArrayList<Properties>()).add(props);
        }
        return groups;
    }

    /** Takes out the attributes that only file server monitoring fills (IS_FSM). */
    public static void skipFSMAttribLists(ArrayList attributeList) {
        // Only a Boolean true removes an attribute. A missing IS_FSM, or a value of another type
        // such as 1, keeps it.
        attributeList.removeIf(attribute -> Boolean.TRUE.equals(((Properties) attribute).get("IS_FSM")));
    }
}
