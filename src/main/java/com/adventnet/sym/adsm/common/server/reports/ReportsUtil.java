package com.adventnet.sym.adsm.common.server.reports;

/** The report ids; an action of the program is audited under its report's id. */
public class ReportsUtil {
    public static final Integer REMOVE_FROM_ALL_GROUPS = 501;
    public static final Integer REMOVE_GROUP_FROM_ALL_GROUPS = 502;
}
