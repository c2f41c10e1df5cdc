/*
 * Serves the workflow technician configuration screens: each request handler reads the session
 * login id and request parameters and writes one JSON object to the response, and each of the five
 * checks authorization for the workflow configuration action before doing any work.
 * viewTechnicians sends the column, filter and navigation setup. getTechniciansRows gathers user
 * technicians and group or OU policies, reshapes them through getUICustomizedTechnicianList, nests
 * them with getGroupView when the group view is shown, and returns one page. workFlowAdminConfig
 * routes add, remove, edit and status changes to static helpers, which collect a Properties entry
 * per object from getinduvidualStatus and turn the list into one overall status. editWFTechnician
 * loads one technician through a listener class named in configuration and summarises its template
 * layouts with getFirstLayoutName.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the Struts DispatchAction, but the handlers here take only the request and response and
 * write their JSON body directly instead of returning a forward.
 */
public class WorkFlowConfigAction extends DispatchAction {

	/**
	 * Declared volatile so that a thread passing the unsynchronized null check in getInstance also
	 * sees a fully constructed object, not a partly built one.
	 */
	private static volatile WorkFlowConfigAction instance = null;

	/**
	 * Lazily creates the shared instance with double-checked locking: the outer null test skips
	 * the lock once the instance exists, and the inner test, made while holding the class lock,
	 * stops two threads that both saw null from each building an instance.
	 */
	public static WorkFlowConfigAction getInstance() {
		if (instance == null) {
			synchronized (WorkFlowConfigAction.class) {
				if (instance == null) {
					instance = new WorkFlowConfigAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the column, filter and navigation configuration of the workflow
	 * technicians view.
	 *
	 */
	public void viewTechnicians(HttpServletRequest request, HttpServletResponse response) {
        // The locale selects the resource bundle, which localizes the column headers and filter
        // labels written below; the login id from the session keys the saved view and navigation
        // settings.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject responseObj = new JSONObject();
		try {
            // An unauthorized caller gets only {"isAuthorized":false} and the method returns
            // before any view or domain data is read.
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.println(responseObj.toString());
                writer.flush();
                return;
            }
			JSONObject JSON=null;
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			HDTDomainHandler.getDomainNamesList(loginId);
			// Prefers the custom view this login saved for WFTechnicians and falls back to the
			// default view id only when no saved view exists.
			Long cvId = ColumnConfiguration.getCVId("WFTechnicians", loginId);
			if (cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId("WFTechnicians");
			}
			ArrayList arrColumn = ColumnConfiguration.getViewColumnList(cvId);
			// A second column list is read from view 61 only so that one column can be borrowed
			// from it in the loop below.
			ArrayList emailColumnList = ColumnConfiguration.getViewColumnList(61L);
			// linkDetails maps the REQUESTER_ROLE_NAME column to a JSON setup that opens a table
			// view with role name and domain name columns; it is passed to
			// getColumnsJsonFromColumnList so that column renders as a link.
			Hashtable linkDetails = new Hashtable();
			JSON = new JSONObject();
			JSON.put("linkResultView", "tableView");
			JSONArray tableColumn =new JSONArray();
            JSONObject tableColumnObject = new JSONObject();
            tableColumnObject.put("columnName", "REQUESTER_ROLE_NAME");
            tableColumnObject.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_role.text_role_name"));
            tableColumn.put(tableColumnObject);
            tableColumnObject = new JSONObject();
            tableColumnObject.put("columnName", "DOMAIN_NAME");
            tableColumnObject.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_domain_name"));
            tableColumn.put(tableColumnObject);
			JSON.put("tableCols", tableColumn);
			linkDetails.put("REQUESTER_ROLE_NAME", JSON);
			Hashtable linkColumn = new Hashtable();
			linkColumn.put("FULL_NAME","icon");
			// Appends the first entry of the borrowed list whose COLUMN_ID matches 404, ignoring
			// case, to the end of this view's columns and stops; when no entry matches, the column
			// list is left as it was.
			for (int i = 0; i < emailColumnList.size(); i++) {
				HashMap obj = (HashMap) emailColumnList.get(i);
				String column_id = "";
				if (obj.containsKey("COLUMN_ID")) {
					column_id = obj.get("COLUMN_ID").toString();
				}
				if (column_id != "" && column_id.equalsIgnoreCase("404")) {
					arrColumn.add(obj);
					break;
				}
			}
			// imgIcon marks FULL_NAME as an icon column for the column builder, alongside the link
			// setup above.
			Hashtable imgIcon =  new Hashtable();
            imgIcon.put("FULL_NAME", "icon");
			JSONArray columns = ColumnConfiguration.getColumnsJsonFromColumnList(arrColumn, rb, true,new ArrayList(), linkDetails, imgIcon);

			// Only domains delegated to this login for the workflow configuration action are used,
			// both for the domain selector and for the OU filter built below.
			ArrayList<String> delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID);
			JSONArray delegatedDomainArr = WorkFlowUserHandler.getDomainsAndHDTSelectList(delegatedDomainList, rb);
			JSONArray ouDomainFilter = new JSONArray();
			// Each delegated domain becomes one ouDomainFilter entry holding its
			// DEFAULT_NAMING_CONTEXT and DOMAIN_NAME, read from the domain cache through a
			// Properties copy.
			for(String domainName : delegatedDomainList){
				JSONObject jsonObject = new JSONObject();
				Properties dProps = new Properties();
				dProps.putAll(DomainUtil.getDomainCacheMgr().getSelectedProps(domainName, new String[]{"DEFAULT_NAMING_CONTEXT", "DOMAIN_NAME"}));
				jsonObject.put("DEFAULT_NAMING_CONTEXT", dProps.getProperty("DEFAULT_NAMING_CONTEXT"));
				jsonObject.put("DOMAIN_NAME", dProps.getProperty("DOMAIN_NAME"));
				ouDomainFilter.put(jsonObject);
			}
			responseObj.put("ouDomainFilter", ouDomainFilter);
			responseObj.put("domainList", delegatedDomainArr);
			JSONArray roleLists = FcJSONUtility.listToJSONArray(RequesterHandler.getADMPRequesterRoles());
			responseObj.put("rolesList", roleLists);
			JSONArray adminTypes = WorkFlowUserHandler.getWFadminTypes(rb, true, true);
			// This response carries no rows, so both navigation setups start with totalCount 0 and
			// isNavigate false; the stored range inside them comes from the user's defaults.
			JSONObject pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId,"WFTechnicianList");
			pageNavigationData.put("totalCount", 0);
			pageNavigationData.put("isMiniNav", false);
			pageNavigationData.put("isNavigate", false);
			responseObj.put("pageNavigationData", pageNavigationData);
			responseObj.put("viewColumnList", columns);
			responseObj.put("adminTypes",adminTypes);
			responseObj.put("sessionLoginId",loginId);
			// The group view keeps its own navigation setup under WorkFlowGroupView, the same key
			// getTechniciansRows uses when it switches to the group view.
			JSONObject groupNavData = NavigateRangeUtil.getDefaultNavigationConfig(loginId,"WorkFlowGroupView");
			groupNavData.put("isMiniNav", false);
			groupNavData.put("totalCount", 0);
			groupNavData.put("isNavigate", false);
			responseObj.put("groupViewNavigateData", groupNavData);
			responseObj.put("HDTfilterList", WorkFlowUserHandler.getHDTFilterList(rb));
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
            return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of technicians for the list or group view. It fetches user technicians
	 * keyed by login id and group or OU policies, resolves defaultView, flattens users then
	 * policies into one list, converts them for display, nests them under their policies in the
	 * group view, and finally slices rows startIndex through startIndex+range-1. A missing key in
	 * the request JSON or any other failure sets status 500.
	 */
	public void getTechniciansRows(HttpServletRequest request, HttpServletResponse response) {
		Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject responseObj = new JSONObject();
		try {
		    if (!ClientUtil.checkAuthorization(request, new long[] {
                DelegationUtil.WF_CONFIG_ACTION_ID })) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.println(responseObj.toString());
                writer.flush();
                return;
            }
		    // params is a JSON string; getJSONArray, getString and getBoolean throw when a key is
		    // missing, which lands in the catch and answers with a server error.
		    String params = request.getParameter("params");
            JSONObject requestObj = new JSONObject(params);
            ArrayList selectedBoardIds = FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("boardId"));
			ArrayList domainList = FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("domainList"));
			ArrayList selectedobjTypeList=FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("selobjectType"));
			JSONObject pageNavigation = requestObj.getJSONObject("pageNavigation");
			String searchText = requestObj.getString("searchText");
			String sortColumn = requestObj.getString("sortColumn");
			Boolean isAscending = requestObj.getBoolean("ascending");
			String viewType = requestObj.getString("viewType");
			JSONObject allTechinicianList;
			JSONArray group_OU_TechinicianList;
			ArrayList<Long> wfgIdList = new ArrayList<Long>();
			// Used here keyed by login id: the values of matched users are policy ids, collected
			// into wfgIdList and passed to getWFPolicies, and getGroupView uses the keys to tell
			// which users belong to no policy.
			HashMap<Long,ArrayList<Long>> policyAndUsersHashMap = WorkflowGroupHandler.getPolicybasedUsers(true);
			allTechinicianList = new JSONObject();
			// Becomes the isSearch flag of getGroupView, true only in the group view when search
			// text was sent.
			Boolean nullLoginIdsandSearchText = false;
            ArrayList<String> searchWFTLst = new ArrayList<>();
            // The group view first fetches technicians with empty search text so every policy
            // member can be shown; when search text is given, a second call fills a fresh
            // searchWFTLst with matching login ids, and its return value is not kept.
            if (viewType.equalsIgnoreCase("groupview")) {
                allTechinicianList = WorkFlowUserHandler.getTechnicians(selectedBoardIds, pageNavigation, "", sortColumn, isAscending,
                    domainList, searchWFTLst, false, rb);
                if (searchText != null && !searchText.equalsIgnoreCase("")) {
                    nullLoginIdsandSearchText = true;
                    searchWFTLst = new ArrayList<>();
                    WorkFlowUserHandler.getTechnicians(selectedBoardIds, pageNavigation, searchText, sortColumn, isAscending, domainList,
                        searchWFTLst, true, rb);
                    // Each matching login id that appears in the policy map adds that user's
                    // policy ids to wfgIdList, which is then passed to getWFPolicies with the
                    // search text.
                    for (String key : searchWFTLst) {
                        if (policyAndUsersHashMap.containsKey(Long.parseLong(key))) {
                            wfgIdList.addAll(policyAndUsersHashMap.get(Long.parseLong(key)));
                        }
                    }
                }
            }
            else {
                // Outside the group view, user technicians are fetched only when the object type
                // filter includes User or is empty; otherwise allTechinicianList and searchWFTLst
                // stay empty and only policies are listed.
                if (selectedobjTypeList.contains("User")||selectedobjTypeList.size()==0) {
                    allTechinicianList = WorkFlowUserHandler.getTechnicians(selectedBoardIds, pageNavigation, searchText, sortColumn, isAscending, domainList,
                        searchWFTLst, false, rb);
                }
            }
			group_OU_TechinicianList = WorkflowGroupHandler.getWFPolicies(selectedBoardIds,pageNavigation, searchText, sortColumn, isAscending,domainList,selectedobjTypeList,wfgIdList, rb);

			// defaultView resolves to groupView when at least one group or OU policy came back,
			// else to listView; switching to the group view also replaces pageNavigation with the
			// stored group view setup so its range applies.
			if(viewType==null||viewType.equalsIgnoreCase("defaultView")){
				if(group_OU_TechinicianList.length()>0){
					viewType="groupView";
					pageNavigation=NavigateRangeUtil.getDefaultNavigationConfig(loginId,"WorkFlowGroupView");
				}
				else{
					viewType="listView";
				}
			}

			ArrayList technicianList = new ArrayList();
			// startIndex is 1-based: a missing value or 0 both become 1, and the range defaults to
			// 25 rows.
			int startIndex = pageNavigation.optInt("startIndex", 1);
			if (startIndex == 0) {
				startIndex = 1;
			}
			int rno = pageNavigation.optInt("range", 25);
			// When the client paged with a new range, that range is saved as this login's default
			// for the view being shown, so later loads reuse it.
			if (pageNavigation.optBoolean("isNavigate", false)) {
				if (viewType.equalsIgnoreCase("groupView")) {
					NavigateRangeUtil.setDefaultRange("WorkFlowGroupView", rno, loginId);
				} else {
					NavigateRangeUtil.setDefaultRange("WFTechnicianList", rno, loginId);
				}
			}
			// Outside the group view only the login ids collected in searchWFTLst are listed, so
			// every id there must also be a key of allTechinicianList; a missing key makes
			// getJSONObject throw, and the catch below answers with a server error.
			Iterator itr = allTechinicianList.keys();
			if (!viewType.equalsIgnoreCase("groupView")) {
                itr = searchWFTLst.iterator();
            }
			while (itr.hasNext()) {
				technicianList.add(allTechinicianList.getJSONObject(itr.next().toString()));
			}
			// Policy rows follow the user rows, so in the list view users come first on the page.
			for (int i = 0; i < group_OU_TechinicianList.length(); i++) {
                technicianList.add(group_OU_TechinicianList.get(i));
            }

			// Converts every collected entry into display form; paging is done afterwards on the
			// converted list.
			JSONArray resultList = getUICustomizedTechnicianList(technicianList, rb, startIndex, rno);
			// In the group view the converted rows are split again: user rows go back into a map
			// keyed by LOGIN_ID so getGroupView can place them under their policies, and all other
			// rows become the policy entries they are nested in.
			if (viewType.equalsIgnoreCase("groupview")) {
				allTechinicianList = new JSONObject();
				JSONArray policybasedTechList=new JSONArray();
				for(int i = 0; i < resultList.length(); i++){
					JSONObject temp = resultList.getJSONObject(i);
					if (temp.getString("classType").equalsIgnoreCase("User")) {
						allTechinicianList.put(temp.getString("LOGIN_ID"), temp);
					} else {
                        policybasedTechList.put(temp);
                    }
				}
				// The last flag is true when User is selected or no object type filter is set,
				// which lets getGroupView add the Direct Users and Forced Out Users entries.
				resultList=getGroupView(policybasedTechList,pageNavigation,rno,responseObj,policyAndUsersHashMap,allTechinicianList,searchWFTLst,nullLoginIdsandSearchText, (selectedobjTypeList.contains("User") || selectedobjTypeList.size() == 0), rb);
			}
			// Example: startIndex 26 and range 25 give endIndex 50; with 40 results endIndex drops
			// to 40 and zero-based rows 25 to 39 are sent. totalCount is the full list length,
			// which in the group view counts top-level group entries.
			Integer endIndex= startIndex+rno-1;
			int technicianCount = resultList.length();

			if (resultList.length() < endIndex) {
				endIndex = resultList.length();
			}
			JSONArray pagedTechnicianList = new JSONArray();
			for (int j = startIndex - 1; j < endIndex && j < resultList.length(); j++) {
				pagedTechnicianList.put(resultList.getJSONObject(j));
			}

			responseObj.put("totalCount", technicianCount);
			responseObj.put("technicians", pagedTechnicianList);
			responseObj.put("viewType", viewType);
			responseObj.put("multiSelectfilterList",WorkFlowUserHandler.getOutputFilter(rb, true));
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
            return;
		} catch (Exception e) {
			// Logs the failure and answers with a server error status; no JSON body is written.
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Handles the add, remove, edit, enable and disable operations on workflow technicians.
	 *
	 */
	public void workFlowAdminConfig(HttpServletRequest request, HttpServletResponse response) {
        // Dispatches one add, remove, edit or status operation and writes its combined result; the
        // helpers it calls return an object with statusMessage, status and statusList.
        JSONObject responseObj = new JSONObject();
        try {
            // The Workflow module license is checked first, and both the license and the
            // authorization must pass before the params are read.
            Boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("Workflow");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (isLicensed && ClientUtil.checkAuthorization(request, new long[] {
                DelegationUtil.WF_CONFIG_ACTION_ID })) {
                JSONObject statusMessage = new JSONObject();
                String params = request.getParameter("params");
                JSONObject requestObj = new JSONObject(params);
                String operation = requestObj.getString("operation");
                // An add with isDomainSelected false goes to addHDTTechnicians, which reads
                // workFlowAdminIds; true goes to addWFTTechnicians, which reads selectedlist.
                if (operation.equalsIgnoreCase("add")) {
                    boolean isDomainSelected = requestObj.getBoolean("isDomainSelected");
                    if (!isDomainSelected) {
                        statusMessage = addHDTTechnicians(requestObj, rb);
                    }
                    else {
                        statusMessage = addWFTTechnicians(requestObj, request, rb);
                    }
                }
                else if (operation.equalsIgnoreCase("remove")) {
                    statusMessage = removeTechnicians(requestObj, rb);
                }
                else if (operation.equalsIgnoreCase("edit")) {
                    // Edit parameters arrive as a nested JSON string under editParams and are
                    // parsed before editTechnicians reads them.
                    JSONObject requestParams = new JSONObject(requestObj.getString("editParams"));
                    statusMessage = editTechnicians(requestParams, request, rb);
                }
                else if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("bulkDisable") || operation.equalsIgnoreCase("bulkEnable")) {
                    statusMessage = changeTechniciansStatus(requestObj, rb);
                }

                // For an operation name matched by none of the branches, statusMessage stays empty
                // and getString throws here, so the catch logs it and no body is written.
                responseObj.put("isMoreLink", rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
                responseObj.put("statusMessage", statusMessage.getString("statusMessage"));
                responseObj.put("status", statusMessage.optString("status"));
                responseObj.put("statusList", statusMessage.optJSONArray("statusList"));
                response.setContentType("application/json");
            }
            else {
                // Refusals always carry isAuthorized false; the localized license error and an
                // error status are added only when the module is not licensed.
                responseObj.put("isAuthorized", false);
                if (!isLicensed) {
                    responseObj.put("statusMessage", rb.getString("admp.workflow.common.license_error"));
                    responseObj.put("status", "error");
                }
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.println(responseObj.toString());
                writer.flush();
                return;
            }
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Checks whether the session user is a member of any of the selected groups.
	 *
	 */
	public void checkForOwnGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Answers whether the session user is mapped to any of the selected groups, as isOwnGroup
		// "true" or an empty string.
		try {
            HttpSession session = request.getSession();
            Long sessionLoginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject responseObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.println(responseObj.toString());
                writer.flush();
                return;
            }
			String groupIdString = request.getParameter("selectedGroupList");
			// selectedGroupList is a JSON object whose keys are group ids; its values are never
			// read.
			JSONObject selectedIds = new JSONObject(groupIdString);
            Iterator itr = selectedIds.keys();
			String isOwnGroup = "";
			while (itr.hasNext()) {
                String groupId = itr.next().toString();
                if(groupId==null || groupId=="")
                    continue;
				// A key that is not a number makes parseLong throw, which the catch logs, and
				// nothing is written.
				Long id = Long.parseLong(groupId);
				ArrayList<Long> loginIds = WorkflowGroupHandler.getGroupMappedUsers(id);				
                // Stops at the first group whose mapped login ids include the session login, so
                // later groups are not looked up.
                if(loginIds.contains(sessionLoginId)){
				    isOwnGroup="true";
					break;
                }
			}
			
			// isOwnGroup is sent as the string "true" or as an empty string, not as a boolean.
			responseObj.put("isOwnGroup", isOwnGroup);
			responseObj.put("isAuthorized", true);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the details of a workflow technician for editing.
	 *
	 */
	public void editWFTechnician(HttpServletRequest request, HttpServletResponse response) {
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		// The ZMONIT_ENABLED flag is read from the persisted parameters and is used only to rename
		// the built-in authentication domain for display.
		boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));

		try {
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.println(responseObj.toString());
                writer.flush();
                return;
            }

			// new Long throws when loginID is missing or not numeric, which the catch only logs.
			Long loginID = new Long(request.getParameter("loginID"));
			String classType = request.getParameter("classType");
			Hashtable hash;
			Properties listenerProperties = null;
			// Listener details are keyed by the classType parameter; each entry names a class and
			// a base table, the class is loaded by name and instantiated reflectively, and its
			// modifyTechnician builds the hashtable read below. An unknown classType yields null
			// here and ends in the catch.
			Hashtable listenersDetails = RequesterHandler.getTechnicianListenerDetails("Requester");
			if (loginID != null) {
				listenerProperties = (Properties) listenersDetails.get(classType);
				String className = listenerProperties.getProperty("className");
				String objectType = listenerProperties.getProperty("baseTableName");
				Class filterCodeClass = Class.forName(className);
				RequesterListener rl = (RequesterListener) filterCodeClass.newInstance();
				hash = rl.modifyTechnician(request, loginID, classType, objectType);
				String templateList = "";
				JSONObject templateDetails = new JSONObject();
				Properties domainNameAttributes = null;
				ArrayList<String> configuredList = (ArrayList<String>) hash.get("ADMP_CONFIGURED_DOMAINS");
				Hashtable ouList = (Hashtable) hash.get("ADMP_OU_DETAILS");
				JSONObject ouDetails = new JSONObject();
				Hashtable isExcludeChildOUList = (Hashtable) hash.get("ADMP_ISEXCLUDECHILDOU_DETAILS");
				JSONObject isExcludeChildOUDetails = new JSONObject();
				JSONObject roleId = new JSONObject();
				JSONObject orchTemplateDetails = new JSONObject();
				JSONObject fileServerHash = new JSONObject();
				if (hash.containsKey("fileServerListHash")) {
					fileServerHash = FcJSONUtility.mapToJSONObject((Hashtable) hash.get("fileServerListHash"));
				}
				ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
				// For each configured domain, the domain's DEFAULT_NAMING_CONTEXT keys both its OU
				// map, distinguishName to name, and its exclude-child-OU flag, so the client
				// groups OUs under each domain root.
				for (String configuredDomainList : configuredList) {
					domainNameAttributes = DomainUtil.getDomainDetails(configuredDomainList, "DOMAIN_NAME");
					String baseOU = domainNameAttributes.getProperty("DEFAULT_NAMING_CONTEXT");
					ArrayList resultList = (ArrayList) ouList.get(configuredDomainList);
					JSONObject jsonobject = new JSONObject();
					for (int i = 0; i < resultList.size(); i++) {
						Hashtable temp = (Hashtable) resultList.get(i);
						jsonobject.put((String) temp.get("distinguishName"), temp.get("name"));
					}
					ouDetails.put(baseOU, jsonobject);
					
					isExcludeChildOUDetails.put(baseOU, isExcludeChildOUList.get(configuredDomainList));
					roleId = FcJSONUtility.mapToJSONObject((Hashtable) hash.get("DOMAIN_ROLE_ID"));
					fileServerHash = FcJSONUtility.mapToJSONObject((Hashtable) hash.get("fileServerListHash"));
				}
				// ADMP_TEMPLATE_DETAILS holds a JSON string; when it is empty, templateDetails
				// stays an empty object.
				templateList = hash.get("ADMP_TEMPLATE_DETAILS").toString();
				if (!templateList.isEmpty()) {
					templateDetails = new JSONObject(templateList);
				}
				if (hash.containsKey("ADMP_ORCH_TEMPLATE_DETAILS")) {
					orchTemplateDetails = new JSONObject(hash.get("ADMP_ORCH_TEMPLATE_DETAILS").toString());
				}
				String domainName = (String) hash.get("DOMAIN_NAME");
				// When the AddOus module is not licensed, a technician from the built-in
				// authentication domain is shown under the default domain instead.
				Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("AddOus");
				if (!errorId && domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
                    domainName = DomainUtil.getDefaultDomain();
                }
				// isHDT must be present in the hashtable, or unboxing fails; isEnabledHDT defaults
				// to true when absent.
				boolean isHDT = (Boolean) hash.get("isHDT");
				boolean isEnabledHDT = true;
				
				if (hash.containsKey("isEnabledHDT")) {
                    isEnabledHDT = (Boolean) hash.get("isEnabledHDT");
                }
				// Each role entry's value is a board id; isChecked marks the boards this user
				// already belongs to, or, for a group or OU, the boards of the policy.
				JSONArray technicianRolesList = WorkFlowUserHandler.getWFadminTypes(rb, isEnabledHDT, isHDT);
				
				ArrayList boardIds=null;
				if (classType.equalsIgnoreCase("User")) {
					boardIds=WorkFlowUserHandler.getBoardsForUser(loginID);
				}
				else{
					boardIds=WorkflowGroupHandler.getBoardIds(loginID,false);
				}
				for(int itemp=0;itemp<technicianRolesList.length();itemp++){
					JSONObject json = technicianRolesList.getJSONObject(itemp);
					Long boardId = json.getLong("value");
					json.put("isChecked",boardIds.contains(boardId));
				}
				
				// An OU policy is offered only the first role of the list.
				if(classType.equalsIgnoreCase("OU")){
					technicianRolesList = new JSONArray().put(technicianRolesList.get(0));
				}
				if (hash.containsKey("OBJECT_GUID")) {
					responseObj.put("OBJECT_GUID", hash.get("OBJECT_GUID").toString());
				}
				// The rename applies only when the name survived the replacement above, which
				// happens when AddOus is licensed.
				if ((domainName.equalsIgnoreCase("ADManager Plus Authentication")) &&isZMONITEnabled) {
                    domainName = rb.getString("admp.common.zmonit_admp_disp_name");
                }
				String emailId = "";
				// A "-" in emailID means no address and is sent as an empty string.
				if (!hash.get("emailID").toString().equals("-")) {
                    emailId = hash.get("emailID").toString();
                }
				responseObj.put("isNotRequester", hash.get("isNotRequester"));
				responseObj.put("isHDT", isHDT);
				responseObj.put("technicianRolesList", technicianRolesList);
				// DESCRIPTION is a resource key and is localized before sending.
				responseObj.put("description", rb.getString((String) hash.get("DESCRIPTION")));
				// Narrows the configured domain list in place to the domains this session login is
				// delegated for, so the client only sees domains it may change.
				configuredList.retainAll(HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID));
				responseObj.put("configuredDomains", FcJSONUtility.listToJSONArray(configuredList));
				responseObj.put("domainName", domainName);
				responseObj.put("userNameString", hash.get("NAME"));
				responseObj.put("userDN", hash.get("NAME"));
				responseObj.put("emailID", emailId);
				responseObj.put("objectClass", classType);
				responseObj.put("domainOUList", ouDetails);
				responseObj.put("domainVsIsExcludeChildOUList", isExcludeChildOUDetails);
				responseObj.put("domainVsRoleID", roleId);
				responseObj.put("UserDomainName", hash.get("DOMAIN_NAME"));
				responseObj.put("templateList", templateDetails);
				responseObj.put("OrchTemplateList", orchTemplateDetails);
				responseObj.put("rolesList", RequesterHandler.getADMPRequesterRoles(rb));
				responseObj.put("domainList", HDTDomainHandler.getAuthorizedDomainArrayForUser(request,DelegationUtil.WF_CONFIG_ACTION_ID.longValue()));
				responseObj.put("fileServerListHash", fileServerHash);
				
				JSONObject json = new JSONObject();
                // For each domain configured for the admin login, the layout summary from
                // getFirstLayoutName is computed against that single domain and stored under its
                // name.
                ArrayList<String> asDomainNames = HDTDomainHandler.getDomainNamesList(DelegationUtil.ADMIN_LOGIN_ID);
                String layoutName;
                if (hash.get("ADMP_TEMPLATE_DETAILS") != null) {
                    for (String domainName1 : asDomainNames) {
                        layoutName = getFirstLayoutName((String) hash.get("ADMP_TEMPLATE_DETAILS"), rb, new String[] { domainName1 });
                        json.put(domainName1, layoutName);
                    }
                }
                responseObj.put("firstLayoutName", json);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method will be used to design the technician list for UI.
	 *
	 */
	public static JSONArray getUICustomizedTechnicianList(ArrayList totalTechnicianList, AdventNetResourceBundle rb, int startIndex, int rno) {
		JSONArray technicianList = new JSONArray();
		try {
			for (int i = 0; i < totalTechnicianList.size(); i++) {
				JSONObject technician = new JSONObject(totalTechnicianList.get(i).toString());
				JSONObject jsonObject = new JSONObject();
				Iterator<String> keys = technician.keys();
				while (keys.hasNext()) {
					String temp = keys.next().toString();
					// Whatever the key order, a status icon wins: the Account Status branch writes
					// icon unconditionally, while this branch writes its type icon only when no
					// icon exists yet.
					if (temp.equalsIgnoreCase("ClassType")) {
						String icon = "";
						String groupType = (String) technician.get(temp);
						switch (groupType) {
							case "Group":
									icon = "icn-grey-user-group";
								break;
							case "User":
									icon = "icn-greyUser";
								break;
							case "OU":
									icon = "icn-add-ou";
								break;
							default:
								break;
						}
                        if (!jsonObject.has("icon"))
                            jsonObject.put("icon", icon);
						jsonObject.put("classType", groupType);
					} else if (temp.equalsIgnoreCase("REQUESTER_ROLE_NAME")) {
						// Becomes {valueStr, values, isMoreExists}: valueStr joins the localized
						// names of the first two roles, so roles A, B and C give "A, B"; values
						// keeps every role with its domain; an empty array gives "-" with
						// isMoreExists false, and any role at all leaves isMoreExists true.
						JSONObject requesterRoleNamesObject = new JSONObject();
						JSONArray requesterRoleNames= (JSONArray) technician.get(temp);
						JSONArray requesterRoles = new JSONArray();
						requesterRoleNamesObject.put("isMoreExists", true);
						String requesterRoleName = "";
						for (int j = 0; j < requesterRoleNames.length(); j++) {
							JSONObject requesterRoleObject = (JSONObject)requesterRoleNames.get(j);
							JSONObject requesterole = new JSONObject();
							requesterole.put("REQUESTER_ROLE_NAME", rb.getString(requesterRoleObject.getString("REQUESTER_ROLE_NAME")));
							requesterole.put("DOMAIN_NAME", rb.getString(requesterRoleObject.optString("DOMAIN_NAME")));
							if (j < 2) {
                                if (!requesterRoleName.equalsIgnoreCase("")) {
                                    requesterRoleName = requesterRoleName + ", ";
                                }
                                requesterRoleName = requesterRoleName + rb.getString(requesterRoleObject.getString("REQUESTER_ROLE_NAME"));
                            }
							requesterRoles.put(requesterole);
						}
						if (requesterRoleName.equalsIgnoreCase("")) {
                            requesterRoleNamesObject.put("isMoreExists", false);
                            requesterRoleName = "-";
                        }
						requesterRoleNamesObject.put("valueStr", requesterRoleName);
						requesterRoleNamesObject.put("values", requesterRoles);
						jsonObject.put("REQUESTER_ROLE_NAME", requesterRoleNamesObject);
					} else if (temp.equalsIgnoreCase("Account Status")) {
						String status = technician.get(temp).toString();
						jsonObject.put("IMG_HOVER_TXT", status);
						if (status.equalsIgnoreCase("ACTIVE")) {
							jsonObject.put("IS_ENABLED", true);
						} else {
							jsonObject.put("IS_ENABLED", false);
							if (status.equalsIgnoreCase("FORCEDOUT")) {
								jsonObject.put("icon", "icn-User-error");
								jsonObject.put("IMG_HOVER_TXT", rb.getString("admp.delegation.view_hdt.forced_out_user"));
							} else if (status.equalsIgnoreCase("DISABLED")) {
								jsonObject.put("icon", "icn-user-disable");
							} else if(status.equalsIgnoreCase("DEACTIVATED")){
							    jsonObject.put("icon", "Group".equalsIgnoreCase(technician.optString("ClassType")) ? "icn-group-disable" : "icn-ou-disabled");
							}
						}
					} else {
						// Every other value is turned into a string and passed through the
						// bundle's getString before it is stored under its original key.
						jsonObject.put(temp, rb.getString(technician.get(temp).toString()));
					}
				}
				technicianList.put(jsonObject);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return technicianList;
	}

	/**
	 * Removes the selected OU and group policies in one batch, then the selected users one by one,
	 * collecting one status entry per object; getStatusMsgPropForWFT turns the list into the
	 * overall message.
	 */
	public static JSONObject removeTechnicians(JSONObject requestObj, AdventNetResourceBundle rb) {
        boolean isSuccess = true;
        JSONObject statusMessage = new JSONObject();
        try {
            // The three flags gate each selection; all six keys must be present, and each selected
            // list is an object keyed by id.
            boolean isADMPUserAvailable = requestObj.getBoolean("isADMPUserAvailable");
            boolean isADMPGroupAvailable = requestObj.getBoolean("isADMPGroupAvailable");
            boolean isADMPOUAvailable = requestObj.getBoolean("isADMPOUAvailable");
            JSONObject selectedUserList = requestObj.getJSONObject("selectedUserList");
            JSONObject selectedGroupList = requestObj.getJSONObject("selectedGroupList");
            JSONObject selectedOUList = requestObj.getJSONObject("selectedOUList");
			ArrayList<Properties> statusList = new ArrayList<Properties>();
            ArrayList<Long> deleteList = new ArrayList<>();
            String objName = "";
            
            if (isADMPOUAvailable) {
                Iterator itr = selectedOUList.keys();
                while (itr.hasNext()) {
                    Long id = Long.parseLong(itr.next().toString());
                    deleteList.add(id);
                    objName = WorkflowGroupHandler.getPolicyName(id);
                    // The status entries for policies are recorded with the initial true value
                    // before deleteWFPolicies runs, and set again from its result below.
                    statusList.add(getinduvidualStatus(isSuccess, objName, "delete"));
                }
            }
            // Only group ids, not OU ids, go through WFSlaHandler.changeAssignedTechToSuperAdmin,
            // and this happens before the policies are deleted.
            if (isADMPGroupAvailable) {
                Iterator itr = selectedGroupList.keys();
                List<Long> groupIdList = new ArrayList<>();
                while (itr.hasNext()) {
                    Long id = Long.parseLong(itr.next().toString());
                    groupIdList.add(id);
                    objName = WorkflowGroupHandler.getPolicyName(id);
                    statusList.add(getinduvidualStatus(isSuccess, objName, "delete"));
                }
                if (!groupIdList.isEmpty()) {
                    deleteList.addAll(groupIdList);
                    WFSlaHandler.changeAssignedTechToSuperAdmin(groupIdList.toArray(new Long[0]), true);
                }
            }
            // One deleteWFPolicies call covers the OU and group ids together, so its single result
            // is written into every policy entry: one failure marks all of them failed. User
            // entries are added after this and are not touched.
            if (deleteList.size() > 0) {
                isSuccess = WorkflowGroupHandler.deleteWFPolicies(deleteList, rb);
                for (Properties policyStatus : statusList) {
                    policyStatus.putAll(getinduvidualStatus(isSuccess, policyStatus.getProperty("Name"), "delete"));
                }
            }
            if (isADMPUserAvailable) {
                Iterator itr = selectedUserList.keys();
                while (itr.hasNext()) {
                    Long uniqId = Long.parseLong(itr.next().toString());
                    // Login id 1 is refused with an Error, which the catch (Exception) here and in
                    // workFlowAdminConfig does not catch; users handled earlier in this loop have
                    // already been removed.
                    if (uniqId.equals(1L)) {
                        throw new Error("admp.workflow.requestor.configurations_error_occurred");
                    }
                    // Group mappings and rule and SLA assignments are cleared before the
                    // technician record itself changes.
                    WorkflowGroupHandler.removeLoginVsWFTGroupMapping("LOGIN_ID", uniqId);
                    WFRuleHandler.changeAssignedTechToSuperAdmin(new Long[]{uniqId});
                    WFSlaHandler.changeAssignedTechToSuperAdmin(new Long[]{uniqId}, false);
                    // Requester status is read before the technician is removed, so requests can
                    // still be cleaned up afterwards.
                    Boolean isHDT = HelpdeskUtil.isHDT(uniqId);
                    boolean isRequester = WorkFlowUserHandler.isRequester(uniqId) || WorkFlowUserHandler.isRequestCreated(uniqId);
                    objName = HelpdeskUtil.getName(uniqId);
                    // A technician who is not an HDT is deleted outright; an HDT keeps the
                    // account, loses only the workflow roles, and has its authorized roles
                    // recomputed.
                    if (!isHDT) {
                        isSuccess = WorkFlowUserHandler.deleteWFTechnician(uniqId);
                    }
                    else {
                        isSuccess = WorkFlowUserHandler.removeWFTechnicians(new Long[] { uniqId });
                        WorkFlowUserHandler.updateAuthorizedRoles(uniqId);
                    }
                    // Requesters also lose their requests made in the manual, SSP API and REST API
                    // modes, and then their requester entry.
                    if (isRequester) {
                        WorkFlowUtil.deleteRequests(uniqId, new Long[]{AutomationConstants.REQUEST_MANUAL_MODE, AutomationConstants.REQUEST_SSP_API_MODE,AutomationConstants.REQUEST_REST_API_MODE});
                        WorkFlowUserHandler.removeRequester(uniqId);
                    }
                    statusList.add(getinduvidualStatus(isSuccess, objName, "delete"));
                }
            }
            final Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "delete");
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            statusMessage.put("statusMessage", (String)statProp.get("statusMessage"));
            final String successStatus = (String)statProp.get("successStatus");
            // The overall status is success only when every entry succeeded, as reported by
            // AllSuccess.
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            }
            else {
                statusMessage.put("status", "error");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", ex.getMessage());
        }
        return statusMessage;
    }

	/**
	 * The request's status field holds the current state: ACTIVE means disable, any other value
	 * means enable, so status "DISABLED" gives operation enable. Policies are switched one by one,
	 * then their technicians are recomputed, and disabled users still signed in are signed out.
	 */
	public static JSONObject changeTechniciansStatus(JSONObject requestObj, AdventNetResourceBundle rb) {
        boolean isSuccess = false;
        JSONObject statusMessage = new JSONObject();
        ArrayList<Properties> statusList = new ArrayList<Properties>();
        try {
            boolean isADMPUserAvailable = requestObj.getBoolean("isADMPUserAvailable");
            boolean isADMPGroupAvailable = requestObj.getBoolean("isADMPGroupAvailable");
            boolean isADMPOUAvailable = requestObj.getBoolean("isADMPOUAvailable");
            JSONObject selectedUserList = requestObj.getJSONObject("selectedUserList");
            JSONObject selectedGroupList = requestObj.getJSONObject("selectedGroupList");
            JSONObject selectedOUList = requestObj.getJSONObject("selectedOUList");
            String accountStatus = requestObj.getString("status");
            String operation = accountStatus.equalsIgnoreCase("ACTIVE") ? "disable" : "enable";
            ArrayList<Long> changeList = new ArrayList<>();
            String objName = "";
            Integer successCount = 0;
            ArrayList<Long> disabledUserLoginIds = new ArrayList<>();
            
            // OU and group policies go through the same disable or enable calls, and each id is
            // collected in changeList for the recomputation afterwards.
            if (isADMPOUAvailable) {
                Iterator itr = selectedOUList.keys();
                while (itr.hasNext()) {
                    Long id = Long.parseLong(itr.next().toString());
                    changeList.add(id);
                    if (accountStatus.equalsIgnoreCase("ACTIVE")) {
                        isSuccess = WorkflowGroupHandler.disableWFPolicy(id);
                    }
                    else {
                        isSuccess = WorkflowGroupHandler.enableWFPolicy(id);
                    }
                    successCount++;
                    objName = WorkflowGroupHandler.getPolicyName(id);
                    statusList.add(getinduvidualStatus(isSuccess, objName, operation));
                }
            }
            if (isADMPGroupAvailable) {
                Iterator itr = selectedGroupList.keys();
                while (itr.hasNext()) {
                    Long id = Long.parseLong(itr.next().toString());
                    changeList.add(id);
                    if (accountStatus.equalsIgnoreCase("ACTIVE")) {
                        isSuccess = WorkflowGroupHandler.disableWFPolicy(id);
                    }
                    else {
                        isSuccess = WorkflowGroupHandler.enableWFPolicy(id);
                    }
                    successCount++;
                    objName = WorkflowGroupHandler.getPolicyName(id);
                    statusList.add(getinduvidualStatus(isSuccess, objName, operation));
                }
            }
            // Disabling marks the user DISABLED and records the id for sign-out; enabling runs the
            // license board check when the user is not enabled for HDT and then enables.
            if (isADMPUserAvailable) {
                Iterator itr = selectedUserList.keys();
                while (itr.hasNext()) {
                    Long uniqId = Long.parseLong(itr.next().toString());
                    String message = "";
                    if (accountStatus.equalsIgnoreCase("ACTIVE")) {
                        isSuccess = WorkFlowUserHandler.disableOrForceOutWFTechnican(uniqId, "DISABLED");
                        disabledUserLoginIds.add(uniqId);
                    }
                    else {
                        try {
                            JSONArray adminTypeIds = FcJSONUtility.getJSONArray(WorkFlowUserHandler.getBoardsForUser(uniqId));
                            boolean isEnableForHDT = TechnicianHandler.isEnabledHDT(uniqId.toString());
                            if (!isEnableForHDT) {
                                WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(adminTypeIds, false,rb);
                            }
                            isSuccess = WorkFlowUserHandler.enableWFTechnican(uniqId);
                        }
                        catch (Exception ex) {                            
                            message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.enable_technician_access_denied") + ex.getMessage();
                            isSuccess = false;
                        }
                    }
                    successCount++;
                    objName = HelpdeskUtil.getName(uniqId);
                    statusList.add(getinduvidualStatus(isSuccess, objName, operation, message));
                }
            }
            // After disabling, policy-based technicians are recomputed once for all changed ids;
            // after enabling, the members of each policy are updated one policy at a time.
            if (accountStatus.equalsIgnoreCase("ACTIVE") && changeList.size() > 0) {
                WorkflowGroupHandler.getHandler().updatePolicyBasedTechnicians(changeList, rb);
            }
            else {
                if (changeList.size() > 0) {
                    for (Long policyId : changeList) {
                        WorkFlowUserHandler.getDataHandler().updateAllMembersOfDelegatedGroup(policyId, rb,false);
                    }
                }
            }
            // Only the disabled users that still have active sessions are signed out.
            if (!disabledUserLoginIds.isEmpty()) {
                ArrayList<Long> currentLoginIds = HelpdeskUtil.getCurrentActiveSessions(disabledUserLoginIds);
                HelpdeskUtil.signOutTechnicians(null, currentLoginIds.toArray(new Long[0]), false, false);
            }
            final Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, operation);
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            statusMessage.put("statusMessage", (String)statProp.get("statusMessage"));
            final String successStatus = (String)statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            }
            else {
                statusMessage.put("status", "error");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", ex.getMessage());
        }
        return statusMessage;
    }
	
	/**
	 * loginID and classType come from the request parameters, while the new type ids, domain and
	 * requester flags come from requestParams. Existing board and policy mappings are cleared
	 * before the new ones are written, and any exception becomes an error status with its message.
	 */
	public static JSONObject editTechnicians(JSONObject requestParams, HttpServletRequest request, AdventNetResourceBundle rb) {
		JSONObject statusMessage=new JSONObject();
		try {
			Long loginID = new Long(request.getParameter("loginID"));
			HttpSession session = request.getSession();
            Long sessionLoginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String classType = request.getParameter("classType");
			// A user cannot edit their own account; the localized refusal reaches the client as
			// the status message through the catch.
			if (classType.equalsIgnoreCase("User") && sessionLoginId.equals(loginID)) {
				throw new Exception(rb.getString("admp.deleg.hdt_deleg.mod_hdt.alert_u_cant_edit_ur_own_account"));
			}
			JSONArray adminTypeIds = requestParams.getJSONArray("workFlowTypeIds");
			boolean wasRequesterAdded = requestParams.getBoolean("wasRequester");
			Properties domainProperties = DomainUtil.getDomainDetails(requestParams.getString("domainName"), "DOMAIN_NAME");
			// True when workFlowTypeIds contains the number 1; compared with wasRequester when the
			// requester entry is modified below.
			boolean isRequesterAdded = adminTypeIds.toList().contains(1);
			if (classType.equalsIgnoreCase("User")) {
				boolean licensedForHDT = TechnicianHandler.isEnabledHDT(loginID.toString());
				// The license board check runs only for a user who is not enabled for HDT and is
				// not already a technician on the reviewer board.
				if (!licensedForHDT) {
					boolean isWorkflowTechnician = WorkFlowUserHandler.isWorkflowTechnician(WorkFlowUserHandler.REVIEWER_BOARD_ID, loginID);
					if (!isWorkflowTechnician) {
                        WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(adminTypeIds, false, rb);
                    }
				}
				// Board membership and group mapping are cleared first, and the policy mapping is
				// reset to a list holding only -1, before the new boards are added.
				WorkFlowUserHandler.removeBoardMembers(loginID);
				WorkflowGroupHandler.removeLoginVsWFTGroupMapping("LOGIN_ID", loginID);
				WorkflowGroupHandler.updateADMPUserVsWFTPolicyMapping(new ArrayList<Long>() {
                    {
                        this.add(Long.valueOf(-1L));
                    }
                }, loginID);
			} else if (classType.equalsIgnoreCase("Group")) {
                // For a group, its board policies are cleared before updateBoardMapping writes the
                // new ones.
                WorkflowGroupHandler.removeWFBoardPolicies(loginID);
            }
			Long[] adminTypeIdArray=new Long[adminTypeIds.length()];
			for (int j = 0; j < adminTypeIds.length(); j++) {
                adminTypeIdArray[j]=adminTypeIds.getLong(j);
            }
			if (classType.equalsIgnoreCase("User")) {
				// The disabled state is read before addWFUserTechnician runs, so DISABLED can be
				// applied again afterwards and a disabled technician stays disabled.
				boolean isDisabledWFTechnician = !WorkFlowUserHandler.isWFT(loginID, true);
				// Builds a one-element JSON array from the login id text, such as [42].
				WorkFlowUserHandler.addWFUserTechnician(new JSONArray("[" + loginID + "]"), adminTypeIds);
				if (isDisabledWFTechnician) {
					WorkFlowUserHandler.disableOrForceOutWFTechnican(loginID, "DISABLED");
				}
				WorkFlowUserHandler.enableForcedOutUser(loginID);
				WFRuleHandler.updateAssignedRequest(loginID);
			} else if (classType.equalsIgnoreCase("Group")) {
                WorkflowGroupHandler.updateBoardMapping(loginID, adminTypeIds);
            }
			ArrayList<String> authorizedDomains = ClientAuthorizationUtil.getAuthorizedDomainList(request, DelegationUtil.WF_CONFIG_ACTION_ID);
			// Requester changes for this object go through WFRequester, which receives both the
			// old and new requester flags and the domains this request may change.
			WFRequester.modifyWFRequester(requestParams, loginID, request, domainProperties, wasRequesterAdded, isRequesterAdded, classType, authorizedDomains);
			// For a group or OU, each mapped member's group-based technician record is recomputed;
			// for a user, only its authorized roles.
			if (!classType.equalsIgnoreCase("User")) {
				ArrayList<Long> memberloginIdList = WorkflowGroupHandler.getGroupMappedUsers(loginID);
				for (Long memberloginId : memberloginIdList) {
                    WorkflowGroupHandler.getHandler().updateGroupBasedWFT(memberloginId, rb);
                }
			} else {
                WorkFlowUserHandler.updateAuthorizedRoles(loginID);
            }
			statusMessage.put("status", "success");
			statusMessage.put("statusMessage",rb.getString("admp.deleg.wft_deleg.mod_wft.statmsg.success_updated_workflow_technician"));
        }
        catch (Exception ex) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage",ex.getMessage());
            ex.printStackTrace();
        }
        return statusMessage;
    }

    /**
     * Adds the users, groups and OUs in selectedlist with the chosen workflow type ids, merging
     * their status entries into one list that is always returned, even after an exception.
     */
    public static JSONObject addWFTTechnicians(JSONObject requestParams, HttpServletRequest request, AdventNetResourceBundle rb) {
        JSONObject statusMessage = new JSONObject();
        ArrayList<Properties> statusList = new ArrayList<Properties>();
        try {
            JSONArray adminTypeIds = requestParams.getJSONArray("workFlowTypeIds");
            JSONObject selectedList = requestParams.getJSONObject("selectedlist");
            JSONObject selectedADMPUsers = selectedList.getJSONObject("User");
            JSONObject selectedADMPGroups = selectedList.getJSONObject("Group");
            JSONObject selectedADMPOUs = selectedList.getJSONObject("OU");
            // Type ids are compared as strings here: hasRequester is true when workFlowTypeIds
            // holds "1".
            boolean hasRequester = adminTypeIds.toList().contains("1");
            // Type ids "3" or "4" abort with an Error, which the catch (Exception) below does not
            // catch.
            if (adminTypeIds.toList().contains("3") || adminTypeIds.toList().contains("4")) {
                throw new Error("admp.workflow.requestor.configurations_error_occurred");
            }
            // The user results replace the empty list, and group and OU results are appended to
            // it.
            if (!selectedADMPUsers.isEmpty()) {
                statusList = WorkFlowUserHandler.addUserObject(selectedADMPUsers, adminTypeIds, requestParams, false, rb);
            }
            if (!selectedADMPGroups.isEmpty()) {
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(selectedADMPGroups, adminTypeIds, requestParams, false, "Group", rb));
            }
            // OUs are added only when the single chosen type id is "1": ["1"] adds them, while
            // ["1","2"] skips them without any status entry.
            if (!selectedADMPOUs.isEmpty() && adminTypeIds.length() == 1 && hasRequester) {
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(selectedADMPOUs, adminTypeIds, requestParams, false, "OU", rb));
            }
            final Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "add");
            statusMessage.put("statusMessage", (String)statProp.get("statusMessage"));
            final String successStatus = (String)statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            }
            else {
                statusMessage.put("status", "error");
            }
        }
        catch (Exception ex) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", ex.getMessage());
            ex.printStackTrace();
        }
        // statusList is attached on both paths, holding whatever entries were gathered before any
        // exception.
        statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
        return statusMessage;
    }

	/**
	 * workFlowAdminIds is a JSON string parsed into an object with User and Group keys; both add
	 * calls get the HDT flag true, and there is no OU branch. On an exception the result has no
	 * statusList.
	 */
	public static JSONObject addHDTTechnicians(JSONObject requestParams,AdventNetResourceBundle rb) {
        boolean isSuccess = false;
        JSONObject statusMessage = new JSONObject();
        try {
            JSONObject selectedList = new JSONObject(requestParams.getString("workFlowAdminIds"));
            JSONArray adminTypeIds = requestParams.getJSONArray("workFlowTypeIds");
            JSONObject selectedHDTUsers = selectedList.getJSONObject("User");
            JSONObject selectedHDTGroups = selectedList.getJSONObject("Group");
            ArrayList<Properties> statusList = new ArrayList<Properties>();
            if (selectedHDTUsers != null && !selectedHDTUsers.isEmpty()) {
                statusList = WorkFlowUserHandler.addUserObject(selectedHDTUsers, adminTypeIds, requestParams, true, rb);
            }
            if (selectedHDTGroups != null && selectedHDTGroups.length() > 0) {
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(selectedHDTGroups, adminTypeIds, requestParams, true, "Group", rb));
            }
            // The overall message and status come from the combined list, as in the other add and
            // remove paths.
            final Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "add");
            statusMessage.put("statusMessage", (String)statProp.get("statusMessage"));
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            final String successStatus = (String)statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            }
            else {
                statusMessage.put("status", "error");
            }
        }
        catch (Exception ex) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", ex.getMessage());
            ex.printStackTrace();
        }
        return statusMessage;
    }

	/**
	 * Arranges the technicians under their groups and OUs for the group view,
	 * with separate entries for direct users and forced-out users.
	 *
	 */
	public static JSONArray getGroupView(JSONArray resultList, JSONObject pageNavigation, int rno, JSONObject responseObj, HashMap<Long,ArrayList<Long>> policyAndUsersHashMap, JSONObject allTechnicians, ArrayList<String> searchResultLoginIds, boolean isSearch, boolean noGroup_OU, AdventNetResourceBundle rb) throws Exception {
		HashMap<String,JSONObject> idVsPolicyDetailsHashMap = new HashMap();
		// Keyed by policy id with member login ids as values, the inverse of
		// policyAndUsersHashMap, which is keyed by login id.
		HashMap<Long,ArrayList<Long>> usersbasedPolicyList = WorkflowGroupHandler.getPolicybasedUsers(false);
		JSONObject noPolicyBasedUser = new JSONObject();
		boolean forcedOutUserExists = false;
		boolean isgroupandOUexists=false;
		// Two pseudo-groups, Direct Users and Forced Out Users, share the map with the policies
		// under fixed text keys; the output lists Direct Users first, then the policies in input
		// order, then Forced Out Users, each only when it has members.
		noPolicyBasedUser.put("ClassType", "Group");
		noPolicyBasedUser.put("GROUP_NAME", rb.getString("admp.delegation.view_hdt.direct_users"));
		noPolicyBasedUser.put("IMG_CLASS", "icn-greyUser");
		noPolicyBasedUser.put("uniqueId", "DirectUsers");
		noPolicyBasedUser.put("CHILD_LIST", new JSONArray());

		idVsPolicyDetailsHashMap.put("DirectUsers", noPolicyBasedUser);

		JSONObject forcedOutUser = new JSONObject();
		forcedOutUser.put("ClassType", "Group");
		forcedOutUser.put("GROUP_NAME", rb.getString("admp.delegation.view_hdt.forced_out_user"));
		forcedOutUser.put("IMG_CLASS", "icn-User-error");
		forcedOutUser.put("uniqueId", "ForcedOutUsers");
		forcedOutUser.put("CHILD_LIST", new JSONArray());
		idVsPolicyDetailsHashMap.put("ForcedOutUsers", forcedOutUser);

		JSONArray groupViewResultList = new JSONArray();
		ArrayList<String> classTypelInsertedList = new ArrayList();
		for (int i = 0; i < resultList.length(); i++) {
			JSONObject obj = resultList.getJSONObject(i);
			Long p_id = Long.parseLong(obj.get("GROUP_ID").toString());
			JSONArray child = new JSONArray();
			// When searching, a policy's children are only its matching members, falling back to
			// every member present in allTechnicians when none match. Example: members 5, 7 and 9
			// with only 7 matched give [7]; with none matched, all three appear if present.
			if (usersbasedPolicyList.containsKey(p_id)) {
				ArrayList<Long> childlist = usersbasedPolicyList.get(p_id);
				if (isSearch) {
					for (Long l : childlist) {
						if (searchResultLoginIds.contains(l.toString())) {
                            child.put(allTechnicians.getJSONObject(l.toString()));
                        }
					}
				}
				if (!isSearch || child.length() == 0) {
					for (Long l : childlist) {
                        if (allTechnicians.has(l.toString())) {
                            child.put(allTechnicians.getJSONObject(l.toString()));
                        }
                    }
				}
			}
			obj.put("CHILD_LIST", child);
			// GROUP_NAME is copied from FULL_NAME; getString throws when FULL_NAME is missing,
			// ending the whole request with an error.
			obj.put("GROUP_NAME", obj.getString("FULL_NAME"));

			// The icon depends on the class type and IS_ENABLED; a policy without IS_ENABLED
			// counts as disabled.
			if (obj.getString("classType").equalsIgnoreCase("OU")) {
				if (obj.has("IS_ENABLED") && obj.getBoolean("IS_ENABLED")) {
                    obj.put("IMG_CLASS", "icn-add-ou");
                } else {
                    obj.put("IMG_CLASS", "icn-ou-disabled");
                }
			} else {
				if (obj.has("IS_ENABLED") && obj.getBoolean("IS_ENABLED")) {
                    obj.put("IMG_CLASS", "icn-grey-user-group");
                } else {
                    obj.put("IMG_CLASS", "icn-group-disable");
                }
			}
			isgroupandOUexists = true;
			idVsPolicyDetailsHashMap.put(p_id.toString(), obj);
			classTypelInsertedList.add(p_id.toString());
		}
		if(noGroup_OU){// users not mapped to any policy are listed as direct or forced-out users
			boolean noPolicyBaseduserExists = false;
			// Only ids in searchResultLoginIds are checked, so only users the technician lookup
			// put in that list can appear under Direct Users or Forced Out Users; a STATUS of
			// FORCEDOUT decides which.
			for (String loginId : searchResultLoginIds) {
				Long uniqId = Long.parseLong(loginId);
				if (!policyAndUsersHashMap.containsKey(uniqId)) {
					JSONObject currentUser = allTechnicians.getJSONObject(uniqId.toString());
					if (!currentUser.getString("STATUS").equalsIgnoreCase("FORCEDOUT")) {
						JSONObject obj = idVsPolicyDetailsHashMap.get("DirectUsers");
						JSONArray child= obj.getJSONArray("CHILD_LIST");
						child.put(currentUser);
						obj.put("CHILD_LIST", child);
						noPolicyBaseduserExists = true;
					} else {
						JSONObject obj = idVsPolicyDetailsHashMap.get("ForcedOutUsers");
						JSONArray child= obj.getJSONArray("CHILD_LIST");
						child.put(currentUser);
						obj.put("CHILD_LIST", child);
						forcedOutUserExists = true;
					}
				}
			}
			if (noPolicyBaseduserExists) {
                groupViewResultList.put(idVsPolicyDetailsHashMap.get("DirectUsers"));
            }
        }
		for (String pId : classTypelInsertedList) {
            groupViewResultList.put(idVsPolicyDetailsHashMap.get(pId));
        }
		if (forcedOutUserExists) {
            groupViewResultList.put(idVsPolicyDetailsHashMap.get("ForcedOutUsers"));
        }
		return groupViewResultList;
	}

	/**
	 * Summarises the layouts a template set allows across six categories, user and group creation
	 * and modification plus contact and computer creation, each holding isAllSelected and
	 * layoutList. It returns the localized "all" text when every category covers all layouts, else
	 * the first permitted layout name with "..." appended, or "-" when none is found.
	 */
	public static String getFirstLayoutName(String allDetailsLayoutIds, AdventNetResourceBundle rb, String[] configuredDomains) {
		String firstLayoutName = "";
		try {

			JSONObject allDetailsLayoutObject = new JSONObject(allDetailsLayoutIds);
			JSONObject userCreationobject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("user")).get("creation");
			JSONObject userModifyobject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("user")).get("modification");
			JSONObject groupCreationObject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("group")).get("creation");
			JSONObject groupModiObject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("group")).get("modification");
			JSONObject contactCreationObject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("contact")).get("creation");//NO I18N
			JSONObject computerCreationObject = (JSONObject) ((JSONObject) allDetailsLayoutObject.get("computer")).get("creation");//NO I18N
			Hashtable<Long, JSONObject> idVsObjectHashTable = new Hashtable();

			// Only categories not already flagged as all-selected are checked against the
			// available layouts.
			if (!(Boolean) userCreationobject.get("isAllSelected")) {
                idVsObjectHashTable.put(FcExecuteActionConstants.userCreationTemplateCategoryId, userCreationobject);
            }
			if (!(Boolean) userModifyobject.get("isAllSelected")) {
                idVsObjectHashTable.put(FcExecuteActionConstants.userModificationTemplateCategoryId, userModifyobject);
            }
			if (!(Boolean) groupCreationObject.get("isAllSelected")) {
                idVsObjectHashTable.put(FcExecuteActionConstants.groupCreationTemplateCategoryId, groupCreationObject);
            }
			if (!(Boolean) groupModiObject.get("isAllSelected")) {
                idVsObjectHashTable.put(FcExecuteActionConstants.groupModificationTemplateCategoryId, groupModiObject);
            }
			if (!(Boolean) contactCreationObject.get("isAllSelected")) {//NO I18N
                idVsObjectHashTable.put(FcExecuteActionConstants.contactCreationTemplateCategoryId, contactCreationObject);//NO I18N
            }
			if (!(Boolean) computerCreationObject.get("isAllSelected")) {//NO I18N
                idVsObjectHashTable.put(FcExecuteActionConstants.computerCreationTemplateCategoryId, computerCreationObject);//NO I18N
            }
			Set<Long> valueSetLong = idVsObjectHashTable.keySet();
			// A category whose chosen layouts include every layout available in the given domains
			// is upgraded to all-selected in place. Example: available 10 and 11, chosen 10, 11
			// and 12: sizes 2 <= 3 and 2 retained, so upgraded; available 10, 11 and 13 with
			// chosen 10 and 11 fails, and the loop breaks, leaving the remaining categories, in
			// Hashtable key order, unchecked.
			for (Long categoryId : valueSetLong) {
				JSONObject layoutObject = idVsObjectHashTable.get(categoryId);
				ArrayList<Properties> allLayouts = FcTemplateAuthorization.getLayoutsForHDT(categoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");//NO I18N//NO I18N//NO I18N
				ArrayList<Long> allLayoutIds = new ArrayList<>();
				for (Properties prop : allLayouts) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
				int allLayoutSize = allLayoutIds.size();
				JSONArray layoutTemplateList = layoutObject.getJSONArray("layoutList");
				ArrayList<Long> templateIds = new ArrayList<>();
				for (int i = 0; i < layoutTemplateList.length(); i++) {
                    templateIds.add(Long.parseLong(layoutTemplateList.getJSONObject(i).get("layoutId").toString()));
                }
				allLayoutIds.retainAll(templateIds);
				int filteredSize = allLayoutIds.size();
				if (allLayoutSize <= templateIds.size() && allLayoutSize == filteredSize) {
                    layoutObject.put("isAllSelected", true);
                } else {
                    break;
                }

			}
			// When any category is still partial, categories are searched in a fixed order: user
			// creation, user modification, contact creation, group creation, group modification,
			// then computer creation.
			if (!(Boolean) userCreationobject.get("isAllSelected") || !(Boolean) userModifyobject.get("isAllSelected") || !(Boolean) groupCreationObject.get("isAllSelected") || !(Boolean) groupModiObject.get("isAllSelected")||!(Boolean) contactCreationObject.get("isAllSelected")||!(Boolean) computerCreationObject.get("isAllSelected")) {//All layouts are not selected
				firstLayoutName = getFirstLayoutNameForTemplateCategory(userCreationobject, FcExecuteActionConstants.userCreationTemplateCategoryId, configuredDomains);
				if (firstLayoutName.equals("")) {
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(userModifyobject, FcExecuteActionConstants.userModificationTemplateCategoryId, configuredDomains);
                }
				if (firstLayoutName.equals("")) {
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(contactCreationObject, FcExecuteActionConstants.contactCreationTemplateCategoryId, configuredDomains);
                }
				if (firstLayoutName.equals("")) {
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(groupCreationObject, FcExecuteActionConstants.groupCreationTemplateCategoryId, configuredDomains);
                }
				if (firstLayoutName.equals("")) {
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(groupModiObject, FcExecuteActionConstants.groupModificationTemplateCategoryId, configuredDomains);
                }
				if (firstLayoutName.equals("")) {
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(computerCreationObject, FcExecuteActionConstants.computerCreationTemplateCategoryId, configuredDomains);
                }
				if (firstLayoutName.equals("")) {
                    return "-";
                }
				return firstLayoutName;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rb.getString("admp.common.text.all");
	}

	/**
	 * Returns the first entry of layoutList whose layoutId is among the layouts available to the
	 * admin in the given domains, with "..." appended, so layoutName X comes back as "X...". Empty
	 * entries are skipped, and an empty list, no match or an exception gives an empty string.
	 */
	public static String getFirstLayoutNameForTemplateCategory(JSONObject layoutObject, Long categoryId, String[] configuredDomains) {

		String firstLayoutName = "";
		try {
			if (((JSONArray) layoutObject.get("layoutList")).length() > 0) {
				ArrayList<Properties> allLayouts = FcTemplateAuthorization.getLayoutsForHDT(categoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");//NO I18N//NO I18N//NO I18N

				ArrayList<Long> allLayoutIds = new ArrayList<>();
				for (Properties prop : allLayouts) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
				JSONArray layoutTemplateList = (JSONArray) layoutObject.get("layoutList");
				for (int i = 0; i < layoutTemplateList.length(); i++) {
					JSONObject obj = (JSONObject) layoutTemplateList.get(i);
					if (obj.length() > 0 && allLayoutIds.contains(Long.parseLong(obj.get("layoutId").toString()))) {
						firstLayoutName = (String) obj.get("layoutName");
						return firstLayoutName + "...";
					}
				}
				return firstLayoutName;
			} else {
                return firstLayoutName;
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return firstLayoutName;
	}
	/**
	 * Passes an empty message, so failures get the generic access-denied key.
	 */
	private static Properties getinduvidualStatus(boolean isSuccess, String objName, String operation) {
        return getinduvidualStatus(isSuccess, objName, operation, "");
    }
    /**
     * Builds one status entry with isSuccess, Name and a statusMessage resource key; only enable
     * failures can carry a custom message. isSuccess is stored as a Boolean with put, so read it
     * with get, because getProperty returns null for non-String values. Operations other than
     * enable, disable and delete return an empty entry.
     */
    private static Properties getinduvidualStatus(boolean isSuccess, String objName, String operation, String exactErrMsg) {
        Properties statusObj = new Properties();
        if (operation.equalsIgnoreCase("enable")) {
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if (isSuccess) {
                statusObj.setProperty("statusMessage", "admp.admin.custom_settgs.common.statmsg.success_enabled");
            }
            else if (!"".equals(exactErrMsg)) {
                statusObj.setProperty("statusMessage", exactErrMsg);
            }
            else {
                statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
            }   
        }
        else if (operation.equalsIgnoreCase("disable")) {
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if (isSuccess) {
                statusObj.setProperty("statusMessage", "admp.admin.custom_settgs.common.statmsg.success_disabled");
            }
            else {
                statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
            }
        }
        else if (operation.equalsIgnoreCase("delete")) {
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if (isSuccess) {
                statusObj.setProperty("statusMessage", "client.admin.CustomTitles.successfully_removed");
            }
            else {
                statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
            }
        }
        return statusObj;
    }
}
