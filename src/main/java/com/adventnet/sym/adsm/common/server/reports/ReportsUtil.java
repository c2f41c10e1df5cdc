package com.adventnet.sym.adsm.common.server.reports;

/** The report ids; an action of the program is audited under its report's id. */
public class ReportsUtil {
}
