/*
 * Runs the notification block through BlockRunner against an in-memory H2 database and a GreenMail
 * SMTP server on a loopback port, then checks what mail arrived. Directory objects and templates
 * are inserted once for the class. The mail server parameters are merged again before every test
 * because each rule instance gets its own port. run builds the block input and returns only the
 * first execution audit entry, and body sends template 1 and returns the text of the newest
 * message. Placeholders such as %display_name% and %manager% are expected to be filled from the
 * directory row, and an unknown one is left as written.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.Assert.assertEquals;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.incident.imworkflow.actions.BlockRunner;

import java.util.HashMap;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class IMNotificationHandlerTest {

    /**
     * Port 0 with dynamicPort lets the SMTP server take a free port for each test; mailServer
     * reads that port back and stores it as MAIL_PORT.
     */
    @Rule
    public GreenMailRule mail = new GreenMailRule(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @BeforeClass
    public static void data() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so the rows inserted here are still there when the tests run.
        System.setProperty("admp.db.url", "jdbc:h2:mem:notification;DB_CLOSE_DELAY=-1");
        System.setProperty("server.home", "target");
        // Joe's MANAGER is stored as ABoss while Ann's account is aboss, and the first test
        // expects Joe's %manager% to become Ann's distinguished name, so the lookup must ignore
        // case. Kim's manager matches no account, and Max has none.
        String object = "INSERT INTO ADSMDirectoryObjects (OBJECT_GUID, DISTINGUISHED_NAME, SAM_ACCOUNT_NAME, OBJECT_TYPE, DOMAIN_NAME, DISPLAY_NAME, MANAGER) VALUES (?, ?, ?, 1, 'test.local', ?, ?)";
        CommonUtil.executeUpdate(object, "g-boss", "CN=Ann Boss,DC=test,DC=local", "aboss", "Ann Boss", null);
        CommonUtil.executeUpdate(object, "g-joe", "CN=Joe,DC=test,DC=local", "joe", "Joe Doe", "ABoss");
        CommonUtil.executeUpdate(object, "g-kim", "CN=Kim,DC=test,DC=local", "kim", "Kim Lee", "gone");
        CommonUtil.executeUpdate(object, "g-max", "CN=Max,DC=test,DC=local", "max", "Max Roe", null);
        // Template 1 has two recipients separated by a comma and a space, and each must get its
        // own copy. Template 2 uses %unknown%, which must come through unchanged.
        String template = "INSERT INTO ADSMNotificationTemplate (TEMPLATE_ID, TEMPLATE_NAME, SUBJECT, MESSAGE, RECIPIENTS) VALUES (?, ?, ?, ?, ?)";
        CommonUtil.executeUpdate(template, 1, "New user", "Welcome %display_name%", "Manager: %manager%.", "hr@test.local, it@test.local");
        CommonUtil.executeUpdate(template, 2, "Audit", "Changed %sam_account_name%", "%unknown% done", "audit@test.local");
    }

    @Before
    public void mailServer() throws Exception {
        // MERGE with KEY (PARAM_NAME) inserts or overwrites each parameter. This restores
        // MAIL_SERVER after the failure test blanks it, and it writes the new port for this test's
        // rule instance.
        CommonUtil.executeUpdate("MERGE INTO ADSMSyMParameter KEY (PARAM_NAME) VALUES ('MAIL_SERVER', '127.0.0.1'), ('MAIL_PORT', ?), ('MAIL_SENDER', 'admin@test.local')",
                String.valueOf(mail.getSmtp().getPort()));
    }

    /**
     * executedBy is fixed and notificationTemplateIds is a JSON array of id strings. The overall
     * outcome is put into status under the key status as the string true or false.
     */
    private JSONObject run(String guid, String templateIds, Properties status) throws Exception {
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("objectGuid", guid);
        input.put("executedBy", "7");
        input.put("notificationTemplateIds", templateIds);
        return BlockRunner.run(IMNotificationHandler.class.getName(), input, status).getExecutionAudit().get(0);
    }

    /**
     * body may be called twice in one test, so it takes the newest message rather than the first.
     * Both copies of template 1 carry the same body.
     */
    private String body(String guid) throws Exception {
        Properties status = new Properties();
        run(guid, "[\"1\"]", status);
        assertEquals("true", status.get("status"));
        MimeMessage[] received = mail.getReceivedMessages();
        return GreenMailUtil.getBody(received[received.length - 1]);
    }

    @Test
    public void sendsEachTemplateToItsRecipientsWithTheManagersDn() throws Exception {
        Properties status = new Properties();
        // Two template ids still give one audit entry, with status 2. Its props list the template
        // names joined by a comma, in the order the ids were given.
        JSONObject audit = run("g-joe", "[\"1\",\"2\"]", status);
        assertEquals("true", status.get("status"));
        assertEquals(2, audit.getInt("status"));
        assertEquals("New user,Audit", audit.getJSONObject("props").get("admp.admin.notification_profile.profile_name.heading_notification_template"));
        // Messages are looked up by recipient address. The sender must come from MAIL_SENDER, and
        // the subject placeholders must be filled from Joe's row.
        MimeMessage hr = mail.getReceivedMessagesForDomain("hr@test.local")[0];
        assertEquals("Welcome Joe Doe", hr.getSubject());
        assertEquals("admin@test.local", hr.getFrom()[0].toString());
        assertEquals("Manager: CN=Ann Boss,DC=test,DC=local.", GreenMailUtil.getBody(hr));
        assertEquals("Manager: CN=Ann Boss,DC=test,DC=local.", GreenMailUtil.getBody(mail.getReceivedMessagesForDomain("it@test.local")[0]));
        MimeMessage auditMail = mail.getReceivedMessagesForDomain("audit@test.local")[0];
        assertEquals("Changed joe", auditMail.getSubject());
        assertEquals("%unknown% done", GreenMailUtil.getBody(auditMail));
    }

    @Test
    public void managerIsTheStoredNameWithoutADnAndEmptyWithoutAManager() throws Exception {
        // Kim's stored manager matches no account, so the raw stored value appears. Max's null
        // manager must produce an empty string, not the word null.
        assertEquals("Manager: gone.", body("g-kim"));
        assertEquals("Manager: .", body("g-max"));
    }

    @Test
    public void failsWithoutSendingWhenNoMailServerOrAnUnknownTemplate() throws Exception {
        Properties status = new Properties();
        // Template 2 exists but 99 does not. No mail may be sent at all, so the unknown id must be
        // caught before template 2 goes out.
        JSONObject audit = run("g-joe", "[\"2\",\"99\"]", status);
        assertEquals("false", status.get("status"));
        assertEquals("No notification template is stored with the id 99", audit.getString("message"));
        // An empty MAIL_SERVER value is enough to count as no server. The next test's mailServer
        // merge puts the value back.
        CommonUtil.executeUpdate("UPDATE ADSMSyMParameter SET PARAM_VALUE = '' WHERE PARAM_NAME = 'MAIL_SERVER'");
        audit = run("g-joe", "[\"1\"]", status);
        assertEquals("false", status.get("status"));
        // The missing-server case gives audit status 3. The final count of zero covers both runs,
        // so neither one sent anything.
        assertEquals(3, audit.getInt("status"));
        assertEquals("No mail server is configured. Please configure the server settings.", audit.getString("message"));
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
