/*
 * Runs the remove-from-all-groups block against an UnboundID in-memory LDAP server that serves two
 * naming contexts on one loopback port, with domain and object rows in an in-memory H2 database.
 * All three domain rows point at that same server, and one of them pairs the corp administrator DN
 * with a password the directory is expected to refuse. The directory is reloaded before every
 * test, so each test starts from the same memberships whatever earlier tests removed. Groups in
 * the object's own domain must be changed at once, while a group of the other domain is handed to
 * a background task queue and changed only when that queue runs.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.incident.imworkflow.actions.BlockRunner;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class IMRemoveUserFromAllGroupsHandlerTest {

    private static final String CORP = "CN=Users,DC=corp,DC=example";
    private static final String ALICE = "CN=Alice Moss," + CORP;
    private static final String LEADS = "CN=Project Leads," + CORP;
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        System.setProperty("admp.db.url", "jdbc:h2:mem:removeFromAllGroups;DB_CLOSE_DELAY=-1");
        // One server holds both base DNs, so a single port serves the corp and emea domains.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example", "DC=emea,DC=example");
        // A null schema turns off schema checking, so entries and attributes need no schema
        // definitions.
        config.setSchema(null);
        // Port 0 lets the listener pick a free port. It is read back after startListening and
        // written into every domain row.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        int port = directory.getListenPort();
        String domain = "INSERT INTO ADSMDomainConfig (DOMAIN_NAME, DEFAULT_NAMING_CONTEXT, DC_NAME, DC_PORT, USER_NAME, PASSWORD) VALUES (?, ?, 'localhost', ?, ?, ?)";
        CommonUtil.executeUpdate(domain, "corp.example", "DC=corp,DC=example", port, "CN=Administrator," + CORP, "corp-secret");
        CommonUtil.executeUpdate(domain, "emea.example", "DC=emea,DC=example", port, "CN=Administrator,CN=Users,DC=emea,DC=example", "emea-secret");
        // wrongbind.example reuses the corp naming context and administrator DN but with a
        // different password. Its objects therefore resolve to the same entries while the bind
        // fails.
        CommonUtil.executeUpdate(domain, "wrongbind.example", "DC=corp,DC=example", port, "CN=Administrator," + CORP, "not-the-password");
        String object = "INSERT INTO ADSMDirectoryObjects (OBJECT_GUID, DISTINGUISHED_NAME, SAM_ACCOUNT_NAME, OBJECT_TYPE, DOMAIN_NAME) VALUES (?, ?, ?, ?, ?)";
        CommonUtil.executeUpdate(object, "alice", ALICE, "amoss", 1, "corp.example");
        CommonUtil.executeUpdate(object, "bob", "CN=Bob Lane," + CORP, "blane", 1, "corp.example");
        CommonUtil.executeUpdate(object, "leads", LEADS, "leads", 2, "corp.example");
        // alice-wrongbind carries Alice's DN under the wrongbind domain, so the refused-bind test
        // aims at a real entry that still has its groups.
        CommonUtil.executeUpdate(object, "alice-wrongbind", ALICE, "amoss", 1, "wrongbind.example");
    }

    @AfterClass
    public static void stopDirectory() {
        // The true argument closes any open client connections as well as the listener.
        directory.shutDown(true);
    }

    @Before
    public void loadDirectory() throws Exception {
        // The true flag clears the existing entries before the import, which undoes the changes
        // made by the previous test.
        directory.importFromLDIF(true, "stubs/ldap/forest.ldif");
    }

    /**
     * No list of groups is passed; the block is expected to find every group of the object by
     * itself.
     */
    private JSONObject run(String objectGuid, Properties status) throws Exception {
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("objectGuid", objectGuid);
        input.put("executedBy", "7");
        return BlockRunner.run(IMRemoveUserFromAllGroupsHandler.class.getName(), input, status).getExecutionAudit().get(0);
    }

    @Test
    public void groupLeavesBothItsGroups() throws Exception {
        Properties status = new Properties();
        // A group object is also removed from the groups it belongs to, and the removed names
        // appear in the props text as Removed:[...]. The last assertion checks that the group's
        // own members stay untouched.
        JSONObject audit = run("leads", status);
        assertEquals("true", status.get("status"));
        assertEquals("Successfully modified.", audit.getString("message"));
        assertEquals("Removed:[All Staff, Managers]", audit.getJSONObject("props").get("admp.audit.display_text.removed"));
        directory.assertValueMissing("CN=Managers," + CORP, "member", LEADS);
        directory.assertValueMissing("CN=All Staff," + CORP, "member", LEADS);
        directory.assertValueExists(LEADS, "member", ALICE);
    }

    @Test
    public void groupOfTheOtherDomainIsLeftThroughTheQueue() throws Exception {
        Properties status = new Properties();
        // Alice's corp groups are removed directly. Her group in the emea context must produce
        // exactly one queued task.
        JSONObject audit = run("alice", status);
        List<HashMap<String, Object>> queued = CommonUtil.executeQuery("SELECT * FROM ADSMBackgroundTaskQueue");
        assertEquals(1, queued.size());
        HashMap<String, Object> row = queued.get(0);
        assertEquals("true", status.get("status"));
        assertTrue(audit.getString("message").startsWith("The user was removed from all groups. Removals from groups of other domains"));
        // The audit message ends with a link whose hash path and visible text both carry the
        // queued row's TASK_QUEUE_ID.
        assertTrue(audit.getString("message").endsWith("<a href=\"#delayedTask/memberOf/" + row.get("TASK_QUEUE_ID") + "\">" + row.get("TASK_QUEUE_ID") + "</a>"));
        for (String group : new String[] {"Sales", "VPN Users", "Project Leads"}) {
            directory.assertValueMissing("CN=" + group + "," + CORP, "member", ALICE);
        }
        // OBJECT_ID of the queued row is the technician audit id written for this run, which ties
        // the task to its audit.
        Object auditId = CommonUtil.executeQuery("SELECT AUDIT_ID FROM ADSMTechnicianAudit WHERE OBJECT_GUID = 'alice'").get(0).get("AUDIT_ID");
        assertEquals(auditId, row.get("OBJECT_ID"));
        assertEquals("Remove from all groups", row.get("ACTION_NAME"));
        assertEquals("admp.mgmt.delayed_task.event_driven_automation_task", row.get("SOURCE_ACTION"));
        assertTrue(row.get("QUEUED_TIME") != null);

        // Only after waiting for the queue is Alice gone from EMEA Partners. The Administrator
        // member still being there shows that only her value was removed, and the queue row must
        // end with STATUS 2.
        BGTaskUtil.waitForQueuedTasks();
        String partners = "CN=EMEA Partners,CN=Users,DC=emea,DC=example";
        directory.assertValueMissing(partners, "member", ALICE);
        directory.assertValueExists(partners, "member", "CN=Administrator,CN=Users,DC=emea,DC=example");
        assertEquals(2, CommonUtil.executeQuery("SELECT STATUS FROM ADSMBackgroundTaskQueue").get(0).get("STATUS"));
    }

    @Test
    public void userInThePrimaryGroupOnly() throws Exception {
        Properties status = new Properties();
        // Bob belongs to no group beyond his primary one. The run still succeeds, and its Member
        // Of audit attribute records why nothing changed.
        JSONObject audit = run("bob", status);
        assertEquals("true", status.get("status"));
        assertEquals("The user was removed from all groups.", audit.getString("message"));
        assertEquals("The user is not part of any group other than the primary group.", CommonUtil.executeQuery("SELECT ATTRIB_VALUE FROM ADSMTechnicianAuditAttribs A"
                + " JOIN ADSMTechnicianAudit T ON A.AUDIT_ID = T.AUDIT_ID WHERE T.OBJECT_GUID = 'bob' AND A.ATTRIB_NAME = 'Member Of'").get(0).get("ATTRIB_VALUE"));
    }

    @Test
    public void refusedBindFailsAndChangesNothing() throws Exception {
        Properties status = new Properties();
        // The refused bind must fail before any modification, so Sales still lists Alice.
        JSONObject audit = run("alice-wrongbind", status);
        assertEquals("false", status.get("status"));
        assertEquals("Removing the object from its groups failed.", audit.getString("message"));
        directory.assertValueExists("CN=Sales," + CORP, "member", ALICE);
    }
}
