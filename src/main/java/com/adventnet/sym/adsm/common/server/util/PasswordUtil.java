package com.adventnet.sym.adsm.common.server.util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Passwords from the stored settings. */
public class PasswordUtil {

    /** The password that the technician's export settings (ADSMExportSettings) give exported files, or null. */
    public static String getExportFilePassword(Long loginId) {
        try {
            List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT EXPORT_PASSWORD FROM ADSMExportSettings WHERE LOGIN_ID = ?", loginId);
            // An empty stored password also becomes null, so callers test one value for no
            // password.
            return rows.isEmpty() ? null : StringUtils.defaultIfEmpty((String) rows.get(0).get("EXPORT_PASSWORD"), null);
        } catch (SQLException ex) {
            // Rethrown unchecked with its cause, as the method declares no checked exception.
            throw new IllegalStateException("export settings could not be read", ex);
        }
    }
}
