/*
 * Runs the workflow configuration action against an embedded web server backed by an in-memory H2
 * database, and exercises it in two ways. One way is over HTTP, through cookie-holding clients
 * signed in as seeded technicians. The other is by calling the action's static methods directly
 * with a JSON payload and the English resource bundle. The helpers build the query string for a
 * given methodToCall and parse each response body as JSON; rows wraps the filter, sort and paging
 * params of getTechniciansRows. Several tests change statuses, boards and memberships, so every
 * test relies on seed rebuilding the same rows before it runs.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebAppServer;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkFlowConfigActionTest {
    /**
     * Bundle handed to the static action methods; the English status messages asserted below, such
     * as "Add: all 2 succeeded.", are read through it.
     */
    private static final AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);
    /**
     * Policy id of the Approvers group policy, spliced unquoted into SQL and JSON. Dave and erin
     * belong to it in WFPolicyMembers, while alice, bob and carol sit under policy -1.
     */
    private static final String GROUP = "2000000000";
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Must be set before the server starts. DB_CLOSE_DELAY=-1 keeps the H2 memory database
        // alive after its last connection closes, so rows written by seed stay visible to later
        // requests.
        System.setProperty("admp.db.url", "jdbc:h2:mem:wfconfig;DB_CLOSE_DELAY=-1");
        server = WebAppServer.start();
        base = WebAppServer.baseUrl(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server is shared by every test in the class and is only stopped once all of them
        // have run.
        server.stop();
    }

    /** alice (help desk) and bob direct, carol forced out, all on board 2; group Approvers (board 1) of dave (a workflow admin) and erin. */
    @Before
    public void seed() throws Exception {
        // The last entry carries a WHERE clause, so the admin technician with login id 1 survives
        // while every other table is emptied completely.
        for (String table : new String[] {"WFBoardMembers", "WFPolicy", "WFPolicyBoards", "WFPolicyMembers", "WFRequesterSettings", "WFRequesterOUs",
                "ADSMDirectoryObjects", "ADSMGroupMembers", "ADSMDomainConfig", "ADSMRoleActions", "ADSMTechnicianRoles", "ADSMTechnician WHERE LOGIN_ID <> 1"}) {
            CommonUtil.executeUpdate("DELETE FROM " + table);
        }
        // Technician ids restart at 5000, so technicians created from directory users during a
        // test get ids clear of the seeded 1001–1011. Bob is on boards 1 and 2, the others on
        // board 2 only, and the Approvers policy is linked to board 1 and to the IT OU.
        for (String sql : new String[] {
                "INSERT INTO ADSMDomainConfig (DOMAIN_NAME, DEFAULT_NAMING_CONTEXT) VALUES ('corp.example', 'DC=corp,DC=example'), ('lab.example', 'DC=lab,DC=example')",
                "INSERT INTO ADSMTechnician (LOGIN_ID, LOGIN_NAME, FULL_NAME, DOMAIN_NAME, STATUS, IS_HDT, HDT_ENABLED, OBJECT_GUID) VALUES"
                        + " (1001, 'alice', 'Alice Adams', 'corp.example', 'ACTIVE', TRUE, TRUE, NULL), (1002, 'bob', 'Bob Brown', 'corp.example', 'ACTIVE', FALSE, FALSE, NULL),"
                        + " (1003, 'carol', 'Carol Clark', 'lab.example', 'FORCEDOUT', FALSE, FALSE, NULL), (1004, 'tina', 'Tina Tran', 'corp.example', 'ACTIVE', FALSE, FALSE, NULL),"
                        + " (1005, 'hank', 'Hank Hill', 'corp.example', 'ACTIVE', TRUE, TRUE, NULL), (1010, 'dave', 'Dave Dunn', 'corp.example', 'ACTIVE', FALSE, FALSE, 'u-dave'),"
                        + " (1011, 'erin', 'Erin Ernst', 'corp.example', 'ACTIVE', FALSE, FALSE, 'u-erin')",
                "ALTER TABLE ADSMTechnician ALTER COLUMN LOGIN_ID RESTART WITH 5000",
                "INSERT INTO ADSMRoleActions VALUES (10, 8000), (11, 8102)",
                "INSERT INTO ADSMTechnicianRoles VALUES (1010, 10, 'corp.example'), (1004, 11, 'corp.example')",
                "INSERT INTO ADSMDirectoryObjects (OBJECT_GUID, DISTINGUISHED_NAME, SAM_ACCOUNT_NAME, OBJECT_TYPE, DOMAIN_NAME) VALUES"
                        + " ('u-dave', 'CN=dave,OU=IT,DC=corp,DC=example', 'dave', 1, 'corp.example'), ('u-erin', 'CN=erin,OU=IT,DC=corp,DC=example', 'erin', 1, 'corp.example'),"
                        + " ('u-gina', 'CN=gina,OU=IT,DC=corp,DC=example', 'gina', 1, 'corp.example'), ('u-frank', 'CN=frank,OU=Sales,DC=corp,DC=example', 'frank', 1, 'corp.example'),"
                        + " ('g-approvers', 'CN=Approvers,OU=IT,DC=corp,DC=example', 'Approvers', 2, 'corp.example'),"
                        + " ('ou-sales', 'OU=Sales,DC=corp,DC=example', 'Sales', 5, 'corp.example'), ('ou-it', 'OU=IT,DC=corp,DC=example', 'IT', 5, 'corp.example')",
                "INSERT INTO ADSMGroupMembers VALUES ('g-approvers', 'u-dave'), ('g-approvers', 'u-erin')",
                "INSERT INTO WFPolicyMembers VALUES (-1, 1001), (-1, 1002), (-1, 1003), (" + GROUP + ", 1010), (" + GROUP + ", 1011)",
                "INSERT INTO WFBoardMembers VALUES (2, 1001), (1, 1002), (2, 1002), (2, 1003)",
                "INSERT INTO WFPolicy (POLICY_ID, POLICY_NAME, CLASS_TYPE, OBJECT_GUID, DOMAIN_NAME) VALUES (" + GROUP + ", 'Approvers', 'Group', 'g-approvers', 'corp.example')",
                "INSERT INTO WFPolicyBoards VALUES (" + GROUP + ", 1)",
                "INSERT INTO WFRequesterOUs VALUES (" + GROUP + ", 'corp.example', 'OU=IT,DC=corp,DC=example')"}) {
            // Statements run in array order, so rows that other statements depend on, such as the
            // domains and the technicians, are inserted first.
            CommonUtil.executeUpdate(sql);
        }
    }

    /**
     * Each client gets its own CookieManager, so every sign-in keeps a separate session. The
     * sign-in response isn't checked here.
     */
    private static HttpClient signIn(String loginName) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        client.send(HttpRequest.newBuilder(URI.create(base + "/signIn?loginName=" + loginName)).build(), HttpResponse.BodyHandlers.ofString());
        return client;
    }

    /**
     * Arguments alternate between name and value; an odd count throws
     * ArrayIndexOutOfBoundsException at nameValues[i + 1]. Only the values are URL-encoded, and a
     * body that isn't a JSON object makes the JSONObject constructor throw.
     */
    private static JSONObject call(HttpClient client, String method, String... nameValues) throws Exception {
        StringBuilder query = new StringBuilder("methodToCall=" + method);
        for (int i = 0; i < nameValues.length; i += 2) {
            query.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return new JSONObject(client.send(HttpRequest.newBuilder(URI.create(base + "/workFlowConfig.do?" + query)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Builds lenient JSON with single quotes and bare keys; boards and types are passed as raw
     * array text such as "['2']". startIndex is one-based: startIndex 2 with range 1 returns the
     * second of the three sorted rows. Every call signs in as admin again.
     */
    private static JSONObject rows(String viewType, String boards, String types, String search, boolean ascending, int startIndex, int range) throws Exception {
        return call(signIn("admin"), "getTechniciansRows", "params", "{boardId: " + boards + ", domainList: [], selobjectType: " + types + ", searchText: '" + search
                + "', sortColumn: 'FULL_NAME', ascending: " + ascending + ", viewType: '" + viewType + "', pageNavigation: {startIndex: " + startIndex + ", range: " + range + "}}");
    }

    /**
     * FULL_NAME falls back to GROUP_NAME, so technician rows and group-view header rows both yield
     * a label; a row with neither gives "".
     */
    private static List<String> names(JSONArray rows) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            // optString with a default returns that default for a missing key, so the nested call
            // is always evaluated even when FULL_NAME exists.
            names.add(rows.getJSONObject(i).optString("FULL_NAME", rows.getJSONObject(i).optString("GROUP_NAME")));
        }
        return names;
    }

    @Test
    public void viewTechniciansGivesTheViewOnlyToTechniciansHoldingTheAction() throws Exception {
        // Admin's view lists MAIL as its last column and lab.example third in the domain list.
        // Tina, whose only role 11 holds action 8102, gets isAuthorized false.
        JSONObject view = call(signIn("admin"), "viewTechnicians");
        JSONArray columns = view.getJSONArray("viewColumnList");
        assertEquals("MAIL", columns.getJSONObject(columns.length() - 1).getString("columnName"));
        assertEquals("lab.example", view.getJSONArray("domainList").getJSONObject(2).getString("value"));
        assertEquals(2, view.getJSONArray("rolesList").length());
        assertEquals(4, view.getJSONArray("adminTypes").length());
        assertFalse(call(signIn("tina"), "viewTechnicians").getBoolean("isAuthorized"));
    }

    @Test
    public void listViewFiltersSearchesSortsAndPages() throws Exception {
        // Board 2 holds alice, bob and carol, so all three appear in ascending FULL_NAME order.
        // The search "BOB" still matches "Bob Brown", and the descending call reverses the list.
        assertEquals(List.of("Alice Adams", "Bob Brown", "Carol Clark"), names(rows("listView", "['2']", "[]", "", true, 1, 25).getJSONArray("technicians")));
        assertEquals(List.of("Bob Brown"), names(rows("listView", "['2']", "[]", "BOB", true, 1, 25).getJSONArray("technicians")));
        assertEquals(List.of("Carol Clark", "Bob Brown", "Alice Adams"), names(rows("listView", "['2']", "[]", "", false, 1, 25).getJSONArray("technicians")));
        JSONObject page = rows("listView", "['2']", "[]", "", true, 2, 1);
        assertEquals(List.of("Bob Brown"), names(page.getJSONArray("technicians")));
        // totalCount counts all matching rows (3), not just the single row on the page.
        assertEquals(3, page.getInt("totalCount"));
        // With no board filter and type Group, only the Approvers policy row comes back.
        assertEquals(List.of("Approvers"), names(rows("listView", "[]", "['Group']", "", true, 1, 25).getJSONArray("technicians")));
        // Params without the board filter answer with a server error, not an empty success.
        assertEquals(500, signIn("admin").send(HttpRequest.newBuilder(URI.create(base + "/workFlowConfig.do?methodToCall=getTechniciansRows&params="
                + URLEncoder.encode("{domainList: [], selobjectType: [], searchText: '', sortColumn: 'FULL_NAME', ascending: true, viewType: 'listView', pageNavigation: {}}",
                        StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void groupViewPutsDirectUsersFirstThenPoliciesWithMembersThenForcedOutUsers() throws Exception {
        // Carol lands in the forced-out bucket rather than under direct users, even though she is
        // in policy -1 and on board 2.
        JSONArray groups = rows("groupView", "[]", "[]", "", true, 1, 25).getJSONArray("technicians");
        assertEquals(List.of("Direct users", "Approvers", "Forced-out users"), names(groups));
        assertEquals(List.of("Alice Adams", "Bob Brown"), names(groups.getJSONObject(0).getJSONArray("CHILD_LIST")));
        assertEquals(List.of("Dave Dunn", "Erin Ernst"), names(groups.getJSONObject(1).getJSONArray("CHILD_LIST")));
        assertEquals(List.of("Carol Clark"), names(groups.getJSONObject(2).getJSONArray("CHILD_LIST")));
        // The search "erin" drops headers that have no matching child and trims Approvers down to
        // its matching member.
        groups = rows("groupView", "[]", "[]", "erin", true, 1, 25).getJSONArray("technicians");
        assertEquals(List.of("Approvers"), names(groups));
        assertEquals(List.of("Erin Ernst"), names(groups.getJSONObject(0).getJSONArray("CHILD_LIST")));
    }

    @Test
    public void checkForOwnGroupTellsWhetherTheTechnicianIsAMember() throws Exception {
        String selected = "{'" + GROUP + "': 'Approvers'}";
        // Dave, a member of the Approvers policy, gets the string "true"; admin gets an empty
        // string rather than "false".
        assertEquals("true", call(signIn("dave"), "checkForOwnGroup", "selectedGroupList", selected).getString("isOwnGroup"));
        assertEquals("", call(signIn("admin"), "checkForOwnGroup", "selectedGroupList", selected).getString("isOwnGroup"));
    }

    @Test
    public void editWFTechnicianGivesBoardsDomainsAndOUs() throws Exception {
        // Bob is on boards 1 and 2, so both board entries come back checked, and only corp.example
        // is listed as configured.
        JSONObject user = call(signIn("admin"), "editWFTechnician", "loginID", "1002", "classType", "User");
        JSONArray boards = user.getJSONArray("technicianRolesList");
        assertEquals(2, boards.length());
        assertTrue(boards.getJSONObject(0).getBoolean("isChecked") && boards.getJSONObject(1).getBoolean("isChecked"));
        assertEquals("[\"corp.example\"]", user.getJSONArray("configuredDomains").toString());
        JSONObject group = call(signIn("admin"), "editWFTechnician", "loginID", GROUP, "classType", "Group");
        // The OU map is keyed first by naming context and then by OU distinguished name, with the
        // OU's name as the value; this follows from the seeded WFRequesterOUs and directory rows.
        assertEquals("IT", group.getJSONObject("domainOUList").getJSONObject("DC=corp,DC=example").getString("OU=IT,DC=corp,DC=example"));
        // Only board 1 is checked, matching the single WFPolicyBoards row for the group policy.
        assertTrue(group.getJSONArray("technicianRolesList").getJSONObject(0).getBoolean("isChecked"));
        assertFalse(group.getJSONArray("technicianRolesList").getJSONObject(1).getBoolean("isChecked"));
    }

    @Test
    public void workFlowAdminConfigNeedsTheLicence() throws Exception {
        // Even an admin call with a remove operation is answered with the licence message instead
        // of being carried out.
        JSONObject answer = call(signIn("admin"), "workFlowAdminConfig", "params", "{operation: 'remove'}");
        assertEquals("The workflow module is not licensed.", answer.getString("statusMessage"));
    }

    /**
     * users, groups and ous are raw JSON object text keyed by id; status is sent as given, and the
     * tests below pair ACTIVE with disabling and DISABLED with enabling.
     */
    private static JSONObject selection(String users, String groups, String ous, String status) {
        return new JSONObject("{isADMPUserAvailable: true, isADMPGroupAvailable: true, isADMPOUAvailable: true, status: '" + status + "', selectedUserList: " + users
                + ", selectedGroupList: " + groups + ", selectedOUList: " + ous + "}");
    }

    @Test
    public void addsHelpDeskTechniciansDirectoryUsersGroupsAndOUs() throws Exception {
        // workFlowAdminIds is itself a JSON string holding the User/Group object. Hank (1005) is
        // then a workflow technician on board 2.
        assertEquals("success", WorkFlowConfigAction.addHDTTechnicians(new JSONObject("{workFlowAdminIds: \"{User: {1005: 'h'}, Group: {}}\", workFlowTypeIds: [2]}"), RB)
                .getString("status"));
        assertTrue(WorkFlowUserHandler.isWorkflowTechnician(2L, 1005L));
        // One directory user and one OU make the two selections counted in the message. The
        // following listing of board 1 includes frank, who sits under OU=Sales, and gina.
        JSONObject added = WorkFlowConfigAction.addWFTTechnicians(new JSONObject("{workFlowTypeIds: ['1'], selectedlist: {User: {'u-gina': 'g'}, Group: {}, OU: {'ou-sales': 's'}}}"), null, RB);
        assertEquals("Add: all 2 succeeded.", added.getString("statusMessage"));
        assertTrue(names(rows("listView", "['1']", "['User']", "", true, 1, 25).getJSONArray("technicians")).containsAll(List.of("frank", "gina")));
        // Dave is already a technician and the IT OU holds dave, erin and gina, so statusList is
        // expected to hold exactly one entry.
        added = WorkFlowConfigAction.addWFTTechnicians(new JSONObject("{workFlowTypeIds: ['1', '2'], selectedlist: {User: {'u-dave': 'd'}, Group: {}, OU: {'ou-it': 'i'}}}"), null, RB);
        assertEquals(1, added.getJSONArray("statusList").length());
        try {
            // Board 3 isn't seeded; the action throws an Error whose message is the resource key
            // rather than returning an error status.
            WorkFlowConfigAction.addWFTTechnicians(new JSONObject("{workFlowTypeIds: ['3'], selectedlist: {User: {}, Group: {}, OU: {}}}"), null, RB);
            fail();
        } catch (Error expected) {
            assertEquals("admp.workflow.requestor.configurations_error_occurred", expected.getMessage());
        }
    }

    /**
     * Both objects are dynamic proxies. The session answers only the login-id attribute, with 1L,
     * and returns null for anything else. The request returns the session from getSession, map
     * values from getParameter, and null from every other method. A method with a primitive return
     * type would throw NullPointerException when the proxy returns null.
     */
    private static HttpServletRequest request(Map<String, String> parameters) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getAttribute".equals(method.getName()) && "ADMP_SESSION_LOGIN_ID".equals(args[0]) ? 1L : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
    }

    @Test
    public void editsDisablesEnablesAndRemovesTechniciansAndPolicies() throws Exception {
        // Bob is disabled first, so the edit below shows that a disabled status survives an edit.
        CommonUtil.executeUpdate("UPDATE ADSMTechnician SET STATUS = 'DISABLED' WHERE LOGIN_ID = 1002");
        for (String loginId : new String[] {"1002", "1003"}) {
            JSONObject edited = WorkFlowConfigAction.editTechnicians(new JSONObject("{workFlowTypeIds: [2], wasRequester: true, domainName: 'corp.example'}"),
                    request(Map.of("loginID", loginId, "classType", "User")), RB);
            assertEquals("success", edited.getString("status"));
        }
        // Editing with board 2 only replaces bob's earlier boards 1 and 2 instead of adding to
        // them.
        assertEquals(List.of(2L), WorkFlowUserHandler.getBoardsForUser(1002L));
        // A disabled technician stays disabled; a forced-out one is enabled again.
        assertEquals("[{STATUS=DISABLED}, {STATUS=ACTIVE}]", CommonUtil.executeQuery("SELECT STATUS FROM ADSMTechnician WHERE LOGIN_ID IN (1002, 1003) ORDER BY LOGIN_ID").toString());

        HttpClient dave = signIn("dave");
        // Dave, who holds role 10 with action 8000, can open the view before his status changes.
        assertTrue(call(dave, "viewTechnicians").has("viewColumnList"));
        // With status ACTIVE, both dave and the Approvers group end up disabled, and dave loses
        // access to the view straight away.
        assertEquals("success", WorkFlowConfigAction.changeTechniciansStatus(selection("{1010: 'd'}", "{" + GROUP + ": 'a'}", "{}", "ACTIVE"), RB).getString("status"));
        assertFalse(call(dave, "viewTechnicians").getBoolean("isAuthorized"));
        assertEquals(List.of(false, false), List.of(rows("listView", "[]", "['Group']", "", true, 1, 25).getJSONArray("technicians").getJSONObject(0).getBoolean("IS_ENABLED"),
                rows("listView", "[]", "['User']", "dave", true, 1, 25).getJSONArray("technicians").getJSONObject(0).getBoolean("IS_ENABLED")));
        // Three selections: dave, the group and the unseeded id 4242. Only 4242 fails, so the
        // overall status is error with "2 of 3".
        JSONObject enabled = WorkFlowConfigAction.changeTechniciansStatus(selection("{1010: 'd', 4242: 'x'}", "{" + GROUP + ": 'a'}", "{}", "DISABLED"), RB);
        assertEquals("error", enabled.getString("status"));
        assertEquals("Enable: 2 of 3 succeeded; see the details.", enabled.getString("statusMessage"));
        assertTrue(rows("listView", "[]", "['User']", "dave", true, 1, 25).getJSONArray("technicians").getJSONObject(0).getBoolean("IS_ENABLED"));

        // Removing bob and the group leaves alice and carol. Dave and erin disappear because they
        // were only listed through the removed group policy.
        assertEquals("success", WorkFlowConfigAction.removeTechnicians(selection("{1002: 'b'}", "{" + GROUP + ": 'a'}", "{}", ""), RB).getString("status"));
        assertEquals(List.of("Alice Adams", "Carol Clark"), names(rows("listView", "[]", "[]", "", true, 1, 25).getJSONArray("technicians")));
        // A group that is already gone, and a selection that isn't an id, are reported as errors.
        assertEquals("error", WorkFlowConfigAction.removeTechnicians(selection("{}", "{" + GROUP + ": 'a'}", "{}", ""), RB).getString("status"));
        // The key "Approvers" isn't a numeric id, so this is also reported as an error.
        assertEquals("error", WorkFlowConfigAction.removeTechnicians(selection("{}", "{Approvers: 'a'}", "{}", ""), RB).getString("status"));
        try {
            // Selecting login id 1 makes the action throw an Error with the resource key instead
            // of returning a status.
            WorkFlowConfigAction.removeTechnicians(selection("{1: 'admin'}", "{}", "{}", ""), RB);
            fail();
        } catch (Error expected) {
            assertEquals("admp.workflow.requestor.configurations_error_occurred", expected.getMessage());
        }
    }
}
