package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.sym.adsm.common.server.workflow.O365AutoReplyMacro;

import java.sql.SQLException;
import java.util.Map;

/** Format values in custom texts. */
public class FormatClientUtil {

    /**
     * The text with each format value $name$ filled from the stored column of that name in lower
     * case ($display_name$, $mail$ ...) of the user named by the input's objectGuid. The domain and
     * the last argument are not needed for these values.
     */
    public static String getFormatValueForCustomScript(String text, Map input, String domainName, String unused) throws SQLException {
        // Of the input only objectGuid is read. When the input has no objectGuid, null is passed
        // on.
        return O365AutoReplyMacro.replaceStoredValues(text, "$", input.get("objectGuid"));
    }
}
