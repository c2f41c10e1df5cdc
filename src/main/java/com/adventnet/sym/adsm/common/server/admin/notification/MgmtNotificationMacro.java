package com.adventnet.sym.adsm.common.server.admin.notification;

import java.util.Hashtable;

/** The macros of a management action's notification: the objects are the "list" of the action's audit properties. */
public class MgmtNotificationMacro extends NotificationMacro {

    public void init(Hashtable props) {
        // This replaces the table outright. When props has no "list", the table becomes null.
        nameVsDetails = (Hashtable) props.get("list");
    }
}
