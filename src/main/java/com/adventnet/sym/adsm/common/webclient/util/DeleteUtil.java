package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/** The directory and mailbox changes that the blocks make. */
public class DeleteUtil {

    private static final Logger LOGGER = Logger.getLogger(DeleteUtil.class.getName());

    /**
     * Removes dn from every group whose member attribute holds it (the primary group is not among
     * them), searching the whole forest from the controller of the object's domain. Groups of that
     * domain are changed at once: the member-of text lists their names. Groups of other domains
     * become ADSMBackgroundTaskQueue rows of the DataObject put under "DelayedTaskDO". Gives "" when
     * every removal went, else the failure key (and puts nothing).
     */
    public static String removeFromAllGroups(String dn, String sid, String dcName, String domainName, Long executedBy, AdventNetResourceBundle rb, HashMap statusMap) {
        try {
            Properties domain = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
            LdapName namingContext = new LdapName((String) domain.get("DEFAULT_NAMING_CONTEXT"));
            List<String> groupDns = new ArrayList<String>();
            DirContext ctx = DomainUtil.getDirContext(domain);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(new String[0]);
                NamingEnumeration<SearchResult> groups = ctx.search("", "(&(objectClass=group)(member={0}))", new Object[] {dn}, controls);
                while (groups.hasMore()) {
                    groupDns.add(groups.next().getNameInNamespace());
                }
            } finally {
                ctx.close();
            }
            List<String> removed = new ArrayList<String>();
            DataObject delayedTaskDO = new DataObject();
            for (String groupDn : groupDns) {
                LdapName group = new LdapName(groupDn);
                if (group.startsWith(namingContext)) {
                    removeMember(domain, groupDn, dn);
                    removed.add(String.valueOf(group.getRdn(group.size() - 1).getValue()));
                } else {
                    Row row = new Row("ADSMBackgroundTaskQueue");
                    row.set("TASK_QUEUE_ID", CommonUtil.executeQuery("SELECT NEXT VALUE FOR ADSMBackgroundTaskQueueSeq AS ID").get(0).get("ID"));
                    row.set("GROUP_DN", groupDn);
                    row.set("MEMBER_DN", dn);
                    delayedTaskDO.addRow(row);
                }
            }
            statusMap.put(rb.getString("admp.common.attrib_disp_name.member_of"), "Removed:" + removed);
            if (!delayedTaskDO.isEmpty()) {
                statusMap.put("DelayedTaskDO", delayedTaskDO);
            }
            return "";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Removal from groups failed - " + ex.getMessage());
            return "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed";
        }
    }

    /** Removes memberDn from the member attribute of groupDn on the domain's controller. */
    public static void removeMember(Properties domain, String groupDn, String memberDn) throws Exception {
        DirContext ctx = DomainUtil.getDirContext(domain);
        try {
            ctx.modifyAttributes(groupDn, new ModificationItem[] {new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member", memberDn))});
        } finally {
            ctx.close();
        }
    }
}
