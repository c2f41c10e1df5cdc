package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The summary filters of the reports' tabs (ADSMSummaryFilters) and their criteria flags (ADSMSummaryFilterCriteria). */
public class SummaryViewHandler {

    /** Per tab of the report, in order: TAB_ID and FILTER, its filters (FILTER_ID, FILTER_CRITERIA_ID, FILTER_NAME). */
    public static JSONArray getSummaryFilters(Integer reportId, AdventNetResourceBundle rb) throws Exception {
        JSONArray tabs = new JSONArray();
        JSONObject tab = null;
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT * FROM ADSMSummaryFilters WHERE REPORT_ID = ? ORDER BY TAB_ID, FILTER_ID", reportId)) {
            // Rows come sorted by TAB_ID, so a new tab starts only when the id changes. Without
            // the ORDER BY, one tab could appear twice.
            if (tab == null || !row.get("TAB_ID").equals(tab.get("TAB_ID"))) {
                tab = new JSONObject().put("TAB_ID", row.get("TAB_ID")).put("FILTER", new JSONArray());
                tabs.put(tab);
            }
            // FILTER_NAME is a bundle key; a key without text shows as itself.
            tab.getJSONArray("FILTER").put(new JSONObject().put("FILTER_ID", row.get("FILTER_ID")).put("FILTER_CRITERIA_ID", row.get("FILTER_CRITERIA_ID"))
                    .put("FILTER_NAME", rb.getString((String) row.get("FILTER_NAME"))));
        }
        return tabs;
    }

    /** The flag whose bits an entry's CRITERIA_FLAG must hold to meet the criteria; null for an unknown criteria. */
    public static Long getFilterCriteriaFlagId(Long filterCriteriaId) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT CRITERIA_FLAG FROM ADSMSummaryFilterCriteria WHERE FILTER_CRITERIA_ID = ?", filterCriteriaId);
        // A criteria row whose flag is null also gives null. The cast expects the column to read
        // as a Long.
        return rows.isEmpty() ? null : (Long) rows.get(0).get("CRITERIA_FLAG");
    }
}
