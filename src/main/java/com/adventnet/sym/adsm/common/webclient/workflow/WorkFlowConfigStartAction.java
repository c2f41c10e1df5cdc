package com.adventnet.sym.adsm.common.webclient.workflow;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /workFlowConfig.do: calls the handler of WorkFlowConfigAction named by the request parameter
 * methodToCall with the request and the response.
 */
public class WorkFlowConfigStartAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The handler must be a public method taking exactly a request and a response. Otherwise
        // getMethod throws, and it throws on a missing parameter too.
        WorkFlowConfigAction.class.getMethod(request.getParameter("methodToCall"), HttpServletRequest.class, HttpServletResponse.class)
                .invoke(WorkFlowConfigAction.getInstance(), request, response);
        // Null tells Struts not to forward, because the handler writes the response itself.
        return null;
    }
}
