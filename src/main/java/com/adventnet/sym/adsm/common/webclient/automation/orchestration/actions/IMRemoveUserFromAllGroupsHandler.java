/*
 * Runs an orchestration block that removes the current object from all its groups and reports what
 * was removed. execute picks the report id from the object type and calls
 * DeleteUtil.removeFromAllGroups. It reads the result from a status map keyed by localized
 * attribute names and turns it into either a success message with an audit entry or the returned
 * error. When the removal hands back a DelayedTaskDO, a link to that task is appended to the
 * message, and after windUp addDelayedTask stamps, persists and queues the task rows.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class IMRemoveUserFromAllGroupsHandler extends  ADMPIMBlockAction{

       
	 public void execute(HashMap input, Properties status){
                    HashMap statusMap=new HashMap();
        try {
				init(input, status, this.getClass().getName());
				// Object type 2 selects the group variant of the report id; any other type uses
				// the user report id. The choice also drives the action-name lookup in
				// addDelayedTask.
				if(objectType == 2 ) {
            		reportID=ReportsUtil.REMOVE_GROUP_FROM_ALL_GROUPS;
            	}			
            	else {
            		reportID=ReportsUtil.REMOVE_FROM_ALL_GROUPS;
            	}
            	// A null dn after init means the object was not found, so the block fails with
            	// that message before any group change.
            	if(dn == null) {
    				throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));//No I18N
    			}
                blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
				String errorMsg = DeleteUtil.removeFromAllGroups(dn, sid, "", domainName, executedBy, rb, statusMap);
				// An empty error from the removal is replaced with a generic failure key, which is
				// used only if the status map holds no removal result.
				if("".equals(errorMsg)){
					errorMsg = "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed";
				}
    			// The result is looked up under the localized member-of name first, then under the
    			// remove-from-all-groups label.
    			executionStatusMsg = (String) statusMap.get(rb.getString("admp.common.attrib_disp_name.member_of"));
                // Removed:[] means the call succeeded but removed nothing, so the message says the
                // user belongs to no group besides the primary one.
                if(executionStatusMsg != null && executionStatusMsg.equalsIgnoreCase("Removed:[]")){	//No I18N
    				executionStatusMsg = rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary");
    			}
    			if(executionStatusMsg == null){
    				executionStatusMsg = (String) statusMap.get(rb.getString("admp.admin.custom_settgs.del_policy.text_remove_from_all_groups"));
    			}
    			// Any result text counts as success: it is stored as the removed-groups audit
    			// value, a member-of audit attribute is added, and status becomes 2.
    			if(executionStatusMsg != null){
    				blockAuditProps.put("admp.audit.display_text.removed", executionStatusMsg);
    				if(objectType == 2  ){
    					executionStatusMsg = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
    				}
    				else{
    					executionStatusMsg = rb.getString("admp.orchestration.removed_user_from_all_groups");
    				}
    				executionStatus = 2;
    				Properties auditProp = new Properties();
    				auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.member_of"));
    				auditProp.put("ATTRIB_VALUE", blockAuditProps.get("admp.audit.display_text.removed"));
    				auditAttributesList.add(auditProp);
    			}
    			else{
    				executionStatusMsg = errorMsg;
    			}
    			// This check covers both outcomes, so the link to the background task is appended
    			// to either the success message or the error message.
    			if(statusMap.containsKey("DelayedTaskDO")){
    				DataObject delayedTaskDO = (DataObject) statusMap.get("DelayedTaskDO");
    				Row delayTaskRow = delayedTaskDO.getFirstRow("ADSMBackgroundTaskQueue");
    				Long delayedTaskId = (Long) delayTaskRow.get("TASK_QUEUE_ID");//No I18N
    				executionStatusMsg = executionStatusMsg + MessageFormat.format(rb.getString("admp.mgmt.delayed_task.status_msg_link"), "memberOf", delayedTaskId.toString());//NO I18N
    			}
        }
        catch (LocalizedException ex) {
        	ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
		    executionStatusMsg=ex.getMessage();
		}
        catch (Exception ex) {
        	ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
		    executionStatusMsg="admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";//No I18N
		}
        // windUp runs before the delayed task is queued, so a failure while queueing cannot change
        // the reported status; the second try only logs such a failure.
        windUp(status);
        try{
			if(statusMap.containsKey("DelayedTaskDO")){
				DataObject delayedTaskDO = (DataObject) statusMap.get("DelayedTaskDO");
                addDelayedTask(delegationAuditObjectId, reportID, delayedTaskDO);
                
			}
        }
        catch (Exception ex) {
        	ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
		}
       		
    }
     /**
      * Nothing happens for a null or empty data object, and any exception is only printed, so
      * callers never see a queueing failure.
      */
     protected void addDelayedTask(Long object_id, Integer reportId, DataObject delayedTaskDO)
	{
		try
		{
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty())
			{
				// The action name comes from the report id, so rows queued for a group carry the
				// group-removal action.
				Long actionId = ClientUtil.getActionId(reportId);
		    	Properties actionDetails = HDTAuditUtil.getActionDetails(actionId);
		    	String actionName = (String)actionDetails.get("ACTION_NAME");
		    	
				// Every background-task row is stamped with the audit object id, the action name,
				// the current time and the event-driven source. Only then is the whole data object
				// persisted and a MemberOfTask for it queued.
				Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					r.set("OBJECT_ID", object_id);//No I18N
					r.set("ACTION_NAME", actionName);//No I18N
					r.set("QUEUED_TIME", System.currentTimeMillis());//No I18N
					r.set("SOURCE_ACTION","admp.mgmt.delayed_task.event_driven_automation_task");//No I18N
				}
				
				CommonUtil.getPersistence().add(delayedTaskDO);			
				DelayedTask task = new MemberOfTask(delayedTaskDO);
				BGTaskUtil.addToQueue(task);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
       
}
