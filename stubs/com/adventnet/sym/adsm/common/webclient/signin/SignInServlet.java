// Stand-in for the sign-in service (not rebuilt): /signIn?loginName=NAME signs a stored, active
// technician in with no password, sets the session's login id and auth object, and records the
// session so that it can be ended when the technician is signed out.
package com.adventnet.sym.adsm.common.webclient.signin;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SignInServlet extends HttpServlet {

    /** The sessions of each signed-in technician, by login id. */
    public static final Map<Long, List<HttpSession>> SESSIONS = new ConcurrentHashMap<Long, List<HttpSession>>();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String loginName = request.getParameter("loginName");
        List<HashMap<String, Object>> rows;
        try {
            rows = CommonUtil.executeQuery("SELECT LOGIN_ID FROM ADSMTechnician WHERE LOGIN_NAME = ? AND STATUS = 'ACTIVE'", loginName);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        if (rows.isEmpty()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Long loginId = (Long) rows.get(0).get("LOGIN_ID");
        HttpSession session = request.getSession(true);
        session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
        session.setAttribute("ADMP_AUTH_OBJECT", new ADMPAuthObject(loginId, loginName));
        SESSIONS.computeIfAbsent(loginId, id -> new CopyOnWriteArrayList<HttpSession>()).add(session);
        response.getWriter().println(loginId);
    }
}
