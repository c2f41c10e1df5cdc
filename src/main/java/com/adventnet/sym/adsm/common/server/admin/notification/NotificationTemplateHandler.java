package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

/** The stored notification templates (table ADSMNotificationTemplate). */
public class NotificationTemplateHandler {

    /** The template's TEMPLATE_NAME, SUBJECT, MESSAGE and RECIPIENTS; a template that isn't stored is an error. */
    public static HashMap<String, Object> getTemplateDetails(Long templateId, AdventNetResourceBundle rb) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT TEMPLATE_NAME, SUBJECT, MESSAGE, RECIPIENTS FROM ADSMNotificationTemplate WHERE TEMPLATE_ID = ?", templateId);
        if (rows.isEmpty()) {
            // The message carries the resolved text and the id, so it is already localised rather
            // than a key.
            throw new LocalizedException(rb.getString("admp.admin.notification.template_not_found") + " " + templateId);
        }
        // If the id matches several rows, only the first is used.
        return rows.get(0);
    }
}
