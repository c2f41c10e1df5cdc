package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Locale;

/** The directory and mailbox changes that the blocks make. */
public class DeleteUtil {

    public static String convertO365MailboxToSharedMailbox(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-Type Shared", tenantId, "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success");
    }

    public static String enableLitigationHold(String o365UserObjectId, String objectGUID, String holdDuration, String tenantId) {
        return setMailbox(o365UserObjectId, "-LitigationHoldEnabled $true -LitigationHoldDuration \"" + CommonUtil.getPowerShellEscapedValue(holdDuration) + "\"", tenantId,
                "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success");
    }

    public static String disableLitigationHold(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-LitigationHoldEnabled $false", tenantId, "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success");
    }

    public static String o365HideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-HiddenFromAddressListsEnabled $true", tenantId, "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success");
    }

    public static String o365UnhideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId) {
        return setMailbox(o365UserObjectId, "-HiddenFromAddressListsEnabled $false", tenantId, "admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success");
    }

    /** Runs Set-Mailbox on the user's mailbox with the given parameters; the success key, or the executor's error key. */
    private static String setMailbox(String o365UserObjectId, String parameters, String tenantId, String successKey) {
        Hashtable result = O365ExchOnlineCMDExecutor.executeExchOnlineCommand("Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(o365UserObjectId) + "\" " + parameters,
                tenantId, new String[0], ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
        return Boolean.TRUE.equals(result.get("IS_ERROR")) ? (String) result.get("ERROR_MESSAGE") : successKey;
    }
}
