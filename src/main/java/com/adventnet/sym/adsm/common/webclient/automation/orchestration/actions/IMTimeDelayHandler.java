/*
 * Pauses an incident workflow for a configured number of seconds, auditing the delay and its start
 * time and setting status to true or false.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.manageengine.ads.fw.incident.imworkflow.actions.IMBlockAction;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMTimeDelayHandler extends IMBlockAction {
	
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * synchronized is required because wait needs this object's monitor; wait can also return
	 * early if the object is notified.
	 */
	protected synchronized void execute(HashMap input, Properties status)
    {
    	JSONObject blockAuditProps = new JSONObject();
    	try {		
    		// timeDelay is seconds given as text: "30" waits 30000 ms. Text that is not a number,
    		// or a negative value that wait rejects, goes to the catch.
    		Long timeDelay = Long.parseLong((String) input.get("timeDelay"));
    		blockAuditProps.put("ads.workflow.template.time_delay.seconds", String.valueOf(timeDelay));
    		blockAuditProps.put("admp.orchestration.block.prop.start_time", String.valueOf(System.currentTimeMillis()));
    		// A zero delay skips wait, since wait(0) would block until the object is notified.
    		if(!timeDelay.equals(0l)) {
    			this.wait(timeDelay*1000);
    		}
    		// Audit code 2 goes with the success message and the delay properties; the catch
    		// records 3 with the exception text.
    		addExecutionAudit(Integer.valueOf(2), rb.getString("ads.incident_workflow.audit.time_delay_success"), blockAuditProps);
    		status.put("status","true");
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			status.put("status","false");
			addExecutionAudit(Integer.valueOf(3), ex.getMessage());
		}
    }

}
