/*
 * Builds the edit form's data for one id. The base row is read by LOGIN_ID for class type User and
 * by POLICY_ID otherwise, and its directory object is found by OBJECT_GUID. The result holds the
 * identity, the requester flag, the per-domain requester settings and the layout permissions,
 * which are passed as a JSON string. Nothing is written.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/** The edit form's details of a technician (base table ADSMTechnician) or of a group or OU policy (WFPolicy). */
public class WFRequesterListener implements RequesterListener {
    /**
     * This array runs parallel to TEMPLATE_CATEGORY_IDS: entry i gives the object kind and action
     * of id i, so index 1 pairs user/modification with userModificationTemplateCategoryId. Both
     * arrays must keep the same order and length.
     */
    private static final String[][] TEMPLATE_CATEGORIES = {{"user", "creation"}, {"user", "modification"}, {"group", "creation"}, {"group", "modification"},
            {"contact", "creation"}, {"computer", "creation"}};
    private static final Long[] TEMPLATE_CATEGORY_IDS = {FcExecuteActionConstants.userCreationTemplateCategoryId,
            FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.groupCreationTemplateCategoryId,
            FcExecuteActionConstants.groupModificationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId,
            FcExecuteActionConstants.computerCreationTemplateCategoryId};

    @Override
    public Hashtable modifyTechnician(HttpServletRequest request, Long id, String classType, String baseTableName) throws Exception {
        // Any class type other than User, in any letter case, is treated as a policy.
        boolean isUser = "User".equalsIgnoreCase(classType);
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM " + baseTableName + " WHERE " + (isUser ? "LOGIN_ID" : "POLICY_ID") + " = ?", id);
        // An id with no row in the base table ends the edit with an exception.
        if (rows.isEmpty()) {
            throw new Exception(classType + " " + id + " is not a workflow technician");
        }
        HashMap<String, Object> row = rows.get(0);
        List<HashMap<String, Object>> directory = CommonUtil.executeQuery("SELECT DISTINGUISHED_NAME, MAIL FROM ADSMDirectoryObjects WHERE OBJECT_GUID = ?", row.get("OBJECT_GUID"));
        // A user's mail comes from its own row and a policy's from its directory object; "-" is
        // shown below when there is none.
        Object mail = isUser ? row.get("MAIL") : directory.isEmpty() ? null : directory.get(0).get("MAIL");
        String domainName = row.get("DOMAIN_NAME") == null ? "" : (String) row.get("DOMAIN_NAME");
        Hashtable hash = new Hashtable();
        hash.put("NAME", row.get(isUser ? "FULL_NAME" : "POLICY_NAME"));
        hash.put("DOMAIN_NAME", domainName);
        // The DN is used as the description, and "-" is used when no directory object or DN is
        // stored.
        hash.put("DESCRIPTION", directory.isEmpty() || directory.get(0).get("DISTINGUISHED_NAME") == null ? "-" : directory.get(0).get("DISTINGUISHED_NAME"));
        hash.put("emailID", mail == null ? "-" : mail);
        // This is always false for a policy; for a user, IS_HDT is unboxed here, as are both flags
        // on the next line.
        hash.put("isHDT", isUser && (Boolean) row.get("IS_HDT"));
        if (isUser) {
            hash.put("isEnabledHDT", (Boolean) row.get("IS_HDT") && (Boolean) row.get("HDT_ENABLED"));
        }
        // Hashtable refuses null values, so the key is added only when the row has a GUID.
        if (row.get("OBJECT_GUID") != null) {
            hash.put("OBJECT_GUID", row.get("OBJECT_GUID"));
        }
        // A user's requester state comes from WorkFlowUserHandler; a policy's comes from whether
        // its boards include the requester board.
        hash.put("isNotRequester", isUser ? !WorkFlowUserHandler.isRequester(id) : !WorkflowGroupHandler.getBoardIds(id, false).contains(WorkFlowUserHandler.REQUESTER_BOARD_ID));

        ArrayList<String> configuredDomains = new ArrayList<String>();
        Hashtable ouDetails = new Hashtable();
        // Lists the object's own domain and each domain where it has requester settings, as far as
        // ADSMDomainConfig holds them. Each domain gets an empty OU list, so the form finds an
        // entry even when there are no OUs.
        for (HashMap<String, Object> domain : CommonUtil.executeQuery("SELECT DOMAIN_NAME FROM ADSMDomainConfig WHERE DOMAIN_NAME = ? OR DOMAIN_NAME IN"
                + " (SELECT DOMAIN_NAME FROM WFRequesterSettings WHERE OBJECT_ID = ?) ORDER BY DOMAIN_NAME", domainName, id)) {
            configuredDomains.add((String) domain.get("DOMAIN_NAME"));
            ouDetails.put(domain.get("DOMAIN_NAME"), new ArrayList());
        }
        // Each OU is named by its display name, else its sAMAccountName, else its DN when no OU
        // object (type 5) matches. An OU in a domain not listed above still gets its own list.
        for (HashMap<String, Object> ou : CommonUtil.executeQuery("SELECT u.DOMAIN_NAME, u.OU_DN, COALESCE(o.DISPLAY_NAME, o.SAM_ACCOUNT_NAME, u.OU_DN) NAME"
                + " FROM WFRequesterOUs u LEFT JOIN ADSMDirectoryObjects o ON o.DISTINGUISHED_NAME = u.OU_DN AND o.OBJECT_TYPE = 5 WHERE u.OBJECT_ID = ?", id)) {
            Hashtable entry = new Hashtable();
            entry.put("distinguishName", ou.get("OU_DN"));
            entry.put("name", ou.get("NAME"));
            ((ArrayList) ouDetails.computeIfAbsent(ou.get("DOMAIN_NAME"), d -> new ArrayList())).add(entry);
        }
        Hashtable excludeChildOU = new Hashtable();
        Hashtable roleIds = new Hashtable();
        // These maps are keyed by domain, so if a domain had two settings rows, the one read later
        // would win.
        for (HashMap<String, Object> setting : CommonUtil.executeQuery("SELECT DOMAIN_NAME, ROLE_ID, EXCLUDE_CHILD_OU FROM WFRequesterSettings WHERE OBJECT_ID = ?", id)) {
            excludeChildOU.put(setting.get("DOMAIN_NAME"), setting.get("EXCLUDE_CHILD_OU"));
            roleIds.put(setting.get("DOMAIN_NAME"), setting.get("ROLE_ID"));
        }
        hash.put("ADMP_CONFIGURED_DOMAINS", configuredDomains);
        hash.put("ADMP_OU_DETAILS", ouDetails);
        hash.put("ADMP_ISEXCLUDECHILDOU_DETAILS", excludeChildOU);
        hash.put("DOMAIN_ROLE_ID", roleIds);
        // No file servers are stored for requesters.
        hash.put("fileServerListHash", new Hashtable());
        // Sent as a JSON string, shaped like
        // {"user":{"creation":{"isAllSelected":false,"layoutList":[...]},...},...}.
        hash.put("ADMP_TEMPLATE_DETAILS", getTemplateDetails(id).toString());
        return hash;
    }

    /** Per template category: whether every layout is allowed (isAllSelected) and the layouts listed (layoutList). */
    private static JSONObject getTemplateDetails(Long id) throws Exception {
        JSONObject details = new JSONObject();
        for (int i = 0; i < TEMPLATE_CATEGORIES.length; i++) {
            JSONArray layouts = new JSONArray();
            for (HashMap<String, Object> layout : CommonUtil.executeQuery("SELECT l.LAYOUT_ID, l.LAYOUT_NAME FROM FcHDTtoLayoutMapping m JOIN FcLayout l"
                    + " ON l.LAYOUT_ID = m.LAYOUT_ID WHERE m.LOGIN_ID = ? AND l.CATEGORY_ID = ? ORDER BY l.LAYOUT_ID", id, TEMPLATE_CATEGORY_IDS[i])) {
                layouts.put(new JSONObject().put("layoutId", layout.get("LAYOUT_ID")).put("layoutName", layout.get("LAYOUT_NAME")));
            }
            // isAllSelected only records whether an all-layouts row exists; layoutList is filled
            // from the per-layout mappings either way.
            boolean isAll = !CommonUtil.executeQuery("SELECT 1 FROM FcHDTtoAllLayoutMapping WHERE LOGIN_ID = ? AND CATEGORY_ID = ?", id, TEMPLATE_CATEGORY_IDS[i]).isEmpty();
            // The kind's object is made on its first category, so user's creation and modification
            // entries share one object.
            if (!details.has(TEMPLATE_CATEGORIES[i][0])) {
                details.put(TEMPLATE_CATEGORIES[i][0], new JSONObject());
            }
            details.getJSONObject(TEMPLATE_CATEGORIES[i][0]).put(TEMPLATE_CATEGORIES[i][1], new JSONObject().put("isAllSelected", isAll).put("layoutList", layouts));
        }
        return details;
    }
}
