package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/** The stored domains (table ADSMDomainConfig). */
public class DomainUtil {

    /** The columns of the domain whose column named by key holds value; empty when there is none. */
    public static Properties getDomainDetails(String value, String key) throws Exception {
        Properties props = new Properties();
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM ADSMDomainConfig WHERE " + key + " = ?", value);
        if (!rows.isEmpty()) {
            rows.get(0).forEach((column, columnValue) -> {
                if (columnValue != null) {
                    props.put(column, columnValue);
                }
            });
        }
        return props;
    }
}
