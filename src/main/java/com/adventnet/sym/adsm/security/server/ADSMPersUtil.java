package com.adventnet.sym.adsm.security.server;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

/** Settings: each is a row of the parameter table ADSMSyMParameter. */
public class ADSMPersUtil {

    /** The value of the setting, or null when it has no row. */
    public static String getSyMParameter(String paramName) {
        try {
            List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT PARAM_VALUE FROM ADSMSyMParameter WHERE PARAM_NAME = ?", paramName);
            // A setting stored with a null value also gives null, just like a missing row. With
            // duplicate rows, the first row wins.
            return rows.isEmpty() ? null : (String) rows.get(0).get("PARAM_VALUE");
        } catch (Exception ex) {
            // A query failure is thrown unchecked, so it is never mistaken for a missing setting.
            throw new IllegalStateException("setting " + paramName + " could not be read", ex);
        }
    }
}
