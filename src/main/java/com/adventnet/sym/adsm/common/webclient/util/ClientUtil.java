package com.adventnet.sym.adsm.common.webclient.util;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {

    /** Whether the signed-in technician holds every one of the actions. */
    public static boolean checkAuthorization(HttpServletRequest request, long[] actionIds) {
        for (long actionId : actionIds) {
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                return false;
            }
        }
        return true;
    }
}
