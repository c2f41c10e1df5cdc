package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The macro holder of the directory object that an orchestration works on: the object's stored
 * data, the audit data of the run, the technician it runs for and the extra macros to fill.
 */
public class OrchestrationMacro {
    private final Hashtable objData;
    private final Hashtable auditData;
    private final Long loginId;
    private ArrayList macroNames = new ArrayList();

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
        macroNames = names;
    }
}
