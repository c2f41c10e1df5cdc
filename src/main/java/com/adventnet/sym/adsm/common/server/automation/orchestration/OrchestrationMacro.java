package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The macro holder of the directory object that an orchestration works on: the object's stored
 * data, the audit data of the run, the technician it runs for and the extra macros to fill.
 */
public class OrchestrationMacro {
    private final Hashtable objData;
    private final Hashtable auditData;
    private final Long loginId;
    private ArrayList macroNames = new ArrayList();
    private Hashtable nameVsDetails = new Hashtable();

    public OrchestrationMacro(Hashtable objData, Hashtable auditData, Long loginId) {
        this.objData = objData;
        this.auditData = auditData;
        this.loginId = loginId;
    }

    public Hashtable getObjData() {
        return objData;
    }

    public Hashtable getAuditData() {
        return auditData;
    }

    public Long getLoginId() {
        return loginId;
    }

    public void syncMacros(ArrayList names) {
        // The list itself is kept, not a copy. Its names are read at the next init.
        macroNames = names;
    }

    /**
     * Fills the object's macro values under its sAMAccountName: each stored column by its lower-case
     * name, and each extra macro that has no such column as "".
     */
    public void init() {
        Hashtable details = new Hashtable();
        // Locale.ROOT gives the same lower-case name under any default locale, e.g.
        // SAM_ACCOUNT_NAME becomes sam_account_name. Every value becomes its string form.
        objData.forEach((column, value) -> details.put(((String) column).toLowerCase(Locale.ROOT), String.valueOf(value)));
        for (Object name : macroNames) {
            // putIfAbsent lets a column's value win over the blank when a macro has the same
            // lower-case name.
            details.putIfAbsent(name, "");
        }
        // A fresh table, so init drops whatever setNameVsDetails put there before.
        nameVsDetails = new Hashtable();
        // Without SAM_ACCOUNT_NAME, the holder ends up with no objects.
        if (objData.get("SAM_ACCOUNT_NAME") != null) {
            nameVsDetails.put(objData.get("SAM_ACCOUNT_NAME"), details);
        }
    }

    /** The id of the run's audit: its execution time, by which the audit data keys the run. */
    public Long getAuditObjId() {
        // The cast needs a Long. A missing key gives null.
        return (Long) auditData.get("EXECUTION_TIME");
    }

    public Integer getObjectType() {
        return (Integer) objData.get("OBJECT_TYPE");
    }

    public Hashtable getNameVsDetails() {
        return nameVsDetails;
    }

    public void setNameVsDetails(Hashtable nameVsDetails) {
        this.nameVsDetails = nameVsDetails;
    }
}
