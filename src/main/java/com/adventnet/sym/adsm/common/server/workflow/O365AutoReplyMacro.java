package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The macros of an automatic reply: %name% stands for the user's stored column of that name in
 * lower case (%display_name%, %mail%, %manager% ...), the user being named by objectGuid.
 */
public class O365AutoReplyMacro {

    public static String parseMacro(String text, AdventNetResourceBundle rb, Map input, String tenantId) throws SQLException {
        // Only the user's stored columns are used; rb and tenantId play no part.
        return replaceStoredValues(text, "%", input.get("objectGuid"));
    }

    /**
     * The text with each column name between two marks replaced by the user's stored value (empty
     * when the column is empty); other names stay as written.
     */
    public static String replaceStoredValues(String text, String mark, Object objectGuid) throws SQLException {
        if (text == null) {
            return null;
        }
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM ADSMDirectoryObjects WHERE OBJECT_GUID = ?", objectGuid);
        // An unknown user gives no columns, so every macro stays as written.
        Map<String, Object> row = rows.isEmpty() ? Map.of() : rows.get(0);
        // The mark is quoted so it is taken literally; \w+ allows letters, digits and underscore.
        Matcher name = Pattern.compile(Pattern.quote(mark) + "(\\w+)" + Pattern.quote(mark)).matcher(text);
        StringBuilder out = new StringBuilder();
        while (name.find()) {
            // Locale.ROOT keeps %mail% as MAIL under any default locale, such as Turkish.
            String column = name.group(1).toUpperCase(Locale.ROOT);
            Object value = !row.containsKey(column) ? name.group() : row.get(column) == null ? "" : row.get(column);
            // quoteReplacement keeps a $ or backslash in a stored value from being read as a group
            // reference.
            name.appendReplacement(out, Matcher.quoteReplacement(value.toString()));
        }
        name.appendTail(out);
        return out.toString();
    }
}
