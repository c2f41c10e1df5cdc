/*
 * Handles a Struts request to export a template report. Only the toolID values templateReport and
 * templateListReport are served, each gated by its own delegation action check. A missing or other
 * toolID, or a failed check, forwards to the 403 page. When allowed, it looks up the export file
 * password for the session's login ID and hands the request, response and session to a
 * ReportExporter.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportAction extends Action {

    String className = ExportAction.class.getName();
    Logger out = Logger.getLogger(className);

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) {

        final String toolID = request.getParameter("toolID");

        if (toolID != null && (toolID.equalsIgnoreCase("templateReport") || toolID.equalsIgnoreCase("templateListReport"))) {
            // Defaults to the delegation-role action ID for templateListReport, and templateReport
            // switches it to the view-role action ID below.
            Long ACTION_ID = DelegationUtil.SECURITY_DELEGATION_ROLE_ACTION_ID;
            if (toolID.equalsIgnoreCase("templateReport")) {
                ACTION_ID = DelegationUtil.VIEW_SECURITY_ROLE_ACTION_ID;
            }
            if (!ClientAuthorizationUtil.isAuthorized(request, ACTION_ID)) {
                return new ActionForward("/403Error.do");
            }

            out.log(Level.INFO, "in method execute of" + className);
            final String reportType = request.getParameter("reportType");
            System.out.println("toolID :" + toolID);
            System.out.println("reportType :" + reportType);
            // The session attribute is cast to Long, so a non-Long value throws
            // ClassCastException.
            final String password = PasswordUtil.getExportFilePassword((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            final ReportExporter exporter = new ReportExporter(reportType, password);
            exporter.generateReport(request, response, request.getSession(), toolID, reportType);
            // Returning null tells Struts the response is already handled, so no forward follows.
            return null;
        }
        return new ActionForward("/403Error.do");
        
    }
}
