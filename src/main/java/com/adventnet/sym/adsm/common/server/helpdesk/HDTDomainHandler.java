package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/** The domains delegated to technicians. */
public class HDTDomainHandler {

    /** The domains in which the login holds any role; every stored domain for the admin. */
    public static ArrayList<String> getDomainNamesList(Long loginId) throws Exception {
        ArrayList<String> domains = new ArrayList<String>();
        // The admin gets every configured domain, whether or not it holds roles there. DISTINCT is
        // needed because a login may hold several roles in one domain. Both lists are sorted by
        // name.
        for (HashMap<String, Object> row : DelegationUtil.ADMIN_LOGIN_ID.equals(loginId) ? CommonUtil.executeQuery("SELECT DOMAIN_NAME FROM ADSMDomainConfig ORDER BY DOMAIN_NAME")
                : CommonUtil.executeQuery("SELECT DISTINCT DOMAIN_NAME FROM ADSMTechnicianRoles WHERE LOGIN_ID = ? ORDER BY DOMAIN_NAME", loginId)) {
            domains.add((String) row.get("DOMAIN_NAME"));
        }
        return domains;
    }

    /** The domains in which the signed-in technician holds the action. */
    public static JSONArray getAuthorizedDomainArrayForUser(HttpServletRequest request, long actionId) {
        // The domains keep the order of the list they come from.
        return new JSONArray(ClientAuthorizationUtil.getAuthorizedDomainList(request, actionId));
    }
}
