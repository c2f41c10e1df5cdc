/*
 * Reads and stores a technician's page size for a view; getDefaultNavigationConfig turns that size
 * into a first-page setting.
 */
package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** Each technician's page size (range) in a view (ADSMNavigation). */
public class NavigateRangeUtil {
    private static final int DEFAULT_RANGE = 25;

    /** The first page of the view in the technician's range. */
    public static JSONObject getDefaultNavigationConfig(Long loginId, String viewName) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT NAV_RANGE FROM ADSMNavigation WHERE LOGIN_ID = ? AND VIEW_NAME = ?", loginId, viewName);
        // Without a stored row the range is 25, giving {startIndex: 1, range: 25}; startIndex is
        // always 1.
        return new JSONObject().put("startIndex", 1).put("range", rows.isEmpty() ? DEFAULT_RANGE : rows.get(0).get("NAV_RANGE"));
    }

    public static void setDefaultRange(String viewName, int range, Long loginId) throws Exception {
        // Inserts the row or replaces the one with the same LOGIN_ID and VIEW_NAME, so each pair
        // keeps one range.
        CommonUtil.executeUpdate("MERGE INTO ADSMNavigation (LOGIN_ID, VIEW_NAME, NAV_RANGE) KEY (LOGIN_ID, VIEW_NAME) VALUES (?, ?, ?)", loginId, viewName, range);
    }
}
