package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/** The requester settings (WFRequesterSettings, WFRequesterOUs) of a technician or policy. */
public class WFRequester {

    /**
     * Applies an edit: a requester given a roleId in an authorized domain gets that role there
     * (with isExcludeChildOU and the OUs of ouList, distinguished names); one that stopped being a
     * requester loses its settings in the authorized domains.
     */
    public static void modifyWFRequester(JSONObject requestParams, Long objectId, HttpServletRequest request, Properties domainProperties, boolean wasRequester,
            boolean isRequester, String classType, ArrayList<String> authorizedDomains) throws Exception {
        String domainName = domainProperties.getProperty("DOMAIN_NAME");
        // Settings change only in an authorized domain and only when a roleId is given. Otherwise
        // a current requester's settings stay as they are.
        if (isRequester && requestParams.has("roleId") && authorizedDomains.contains(domainName)) {
            // The old role and OUs go first, so the domain ends with one settings row and exactly
            // the new OU list.
            removeSettings(objectId, domainName);
            CommonUtil.executeUpdate("INSERT INTO WFRequesterSettings (OBJECT_ID, DOMAIN_NAME, ROLE_ID, EXCLUDE_CHILD_OU) VALUES (?, ?, ?, ?)", objectId, domainName,
                    requestParams.getLong("roleId"), requestParams.optBoolean("isExcludeChildOU"));
            JSONArray ous = requestParams.optJSONArray("ouList");
            // A missing ouList leaves the domain with no OUs.
            for (int i = 0; ous != null && i < ous.length(); i++) {
                CommonUtil.executeUpdate("INSERT INTO WFRequesterOUs (OBJECT_ID, DOMAIN_NAME, OU_DN) VALUES (?, ?, ?)", objectId, domainName, ous.getString(i));
            }
        } else if (wasRequester && !isRequester) {
            // Only authorized domains are cleared. Settings in other domains stay.
            for (String domain : authorizedDomains) {
                removeSettings(objectId, domain);
            }
        }
    }

    /** Removes the requester's settings in the domain, or in every domain when it is null. */
    public static void removeSettings(Long objectId, String domainName) throws Exception {
        for (String table : new String[] {"WFRequesterSettings", "WFRequesterOUs"}) {
            // The CAST gives the null parameter a type for the IS NULL test. Domain x deletes only
            // x's rows, and null deletes them all.
            CommonUtil.executeUpdate("DELETE FROM " + table + " WHERE OBJECT_ID = ? AND (CAST(? AS VARCHAR) IS NULL OR DOMAIN_NAME = ?)", objectId, domainName, domainName);
        }
    }
}
