package com.adventnet.sym.adsm.common.server.util;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The linked attributes of the stored directory objects: member (the rows of ADSMGroupMembers) and
 * its back links memberOf and directReports (the objects whose MANAGER is this one), whose
 * attributes name the tables in MEMBEROF_TABLES; their values are computed, not stored. A value is
 * the object's display name, else its sAMAccountName.
 */
public class LinkedAttributesUtil {

    public static final List<String> MEMBEROF_TABLES = List.of("ADSMMemberOf", "ADSMDirectReports");

    /**
     * NAME is the alias the ORDER BY of getLinkedValues sorts on.
     */
    private static final String NAME = "COALESCE(v.DISPLAY_NAME, v.SAM_ACCOUNT_NAME) NAME";
    /**
     * o is the group and v each member; a group without members gives no rows and so no entry.
     */
    private static final String MEMBERS = "SELECT o.OBJECT_GUID, " + NAME + " FROM ADSMDirectoryObjects o JOIN ADSMGroupMembers gm ON gm.GROUP_GUID = o.OBJECT_GUID"
            + " JOIN ADSMDirectoryObjects v ON v.OBJECT_GUID = gm.MEMBER_GUID";
    /**
     * MANAGER holds the manager's sAMAccountName, so reports match on that name only within the
     * same domain.
     */
    private static final String DIRECT_REPORTS = "SELECT o.OBJECT_GUID, " + NAME + " FROM ADSMDirectoryObjects o"
            + " JOIN ADSMDirectoryObjects v ON v.MANAGER = o.SAM_ACCOUNT_NAME AND v.DOMAIN_NAME = o.DOMAIN_NAME";
    /**
     * Only the direct groups of one member; walkGroups repeats it to follow nesting.
     */
    private static final String GROUPS_OF = "SELECT gm.GROUP_GUID, " + NAME + " FROM ADSMGroupMembers gm JOIN ADSMDirectoryObjects v ON v.OBJECT_GUID = gm.GROUP_GUID"
            + " WHERE gm.MEMBER_GUID = ?";

    /**
     * Puts the values of the linked attributes (LDAP name to its attributes) of the page's objects
     * into multipleValuesSids under each of the object's row keys: a group's members are read by the
     * unique ids of the page's groups, the back links by the GUIDs. nested: memberOf also lists the
     * groups reached through nesting.
     */
    public static void getValuesForNTFSReport(Long loginId, Hashtable guidVsTableKey, Hashtable<String, ArrayList<JSONObject>> linkedAttributes, JSONObject multipleValuesSids, ArrayList<Long> uniqueIdList, boolean nested) throws Exception {
        for (Map.Entry<String, ArrayList<JSONObject>> linked : linkedAttributes.entrySet()) {
            // member is keyed by the page's unique ids, the back links by the GUIDs in
            // guidVsTableKey.
            boolean member = "member".equalsIgnoreCase(linked.getKey());
            Map<String, ArrayList<String>> values = getLinkedValues(linked.getKey(), member ? "UNIQUE_ID" : "OBJECT_GUID",
                    member ? uniqueIdList.toArray() : guidVsTableKey.keySet().toArray(), nested);
            for (Map.Entry<String, ArrayList<String>> objectValues : values.entrySet()) {
                // One GUID may stand for several rows of the page, and each gets the same values.
                // A row key missing from multipleValuesSids is skipped.
                for (Object key : (List) guidVsTableKey.getOrDefault(objectValues.getKey(), Collections.emptyList())) {
                    JSONObject attributeIds = multipleValuesSids.optJSONObject(key.toString());
                    for (int i = 0; attributeIds != null && i < linked.getValue().size(); i++) {
                        // Every attribute id mapped to this LDAP name gets the same values.
                        attributeIds.put(String.valueOf(linked.getValue().get(i).get("ATTRIB_ID")), toValuesJSON(objectValues.getValue()));
                    }
                }
            }
        }
    }

    /**
     * The values of one linked attribute (member, memberOf or directReports) of the objects whose
     * keyColumn (OBJECT_GUID or UNIQUE_ID) holds one of keys, by the objects' GUIDs, in name order.
     */
    public static Map<String, ArrayList<String>> getLinkedValues(String ldapName, String keyColumn, Object[] keys, boolean nested) throws SQLException {
        Map<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
        // An empty IN () is not valid SQL, so no keys means no query.
        if (keys.length == 0) {
            return values;
        }
        // One placeholder per key: three keys give (?,?,?).
        String in = "(" + String.join(",", Collections.nCopies(keys.length, "?")) + ")";
        // Unique ids are first mapped to GUIDs, so both kinds of key end in the same o.OBJECT_GUID
        // filter.
        String where = " WHERE o.OBJECT_GUID IN " + ("UNIQUE_ID".equals(keyColumn) ? "(SELECT OBJECT_GUID FROM ADSMObjectUniqueIds WHERE UNIQUE_ID IN " + in + ")" : in);
        if ("memberOf".equalsIgnoreCase(ldapName)) {
            // memberOf is computed by walking the groups of each object in turn; an object in no
            // group still gets an empty list.
            for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT o.OBJECT_GUID FROM ADSMDirectoryObjects o" + where, keys)) {
                Hashtable<String, ArrayList<ArrayList<String>>> hierarchy = new Hashtable<String, ArrayList<ArrayList<String>>>();
                walkGroups((String) row.get("OBJECT_GUID"), hierarchy, new ArrayList());
                ArrayList<String> names = new ArrayList<String>();
                for (ArrayList<ArrayList<String>> paths : hierarchy.values()) {
                    // Without nested, a group counts only if one of its paths has length 1, that
                    // is, the object is a direct member.
                    if (nested || paths.stream().anyMatch(path -> path.size() == 1)) {
                        // Every path to a group ends in that group's name, so the last name of the
                        // first path is its name.
                        names.add(paths.get(0).get(paths.get(0).size() - 1));
                    }
                }
                // Sorted here, as the hierarchy table keeps no order.
                Collections.sort(names);
                values.put((String) row.get("OBJECT_GUID"), names);
            }
            return values;
        }
        // Any other name is rejected rather than given no values.
        String sql = "member".equalsIgnoreCase(ldapName) ? MEMBERS : "directReports".equalsIgnoreCase(ldapName) ? DIRECT_REPORTS : null;
        if (sql == null) {
            throw new IllegalArgumentException(ldapName + " is not a linked attribute");
        }
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql + where + " ORDER BY NAME", keys)) {
            // The rows come in NAME order, so each object's list is in name order; an object
            // without values gets no entry.
            values.computeIfAbsent((String) row.get("OBJECT_GUID"), guid -> new ArrayList<String>()).add((String) row.get("NAME"));
        }
        return values;
    }

    /**
     * The access hierarchy of the object with this unique id: each group that it is in, directly or
     * through nesting, with the paths (group names from the object's first group on) by which it is
     * reached; each such group's GUID is added to guidList.
     */
    public static void getAccessHierarchyValues(Long uvhId, Hashtable<String, ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap, ArrayList guidList) throws SQLException {
        // A unique id mapped to several GUIDs walks each of them, into the same map and guidList.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT OBJECT_GUID FROM ADSMObjectUniqueIds WHERE UNIQUE_ID = ?", uvhId)) {
            walkGroups((String) row.get("OBJECT_GUID"), guidVsAccessHierarchyMap, guidList);
        }
    }

    private static void walkGroups(String guid, Hashtable<String, ArrayList<ArrayList<String>>> hierarchy, ArrayList guidList) throws SQLException {
        // Breadth first, so the first path recorded for a group is one of its shortest.
        ArrayDeque<Object[]> queue = new ArrayDeque<Object[]>();
        queue.add(new Object[]{guid, new ArrayList<String>()});
        // The start object counts as seen, so a cycle leading back to it ends there.
        Set<String> seen = new HashSet<String>(Collections.singleton(guid));
        while (!queue.isEmpty()) {
            Object[] next = queue.poll();
            for (HashMap<String, Object> row : CommonUtil.executeQuery(GROUPS_OF, next[0])) {
                String group = (String) row.get("GROUP_GUID");
                // Each path is a copy, so branches never extend one shared list.
                ArrayList<String> path = new ArrayList<String>((ArrayList<String>) next[1]);
                path.add((String) row.get("NAME"));
                // Every path is recorded, even to a group already seen, so a group reached two
                // ways has two paths.
                hierarchy.computeIfAbsent(group, g -> new ArrayList<ArrayList<String>>()).add(path);
                // a group is searched further once, which also ends a cycle of nested groups
                if (seen.add(group)) {
                    guidList.add(group);
                    queue.add(new Object[]{group, path});
                }
            }
        }
    }

    /** Values as a report shows them: all in valuesList, the first five in valuesStr ("a; b"), isMoreLinkExists past five. */
    public static JSONObject toValuesJSON(List<String> values) {
        // Seven values give the first five joined by "; " and isMoreLinkExists true; five or fewer
        // give all of them and false.
        return new JSONObject().put("valuesList", new JSONArray(values)).put("valuesStr", String.join("; ", values.subList(0, Math.min(5, values.size()))))
                .put("isMoreLinkExists", values.size() > 5);
    }
}
