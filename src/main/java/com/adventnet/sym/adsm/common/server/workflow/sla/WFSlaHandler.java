package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SLAs (WFSla): each escalates to a technician, or to a policy. */
public class WFSlaHandler {

    /** The SLAs that escalate to the technicians, or to the policies when isGroup, go to the admin. */
    public static void changeAssignedTechToSuperAdmin(Long[] ids, boolean isGroup) throws Exception {
        // Order: admin id for SET, isGroup for IS_GROUP, then the ids. Filtering on IS_GROUP keeps
        // a technician id and an equal policy id from being confused.
        List<Object> params = new ArrayList<Object>(Arrays.asList(DelegationUtil.ADMIN_LOGIN_ID, isGroup));
        // IS_GROUP becomes FALSE because the new assignee, the admin, is a technician.
        CommonUtil.executeUpdate("UPDATE WFSla SET ASSIGNED_TO = ?, IS_GROUP = FALSE WHERE IS_GROUP = ? AND ASSIGNED_TO IN " + WorkFlowUtil.marks(Arrays.asList(ids), params),
                params.toArray());
    }
}
