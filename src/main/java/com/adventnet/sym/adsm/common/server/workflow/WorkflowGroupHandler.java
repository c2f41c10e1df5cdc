package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow policies (WFPolicy): directory groups and OUs added as technicians, with their boards
 * (WFPolicyBoards) and member technicians (WFPolicyMembers): the users of the group or OU among the
 * stored directory objects.
 */
public class WorkflowGroupHandler {
    /**
     * The one shared instance; the static methods call the instance methods through it.
     */
    private static final WorkflowGroupHandler HANDLER = new WorkflowGroupHandler();

    public static WorkflowGroupHandler getHandler() {
        return HANDLER;
    }

    /**
     * The policies of the object types, on any of the boards, in any of the domains (a list empty:
     * all), whose name holds the search text or whose id is among policyIds, sorted.
     */
    public static JSONArray getWFPolicies(ArrayList boardIds, JSONObject pageNavigation, String searchText, String sortColumn, Boolean isAscending,
            ArrayList domainList, ArrayList objectTypes, ArrayList<Long> policyIds, AdventNetResourceBundle rb) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT POLICY_ID GROUP_ID, POLICY_NAME FULL_NAME, CLASS_TYPE, DOMAIN_NAME, STATUS FROM WFPolicy WHERE (LOWER(POLICY_NAME) LIKE ?";
        // params must follow the order of the ? marks in sql. Each marks call below appends as its
        // clause is added, so reordering the clauses means reordering the params too.
        params.add(WorkFlowUserHandler.like(searchText));
        // The id list is OR-ed with the name match inside the parentheses, so the AND filters
        // below apply to both.
        sql += policyIds.isEmpty() ? ")" : " OR POLICY_ID IN " + WorkFlowUtil.marks(policyIds, params) + ")";
        if (!objectTypes.isEmpty()) {
            sql += " AND CLASS_TYPE IN " + WorkFlowUtil.marks(objectTypes, params);
        }
        if (!boardIds.isEmpty()) {
            sql += " AND POLICY_ID IN (SELECT POLICY_ID FROM WFPolicyBoards WHERE BOARD_ID IN " + WorkFlowUtil.marks(WorkFlowUserHandler.toLongs(boardIds), params) + ")";
        }
        if (!domainList.isEmpty()) {
            sql += " AND DOMAIN_NAME IN " + WorkFlowUtil.marks(domainList, params);
        }
        HashMap<Long, JSONArray> roles = RequesterHandler.getRequesterRoleNames();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, params.toArray())) {
            // The row's own columns are copied. CLASS_TYPE and STATUS are also exposed as
            // ClassType and Account Status. A policy with no requester roles gets an empty array.
            JSONObject policy = new JSONObject(row).put("ClassType", row.get("CLASS_TYPE")).put("Account Status", row.get("STATUS"))
                    .put("REQUESTER_ROLE_NAME", roles.getOrDefault(row.get("GROUP_ID"), new JSONArray()));
            // Only CLASS_TYPE is removed; STATUS stays under both keys.
            policy.remove("CLASS_TYPE");
            rows.add(policy);
        }
        return new JSONArray(WorkFlowUserHandler.sort(rows, sortColumn, isAscending));
    }

    /** byLogin: each member technician's policies; else each policy's member technicians. */
    public static HashMap<Long, ArrayList<Long>> getPolicybasedUsers(boolean byLogin) throws Exception {
        HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
        // The join drops member rows whose policy is gone. The ORDER BY keeps every list ascending
        // in either mode.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT m.POLICY_ID, m.LOGIN_ID FROM WFPolicyMembers m JOIN WFPolicy p ON p.POLICY_ID = m.POLICY_ID"
                + " ORDER BY m.POLICY_ID, m.LOGIN_ID")) {
            Long policyId = (Long) row.get("POLICY_ID");
            Long loginId = (Long) row.get("LOGIN_ID");
            // The key and the listed value swap with byLogin.
            map.computeIfAbsent(byLogin ? loginId : policyId, id -> new ArrayList<Long>()).add(byLogin ? policyId : loginId);
        }
        return map;
    }

    public static ArrayList<Long> getGroupMappedUsers(Long policyId) throws Exception {
        return WorkFlowUtil.ids("LOGIN_ID", "SELECT LOGIN_ID FROM WFPolicyMembers WHERE POLICY_ID = ? ORDER BY LOGIN_ID", policyId);
    }

    /** The policy's boards; with activeOnly none while it is deactivated. */
    public static ArrayList<Long> getBoardIds(Long policyId, boolean activeOnly) throws Exception {
        // A deactivated policy with activeOnly gives an empty list, the same as a policy with no
        // boards.
        return WorkFlowUtil.ids("BOARD_ID", "SELECT b.BOARD_ID FROM WFPolicyBoards b JOIN WFPolicy p ON p.POLICY_ID = b.POLICY_ID WHERE b.POLICY_ID = ?"
                + (activeOnly ? " AND p.STATUS = 'ACTIVE'" : "") + " ORDER BY b.BOARD_ID", policyId);
    }

    /** The policy's name; its id for an unknown policy. */
    public static String getPolicyName(Long policyId) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT POLICY_NAME FROM WFPolicy WHERE POLICY_ID = ?", policyId);
        return rows.isEmpty() ? String.valueOf(policyId) : (String) rows.get(0).get("POLICY_NAME");
    }

    /**
     * Adds the selected groups or OUs (by object GUID; help desk technician groups are directory
     * groups too) as policies on the boards, with their members; one status each. An object that is
     * not stored, or is already a policy, is not added.
     */
    public static ArrayList<Properties> addBulkPolicies(JSONObject selected, JSONArray boardIds, JSONObject requestParams, boolean isHDT, String classType,
            AdventNetResourceBundle rb) throws Exception {
        ArrayList<Properties> statusList = new ArrayList<Properties>();
        for (String guid : selected.keySet()) {
            // The name falls back from display name to SAM account name to distinguished name. The
            // NOT IN skips objects that are already a policy, so selecting one twice adds it once.
            List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT COALESCE(DISPLAY_NAME, SAM_ACCOUNT_NAME, DISTINGUISHED_NAME) NAME, DOMAIN_NAME"
                    + " FROM ADSMDirectoryObjects WHERE OBJECT_GUID = ? AND OBJECT_TYPE = ? AND OBJECT_GUID NOT IN (SELECT OBJECT_GUID FROM WFPolicy)", guid,
                    "OU".equals(classType) ? 5 : 2);
            if (!rows.isEmpty()) {
                // The WFPolicy row must exist first, because updateAllMembersOfDelegatedGroup
                // reads the policy by this id.
                Long policyId = CommonUtil.executeInsert("INSERT INTO WFPolicy (POLICY_NAME, CLASS_TYPE, OBJECT_GUID, DOMAIN_NAME) VALUES (?, ?, ?, ?)",
                        rows.get(0).get("NAME"), classType, guid, rows.get(0).get("DOMAIN_NAME"));
                updateBoardMapping(policyId, boardIds);
                HANDLER.updateAllMembersOfDelegatedGroup(policyId, rb, false);
            }
            // For an object not added, the label is the value given for its guid in selected, or
            // the guid itself when that value is null.
            statusList.add(WorkFlowUserHandler.addStatus(!rows.isEmpty(), rows.isEmpty() ? selected.optString(guid, guid) : (String) rows.get(0).get("NAME")));
        }
        return statusList;
    }

    /** Removes the policies with their boards, requester settings and members. */
    public static boolean deleteWFPolicies(ArrayList<Long> policyIds, AdventNetResourceBundle rb) throws Exception {
        // Any policy whose row is not deleted makes the result false, but the loop still removes
        // the rest.
        boolean isSuccess = true;
        for (Long policyId : policyIds) {
            // Members go first. With isDelete every membership row is removed, so technicians left
            // with nothing else can be deleted while the policy still exists.
            HANDLER.updateAllMembersOfDelegatedGroup(policyId, rb, true);
            removeWFBoardPolicies(policyId);
            WFRequester.removeSettings(policyId, null);
            isSuccess &= CommonUtil.executeUpdate("DELETE FROM WFPolicy WHERE POLICY_ID = ?", policyId) > 0;
        }
        return isSuccess;
    }

    public static boolean enableWFPolicy(Long policyId) throws Exception {
        // False when no policy has the id.
        return CommonUtil.executeUpdate("UPDATE WFPolicy SET STATUS = 'ACTIVE' WHERE POLICY_ID = ?", policyId) > 0;
    }

    public static boolean disableWFPolicy(Long policyId) throws Exception {
        // False when no policy has the id.
        return CommonUtil.executeUpdate("UPDATE WFPolicy SET STATUS = 'DEACTIVATED' WHERE POLICY_ID = ?", policyId) > 0;
    }

    /** Removes the memberships whose column (LOGIN_ID or POLICY_ID) holds the id. */
    public static void removeLoginVsWFTGroupMapping(String column, Long id) throws Exception {
        // column is placed into the SQL as given, so callers pass LOGIN_ID or POLICY_ID only.
        CommonUtil.executeUpdate("DELETE FROM WFPolicyMembers WHERE " + column + " = ?", id);
    }

    public static void updateADMPUserVsWFTPolicyMapping(ArrayList<Long> policyIds, Long loginId) throws Exception {
        for (Long policyId : policyIds) {
            // MERGE rather than INSERT, so adding a pair the table's key already holds does not
            // add a second row.
            CommonUtil.executeUpdate("MERGE INTO WFPolicyMembers (POLICY_ID, LOGIN_ID) VALUES (?, ?)", policyId, loginId);
        }
    }

    public static void removeWFBoardPolicies(Long policyId) throws Exception {
        CommonUtil.executeUpdate("DELETE FROM WFPolicyBoards WHERE POLICY_ID = ?", policyId);
    }

    public static void updateBoardMapping(Long policyId, JSONArray boardIds) throws Exception {
        for (int i = 0; i < boardIds.length(); i++) {
            // Boards are only added here, never removed. getLong throws on an element that isn't a
            // number.
            CommonUtil.executeUpdate("MERGE INTO WFPolicyBoards (POLICY_ID, BOARD_ID) VALUES (?, ?)", policyId, boardIds.getLong(i));
        }
    }

    /**
     * Makes the policy's members the users of its group or OU (none when isDelete), each made a
     * technician if it is none. A technician that leaves it and is then nothing else (no workflow
     * technician, help desk technician or role holder) is removed.
     */
    public void updateAllMembersOfDelegatedGroup(Long policyId, AdventNetResourceBundle rb, boolean isDelete) throws Exception {
        ArrayList<Long> members = new ArrayList<Long>();
        List<HashMap<String, Object>> policy = CommonUtil.executeQuery("SELECT p.CLASS_TYPE, p.OBJECT_GUID, p.DOMAIN_NAME, o.DISTINGUISHED_NAME FROM WFPolicy p"
                + " LEFT JOIN ADSMDirectoryObjects o ON o.OBJECT_GUID = p.OBJECT_GUID WHERE p.POLICY_ID = ?", policyId);
        // With isDelete, or for an unknown policy, members stays empty, so the loop below strips
        // every current member.
        if (!isDelete && !policy.isEmpty()) {
            HashMap<String, Object> p = policy.get(0);
            // The leading comma anchors the match to a whole DN component. With OU
            // "OU=Sales,DC=example,DC=com", "CN=Ann,OU=Sales,DC=example,DC=com" matches, as do
            // users of nested OUs. "CN=Bob,OU=PreSales,DC=example,DC=com" does not.
            String ouSuffix = "," + String.valueOf(p.get("DISTINGUISHED_NAME")).toLowerCase(Locale.ROOT);
            // For an OU, every user of the domain is read and then filtered by DN below. For a
            // group, only users listed for it in ADSMGroupMembers are read.
            List<HashMap<String, Object>> users = "OU".equals(p.get("CLASS_TYPE"))
                    ? CommonUtil.executeQuery("SELECT OBJECT_GUID, DISTINGUISHED_NAME FROM ADSMDirectoryObjects WHERE OBJECT_TYPE = 1 AND DOMAIN_NAME = ?", p.get("DOMAIN_NAME"))
                    : CommonUtil.executeQuery("SELECT o.OBJECT_GUID, o.DISTINGUISHED_NAME FROM ADSMGroupMembers g JOIN ADSMDirectoryObjects o ON o.OBJECT_GUID = g.MEMBER_GUID"
                            + " WHERE g.GROUP_GUID = ? AND o.OBJECT_TYPE = 1", p.get("OBJECT_GUID"));
            for (HashMap<String, Object> user : users) {
                // Both sides are lower-cased with Locale.ROOT, so the match ignores case in any
                // default locale.
                if (!"OU".equals(p.get("CLASS_TYPE")) || String.valueOf(user.get("DISTINGUISHED_NAME")).toLowerCase(Locale.ROOT).endsWith(ouSuffix)) {
                    members.add(WorkFlowUserHandler.getOrAddTechnician((String) user.get("OBJECT_GUID")));
                }
            }
        }
        // Leavers are removed before members are written. Members who stay are only re-merged.
        for (Long loginId : getGroupMappedUsers(policyId)) {
            if (!members.contains(loginId)) {
                CommonUtil.executeUpdate("DELETE FROM WFPolicyMembers WHERE POLICY_ID = ? AND LOGIN_ID = ?", policyId, loginId);
                // The membership row is deleted first so that this policy no longer counts. The
                // technician goes only if it is not a help desk technician, is in no other policy,
                // holds no role and is not the admin.
                CommonUtil.executeUpdate("DELETE FROM ADSMTechnician WHERE LOGIN_ID = ? AND NOT IS_HDT AND LOGIN_ID NOT IN (SELECT LOGIN_ID FROM WFPolicyMembers)"
                        + " AND LOGIN_ID NOT IN (SELECT LOGIN_ID FROM ADSMTechnicianRoles) AND LOGIN_ID <> ?", loginId, DelegationUtil.ADMIN_LOGIN_ID);
            }
        }
        for (Long loginId : members) {
            updateADMPUserVsWFTPolicyMapping(new ArrayList<Long>(List.of(policyId)), loginId);
        }
    }

    /** Renews the members of the policies, then what each member's boards decide. */
    public void updatePolicyBasedTechnicians(ArrayList<Long> policyIds, AdventNetResourceBundle rb) throws Exception {
        for (Long policyId : policyIds) {
            // Members are renewed first, so the loop below sees the new list. Users who just left
            // are not visited.
            updateAllMembersOfDelegatedGroup(policyId, rb, false);
            for (Long loginId : getGroupMappedUsers(policyId)) {
                updateGroupBasedWFT(loginId, rb);
            }
        }
    }

    /** A member's requests at boards it is no longer on go to the admin, and it keeps requester roles only on the requester board. */
    public void updateGroupBasedWFT(Long loginId, AdventNetResourceBundle rb) throws Exception {
        // Requests are reassigned before the roles are updated.
        WFRuleHandler.updateAssignedRequest(loginId);
        WorkFlowUserHandler.updateAuthorizedRoles(loginId);
    }
}
