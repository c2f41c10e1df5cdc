/*
 * Hides a Microsoft 365 mailbox from Exchange address lists, or shows it in them again, as an
 * automation action block. The action property O365_hide_unhide_from_address_list, compared
 * ignoring case, selects the operation. The matching branch sets reportID, the audit action name
 * and the status message from DeleteUtil. After the try block a single audit row is built from
 * reportID, and windUp then reports the status.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMHideUnHideExchAddrListInM365Handler extends IMM365BlockAction{
	
	@Override
	public void execute(HashMap inputProps, Properties status){
		
		try {
			
			initialize(inputProps, status);
			
			String targetAction = (String) actionProps.get("O365_hide_unhide_from_address_list");
			// The two checks are independent ifs. A value that matches neither leaves reportID and
			// the status message untouched by this method.
			Boolean isOperationHide = targetAction.equalsIgnoreCase("O365_hide_from_address_list");
			if(isOperationHide){
				reportID=ReportsUtil.M365EXCH_HIDE_FROM_ADDR_LIST;
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.reports.report_actions.create_request.options.hide_from_address_lists");
				executionStatusMsg = DeleteUtil.o365HideFromAddressList(o365UserObjectId, objectGUID, tenantId);
			}
			Boolean isOperationUnHide = targetAction.equalsIgnoreCase("O365_unhide_from_address_list");
			if(isOperationUnHide){
				reportID=ReportsUtil.M365EXCH_UNHIDE_FROM_ADDR_LIST;
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.reports.report_actions.create_request.options.unhide_from_address_lists");
				executionStatusMsg = DeleteUtil.o365UnhideFromAddressList(o365UserObjectId, objectGUID, tenantId);
			}

			// Either success key sets status 2. Any other returned key leaves the status as it
			// was, though the message is still reported.
			if(executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success") || executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success")){
				executionStatus=2;
			}

			sIMFLogger.log(Level.INFO, "targetAction: {0}", targetAction);
			sIMFLogger.log(Level.INFO, "UnHide/Hide from Exchange address lists - Status Message: {0}", executionStatusMsg);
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
		
		// This audit row is added even after an exception. It records the value that the chosen action
		// sets: Enabled for a hide, Disabled for an unhide, whether or not the run succeeded.
		Properties auditProp = new Properties();
		auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.hide_from_addr_lists"));
		auditProp.put("ATTRIB_VALUE", (ReportsUtil.M365EXCH_HIDE_FROM_ADDR_LIST.equals(reportID) ? rb.getString("admp.mgmt.common.text.enabled") : rb.getString("admp.mgmt.common.text.disabled")));
		auditAttributesList.add(auditProp);

		windUp(status);
	}
}
