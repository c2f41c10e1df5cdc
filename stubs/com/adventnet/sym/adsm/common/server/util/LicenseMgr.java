// Stand-in for the product's licence manager (licence installation is no part of this project):
// it answers that no module is licensed.
package com.adventnet.sym.adsm.common.server.util;

public class LicenseMgr {
    private static final LicenseMgr INSTANCE = new LicenseMgr();

    public static LicenseMgr getInstance() {
        return INSTANCE;
    }

    public boolean isModuleLicensed(String moduleName) {
        return false;
    }
}
