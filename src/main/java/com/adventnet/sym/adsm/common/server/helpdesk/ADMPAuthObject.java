package com.adventnet.sym.adsm.common.server.helpdesk;

/** The signed-in technician, kept in the session as ADMP_AUTH_OBJECT. */
public class ADMPAuthObject {
    private final Long loginId;
    private final String loginName;

    /**
     * Both values are kept as given, null included.
     */
    public ADMPAuthObject(Long loginId, String loginName) {
        this.loginId = loginId;
        this.loginName = loginName;
    }
}
