package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

/** Look-ups in the stored directory objects for the orchestration blocks. */
public class OrchestrationUtil {

    /** The stored DN of the account in the domain (both names case-insensitive), or "" when there is none. */
    public static String getDNFromSamAccountName(String samAccountName, String domainName) throws Exception {
        // UPPER on both sides makes the match ignore case. Rows without a DN never match.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT DISTINGUISHED_NAME FROM ADSMDirectoryObjects WHERE UPPER(SAM_ACCOUNT_NAME) = UPPER(?)"
                + " AND UPPER(DOMAIN_NAME) = UPPER(?) AND DISTINGUISHED_NAME IS NOT NULL", samAccountName, domainName);
        // If the account name repeats in the domain, only the first match counts.
        return rows.isEmpty() ? "" : (String) rows.get(0).get("DISTINGUISHED_NAME");
    }
}
