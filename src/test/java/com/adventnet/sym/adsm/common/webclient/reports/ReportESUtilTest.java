/*
 * Tests the grouped permission report queries against a stub search server on a free local port,
 * with directory, membership and report rows in an in-memory H2 database. load indexes twelve
 * permission documents, each built from a line of space-separated fields. request builds the table
 * request that the grouping code reads: columns given by attribute id, both sort flags and the
 * page window. rows passes that request to getReportGroupResultRows with a report id and a
 * generation. The ES_SERVER_URL parameter decides which search server is queried, so a test that
 * switches it must switch it back.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import searchserver.SearchServer;

public class ReportESUtilTest {

    private static final AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);
    private static HttpServer server;

    @BeforeClass
    public static void load() throws Exception {
        System.setProperty("admp.db.url", "jdbc:h2:mem:reportes;DB_CLOSE_DELAY=-1");
        // SearchServer.start(0) binds a free port, and useServer stores that server's URL as
        // ES_SERVER_URL.
        server = SearchServer.start(0);
        useServer(server);
        CommonUtil.executeUpdate("INSERT INTO ADSMDirectoryObjects (OBJECT_GUID, OBJECT_SID, SAM_ACCOUNT_NAME, OBJECT_TYPE, DOMAIN_NAME, DISPLAY_NAME, MANAGER) VALUES"
                + " ('alice', 'S-1-5-21-1', 'alice', 1, 'corp', 'Alice', NULL), ('bob', 'S-1-5-21-2', 'bob', 1, 'corp', 'Bob', 'alice'),"
                + " ('sales', 'S-1-5-21-3', 'Sales', 2, 'corp', 'Sales', NULL), ('staff', 'S-1-5-21-4', 'Staff', 2, 'corp', 'Staff', NULL),"
                + " ('everyone', 'S-1-1-0', 'Everyone', 2, 'corp', 'Everyone', NULL)");
        // Alice and Bob are members of Sales, and Sales is a member of Staff. This gives the
        // nested chain the membership and folder report assertions rely on.
        CommonUtil.executeUpdate("INSERT INTO ADSMGroupMembers VALUES ('sales', 'alice'), ('sales', 'bob'), ('staff', 'sales')");
        CommonUtil.executeUpdate("INSERT INTO ADSMObjectUniqueIds VALUES ('alice', 1), ('bob', 2), ('sales', 3), ('staff', 4), ('everyone', 5)");
        // Generation 11 belongs to report 800 and generation 12 to report 805. The last value of
        // generation 12, 86400000, read as milliseconds since the epoch, is what the folder
        // report's generated time assertion checks.
        CommonUtil.executeUpdate("INSERT INTO ADSMGeneratedReports VALUES (11, 800, 1, 'corp', 1, 1, 1000), (12, 805, 1, 'corp', 3, 1, 86400000)");
        CommonUtil.executeUpdate("INSERT INTO ADSMNTFSTrusteeFolders VALUES (1, 'D\\Sales'), (1, 'D\\Sales\\Reports')");
        CommonUtil.executeUpdate("INSERT INTO ADSMManagedObjects VALUES ('sales', 'CN=Printer,OU=Devices,DC=corp,DC=example')");
        // The fields are generation, permission type, input id, GUID, trustee name, path,
        // permissions and flag. They are split on single spaces, so no field may contain one; the
        // doubled backslashes are only Java escaping.
        String[] docs = {"11 folder 3 sales Sales D\\Sales Full 5", "11 folder 1 alice Alice D\\Sales Modify 0", "11 folder 1 alice Alice D\\Sales\\Reports Read 6",
            "11 folder 2 bob Bob D\\HR Full 5", "11 folder 3 sales Sales D\\HR Read 0", "11 folder 2 bob Bob D\\Public Read 0",
            "11 share 3 sales Sales S\\Sales Full 1", "11 share 2 bob Bob S\\HR Read 2",
            "12 folder 1 alice Alice D\\Sales Modify 4", "12 folder 4 staff Staff D\\Projects Read 4", "12 folder 5 everyone Everyone D\\Public Read 4",
            "12 folder 2 bob Bob D\\HR Full 4"};
        for (int i = 0; i < docs.length; i++) {
            String[] f = docs[i].split(" ");
            // PATH and INPUT_DN both get the path. IS_INHERITED is true only when the flag is 0,
            // and OBJECT_ID is the line's index, which is also used as the document id.
            JSONObject doc = new JSONObject().put("GENERATION_ID", Long.valueOf(f[0])).put("PERMISSION_TYPE", f[1]).put("INPUT_ID", Long.valueOf(f[2]))
                    .put("OBJECT_GUID", f[3]).put("TRUSTEE_NAME", f[4]).put("PATH", f[5]).put("INPUT_DN", f[5]).put("PERMISSIONS", f[6])
                    .put("CRITERIA_FLAG", Long.valueOf(f[7])).put("IS_INHERITED", f[7].equals("0") ? "true" : "false").put("OBJECT_ID", i);
            ESSearchRetriever.request("PUT", "/ntfspermissions/_doc/" + i, doc);
        }
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Rewriting ES_SERVER_URL is how a test moves between the loaded server and an empty one.
     */
    private static void useServer(HttpServer searchServer) throws Exception {
        CommonUtil.executeUpdate("MERGE INTO ADSMSyMParameter VALUES ('ES_SERVER_URL', ?)", "http://127.0.0.1:" + searchServer.getAddress().getPort());
    }

    /**
     * Each column id is turned into attribute property JSON by ReportAttributeHandler. Both sort
     * flags are set to true, and startIndex with range gives the page window.
     */
    private static JSONObject request(int tabId, int viewId, int start, int range, int... columns) throws Exception {
        JSONArray attributes = new JSONArray();
        for (int id : columns) {
            attributes.put(ReportAttributeHandler.getIndexFieldAttributePropsJSON(String.valueOf(id)));
        }
        return new JSONObject().put("tabId", tabId).put("viewId", viewId).put("columns", attributes).put("sortingOrder", true)
                .put("primaryColumnSortOrder", true).put("pageNavigateData", new JSONObject().put("startIndex", start).put("range", range));
    }

    /**
     * The first argument is always 1L and the last is always null for these calls.
     */
    private static JSONObject rows(int reportId, long generationId, JSONObject request) {
        return ReportESUtil.getReportGroupResultRows(1L, reportId, generationId, request, null);
    }

    /**
     * Each filter entry keys a placeholder name by the input id as a string; trustees(2) selects
     * Bob's entries.
     */
    private static JSONObject trustees(long... ids) {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            list.put(new JSONObject().put(String.valueOf(id), "trustee"));
        }
        return new JSONObject().put("trusteeList", list);
    }

    /**
     * Copies an attribute's JSON properties into a Properties object, which is the form getACERows
     * takes for its columns and its sort column.
     */
    private static Properties props(int attribId) throws Exception {
        Properties props = new Properties();
        props.putAll(FcJSONUtility.JSONObjectToHash(ReportAttributeHandler.getIndexFieldAttributePropsJSON(String.valueOf(attribId))));
        return props;
    }

    @Test
    public void groupsTheFolderEntriesByTrustee() throws Exception {
        // Generation 11 has eight documents. The count is the six folder rows, grouped under three
        // trustee GUIDs listed in ascending order.
        JSONObject result = rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2003, 2006, 2031));
        assertEquals(6, result.getLong("count"));
        assertEquals("OBJECT_GUID", result.getString("uniqueColumn"));
        assertEquals(Arrays.asList("alice", "bob", "sales"), result.getJSONArray("primaryColumnList").toList());
        JSONArray alice = result.getJSONObject("resultRows").getJSONArray("alice");
        assertEquals(Arrays.asList("D\\Sales", "D\\Sales\\Reports"), Arrays.asList(alice.getJSONObject(0).get("2003"), alice.getJSONObject(1).get("2003")));
        // Alice's first entry, on D\\Sales, has flag 0 and so IS_INHERITED true; column 2006 must
        // read Yes for it.
        assertEquals("Yes", alice.getJSONObject(0).get("2006"));
        assertEquals("alice", alice.getJSONObject(0).getJSONObject("onClickProps").get("OBJECT_GUID"));
        assertEquals(Arrays.asList("CN=Printer,OU=Devices,DC=corp,DC=example"),
                result.getJSONObject("multipleValuesSids").getJSONObject("sales").getJSONObject("2031").getJSONArray("valuesList").toList());
    }

    @Test
    public void report957ShowsMembersBackLinksAndEachValueOnce() throws Exception {
        // In report 957, column 2010 joins a group's members' display names with a semicolon.
        // Column 2011 lists an object's groups, including Staff reached through Sales. Column 2012
        // lists the objects whose MANAGER names it, which is Bob for Alice.
        JSONObject values = rows(957, 11, request(301, 4, 0, 10, 2001, 2002, 2003, 2010, 2011, 2012, 2031)).getJSONObject("multipleValuesSids");
        assertEquals("Alice; Bob", values.getJSONObject("sales").getJSONObject("2010").get("valuesStr"));
        assertEquals(Arrays.asList("Sales", "Staff"), values.getJSONObject("bob").getJSONObject("2011").getJSONArray("valuesList").toList());
        assertEquals(Arrays.asList("Bob"), values.getJSONObject("alice").getJSONObject("2012").getJSONArray("valuesList").toList());
        // two rows of the group share its GUID: the managed object is still listed once, in canonical form
        assertEquals(Arrays.asList("corp.example/Devices/Printer"), values.getJSONObject("sales").getJSONObject("2031").getJSONArray("valuesList").toList());
    }

    @Test
    public void filtersKeepTheirEntries() throws Exception {
        // Filtering on input id 2 keeps Bob's two folder entries, on D\\HR and D\\Public.
        JSONObject bob = rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2003).put("rvcFilter", trustees(2)));
        assertEquals(2, bob.getLong("count"));
        assertEquals(Arrays.asList("bob"), bob.getJSONArray("primaryColumnList").toList());
        // Report 803 groups by path instead. The filter decides which paths appear, but each path
        // keeps all of its entries: D\\Sales also shows the Sales group's row next to Alice's.
        JSONObject folders = rows(803, 11, request(301, 3, 0, 10, 2001, 2002, 2003).put("rvcFilter", trustees(1)));
        assertEquals(Arrays.asList("D\\Sales", "D\\Sales\\Reports"), folders.getJSONArray("primaryColumnList").toList());
        assertEquals(2, folders.getJSONObject("resultRows").getJSONArray("D\\Sales").length());
    }

    @Test
    public void columnSearchesCombineWithAndOrOr() throws Exception {
        // Case is ignored and part of the value is enough, so rEA matches Read. With AND only
        // Bob's Read row matches both searches. With OR the three Read rows plus Bob's Full row
        // make four.
        JSONObject search = new JSONObject().put("PERMISSIONS", "rEA").put("TRUSTEE_NAME", "bob");
        assertEquals(1, rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2003, 2004).put("searchText", search)).getLong("count"));
        assertEquals(4, rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2003, 2004).put("searchText", search).put("matchingCriteria", "OR")).getLong("count"));
        // a wildcard in the text is matched as itself
        assertEquals(0, rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2004).put("searchText", new JSONObject().put("PERMISSIONS", "R*d"))).getLong("count"));
    }

    @Test
    public void summaryFilterNeedsEveryBitOfItsFlag() throws Exception {
        // Criteria 9 carries flag 6, and an entry must have every bit of it set. Of the flags 5,
        // 0, 6, 5, 0 and 0, only Alice's 6 passes; 5 shares just one of the two bits.
        CommonUtil.executeUpdate("MERGE INTO ADSMSummaryFilterCriteria VALUES (9, 6)");
        JSONObject denyAndExplicit = new JSONObject().put("FILTER_ID", 9).put("FILTER_CRITERIA_ID", 9);
        JSONObject result = rows(800, 11, request(301, 1, 0, 10, 2001, 2002, 2003).put("summaryFilter", denyAndExplicit));
        assertEquals(1, result.getLong("count"));
        assertEquals("D\\Sales\\Reports", result.getJSONObject("resultRows").getJSONArray("alice").getJSONObject(0).get("2003"));
    }

    @Test
    public void countsEachSummaryFilterOfEachTab() {
        // Counts are gathered tab by tab and filter by filter into one list, so the expected list
        // depends on both orders.
        JSONArray tabs = ReportESUtil.getSummaryDashBoardDetails(new JSONObject().put("reportId", 800).put("generationId", 11), RB);
        List<Object> counts = new ArrayList<Object>();
        for (int i = 0; i < tabs.length(); i++) {
            for (Object filter : tabs.getJSONObject(i).getJSONArray("FILTER")) {
                counts.add(((JSONObject) filter).get("COUNT"));
            }
        }
        assertEquals(Arrays.asList(2L, 1L, 3L, 1L, 1L), counts);
        assertEquals("Explicit entries", tabs.getJSONObject(0).getJSONArray("FILTER").getJSONObject(2).get("FILTER_NAME"));
    }

    @Test
    public void nextPageContinuesFromScrollPropsAndAJumpUsesTheStart() throws Exception {
        // Pages count rows, not groups. Range 4 holds Alice's two rows and Bob's two. The second
        // page, continuing from scrollProps at start 4, brings Sales' two rows.
        JSONObject first = rows(800, 11, request(301, 1, 0, 4, 2001, 2002, 2003));
        JSONObject second = rows(800, 11, request(301, 1, 4, 4, 2001, 2002, 2003).put("scrollProps", first.getJSONObject("scrollProps")));
        assertEquals(Arrays.asList("alice", "bob"), first.getJSONArray("primaryColumnList").toList());
        assertEquals(Arrays.asList("sales"), second.getJSONArray("primaryColumnList").toList());
        assertEquals(2, second.getJSONObject("resultRows").getJSONArray("sales").length());
        // Start 2 with range 2 is not where the scroll stopped, so the start index is used
        // instead, and only Bob's rows come back.
        JSONObject jump = rows(800, 11, request(301, 1, 2, 2, 2001, 2002, 2003).put("scrollProps", first.getJSONObject("scrollProps")));
        assertEquals(Arrays.asList("bob"), jump.getJSONArray("primaryColumnList").toList());
    }

    @Test
    public void rowKeyFollowsTheReportIdAndNoIndexCountsZero() throws Exception {
        // These rows link 5 with report 44 and 6 with report 951, and give both a group view
        // configuration for tab 301 on columns 2002 and 2001.
        CommonUtil.executeUpdate("MERGE INTO ADSMReprtRsltViewTypes VALUES (5, 44), (6, 951)");
        CommonUtil.executeUpdate("INSERT INTO ADSMReportGroupViewConfig VALUES (5, 301, '2002', '2001'), (6, 301, '2002', '2001')");
        // An empty search server shows that each report still names its own unique column and
        // counts zero when nothing is indexed.
        HttpServer empty = SearchServer.start(0);
        useServer(empty);
        try {
            // Each pair is a report id and a view id, checked against the key at the same index;
            // report 801 is the only one that uses tab 302.
            int[][] reports = {{44, 5}, {801, 2}, {951, 6}, {957, 4}};
            String[] keys = {"OBJECT_ID", "SHARE_ID", "UNIQUE_ID", "OBJECT_GUID"};
            for (int i = 0; i < reports.length; i++) {
                JSONObject result = rows(reports[i][0], 11, request(reports[i][0] == 801 ? 302 : 301, reports[i][1], 0, 10, 2001, 2002));
                assertEquals(keys[i], result.getString("uniqueColumn"));
                assertEquals(0L, result.get("count"));
            }
            assertEquals(0L, ReportESUtil.getFolderReportResult("alice", "corp", 1L, RB, new JSONObject(), false).get("totalCount"));
        } finally {
            useServer(server);
            empty.stop(0);
        }
    }

    @Test
    public void folderReportHasOwnGroupAndEveryoneEntries() throws Exception {
        JSONObject table = new JSONObject().put("pageNavigateData", new JSONObject().put("startIndex", 0).put("range", 10));
        // Only generation 12's entries appear, and Bob's is the one left out. Staff reaches Alice
        // through Sales, and Everyone appears even though no membership row links it to her.
        Properties result = ReportESUtil.getFolderReportResult("alice", "corp", 1L, RB, table, false);
        assertEquals(3L, result.get("totalCount"));
        List<String> guids = new ArrayList<String>();
        for (Object row : (List) result.get("list")) {
            guids.add((String) ((Map) row).get("OBJECT_GUID"));
        }
        assertEquals(Arrays.asList("staff", "everyone", "alice"), guids);
        // The hierarchy maps each group entry to the chains of groups that lead to it, so staff
        // maps to the chain Sales then Staff.
        Hashtable hierarchy = (Hashtable) result.get("keyVsHierarchyValue");
        assertEquals(Arrays.asList(Arrays.asList("Sales", "Staff")), hierarchy.get("staff"));
        assertEquals(Arrays.asList(Arrays.asList("Everyone")), hierarchy.get("everyone"));
        assertTrue(result.get("generatedTime").toString().startsWith("Jan 2, 1970"));
    }

    @Test
    public void aceRowsOfAListenerWithTheirCount() throws Exception {
        // values collects the multi-valued columns, keyed by GUID and then by attribute id as an
        // Integer.
        Hashtable values = new Hashtable();
        ArrayList attributes = new ArrayList(Arrays.asList(props(2001), props(2002), props(2003), props(2010)));
        // The call reads rows 0 to 4 of generation 11's folder entries, sorted by column 2003.
        // Report 957's listener adds the click text and the 2010 member values.
        ArrayList list = ReportESUtil.getACERows(new PermissionReportListener(957), 11L, "folder", attributes, props(2003), true, 0, 4, values, null, "OBJECT_ID", new JSONObject());
        assertEquals(4, list.size());
        assertEquals("showObject('bob')", ((Hashtable) list.get(0)).get("ONCLICK_TEXT"));
        assertEquals("Alice; Bob", ((Hashtable) ((Hashtable) values.get("sales")).get(2010)).get("valuesStr"));
        // The count ignores the page window and covers all six folder rows of generation 11.
        assertEquals(Integer.valueOf(6), ReportESUtil.getACERowsCount(11L, "folder", null));
    }

    @Test
    public void primaryColumnGroupsOfOneInputAndTheirEntries() throws Exception {
        // Grouping input 3's folder entries in generation 11 by path gives D\\HR and D\\Sales, and
        // D\\HR has a count of 1.
        JSONObject primary = ReportESUtil.getPrimaryViewColumn(803, 3L, 301);
        ArrayList groups = new ArrayList();
        Hashtable counts = new Hashtable();
        ReportESUtil.getPrimaryColumValues(ReportESUtil.getPrimaryColumRetriever("ntfspermissions", 11L, "folder", 3L, null, primary, true, false), primary, groups, new Hashtable(), counts);
        assertEquals(Arrays.asList("D\\HR", "D\\Sales"), groups);
        assertEquals(1, counts.get("D\\HR"));
        // The sub retriever matches the listed path exactly, so input 1's D\\Sales\\Reports row is
        // left out and only Alice's Modify entry remains.
        List<Map<String, Object>> entries = ReportESUtil.getSubReportESRetriever("ntfspermissions", 11L, "folder", 1L, "PATH", new ArrayList(Arrays.asList("D\\Sales")), null, "PATH", true, false)
                .searchAndRetrieveAsList();
        assertEquals(1, entries.size());
        assertEquals("Modify", entries.get(0).get("PERMISSIONS"));
    }

    @Test
    public void resultIsAvailableForALoadedGenerationOnly() {
        // Generation 12 has both a report row and documents; 13 appears neither in the table nor
        // in the index.
        assertTrue(ReportESUtil.isResultAvailableForGenerationId(12L));
        assertFalse(ReportESUtil.isResultAvailableForGenerationId(13L));
    }
}
