/*
 * Runs the mailbox blocks through BlockRunner against a separate JVM process. The
 * O365_EXCH_ONLINE_SHELL parameter holds a command line running exchonline.ExchOnlineShell with
 * the stores folder and a {tenantId} placeholder, and each tenant's mailbox state is kept in one
 * JSON file in that folder. The directory object, its domain and the domain's tenant are inserted
 * once, and the store file is rewritten before every test so each test starts with one Regular
 * mailbox. run resolves a block class in this package, keeps the audit message in a field and
 * returns the status string. mailbox and auditRows read back the store and the attributes of the
 * newest technician audit.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.Assert.assertEquals;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.incident.imworkflow.actions.BlockRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class M365MailboxBlocksTest {

    /**
     * This id is used both as o365UserObjectId and as the key of the only mailbox in the store;
     * any other id, such as nobody, has no mailbox there.
     */
    private static final String MAILBOX = "4f1c2d9e-ann";
    private static Path store;
    private String message;

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("admp.db.url", "jdbc:h2:mem:m365blocks;DB_CLOSE_DELAY=-1");
        Path folder = Files.createTempDirectory("stores");
        // tenant-a1 matches the ADSMO365DomainTenant row below, so this is the file the {tenantId}
        // placeholder must select.
        store = folder.resolve("tenant-a1.json");
        // The command reuses the running JVM's java binary and class path, so the shell class is
        // loaded from the test classes. The row is inserted without column names and depends on
        // the table's column order.
        CommonUtil.executeUpdate("INSERT INTO ADSMSyMParameter VALUES ('O365_EXCH_ONLINE_SHELL', ?)", System.getProperty("java.home") + "/bin/java -cp "
                + System.getProperty("java.class.path") + " exchonline.ExchOnlineShell " + folder + " {tenantId}");
        // The display name, mail address and manager at the end of the row feed the
        // %display_name%, $mail$ and %manager% placeholders checked in the auto-reply test.
        CommonUtil.executeUpdate("INSERT INTO ADSMDirectoryObjects VALUES ('g-ann', 'CN=Ann Lee,DC=corp,DC=example', 'S-1-5-21-1104', 'alee', 1, 'corp.example', 'Ann Lee', 'ann.lee@corp.example', 'bkim')");
        CommonUtil.executeUpdate("INSERT INTO ADSMO365DomainTenant VALUES ('corp.example', 'tenant-a1')");
    }

    @Before
    public void freshStore() throws Exception {
        // Files.writeString replaces the whole file, which drops every key the previous test
        // added.
        Files.writeString(store, "{\"" + MAILBOX + "\": {\"Type\": \"Regular\"}}");
    }

    /**
     * Each setting is split at the first equals sign only, so a value may itself contain one. A
     * setting for o365UserObjectId overrides the default mailbox id put in before the loop.
     */
    private String run(String block, String... settings) throws Exception {
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("objectGuid", "g-ann");
        input.put("executedBy", "7");
        input.put("o365UserObjectId", MAILBOX);
        for (String setting : settings) {
            input.put(setting.split("=", 2)[0], setting.split("=", 2)[1]);
        }
        Properties status = new Properties();
        // The block class is named relative to this test's package. message keeps the first audit
        // entry's text for the assertions that follow the call.
        message = BlockRunner.run(getClass().getPackageName() + "." + block, input, status).getExecutionAudit().get(0).getString("message");
        return status.getProperty("status");
    }

    /**
     * The file is read fresh on each call, so it shows whatever the shell wrote during the last
     * run.
     */
    private static JSONObject mailbox() throws Exception {
        return new JSONObject(Files.readString(store)).getJSONObject(MAILBOX);
    }

    /** The attribute rows of the last technician audit. */
    private static HashMap<Object, Object> auditRows() throws Exception {
        HashMap<Object, Object> rows = new HashMap<Object, Object>();
        // The subquery picks the audit with the highest id. Attribute names become map keys, so if
        // a name repeats only its last value is kept.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT ATTRIB_NAME, ATTRIB_VALUE FROM ADSMTechnicianAuditAttribs WHERE AUDIT_ID = (SELECT MAX(AUDIT_ID) FROM ADSMTechnicianAudit)")) {
            rows.put(row.get("ATTRIB_NAME"), row.get("ATTRIB_VALUE"));
        }
        return rows;
    }

    @Test
    public void convertsToSharedMailboxAndCountsAnUnknownMailboxAsDone() throws Exception {
        assertEquals("true", run("IMConvertM365MailboxToSharedMailboxHandler"));
        assertEquals("Shared", mailbox().get("Type"));
        assertEquals("Shared mailbox", auditRows().get("Mailbox type"));

        // An unknown mailbox still counts as true for conversion, with a message saying the
        // mailbox cannot be found.
        assertEquals("true", run("IMConvertM365MailboxToSharedMailboxHandler", "o365UserObjectId=nobody"));
        assertEquals("Cannot find the Microsoft 365 mailbox of this user.", message);
    }

    @Test
    public void enablesThenDisablesLitigationHold() throws Exception {
        // The duration is kept as a string both in the store and in the audit.
        assertEquals("true", run("IMEnableDisableLitigationHoldHandler", "disable_enable_litigation_hold=enable_litigation_hold", "enable_litigation_hold_duration=365"));
        assertEquals(true, mailbox().get("LitigationHoldEnabled"));
        assertEquals("365", mailbox().get("LitigationHoldDuration"));
        assertEquals("Enabled", auditRows().get("Litigation hold"));
        assertEquals("365", auditRows().get("Litigation hold duration (days)"));

        assertEquals("true", run("IMEnableDisableLitigationHoldHandler", "disable_enable_litigation_hold=disable_litigation_hold"));
        assertEquals(false, mailbox().get("LitigationHoldEnabled"));
        assertEquals("Disabled", auditRows().get("Litigation hold"));

        // With no enable or disable choice at all, the block fails with a generic error message.
        assertEquals("false", run("IMEnableDisableLitigationHoldHandler"));
        assertEquals("An error occurred in the operation.", message);
    }

    @Test
    public void hidesThenShowsInAddressListsAndAuditsTheChosenValue() throws Exception {
        assertEquals("true", run("IMHideUnHideExchAddrListInM365Handler", "O365_hide_unhide_from_address_list=O365_hide_from_address_list"));
        assertEquals(true, mailbox().get("HiddenFromAddressListsEnabled"));
        assertEquals("Enabled", auditRows().get("Hide from address lists"));

        assertEquals("true", run("IMHideUnHideExchAddrListInM365Handler", "O365_hide_unhide_from_address_list=O365_unhide_from_address_list"));
        assertEquals(false, mailbox().get("HiddenFromAddressListsEnabled"));
        assertEquals("Disabled", auditRows().get("Hide from address lists"));

        assertEquals("false", run("IMHideUnHideExchAddrListInM365Handler", "o365UserObjectId=nobody", "O365_hide_unhide_from_address_list=O365_hide_from_address_list"));
        // The previous audit said Disabled, so reading Enabled here shows that the failed run
        // still audits the value it was asked to set.
        assertEquals("Enabled", auditRows().get("Hide from address lists"));
    }

    /**
     * Builds mailbox_auto_reply as a JSON array of label/value objects from alternating arguments;
     * for a,1,b,2 it gives two objects. The closing bracket is appended only after the last pair,
     * so it needs an even, non-zero number of arguments.
     */
    private static String reply(String... pairs) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(new JSONObject().put("label", pairs[i]).put("value", pairs[i + 1])).append(i + 2 < pairs.length ? "," : "]");
        }
        return "mailbox_auto_reply=" + json;
    }

    @Test
    public void schedulesAutoReplyWithTheUsersValuesAndTextKeptExactly() throws Exception {
        // The inside message mixes placeholders with characters that are special inside a
        // double-quoted shell string. The expected text has the placeholders replaced and
        // everything else, including the curly quotes and the newline, delivered unchanged.
        assertEquals("true", run("IMM365AutoReply", reply("IsSendAutoReply", "send",
                "InsideMessage", "%display_name% is away; ask %manager% or $mail$. Costs $5 \"now\" `tick` \u201Cquoted\u201D 100%\nBye",
                "IsAutoReplyTimeBased", "true", "ReplyStartDate", "2027-01-04", "StartHr", "9", "StartMin", "5",
                "ReplyEndDate", "2027-01-08", "EndHr", "17", "EndMin", "30",
                "IsSendOutsideMsg", "true", "IsSendExcludeSenders", "true", "OutsideMessage", "Out until 8 January.")));
        JSONObject mailbox = mailbox();
        assertEquals("Scheduled", mailbox.get("AutoReplyState"));
        // The date is joined with a zero-padded hour and minute, so StartHr 9 and StartMin 5
        // become 09:05:00.
        assertEquals("2027-01-04 09:05:00", mailbox.get("StartTime"));
        assertEquals("2027-01-08 17:30:00", mailbox.get("EndTime"));
        assertEquals("Ann Lee is away; ask bkim or ann.lee@corp.example. Costs $5 \"now\" `tick` \u201Cquoted\u201D 100%\nBye", mailbox.get("InternalMessage"));
        assertEquals("Out until 8 January.", mailbox.get("ExternalMessage"));
        // Sending outside replies with excluded senders must set ExternalAudience to Known.
        assertEquals("Known", mailbox.get("ExternalAudience"));
    }

    @Test
    public void enablesOrDisablesAutoReplyAndReportsAnUnknownMailbox() throws Exception {
        // Without a schedule and without outside replies, the state must be Enabled and the
        // external audience None.
        assertEquals("true", run("IMM365AutoReply", reply("IsSendAutoReply", "send", "InsideMessage", "Away",
                "IsAutoReplyTimeBased", "false", "IsSendOutsideMsg", "false")));
        assertEquals("Enabled", mailbox().get("AutoReplyState"));
        assertEquals("None", mailbox().get("ExternalAudience"));

        // Turning the reply off must clear both messages to JSON null in the store.
        assertEquals("true", run("IMM365AutoReply", reply("IsSendAutoReply", "no")));
        assertEquals("Disabled", mailbox().get("AutoReplyState"));
        assertEquals(JSONObject.NULL, mailbox().get("InternalMessage"));
        assertEquals(JSONObject.NULL, mailbox().get("ExternalMessage"));

        assertEquals("false", run("IMM365AutoReply", "o365UserObjectId=nobody", reply("IsSendAutoReply", "no")));
        // Unlike conversion, an unknown mailbox fails here, and the message starts with a newline
        // before the error text.
        assertEquals("\nMicrosoft 365 error: The user object was not found in Microsoft 365.", message);
    }

    @Test
    public void escapesWhatEndsOrExpandsADoubleQuotedString() {
        // The backtick is the escape character. A double quote, a dollar sign, a backtick and each
        // curly double quote each get one put in front, while a newline becomes `n and a carriage
        // return becomes `r.
        assertEquals("a`\"b`$c``d`n`r`\u201Ce`\u201D", CommonUtil.getPowerShellEscapedValue("a\"b$c`d\n\r\u201Ce\u201D"));
    }
}
