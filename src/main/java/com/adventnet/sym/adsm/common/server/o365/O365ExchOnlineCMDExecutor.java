package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs Exchange Online cmdlets in a PowerShell session of a tenant. The setting
 * O365_EXCH_ONLINE_SHELL is the command line that starts the session, its words split at spaces,
 * {tenantId} standing for the tenant; the script goes to the session's standard input. The session
 * failed when it exits with a code other than 0; its output then holds the error records.
 */
public class O365ExchOnlineCMDExecutor {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** IS_ERROR (Boolean) and, on error, ERROR_MESSAGE (a bundle key). The callers pass no params. */
    public static Hashtable executeExchOnlineCommand(String script, String tenantId, String[] params, AdventNetResourceBundle rb) {
        Hashtable result = new Hashtable();
        String errorKey = "o365.native.exception.exch_online_command_failed";
        String output = "";
        try {
            List<String> command = new ArrayList<String>();
            // A missing setting makes trim throw. The catch below then reports it as a failed
            // command.
            for (String word : ADSMPersUtil.getSyMParameter("O365_EXCH_ONLINE_SHELL").trim().split("\\s+")) {
                // Replaced after the split, so a tenant id holding spaces stays a single argument.
                command.add(word.replace("{tenantId}", tenantId));
            }
            // Errors are merged into the output so one read drains both. A separate, unread error
            // stream could fill its pipe and stall the process.
            Process session = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing standard input ends the script so the session can exit. Reading the output
            // before this could wait forever.
            try (OutputStream in = session.getOutputStream()) {
                in.write((script + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // The output is read to the end before waitFor, so a full output pipe cannot block the
            // exit.
            output = new String(session.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (session.waitFor() == 0) {
                result.put("IS_ERROR", Boolean.FALSE);
                return result;
            }
            // Only this error has its own key; every other failure keeps the generic one.
            if (output.contains("ManagementObjectNotFoundException")) {
                errorKey = "o365.native.exception.user_object_not_found";
            }
        } catch (Exception ex) {
            // The output then holds the exception, which is logged with the generic key.
            output = String.valueOf(ex);
        }
        // The log gets the translated text; the result gets the key.
        LOGGER.log(Level.WARNING, rb.getString(errorKey) + " " + output);
        result.put("IS_ERROR", Boolean.TRUE);
        result.put("ERROR_MESSAGE", errorKey);
        return result;
    }
}
