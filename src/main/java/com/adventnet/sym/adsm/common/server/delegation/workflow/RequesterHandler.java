package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/** Requester roles (WFRequesterRole), the roles that requesters hold, and the listener classes (WFListenerDetails). */
public class RequesterHandler {

    /** The requester roles, each with ROLE_ID and ROLE_NAME. */
    public static ArrayList<HashMap<String, Object>> getADMPRequesterRoles() throws Exception {
        return new ArrayList<HashMap<String, Object>>(CommonUtil.executeQuery("SELECT ROLE_ID, ROLE_NAME FROM WFRequesterRole ORDER BY ROLE_ID"));
    }

    /** The requester roles with their names in the bundle's language. */
    public static JSONArray getADMPRequesterRoles(AdventNetResourceBundle rb) throws Exception {
        JSONArray roles = new JSONArray();
        for (HashMap<String, Object> role : getADMPRequesterRoles()) {
            // ROLE_NAME is replaced by its bundle text. The other columns are copied as stored.
            roles.put(new JSONObject(role).put("ROLE_NAME", rb.getString((String) role.get("ROLE_NAME"))));
        }
        return roles;
    }

    /** The listener class (className) and base table (baseTableName) of each class type, for the listener kind. */
    public static Hashtable getTechnicianListenerDetails(String listenerType) throws Exception {
        Hashtable details = new Hashtable();
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT CLASS_TYPE, CLASS_NAME, BASE_TABLE_NAME FROM WFListenerDetails WHERE LISTENER_TYPE = ?", listenerType)) {
            Properties props = new Properties();
            // setProperty throws NullPointerException on a null CLASS_NAME or BASE_TABLE_NAME.
            props.setProperty("className", (String) row.get("CLASS_NAME"));
            props.setProperty("baseTableName", (String) row.get("BASE_TABLE_NAME"));
            // If a CLASS_TYPE repeats, the last row wins.
            details.put(row.get("CLASS_TYPE"), props);
        }
        return details;
    }

    /** Each requester's (technician's or policy's) roles, as REQUESTER_ROLE_NAME and DOMAIN_NAME pairs. */
    public static HashMap<Long, JSONArray> getRequesterRoleNames() throws Exception {
        HashMap<Long, JSONArray> roles = new HashMap<Long, JSONArray>();
        // The ORDER BY keeps each requester's roles sorted by domain within its array.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT s.OBJECT_ID, s.DOMAIN_NAME, r.ROLE_NAME FROM WFRequesterSettings s"
                + " JOIN WFRequesterRole r ON r.ROLE_ID = s.ROLE_ID ORDER BY s.OBJECT_ID, s.DOMAIN_NAME")) {
            // Requesters with no settings are absent from the map rather than mapped to empty
            // arrays.
            roles.computeIfAbsent((Long) row.get("OBJECT_ID"), id -> new JSONArray())
                    .put(new JSONObject().put("REQUESTER_ROLE_NAME", row.get("ROLE_NAME")).put("DOMAIN_NAME", row.get("DOMAIN_NAME")));
        }
        return roles;
    }
}
