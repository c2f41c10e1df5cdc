// Stand-in for the orchestration engine's block base class (the engine is a host program that
// can't be had): the localised bundle and the block's execution audit, which the runner reads.
package com.manageengine.ads.fw.incident.imworkflow.actions;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public abstract class IMBlockAction {

    protected AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);

    final List<JSONObject> executionAudit = new ArrayList<JSONObject>();

    protected abstract void execute(HashMap input, Properties status);

    public void addExecutionAudit(Integer status, String message) {
        addExecutionAudit(status, message, new JSONObject());
    }

    public void addExecutionAudit(Integer status, String message, JSONObject props) {
        JSONObject audit = new JSONObject();
        audit.put("status", status);
        audit.put("message", message == null ? JSONObject.NULL : message);
        audit.put("props", props == null ? new JSONObject() : props);
        executionAudit.add(audit);
    }

    public List<JSONObject> getExecutionAudit() {
        return executionAudit;
    }
}
