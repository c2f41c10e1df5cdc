package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** How a report listener shows values: a value's UI case is its attribute's data handler type. */
public class ListenerUtil {

    /** The data handler type of a true/false value, shown as Yes or No. */
    private static final int BOOLEAN_CASE = 6;

    /** Adds the UI case of each attribute of the list (none for a null list), in the list's order. */
    public static void fillUIValueCases(JSONArray attributeList, Integer reportId, ArrayList<Integer> uIValueCases) {
        // A null list adds nothing. An attribute without DATA_HANDLER_TYPE makes getInt throw a
        // JSONException.
        for (int i = 0; attributeList != null && i < attributeList.length(); i++) {
            uIValueCases.add(attributeList.getJSONObject(i).getInt("DATA_HANDLER_TYPE"));
        }
    }

    /** The value as the technician sees it. */
    public static Object getUICustomizedValues(Object value, Integer uiValueCase, Long loginId, AdventNetResourceBundle rb) {
        // Only a case 6 value of "true" or "false", in any letter case, becomes Yes or No;
        // everything else passes unchanged. The value must not be null, since toString is called
        // on it. A null uiValueCase throws on unboxing.
        if (uiValueCase == BOOLEAN_CASE && ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))) {
            return rb.getString(Boolean.parseBoolean(value.toString()) ? "admp.common.yes" : "admp.common.no");
        }
        return value;
    }

    /** The value of the attribute as shown, by the attribute's UI case. */
    public static Object getUICustomizedValues(Integer attributeId, Object value) throws Exception {
        JSONObject attribute = ReportAttributeHandler.getIndexFieldAttributePropsJSON(String.valueOf(attributeId));
        // optInt gives 0 when the attribute has no DATA_HANDLER_TYPE, so the value comes back
        // unchanged. The labels are always English.
        return getUICustomizedValues(value, attribute.optInt("DATA_HANDLER_TYPE"), null, ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
    }

    /** The domains of the generation. */
    public static ArrayList getDomainList(Long generationId) throws Exception {
        ArrayList<String> domains = new ArrayList<String>();
        // Each domain appears once, sorted by name. A generation with no rows gives an empty list.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT DISTINCT DOMAIN_NAME FROM ADSMGeneratedReports WHERE GENERATION_ID = ? ORDER BY DOMAIN_NAME", generationId)) {
            domains.add((String) row.get("DOMAIN_NAME"));
        }
        return domains;
    }

    /** The attribute of the list with this id; null when none is. */
    public static JSONObject getAttributeProp(Integer attribId, JSONArray attributeList) {
        for (int i = 0; i < attributeList.length(); i++) {
            // This matches only when ATTRIB_ID is held as an Integer equal to attribId. The first
            // match wins.
            if (attribId.equals(attributeList.getJSONObject(i).opt("ATTRIB_ID"))) {
                return attributeList.getJSONObject(i);
            }
        }
        return null;
    }
}
