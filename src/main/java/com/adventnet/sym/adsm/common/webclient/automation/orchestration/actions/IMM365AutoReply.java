/*
 * Sets or clears the Exchange Online automatic reply for one Microsoft 365 mailbox as an
 * automation action block. execute calls initialize and then getCmdScript, which turns the
 * mailbox_auto_reply JSON into a Set-MailboxAutoReplyConfiguration command, runs it through
 * O365ExchOnlineCMDExecutor and fills blockAuditProps along the way. execute reads IS_ERROR and
 * ERROR_MESSAGE from the returned table to pick the status message. It then copies the block audit
 * props into delegation audit props and calls windUp.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.O365AutoReplyMacro;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMM365AutoReply extends IMM365BlockAction
{

	@Override
	public void execute(HashMap inputProps, Properties status) {
		
		Hashtable resultData = new Hashtable();
		try
		{
			initialize(inputProps,status);

			resultData = getCmdScript(inputProps);


			if(resultData!=null)
	    	{
				try {
					JSONObject response = new JSONObject(resultData);
					
			  		// IS_ERROR true turns ERROR_MESSAGE into a localized error text, and anything
			  		// else counts as success and sets status 2. getCmdScript returns an empty
			  		// table when the key is absent or the build fails, and that table has no
			  		// IS_ERROR, so get throws and the catch below builds the message.
			  		if((Boolean)response.get("IS_ERROR"))
			  		{
			  			executionStatusMsg = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + " "+ rb.getString((String)response.get("ERROR_MESSAGE"));
			  		}
			  		else
			  		{
			  			executionStatusMsg = "\n" + rb.getString("admp.workflow.create_request.auto_reply.success_message");
			  			executionStatus=2;
			  		}
			  	}
			  	catch(Exception e)
			  	{
			  		executionStatusMsg = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + " "+ rb.getString(String.valueOf(resultData));
			  		e.printStackTrace();
			  	}
	    	}
	    	
			sIMFLogger.log(Level.INFO, "Mailbox auto reply in M365 - Status Message: {0}", executionStatusMsg);

		}

		catch (com.adventnet.sym.adsm.common.server.LocalizedException ex) {

			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}

		catch (Exception ex) {

			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			// When the action properties hold an M365_ERR entry, it replaces the generic
			// operation-failed key.
			if(actionProps.get("M365_ERR")!=null)
				executionStatusMsg = (String) actionProps.get("M365_ERR");
			else
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		
		// This runs after both catch blocks, so any audit values getCmdScript stored before
		// failing are still copied.
		setDelegationAuditPropsFromBlockAuditProps();

		windUp(status);
	}
	
	/**
	 * Builds and runs the command from the mailbox_auto_reply JSON array of label/value objects.
	 * Every exception is caught here and printed, and the method then returns an empty table.
	 */
	public Hashtable getCmdScript(HashMap inputProps) {

		String cmdScript = "";
		Hashtable resultData = new Hashtable();
		try {
			
			if (inputProps.containsKey("mailbox_auto_reply")) {
				
					JSONArray inputList = new JSONArray((String) inputProps.get("mailbox_auto_reply"));
					HashMap<String, String> inputDetails = new HashMap<String, String>();
					
					for(int i = 0; i < inputList.length(); i++) {
						JSONObject json = inputList.getJSONObject(i);
						// Non-string values go through String.valueOf, so a JSON boolean true
						// becomes "true", which is what the later flag checks compare against. A
						// label with no value at all makes json.get throw, which ends in the
						// catch.
						if (json.has("value") && (json.get("value") instanceof String))
							inputDetails.put((String)json.get("label"), (String)json.get("value"));
						else
							inputDetails.put(String.valueOf(json.get("label")), String.valueOf(json.get("value")));
					}
					HashMap result = new HashMap();
					result.put("objectGuid", inputProps.get("objectGuid"));
					result.put("objectID", inputProps.get("o365UserObjectId"));
					reportID = 12030;
					// Setting command script..
					cmdScript = "Set-MailboxAutoReplyConfiguration -Identity \"" + CommonUtil.getPowerShellEscapedValue((String)inputProps.get("o365UserObjectId")) + "\" ";
					
					// If a label is absent from the input, its lookup returns null and the
					// comparison throws, so this method then returns an empty table.
					if (inputDetails.get("IsSendAutoReply").equalsIgnoreCase("send")) {
						blockAuditProps.put("admp.workflow.create_request.auto_reply.auto_reply_state", "Enabled");
						Hashtable r1=new Hashtable();
						r1.putAll(result);
					    String insideMsg = inputDetails.get("InsideMessage");
					    
					    // Only the inside message goes through O365AutoReplyMacro.parseMacro,
					    // while both messages go through FormatClientUtil with the r1 copy of the
					    // object identifiers.
					    insideMsg= O365AutoReplyMacro.parseMacro(insideMsg, rb,r1,tenantId);
					    
						   insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r1, domainName, "");
					    	
						cmdScript += "-InternalMessage \"" + CommonUtil.getPowerShellEscapedValue(insideMsg) + "\" ";
						blockAuditProps.put("admp.mgmt.user_automation.auto_reply.inside_msg",insideMsg);
						if (inputDetails.get("IsAutoReplyTimeBased").equalsIgnoreCase("true")){
							SimpleDateFormat s1=new SimpleDateFormat("yyyy-MM-dd HH:mm");
							SimpleDateFormat s2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Date, hour and minute are joined and reparsed so the value always
							// carries seconds. For example, an hour of 9 and a minute of 5 come
							// out as 09:05:00 in the time part.
							String startTime = s2.format(s1.parse(inputDetails.get("ReplyStartDate") + " " + inputDetails.get("StartHr") + ":" + inputDetails.get("StartMin")));
							String endTime = s2.format(s1.parse(inputDetails.get("ReplyEndDate") + " " + inputDetails.get("EndHr") + ":" + inputDetails.get("EndMin")));
									
							cmdScript += "-AutoReplyState Scheduled -StartTime \"" +CommonUtil.getPowerShellEscapedValue(startTime) + "\" -EndTime \"" + CommonUtil.getPowerShellEscapedValue(endTime) + "\" ";							
							blockAuditProps.put("admp.workflow.robo_requester.history.start_time",startTime);
							blockAuditProps.put("admp.mgmt.user_automation.auto_reply.end_time",endTime);
						}
						else {
							cmdScript += "-AutoReplyState Enabled ";
						}
						if (inputDetails.get("IsSendOutsideMsg").equalsIgnoreCase("true")) {
							if (inputDetails.get("IsSendExcludeSenders").equalsIgnoreCase("true")) {
								blockAuditProps.put("admp.workflow.create_request.auto_reply.send_exclude_contacts", "Enabled");
								cmdScript += "-ExternalAudience Known ";
							}
							else {
								blockAuditProps.put("admp.workflow.create_request.auto_reply.send_exclude_contacts", "Disabled");
								cmdScript += "-ExternalAudience All ";
							}
							
							String outsideMsg = inputDetails.get("OutsideMessage");
							outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg, r1, domainName, "");
							cmdScript += "-ExternalMessage \"" + CommonUtil.getPowerShellEscapedValue(outsideMsg) + "\" ";
							blockAuditProps.put("admp.mgmt.user_automation.auto_reply.outside_msg", outsideMsg);
						}
						else {
							// With no outside message, the external audience is set to None and
							// the external message is cleared with $null.
							cmdScript += "-ExternalAudience None -ExternalMessage $null ";
						}
					}
					
					else {
							cmdScript += "-AutoReplyState Disabled "
								+ "-InternalMessage $null -ExternalMessage $null ";
							blockAuditProps.put("o365.reports.col_name.auto_reply_state", "Disabled");
					}
			
					resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[] {},rb);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		return resultData;
	}

}
