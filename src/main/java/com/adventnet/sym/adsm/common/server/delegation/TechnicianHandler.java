package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/** Help desk technicians (ADSMTechnician.IS_HDT). */
public class TechnicianHandler {

    /** Whether the login is a help desk technician that is enabled as one. */
    public static boolean isEnabledHDT(String loginId) throws Exception {
        // loginId must be numeric. Long.valueOf throws NumberFormatException otherwise, null
        // included.
        return !CommonUtil.executeQuery("SELECT 1 FROM ADSMTechnician WHERE LOGIN_ID = ? AND IS_HDT AND HDT_ENABLED", Long.valueOf(loginId)).isEmpty();
    }
}
