/*
 * A Struts action that ends any request it handles with a 403 Forbidden status.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** /403Error.do: answers 403 Forbidden. */
public class ForbiddenAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        // Returning null tells Struts the response is already complete, so no forward is rendered
        // after the error.
        return null;
    }
}
