package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Which template layouts (FcLayout) a login may use. */
public class FcTemplateAuthorization {

    /**
     * The layouts of the category in the domains whose names hold the search text, that the login
     * may use: all of the category when allLayoutTable maps the login to it, else those that
     * layoutTable maps it to. The tables name the login in loginColumn.
     */
    public static ArrayList<Properties> getLayoutsForHDT(Long categoryId, Long loginId, String[] domains, String searchText, String allLayoutTable,
            String layoutTable, String loginColumn) throws Exception {
        ArrayList<Properties> layouts = new ArrayList<Properties>();
        // With no domains, nothing can match, and the IN list would be empty, which SQL does not
        // accept.
        if (domains.length == 0) {
            return layouts;
        }
        // The parameters must follow the order of the ? marks: category, pattern, the domains that
        // marks appends, then the login twice. Search text Ab gives %ab%. An empty text matches
        // every name, and a % or _ in the text acts as a LIKE wildcard.
        List<Object> params = new ArrayList<Object>(Arrays.asList(categoryId, "%" + searchText.toLowerCase(Locale.ROOT) + "%"));
        String sql = "SELECT l.LAYOUT_ID, l.LAYOUT_NAME FROM FcLayout l WHERE l.CATEGORY_ID = ? AND LOWER(l.LAYOUT_NAME) LIKE ? AND l.DOMAIN_NAME IN "
                + WorkFlowUtil.marks(Arrays.asList(domains), params) + " AND (EXISTS (SELECT 1 FROM " + allLayoutTable + " a WHERE a." + loginColumn
                + " = ? AND a.CATEGORY_ID = l.CATEGORY_ID) OR l.LAYOUT_ID IN (SELECT m.LAYOUT_ID FROM " + layoutTable + " m WHERE m." + loginColumn
                + " = ?)) ORDER BY l.LAYOUT_ID";
        // Added after marks so that the two login values line up with the last two ? marks.
        params.add(loginId);
        params.add(loginId);
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, params.toArray())) {
            Properties layout = new Properties();
            // Properties refuses null values, so a null column makes putAll throw
            // NullPointerException.
            layout.putAll(row);
            layouts.add(layout);
        }
        return layouts;
    }
}
