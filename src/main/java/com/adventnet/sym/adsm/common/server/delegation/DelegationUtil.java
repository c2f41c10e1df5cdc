package com.adventnet.sym.adsm.common.server.delegation;

/** The delegation's fixed ids: actions that roles grant, and the admin's login. */
public class DelegationUtil {
    /**
     * Stored rows refer to these fixed ids, so changing one changes their meaning.
     */
    public static final Long WF_CONFIG_ACTION_ID = 8000L;
    public static final Long ADMIN_LOGIN_ID = 1L;
    public static final Long SECURITY_DELEGATION_ROLE_ACTION_ID = 8101L;
    public static final Long VIEW_SECURITY_ROLE_ACTION_ID = 8102L;
}
