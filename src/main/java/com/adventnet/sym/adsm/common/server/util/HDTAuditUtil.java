package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;
import java.util.Properties;

/** The audited actions (table ADSMActions). */
public class HDTAuditUtil {

    /** The columns of the action, ACTION_NAME among them; empty when it isn't stored. */
    public static Properties getActionDetails(Long actionId) throws Exception {
        Properties props = new Properties();
        // Should several rows match, the columns of a later row overwrite those of an earlier one.
        // Null columns are skipped, as Properties holds no null.
        for (HashMap<String, Object> row : CommonUtil.executeQuery("SELECT * FROM ADSMActions WHERE ACTION_ID = ?", actionId)) {
            row.forEach((column, value) -> {
                if (value != null) {
                    props.put(column, value);
                }
            });
        }
        return props;
    }
}
