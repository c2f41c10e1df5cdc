/*
 * Seeds actions, two roles, two technicians and one export password into an in-memory H2 database,
 * then starts the web server once for the whole class. The tests fetch /export.do through cookie
 * clients signed in as admin, viewer or helper. They check the CSV text and headers, that a PDF is
 * encrypted with the signed-in technician's stored export password, and that a stored password for
 * admin turns the CSV download into a password-protected zip. They also check the status codes for
 * refused requests. The seed isn't repeated per test, so rows added by one test remain for the
 * others.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebAppServer;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExportActionTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The inserts below run before the server starts, against the same named memory database
        // that DB_CLOSE_DELAY=-1 keeps alive.
        System.setProperty("admp.db.url", "jdbc:h2:mem:exportActionTest;DB_CLOSE_DELAY=-1");
        CommonUtil.executeUpdate("INSERT INTO ADSMActions (ACTION_ID, ACTION_NAME) VALUES (101, 'Reset password'), (102, 'Unlock user')");
        CommonUtil.executeUpdate("INSERT INTO ADSMRole (ROLE_ID, ROLE_NAME, DESCRIPTION) VALUES (10, 'Helpdesk', 'Resets, unlocks'), (11, 'Viewer', 'Views roles')");
        // Role 11 holds action 8102, which gets no ADSMActions row here, yet its name appears as
        // "View security roles" in the CSV below.
        CommonUtil.executeUpdate("INSERT INTO ADSMRoleActions VALUES (10, 101), (10, 102), (11, 8102)");
        CommonUtil.executeUpdate("INSERT INTO ADSMTechnician (LOGIN_ID, LOGIN_NAME) VALUES (1000, 'viewer'), (1001, 'helper')");
        CommonUtil.executeUpdate("INSERT INTO ADSMTechnicianRoles VALUES (1000, 11, 'example.test'), (1001, 10, 'example.test')");
        // Only viewer (1000) has an export password; helper has none.
        CommonUtil.executeUpdate("INSERT INTO ADSMExportSettings VALUES (1000, 'View-Pass')");
        server = WebAppServer.start();
        base = WebAppServer.baseUrl(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpClient signIn(String loginName) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Asserting 200 makes a failed sign-in stop the test right there instead of surfacing
        // later as a 403.
        assertEquals(200, get(client, "/signIn?loginName=" + loginName).statusCode());
        return client;
    }

    private static HttpResponse<byte[]> get(HttpClient client, String path) throws Exception {
        // Bodies are read as bytes, so the PDF and zip downloads arrive unaltered.
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void exportsTemplatesPlainOrProtectedByTheTechniciansPassword() throws Exception {
        HttpClient admin = signIn("admin");
        HttpResponse<byte[]> csv = get(admin, "/export.do?toolID=templateListReport&reportType=csv");
        assertEquals("text/csv;charset=UTF-8", csv.headers().firstValue("Content-Type").get());
        // Rows end with CRLF, there is one row per role and action pair, and a description
        // containing a comma is quoted.
        assertEquals("Template Name,Description,Action\r\nHelpdesk,\"Resets, unlocks\",Reset password\r\nHelpdesk,\"Resets, unlocks\",Unlock user\r\n"
                + "Viewer,Views roles,View security roles\r\n", new String(csv.body(), StandardCharsets.UTF_8));

        // Viewer exports template 10 (Helpdesk), not the template of his own role 11.
        byte[] pdf = get(signIn("viewer"), "/export.do?toolID=templateReport&reportType=pdf&templateId=10").body();
        try {
            // Opening the PDF without a password must throw InvalidPasswordException; reaching
            // fail means it wasn't encrypted.
            Loader.loadPDF(pdf).close();
            fail("the PDF opened without its password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument doc = Loader.loadPDF(pdf, "View-Pass")) {
            String text = new PDFTextStripper().getText(doc);
            // The extracted text must hold Helpdesk's row and none of the Viewer template's
            // actions.
            assertTrue(text, text.contains("Helpdesk Resets, unlocks Unlock user") && !text.contains("View security roles"));
        }

        // Once admin (id 1) has a password, the same CSV request comes back as a zip attachment
        // named after toolID.
        CommonUtil.executeUpdate("INSERT INTO ADSMExportSettings VALUES (1, 'Adm1n-Pass')");
        HttpResponse<byte[]> zip = get(admin, "/export.do?toolID=templateListReport&reportType=csv");
        assertEquals("attachment; filename=\"templateListReport.zip\"", zip.headers().firstValue("Content-Disposition").get());
        // The zip4j stream decrypts with the password; the single entry must match the plain CSV
        // fetched earlier byte for byte.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()), "Adm1n-Pass".toCharArray())) {
            assertEquals("templateListReport.csv", in.getNextEntry().getFileName());
            assertEquals(new String(csv.body(), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void otherOrMissingToolOrTechnicianWithoutTheActionIsForbidden() throws Exception {
        HttpClient admin = signIn("admin");
        // A missing toolID and an unknown one are both answered with 403.
        assertEquals(403, get(admin, "/export.do?reportType=csv").statusCode());
        assertEquals(403, get(admin, "/export.do?toolID=otherReport&reportType=csv").statusCode());
        HttpClient helper = signIn("helper");
        // Helper's role 10 holds only actions 101 and 102, so both reports are refused.
        assertEquals(403, get(helper, "/export.do?toolID=templateReport&reportType=csv&templateId=10").statusCode());
        assertEquals(403, get(helper, "/export.do?toolID=templateListReport&reportType=csv").statusCode());
        // the view action allows the one template only
        assertEquals(403, get(signIn("viewer"), "/export.do?toolID=templateListReport&reportType=csv").statusCode());
    }

    @Test
    public void unknownTemplateOrFormatIsRefused() throws Exception {
        HttpClient admin = signIn("admin");
        // With an allowed tool, an unseeded template id gives 404 and an unsupported reportType
        // gives 400.
        assertEquals(404, get(admin, "/export.do?toolID=templateReport&reportType=csv&templateId=99").statusCode());
        assertEquals(400, get(admin, "/export.do?toolID=templateReport&reportType=xls&templateId=10").statusCode());
    }
}
