/*
 * Enables or disables litigation hold on a Microsoft 365 mailbox as an automation action block.
 * The action property disable_enable_litigation_hold picks the operation. Each branch records its
 * action name in blockAuditProps and calls DeleteUtil, whose returned key becomes the status
 * message. The success keys then decide whether status 2 and the audit rows are set, and windUp
 * runs after every path, failures included.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMEnableDisableLitigationHoldHandler extends IMM365BlockAction{
	
	@Override
	public void execute(HashMap inputProps, Properties status){

		try {
			reportID = ReportsUtil.O365_LITIGATION_HOLD;
			
			initialize(inputProps, status);
			
			// The value is matched ignoring case. If the property is missing, the call below
			// throws, and the run lands in the generic exception branch.
			String targetAction = (String) actionProps.get("disable_enable_litigation_hold");
			if (targetAction.equalsIgnoreCase("disable_litigation_hold")) {
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold_mgmt_disable");
				executionStatusMsg = DeleteUtil.disableLitigationHold(o365UserObjectId, objectGUID, tenantId);
			}
			if (targetAction.equalsIgnoreCase("enable_litigation_hold")) {
				// The duration string is passed to DeleteUtil unchanged and also stored in
				// blockAuditProps, which is where the enable audit row later reads it back from.
				String holdDuration = (String) actionProps.get("enable_litigation_hold_duration");
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold_mgmt_enable");
				blockAuditProps.put("admp.report.o365.lit_hold_duration",holdDuration);
				executionStatusMsg = DeleteUtil.enableLitigationHold(o365UserObjectId, objectGUID, holdDuration, tenantId);
			}

			// Enable success adds two audit rows, the hold state and its duration, while disable
			// success adds only the state row.
			if(executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success")){
				executionStatus=2;
				Properties auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lit_hold"));
				auditProp.put("ATTRIB_VALUE", rb.getString("admp.mgmt.common.text.enabled"));
				auditAttributesList.add(auditProp);
				Properties auditProp1 = new Properties();
				auditProp1.put("ATTRIB_LDAP_NAME", rb.getString("admp.reports.o365.Lit_hold_duration"));
				auditProp1.put("ATTRIB_VALUE", blockAuditProps.get("admp.report.o365.lit_hold_duration"));
				auditAttributesList.add(auditProp1);
			}
			else if(executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success")){
				executionStatus=2;
				Properties auditProp1 = new Properties();
				auditProp1.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lit_hold"));
				auditProp1.put("ATTRIB_VALUE", rb.getString("admp.mgmt.common.text.disabled"));
				auditAttributesList.add(auditProp1);
			}
				
			sIMFLogger.log(Level.INFO, "targetAction: {0}", targetAction);
			sIMFLogger.log(Level.INFO, "Enable/Disable litigation hold - Status Message: {0}", executionStatusMsg);
		}
		catch(com.adventnet.sym.adsm.common.server.LocalizedException ex){
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}
		catch(Exception ex){
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(status);
	}
}
