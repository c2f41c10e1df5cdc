package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.signin.SignInServlet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Technicians: their delegated domains, names and sessions, and the summary of a bulk operation. */
public class HelpdeskUtil {

    /** The domains in which the login's roles hold the action (only the active technician's); every stored domain for the admin. */
    public static ArrayList<String> getDelegatedDomainsForAction(Long loginId, Long actionId) throws Exception {
        ArrayList<String> domains = new ArrayList<String>();
        // The admin is not looked up through roles: every stored domain is returned and actionId
        // plays no part.
        boolean isAdmin = DelegationUtil.ADMIN_LOGIN_ID.equals(loginId);
        // DISTINCT because several roles of the login may grant the action in one domain; a
        // technician that is not ACTIVE gets no domains.
        String sql = isAdmin ? "SELECT DOMAIN_NAME FROM ADSMDomainConfig ORDER BY DOMAIN_NAME"
                : "SELECT DISTINCT t.DOMAIN_NAME FROM ADSMTechnicianRoles t JOIN ADSMRoleActions a ON a.ROLE_ID = t.ROLE_ID"
                + " JOIN ADSMTechnician l ON l.LOGIN_ID = t.LOGIN_ID WHERE l.STATUS = 'ACTIVE' AND t.LOGIN_ID = ? AND a.ACTION_ID = ? ORDER BY t.DOMAIN_NAME";
        // The admin query has no placeholders, so it gets no parameters.
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, isAdmin ? new Object[0] : new Object[] {loginId, actionId})) {
            domains.add((String) row.get("DOMAIN_NAME"));
        }
        return domains;
    }

    public static Boolean isHDT(Long loginId) throws Exception {
        // True only for a stored login with IS_HDT set; an unknown login gives false.
        return !CommonUtil.executeQuery("SELECT 1 FROM ADSMTechnician WHERE LOGIN_ID = ? AND IS_HDT", loginId).isEmpty();
    }

    /** The technician's full name, else its login name; the login id for an unknown login. */
    public static String getName(Long loginId) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT COALESCE(FULL_NAME, LOGIN_NAME) NAME FROM ADSMTechnician WHERE LOGIN_ID = ?", loginId);
        // COALESCE falls back to LOGIN_NAME when FULL_NAME is null.
        return rows.isEmpty() ? String.valueOf(loginId) : (String) rows.get(0).get("NAME");
    }

    /**
     * The summary of an operation over its per-object statuses: successStatus AllSuccess when every
     * one succeeded, AllFailed when none did (or there were none), else PartialSuccess; and its
     * statusMessage.
     */
    public static Properties getStatusMsgPropForWFT(ArrayList<Properties> statusList, AdventNetResourceBundle rb, String operation) {
        int succeeded = 0;
        for (Properties status : statusList) {
            // Only a Boolean true counts; a missing flag or the text "true" counts as a failure.
            if (Boolean.TRUE.equals(status.get("isSuccess"))) {
                succeeded++;
            }
        }
        // The zero test comes first so that an empty list gives AllFailed: with 0 of 0, both tests
        // would hold. 3 of 5 gives PartialSuccess.
        String successStatus = succeeded == 0 ? "AllFailed" : succeeded == statusList.size() ? "AllSuccess" : "PartialSuccess";
        Properties props = new Properties();
        props.setProperty("successStatus", successStatus);
        // The pattern gets the count that succeeded, the total and the localized operation name,
        // for example 3, 5 and the operation.
        props.setProperty("statusMessage", MessageFormat.format(rb.getString("admp.workflow.statmsg." + successStatus), succeeded, statusList.size(),
                rb.getString("admp.workflow.operation." + operation)));
        return props;
    }

    /** The logins, of those given, that are signed in with a live session. */
    public static ArrayList<Long> getCurrentActiveSessions(ArrayList<Long> loginIds) {
        ArrayList<Long> active = new ArrayList<Long>();
        for (Long loginId : loginIds) {
            for (HttpSession session : SignInServlet.SESSIONS.getOrDefault(loginId, Collections.emptyList())) {
                try {
                    // getCreationTime throws IllegalStateException on an invalidated session, so
                    // it serves as a liveness test; one live session adds the login once.
                    session.getCreationTime();
                    active.add(loginId);
                    break;
                } catch (IllegalStateException invalidated) {
                    // an ended session
                }
            }
        }
        return active;
    }

    /**
     * Ends the sessions of the logins, but for the session of the request when keepRequestSession;
     * with forceOut their status becomes FORCEDOUT.
     */
    public static void signOutTechnicians(HttpServletRequest request, Long[] loginIds, boolean forceOut, boolean keepRequestSession) throws Exception {
        // getSession(false) creates no session just to keep it; with no request or no session,
        // none is spared.
        HttpSession kept = keepRequestSession && request != null ? request.getSession(false) : null;
        for (Long loginId : loginIds) {
            List<HttpSession> sessions = SignInServlet.SESSIONS.getOrDefault(loginId, Collections.emptyList());
            for (HttpSession session : sessions) {
                // Compared by identity, so only the request's own session is spared.
                if (session != kept) {
                    sessions.remove(session);
                    try {
                        // A session already ended elsewhere throws here; that is ignored so the
                        // rest still end.
                        session.invalidate();
                    } catch (IllegalStateException ended) {
                        // already ended
                    }
                }
            }
            // The status is set whether or not the login had any sessions.
            if (forceOut) {
                CommonUtil.executeUpdate("UPDATE ADSMTechnician SET STATUS = 'FORCEDOUT' WHERE LOGIN_ID = ?", loginId);
            }
        }
    }
}
