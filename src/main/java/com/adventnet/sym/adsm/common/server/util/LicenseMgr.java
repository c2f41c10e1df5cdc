package com.adventnet.sym.adsm.common.server.util;

/** The installed licence: its modules are the rows of ADSMLicenseModules, which only licence installation writes. */
public class LicenseMgr {
    private static final LicenseMgr INSTANCE = new LicenseMgr();

    public static LicenseMgr getInstance() {
        return INSTANCE;
    }

    public boolean isModuleLicensed(String moduleName) {
        try {
            return !CommonUtil.executeQuery("SELECT 1 FROM ADSMLicenseModules WHERE MODULE_NAME = ?", moduleName).isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
