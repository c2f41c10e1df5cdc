/*
 * Carries out the directory and mailbox changes that the blocks request. Group removal searches
 * for the groups that hold a member and changes the groups of the object's own domain over LDAP at
 * once. It hands the other groups back as queued rows. Results go into a caller-supplied status
 * map, and the returned string is empty on success or a failure key. The mailbox methods all pass
 * through one Set-Mailbox runner, which escapes the mailbox id, runs the command for the tenant
 * and maps the outcome to a success or error key.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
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
            // The naming context decides which groups are local: a group whose DN ends in it, e.g.
            // CN=Staff,OU=Groups,DC=corp,DC=example under DC=corp,DC=example, is changed now.
            LdapName namingContext = new LdapName((String) domain.get("DEFAULT_NAMING_CONTEXT"));
            List<String> groupDns = new ArrayList<String>();
            DirContext ctx = DomainUtil.getDirContext(domain);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // An empty attribute list returns no attributes, because only each result's full
                // DN is needed.
                controls.setReturningAttributes(new String[0]);
                // The dn is passed as a filter argument, so the directory API escapes its special
                // characters instead of reading them as filter syntax.
                NamingEnumeration<SearchResult> groups = ctx.search("", "(&(objectClass=group)(member={0}))", new Object[] {dn}, controls);
                while (groups.hasMore()) {
                    groupDns.add(groups.next().getNameInNamespace());
                }
            } finally {
                // The search context is closed before any group is changed, and each removal opens
                // its own context.
                ctx.close();
            }
            List<String> removed = new ArrayList<String>();
            DataObject delayedTaskDO = new DataObject();
            for (String groupDn : groupDns) {
                LdapName group = new LdapName(groupDn);
                if (group.startsWith(namingContext)) {
                    removeMember(domain, groupDn, dn);
                    // The shown name is the value of the leftmost RDN, which LdapName holds at the
                    // highest index: CN=Staff,OU=Groups,... gives Staff.
                    removed.add(String.valueOf(group.getRdn(group.size() - 1).getValue()));
                } else {
                    Row row = new Row("ADSMBackgroundTaskQueue");
                    // Each queued row takes a fresh id from the database sequence, which costs one
                    // query for each group outside the domain.
                    row.set("TASK_QUEUE_ID", CommonUtil.executeQuery("SELECT NEXT VALUE FOR ADSMBackgroundTaskQueueSeq AS ID").get(0).get("ID"));
                    row.set("GROUP_DN", groupDn);
                    row.set("MEMBER_DN", dn);
                    delayedTaskDO.addRow(row);
                }
            }
            // The entry is keyed by the localized member-of label and holds the names in list
            // form, e.g. Removed:[Staff, Sales]. It is written even when no group was found, as
            // Removed:[].
            statusMap.put(rb.getString("admp.common.attrib_disp_name.member_of"), "Removed:" + removed);
            // The DataObject is put into the map only when at least one group lies outside the
            // object's domain.
            if (!delayedTaskDO.isEmpty()) {
                statusMap.put("DelayedTaskDO", delayedTaskDO);
            }
            return "";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Removal from groups failed - " + ex.getMessage());
            // When a step fails after some groups were already changed, those removals stay done,
            // but the map gets no entries because they are only written after the loop.
            return "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed";
        }
    }

    /** Removes memberDn from the member attribute of groupDn on the domain's controller. */
    public static void removeMember(Properties domain, String groupDn, String memberDn) throws Exception {
        DirContext ctx = DomainUtil.getDirContext(domain);
        try {
            // REMOVE_ATTRIBUTE with a value removes only that value from the multi-valued member
            // attribute, so the group's other members stay in place.
            ctx.modifyAttributes(groupDn, new ModificationItem[] {new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member", memberDn))});
        } finally {
            ctx.close();
        }
    }


    /**
     * Passes -Type Shared to Set-Mailbox and returns the conversion success key or the executor's
     * error key.
     */
    public static String convertO365MailboxToSharedMailbox(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-Type Shared", tenantId, "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success");
    }

    public static String enableLitigationHold(String o365UserObjectId, String objectGUID, String holdDuration, String tenantId) {
        // holdDuration goes through the same PowerShell escaping as the mailbox id before it is
        // placed inside double quotes.
        return setMailbox(o365UserObjectId, "-LitigationHoldEnabled $true -LitigationHoldDuration \"" + CommonUtil.getPowerShellEscapedValue(holdDuration) + "\"", tenantId,
                "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success");
    }

    /**
     * Sets LitigationHoldEnabled to false and leaves any earlier hold duration untouched.
     */
    public static String disableLitigationHold(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-LitigationHoldEnabled $false", tenantId, "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success");
    }

    /**
     * Sets HiddenFromAddressListsEnabled to true.
     */
    public static String o365HideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-HiddenFromAddressListsEnabled $true", tenantId, "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success");
    }

    /**
     * Sets HiddenFromAddressListsEnabled to false, which reverses o365HideFromAddressList.
     */
    public static String o365UnhideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-HiddenFromAddressListsEnabled $false", tenantId, "admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success");
    }

    /** Runs Set-Mailbox on the user's mailbox with the given parameters; the success key, or the executor's error key. */
    private static String setMailbox(String o365UserObjectId, String parameters, String tenantId, String successKey) {
        // Only the mailbox id is escaped and quoted here; parameters is appended as raw text, so
        // each caller must escape any value it builds into it, as enableLitigationHold does.
        Hashtable result = O365ExchOnlineCMDExecutor.executeExchOnlineCommand("Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(o365UserObjectId) + "\" " + parameters,
                tenantId, new String[0], ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
        // Only a Boolean true under IS_ERROR counts as a failure; a missing or non-Boolean value
        // gives the success key.
        return Boolean.TRUE.equals(result.get("IS_ERROR")) ? (String) result.get("ERROR_MESSAGE") : successKey;
    }
}
