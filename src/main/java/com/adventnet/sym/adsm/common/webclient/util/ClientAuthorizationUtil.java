package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/** Whether the signed-in technician's roles hold an action; the admin login holds every action. */
public class ClientAuthorizationUtil {

    public static boolean isAuthorized(HttpServletRequest request, Long actionId) {
        // The admin login passes even with no delegated domain. With no login in the session, both
        // checks are false.
        return !getAuthorizedDomainList(request, actionId).isEmpty() || DelegationUtil.ADMIN_LOGIN_ID.equals(getLoginId(request));
    }

    /** The domains in which the signed-in technician's roles hold the action; every domain for the admin. */
    public static ArrayList<String> getAuthorizedDomainList(HttpServletRequest request, Long actionId) {
        ArrayList<String> domains = new ArrayList<String>();
        Long loginId = getLoginId(request);
        // No login in the session gives an empty list without a lookup.
        if (loginId == null) {
            return domains;
        }
        try {
            domains = HelpdeskUtil.getDelegatedDomainsForAction(loginId, actionId);
        } catch (Exception ex) {
            // A failed lookup is printed and counts as no domains, so only the admin login still
            // passes isAuthorized.
            ex.printStackTrace();
        }
        return domains;
    }

    private static Long getLoginId(HttpServletRequest request) {
        // getSession creates a session when there is none. An attribute that is not a Long throws
        // ClassCastException.
        return (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    }
}
