package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow technicians: the technicians (ADSMTechnician) that WFPolicyMembers names, under a
 * policy or under -1 when added directly; their boards (WFBoardMembers, and those of their active
 * policies) and status.
 */
public class WorkFlowUserHandler {
    public static final Long REQUESTER_BOARD_ID = 1L;
    public static final Long REVIEWER_BOARD_ID = 2L;
    /**
     * The policy id under which a technician added directly, not through a policy, is recorded.
     */
    static final Long DIRECT_POLICY_ID = -1L;

    /** The board ids of a technician (its login id is the query's two parameters). */
    public static final String BOARDS_OF_LOGIN = "SELECT BOARD_ID FROM WFBoardMembers WHERE LOGIN_ID = ? UNION SELECT b.BOARD_ID FROM WFPolicyBoards b"
            + " JOIN WFPolicyMembers m ON m.POLICY_ID = b.POLICY_ID JOIN WFPolicy p ON p.POLICY_ID = b.POLICY_ID WHERE m.LOGIN_ID = ? AND p.STATUS = 'ACTIVE'";

    /**
     * The workflow technicians on any of the boards, in any of the domains (either list empty: all),
     * whose name or login name holds the search text, keyed by login id; loginIds gets their ids in
     * the sort order. With onlyIds only loginIds is filled.
     */
    public static JSONObject getTechnicians(ArrayList boardIds, JSONObject pageNavigation, String searchText, String sortColumn, Boolean isAscending,
            ArrayList domainList, ArrayList<String> loginIds, boolean onlyIds, AdventNetResourceBundle rb) throws Exception {
        List<Object> params = new ArrayList<Object>();
        // Only logins in WFPolicyMembers are workflow technicians; the other conditions narrow
        // that set.
        String sql = "SELECT LOGIN_ID, LOGIN_NAME, FULL_NAME, DOMAIN_NAME, MAIL, STATUS FROM ADSMTechnician WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM WFPolicyMembers)";
        if (!boardIds.isEmpty()) {
            // A board is held directly or through a policy's boards; the board ids go into params
            // twice, once for each placeholder list.
            sql += " AND LOGIN_ID IN (SELECT LOGIN_ID FROM WFBoardMembers WHERE BOARD_ID IN " + WorkFlowUtil.marks(toLongs(boardIds), params)
                    + " UNION SELECT m.LOGIN_ID FROM WFPolicyMembers m JOIN WFPolicyBoards b ON b.POLICY_ID = m.POLICY_ID WHERE b.BOARD_ID IN "
                    + WorkFlowUtil.marks(toLongs(boardIds), params) + ")";
        }
        if (!domainList.isEmpty()) {
            sql += " AND DOMAIN_NAME IN " + WorkFlowUtil.marks(domainList, params);
        }
        // Parameters must follow placeholder order: boards, domains, then the two search patterns.
        sql += " AND (LOWER(FULL_NAME) LIKE ? OR LOWER(LOGIN_NAME) LIKE ?)";
        // Null or empty search text gives %%, matching every row with a name or login name; % and
        // _ in the text act as wildcards.
        params.add(like(searchText));
        params.add(like(searchText));
        HashMap<Long, JSONArray> roles = RequesterHandler.getRequesterRoleNames();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, params.toArray())) {
            // A login without requester roles gets an empty array.
            rows.add(new JSONObject(row).put("ClassType", "User").put("Account Status", row.get("STATUS"))
                    .put("REQUESTER_ROLE_NAME", roles.getOrDefault(row.get("LOGIN_ID"), new JSONArray())));
        }
        JSONObject technicians = new JSONObject();
        for (JSONObject row : sort(rows, sortColumn, isAscending)) {
            // loginIds follows the sort order, which the JSONObject of technicians does not keep.
            loginIds.add(row.get("LOGIN_ID").toString());
            if (!onlyIds) {
                technicians.put(row.get("LOGIN_ID").toString(), row);
            }
        }
        return technicians;
    }

    static String like(String searchText) {
        // Lowered with Locale.ROOT to match LOWER in the query, and wrapped so the text may appear
        // anywhere in the name.
        return "%" + (searchText == null ? "" : searchText.toLowerCase(Locale.ROOT)) + "%";
    }

    static ArrayList<Long> toLongs(List values) {
        ArrayList<Long> longs = new ArrayList<Long>();
        for (Object value : values) {
            // Ids may come as numbers or text; a value that is not numeric throws
            // NumberFormatException.
            longs.add(Long.valueOf(value.toString()));
        }
        return longs;
    }

    /** The rows ordered by the column's text (FULL_NAME when none is given), ignoring case. */
    static List<JSONObject> sort(List<JSONObject> rows, String sortColumn, Boolean isAscending) {
        String column = sortColumn == null || sortColumn.isEmpty() ? "FULL_NAME" : sortColumn;
        // optString gives empty text for a missing column, so such rows come first when ascending.
        Comparator<JSONObject> order = Comparator.comparing(row -> row.optString(column).toLowerCase(Locale.ROOT));
        // Only an explicit false reverses; null sorts ascending.
        rows.sort(Boolean.FALSE.equals(isAscending) ? order.reversed() : order);
        return rows;
    }

    /** The choices of where technicians come from: help desk technicians, then the domains. */
    public static JSONArray getDomainsAndHDTSelectList(ArrayList<String> domains, AdventNetResourceBundle rb) {
        // HDT is always the first choice, ahead of the domains in the given order.
        JSONArray list = new JSONArray().put(option("HDT", rb.getString("admp.workflow.technicians.help_desk_technicians")));
        for (String domain : domains) {
            list.put(option(domain, domain));
        }
        return list;
    }

    private static JSONObject option(Object value, String label) {
        return new JSONObject().put("value", value).put("label", label);
    }

    /** The boards; those for help desk technicians alone only for an enabled help desk technician. */
    public static JSONArray getWFadminTypes(AdventNetResourceBundle rb, boolean isEnabledHDT, boolean isHDT) throws Exception {
        JSONArray boards = new JSONArray();
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT BOARD_ID, BOARD_NAME, HDT_ONLY FROM WFBoard ORDER BY BOARD_ID")) {
            // && binds tighter than ||: a board shows unless it is HDT-only, and then only for an
            // enabled help desk technician.
            if (!(Boolean) row.get("HDT_ONLY") || isHDT && isEnabledHDT) {
                boards.put(option(row.get("BOARD_ID"), rb.getString((String) row.get("BOARD_NAME"))));
            }
        }
        return boards;
    }

    /** The kinds of help desk technicians that can be added. */
    public static JSONArray getHDTFilterList(AdventNetResourceBundle rb) {
        return getOutputFilter(rb, false);
    }

    /** The object types of the rows: users and groups, and OUs when withOU. */
    public static JSONArray getOutputFilter(AdventNetResourceBundle rb, boolean withOU) {
        JSONArray types = new JSONArray();
        for (String type : withOU ? new String[] {"User", "Group", "OU"} : new String[] {"User", "Group"}) {
            types.put(option(type, rb.getString("admp.workflow.technicians.type." + type)));
        }
        return types;
    }

    /** The boards that the technician is on directly. */
    public static ArrayList<Long> getBoardsForUser(Long loginId) throws Exception {
        // Direct memberships only; boards held through policies are not included, as
        // BOARDS_OF_LOGIN does.
        return WorkFlowUtil.ids("BOARD_ID", "SELECT BOARD_ID FROM WFBoardMembers WHERE LOGIN_ID = ? ORDER BY BOARD_ID", loginId);
    }

    /** Whether the login is a workflow technician, and with notDisabled one that is not disabled (active or forced out). */
    public static boolean isWFT(Long loginId, boolean notDisabled) throws Exception {
        // With notDisabled, ACTIVE and FORCEDOUT technicians both count.
        return !CommonUtil.executeQuery("SELECT 1 FROM ADSMTechnician WHERE LOGIN_ID = ? AND LOGIN_ID IN (SELECT LOGIN_ID FROM WFPolicyMembers)"
                + (notDisabled ? " AND STATUS <> 'DISABLED'" : ""), loginId).isEmpty();
    }

    /** Whether the technician is on the board, directly or through an active policy. */
    public static boolean isWorkflowTechnician(Long boardId, Long loginId) throws Exception {
        // Both parameters are the login id, one for each half of the UNION.
        return WorkFlowUtil.ids("BOARD_ID", BOARDS_OF_LOGIN, loginId, loginId).contains(boardId);
    }

    /**
     * Adds the selected users to the boards: help desk technicians by login id, or directory users
     * by object GUID (each made a technician if it is none); one status each.
     */
    public static ArrayList<Properties> addUserObject(JSONObject selected, JSONArray boardIds, JSONObject requestParams, boolean isHDT,
            AdventNetResourceBundle rb) throws Exception {
        ArrayList<Properties> statusList = new ArrayList<Properties>();
        for (String key : selected.keySet()) {
            // For help desk technicians the key must be a numeric login id with IS_HDT set;
            // otherwise it is an object GUID, turned into a technician when needed.
            Long loginId = isHDT ? WorkFlowUtil.ids("LOGIN_ID", "SELECT LOGIN_ID FROM ADSMTechnician WHERE LOGIN_ID = ? AND IS_HDT", Long.valueOf(key)).stream()
                    .findFirst().orElse(null) : getOrAddTechnician(key);
            if (loginId != null) {
                addWFUserTechnician(new JSONArray().put(loginId), boardIds);
            }
            // A failed entry is named by its selected value, or by its key when that is missing,
            // as there is no login to name it.
            statusList.add(addStatus(loginId != null, loginId != null ? HelpdeskUtil.getName(loginId) : selected.optString(key, key)));
        }
        return statusList;
    }

    static Properties addStatus(boolean isSuccess, String name) {
        Properties status = new Properties();
        status.put("isSuccess", isSuccess);
        status.setProperty("Name", name);
        // The message is a bundle key, not text.
        status.setProperty("statusMessage", isSuccess ? "admp.workflow.technicians.statmsg.added" : "admp.workflow.technicians.statmsg.not_added");
        return status;
    }

    /** The technician of a stored directory user, added when there is none; null when the GUID names no stored user. */
    static Long getOrAddTechnician(String objectGuid) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT LOGIN_ID FROM ADSMTechnician WHERE OBJECT_GUID = ?", objectGuid);
        if (!rows.isEmpty()) {
            // An existing technician for the GUID is reused, so the same user added twice keeps
            // one login.
            return (Long) rows.get(0).get("LOGIN_ID");
        }
        // OBJECT_TYPE 1 limits the lookup to user objects.
        rows = CommonUtil.executeQuery("SELECT SAM_ACCOUNT_NAME, DISPLAY_NAME, DOMAIN_NAME, MAIL FROM ADSMDirectoryObjects WHERE OBJECT_GUID = ? AND OBJECT_TYPE = 1", objectGuid);
        if (rows.isEmpty()) {
            return null;
        }
        HashMap<String, Object> user = rows.get(0);
        // FULL_NAME falls back to the account name when the user has no display name.
        return CommonUtil.executeInsert("INSERT INTO ADSMTechnician (LOGIN_NAME, FULL_NAME, DOMAIN_NAME, MAIL, OBJECT_GUID) VALUES (?, ?, ?, ?, ?)",
                user.get("SAM_ACCOUNT_NAME"), user.get("DISPLAY_NAME") == null ? user.get("SAM_ACCOUNT_NAME") : user.get("DISPLAY_NAME"), user.get("DOMAIN_NAME"), user.get("MAIL"), objectGuid);
    }

    /** Puts the technicians on the boards, as directly added workflow technicians. */
    public static void addWFUserTechnician(JSONArray loginIds, JSONArray boardIds) throws Exception {
        for (int i = 0; i < loginIds.length(); i++) {
            for (int j = 0; j < boardIds.length(); j++) {
                CommonUtil.executeUpdate("MERGE INTO WFBoardMembers (BOARD_ID, LOGIN_ID) VALUES (?, ?)", boardIds.getLong(j), loginIds.getLong(i));
            }
            // Recorded under the direct policy once per technician, however many boards it was put
            // on.
            WorkflowGroupHandler.updateADMPUserVsWFTPolicyMapping(new ArrayList<Long>(List.of(DIRECT_POLICY_ID)), loginIds.getLong(i));
        }
    }

    public static void removeBoardMembers(Long loginId) throws Exception {
        CommonUtil.executeUpdate("DELETE FROM WFBoardMembers WHERE LOGIN_ID = ?", loginId);
    }

    /** The technicians stop being workflow technicians; their logins stay. */
    public static boolean removeWFTechnicians(Long[] loginIds) throws Exception {
        for (Long loginId : loginIds) {
            // Board memberships go first, then the policy mapping; the ADSMTechnician row is kept.
            removeBoardMembers(loginId);
            WorkflowGroupHandler.removeLoginVsWFTGroupMapping("LOGIN_ID", loginId);
        }
        return true;
    }

    /** Removes the workflow technician with its login and roles; the admin stays. */
    public static boolean deleteWFTechnician(Long loginId) throws Exception {
        // The admin login is never deleted; false is returned with nothing changed.
        if (DelegationUtil.ADMIN_LOGIN_ID.equals(loginId)) {
            return false;
        }
        // Memberships and roles go before the login row; the result says whether that row was
        // deleted.
        removeWFTechnicians(new Long[] {loginId});
        CommonUtil.executeUpdate("DELETE FROM ADSMTechnicianRoles WHERE LOGIN_ID = ?", loginId);
        return CommonUtil.executeUpdate("DELETE FROM ADSMTechnician WHERE LOGIN_ID = ?", loginId) > 0;
    }

    /** Sets the technician's status (DISABLED or FORCEDOUT); the admin's stays. */
    public static boolean disableOrForceOutWFTechnican(Long loginId, String status) throws Exception {
        // LOGIN_ID <> admin leaves the admin's row alone; false means no row changed, for the
        // admin or an unknown login.
        return CommonUtil.executeUpdate("UPDATE ADSMTechnician SET STATUS = ? WHERE LOGIN_ID = ? AND LOGIN_ID <> ?", status, loginId, DelegationUtil.ADMIN_LOGIN_ID) > 0;
    }

    public static boolean enableWFTechnican(Long loginId) throws Exception {
        // Sets ACTIVE from any status, unlike enableForcedOutUser.
        return CommonUtil.executeUpdate("UPDATE ADSMTechnician SET STATUS = 'ACTIVE' WHERE LOGIN_ID = ?", loginId) > 0;
    }

    public static void enableForcedOutUser(Long loginId) throws Exception {
        // Only a forced-out technician becomes active; a disabled one stays disabled.
        CommonUtil.executeUpdate("UPDATE ADSMTechnician SET STATUS = 'ACTIVE' WHERE LOGIN_ID = ? AND STATUS = 'FORCEDOUT'", loginId);
    }

    /**
     * Removes the board ids that the technician may not hold: unknown boards, those for help desk
     * technicians alone unless isHDT, and those whose licence module is not licensed.
     */
    public static void checkLicenseAndRemoveRestrictedBoardIds(JSONArray boardIds, boolean isHDT, AdventNetResourceBundle rb) throws Exception {
        // Walks backwards so that removing an entry does not shift those still to be checked.
        for (int i = boardIds.length() - 1; i >= 0; i--) {
            List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT HDT_ONLY, LICENSE_MODULE FROM WFBoard WHERE BOARD_ID = ?", boardIds.getLong(i));
            String module = rows.isEmpty() ? null : (String) rows.get(0).get("LICENSE_MODULE");
            // A board with no licence module needs no licence.
            if (rows.isEmpty() || (Boolean) rows.get(0).get("HDT_ONLY") && !isHDT || module != null && !LicenseMgr.getInstance().isModuleLicensed(module)) {
                boardIds.remove(i);
            }
        }
    }

    /** Whether the technician is on the requester board. */
    public static boolean isRequester(Long loginId) throws Exception {
        // Membership through an active policy counts as well as direct membership.
        return isWorkflowTechnician(REQUESTER_BOARD_ID, loginId);
    }

    public static boolean isRequestCreated(Long loginId) throws Exception {
        // True when any request names the login as requester, whatever its state.
        return !CommonUtil.executeQuery("SELECT 1 FROM WFRequest WHERE REQUESTER_ID = ?", loginId).isEmpty();
    }

    public static void removeRequester(Long loginId) throws Exception {
        WFRequester.removeSettings(loginId, null);
    }

    /** A technician no longer on the requester board loses its requester roles. */
    public static void updateAuthorizedRoles(Long loginId) throws Exception {
        // Roles are removed only when neither a direct membership nor an active policy keeps the
        // technician on the requester board.
        if (!isRequester(loginId)) {
            removeRequester(loginId);
        }
    }

    public static WorkflowGroupHandler getDataHandler() {
        return WorkflowGroupHandler.getHandler();
    }
}
