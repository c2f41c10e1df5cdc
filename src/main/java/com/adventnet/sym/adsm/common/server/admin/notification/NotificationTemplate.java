/*
 * Carries one template row keyed by column name, as NotificationTemplateHandler.getTemplateDetails
 * returns it; NotificationTrigger reads the package-visible fields directly.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import java.util.Map;

/** A stored notification template: its name, subject, message and recipients. */
public class NotificationTemplate {
    final Long id;
    final String name;
    final String subject;
    final String message;
    final String recipients;

    /**
     * A missing key leaves its field null; a value that is not a String fails the cast.
     */
    public NotificationTemplate(Long id, Map<String, Object> details) {
        this.id = id;
        name = (String) details.get("TEMPLATE_NAME");
        subject = (String) details.get("SUBJECT");
        message = (String) details.get("MESSAGE");
        recipients = (String) details.get("RECIPIENTS");
    }

    public String getName() {
        return name;
    }
}
