package com.adventnet.sym.adsm.common.server.delegation;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/** Gives the details of a technician, group or OU that its edit form shows. */
public interface RequesterListener {
    /**
     * The id is a login or a policy id, depending on classType.
     */
    Hashtable modifyTechnician(HttpServletRequest request, Long loginId, String classType, String baseTableName) throws Exception;
}
