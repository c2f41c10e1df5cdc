/*
 * Opens a new JDBC connection on each call. The first time a URL is seen in this JVM, it brings
 * the schema up to date by running each bundled script whose first table is missing. executeQuery,
 * executeUpdate and executeInsert all go through getConnection and prepare, binding params in
 * order to the ? marks and closing the connection afterwards. READY_URLS is the only shared
 * mutable state and is guarded by its own lock. Both Persistence getters return one shared object.
 * The file also escapes text for PowerShell strings.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's database: its URL is the system property admp.db.url; the SQL scripts in SCRIPTS
 * are run, in order, when the first table that each creates is absent.
 */
public class CommonUtil {

    /**
     * Scripts run in this order. A script is skipped as a whole when its first CREATE TABLE names
     * a table that already exists, so tables added later in the same script are not created on
     * such a database.
     */
    static final String[] SCRIPTS = {
            "db/base.sql",
            "db/notification.sql",
            "db/export.sql",
            "db/delayedtask.sql",
            "db/m365.sql",
            "db/reports.sql",
            "db/workflow.sql",
    };

    private static final Persistence PERSISTENCE = new Persistence();
    /**
     * URLs whose setup has finished or is under way in this JVM. A URL is removed again when its
     * setup fails.
     */
    private static final Set<String> READY_URLS = new HashSet<String>();

    public static Persistence getPersistence(boolean... cached) {
        return PERSISTENCE;
    }

    public static Persistence getCachedPersistence() {
        return PERSISTENCE;
    }

    public static Connection getConnection() throws SQLException {
        // Without the system property, an embedded H2 database under ./data is used.
        String url = System.getProperty("admp.db.url", "jdbc:h2:./data/admp;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
        Connection con = DriverManager.getConnection(url, "sa", "");
        // Holding the lock makes concurrent first connections wait until setup ends, so none sees
        // a half-built schema. add returns false for a URL already present, which skips the
        // scripts.
        synchronized (READY_URLS) {
            if (READY_URLS.add(url)) {
                try {
                    for (String script : SCRIPTS) {
                        runScriptIfTablesAbsent(con, script);
                    }
                } catch (SQLException | IOException ex) {
                    // Removing the URL lets the next getConnection retry the setup. The connection
                    // is closed because it is never handed back.
                    READY_URLS.remove(url);
                    con.close();
                    throw new SQLException("database setup failed: " + ex.getMessage(), ex);
                }
            }
        }
        return con;
    }

    private static void runScriptIfTablesAbsent(Connection con, String script) throws SQLException, IOException {
        String sql;
        try (InputStream in = CommonUtil.class.getClassLoader().getResourceAsStream(script)) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each script must hold a CREATE TABLE. Its first table name, upper-cased to match how
        // unquoted names appear in the metadata, decides whether the script runs.
        Matcher table = Pattern.compile("CREATE TABLE (\\w+)", Pattern.CASE_INSENSITIVE).matcher(sql);
        table.find();
        try (ResultSet rs = con.getMetaData().getTables(null, null, table.group(1).toUpperCase(Locale.ROOT), null)) {
            if (rs.next()) {
                return;
            }
        }
        try (Statement st = con.createStatement()) {
            // Whole-line -- comments are stripped first. Statements are then split only at a
            // semicolon that ends a line, so a semicolon inside a line stays in its statement.
            // Blank pieces, such as the one after the last semicolon, are skipped.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                if (!statement.isBlank()) {
                    st.execute(statement);
                }
            }
        }
    }

    /** The rows of a query, each a map of upper-case column names to values. */
    public static List<HashMap<String, Object>> executeQuery(String sql, Object... params) throws SQLException {
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Keys are labels, upper-cased: an alias "as total" reads as TOTAL, and two
                    // columns with the same label keep only the later value.
                    row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Runs an insert, update or delete; gives the count of rows changed. */
    public static int executeUpdate(String sql, Object... params) throws SQLException {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** Runs an insert into a table whose key is generated; gives that key. */
    public static Long executeInsert(String sql, Object... params) throws SQLException {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The first generated key is taken. An insert that generates none leaves the
                // result set empty, and getLong then throws.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        // Generated keys are requested on every statement so that executeInsert can read them.
        // Parameters bind 1-based, in the order given.
        PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** The value made safe inside a double-quoted PowerShell string: a backtick before each character that would end the string or expand in it, and line breaks as `n and `r. */
    public static String getPowerShellEscapedValue(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\n' || c == '\r') {
                out.append(c == '\n' ? "`n" : "`r");
            } else {
                // The backtick itself, $, the straight double quote and the three typographic
                // double quotes each get a backtick before them. For example, a$"b gives a`$`"b,
                // and a line break becomes `n.
                out.append("`$\"\u201C\u201D\u201E".indexOf(c) >= 0 ? "`" : "").append(c);
            }
        }
        return out.toString();
    }
}
