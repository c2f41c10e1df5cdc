package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/** Whether the signed-in technician's roles hold an action; the admin login holds every action. */
public class ClientAuthorizationUtil {

    public static boolean isAuthorized(HttpServletRequest request, Long actionId) {
        return !getAuthorizedDomainList(request, actionId).isEmpty() || DelegationUtil.ADMIN_LOGIN_ID.equals(getLoginId(request));
    }

    /** The domains in which the signed-in technician's roles hold the action; every domain for the admin. */
    public static ArrayList<String> getAuthorizedDomainList(HttpServletRequest request, Long actionId) {
        ArrayList<String> domains = new ArrayList<String>();
        Long loginId = getLoginId(request);
        if (loginId == null) {
            return domains;
        }
        try {
            boolean isAdmin = DelegationUtil.ADMIN_LOGIN_ID.equals(loginId);
            String sql = isAdmin ? "SELECT DOMAIN_NAME FROM ADSMDomainConfig ORDER BY DOMAIN_NAME"
                    : "SELECT DISTINCT t.DOMAIN_NAME FROM ADSMTechnicianRoles t JOIN ADSMRoleActions a ON a.ROLE_ID = t.ROLE_ID"
                    + " JOIN ADSMTechnician l ON l.LOGIN_ID = t.LOGIN_ID WHERE l.STATUS = 'ACTIVE' AND t.LOGIN_ID = ? AND a.ACTION_ID = ? ORDER BY t.DOMAIN_NAME";
            for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, isAdmin ? new Object[0] : new Object[] {loginId, actionId})) {
                domains.add((String) row.get("DOMAIN_NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domains;
    }

    private static Long getLoginId(HttpServletRequest request) {
        return (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    }
}
