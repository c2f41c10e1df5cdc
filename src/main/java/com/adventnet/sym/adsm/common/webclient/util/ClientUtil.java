package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {

    /** Whether the signed-in technician holds every one of the actions. */
    public static boolean checkAuthorization(HttpServletRequest request, long[] actionIds) {
        // An empty array gives true. The first action that is not held ends the check with false.
        for (long actionId : actionIds) {
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                return false;
            }
        }
        return true;
    }

    /** The action audited under the report (table ADSMActions); null when there is none. */
    public static Long getActionId(Integer reportId) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT ACTION_ID FROM ADSMActions WHERE REPORT_ID = ?", reportId);
        // When the report has several rows, only the first row's action is taken.
        return rows.isEmpty() ? null : (Long) rows.get(0).get("ACTION_ID");
    }
}
