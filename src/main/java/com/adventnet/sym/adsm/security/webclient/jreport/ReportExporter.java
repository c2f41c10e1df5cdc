/*
 * Exports role templates as a downloadable CSV or PDF. generateReport checks the format and
 * queries roles joined to their actions, either every role or the one named by templateId. It
 * builds a header row plus one string row per query row, then renders a CSV or a paged A4 PDF
 * through pdf and wrap. The password held by the instance decides whether the PDF is encrypted or
 * the CSV is put inside an AES-encrypted zip.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Writes a security role template report (templateListReport: every template; templateReport: the
 * template of the request's templateId) to the response as CSV or PDF, one row a template's action.
 * With a password the PDF is encrypted with it and the CSV goes inside a zip encrypted with it.
 */
public class ReportExporter {

    /**
     * The left joins keep a role with no actions as one row whose action cell is empty.
     */
    private static final String TEMPLATE_SQL = "SELECT r.ROLE_NAME, r.DESCRIPTION, a.ACTION_NAME FROM ADSMRole r"
            + " LEFT JOIN ADSMRoleActions ra ON ra.ROLE_ID = r.ROLE_ID LEFT JOIN ADSMActions a ON a.ACTION_ID = ra.ACTION_ID";
    /**
     * This order must match the three header labels built in generateReport.
     */
    private static final String[] COLUMNS = {"ROLE_NAME", "DESCRIPTION", "ACTION_NAME"};
    /**
     * PDF layout in points: the text size, the distance between lines, and the margin on every
     * side.
     */
    private static final float FONT_SIZE = 10, LEADING = 13, MARGIN = 40;

    /**
     * Null leaves both formats unencrypted; otherwise the same password is used for the PDF and
     * the zip.
     */
    private final String password;

    /** The format is the reportType given to generateReport; a null password leaves the file plain. */
    public ReportExporter(String reportType, String password) {
        this.password = password;
    }

    public void generateReport(HttpServletRequest request, HttpServletResponse response, HttpSession session, String toolID, String reportType) {
        try {
            // Any format other than exactly lowercase csv or pdf is refused with 400 before any
            // query runs.
            if (!"csv".equals(reportType) && !"pdf".equals(reportType)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            boolean oneTemplate = "templateReport".equalsIgnoreCase(toolID);
            // A missing or non-numeric templateId becomes -1, which matches no role unless one has
            // that id, and so leads to 404.
            List<HashMap<String, Object>> rows = oneTemplate
                    ? CommonUtil.executeQuery(TEMPLATE_SQL + " WHERE r.ROLE_ID = ? ORDER BY a.ACTION_NAME", NumberUtils.toLong(request.getParameter("templateId"), -1))
                    : CommonUtil.executeQuery(TEMPLATE_SQL + " ORDER BY r.ROLE_NAME, r.ROLE_ID, a.ACTION_NAME");
            // An empty list report is still produced with only the header row; only a
            // single-template request answers 404.
            if (rows.isEmpty() && oneTemplate) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            List<String[]> table = new ArrayList<String[]>();
            table.add(new String[] {rb.getString("ads.security.role.template.name"), rb.getString("ads.security.role.template.description"),
                    rb.getString("ads.security.role.template.action")});
            for (HashMap<String, Object> row : rows) {
                String[] cells = new String[COLUMNS.length];
                for (int i = 0; i < cells.length; i++) {
                    // Null cells, such as the action of a role without actions, become empty
                    // strings, so escaping and wrapping never see null.
                    cells[i] = Objects.toString(row.get(COLUMNS[i]), "");
                }
                table.add(cells);
            }
            String extension = reportType;
            byte[] file;
            if ("pdf".equals(reportType)) {
                file = pdf(rb.getString(oneTemplate ? "ads.security.role.template.report" : "ads.security.role.template.list_report"), table);
                response.setContentType("application/pdf");
            } else {
                StringBuilder csv = new StringBuilder();
                for (String[] cells : table) {
                    for (int i = 0; i < cells.length; i++) {
                        // escapeCsv quotes a cell that contains a comma, quote or line break and
                        // doubles its quotes, so a description with commas stays in one column.
                        csv.append(i > 0 ? "," : "").append(StringEscapeUtils.escapeCsv(cells[i]));
                    }
                    csv.append("\r\n");
                }
                file = csv.toString().getBytes(StandardCharsets.UTF_8);
                response.setContentType("text/csv;charset=UTF-8");
                // With a password the CSV is zipped, and both the extension and the content type
                // change to zip before the headers are written.
                if (password != null) {
                    file = zip(toolID + ".csv", file);
                    extension = "zip";
                    response.setContentType("application/zip");
                }
            }
            // The file name comes from toolID, e.g. templateReport.pdf or templateListReport.zip.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + toolID + "." + extension + "\"");
            response.setContentLength(file.length);
            response.getOutputStream().write(file);
        } catch (Exception ex) {
            // Any failure, including I/O on the response, is rethrown unchecked with the tool id
            // in the message.
            throw new IllegalStateException("export of " + toolID + " failed", ex);
        }
    }

    /** A title, then the table in three columns, the header bold; cells wrap within their column. */
    private byte[] pdf(String title, List<String[]> table) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont plain = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            PDPageContentStream content = null;
            float y = 0;
            // r starts at -1: row -1 is the title alone across the full width, row 0 is the header
            // and later rows are data. Both rows with r < 1 are bold.
            for (int r = -1; r < table.size(); r++) {
                String[] cells = r < 0 ? new String[] {title} : table.get(r);
                PDFont font = r < 1 ? bold : plain;
                // On A4 (about 595 points wide) with 40-point margins, three columns get about
                // 171.8 points each; the 6-point allowance below keeps text off the next column.
                float cellWidth = width / cells.length;
                List<List<String>> lines = new ArrayList<List<String>>();
                int height = 1;
                for (String cell : cells) {
                    lines.add(wrap(cell, font, cellWidth - 6));
                    height = Math.max(height, lines.get(lines.size() - 1).size());
                }
                // A new page starts before the first row and whenever the row's tallest cell would
                // drop below the bottom margin, so a row is never split across pages.
                if (content == null || y - height * LEADING < MARGIN) {
                    if (content != null) {
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    content = new PDPageContentStream(doc, page);
                    // y is the top of the next row, and each text line's baseline sits one more
                    // LEADING below it.
                    y = PDRectangle.A4.getHeight() - MARGIN;
                }
                for (int c = 0; c < lines.size(); c++) {
                    for (int l = 0; l < lines.get(c).size(); l++) {
                        content.beginText();
                        content.setFont(font, FONT_SIZE);
                        content.newLineAtOffset(MARGIN + c * cellWidth, y - (l + 1) * LEADING);
                        content.showText(lines.get(c).get(l));
                        content.endText();
                    }
                }
                // A row whose longest cell wraps to 3 lines moves y down 3 × 13 + 4 = 43 points.
                y -= height * LEADING + 4;
            }
            // content is never null here, because the title row always opens the first page.
            content.close();
            if (password != null) {
                // The same password serves as owner and user password, and the default
                // AccessPermission grants every permission.
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                // protect only registers the policy and the encryption happens during save, so
                // this must come before doc.save.
                policy.setEncryptionKeyLength(256);
                doc.protect(policy);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The text's lines within the width; characters the standard font lacks show as '?'. */
    private static List<String> wrap(String text, PDFont font, float width) throws IOException {
        List<String> lines = new ArrayList<String>();
        String line = "";
        // Characters outside whitespace, printable ASCII and Latin-1 become '?' because the
        // standard Helvetica font cannot encode them for showText. The text is then split on runs
        // of whitespace.
        for (String word : text.replaceAll("[^\\s\\x20-\\x7E\\xA0-\\xFF]", "?").trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            // getStringWidth gives thousandths of the font size, hence / 1000 * FONT_SIZE. A word
            // wider than the cell is still placed alone on its own line and is not broken.
            if (!line.isEmpty() && font.getStringWidth(longer) / 1000 * FONT_SIZE > width) {
                lines.add(line);
                longer = word;
            }
            line = longer;
        }
        // The last line is always added, so an empty or blank cell yields one empty line and every
        // cell takes at least one line.
        lines.add(line);
        return lines;
    }

    private byte[] zip(String fileName, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(fileName);
        parameters.setEncryptFiles(true);
        // Each entry is encrypted with AES using the password given to the stream below.
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        // zip is only reached when password is non-null, so toCharArray cannot meet null here.
        try (ZipOutputStream zip = new ZipOutputStream(out, password.toCharArray())) {
            zip.putNextEntry(parameters);
            zip.write(data);
            zip.closeEntry();
        }
        // Closing the zip stream at the end of the try block finishes the archive, so the bytes
        // are read only after that.
        return out.toByteArray();
    }
}
