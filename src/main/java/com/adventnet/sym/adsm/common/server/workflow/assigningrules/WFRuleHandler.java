package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Assigning rules (WFRule) and the requests assigned to technicians. */
public class WFRuleHandler {

    /** The rules and requests assigned to the technicians go to the admin. */
    public static void changeAssignedTechToSuperAdmin(Long[] loginIds) throws Exception {
        for (String table : new String[] {"WFRule", "WFRequest"}) {
            // params is rebuilt for each table because marks appends to it; reusing it would bind
            // the ids twice. The admin id comes first for SET ASSIGNED_TO.
            List<Object> params = new ArrayList<Object>(Arrays.asList(DelegationUtil.ADMIN_LOGIN_ID));
            CommonUtil.executeUpdate("UPDATE " + table + " SET ASSIGNED_TO = ? WHERE ASSIGNED_TO IN " + WorkFlowUtil.marks(Arrays.asList(loginIds), params), params.toArray());
        }
    }

    /** The requests assigned to the technician at a board that it is no longer on go to the admin. */
    public static void updateAssignedRequest(Long loginId) throws Exception {
        // BOARDS_OF_LOGIN takes the login id for each of its two ? marks, after the admin id and
        // the ASSIGNED_TO id. Changing its marks means changing this parameter count.
        CommonUtil.executeUpdate("UPDATE WFRequest SET ASSIGNED_TO = ? WHERE ASSIGNED_TO = ? AND BOARD_ID NOT IN (" + WorkFlowUserHandler.BOARDS_OF_LOGIN + ")",
                DelegationUtil.ADMIN_LOGIN_ID, loginId, loginId, loginId);
    }
}
