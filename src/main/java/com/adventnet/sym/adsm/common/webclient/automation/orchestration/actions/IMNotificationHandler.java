/*
 * Runs an orchestration block that sends the chosen notification templates for an object, adding
 * the object's manager to the macro data first. execute checks that a mail server is configured
 * and loads the orchestration macro data. It then builds a notification directory under the
 * server's audit-data area and packages the audit data into an MgmtNotificationMacro. The chosen
 * templates are loaded by id and handed, with that macro, to a NotificationTrigger, which is
 * started before the template names and a success status are recorded. windUp runs after both the
 * success path and the exception branches.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class IMNotificationHandler extends ADMPIMBlockAction {
	public void execute(HashMap input, Properties status) {
		delegationAuditEnabled = false;
		try {
			// A LocalizedException from init is only logged at INFO, so execution continues with
			// whatever state init left behind.
			try {
				init(input, status, this.getClass().getName());
			} catch (LocalizedException le) {
				sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
			}
			Properties properties = MailServerUtil.getMailProps();
			String host = (String)properties.get("MAIL_SERVER");
			// An absent or empty MAIL_SERVER setting stops the block before any macro or template
			// work, and the thrown key becomes the status message through the LocalizedException
			// catch.
			if(host == null || host.isEmpty()) {//No I18N
				throw new LocalizedException("admp.admin.server_settings.configure_server_settings");
			}
			
            ArrayList macroNames = new ArrayList();
            macroNames.add("manager");//No I18N
            // Only the manager macro is requested here, before orchestrationMacro.init loads the
            // object data read below.
            syncMacros(macroNames);  
			orchestrationMacro.init();
            Long auditObjectId = orchestrationMacro.getAuditObjId();
            Integer objectId = orchestrationMacro.getObjectType();
            Hashtable nameVsDetails = orchestrationMacro.getNameVsDetails();
            String managerName = (String)orchestrationMacro.getObjData().get("MANAGER");
            String managerDomain = (String)orchestrationMacro.getObjData().get("DOMAIN_NAME");
            // The manager entry is added only when the object data carries MANAGER; otherwise the
            // details table passes on unchanged.
            if(managerName != null) {
            	String managerDn = OrchestrationUtil.getDNFromSamAccountName(managerName, managerDomain);
                String samAccountName = (String)orchestrationMacro.getObjData().get("SAM_ACCOUNT_NAME");
                Hashtable details = (Hashtable)nameVsDetails.get(samAccountName);
                String manager = "";
                // An empty DN from the lookup falls back to the raw name: MANAGER "mgr1" with no
                // DN found yields manager "mgr1", while a found DN replaces it.
                if(managerDn.length()>0) {
                	manager = managerDn;
                }
                else {
                	manager = managerName;
                }
                // A missing details entry is replaced with a new table so that the manager value
                // still reaches the macro.
                if(details == null){
                    details= new Hashtable();
                }
                details.put("manager", manager);//No I18N
                nameVsDetails.put(sAMAccountName, details);
                orchestrationMacro.setNameVsDetails(nameVsDetails);
            }
            
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            auditObjectIdList.add(auditObjectId);
            String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
         	// The first backslash-delimited bin segment and the next two characters, as in
         	// C:\App\bin\.., are replaced with \audit-data, giving C:\App\audit-data before the
         	// Notification folder is appended.
         	filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
            filePath = filePath + File.separator + "Notification";//No I18N
            String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+executedBy,filePath);
			
            // These keys are what MgmtNotificationMacro.init receives; the audit-object list holds
            // only the single audit id taken from the orchestration macro.
            Hashtable auditDO= new Hashtable();
            auditDO.put("auditDO", actionProps.get("auditDataObj"));
            auditDO.put("objectId", objectId);
            auditDO.put("auditObjectIdList", auditObjectIdList);
            auditDO.put("list", nameVsDetails);
            auditDO.put("storageDir", storageDir);
            
            NotificationMacro macro = new MgmtNotificationMacro();
            macro.init(auditDO);
            
            // notificationTemplateIds is JSON array text whose elements must be strings, such as
            // ["5","7"]; a numeric element fails the String cast and ends in the generic exception
            // branch before any trigger starts.
            JSONArray selectedNotificationTemplateIds = new JSONArray((String) actionProps.get("notificationTemplateIds"));
			ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
			ArrayList associatedTemplateNames = new ArrayList();
			for (Object notificationIdStr : selectedNotificationTemplateIds) {
				Long templateId =Long.valueOf((String) notificationIdStr);
				NotificationTemplate notificationTemplate = new NotificationTemplate(templateId,NotificationTemplateHandler.getTemplateDetails(templateId,rb));
				associatedTemplates.add(notificationTemplate);
				// Names go through the resource bundle so that the audit shows localized template
				// names.
				associatedTemplateNames.add(rb.getString(notificationTemplate.getName()));
			}
            
			String actionName = (String)orchestrationMacro.getAuditData().get("ACTION_NAME");
			NotificationTrigger trigger = new NotificationTrigger(this.domainName,rb, this.orchestrationMacro.getLoginId(), macro, "Management", actionName);//No I18N
			trigger.setNotificationTemplates(associatedTemplates, true);
			trigger.setAuditModuleName("Orchestration");//No I18N
			trigger.start();
			// Template names are joined with commas, so two templates give "A,B", under the
			// notification-template heading in the block audit.
			blockAuditProps.put("admp.admin.notification_profile.profile_name.heading_notification_template",StringUtils.join(associatedTemplateNames, ','));
			executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.notification_execution_success"; //No i18N
			// Status 2 is set only here; the exception branches leave executionStatus as it was
			// and change only the message.
			executionStatus = 2;				
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";//No I18N
		}
		// windUp runs after the success path and after either catch, reporting the status fields
		// set above.
		windUp(status);
	}	
}
