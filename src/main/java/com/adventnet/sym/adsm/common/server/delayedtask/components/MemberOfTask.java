/*
 * run() works through the queued rows of the DataObject given at construction, on the calling
 * thread, such as BGTaskUtil's worker. Each row's removal and its status update are tried
 * separately, so a failing row never stops the others. domainOf picks the domain from the group DN
 * alone.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/**
 * Deferred removals from groups: each ADSMBackgroundTaskQueue row removes MEMBER_DN from GROUP_DN on
 * the domain controller of the group's domain; its STATUS becomes 2 when done, else 3 with the error
 * in RESULT.
 */
public class MemberOfTask implements DelayedTask {

    private static final Logger LOGGER = Logger.getLogger(MemberOfTask.class.getName());

    private final DataObject delayedTaskDO;

    public MemberOfTask(DataObject delayedTaskDO) {
        this.delayedTaskDO = delayedTaskDO;
    }

    public void run() {
        Iterator rows = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The outcome stays done, with no result, unless the removal throws.
            int status = 2;
            String result = null;
            try {
                String groupDn = (String) row.get("GROUP_DN");
                // A malformed GROUP_DN fails here as an LDAP name error and is recorded as status
                // 3, like any other failure.
                DeleteUtil.removeMember(domainOf(new LdapName(groupDn)), groupDn, (String) row.get("MEMBER_DN"));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Deferred removal failed - " + ex.getMessage());
                status = 3;
                result = String.valueOf(ex.getMessage());
            }
            // This update has its own try, so a failed update is only logged and the loop moves on
            // to the next row.
            try {
                CommonUtil.executeUpdate("UPDATE ADSMBackgroundTaskQueue SET STATUS = ?, RESULT = ? WHERE TASK_QUEUE_ID = ?", status, result, row.get("TASK_QUEUE_ID"));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Outcome not recorded - " + ex.getMessage());
            }
        }
    }

    /** The stored domain whose naming context is the longest suffix of dn. */
    private static Properties domainOf(LdapName dn) throws Exception {
        // getPrefix(size) keeps the rightmost size components, so for CN=G,OU=X,DC=a,DC=b it tries
        // the whole DN, then OU=X,DC=a,DC=b, then DC=a,DC=b, then DC=b.
        for (int size = dn.size(); size > 0; size--) {
            Properties domain = DomainUtil.getDomainDetails(dn.getPrefix(size).toString(), "DEFAULT_NAMING_CONTEXT");
            if (!domain.isEmpty()) {
                return domain;
            }
        }
        // run() catches this exception and records it as status 3.
        throw new NamingException("No stored domain holds " + dn);
    }
}
