/*
 * Subclasses call init with the block's input map, which loads the stored directory object by GUID
 * and builds the audit map and macro resolver; they then run their action, set executionStatus and
 * executionStatusMsg, and call windUp with the same status properties. windUp reports the outcome
 * first and writes the technician audit after, so an audit failure never changes the reported
 * status. Block audit values reach that audit only if setDelegationAuditPropsFromBlockAuditProps
 * runs before windUp.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationMacro;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.incident.imworkflow.actions.IMBlockAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base of the blocks that work on a stored directory object: init reads the object and the block's
 * settings, windUp reports the outcome to the runner and records the technician audit.
 */
public abstract class ADMPIMBlockAction extends IMBlockAction {

	protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	/**
	 * Starts at 3, and windUp treats only 2 as success, so a block that never sets it reports
	 * "false".
	 */
	protected int executionStatus = 3;
	/**
	 * Looked up through rb.getString in windUp, so a block sets it to a resource key before
	 * calling windUp.
	 */
	protected String executionStatusMsg;
	protected Integer reportID;
	protected JSONObject blockAuditProps = new JSONObject();
	protected HashMap actionProps = new HashMap();
	protected ArrayList<Properties> auditAttributesList = new ArrayList<Properties>();
	protected String domainName;
	protected String dn;
	protected String sid;
	protected String sAMAccountName;
	protected int objectType;
	protected Long executedBy;
	protected Long delegationAuditObjectId;
	protected boolean delegationAuditEnabled = true;
	protected OrchestrationMacro orchestrationMacro;
	protected String objectGuid;

	/** Reads the object named by objectGuid (dn stays null when it isn't stored) and the block's settings. */
	protected void init(HashMap input, Properties status, String className) throws LocalizedException {
		actionProps.putAll(input);
		objectGuid = (String) input.get("objectGuid");
		// The input holds the id as text; with no executedBy entry it stays null.
		executedBy = input.get("executedBy") == null ? null : Long.valueOf((String) input.get("executedBy"));
		Hashtable objData = new Hashtable();
		try {
			List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM ADSMDirectoryObjects WHERE OBJECT_GUID = ?", objectGuid);
			if (!rows.isEmpty()) {
				// Null column values are skipped because a Hashtable rejects null values.
				rows.get(0).forEach((column, value) -> {
					if (value != null) {
						objData.put(column, value);
					}
				});
				dn = (String) objData.get("DISTINGUISHED_NAME");
				sid = (String) objData.get("OBJECT_SID");
				sAMAccountName = (String) objData.get("SAM_ACCOUNT_NAME");
				objectType = (Integer) objData.get("OBJECT_TYPE");
				domainName = (String) objData.get("DOMAIN_NAME");
			}
		} catch (Exception ex) {
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			// The cause is only logged; the caller gets a localized message key.
			throw new LocalizedException("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
		}
		Hashtable auditData = new Hashtable();
		// An explicit actionName in the input wins over the class name.
		auditData.put("ACTION_NAME", input.containsKey("actionName") ? input.get("actionName") : className);
		// A missing GUID is recorded as the text "null".
		auditData.put("OBJECT_GUID", String.valueOf(objectGuid));
		auditData.put("EXECUTION_TIME", System.currentTimeMillis());
		// The same map object is stored here and handed to the macro below.
		actionProps.put("auditDataObj", auditData);
		// objData is empty when no stored object matched the GUID.
		orchestrationMacro = new OrchestrationMacro(objData, auditData, executedBy);
	}

	protected void syncMacros(ArrayList names) {
		orchestrationMacro.syncMacros(names);
	}

	/** The block's audit values as attribute rows of the technician audit. */
	protected void setDelegationAuditPropsFromBlockAuditProps() {
		for (String key : blockAuditProps.keySet()) {
			Properties auditProp = new Properties();
			// Each key is resolved through rb to the attribute name; the value is stored as text.
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(key));
			auditProp.put("ATTRIB_VALUE", String.valueOf(blockAuditProps.get(key)));
			auditAttributesList.add(auditProp);
		}
	}

	/** Reports the outcome: status, execution audit and, while delegationAuditEnabled, the technician audit. */
	protected void windUp(Properties status) {
		status.put("status", executionStatus == 2 ? "true" : "false");
		addExecutionAudit(Integer.valueOf(executionStatus), rb.getString(executionStatusMsg), blockAuditProps);
		if (!delegationAuditEnabled) {
			return;
		}
		try {
			// The generated id links each attribute row below; OBJECT_NAME is null when the object
			// was not found in init.
			delegationAuditObjectId = CommonUtil.executeInsert("INSERT INTO ADSMTechnicianAudit (REPORT_ID, OBJECT_GUID, OBJECT_NAME, LOGIN_ID, STATUS, MESSAGE, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
					reportID, objectGuid, sAMAccountName, executedBy, executionStatus, rb.getString(executionStatusMsg), System.currentTimeMillis());
			for (Properties auditProp : auditAttributesList) {
				CommonUtil.executeUpdate("INSERT INTO ADSMTechnicianAuditAttribs (AUDIT_ID, ATTRIB_NAME, ATTRIB_VALUE) VALUES (?, ?, ?)",
						delegationAuditObjectId, auditProp.get("ATTRIB_LDAP_NAME"), String.valueOf(auditProp.get("ATTRIB_VALUE")));
			}
		} catch (Exception ex) {
			// Status and execution audit are already reported, so a failure here is only logged.
			sIMFLogger.log(Level.SEVERE, "Technician audit not recorded - " + ex.getMessage());
		}
	}
}
