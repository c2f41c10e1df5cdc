package com.adventnet.sym.adsm.common.server.reports;

/** The report ids; an action of the program is audited under its report's id. */
public class ReportsUtil {
    public static final Integer REMOVE_FROM_ALL_GROUPS = 501;
    public static final Integer REMOVE_GROUP_FROM_ALL_GROUPS = 502;
    public static final Integer M35_MAILBOX_CONVERSION = 12026;
    public static final Integer O365_LITIGATION_HOLD = 12027;
    public static final Integer M365EXCH_HIDE_FROM_ADDR_LIST = 12028;
    public static final Integer M365EXCH_UNHIDE_FROM_ADDR_LIST = 12029;
}
