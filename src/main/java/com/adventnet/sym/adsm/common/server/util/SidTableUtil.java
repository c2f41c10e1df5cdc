package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;
import java.util.List;

/** Stored directory objects by their SID. */
public class SidTableUtil {

    /** The GUID of the object of the domain with this SID; null when there is none. */
    public static String getGUIDFromSID(String sid, String domainName) throws Exception {
        // The SID is looked up within one domain; if several rows matched, the first returned is
        // used.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT OBJECT_GUID FROM ADSMDirectoryObjects WHERE OBJECT_SID = ? AND DOMAIN_NAME = ?", sid, domainName);
        return rows.isEmpty() ? null : (String) rows.get(0).get("OBJECT_GUID");
    }
}
